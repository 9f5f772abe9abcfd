package graphics;

import java.nio.Buffer;
import java.nio.IntBuffer;

import com.jogamp.opengl.GL2;
import com.jogamp.opengl.util.GLBuffers;

import main.Main;
import util.IntList;

/**
 * An interleaved render object: vertices of a position, and optionally a normal, a colour and a
 * texture coordinate (three components each), and indices in runs, each run drawn with its own
 * primitive. Vertex data is added (or set prepacked) by the subclass of its element type; end()
 * closes the last run. The GL data is made at the first render.
 */
public abstract class HPRI {
	public final String name;
	protected final int usage;
	protected final boolean hasNormals, hasColors, hasTexCoords;
	private final int stride, colorPointer, texCoordPointer;
	protected IntList indices = new IntList(64);
	private final IntList faceModes = new IntList(4), faceModeEnds = new IntList(4);
	private boolean ended = false;
	protected int[] vbos;
	private Buffer vertexBuffer;
	private IntBuffer indexBuffer;

	/**
	 * @param usage the buffer usage hint (GL_STATIC_DRAW...)
	 * @param primitive the primitive of the first run
	 * @param secondTexCoords not kept: there is no second texture unit to feed
	 * @param indexed drawn through indices (the only way kept)
	 */
	protected HPRI(int usage, int primitive, boolean normals, boolean colors, boolean secondTexCoords, boolean texCoords, boolean indexed, String name) {
		this.usage = usage;
		this.hasNormals = normals;
		this.hasColors = colors;
		this.hasTexCoords = texCoords;
		this.name = name;
		faceModes.add(primitive);
		// Each vertex is position, normal, colour, texture coordinate, three elements each, the
		// last three only if present. With normals and texture coordinates but no colours:
		// colorPointer 6, texCoordPointer 6, stride 9.
		int s = 3;
		s += normals ? 3 : 0;
		colorPointer = s;
		s += colors ? 3 : 0;
		texCoordPointer = s;
		s += texCoords ? 3 : 0;
		stride = s;
	}

	/** Elements per vertex. */
	public int getVStride() {
		return stride;
	}

	/** The offset of the colour within a vertex. */
	public int getColorPointer() {
		return colorPointer;
	}

	/** The offset of the texture coordinate within a vertex. */
	public int getTexCoordPointer() {
		return texCoordPointer;
	}

	public void addIndex(int i) {
		indices.add(i);
	}

	public void removeIndex() {
		indices.length--;
	}

	public void triangle(int a, int b, int c) {
		addIndex(a);
		addIndex(b);
		addIndex(c);
	}

	/** Ends the current run here; the next one is drawn with mode. */
	public void addSequence(int mode) {
		addSequence(indices.length, mode);
	}

	/** Ends the current run at index endIdx; the next one is drawn with mode. */
	public void addSequence(int endIdx, int mode) {
		// faceModeEnds[r] closes the run drawn with faceModes[r]; mode opens run r + 1.
		faceModeEnds.add(endIdx);
		faceModes.add(mode);
	}

	/** Closes the last run at the last index. */
	public void end() {
		// Closes only once, so a second call adds no empty run.
		if (!ended)
			faceModeEnds.add(indices.length);
		ended = true;
	}

	public void setPrepackedIData(int[] data) {
		indices = new IntList(data.length);
		for (int i : data)
			indices.add(i);
	}

	public int[] getIData() {
		return indices.toArray();
	}

	/** The primitive of each run. */
	public int[] getFaceModes() {
		return faceModes.toArray();
	}

	/** Where each run ends in the indices. */
	public int[] getFaceModeEndIndices() {
		return faceModeEnds.toArray();
	}

	protected abstract Buffer vertexData();

	/** GL_FLOAT or GL_SHORT. */
	protected abstract int elementType();

	protected abstract int elementBytes();

	/** The GL type of the colours (unsigned for shorts). */
	protected abstract int colorType();

