package graphics;

import java.io.IOException;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.HashMap;

import com.jogamp.opengl.GL2;
import com.jogamp.opengl.util.GLBuffers;

import main.Main;

/**
 * A mesh from res/models, cached by file name: vertices with normals, texture coordinates and
 * vertex groups, triangles in runs of one material each (named in an MTL library), and edges.
 * The GL data is made from the arrays when first drawn, and again when dirtyMask says they
 * changed: in buffer objects when graphics.txt says useVBO, else in client arrays.
 */
public class Model {
	/** dirtyMask bits. */
	public static final int DIRTY_VERTICES = 1, DIRTY_INDICES = 2;

	/**
	 * Keyed by the name passed to get. A failed load is never stored, so a later get tries the
	 * file again.
	 */
	private static final HashMap<String, Model> models = new HashMap<String, Model>();
	private static final HashMap<String, ModelLoader> loaders = new HashMap<String, ModelLoader>();
	static {
		loaders.put("obj", new ObjLoader());
	}

	public final String fname;
	public String objName;
	public boolean doubleSided, useMaterials = true, isInUse;
	public HashMap<String, Integer> groupMap;
	public String[] groupNames;
	public String defaultMTLLib;
	/** The library the face materials are taken from; the default one unless set. */
	public String mtlLib;
	public float[] vertices, normals, texCoords, texCoords2, vertexColors;
	public int nTexCoords, nTexCoords2, nVertexColors;
	public int[][] vertexGroups;
	public float[][] vertexGroupWeights;
	public int[] edgePairs, faceTuples, faceMaterialBoundaryIndices;
	public String[] faceMaterialNames;
	public Armature armature;
	public int[] modelArmatureBinding;
	public float[] transformedVertices, transformedNormals;
	public boolean transformInitd;
	/**
	 * All bits are set at construction, so the first render builds the GL data.
	 */
	public int dirtyMask = ~0;

	private FloatBuffer vertexBuffer, normalBuffer, texBuffer;
	private IntBuffer indexBuffer;
	private int[] vbos;

	public Model(String fname) {
		this.fname = fname;
	}

	private static String extension(String fname) {
		int dot = fname.lastIndexOf('.');
		return dot < 0 ? "" : fname.substring(dot + 1).toLowerCase();
	}

	/** Whether a loader reads files of this name's extension. */
	public static boolean isSupported(String fname) {
		return loaders.containsKey(extension(fname));
	}

	/** The model of that file, loaded on first use; null (with a warning) when it cannot be loaded, and for no name. */
	public static synchronized Model get(String fname) {
		if (fname == null)
			return null;
		Model m = models.get(fname);
		if (m == null) {
			ModelLoader l = loaders.get(extension(fname));
			if (l == null) {
				System.err.println("Warning: No model loader for " + fname);
				return null;
			}
			try {
				m = l.load(fname);
			} catch (IOException e) {
				System.err.println("Warning: Could not load model " + fname);
				e.printStackTrace();
				return null;
			}
			models.put(fname, m);
		}
		return m;
	}

	/** Takes the model out of the cache, so the next get loads it again. */
	public static synchronized Model remove(String fname) {
		return models.remove(fname);
	}

	public String getDefaultMTLLib() {
		return defaultMTLLib;
	}

	/** The material of each run of faces, from the model's library (or the common one); null where none is found. */
	public Material[] getFaceMaterials() {
		String lib = mtlLib != null ? mtlLib : defaultMTLLib;
		Material[] r = new Material[faceMaterialNames.length];
		for (int i = 0; i < r.length; i++)
			r[i] = Mtllib.getMaterial(lib != null ? lib : Mtllib.COMMON_MTL, faceMaterialNames[i]);
		return r;
	}

	/** Makes the GL data now rather than at the first render. */
	public void forceEagerEvaluation() {
		// Any nonzero mask rebuilds every buffer, not only the parts its bits name.
		if (dirtyMask == 0)
			return;
		GL2 gl = GFX.gl;
		// When the transformed arrays are set, they are drawn in place of the loaded ones.
		vertexBuffer = GLBuffers.newDirectFloatBuffer(transformedVertices != null ? transformedVertices : vertices);
		normalBuffer = GLBuffers.newDirectFloatBuffer(transformedNormals != null ? transformedNormals : normals);
		// Null when the model has no texture coordinates; render then sets no texture coordinate
		// pointer.
		texBuffer = texCoords == null ? null : GLBuffers.newDirectFloatBuffer(texCoords);
		indexBuffer = GLBuffers.newDirectIntBuffer(faceTuples);
		if (Main.gfxSettings.useVBO) {
			// Buffer names are made once and refilled on each rebuild.
			if (vbos == null) {
				vbos = new int[4];
				gl.glGenBuffers(4, vbos, 0);
			}
			// 4 is the byte size of both a float and an int.
			upload(gl, GL2.GL_ARRAY_BUFFER, vbos[0], vertexBuffer, 4);
			upload(gl, GL2.GL_ARRAY_BUFFER, vbos[1], normalBuffer, 4);
			if (texBuffer != null)
				upload(gl, GL2.GL_ARRAY_BUFFER, vbos[2], texBuffer, 4);
			upload(gl, GL2.GL_ELEMENT_ARRAY_BUFFER, vbos[3], indexBuffer, 4);
			// Unbinding keeps later client-array draws from reading their pointers as offsets into
			// these buffers.
			gl.glBindBuffer(GL2.GL_ARRAY_BUFFER, 0);
			gl.glBindBuffer(GL2.GL_ELEMENT_ARRAY_BUFFER, 0);
		}
		dirtyMask = 0;
	}

