package util;

import java.util.ArrayList;

/** A value that tells its listeners when it changes. */
public class Property<T> {
	private T value;
	private final ArrayList<PropertyListener<? super T>> listeners = new ArrayList<>();

	public Property(T value) {
		this.value = value;
	}

	public T get() {
		return value;
	}

	public void set(T newValue) {
		T old = value;
		value = newValue;
		if (!Calc.equals(old, newValue))
			for (PropertyListener<? super T> l : new ArrayList<>(listeners))
				l.valueChanged(this, old, newValue);
	}

	public void addListener(PropertyListener<? super T> l) {
		listeners.add(l);
	}
}
