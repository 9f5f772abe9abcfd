package mechanics;

/** A thing that turns into another kind of thing (an A into a B), telling its listener when it does. */
public interface Transformable<A, B> {
	/**
	 * The listener may take supertypes of A and B, so one listener can serve several kinds.
	 */
	public void setTransformationListener(TransformationListener<? super A, ? super B> listener);

	public TransformationListener<? super A, ? super B> getTransformationListener();
}
