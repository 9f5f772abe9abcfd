package game;

import com.jogamp.opengl.GL2;

import graphics.GFX;

/** Wings of magic on a pony, in its magic's colour: half spread, and all the way while its wings are out. */
public class MagicWings extends Entity {
	final Pony pony;
	final float[] color;

	public MagicWings(Pony pony, float[] color) {
		// Shares the pony's position vector instead of copying it, so the wings follow the pony.
		super(pony.pos);
		this.pony = pony;
		this.color = color;
	}

	@Override
	public void render() {
		GL2 gl = GFX.gl;
		// wingExtend 0 gives a spread of 0.5 and 1 gives 1.
		float spread = 0.5f + 0.5f * pony.wingExtend;
		gl.glPushMatrix();
		pony.loadModelTransform();
		gl.glDisable(GL2.GL_LIGHTING);
		// Culling is off so both faces of each wing show.
		gl.glDisable(GL2.GL_CULL_FACE);
		GFX.texDisable();
		gl.glColor4f(color[0], color[1], color[2], 0.5f);
		gl.glBegin(GL2.GL_TRIANGLES);
		// Side -1 and then 1 mirror one triangle across y.
		for (int side = -1; side <= 1; side += 2) {
			gl.glVertex3f(4, side * 12, 30);
			gl.glVertex3f(-12, side * (12 + 40 * spread), 30 + 24 * spread);
			gl.glVertex3f(-16, side * 12, 28);
		}
		gl.glEnd();
		gl.glEnable(GL2.GL_CULL_FACE);
		gl.glEnable(GL2.GL_LIGHTING);
		gl.glPopMatrix();
	}
}
