package net.java.games.input.natives;

/**
 * Stand-in for the anchor class of a JInput natives jar. The served JInput 2.0.10 jars have no
 * such class; the game only uses it to find JInput's native libraries as class-path resources,
 * which the served natives-all jar holds at its root.
 */
public class JInputNatives {
}