	public void render() {
		GL2 gl = GFX.gl;
		if (vertexBuffer == null) {
			// The first render freezes the data. Vertices or indices added later are not uploaded
			// until dispose clears vertexBuffer.
			end();
			vertexBuffer = vertexData();
			indexBuffer = GLBuffers.newDirectIntBuffer(indices.toArray());
			// useVBO is read only at upload; the choice holds until dispose.
			if (Main.gfxSettings.useVBO) {
				vbos = new int[2];
				gl.glGenBuffers(2, vbos, 0);
				gl.glBindBuffer(GL2.GL_ARRAY_BUFFER, vbos[0]);
				gl.glBufferData(GL2.GL_ARRAY_BUFFER, (long) vertexBuffer.capacity() * elementBytes(), vertexBuffer, usage);
				gl.glBindBuffer(GL2.GL_ELEMENT_ARRAY_BUFFER, vbos[1]);
				// 4 bytes per index, matching GL_UNSIGNED_INT in the draws.
				gl.glBufferData(GL2.GL_ELEMENT_ARRAY_BUFFER, (long) indexBuffer.capacity() * 4, indexBuffer, usage);
			}
		}
		// Stride in bytes: 9 elements make 36 as floats, 18 as shorts.
		int bytes = stride * elementBytes();
		boolean vbo = vbos != null;
		if (vbo) {
			gl.glBindBuffer(GL2.GL_ARRAY_BUFFER, vbos[0]);
			gl.glBindBuffer(GL2.GL_ELEMENT_ARRAY_BUFFER, vbos[1]);
		}
		gl.glEnableClientState(GL2.GL_VERTEX_ARRAY);
		pointer(gl, GL2.GL_VERTEX_ARRAY, 0, elementType(), bytes, vbo);
		if (hasNormals) {
			gl.glEnableClientState(GL2.GL_NORMAL_ARRAY);
			pointer(gl, GL2.GL_NORMAL_ARRAY, 3, elementType(), bytes, vbo);
		}
		if (hasColors) {
			gl.glEnableClientState(GL2.GL_COLOR_ARRAY);
			pointer(gl, GL2.GL_COLOR_ARRAY, colorPointer, colorType(), bytes, vbo);
		}
		if (hasTexCoords) {
			gl.glEnableClientState(GL2.GL_TEXTURE_COORD_ARRAY);
			pointer(gl, GL2.GL_TEXTURE_COORD_ARRAY, texCoordPointer, elementType(), bytes, vbo);
		}
		int start = 0;
		int[] modes = faceModes.toArray(), ends = faceModeEnds.toArray();
		// A run ending where the last one ended is skipped. Modes with no end are never drawn.
		for (int r = 0; r < ends.length && r < modes.length; r++) {
			int count = ends[r] - start;
			if (count > 0) {
				if (vbo)
					gl.glDrawElements(modes[r], count, GL2.GL_UNSIGNED_INT, start * 4L);
				else {
					// Without a VBO, slice() begins at the position, and the position goes back to
					// 0 for the next run.
					indexBuffer.position(start);
					gl.glDrawElements(modes[r], count, GL2.GL_UNSIGNED_INT, indexBuffer.slice());
					indexBuffer.position(0);
				}
			}
			start = ends[r];
		}
		// All four arrays are disabled, whether enabled or not, so none stays on for the next
		// draw.
		gl.glDisableClientState(GL2.GL_VERTEX_ARRAY);
		gl.glDisableClientState(GL2.GL_NORMAL_ARRAY);
		gl.glDisableClientState(GL2.GL_COLOR_ARRAY);
		gl.glDisableClientState(GL2.GL_TEXTURE_COORD_ARRAY);
		if (vbo) {
			// Unbinding lets later client-array draws take plain pointers again.
			gl.glBindBuffer(GL2.GL_ARRAY_BUFFER, 0);
			gl.glBindBuffer(GL2.GL_ELEMENT_ARRAY_BUFFER, 0);
		}
	}

	private void pointer(GL2 gl, int array, int offset, int type, int bytes, boolean vbo) {
		long byteOffset = (long) offset * elementBytes();
		if (!vbo) {
			// slice() starts at the position, so the pointer begins at this attribute's first
			// element. The position is reset after.
			vertexBuffer.position(offset);
		}
		switch (array) {
			case GL2.GL_VERTEX_ARRAY:
				if (vbo) gl.glVertexPointer(3, type, bytes, byteOffset); else gl.glVertexPointer(3, type, bytes, vertexBuffer.slice());
				break;
			case GL2.GL_NORMAL_ARRAY:
				if (vbo) gl.glNormalPointer(type, bytes, byteOffset); else gl.glNormalPointer(type, bytes, vertexBuffer.slice());
				break;
			case GL2.GL_COLOR_ARRAY:
				if (vbo) gl.glColorPointer(3, type, bytes, byteOffset); else gl.glColorPointer(3, type, bytes, vertexBuffer.slice());
				break;
			default:
				if (vbo) gl.glTexCoordPointer(3, type, bytes, byteOffset); else gl.glTexCoordPointer(3, type, bytes, vertexBuffer.slice());
		}
		if (!vbo)
			vertexBuffer.position(0);
	}

	/** Deletes the GL data. */
	public void dispose(GL2 gl) {
		if (vbos != null)
			gl.glDeleteBuffers(2, vbos, 0);
		vbos = null;
		// With vertexBuffer null, the next render uploads again.
		vertexBuffer = null;
	}
}
