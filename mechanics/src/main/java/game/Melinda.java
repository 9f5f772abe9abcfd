package game;

import com.jogamp.opengl.GL2;

import graphics.GFX;

import java.util.ArrayList;
import java.util.Iterator;

/** Melinda's own parts. */
public class Melinda {
	/** Her horn's magic: sparks of her magic's colour that rise from her horn and fade. */
	public static class HornMagic {
		/** The horn's tip in the head bone's space. */
		static final float[] HORN_TIP = {4, 0, 6};
		/** Sparks: x, y, z in her model space, and how much is left of each (1 to 0). */
		private final ArrayList<float[]> sparks = new ArrayList<float[]>();

		public void render(MelindaRiding m) {
			float[] tip = m.head.getPositionFor(HORN_TIP), c = m.appearance.magicColor;
			// A new spark is added on every render, at the horn tip.
			sparks.add(new float[] {tip[0], tip[1], tip[2], 1});
			GL2 gl = GFX.gl;
			gl.glPushMatrix();
			m.loadModelTransform();
			gl.glDisable(GL2.GL_LIGHTING);
			GFX.texDisable();
			gl.glPointSize(4);
			gl.glBegin(GL2.GL_POINTS);
			for (Iterator<float[]> i = sparks.iterator(); i.hasNext();) {
				float[] s = i.next();
				// Each render a spark rises 0.5 and loses 0.05 of what is left of it, so it lasts
				// about 20 renders. That remainder is also its alpha.
				s[2] += 0.5f;
				s[3] -= 0.05f;
				if (s[3] <= 0)
					i.remove();
				else {
					gl.glColor4f(c[0], c[1], c[2], s[3]);
					gl.glVertex3f(s[0], s[1], s[2]);
				}
			}
			gl.glEnd();
			gl.glEnable(GL2.GL_LIGHTING);
			gl.glPopMatrix();
		}

		public void dispose() {
			sparks.clear();
		}
	}
}
