package util;

import java.util.ArrayList;

/** A value that tells its listeners (PropertyListener) when it changes. */
public class Property<T> {
	private T value;
	private final ArrayList<PropertyListener<? super T>> listeners = new ArrayList<PropertyListener<? super T>>();

	public Property(T value) {
		this.value = value;
	}

	public T get() {
		return value;
	}

	public void set(T newValue) {
		T old = value;
		value = newValue;
		// Only a real change reaches the listeners. Setting an equal value, or null over null,
		// tells nobody. The new value is already stored when they are called.
		if (old == null ? newValue != null : !old.equals(newValue))
			for (PropertyListener<? super T> l : listeners)
				l.valueChanged(this, old, newValue);
	}

	public void addListener(PropertyListener<? super T> l) {
		listeners.add(l);
	}
}
