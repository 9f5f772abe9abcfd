package mechanics.books;

import java.util.HashMap;

/** One shared instance per class, made with its no-argument constructor when first asked for. */
class SharedInstances {
	private static final HashMap<Class<?>, Object> instances = new HashMap<Class<?>, Object>();

	/**
	 * Synchronized, so two threads asking for one class get the same instance.
	 */
	static synchronized <T> T get(Class<T> type) throws InstantiationException, IllegalAccessException {
		Object o = instances.get(type);
		if (o == null) {
			try {
				o = type.getDeclaredConstructor().newInstance();
			} catch (InstantiationException | IllegalAccessException e) {
				throw e;
			} catch (ReflectiveOperationException e) {
				// Other reflective failures, such as a missing no-argument constructor, become
				// InstantiationException with the cause kept.
				throw (InstantiationException) new InstantiationException(type.getName()).initCause(e);
			}
			instances.put(type, o);
		}
		return type.cast(o);
	}
}
