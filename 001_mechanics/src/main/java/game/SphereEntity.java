package game;

import util.V3D;

/** An entity that collides as a sphere of its radius. */
public abstract class SphereEntity extends Entity {
	public double radius;

	public SphereEntity(V3D pos, double radius) {
		super(pos);
		this.radius = radius;
	}
}
