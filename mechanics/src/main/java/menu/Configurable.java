package menu;

/** An element of a menu screen that can be configured: while it is, the screen's input goes to it. */
public interface Configurable {
}
