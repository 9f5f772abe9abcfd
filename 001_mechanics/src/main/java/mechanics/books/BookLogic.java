package mechanics.books;

import java.util.HashMap;

/** How a book behaves (a layout's "bookLogic:" line names a subclass); one shared instance per class. */
public class BookLogic {
	private static final HashMap<Class<? extends BookLogic>, BookLogic> instances = new HashMap<Class<? extends BookLogic>, BookLogic>();

	/** The plain behaviour. */
	public static BookLogic instance() {
		try {
			return instance(BookLogic.class);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	public static synchronized BookLogic instance(Class<? extends BookLogic> type) throws InstantiationException, IllegalAccessException {
		BookLogic b = instances.get(type);
		if (b == null) {
			try {
				b = type.getDeclaredConstructor().newInstance();
			} catch (ReflectiveOperationException e) {
				if (e instanceof InstantiationException)
					throw (InstantiationException) e;
				if (e instanceof IllegalAccessException)
					throw (IllegalAccessException) e;
				throw (InstantiationException) new InstantiationException(type.getName()).initCause(e);
			}
			instances.put(type, b);
		}
		return b;
	}
}
