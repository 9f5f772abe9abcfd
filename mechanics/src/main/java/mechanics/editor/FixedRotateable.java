package mechanics.editor;

/** A placeable turned about a fixed axis (getAxisX/Y/Z) by its rotation, in radians. */
public interface FixedRotateable extends Placeable {
	/**
	 * Only the angle changes; the axis is fixed by the object.
	 */
	double getRotation();

	void setRotation(double rotation);

	double getAxisX();

	double getAxisY();

	double getAxisZ();
}
