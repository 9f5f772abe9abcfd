package graphics;

import java.awt.Font;
import java.awt.geom.Rectangle2D;

import com.jogamp.opengl.GL2;
import com.jogamp.opengl.util.awt.TextRenderer;

import util.Compass;

/**
 * Text in a font, drawn into the current GL projection with y pointing down (as in the menus and
 * the loading screen), anchored at a point by a Compass direction. The glyphs are rasterized by a
 * JOGL TextRenderer, which callers may also use directly.
 */
public class GLTextRenderer {
	public final TextRenderer rasterizer;
	private final float[] color = {1, 1, 1, 1};

	public GLTextRenderer(Font font) {
		// Antialiased and with fractional metrics.
		rasterizer = new TextRenderer(font, true, true);
	}

	public float getStringWidth(String str) {
		return (float) rasterizer.getBounds(str).getWidth();
	}

	public void setColor(float[] c) {
		setColor(c[0], c[1], c[2], c.length > 3 ? c[3] : 1);
	}

	public void setColor(float r, float g, float b, float a) {
		color[0] = r;
		color[1] = g;
		color[2] = b;
		color[3] = a;
		rasterizer.setColor(r, g, b, a);
	}

	public void begin() {
		rasterizer.begin3DRendering();
		// Set again after begin so that a colour chosen before begin takes effect.
		rasterizer.setColor(color[0], color[1], color[2], color[3]);
	}

	public void draw(String str, float x, float y, Compass anchor) {
		draw(str, x, y, anchor, 1);
	}

	public void draw(String str, float x, float y, Compass anchor, float scale) {
		Rectangle2D b = rasterizer.getBounds(str);
		float left = x - (float) b.getWidth() * scale * anchor.dx;
		// getBounds puts y negative above the baseline, so subtracting b.getY() moves from the top
		// of the box down to the baseline.
		float baseline = y - (float) b.getHeight() * scale * anchor.dy - (float) b.getY() * scale;
		GL2 gl = GFX.gl;
		gl.glMatrixMode(GL2.GL_MODELVIEW);
		gl.glPushMatrix();
		gl.glTranslatef(left, baseline, 0);
		// y is flipped so that glyphs, which TextRenderer draws y-up, stand upright in the y-down
		// projection.
		gl.glScalef(scale, -scale, 1);
		rasterizer.draw3D(str, 0, 0, 0, 1);
		// Flushed per string so the glyphs are drawn under this matrix before it is popped.
		rasterizer.flush();
		gl.glPopMatrix();
	}

	/** Lines one below the other, the block anchored as a whole. */
	public void draw(String[] lines, float x, float y, Compass anchor, float scale) {
		// Line height comes from the font size rather than the bounds, so lines are evenly spaced
		// whatever their glyphs.
		float lineHeight = rasterizer.getFont().getSize2D() * 1.2f * scale;
		float top = y - lines.length * lineHeight * anchor.dy;
		for (int i = 0; i < lines.length; i++) {
			draw(lines[i], x, top + i * lineHeight, anchor == Compass.CENTER || anchor == Compass.NORTH || anchor == Compass.SOUTH
					? Compass.NORTH : anchor.dx == 0 ? Compass.NORTHWEST : Compass.NORTHEAST, scale);
		}
	}

	public void end() {
		rasterizer.end3DRendering();
	}
}
