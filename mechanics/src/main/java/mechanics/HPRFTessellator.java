package mechanics;

import com.jogamp.opengl.GL2;
import com.jogamp.opengl.glu.GLU;
import com.jogamp.opengl.glu.GLUtessellatorCallbackAdapter;

import graphics.HPRF;
import graphics.VertexF;

/**
 * Collects what GLU's tessellator makes of a polygon of VertexF vertices into an indexed HPRF of
 * clockwise triangles (the edge-flag callback makes GLU give separate triangles only).
 */
public class HPRFTessellator extends GLUtessellatorCallbackAdapter {
	private final HPRF model = new HPRF(GL2.GL_STATIC_DRAW, GL2.GL_TRIANGLES, true, true, false, true, true, "tessellated");
	private int vertices = 0;
	private boolean failed = false;

	/** GLU gives each triangle counter-clockwise about the normal; it is kept clockwise, as HPRF models are. */
	@Override
	public void vertex(Object data) {
		model.addVertex((VertexF) data);
		// Every third vertex completes a triangle, and the last two indices are swapped to turn it
		// clockwise. Example: vertices 3, 4, 5 give triangle (3, 5, 4).
		if (++vertices % 3 == 0)
			model.triangle(vertices - 3, vertices - 1, vertices - 2);
	}

	@Override
	public void combine(double[] coords, Object[] data, float[] weight, Object[] outData) {
		// GLU asks for a new vertex where edges cross. Normal, colour and texture coordinate are
		// the weighted mix of the source vertices, and null entries in data are skipped.
		VertexF[] v = new VertexF[data.length];
		for (int i = 0; i < v.length; i++)
			v[i] = (VertexF) data[i];
		outData[0] = new VertexF(new float[] { (float) coords[0], (float) coords[1], (float) coords[2] }, mix(v, weight, 0), mix(v, weight, 1),
				mix(v, weight, 2), null);
	}

	/** The weighted sum of attribute a (0 normal, 1 colour, 2 texture coordinate) of the vertices. */
	private static float[] mix(VertexF[] v, float[] weight, int a) {
		float[] sum = null;
		for (int i = 0; i < v.length; i++) {
			if (v[i] == null)
				continue;
			float[] x = a == 0 ? v[i].normal : a == 1 ? v[i].color : v[i].tex;
			// The first non-null vertex sets the length; the result is null when every source
			// vertex is null.
			if (sum == null)
				sum = new float[x.length];
			for (int j = 0; j < x.length; j++)
				sum[j] += x[j] * weight[i];
		}
		return sum;
	}

	/**
	 * Having an edge-flag callback at all makes GLU give plain triangles instead of fans or
	 * strips; the flag itself is not needed.
	 */
	@Override
	public void edgeFlag(boolean boundaryEdge) {
	}

	@Override
	public void error(int errnum) {
		System.err.println("Warning: Tessellation failed: " + new GLU().gluErrorString(errnum));
		// The model is still ended, but endAndGetModel then returns null.
		failed = true;
	}

	/** The triangles made, or null when tessellation failed. */
	public HPRF endAndGetModel() {
		model.end();
		return failed ? null : model;
	}
}
