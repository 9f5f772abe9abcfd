package game;

import mechanics.GlobalKeys;
import mechanics.PonyData;
import mechanics.SaveState;

/** The episode being played: its folder, player character and title, and where in it the player is. */
public class Root {
	private static String episodeFolder = null;
	private static PonyData currentEpisodePlayer = PonyData.SULPHUR;
	private static String episodeTitle = "";
	private static String mapName = "", checkpointName = "";

	public static PonyData getCurrentEpisodePlayer() {
		return currentEpisodePlayer;
	}

	/** A save of the game as it is now. */
	public static SaveState makeSaveState(boolean autoSave, String saveName) {
		return new SaveState(autoSave, saveName, System.currentTimeMillis(), episodeFolder, currentEpisodePlayer, episodeTitle, mapName,
				checkpointName, GlobalKeys.getState());
	}

	/** Puts the game back as the save has it. */
	public static void loadSave(SaveState s) {
		episodeFolder = s.episodeFolder;
		currentEpisodePlayer = s.episodePlayer;
		episodeTitle = s.episodeTitle;
		mapName = s.mapName;
		checkpointName = s.checkpointName;
		GlobalKeys.setState(s.keySets);
	}
}
