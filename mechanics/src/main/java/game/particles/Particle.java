package game.particles;

/** A short-lived thing of the world's, drawn for effect: smoke, the key ring, Melinda in flight. */
public interface Particle {
}
