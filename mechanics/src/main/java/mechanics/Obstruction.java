package mechanics;

/** How far a terrain object keeps the camera out: fully, only when near, or not at all. */
public enum Obstruction {
	/**
	 * NEAR_ONLY keeps the camera out only near the object.
	 */
	OBSTRUCTIVE, NEAR_ONLY, UNOBSTRUCTIVE
}
