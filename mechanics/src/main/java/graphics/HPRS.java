/*
 * Collects vertex data in a growing short array, three shorts per attribute, and gives it to the
 * HPRI base as a direct short buffer typed GL_SHORT, with colours read as unsigned shorts.
 * addVertex appends each vertex's attributes, getVData trims the array to its used length, and
 * setPrepackedVData replaces the whole contents at once.
 */
package graphics;

import java.nio.Buffer;
import java.util.Arrays;

import com.jogamp.opengl.GL2;
import com.jogamp.opengl.util.GLBuffers;

/** An HPRI of shorts; colours are unsigned (0 to 65535). */
public class HPRS extends HPRI {
	private short[] data = new short[64];
	private int length = 0;

	public HPRS(int usage, int primitive, boolean normals, boolean colors, boolean secondTexCoords, boolean texCoords, boolean indexed, String name) {
		super(usage, primitive, normals, colors, secondTexCoords, texCoords, indexed, name);
	}

	/**
	 * Copies exactly the first three shorts of v, so v must hold at least three; when full, the
	 * array doubles (64 slots holding 63 grow to 128).
	 */
	private void put(short[] v) {
		if (length + 3 > data.length)
			data = Arrays.copyOf(data, data.length * 2);
		System.arraycopy(v, 0, data, length, 3);
		length += 3;
	}

	/**
	 * Position comes first, then normal, colour and texture coordinate, each only when its flag is
	 * set, which fixes each vertex's layout in the array.
	 */
	public void addVertex(VertexS v) {
		put(v.coord);
		if (hasNormals)
			put(v.normal);
		if (hasColors)
			put(v.color);
		if (hasTexCoords)
			put(v.tex);
	}

	public void setPrepackedVData(short[] data) {
		this.data = data;
		this.length = data.length;
	}

	/**
	 * Trims to the used length, so the returned array holds no spare slots.
	 */
	public short[] getVData() {
		if (data.length != length)
			data = Arrays.copyOf(data, length);
		return data;
	}

	@Override
	protected Buffer vertexData() {
		return GLBuffers.newDirectShortBuffer(getVData());
	}

	@Override
	protected int elementType() {
		return GL2.GL_SHORT;
	}

	@Override
	protected int elementBytes() {
		return 2;
	}

	@Override
	protected int colorType() {
		return GL2.GL_UNSIGNED_SHORT;
	}
}
