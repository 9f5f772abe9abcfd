/*
 * Shows a confirmation-style notice that something was unlocked, titled and explained by a
 * Category. showUnlockScreen queues a new game state with its own MenuMan: the state's first
 * runnable plays the "unlock" sound, and its spawner builds the screen, whose confirm action exits
 * to the main menu. The message body is the fixed unlock line, a blank, the item name and another
 * blank, followed by the category's instruction lines.
 */
package menu;

import audio.Audio;

import main.Scene;

import util.Calc;
import util.OwgEnum;

public class UnlockScreen extends ConfirmScreen
{
	/**
	 * Each constant pairs a heading with one or more instruction lines; the constants come in
	 * singular and plural pairs that differ only in wording.
	 */
	public static class Category extends OwgEnum<Category>
	{
		public final String title;
		public final String[] howTo;

		public Category(String title, String... howTo)
		{
			this.title = title;
			this.howTo = howTo;
		}

		public static final Category
			EPISODE = new Category(text(UnlockScreen.class, "CategoryEpisode1", "New Gameplay Arc"),
				text(UnlockScreen.class, "CategoryEpisode2", "You can access it from the New Game menu.")),
			EPISODES = new Category(text(UnlockScreen.class, "CategoryEpisodes1", "New Gameplay Arcs"),
				text(UnlockScreen.class, "CategoryEpisodes2", "You can access them from the New Game menu.")),
			EXTRA = new Category(text(UnlockScreen.class, "CategoryExtra1", "Feature Unlocked"),
				text(UnlockScreen.class, "CategoryExtra2", "You can access it from the Extras menu.")),
			EXTRAS = new Category(text(UnlockScreen.class, "CategoryExtras1", "Features Unlocked"),
				text(UnlockScreen.class, "CategoryExtras2", "You can access them from the Extras menu.")),
			MELINDA_MAGIC = new Category(text(UnlockScreen.class, "CategoryMelindaMagic1", "Feature Unlocked"),
				text(UnlockScreen.class, "CategoryMelindaMagic2", "Talk to Melinda in the castle library to get it.")),
			MELINDA_MAGICS = new Category(text(UnlockScreen.class, "CategoryMelindaMagics1", "Features Unlocked"),
				text(UnlockScreen.class, "CategoryMelindaMagics2", "Talk to Melinda in the castle library to get them.")),
			NEW_GAME_MAGIC = new Category(text(UnlockScreen.class, "CategoryNewGameMagic1", "Feature Unlocked"),
				text(UnlockScreen.class, "CategoryNewGameMagic2", "Start a new game to receive it.")),
			NEW_GAME_MAGICS = new Category(text(UnlockScreen.class, "CategoryNewGameMagics1", "Features Unlocked"),
				text(UnlockScreen.class, "CategoryNewGameMagics2", "Start a new game to receive them."));
	}

	/**@param item The name of the item to unlock.*/
	public UnlockScreen(MenuMan menuMan, MenuAction onComplete, Category itemType, String item)
	{
		// The nested array puts the fixed lines first and itemType.howTo second, so for EXTRA the
		// Extras hint follows the item name and its blank line.
		super(menuMan, onComplete, itemType.title, Calc.<String>mergeArrays(String.class,
			new String[][]{{text(UnlockScreen.class, "UnlockText", "You have unlocked:"), "", item, ""}, itemType.howTo}));
		xOffset = 8;
	}

	/**
	 * Same as the three-argument form with no completion callback.
	 */
	public static void showUnlockScreen(Category itemType, String item)
	{
		showUnlockScreen(itemType, item, null);
	}

	public static void showUnlockScreen(final Category itemType, final String item, final Runnable onComplete)
	{
		// The sound runnable and the MenuMan are handed over together; the screen itself is only
		// built later, inside the spawner.
		Scene.pushGameStateAsap(new Runnable(){@Override public void run(){Audio.play("unlock", null, 0.33, null, 1.0);}},
			new MenuMan(true, new MenuMan.MenuSpawner(){public MenuScreen<?> createMenu(final MenuMan menuMan){
				// onComplete runs when the spawner creates the menu, before the UnlockScreen is
				// constructed, not when the player confirms it.
				if (onComplete != null) onComplete.run();
				return new UnlockScreen(menuMan, new MenuScreen.MenuAction(){public void run(boolean mouse){
					menuMan.exitToMainMenu(mouse);
				}}, itemType, item);
			}})
		);
	}
}
