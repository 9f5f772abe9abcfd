package game;

import mechanics.PonyData;

/** The episode being played: its player character. */
public class Root {
	private static PonyData currentEpisodePlayer = PonyData.SULPHUR;

	public static PonyData getCurrentEpisodePlayer() {
		return currentEpisodePlayer;
	}
}
