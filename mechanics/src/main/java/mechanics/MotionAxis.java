package mechanics;

/** The axes that a movable terrain object may move along. */
public enum MotionAxis {
	/**
	 * Combined values allow motion along each named axis; NONE allows none.
	 */
	NONE, X, Y, Z, XY, XZ, YZ, XYZ
}
