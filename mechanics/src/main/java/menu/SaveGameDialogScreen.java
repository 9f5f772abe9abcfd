/*
 * Yes/no prompt that starts the save flow: yes opens file name entry, and a chosen name leads
 * either to an overwrite confirmation or straight to saving. Declining the prompt or cancelling
 * name entry ends in finish, while declining the overwrite restarts this dialog. Success and error
 * screens both continue through finish, which returns to the game or the root menu depending on
 * exitDirectlyToGame. Saving blocks the caller until the save future completes or times out.
 */
package menu;

import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import mechanics.SaveState;

public class SaveGameDialogScreen extends ConfirmScreen {

	public SaveGameDialogScreen(final MenuMan menuMan, final SaveState currentSaveState, final boolean exitDirectlyToGame) {
		super(menuMan,
				new MenuAction() {
					@Override
					public void run(boolean mouse) {
						menuMan.showMenu(new FileNameEntryScreen(menuMan, text(SaveGameDialogScreen.class, "SaveGameTitle", "Save Game"), currentSaveState.saveName, new StringEntryScreen.StringAction() {
							@Override
							public void run(String newName, boolean mouse) {
								// The name is stored on the save state before the existence check,
								// so it is kept even if the overwrite is declined.
								currentSaveState.setName(newName);
								if (SaveState.exists(newName)) {
									MenuMan.playTraverse();
									menuMan.showMenu(new ConfirmScreen(menuMan,
											new MenuAction() {
												@Override
												public void run(boolean mouse) {
													trySaveOverwrite(menuMan, currentSaveState, newName, exitDirectlyToGame, mouse);
												}
											},
											new MenuAction() {
												@Override
												public void run(boolean mouse) {
													// Declining the overwrite restarts the whole dialog
													// with the same save state.
													menuMan.showMenu(new SaveGameDialogScreen(menuMan, currentSaveState, exitDirectlyToGame), mouse);
												}
											}, text(SaveGameDialogScreen.class, "SaveOverwrite1", "Overwrite?"),
												text(SaveGameDialogScreen.class, "SaveOverwrite2", "The save file"),
												text(SaveGameDialogScreen.class, "SaveOverwrite3", "\"" + newName + "\""),
												text(SaveGameDialogScreen.class, "SaveOverwrite4", " already exists."),
												text(SaveGameDialogScreen.class, "SaveOverwrite5", "Do you want to overwrite it?")),
											mouse);
								} else {
									trySaveOverwrite(menuMan, currentSaveState, newName, exitDirectlyToGame, mouse);
								}
							}
						}, new MenuAction() {
							@Override
							public void run(boolean mouse) {
								MenuMan.playBack();
								finish(menuMan, exitDirectlyToGame, mouse);
							}
						}), mouse);
					}
				},
				new MenuAction() {
					@Override
					public void run(boolean mouse) {
						finish(menuMan, exitDirectlyToGame, mouse);
					}
				},
				text(SaveGameDialogScreen.class, "SavePrompt1", "Save Game?"), // Title
				text(SaveGameDialogScreen.class, "SavePrompt2", "Do you want to save the game?"));
	}

	/**
	 * Returns to the game with goBack(null) when exitDirectlyToGame is set; otherwise opens a
	 * newly created root menu.
	 */
	protected static void finish(final MenuMan menuMan, final boolean exitDirectlyToGame, boolean mouse) {
		if (exitDirectlyToGame) menuMan.goBack(null);
		else menuMan.showMenu(menuMan.createRootMenu(), mouse);
	}

	/**
	 * Waits up to 10 seconds for the save. An Exception returned by the future and any Exception
	 * thrown, a timeout included, both end up in err and lead to the error screen showing
	 * err.toString().
	 */
	private static void trySaveOverwrite(final MenuMan menuMan, final SaveState currentSaveState, final String newName, final boolean exitDirectlyToGame, boolean mouse) {
		Exception err;
		try {
			assert (currentSaveState != null);
			Future<Exception> tmp = currentSaveState.save(newName);
			assert (tmp != null);
			err = tmp.get(10000, TimeUnit.MILLISECONDS);
		} catch (Exception e) {
			err = e;
			System.err.println("Warning: failed to complete save op:");
			e.printStackTrace();
		}
		if (err == null) {
			MenuMan.playConfirm();
			menuMan.showMenu(new ConfirmScreen(menuMan,
					new MenuAction() {
						@Override
						public void run(boolean mouse) {
							finish(menuMan, exitDirectlyToGame, mouse);
						}
					}, text(SaveGameDialogScreen.class, "Saved1", "Game Saved"), // Title
					text(SaveGameDialogScreen.class, "Saved2", "The save file \"[_1]\" was successfully written.", newName)),
					mouse);
		} else {
			MenuMan.playInvalid();
			menuMan.showMenu(new ConfirmScreen(menuMan,
					new MenuAction() {
						@Override
						public void run(boolean mouse) {
							finish(menuMan, exitDirectlyToGame, mouse);
						}
					}, text(SaveGameDialogScreen.class, "SaveError1", "Error"), // Title
					text(SaveGameDialogScreen.class, "SaveError2", "The save file \"[_1]\" could not be written:", newName),
					err.toString()),
					mouse);
		}
	}

}
