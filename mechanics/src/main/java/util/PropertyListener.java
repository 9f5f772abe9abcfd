package util;

public interface PropertyListener<T> {
	/**
	 * Called after the property already holds newValue; oldValue may be null.
	 */
	public void valueChanged(Property<? extends T> property, T oldValue, T newValue);
}
