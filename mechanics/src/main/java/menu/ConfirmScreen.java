/*
 * Has two constructors. Given ok and cancel, it shows two buttons and Escape runs cancel. Given ok
 * only, it shows one button and Escape runs ok. The buttons start below the text lines, so the
 * number of lines sets buttonTop.
 */
package menu;

import com.jogamp.opengl.GL2;

import graphics.GFX;

import java.util.ArrayList;

import util.Compass;

/** A question or notice: a title, lines of text, and OK (and Cancel) buttons. Escape answers Cancel, or OK when there is no Cancel. */
public class ConfirmScreen extends FixedNavigationScreen {
	private final ArrayList<Selectable<ButtonInfo>> buttons = new ArrayList<Selectable<ButtonInfo>>();
	private final String[] lines;
	private final MenuAction escapeAction;

	public ConfirmScreen(MenuMan menuMan, MenuAction ok, MenuAction cancel, String title, String... lines) {
		super(menuMan, title);
		this.lines = lines;
		this.escapeAction = cancel;
		// The text lines start at 72 and step by 24, so the buttons go after the last line: two
		// lines put the first button at 128.
		buttonTop = 80 + lines.length * 24;
		button(text(ConfirmScreen.class, "OK", "OK"), ok, -1);
		button(text(ConfirmScreen.class, "Cancel", "Cancel"), cancel, -1);
		highlight = buttons.get(0);
	}

	public ConfirmScreen(MenuMan menuMan, MenuAction ok, String title, String... lines) {
		super(menuMan, title);
		this.lines = lines;
		this.escapeAction = ok;
		buttonTop = 80 + lines.length * 24;
		button(text(ConfirmScreen.class, "OK", "OK"), ok, -1);
		highlight = buttons.get(0);
	}

	@Override
	protected ArrayList<Selectable<ButtonInfo>> getAllButtons() {
		return buttons;
	}

	@Override
	protected void escape(boolean mouse) {
		MenuMan.playBack();
		// A button given a null action also lands here, through FixedNavigationScreen's button
		// release. With a null action, Escape only plays the sound.
		if (escapeAction != null)
			escapeAction.run(mouse);
	}

	@Override
	public void render(GL2 gl, float interp) {
		super.render(gl, interp);
		GFX.gfx.polyglott32.setColor(1, 1, 1, 1);
		GFX.gfx.polyglott32.begin();
		for (int i = 0; i < lines.length; i++)
			GFX.gfx.polyglott32.draw(lines[i], xOffset, 72 + i * 24, Compass.NORTHWEST, 0.6f);
		GFX.gfx.polyglott32.end();
	}
}
