package owg.shallowserializer;

import java.util.Arrays;

/**
 * Writes an object array in the form "[a, b, c]", as read by {@link GenericArrayParser}.
 */
public class GenericArrayToString<T> implements ShallowSerializer.ToString<T[]> {
	@Override
	public String toString(T[] o) {
		// Arrays.toString separates elements with ", ", which String elements are split on. It
		// gives "null" for a null array, which the parser reads back as null.
		return Arrays.toString(o);
	}
}
