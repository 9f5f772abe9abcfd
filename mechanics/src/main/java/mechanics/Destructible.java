package mechanics;

/** A thing that can be destroyed and revived, telling its listeners. */
public interface Destructible {
	public void addDestructionListener(DestructionListener l);

	public void removeDestructionListener(DestructionListener l);

	/**
	 * True from destruction until revival.
	 */
	public boolean isDestroyed();
}
