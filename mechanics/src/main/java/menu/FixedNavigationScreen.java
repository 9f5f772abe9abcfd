package menu;

import com.jogamp.opengl.GL2;

import graphics.GFX;

import java.util.ArrayList;

/**
 * A screen with a title and a column of buttons, navigated up and down. Releasing a button runs
 * its action, or the screen's escape when it has none, and remembers the button as the screen's
 * preferred position.
 */
public abstract class FixedNavigationScreen extends MenuScreen<Configurable> {
	public static final int BUTTON_WIDTH = 256, BUTTON_HEIGHT = 32;

	protected final String title;
	/** The left edge of the column; the title and buttons follow it. */
	protected int xOffset = 64;
	/** The top of the first button. */
	protected int buttonTop = 96;

	public FixedNavigationScreen(MenuMan menuMan, String title) {
		super(menuMan);
		this.title = title;
	}

	protected abstract ArrayList<Selectable<ButtonInfo>> getAllButtons();

	/** Adds a button below the others. */
	protected Selectable<ButtonInfo> button(String label, final MenuAction action, int icon) {
		final ArrayList<Selectable<ButtonInfo>> all = getAllButtons();
		// The index is fixed when the button is made, so buttons may only be appended. up and down
		// look up their neighbours in the live list.
		final int index = all.size();
		// Buttons stack 36 apart (32 high plus a 4 gap), so index 2 has its top at buttonTop + 72.
		// buttonTop is read only at this moment.
		Selectable<ButtonInfo> b = new Selectable<ButtonInfo>(new ButtonInfo(label, action, icon), 0, buttonTop + index * (BUTTON_HEIGHT + 4), BUTTON_WIDTH, BUTTON_HEIGHT) {
			// x() reads xOffset on every call, so changing xOffset moves buttons that already
			// exist.
			@Override
			public int x() {
				return xOffset;
			}

			@Override
			public Selectable<?> up() {
				return index > 0 ? all.get(index - 1) : null;
			}

			@Override
			public Selectable<?> down() {
				return index + 1 < all.size() ? all.get(index + 1) : null;
			}

			@Override
			public void highlight() {
				FixedNavigationScreen.this.highlight = this;
			}

			@Override
			public boolean primaryRelease(boolean mouse, boolean isStillHighlighted) {
				if (!isStillHighlighted)
					return false;
				// The button is remembered before the action runs, whatever the action does next.
				setPreferredY(index);
				MenuMan.playConfirm();
				if (thing.action != null)
					thing.action.run(mouse);
				else
					escape(mouse);
				return true;
			}
		};
		all.add(b);
		return b;
	}

	@Override
	public void putSelectables(ArrayList<Selectable<?>> selectables) {
		selectables.addAll(getAllButtons());
	}

	@Override
	public void render(GL2 gl, float interp) {
		GFX.gfx.kirsty48.setColor(1, 1, 1, 1);
		GFX.gfx.kirsty48.begin();
		GFX.gfx.kirsty48.draw(title, xOffset, 24, util.Compass.NORTHWEST, 0.75f);
		GFX.gfx.kirsty48.end();
		for (Selectable<ButtonInfo> b : getAllButtons()) {
			MenuMan.drawButton(gl, b, highlight, mouseHover, isPressing(b));
			gl.glColor3f(1, 1, 1);
			// -1 means no icon. The label is still placed 36 in, past the icon slot.
			if (b.thing.icon != -1)
				MenuMan.drawIcon(gl, b.x() + 4, b.y() + 4, 24, 24, b.thing.icon);
			GFX.gfx.polyglott32.setColor(1, 1, 1, 1);
			GFX.gfx.polyglott32.begin();
			GFX.gfx.polyglott32.draw(b.thing.label, b.x() + 36, b.y() + b.height() / 2, util.Compass.WEST, 0.66f);
			GFX.gfx.polyglott32.end();
		}
	}

	@Override
	public void destroy() {
	}
}
