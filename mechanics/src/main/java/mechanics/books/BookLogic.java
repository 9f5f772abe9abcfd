package mechanics.books;

/** How a book behaves (a layout's "bookLogic:" line names a subclass); one shared instance per class. */
public class BookLogic {
	/** The plain behaviour. */
	public static BookLogic instance() {
		try {
			// The checked reflection failures become unchecked for callers of the plain instance.
			return instance(BookLogic.class);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	public static BookLogic instance(Class<? extends BookLogic> type) throws InstantiationException, IllegalAccessException {
		// Repeated calls with one class return the same object.
		return SharedInstances.get(type);
	}
}
