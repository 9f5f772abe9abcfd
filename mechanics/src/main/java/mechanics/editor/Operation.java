package mechanics.editor;

/** An editor operation on placed objects. */
public class Operation {
	/** Thrown when an object refuses an operation, such as a parameter value it can't take. */
	public static class OperationFailedException extends Exception {
		private static final long serialVersionUID = 1L;

		/**
		 * The message says why the object refused the operation.
		 */
		public OperationFailedException(String message) {
			super(message);
		}
	}
}
