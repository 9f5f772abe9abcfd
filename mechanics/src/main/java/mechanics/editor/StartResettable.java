package mechanics.editor;

/** A placeable told when play starts on its map (start) and put back as it was placed (reset). */
public interface StartResettable extends Placeable {
	void start();

	/**
	 * Undoes what play changed since start.
	 */
	void reset();
}
