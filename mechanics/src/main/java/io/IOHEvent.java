package io;

/**
 * One input event. Types: 0/1 key press/release (code: AWT VK code, Enter as '\n'), 2/3 mouse
 * button press/release (code: MouseEvent.BUTTON1..), 4/5 controller button press/release (code:
 * button index), 8/9/10/11 controller POV right/up/left/down (code: POV index).
 */
public class IOHEvent {
	public final int eventType;
	public final int code;

	public IOHEvent(int eventType, int code) {
		this.eventType = eventType;
		this.code = code;
	}

	public boolean isPOVEvent() {
		return eventType >= 8 && eventType <= 11;
	}

	/** Whether this is the release that ends the given press. */
	public boolean isInverse(IOHEvent press) {
		// Presses are the even types below 6 (0, 2, 4), and the release is the press type + 1 with
		// the same code. For example, (3, 1) ends (2, 1). POV events have no inverse.
		return press != null && press.eventType % 2 == 0 && press.eventType < 6 && eventType == press.eventType + 1 && code == press.code;
	}

	@Override
	public String toString() {
		return "IOHEvent(" + eventType + ", " + code + ")";
	}
}
