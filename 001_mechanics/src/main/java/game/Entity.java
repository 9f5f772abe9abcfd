package game;

/** A thing in the world. */
public abstract class Entity {
}
