package main;

/**
 * A state of the game that GameStateManager steps and renders. init and dispose bracket its
 * resources; instate and uninstate bracket the time it belongs to the top group of the stack.
 * Subclasses that override these call the super method.
 */
public abstract class GameState {
	/**
	 * Both flags start false. The manager checks them so init, instate, uninstate and dispose each
	 * run only when the flag says they are due.
	 */
	private boolean initd = false, instated = false;

	public void init() {
		initd = true;
	}

	public void dispose() {
		initd = false;
	}

	public void instate() {
		instated = true;
	}

	public void uninstate() {
		instated = false;
	}

	public boolean isInitd() {
		return initd;
	}

	public boolean isInstated() {
		return instated;
	}

	public abstract void step();

	public abstract void render(float interp);

	/** How fast game time runs while this state is on top; 1 is normal. */
	public float timeMod() {
		return 1;
	}

	public void canvasResized() {
	}
}
