package main;

import owg.shallowserializer.ShallowSerializer;

/** Play statistics, kept in stats.txt: how often the game was started and for how long it ran. */
public class Stats {
	public static final String FILE_NAME = "stats.txt";
	private static final ShallowSerializer<Stats> serializer = new ShallowSerializer<Stats>(Stats.class);

	@ShallowSerializer.Comment("Times the game was started.")
	public long launches = 0;
	@ShallowSerializer.Comment("Seconds the game has run in all.")
	public long playTimeSeconds = 0;

	/**
	 * Transient, so it is never saved. Each run starts it afresh in read().
	 */
	private transient long sessionStart;

	/** Reads the statistics and counts this start. */
	public static Stats read() {
		Stats s = serializer.read(FILE_NAME);
		s.launches++;
		s.sessionStart = System.currentTimeMillis();
		return s;
	}

	/** Adds the time run since the last update, then saves when asked. */
	public void updateAndSave(boolean save) {
		long now = System.currentTimeMillis();
		playTimeSeconds += (now - sessionStart) / 1000;
		// For example, with 2500 ms elapsed, 2 s are added and sessionStart moves to now - 500.
		// The 500 ms remainder is then counted at the next update.
		sessionStart = now - (now - sessionStart) % 1000;
		if(save)
			serializer.write(FILE_NAME, this);
	}
}
