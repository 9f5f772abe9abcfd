package graphics;

/** A vertex of an HPRS, in shorts: position, normal, colour and texture coordinate (those the HPRS keeps). */
public class VertexS {
	/**
	 * Package-private; the arrays are kept as passed, not copied.
	 */
	final short[] coord, normal, color, tex;

	/** tex2 is not kept (HPRI keeps no second texture coordinate). */
	public VertexS(short[] coord, short[] normal, short[] color, short[] tex, short[] tex2) {
		this.coord = coord;
		this.normal = normal;
		this.color = color;
		this.tex = tex;
	}
}
