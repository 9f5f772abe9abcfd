package util;

import java.util.Iterator;
import java.util.LinkedHashSet;

/** A hash set that iterates in insertion order, and can iterate from a given element on. */
public class IOrderHashSet<E> extends LinkedHashSet<E> {
	private static final long serialVersionUID = 1L;

	/** An iterator over start and the elements added after it; empty when start is absent. */
	public Iterator<E> iterator(E start) {
		Iterator<E> it = iterator();
		while (it.hasNext()) {
			E e = it.next();
			if (Calc.equals(e, start)) {
				final E first = e;
				final Iterator<E> rest = it;
				return new Iterator<E>() {
					boolean atFirst = true;

					@Override
					public boolean hasNext() {
						return atFirst || rest.hasNext();
					}

					@Override
					public E next() {
						if (atFirst) {
							atFirst = false;
							return first;
						}
						return rest.next();
					}
				};
			}
		}
		return it;
	}
}
