package io;

import main.GameState;

/** Receives the input events of each step while its game state is instated. */
public interface IOHListener {
	/**
	 * Called once for each event that reaches this listener.
	 */
	public void handle(IOHEvent e);

	/** The game state this listener belongs to, or null to hear events always. */
	public GameState getAffiliation();
}
