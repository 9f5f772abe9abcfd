package audio;

/** Borrows a resource from a ResourcePool. */
public interface ResourceUser<R> {
	/** Gives the borrowed resource back, returning it (null when none was held). */
	public R reclaimResource();

	/** How much the user needs its resource now; the pool takes resources from the lowest first. */
	public double getCurrentPriority();
}
