/*
 * Keeps vertex elements as floats in a growable array, three per attribute, for HPRI to hand to GL
 * as its vertex data at the first render.
 */
package graphics;

import java.nio.Buffer;
import java.util.Arrays;

import com.jogamp.opengl.GL2;
import com.jogamp.opengl.util.GLBuffers;

/** An HPRI of floats. */
public class HPRF extends HPRI {
	/**
	 * Starts with room for 64 floats; length counts the ones in use.
	 */
	private float[] data = new float[64];
	private int length = 0;

	public HPRF(int usage, int primitive, boolean normals, boolean colors, boolean secondTexCoords, boolean texCoords, boolean indexed, String name) {
		super(usage, primitive, normals, colors, secondTexCoords, texCoords, indexed, name);
	}

	/** Three elements from v: its first three, with 0 for those it lacks. */
	private void put(float[] v) {
		// Doubling the array makes room, since each put adds only three elements.
		if (length + 3 > data.length)
			data = Arrays.copyOf(data, data.length * 2);
		System.arraycopy(v, 0, data, length, Math.min(3, v.length));
		length += 3;
	}

	/**
	 * This order (position, normal, colour, texture) matches the offsets HPRI works out for its
	 * pointers.
	 */
	public void addVertex(VertexF v) {
		put(v.coord);
		if (hasNormals)
			put(v.normal);
		if (hasColors)
			put(v.color);
		if (hasTexCoords)
			put(v.tex);
	}

	public void setPrepackedVData(float[] data) {
		// The array is kept as given, not copied.
		this.data = data;
		this.length = data.length;
	}

	public float[] getVData() {
		// Trimming makes the buffer's capacity equal the element count, which render uses to size
		// the vertex buffer.
		if (data.length != length)
			data = Arrays.copyOf(data, length);
		return data;
	}

	@Override
	protected Buffer vertexData() {
		return GLBuffers.newDirectFloatBuffer(getVData());
	}

	@Override
	protected int elementType() {
		return GL2.GL_FLOAT;
	}

	@Override
	protected int elementBytes() {
		return 4;
	}

	@Override
	protected int colorType() {
		return GL2.GL_FLOAT;
	}
}
