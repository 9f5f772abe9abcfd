package audio;

/** Told when a clip is explicitly played (1), paused (-1) or stopped (0). */
public interface ClipListener {
	/**
	 * Runs on the thread that calls fireEvents, outside the clip's lock.
	 */
	public void explicitStateChange(Clip c, byte clipState);
}
