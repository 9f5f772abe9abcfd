package mechanics;

/** Told when a thing it listens to turns into another: the old one is still there when it is told. */
public interface TransformationListener<A, B> {
	/**
	 * Arguments come old first, then new; both exist during the call.
	 */
	public void objectTransformed(A from, B to);
}
