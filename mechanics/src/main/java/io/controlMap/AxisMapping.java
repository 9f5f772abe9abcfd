package io.controlMap;

/**
 * A control bound to a mouse axis (0 x, 1 y, 2 wheel) and a controller axis; -1 leaves a binding
 * unset. Written as "mouseAxis, componentIndex".
 */
public class AxisMapping extends Mapping {
	private static final String[] MOUSE_AXIS_NAMES = {"Mouse X", "Mouse Y", "Mouse Wheel"};

	/**
	 * Only componentIndex starts unset; mouseAxis is always given by a constructor.
	 */
	public int mouseAxis, componentIndex = -1;

	public AxisMapping(int mouseAxis) {
		this.mouseAxis = mouseAxis;
	}

	/**
	 * Parses the toString form. Fewer than two comma-separated parts, or a non-number, throws.
	 */
	public AxisMapping(String text) {
		String[] v = text.split(",");
		mouseAxis = Integer.parseInt(v[0].trim());
		componentIndex = Integer.parseInt(v[1].trim());
	}

	public static String mouseAxisName(int mouseAxis) {
		// Any index outside 0 to 2, including the unset -1, gives an empty name.
		return mouseAxis < 0 || mouseAxis >= MOUSE_AXIS_NAMES.length ? "" : MOUSE_AXIS_NAMES[mouseAxis];
	}

	/** Steps the mouse binding through none, x, y and the wheel. */
	public void nextMouseAxis() {
		// After the wheel (2) it wraps to -1, and from -1 it goes to 0.
		mouseAxis = mouseAxis + 1 >= MOUSE_AXIS_NAMES.length ? -1 : mouseAxis + 1;
	}

	/**
	 * Copies only the binding kinds asked for and leaves the others as they were.
	 */
	public void copyFrom(AxisMapping src, boolean keyboardMouse, boolean controller) {
		if (keyboardMouse)
			mouseAxis = src.mouseAxis;
		if (controller)
			componentIndex = src.componentIndex;
	}

	@Override
	public String toString() {
		return mouseAxis + ", " + componentIndex;
	}
}
