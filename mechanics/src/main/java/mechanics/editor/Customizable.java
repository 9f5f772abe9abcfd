package mechanics.editor;

/** A placeable with named parameters (the constants of an enum) that the editor reads and sets. */
public interface Customizable extends Placeable {
	/**
	 * Throws OperationFailedException when the object refuses the value.
	 */
	void setParameterValue(Enum<?> propertyName, Object value) throws Operation.OperationFailedException;

	Object getParameterValue(Enum<?> propertyName);

	boolean isParameterEnabled(Enum<?> propertyName);

	Enum<?>[] getParameterNames();
}
