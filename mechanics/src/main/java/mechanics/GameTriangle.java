package mechanics;

import util.V3D;

/** A triangle of terrain, wound counter-clockwise seen from the side its normal points to. */
public class GameTriangle {
	public final V3D v0, v1, v2, normal;

	public GameTriangle(V3D v0, V3D v1, V3D v2) {
		this.v0 = v0;
		this.v1 = v1;
		this.v2 = v2;
		// The normal is (v1-v0)×(v2-v0). Example: v0=(0,0,0), v1=(1,0,0), v2=(0,1,0) give the
		// normal (0,0,1).
		normal = v1.clone().sub(v0).setCross(v2.clone().sub(v0)).normalize();
	}

	/**
	 * The height of the triangle's plane at the position's x and y, where the triangle covers them
	 * seen from above; null where it does not, or where it faces down and is not double-sided.
	 */
	public Double getGround(V3D position, boolean doubleSided) {
		// A vertical triangle has no height to give, and it would divide by zero below.
		if (normal.z() == 0 || (normal.z() < 0 && !doubleSided))
			return null;
		double x = position.x(), y = position.y();
		double d0 = side(v0, v1, x, y), d1 = side(v1, v2, x, y), d2 = side(v2, v0, x, y);
		// The point is outside only when the side values have mixed signs. Edges count as inside,
		// and either winding works, which a double-sided triangle needs.
		if ((d0 < 0 || d1 < 0 || d2 < 0) && (d0 > 0 || d1 > 0 || d2 > 0))
			return null;
		// Solves n·(p - v0) = 0 for z.
		return v0.z() - (normal.x() * (x - v0.x()) + normal.y() * (y - v0.y())) / normal.z();
	}

	private static double side(V3D a, V3D b, double x, double y) {
		// A 2D cross product: positive when (x,y) lies left of a→b, zero on the line.
		return (b.x() - a.x()) * (y - a.y()) - (b.y() - a.y()) * (x - a.x());
	}

	/** The point of the triangle nearest to p. */
	public static V3D nearest(V3D p, V3D a, V3D b, V3D c) {
		V3D ab = b.clone().sub(a), ac = c.clone().sub(a), ap = p.clone().sub(a);
		double d1 = ab.dot(ap), d2 = ac.dot(ap);
		if (d1 <= 0 && d2 <= 0)
			return a.clone();
		V3D bp = p.clone().sub(b);
		double d3 = ab.dot(bp), d4 = ac.dot(bp);
		if (d3 >= 0 && d4 <= d3)
			return b.clone();
		double vc = d1 * d4 - d3 * d2;
		if (vc <= 0 && d1 >= 0 && d3 <= 0)
			return a.clone().add(ab, d1 / (d1 - d3));
		V3D cp = p.clone().sub(c);
		double d5 = ab.dot(cp), d6 = ac.dot(cp);
		if (d6 >= 0 && d5 <= d6)
			return c.clone();
		double vb = d5 * d2 - d1 * d6;
		if (vb <= 0 && d2 >= 0 && d6 <= 0)
			return a.clone().add(ac, d2 / (d2 - d6));
		double va = d3 * d6 - d5 * d4;
		if (va <= 0 && d4 - d3 >= 0 && d5 - d6 >= 0)
			return b.clone().add(c.clone().sub(b), (d4 - d3) / ((d4 - d3) + (d5 - d6)));
		double denom = 1 / (va + vb + vc);
		// vb and vc become the weights along ab and ac.
		return a.clone().add(ab, vb * denom).add(ac, vc * denom);
	}
}
