package game;

import game.environment.World;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import mechanics.GlobalKeys;
import mechanics.MapData;
import mechanics.PonyData;
import main.GameStateManager;

import mechanics.SaveState;
import mechanics.editor.Placeable;

import menu.MenuMan;
import menu.MenuScreen;
import menu.SaveGameDialogScreen;

import owg.shallowserializer.ShallowSerializer;

import util.OwgEnum;
import util.V3D;

/**
 * The episode being played: its folder under res/episodes, its player character and title, and
 * where in it the player is. An episode's episode.txt names its title, player and first map.
 */
public class Root {
	public static final String EPISODE_DIR = "res/episodes/", FIRST_EPISODE = "intro";

	/** The contents of an episode.txt. */
	public static class Episode {
		@ShallowSerializer.Comment("The episode's title.")
		public String title = "";
		@ShallowSerializer.Comment("The player's character (a PonyData constant or a res/characterData file).")
		public String player = "SULPHUR";
		@ShallowSerializer.Comment("The map the episode starts on: an image in res/maps.")
		public String firstMap = "";
	}

	private static String episodeFolder = null;
	private static PonyData currentEpisodePlayer = PonyData.SULPHUR;
	private static String episodeTitle = "";
	private static String mapName = "", checkpointName = "";

	public static PonyData getCurrentEpisodePlayer() {
		return currentEpisodePlayer;
	}

	/** Starts an episode on its first map, with no blobs collected. */
	public static void startEpisode(String folder) throws IOException {
		// Read before any field is set, so a read that throws leaves the current episode as it
		// was.
		Episode e = new ShallowSerializer<Episode>(Episode.class).read(new File(EPISODE_DIR + folder, "episode.txt"));
		episodeFolder = folder;
		episodeTitle = e.title;
		currentEpisodePlayer = OwgEnum.get(e.player, PonyData.class);
		mapName = e.firstMap;
		// No checkpoint yet, so play starts the player at the map's middle.
		checkpointName = "";
		GlobalKeys.setCounterValue(Blob.BLOBS, 0);
		// The blob count and the set of collected blobs both start empty.
		GlobalKeys.removeKeySet(Blob.BLOBS);
		play();
	}

	/** Loads the current map and puts the player on it, at its checkpoint or else at the middle of the map. */
	private static void play() throws IOException {
		World world = World.load(new MapData(mapName));
		ArrayList<Placeable> placed = WorldEditor.loadMapObjects(mapName);
		V3D start = world.getCentre();
		// Looks for the ground from far above the middle of the map, and uses 0 when there is none
		// there.
		Double ground = world.getGround(start.z(1e6));
		start.z(ground == null ? 0 : ground);
		// If more than one checkpoint matches, the last one in the list wins.
		for (Placeable p : placed)
			if (p instanceof Checkpoint && p.getName().equals(checkpointName))
				start = p.getPosition().clone();
		Camera.me = new Camera(new Player(start, currentEpisodePlayer));
	}

	/**
	 * The player has reached a checkpoint: it becomes the current one, an autosave is written and
	 * the player is asked whether to save, then plays on.
	 */
	static void checkpointReached(Checkpoint c) {
		// Reaching the current checkpoint again does nothing, so standing on it never saves twice.
		if (c.getName().equals(checkpointName))
			return;
		checkpointName = c.getName();
		// The autosave is written before the dialog opens, so it exists whatever the player
		// chooses there.
		makeSaveState(true, SaveState.FIRST_AUTOSAVE_NAME).save(SaveState.FIRST_AUTOSAVE_NAME);
		GameStateManager.pushGameState(new MenuMan(true, new MenuMan.MenuSpawner() {
			public MenuScreen<?> createMenu(MenuMan m) {
				// This save is made when the dialog's menu is created, and is named after the
				// episode title.
				return new SaveGameDialogScreen(m, makeSaveState(false, episodeTitle), true);
			}
		}));
	}

	/** A save of the game as it is now. */
	public static SaveState makeSaveState(boolean autoSave, String saveName) {
		return new SaveState(autoSave, saveName, System.currentTimeMillis(), episodeFolder, currentEpisodePlayer, episodeTitle, mapName,
				checkpointName, GlobalKeys.getState());
	}

	/** Puts the game back as the save has it, and plays on from there. */
	public static void loadSave(SaveState s) throws IOException {
		// Every field is set before play, so the map and the checkpoint it starts at come from the
		// save.
		episodeFolder = s.episodeFolder;
		currentEpisodePlayer = s.episodePlayer;
		episodeTitle = s.episodeTitle;
		mapName = s.mapName;
		checkpointName = s.checkpointName;
		GlobalKeys.setState(s.keySets);
		play();
	}
}
