package game;

import mechanics.GameTriangle;

import util.Calc;
import util.V3D;

/**
 * An entity that collides as a sphere of its radius. Other objects push it out of their shapes
 * (collisionRoundedCylinder, collisionBall, collisionTriangle); the arguments those take beyond the shape, its speed
 * and whether it is solid are the callers' own and are not used here.
 */
public abstract class SphereEntity extends Entity {
	public double radius;
	/** How far beyond its radius terrain looks for contact with it. */
	public double padding = 0;

	public SphereEntity(V3D pos, double radius) {
		super(pos);
		this.radius = radius;
	}

	/** Told by the world when other touches this collision listener; true lets the world push other out of it. */
	public boolean sphereEntityCollide(SphereEntity other) {
		return true;
	}

	/**
	 * Pushes the sphere at p out of the rounded cylinder from p0 (radius r0) to p1 (radius r1), a
	 * part of owner; with solid false it is only tested. Returns whether they touched.
	 */
	public boolean collisionRoundedCylinder(Entity owner, V3D p, V3D p0, V3D s0, double r0, V3D p1, V3D s1, double r1, int priority, int index,
			boolean solid, byte pass) {
		V3D axis = p1.clone().sub(p0);
		double len2 = axis.dot(axis);
		// t is where p projects onto the axis, kept within the ends. A zero-length axis makes the
		// shape a ball at p0. The radius blends between the ends, so r0 10 and r1 20 at t 0.5 give
		// 15.
		double t = len2 == 0 ? 0 : Calc.limit(p.clone().sub(p0).dot(axis) / len2, 0, 1);
		return pushOut(p, p0.clone().add(axis, t), r0 + (r1 - r0) * t, solid);
	}

	/** Pushes the sphere at p out of the ball of radius r at c, a part of owner; as collisionRoundedCylinder. */
	public boolean collisionBall(Entity owner, V3D p, V3D c, double r, V3D s, Object surface, boolean solid, int priority, int index, Object noise,
			int aux, boolean pushSpeed, byte pass, byte subPass) {
		return pushOut(p, c, r, solid);
	}

	/**
	 * Pushes the sphere at p out of the triangle v0, v1, v2, a part of owner; as collisionRoundedCylinder.
	 * A triangle that gives ground (GameTriangle.getGround) is stood on, as the world's ground is, not pushed out of.
	 */
	public boolean collisionTriangle(Entity owner, V3D p, V3D v0, V3D s0, V3D v1, V3D s1, V3D v2, V3D s2, V3D normal, boolean doubleSided,
			double friction, int index, boolean solid, byte pass) {
		// Only faces with a horizontal normal, and downward faces that are single-sided, push the
		// sphere.
		if (normal.z() > 0 || (normal.z() < 0 && doubleSided))
			return false;
		// Radius 0, since a triangle has no thickness.
		return pushOut(p, GameTriangle.nearest(p, v0, v1, v2), 0, solid);
	}

	/** Moves p away from the nearest point of a shape of radius r until they only touch, and stops the speed into it. */
	private boolean pushOut(V3D p, V3D nearest, double r, boolean solid) {
		V3D d = p.clone().sub(nearest);
		double dist = d.len();
		// Touching exactly at the sum of the radii does not count as contact.
		if (dist >= r + radius)
			return false;
		if (solid) {
			// At zero distance there is no direction to push along, so it pushes straight up.
			V3D n = dist == 0 ? V3D.Z.clone() : d.multiply(1 / dist);
			p.set(nearest).add(n, r + radius);
			// Only the part of the speed into the shape is removed. Falling at (0, 0, -5) onto an
			// upward push leaves z at 0, while speed moving away is kept.
			double into = speed.dot(n);
			if (into < 0)
				speed.add(n, -into);
		}
		return true;
	}
}
