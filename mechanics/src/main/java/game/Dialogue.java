package game;

import graphics.GFX;
import graphics.GLTextRenderer;

import mechanics.PonyData;

import util.Compass;
import util.V3D;

/**
 * A line of text on the screen, drawn by the overlay: centred at a point given in parts of the
 * screen (0.5, 0.5 is the middle), said by a speaker or by no one, in a colour (null: white),
 * for a number of steps (0: until destroyed). The newest is the current one.
 */
public class Dialogue {
	public static Dialogue currentDialogue;

	final V3D screenPos;
	final String text;
	final float[] color;
	final Runnable onDestroy;
	private int stepsLeft;

	public Dialogue(V3D screenPos, PonyData speaker, String text, int steps, float[] color, Runnable onDestroy) {
		this.screenPos = screenPos;
		this.text = speaker == null ? text : speaker.name + ": " + text;
		this.stepsLeft = steps;
		this.color = color == null ? GFX.WHITE : color;
		this.onDestroy = onDestroy;
		// A new line replaces the current one without destroying it, so the older line's onDestroy
		// does not run here.
		currentDialogue = this;
	}

	public void destroy() {
		// Destroying an older line leaves a newer current line in place.
		if (currentDialogue == this)
			currentDialogue = null;
		if (onDestroy != null)
			onDestroy.run();
	}

	void step() {
		// A count of 0 or less never counts down, so that line lasts until destroy(). A positive
		// count destroys it on the step the count reaches 0.
		if (stepsLeft > 0 && --stepsLeft == 0)
			destroy();
	}

	/** Draws it on a window of that size, in window pixels. */
	void render(int w, int h) {
		GLTextRenderer font = GFX.gfx.polyglott32;
		font.setColor(color);
		font.begin();
		font.draw(text, (float) screenPos.x() * w, (float) screenPos.y() * h, Compass.CENTER, 0.75f);
		font.end();
	}
}
