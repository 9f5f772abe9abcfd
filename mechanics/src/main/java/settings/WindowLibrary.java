package settings;

/** The library that makes the game window. */
public enum WindowLibrary
{
	NEWT,
	Swing
}