	private static void upload(GL2 gl, int target, int vbo, java.nio.Buffer data, int bytes) {
		gl.glBindBuffer(target, vbo);
		// The long cast keeps large sizes from overflowing int; for example 300 floats give 1200
		// bytes.
		gl.glBufferData(target, (long) data.capacity() * bytes, data, GL2.GL_STATIC_DRAW);
	}

	/** Draws the model, each run of faces in its material when useMaterials is set. */
	public void render() {
		forceEagerEvaluation();
		GL2 gl = GFX.gl;
		// Once vbos is set, render draws from buffer objects.
		boolean vbo = vbos != null;
		gl.glEnableClientState(GL2.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL2.GL_NORMAL_ARRAY);
		if (vbo) {
			gl.glBindBuffer(GL2.GL_ARRAY_BUFFER, vbos[0]);
			gl.glVertexPointer(3, GL2.GL_FLOAT, 0, 0);
			gl.glBindBuffer(GL2.GL_ARRAY_BUFFER, vbos[1]);
			gl.glNormalPointer(GL2.GL_FLOAT, 0, 0);
		} else {
			gl.glVertexPointer(3, GL2.GL_FLOAT, 0, vertexBuffer);
			gl.glNormalPointer(GL2.GL_FLOAT, 0, normalBuffer);
		}
		if (texBuffer != null) {
			gl.glEnableClientState(GL2.GL_TEXTURE_COORD_ARRAY);
			if (vbo) {
				gl.glBindBuffer(GL2.GL_ARRAY_BUFFER, vbos[2]);
				gl.glTexCoordPointer(nTexCoords, GL2.GL_FLOAT, 0, 0);
			} else
				gl.glTexCoordPointer(nTexCoords, GL2.GL_FLOAT, 0, texBuffer);
		}
		if (vbo)
			gl.glBindBuffer(GL2.GL_ELEMENT_ARRAY_BUFFER, vbos[3]);
		Material[] materials = useMaterials ? getFaceMaterials() : null;
		// The runs: before the first usemtl (no material), then one per material name.
		int[] bounds = faceMaterialBoundaryIndices;
		ArrayList<int[]> runs = new ArrayList<int[]>();
		// bounds ends with the total index count, so it has one more entry than faceMaterialNames.
		// For example bounds {3, 9, 15} with names {a, b} gives runs [0,3) with no material, [3,9)
		// with a and [9,15) with b.
		runs.add(new int[] {0, bounds.length > 1 ? bounds[0] : faceTuples.length, -1});
		for (int i = 0; i + 1 < bounds.length; i++)
			runs.add(new int[] {bounds[i], bounds[i + 1], i});
		for (int[] run : runs) {
			int count = run[1] - run[0];
			// Empty runs draw nothing, as when usemtl comes before any face.
			if (count <= 0)
				continue;
			// A run whose material is not found keeps whatever material state was applied before
			// it.
			if (materials != null && run[2] >= 0 && materials[run[2]] != null)
				materials[run[2]].apply(gl);
			if (vbo)
				gl.glDrawElements(GL2.GL_TRIANGLES, count, GL2.GL_UNSIGNED_INT, run[0] * 4L);
			else {
				// slice starts at the current position, so the draw begins at the run's first
				// index. The reset leaves the buffer at 0 for the next run and for rebuilds.
				indexBuffer.position(run[0]);
				gl.glDrawElements(GL2.GL_TRIANGLES, count, GL2.GL_UNSIGNED_INT, indexBuffer.slice());
				indexBuffer.position(0);
			}
		}
		if (vbo) {
			gl.glBindBuffer(GL2.GL_ARRAY_BUFFER, 0);
			gl.glBindBuffer(GL2.GL_ELEMENT_ARRAY_BUFFER, 0);
		}
		gl.glDisableClientState(GL2.GL_TEXTURE_COORD_ARRAY);
		gl.glDisableClientState(GL2.GL_NORMAL_ARRAY);
		gl.glDisableClientState(GL2.GL_VERTEX_ARRAY);
		if (materials != null)
			gl.glDisable(GL2.GL_TEXTURE_2D);
	}

	@Override
	public String toString() {
		return "Model(" + fname + ")";
	}

}
