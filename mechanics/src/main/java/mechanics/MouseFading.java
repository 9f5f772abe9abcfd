package mechanics;

import main.Main;

/**
 * Hides the mouse pointer while the game is used through other input (keys, controller), and
 * shows it again when the mouse moves.
 */
public class MouseFading {
	private static boolean hidden = false;

	/** Input other than the mouse was used. */
	public static void otherEvent() {
		setHidden(true);
	}

	/** The mouse was used. */
	public static void mouseEvent() {
		setHidden(false);
	}

	private static void setHidden(boolean hide) {
		// Only a NEWT window can hide the pointer; with any other canvas, hidden stays false. The
		// hidden check skips repeat calls.
		if (hidden != hide && Main.canvas instanceof com.jogamp.newt.Window) {
			hidden = hide;
			((com.jogamp.newt.Window) Main.canvas).setPointerVisible(!hide);
		}
	}
}
