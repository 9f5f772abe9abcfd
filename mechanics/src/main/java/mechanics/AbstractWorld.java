package mechanics;

/** A container of entities that they are created in and destroyed from. */
public interface AbstractWorld {
}
