package graphics;

import java.util.ArrayList;

/**
 * A joint of an armature: its offset from its parent, its channels and their values per frame,
 * and, once posed, its orientation (units: the rows of its rotation) and transform. A post matrix
 * (postMatrixMode not 0) turns the bone further after the animation, as for a head looking about.
 */
public class Bone {
	public final String name;
	public final Bone parent;
	public final float[] offsetFromParent = new float[3];
	/** Channel names as in the BVH file, such as Xposition or Zrotation. */
	public String[] channels = new String[0];
	/** Channel values, [frame][channel]. */
	public float[][] motion = new float[0][];
	final ArrayList<Bone> children = new ArrayList<Bone>();

	/** The posed rotation, units[row][column]. */
	public final float[][] units = {{1, 0, 0}, {0, 1, 0}, {0, 0, 1}};
	public int postMatrixMode = 0;
	public final float[] postMatrix = identity();
	/** The posed transform from bone space to armature space, column-major. */
	final float[] matrix = identity();

	public Bone(String name, Bone parent) {
		this.name = name;
		this.parent = parent;
		if (parent != null)
			parent.children.add(this);
	}

	static float[] identity() {
		return new float[] {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1};
	}

	private int channel(String c) {
		for (int i = 0; i < channels.length; i++)
			if (channels[i].equals(c))
				return i;
		return -1;
	}

	/**
	 * A channel the bone lacks falls back to its offset from the parent for that axis.
	 */
	private float position(int frame, String c, int axis) {
		int i = channel(c);
		return i < 0 ? offsetFromParent[axis] : motion[frame][i];
	}

	public float getX(int frame) {
		return position(frame, "Xposition", 0);
	}

	public float getY(int frame) {
		return position(frame, "Yposition", 1);
	}

	public float getZ(int frame) {
		return position(frame, "Zposition", 2);
	}

	/** Sets the position channels of a frame (those the bone has). */
	public void setPositionData(int frame, float x, float y, float z) {
		String[] names = {"Xposition", "Yposition", "Zposition"};
		float[] v = {x, y, z};
		for (int a = 0; a < 3; a++) {
			int i = channel(names[a]);
			if (i >= 0)
				motion[frame][i] = v[a];
		}
	}

	public void copyPostMatrix(float[] m) {
		System.arraycopy(m, 0, postMatrix, 0, 16);
	}

	/** A point given in bone space, in armature space as posed. */
	public float[] getPositionFor(float[] p) {
		// Rotates p by the posed matrix and adds its translation (column 3).
		float[] r = new float[3];
		for (int i = 0; i < 3; i++)
			r[i] = matrix[i] * p[0] + matrix[4 + i] * p[1] + matrix[8 + i] * p[2] + matrix[12 + i];
		return r;
	}

	/**
	 * Column-major 4x4 product a·b: b acts on a point first.
	 */
	static float[] multiply(float[] a, float[] b) {
		float[] r = new float[16];
		for (int c = 0; c < 4; c++)
			for (int row = 0; row < 4; row++)
				for (int k = 0; k < 4; k++)
					r[c * 4 + row] += a[k * 4 + row] * b[c * 4 + k];
		return r;
	}

	/** Poses the bone at a frame (its parent first): translation, then the rotations in channel order. */
	public void pose(int frame) {
		float[] m = identity();
		m[12] = offsetFromParent[0];
		m[13] = offsetFromParent[1];
		m[14] = offsetFromParent[2];
		// Frames past the motion data leave the bone at its offset, unrotated.
		float[] row = frame < motion.length ? motion[frame] : null;
		for (int i = 0; row != null && i < channels.length; i++) {
			String c = channels[i];
			if (c.endsWith("position")) {
				// 'X', 'Y' and 'Z' minus 'X' give 0, 1 and 2, so the value lands in m[12..14]. A
				// position channel replaces the offset; it is not added to it.
				m[12 + (c.charAt(0) - 'X')] = row[i];
			} else {
				double a = Math.toRadians(row[i]);
				float cos = (float) Math.cos(a), sin = (float) Math.sin(a);
				float[] r = identity();
				// u and v are the two other axes in cyclic order. X turns Y towards Z, Y turns Z
				// towards X, and Z turns X towards Y.
				int axis = c.charAt(0) - 'X', u = (axis + 1) % 3, v = (axis + 2) % 3;
				r[u * 4 + u] = cos;
				r[v * 4 + v] = cos;
				r[u * 4 + v] = sin;
				r[v * 4 + u] = -sin;
				// Post-multiplying applies each rotation in the frame built so far, in the order
				// the channels are listed.
				m = multiply(m, r);
			}
		}
		// The parent must already be posed this frame, or its matrix from an earlier pose is used.
		if (parent != null)
			m = multiply(parent.matrix, m);
		if (postMatrixMode != 0)
			m = multiply(m, postMatrix);
		System.arraycopy(m, 0, matrix, 0, 16);
		// The upper-left 3x3 goes into units row by row. It includes the post matrix when that is
		// on.
		for (int r = 0; r < 3; r++)
			for (int c = 0; c < 3; c++)
				units[r][c] = m[c * 4 + r];
	}
}
