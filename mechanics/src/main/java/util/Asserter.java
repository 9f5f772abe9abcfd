package util;

/** An assertion that holds whether or not the JVM runs with assertions enabled. */
public class Asserter {
	public static void check(boolean condition) {
		if (!condition)
			throw new AssertionError("Check failed");
	}
}
