package mechanics;

/** An axis-aligned box around an object. */
public interface AABB {
	/**
	 * A minimum and the maximum of the same axis bound one extent.
	 */
	public double getMinimumX();

	public double getMinimumY();

	public double getMinimumZ();

	public double getMaximumX();

	public double getMaximumY();

	public double getMaximumZ();

	/** One whose box moves with it, so its bounds must be asked again after each step. */
	public static interface MovableAABB extends AABB {
	}
}
