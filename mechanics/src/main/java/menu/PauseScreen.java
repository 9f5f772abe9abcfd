/*
 * Pause menu made of a fixed list of icon buttons added in the constructor, most of which open
 * another menu screen through menuMan. allButtons is exposed through getAllButtons, and rendering
 * adds the blob and star sticker counters to the base screen.
 */
package menu;

import com.jogamp.opengl.GL2;

import graphics.GFX;

import java.util.ArrayList;

public class PauseScreen extends FixedNavigationScreen {
	private ArrayList<Selectable<ButtonInfo>> allButtons = new ArrayList<Selectable<ButtonInfo>>();
	
	public PauseScreen(MenuMan menuMan) {
		super(menuMan, text(PauseScreen.class, "PauseTitle", "Pause"));
		
		button(text("ResumeButton", "Resume"), null, GFX.tex("m_play").tex[0]);
		button(text("DocumentsButton", "Documents"), new MenuAction() {
			@Override
			public void run(boolean mouse) {
				menuMan.showMenu(new BooksScreen(menuMan), mouse);
			}
		}, GFX.tex("m_docs").tex[0]);
		// Null default text makes Options use its key unprefixed.
		button(text("Options", null), new MenuAction() {
			@Override
			public void run(boolean mouse) {
				menuMan.showMenu(new OptionsScreen(menuMan), mouse);
			}
		}, GFX.tex("m_options").tex[0]);
		button(text("LoadCheckpointButton", "Load Checkpoint"), new MenuAction() {
			@Override
			public void run(boolean mouse) {
				menuMan.showMenu(new LoadGameScreen(menuMan), mouse);
			}
		}, GFX.tex("m_reload").tex[0]);
		button(text("ExitToMainMenuButton", "Exit to Main Menu"), new MenuAction() {
			@Override
			public void run(boolean mouse) {
				menuMan.showMenu(new ConfirmScreen(menuMan, new MenuAction() {
							@Override
							public void run(boolean mouse) {
								menuMan.exitToMainMenu(mouse);
							}
						},
						new MenuAction() {
							@Override
							public void run(boolean mouse) {
								// Declining the exit confirmation opens a new PauseScreen rather
								// than returning to this one.
								menuMan.showMenu(new PauseScreen(menuMan), mouse);
							}
						},
						text("QuitTitle", "Exit"),
						text("Quit1", "Any unsaved progress will be lost."), text("Quit2", "Is this ok?")), mouse);
			}
		}, GFX.tex("m_quit").tex[0]);
		
		// The stored preferred value is used as a button index; when none is stored it is 0, the
		// Resume button.
		highlight = allButtons.get(getPreferredY());
	}

	@Override
	protected ArrayList<Selectable<ButtonInfo>> getAllButtons() {
		return allButtons;
	}

	@Override
	protected void escape(boolean mouse) {
		// Escape plays the back sound and leaves the menu through goBack(null).
		MenuMan.playBack();
		menuMan.goBack(null);
	}
	
	@Override
	public void render(GL2 gl, float interp) {
		super.render(gl, interp);
		drawBlobCount(gl, menuMan, xOffset);
		drawStarStickerCount(gl, xOffset);
	}
}
