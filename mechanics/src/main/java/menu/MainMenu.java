/*
 * Builds the title screen from five buttons: Play, Load Game, Options, Documents and Quit. Each
 * button pairs a localised label, an action and an icon texture. Play starts the first episode and
 * then closes this menu state. Quit and Escape both open a confirmation instead of quitting
 * directly.
 */
package menu;

import game.Root;

import graphics.GFX;

import java.io.IOException;
import java.util.ArrayList;

import main.Main;

/** The title menu. Quit asks first; so does Escape. */
public class MainMenu extends FixedNavigationScreen {
	private final ArrayList<Selectable<ButtonInfo>> allButtons = new ArrayList<Selectable<ButtonInfo>>();

	public MainMenu(final MenuMan menuMan) {
		super(menuMan, Main.TITLE);
		button(text("PlayButton", "Play"), new MenuAction() {
			@Override
			public void run(boolean mouse) {
				try {
					// The menu state is popped only after the episode has started; the early
					// return in the catch keeps the title menu open when starting fails.
					Root.startEpisode(Root.FIRST_EPISODE);
				} catch (IOException e) {
					System.err.println("Warning: Could not start the episode: " + e);
					MenuMan.playInvalid();
					return;
				}
				menuMan.goBack(null);
			}
		}, GFX.tex("m_play").tex[0]);
		button(text("LoadButton", "Load Game"), new MenuAction() {
			@Override
			public void run(boolean mouse) {
				menuMan.showMenu(new LoadGameScreen(menuMan), mouse);
			}
		}, GFX.tex("m_reload").tex[0]);
		button(text("Options", null), new MenuAction() {
			@Override
			public void run(boolean mouse) {
				menuMan.showMenu(new OptionsScreen(menuMan), mouse);
			}
		}, GFX.tex("m_options").tex[0]);
		button(text("DocumentsButton", "Documents"), new MenuAction() {
			@Override
			public void run(boolean mouse) {
				menuMan.showMenu(new BooksScreen(menuMan), mouse);
			}
		}, GFX.tex("m_docs").tex[0]);
		button(text("QuitButton", "Quit"), new MenuAction() {
			@Override
			public void run(boolean mouse) {
				askQuit(mouse);
			}
		}, GFX.tex("m_quit").tex[0]);
		// Clamps the remembered row to the last button, so a preferred row of 7 with five buttons
		// highlights Quit.
		highlight = allButtons.get(Math.min(getPreferredY(), allButtons.size() - 1));
	}

	private void askQuit(boolean mouse) {
		menuMan.showMenu(new ConfirmScreen(menuMan, new MenuAction() {
			@Override
			public void run(boolean mouse) {
				Main.quit();
			}
		}, new MenuAction() {
			@Override
			public void run(boolean mouse) {
				// Answering no builds a fresh MainMenu, because showMenu destroyed this screen
				// when the confirmation replaced it.
				menuMan.showMenu(new MainMenu(menuMan), mouse);
			}
		}, text("QuitTitle", "Quit"), text("Quit1", "Do you want to quit the game?")), mouse);
	}

	@Override
	protected ArrayList<Selectable<ButtonInfo>> getAllButtons() {
		return allButtons;
	}

	@Override
	protected void escape(boolean mouse) {
		// Escape plays the back sound before asking; the Quit button's action asks without it.
		MenuMan.playBack();
		askQuit(mouse);
	}
}
