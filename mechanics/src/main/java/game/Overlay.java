package game;

import com.jogamp.opengl.GL2;

import graphics.GFX;
import graphics.GLTextRenderer;

import io.IOH;
import io.controlMap.AxisMapping;
import io.controlMap.ButtonMapping;
import io.controlMap.Mapping;

import java.awt.event.KeyEvent;
import java.util.ArrayList;

import util.Compass;
import util.Pair;
import util.V3D;

/** What is drawn over the game: a white flash, control hints, the current dialogue and a marker over the friend. */
public class Overlay {
	/**
	 * The one overlay the game draws; its flash and hints last until they are changed here.
	 */
	public static final Overlay me = new Overlay();

	/** The companion to mark on the screen, or null. */
	public static Entity friend;

	/** A white flash: from -1 (full) it fades back to 0 over 15 steps. */
	public float white = 0;
	private final ArrayList<Pair<Mapping, String>> mappings = new ArrayList<Pair<Mapping, String>>();

	/** Shows a control hint until removeAllMappings. */
	public void addMapping(Mapping m, String text) {
		mappings.add(new Pair<Mapping, String>(m, text));
	}

	public void removeAllMappings() {
		mappings.clear();
	}

	public void step() {
		// Moves the flash 1/15 toward 0 each step, so -1 is gone after 15 steps. Math.min holds it
		// at 0, so a value above 0 drops to 0 on the next step.
		white = Math.min(0, white + 1 / 15f);
		if (Dialogue.currentDialogue != null)
			Dialogue.currentDialogue.step();
	}

	/** Draws over the whole window, in window pixels; called with the world's view still set. */
	public void render() {
		GL2 gl = GFX.gl;
		int w = main.Main.canvas.getSurfaceWidth(), h = main.Main.canvas.getSurfaceHeight();
		// Must come before the matrices are replaced below, since it projects with the world's
		// view still loaded.
		float[] marker = friend == null ? null : project(gl, friend.pos);
		gl.glMatrixMode(GL2.GL_PROJECTION);
		gl.glLoadIdentity();
		// Top-down window pixels: y = 0 is the top edge, so hints and dialogue lay out downward.
		gl.glOrthof(0, w, h, 0, -1, 1);
		gl.glMatrixMode(GL2.GL_MODELVIEW);
		gl.glLoadIdentity();
		if (white < 0) {
			gl.glColor4f(1, 1, 1, -white);
			GFX.drawRectangle(0, 0, w, h);
		}
		if (!mappings.isEmpty())
			drawMappings(gl, mappings, 16, 16, 0, 160, 480, null, GFX.WHITE);
		if (Dialogue.currentDialogue != null)
			Dialogue.currentDialogue.render(w, h);
		if (marker != null) {
			// A diamond over the friend, kept inside the window when the friend is out of view.
			float x = Math.max(12, Math.min(w - 12, marker[0])), y = Math.max(12, Math.min(h - 12, h - marker[1]));
			gl.glColor4f(0.4f, 1, 0.4f, 0.8f);
			GFX.texDisable();
			gl.glBegin(GL2.GL_TRIANGLE_STRIP);
			gl.glVertex2f(x, y - 12);
			gl.glVertex2f(x - 8, y);
			gl.glVertex2f(x + 8, y);
			gl.glVertex2f(x, y + 12);
			gl.glEnd();
		}
	}

	/** The window position (x, y from the bottom) of a world point under the current view, or null when it is behind the camera. */
	private static float[] project(GL2 gl, V3D p) {
		float[] model = new float[16], proj = new float[16], out = new float[3];
		int[] view = new int[4];
		gl.glGetFloatv(GL2.GL_MODELVIEW_MATRIX, model, 0);
		gl.glGetFloatv(GL2.GL_PROJECTION_MATRIX, proj, 0);
		gl.glGetIntegerv(GL2.GL_VIEWPORT, view, 0);
		// The point is raised 64 on z, above the friend's position. A failed projection or a
		// window depth above 1 gives null, and then no marker is drawn.
		if (!GFX.glu.gluProject((float) p.x(), (float) p.y(), (float) p.z() + 64, model, 0, proj, 0, view, 0, out, 0) || out[2] > 1)
			return null;
		return out;
	}

	/** The bindings of a mapping as text: key, mouse and controller, those set. */
	public static String bindingText(Mapping m) {
		ArrayList<String> parts = new ArrayList<String>();
		if (m instanceof ButtonMapping) {
			ButtonMapping b = (ButtonMapping) m;
			if (b.keyCode != -1)
				parts.add(KeyEvent.getKeyText(b.keyCode));
			if (b.mouseButton != -1)
				parts.add(IOH.getMouseButtonName(b.mouseButton));
			if (b.componentIndex != -1)
				parts.add(IOH.getButtonName(b));
		} else if (m instanceof AxisMapping) {
			AxisMapping a = (AxisMapping) m;
			if (a.mouseAxis != -1)
				parts.add(AxisMapping.mouseAxisName(a.mouseAxis));
			if (a.componentIndex != -1)
				parts.add(IOH.getAxisName(a));
		}
		// "-" when nothing is bound, so a row never shows an empty binding.
		return parts.isEmpty() ? "-" : String.join(" / ", parts);
	}

	/**
	 * A list of controls, a row each from (x, y) down: the bindings, then from labelX on the label
	 * (the pair's text, or the mapping's name). firstRow rows are skipped; a null mapping leaves a
	 * blank row; rows stop at width; anchor null means NORTHWEST.
	 */
	public void drawMappings(GL2 gl, ArrayList<Pair<Mapping, String>> mappings, int x, int y, int firstRow, int labelX, int width,
			Compass anchor, float[] color) {
		GLTextRenderer font = GFX.gfx.polyglott32;
		float scale = 0.75f, rowHeight = 32;
		font.setColor(color);
		font.begin();
		for (int i = firstRow; i < mappings.size(); i++) {
			Pair<Mapping, String> p = mappings.get(i);
			// Skipped rows don't move the list, but null rows still take their height. With
			// firstRow 0, row 2 lies at y + 64.
			float ry = y + (i - firstRow) * rowHeight;
			if (p.a == null)
				continue;
			String binding = bindingText(p.a);
			// Trimmed a character at a time until its scaled width leaves 8 px before the label.
			// With labelX 160 that is 152 px. At least one character always stays.
			while (binding.length() > 1 && font.getStringWidth(binding) * scale > labelX - 8)
				binding = binding.substring(0, binding.length() - 1);
			font.draw(binding, x, ry, anchor == null ? Compass.NORTHWEST : anchor, scale);
			String label = p.b != null ? p.b : p.a.name;
			// The label gets what is left of the width. With 480 and 160 that is 320 px.
			while (label.length() > 1 && font.getStringWidth(label) * scale > width - labelX)
				label = label.substring(0, label.length() - 1);
			font.draw(label, x + labelX, ry, anchor == null ? Compass.NORTHWEST : anchor, scale);
		}
		font.end();
	}
}
