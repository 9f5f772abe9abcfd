package util;

/** A value that tells its listeners (PropertyListener) when it changes. */
public class Property<T> {
}
