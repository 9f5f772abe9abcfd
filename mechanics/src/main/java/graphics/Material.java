package graphics;

import java.io.PrintStream;

import com.jogamp.opengl.GL2;

/** A material of an MTL library: colours, textures, the tag state, and how to apply it to GL. */
public class Material {
	public final String lib, name;
	public final int index;
	public boolean transparentFaces, doubleSided, skyColor, polygonOffset, specularTexture;
	public int subImage;
	public float[] diffuseColor = {0.8f, 0.8f, 0.8f, 1};
	/** null: the same as the diffuse colour. */
	public float[] ambientColor = null;
	public float[] specularColor = {0, 0, 0, 1};
	public float[] emitColor = {0, 0, 0, 1};
	public Tex diffuseTex;
	/** Shininess, 0 to 128. */
	public int specularWeight = 0;
	public int illum = 2;

	public Material(String lib, String name, int index) {
		this.lib = lib;
		this.name = name;
		this.index = index;
	}

	public float getAlpha() {
		return diffuseColor.length > 3 ? diffuseColor[3] : 1;
	}

	public void setAlpha(float a) {
		// A three-element colour is replaced by a new four-element array, so holders of the old
		// array no longer share it.
		if (diffuseColor.length < 4)
			diffuseColor = new float[] {diffuseColor[0], diffuseColor[1], diffuseColor[2], a};
		else
			diffuseColor[3] = a;
	}

	/** Sets the GL material state and texture for faces of this material. */
	public void apply(GL2 gl) {
		// The current colour is set too, so drawing without lighting also uses the diffuse colour.
		gl.glColor4fv(diffuseColor, 0);
		gl.glMaterialfv(GL2.GL_FRONT_AND_BACK, GL2.GL_DIFFUSE, diffuseColor, 0);
		gl.glMaterialfv(GL2.GL_FRONT_AND_BACK, GL2.GL_AMBIENT, ambientColor != null ? ambientColor : diffuseColor, 0);
		gl.glMaterialfv(GL2.GL_FRONT_AND_BACK, GL2.GL_SPECULAR, specularColor, 0);
		gl.glMaterialfv(GL2.GL_FRONT_AND_BACK, GL2.GL_EMISSION, emitColor, 0);
		gl.glMaterialf(GL2.GL_FRONT_AND_BACK, GL2.GL_SHININESS, specularWeight);
		if (diffuseTex != null) {
			gl.glEnable(GL2.GL_TEXTURE_2D);
			// A subImage past the texture's last index shows the last one.
			gl.glBindTexture(GL2.GL_TEXTURE_2D, diffuseTex.tex[Math.min(subImage, diffuseTex.length - 1)]);
		} else
			gl.glDisable(GL2.GL_TEXTURE_2D);
		// Culling is only ever disabled here, never enabled again, so what draws after a
		// double-sided material must restore it.
		if (doubleSided)
			gl.glDisable(GL2.GL_CULL_FACE);
	}

	private static String color(float[] c) {
		return c[0] + " " + c[1] + " " + c[2];
	}

	/** Writes this material in MTL form, tag lines first where they differ from state. */
	public void writeMtl(PrintStream ps, MtlTags state) {
		state.write(ps, transparentFaces, doubleSided, skyColor, polygonOffset, state.colorTexture, subImage);
		ps.println("newmtl " + name);
		ps.println("Kd " + color(diffuseColor));
		if (ambientColor != null)
			ps.println("Ka " + color(ambientColor));
		ps.println("Ks " + color(specularColor));
		ps.println("Ke " + color(emitColor));
		// d is the alpha, 1 for a three-element colour.
		ps.println("d " + getAlpha());
		// Scales 0 to 128 onto 0 to 1000: 64 writes Ns 500.
		ps.println("Ns " + Math.round(specularWeight * 1000.0 / 128.0));
		ps.println("illum " + illum);
		if (diffuseTex != null)
			ps.println("map_Kd " + diffuseTex.name + ".png");
		if (specularTexture)
			ps.println("map_Ks");
	}

	@Override
	public String toString() {
		return lib + ":" + name;
	}
}
