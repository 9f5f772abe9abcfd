package mechanics.editor;

/** A placeable whose size the editor sets along each axis. */
public interface Scaleable extends Placeable {
	float getXScale();

	float getYScale();

	float getZScale();

	/**
	 * All three axes are set together in one call.
	 */
	void setScale(float x, float y, float z);
}
