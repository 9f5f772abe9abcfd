package owg.util.xkb;

/**
 * Xlib's XkbSetDetectableAutoRepeat, so that a held key on X11 repeats its press events without
 * false releases in between. The native library (libXkbDetectableAutoRepeat-linux64.so, built from
 * src/main/c by the Maven build) is packed beside this class.
 */
public class XkbDetectableAutoRepeat {
	/** Turns detectable auto-repeat on or off for the X display of the given handle. */
	public static native boolean XkbSetDetectableAutoRepeat(long displayHandle, boolean detectable);
}
