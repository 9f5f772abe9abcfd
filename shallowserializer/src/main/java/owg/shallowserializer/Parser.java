package owg.shallowserializer;

/**
 * An interface for classes which can parse strings into objects.
 */

public interface Parser<T> {
	
	/**
	 * Parses a string and returns an object.
	 * @param type The type of object.
	 * @param str The string that represents the object.
	 * @param deflt A default value.
	 * @return An instance of the given type of object.
	 */
	public T parse(Class<T> type, String str, T deflt) throws IllegalArgumentException;
	
}
