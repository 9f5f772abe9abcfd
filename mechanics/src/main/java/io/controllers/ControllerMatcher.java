package io.controllers;

import java.util.Comparator;

import net.java.games.input.Controller;

/**
 * Ranks controllers by how well they fit a saved ID, best first: the same name, then the same
 * port type, port number and kind. "No controller" (null) ranks below any controller whose name
 * fits, but above one that fits in nothing.
 */
public class ControllerMatcher implements Comparator<Controller> {
	private final Controllers controllers;
	private final ControllerID id;

	public ControllerMatcher(Controllers controllers, ControllerID id) {
		this.controllers = controllers;
		this.id = id;
	}

	/**
	 * Example: the same name, port type and number but a different kind gives 8 + 4 + 2 = 14. A
	 * full fit gives 15.
	 */
	private int score(Controller c) {
		if (c == null)
			return 1;
		ControllerID cid = controllers.makeControllerID(c);
		int s = 0;
		if (cid.name.equalsIgnoreCase(id.name))
			s += 8;
		else if (cid.name.toLowerCase().contains(id.name.toLowerCase()))
			s += 2;
		if (cid.portType == id.portType)
			s += 4;
		if (cid.portID == id.portID)
			s += 2;
		if (cid.isGameController == id.isGameController)
			s += 1;
		return s;
	}

	@Override
	public int compare(Controller a, Controller b) {
		// Higher scores sort first. Scores lie in 0 to 15, so the subtraction cannot overflow.
		return score(b) - score(a);
	}
}
