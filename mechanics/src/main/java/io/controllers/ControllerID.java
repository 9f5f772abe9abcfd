/*
 * Identifies a controller and reads back the text that toString writes, split on '|'. The
 * no-argument constructor builds the no-controller ID, which isNull recognizes by its name and its
 * -1 ports.
 */
package io.controllers;

/**
 * Names a game controller by name, port type, port number and whether it is a game controller.
 * The empty ID names no controller. Written as "name|portType|portID|isGameController".
 */
public class ControllerID {
	public final String name;
	public final int portType, portID;
	public final boolean isGameController;

	public ControllerID() {
		this(Controllers.NO_CONTROLLER_STRING, -1, -1, false);
	}

	public ControllerID(String name, int portType, int portID, boolean isGameController) {
		this.name = name;
		this.portType = portType;
		this.portID = portID;
		this.isGameController = isGameController;
	}

	/**
	 * Needs all four fields: fewer parts throw ArrayIndexOutOfBoundsException, and a bad number
	 * throws NumberFormatException. Only the name is kept trimmed.
	 */
	public ControllerID(String text) {
		String[] v = text.split("\\|");
		name = v[0].trim();
		portType = Integer.parseInt(v[1].trim());
		portID = Integer.parseInt(v[2].trim());
		isGameController = Boolean.parseBoolean(v[3].trim());
	}

	public boolean isNull() {
		return portType == -1 && portID == -1 && name.equals(Controllers.NO_CONTROLLER_STRING);
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof ControllerID))
			return false;
		ControllerID c = (ControllerID) o;
		return name.equals(c.name) && portType == c.portType && portID == c.portID && isGameController == c.isGameController;
	}

	@Override
	public int hashCode() {
		// Mixes the same four fields that equals compares, so equal IDs hash alike.
		return ((name.hashCode() * 31 + portType) * 31 + portID) * 2 + (isGameController ? 1 : 0);
	}

	@Override
	public String toString() {
		return name + "|" + portType + "|" + portID + "|" + isGameController;
	}
}
