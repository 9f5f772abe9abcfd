package util;

import java.util.Arrays;

/** A mutable 3-D vector of doubles; the operations change this vector and return it for chaining. */
public class V3D implements Cloneable {
	/** Shared unit Z vector: never change it (testStandardVectors checks). */
	public static final V3D Z = new V3D(0, 0, 1);

	/**
	 * The array reference is final but its contents change, so code holding p sees every change to
	 * this vector.
	 */
	public final double[] p;

	public V3D() {
		p = new double[3];
	}

	public V3D(double x, double y, double z) {
		p = new double[] {x, y, z};
	}

	public V3D(float[] data, int off) {
		// Reads data[off] to data[off + 2], so off + 2 must be below data.length.
		this(data[off], data[off + 1], data[off + 2]);
	}

	/** Whether the shared constant vectors still hold their values. */
	public static boolean testStandardVectors() {
		return Z.p[0] == 0 && Z.p[1] == 0 && Z.p[2] == 1;
	}

	/** A new vector with each component random in [-1, 1). */
	public static V3D fastRandom() {
		// Math.random gives [0, 1), so each component lies in [-1, 1). The result is not of length
		// 1.
		return new V3D(Math.random() * 2 - 1, Math.random() * 2 - 1, Math.random() * 2 - 1);
	}

	public double x() {
		return p[0];
	}

	public double y() {
		return p[1];
	}

	public double z() {
		return p[2];
	}

	public V3D z(double z) {
		p[2] = z;
		return this;
	}

	@Override
	public V3D clone() {
		// Has its own array, so changing the clone never changes this vector.
		return new V3D(p[0], p[1], p[2]);
	}

	public V3D set(V3D v) {
		return set(v.p[0], v.p[1], v.p[2]);
	}

	public V3D set(double x, double y, double z) {
		p[0] = x;
		p[1] = y;
		p[2] = z;
		return this;
	}

	/** Adds v times factor. */
	public V3D add(V3D v, double factor) {
		return add(v.p[0] * factor, v.p[1] * factor, v.p[2] * factor);
	}

	public V3D add(double x, double y, double z) {
		p[0] += x;
		p[1] += y;
		p[2] += z;
		return this;
	}

	public V3D sub(V3D v) {
		return add(v, -1);
	}

	public double dot(V3D v) {
		return dot(v.p[0], v.p[1], v.p[2]);
	}

	public double dot(double x, double y, double z) {
		return p[0] * x + p[1] * y + p[2] * z;
	}

	public double sqLen() {
		return dot(this);
	}

	public double len() {
		return Math.sqrt(sqLen());
	}

	public double sqDistance(V3D v) {
		double dx = v.p[0] - p[0], dy = v.p[1] - p[1], dz = v.p[2] - p[2];
		return dx * dx + dy * dy + dz * dz;
	}

	public double distance(V3D v) {
		return Math.sqrt(sqDistance(v));
	}

	/** Scales this to length 1; a zero vector stays zero. */
	public V3D normalize() {
		double l = len();
		if (l != 0)
			set(p[0] / l, p[1] / l, p[2] / l);
		return this;
	}

	public V3D multiply(double f) {
		return set(p[0] * f, p[1] * f, p[2] * f);
	}

	/** A new vector this x b. */
	public V3D createCross(V3D b) {
		return new V3D().setCross(this, b);
	}

	/** Sets this to a x b. */
	public V3D setCross(V3D a, V3D b) {
		return set(a.p[1] * b.p[2] - a.p[2] * b.p[1], a.p[2] * b.p[0] - a.p[0] * b.p[2], a.p[0] * b.p[1] - a.p[1] * b.p[0]);
	}

	/** Sets this to this x b. */
	public V3D setCross(V3D b) {
		// Works on a copy because set writes components that the later cross-product terms still
		// read.
		return setCross(this.clone(), b);
	}

	/** Moves this the fraction weight of the way to v. */
	public V3D makeAverage(V3D v, double weight) {
		// Weight 0 leaves this as it is, 1 gives v and 0.5 the midpoint. For example, (0, 0, 0)
		// moved toward (4, 0, 0) with weight 0.25 gives (1, 0, 0).
		return set(p[0] + (v.p[0] - p[0]) * weight, p[1] + (v.p[1] - p[1]) * weight, p[2] + (v.p[2] - p[2]) * weight);
	}

	public boolean isZero() {
		return p[0] == 0 && p[1] == 0 && p[2] == 0;
	}

	/** Whether v is parallel to this (their cross product is zero). */
	public boolean isMultipleOf(V3D v) {
		// The zero test is exact, so rounding can make nearly parallel vectors count as not
		// parallel. A zero vector counts as parallel to any vector.
		return new V3D().setCross(this, v).isZero();
	}

	public V3D reverse() {
		return set(-p[0], -p[1], -p[2]);
	}

	public float[] toFloat() {
		return new float[] {(float) p[0], (float) p[1], (float) p[2]};
	}

	@Override
	public boolean equals(Object o) {
		// Arrays.equals compares doubles by their bits, so 0.0 and -0.0 differ while NaN equals
		// NaN. hashCode follows the same rule.
		return o instanceof V3D && Arrays.equals(p, ((V3D) o).p);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(p);
	}

	@Override
	public String toString() {
		return "(" + p[0] + ", " + p[1] + ", " + p[2] + ")";
	}
}
