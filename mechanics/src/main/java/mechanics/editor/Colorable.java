package mechanics.editor;

/** A placeable drawn in its colour (Entity.color, red, green, blue and alpha). */
public interface Colorable extends Placeable {
}
