package game;

import game.environment.World;

import java.io.File;
import java.io.IOException;

import mechanics.GlobalKeys;
import mechanics.MapData;
import mechanics.PonyData;
import mechanics.SaveState;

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

	/** Starts an episode on its first map. */
	public static void startEpisode(String folder) throws IOException {
		Episode e = new ShallowSerializer<Episode>(Episode.class).read(new File(EPISODE_DIR + folder, "episode.txt"));
		episodeFolder = folder;
		episodeTitle = e.title;
		currentEpisodePlayer = OwgEnum.get(e.player, PonyData.class);
		mapName = e.firstMap;
		checkpointName = "";
		play();
	}

	/** Loads the current map and puts the player on it, at the middle of the map. */
	private static void play() throws IOException {
		World world = World.load(new MapData(mapName));
		WorldEditor.loadMapObjects(mapName);
		V3D start = world.getCentre();
		Double ground = world.getGround(start.z(1e6));
		start.z(ground == null ? 0 : ground);
		Camera.me = new Camera(new Player(start, currentEpisodePlayer));
	}

	/** A save of the game as it is now. */
	public static SaveState makeSaveState(boolean autoSave, String saveName) {
		return new SaveState(autoSave, saveName, System.currentTimeMillis(), episodeFolder, currentEpisodePlayer, episodeTitle, mapName,
				checkpointName, GlobalKeys.getState());
	}

	/** Puts the game back as the save has it, and plays on from there. */
	public static void loadSave(SaveState s) throws IOException {
		episodeFolder = s.episodeFolder;
		currentEpisodePlayer = s.episodePlayer;
		episodeTitle = s.episodeTitle;
		mapName = s.mapName;
		checkpointName = s.checkpointName;
		GlobalKeys.setState(s.keySets);
		play();
	}
}
