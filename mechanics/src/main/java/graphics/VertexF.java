package graphics;

/** A vertex of an HPRF: position, normal, colour and texture coordinate (those the HPRF keeps). */
public class VertexF {
	/**
	 * The arrays are kept as passed, not copied, so later changes to them show here.
	 */
	public final float[] coord, normal, color, tex;

	/** tex2 is not kept (HPRI keeps no second texture coordinate). */
	public VertexF(float[] coord, float[] normal, float[] color, float[] tex, float[] tex2) {
		this.coord = coord;
		this.normal = normal;
		this.color = color;
		this.tex = tex;
	}
}
