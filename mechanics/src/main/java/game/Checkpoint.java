package game;

import mechanics.editor.Placeable;

import util.V3D;

/**
 * A place where the game is saved: the player coming within RADIUS of it (seen from above, so that
 * it counts at any height) makes it the current checkpoint (Root.checkpointReached), which writes
 * an autosave and asks whether to save. A save made there puts the player back at it when it is
 * loaded.
 */
public class Checkpoint extends Entity implements Placeable {
	public static final double RADIUS = 48;
	private boolean playerNear = false;

	public Checkpoint(V3D pos) {
		super(pos);
	}

	@Override
	public void step() {
		boolean near = Player.me != null && Math.hypot(Player.me.pos.x() - pos.x(), Player.me.pos.y() - pos.y()) < RADIUS;
		// This fires only on the step the player comes into range. Leaving and coming back fires
		// it again.
		if (near && !playerNear)
			Root.checkpointReached(this);
		playerNear = near;
	}

	@Override
	public void transformationChanged(byte how) {
	}

	@Override
	public void forceEagerEvaluation() {
	}
}
