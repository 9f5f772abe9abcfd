/*
 * Fills a ScrollingMenuScreen with one row per save, in the order SaveState.loadList returns them.
 * Releasing a row loads that save through Root.loadSave and leaves the menu; Escape goes to the
 * root menu instead. The rows are drawn here, only those in the visible window.
 */
package menu;

import com.jogamp.opengl.GL2;

import game.Root;

import graphics.GFX;

import java.io.IOException;

import mechanics.SaveState;

import util.Compass;

/** The saves, newest first; choosing one loads it into the game. */
public class LoadGameScreen extends ScrollingMenuScreen<SaveState, Configurable> {
	public LoadGameScreen(MenuMan menuMan) {
		super(menuMan, 64, 64, 448, 32);
		for (SaveState s : SaveState.loadList()) {
			scrollingList.add(new Row(s, scrollingList.size()) {
				@Override
				public boolean primaryRelease(boolean mouse, boolean isStillHighlighted) {
					if (!isStillHighlighted)
						return false;
					try {
						Root.loadSave(thing);
					} catch (IOException e) {
						System.err.println("Warning: Could not load the map of " + thing + ": " + e);
						return false;
					}
					MenuMan.playConfirm();
					menuMan.goBack(null);
					return true;
				}
			});
		}
		if (!scrollingList.isEmpty())
			highlight = scrollingList.get(0);
	}

	@Override
	protected void escape(boolean mouse) {
		MenuMan.playBack();
		menuMan.showMenu(menuMan.createRootMenu(), mouse);
	}

	@Override
	public void render(GL2 gl, float interp) {
		super.render(gl, interp);
		GFX.gfx.kirsty48.setColor(1, 1, 1, 1);
		GFX.gfx.kirsty48.begin();
		GFX.gfx.kirsty48.draw(text("LoadTitle", "Load Game"), xOffset, 16, Compass.NORTHWEST, 0.66f);
		GFX.gfx.kirsty48.end();
		GFX.gfx.polyglott32.setColor(1, 1, 1, 1);
		// Draws only rows scroll through scroll + maxButtonsV - 1, capped at the end of the list:
		// with scroll 3, 8 visible and 5 saves, it draws rows 3 and 4.
		for (int i = scroll; i < Math.min(scrollingList.size(), scroll + maxButtonsV); i++) {
			Selectable<SaveState> s = scrollingList.get(i);
			MenuMan.drawButton(gl, s, highlight, mouseHover, isPressing(s));
			GFX.gfx.polyglott32.begin();
			GFX.gfx.polyglott32.draw(s.thing.toString(), s.x() + 8, s.y() + s.height() / 2, Compass.WEST, 0.6f);
			GFX.gfx.polyglott32.end();
		}
		if (scrollingList.isEmpty()) {
			GFX.gfx.polyglott32.begin();
			GFX.gfx.polyglott32.draw(text("NoSaves", "No saved games."), xOffset, yOffset, Compass.NORTHWEST, 0.66f);
			GFX.gfx.polyglott32.end();
		}
	}

	@Override
	public void destroy() {
	}
}
