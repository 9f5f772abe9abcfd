package graphics;

/**
 * The state set by the custom tag lines of MTL files, "#@name value", which holds for every
 * material declared after it: transparentFaces, doubleSided, skyColor, polygonOffset and
 * colorTexture (true or false) and subimage (a number).
 */
public class MtlTags {
	private static final String PREFIX = "#@";

	public boolean transparentFaces, doubleSided, skyColor, polygonOffset, colorTexture;
	public int subimage;

	/** Takes the line if it is a tag line, returning whether it was one. */
	public boolean readMod(String file, String line) {
		if (!line.startsWith(PREFIX))
			return false;
		// For example "#@subimage 2" gives the name subimage and the value 2. More or fewer words
		// are rejected below.
		String[] p = line.substring(PREFIX.length()).trim().split("\\s+");
		if (p.length != 2) {
			System.err.println("Warning: " + file + ": a tag needs a name and a value: " + line);
			// A malformed tag still returns true, so the line is never read as a material
			// statement.
			return true;
		}
		// Any value but "true", in any letter case, gives false.
		boolean on = Boolean.parseBoolean(p[1]);
		switch (p[0]) {
			case "transparentFaces": transparentFaces = on; break;
			case "doubleSided": doubleSided = on; break;
			case "skyColor": skyColor = on; break;
			case "polygonOffset": polygonOffset = on; break;
			case "colorTexture": colorTexture = on; break;
			// A value that is not a number throws NumberFormatException, which makes readMats drop
			// the whole file.
			case "subimage": subimage = Integer.parseInt(p[1]); break;
			default: System.err.println("Warning: " + file + ": unknown tag " + p[0]);
		}
		return true;
	}

	/** Writes the tag lines that bring state to the given values, and updates state. */
	void write(java.io.PrintStream ps, boolean transparentFaces, boolean doubleSided, boolean skyColor, boolean polygonOffset, boolean colorTexture, int subimage) {
		// Each assignment inside println both writes the new value and records it, so the next
		// material writes only what differs.
		if (this.transparentFaces != transparentFaces)
			ps.println(PREFIX + "transparentFaces " + (this.transparentFaces = transparentFaces));
		if (this.doubleSided != doubleSided)
			ps.println(PREFIX + "doubleSided " + (this.doubleSided = doubleSided));
		if (this.skyColor != skyColor)
			ps.println(PREFIX + "skyColor " + (this.skyColor = skyColor));
		if (this.polygonOffset != polygonOffset)
			ps.println(PREFIX + "polygonOffset " + (this.polygonOffset = polygonOffset));
		if (this.colorTexture != colorTexture)
			ps.println(PREFIX + "colorTexture " + (this.colorTexture = colorTexture));
		if (this.subimage != subimage)
			ps.println(PREFIX + "subimage " + (this.subimage = subimage));
	}
}
