/*
 * Edits a line of text in a StringBuilder through the keyboard. The screen has an OK button and a
 * Cancel button. Both submit paths go through submit, which asks accepts (overridable) before
 * handing the text to the ok action. Cancel and Escape both run the cancel action. Rendering reads
 * accepts every frame to dim OK.
 */
package menu;

import com.jogamp.opengl.GL2;

import graphics.GFX;

import io.IOH;
import io.IOHEvent;

import java.awt.event.KeyEvent;
import java.util.ArrayList;

import util.Compass;

/**
 * Text typed with the keyboard: letters (capital with Shift), digits, space, '-' and '_';
 * Backspace deletes; Enter or OK hands the text on, if accepted; Escape or Cancel cancels.
 */
public class StringEntryScreen extends MenuScreen<Configurable> {
	/** What to do with the entered text. */
	public static interface StringAction {
		public void run(String text, boolean mouse);
	}

	/**
	 * Limits typing only; a longer initial text is kept, cannot grow, but can be shortened with
	 * Backspace.
	 */
	public static final int MAX_LENGTH = 32;

	private final String title;
	protected final StringBuilder text;
	private final StringAction ok;
	private final MenuAction cancel;
	private final Selectable<Object> okButton, cancelButton;

	public StringEntryScreen(MenuMan menuMan, String title, String initial, StringAction ok, MenuAction cancel) {
		super(menuMan);
		this.title = title;
		// A null initial text starts empty.
		this.text = new StringBuilder(initial == null ? "" : initial);
		this.ok = ok;
		this.cancel = cancel;
		// OK and Cancel link only to each other sideways; up and down lead nowhere.
		okButton = new Selectable<Object>(null, 64, 160, 124, 32) {
			public Selectable<?> right() { return cancelButton; }
			public void highlight() { StringEntryScreen.this.highlight = this; }
			public boolean primaryRelease(boolean mouse, boolean isStillHighlighted) {
				// A release after the pointer left the button does nothing and reports false.
				return isStillHighlighted && submit(mouse);
			}
		};
		cancelButton = new Selectable<Object>(null, 196, 160, 124, 32) {
			public Selectable<?> left() { return okButton; }
			public void highlight() { StringEntryScreen.this.highlight = this; }
			public boolean primaryRelease(boolean mouse, boolean isStillHighlighted) {
				if (isStillHighlighted)
					escape(mouse);
				return isStillHighlighted;
			}
		};
		highlight = okButton;
	}

	/** Whether the text may be handed on. */
	protected boolean accepts(String s) {
		return true;
	}

	private boolean submit(boolean mouse) {
		// A rejection is silent here; the keyboard caller plays the invalid sound, and a false
		// release does so through the release contract.
		if (!accepts(text.toString()))
			return false;
		MenuMan.playConfirm();
		ok.run(text.toString(), mouse);
		return true;
	}

	/** The character a key types, or 0. */
	static char typed(int keyCode, boolean shift) {
		if (keyCode >= KeyEvent.VK_A && keyCode <= KeyEvent.VK_Z)
			return (char) ((shift ? 'A' : 'a') + keyCode - KeyEvent.VK_A);
		if (keyCode >= KeyEvent.VK_0 && keyCode <= KeyEvent.VK_9)
			return (char) ('0' + keyCode - KeyEvent.VK_0);
		if (keyCode >= KeyEvent.VK_NUMPAD0 && keyCode <= KeyEvent.VK_NUMPAD9)
			return (char) ('0' + keyCode - KeyEvent.VK_NUMPAD0);
		if (keyCode == KeyEvent.VK_SPACE)
			return ' ';
		if (keyCode == KeyEvent.VK_MINUS)
			return shift ? '_' : '-';
		if (keyCode == KeyEvent.VK_UNDERSCORE)
			return '_';
		return 0;
	}

	@Override
	protected void handleWithoutConfiguration(IOHEvent e) {
		// Enter, Backspace and typed characters return early so they do not also reach the default
		// handling; all other events fall through.
		if (e.eventType == 0) {
			if (e.code == '\n' || e.code == KeyEvent.VK_ENTER) {
				if (!submit(false))
					MenuMan.playInvalid();
				return;
			}
			if (e.code == KeyEvent.VK_BACK_SPACE) {
				if (text.length() > 0) {
					text.setLength(text.length() - 1);
					MenuMan.playErase();
				} else
					MenuMan.playInvalid();
				return;
			}
			// Shift is read from the current key state, not from the event.
			char c = typed(e.code, IOH.checkKey(KeyEvent.VK_SHIFT));
			if (c != 0) {
				if (text.length() < MAX_LENGTH) {
					text.append(c);
					MenuMan.playTraverse();
				} else
					MenuMan.playInvalid();
				return;
			}
		}
		super.handleWithoutConfiguration(e);
	}

	@Override
	protected void escape(boolean mouse) {
		cancel.run(mouse);
	}

	@Override
	public void putSelectables(ArrayList<Selectable<?>> selectables) {
		selectables.add(okButton);
		selectables.add(cancelButton);
	}

	@Override
	public void render(GL2 gl, float interp) {
		GFX.gfx.kirsty48.setColor(1, 1, 1, 1);
		GFX.gfx.kirsty48.begin();
		GFX.gfx.kirsty48.draw(title, 64, 24, Compass.NORTHWEST, 0.75f);
		GFX.gfx.kirsty48.end();
		gl.glColor4f(0, 0, 0, 0.5f);
		GFX.drawRectangle(64, 100, 320, 136);
		// Checked each frame, so OK dims as soon as the text stops being accepted.
		boolean ok = accepts(text.toString());
		MenuMan.drawButton(gl, okButton, highlight, mouseHover, isPressing(okButton));
		MenuMan.drawButton(gl, cancelButton, highlight, mouseHover, isPressing(cancelButton));
		GFX.gfx.polyglott32.begin();
		GFX.gfx.polyglott32.setColor(1, 1, 1, 1);
		// The caret shows while sixtystage is 0 to 29 and hides for 30 to 59, so it blinks once a
		// cycle.
		String shown = text + (menuMan.sixtystage < 30 ? "|" : "");
		GFX.gfx.polyglott32.draw(shown, 72, 118, Compass.WEST, 0.66f);
		GFX.gfx.polyglott32.setColor(1, 1, 1, ok ? 1 : 0.4f);
		GFX.gfx.polyglott32.draw(text("OK", "OK"), okButton.x() + 62, okButton.y() + 16, Compass.CENTER, 0.66f);
		GFX.gfx.polyglott32.setColor(1, 1, 1, 1);
		GFX.gfx.polyglott32.draw(text("Cancel", "Cancel"), cancelButton.x() + 62, cancelButton.y() + 16, Compass.CENTER, 0.66f);
		GFX.gfx.polyglott32.end();
	}

	@Override
	public void destroy() {
	}
}
