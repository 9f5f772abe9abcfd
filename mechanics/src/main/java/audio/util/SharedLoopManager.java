package audio.util;

/**
 * End-of-step housekeeping for looping sounds that several emitters share (Audio keeps one clip
 * per name). No emitter in the game shares its loops through it yet, so a step has nothing to
 * merge.
 */
public class SharedLoopManager {
	public static final SharedLoopManager me = new SharedLoopManager();

	public void endStep() {
	}
}
