package util;

/** A mutable 3-D vector of floats; the operations change this vector and return it for chaining. */
public class V3F {
	public final float[] p;

	public V3F() {
		p = new float[3];
	}

	public V3F(float x, float y, float z) {
		p = new float[] {x, y, z};
	}

	public V3F(float[] data, int off) {
		this(data[off], data[off + 1], data[off + 2]);
	}

	public float z() {
		return p[2];
	}

	public V3F set(float x, float y, float z) {
		p[0] = x;
		p[1] = y;
		p[2] = z;
		return this;
	}

	public V3F add(V3F v) {
		return set(p[0] + v.p[0], p[1] + v.p[1], p[2] + v.p[2]);
	}

	/** Adds v, or nothing when v is null. */
	public V3F addAllowNull(V3F v) {
		return v == null ? this : add(v);
	}

	public V3F sub(V3F v) {
		return set(p[0] - v.p[0], p[1] - v.p[1], p[2] - v.p[2]);
	}

	public V3F multiply(float f) {
		return set(p[0] * f, p[1] * f, p[2] * f);
	}

	/** Scales this to length 1; a zero vector stays zero. */
	public V3F normalize() {
		float l = (float) Math.sqrt(p[0] * p[0] + p[1] * p[1] + p[2] * p[2]);
		// Multiplies by 1 / l once instead of dividing each component.
		return l == 0 ? this : multiply(1 / l);
	}

	/** A new vector this x v. */
	public V3F createCross(V3F v) {
		return new V3F(p[1] * v.p[2] - p[2] * v.p[1], p[2] * v.p[0] - p[0] * v.p[2], p[0] * v.p[1] - p[1] * v.p[0]);
	}

	/** The angle between this and v in radians. */
	public float angle(V3F v) {
		double l = Math.sqrt((p[0] * p[0] + p[1] * p[1] + p[2] * p[2]) * (v.p[0] * v.p[0] + v.p[1] * v.p[1] + v.p[2] * v.p[2]));
		// If either vector is zero the angle is 0, which avoids dividing by zero.
		if (l == 0)
			return 0;
		// The cosine is clamped because rounding can push it just past ±1, where acos gives NaN.
		return (float) Math.acos(Math.max(-1, Math.min(1, (p[0] * v.p[0] + p[1] * v.p[1] + p[2] * v.p[2]) / l)));
	}

	public float[] toFloat() {
		// Returns a copy, so changing it leaves this vector alone.
		return p.clone();
	}

	/** Writes the three components into dst at off. */
	public void toFloat(float[] dst, int off) {
		// dst must hold at least off + 3 values.
		System.arraycopy(p, 0, dst, off, 3);
	}

	/** The components rounded to shorts. */
	public short[] toShort() {
		// Each value is rounded to an int and then cast, so values outside the short range wrap
		// around.
		return new short[] {(short) Math.round(p[0]), (short) Math.round(p[1]), (short) Math.round(p[2])};
	}
}
