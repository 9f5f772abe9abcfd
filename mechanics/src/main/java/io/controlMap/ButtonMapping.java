package io.controlMap;

import io.IOHEvent;

import java.awt.event.MouseEvent;

/**
 * A control bound to a key, a mouse button and a controller button or POV direction; -1 leaves a
 * binding unset. Written as "keyCode, mouseButton, componentIndex, povDirection".
 */
public class ButtonMapping extends Mapping {
	/**
	 * keyCode and mouseButton have no default, while componentIndex and povDirection start unset
	 * at -1.
	 */
	public int keyCode, mouseButton, componentIndex = -1, povDirection = -1;

	public ButtonMapping(int keyCode, int mouseButton) {
		this.keyCode = keyCode;
		this.mouseButton = mouseButton;
	}

	/**
	 * Parses the toString form, which needs four comma-separated integers or the parse throws.
	 */
	public ButtonMapping(String text) {
		String[] v = text.split(",");
		keyCode = Integer.parseInt(v[0].trim());
		mouseButton = Integer.parseInt(v[1].trim());
		componentIndex = Integer.parseInt(v[2].trim());
		povDirection = Integer.parseInt(v[3].trim());
	}

	/** Whether the event presses this control: its key, mouse button, controller button or POV direction. */
	public boolean matches(IOHEvent e) {
		// Types 0, 2 and 4 are tested against the key, mouse button and controller button. A POV
		// event carries its direction as eventType - 8.
		switch (e.eventType) {
			case 0:
				return keyCode != -1 && e.code == keyCode;
			case 2:
				return mouseButton != -1 && e.code == mouseButton;
			case 4:
				// A plain controller button only counts when no POV direction is bound, so a POV
				// binding on the same index is not fired by it.
				return componentIndex != -1 && povDirection == -1 && e.code == componentIndex;
			default:
				// A POV binding needs both the component index and the direction to agree.
				return e.isPOVEvent() && componentIndex != -1 && e.code == componentIndex && povDirection == e.eventType - 8;
		}
	}

	/** Steps the mouse binding through none, the left, middle and right buttons. */
	public void nextMouseButton() {
		// Cycles -1, BUTTON1, BUTTON2, BUTTON3, -1. This relies on the AWT buttons being the
		// consecutive values 1, 2 and 3.
		mouseButton = mouseButton == -1 ? MouseEvent.BUTTON1 : mouseButton == MouseEvent.BUTTON3 ? -1 : mouseButton + 1;
	}

	public void copyFrom(ButtonMapping src, boolean keyboardMouse, boolean controller) {
		if (keyboardMouse) {
			keyCode = src.keyCode;
			mouseButton = src.mouseButton;
		}
		if (controller) {
			componentIndex = src.componentIndex;
			povDirection = src.povDirection;
		}
	}

	@Override
	public String toString() {
		return keyCode + ", " + mouseButton + ", " + componentIndex + ", " + povDirection;
	}
}
