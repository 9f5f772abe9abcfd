package mechanics;

import game.Entity;

/** Told when an entity it listens to is destroyed or revived. */
public interface DestructionListener {
	/**
	 * Receives the entity itself rather than its Destructible view.
	 */
	public void instanceDestroyed(Entity e);

	public void instanceRevived(Entity e);
}
