/*
 * Counts steps from init and draws the logo with an alpha that rises over the first FADE steps and
 * falls over the last FADE steps; it listens to IOH from init to dispose and pops itself from the
 * stack once.
 */
package main;

import com.jogamp.opengl.GL2;

import graphics.GFX;
import graphics.Tex;

import io.IOH;
import io.IOHEvent;
import io.IOHListener;

/**
 * The intro: the maker's logo over black, faded in and out for a few seconds, then the state
 * removes itself. A key, mouse button or controller button press skips it.
 */
public class Oddwarg extends GameState implements IOHListener {
	private static final int LENGTH = 3 * Main.SPS, FADE = Main.SPS / 2;
	private int time = 0;
	private boolean done = false;

	@Override
	public void init() {
		super.init();
		IOH.addListener(this);
	}

	@Override
	public void dispose() {
		IOH.removeListener(this);
		super.dispose();
	}

	@Override
	public void handle(IOHEvent e) {
		if(e.eventType == 0 || e.eventType == 2 || e.eventType == 4)
			finish();
	}

	@Override
	public GameState getAffiliation() {
		return this;
	}

	/**
	 * The done flag makes the pop happen once, even if a press and the time limit both arrive; a
	 * second pop would remove another state.
	 */
	private void finish() {
		if(!done) {
			done = true;
			GameStateManager.popGameState();
		}
	}

	@Override
	public void step() {
		if(++time >= LENGTH)
			finish();
	}

	@Override
	public void render(float interp) {
		GL2 gl = GFX.gl;
		int w = Main.canvas.getSurfaceWidth(), h = Main.canvas.getSurfaceHeight();
		gl.glViewport(0, 0, w, h);
		gl.glClearColor(0, 0, 0, 1);
		gl.glClear(GL2.GL_COLOR_BUFFER_BIT);
		gl.glMatrixMode(GL2.GL_PROJECTION);
		gl.glLoadIdentity();
		// Top-left origin with y down, so the logo's centre is at w/2, h/2.
		gl.glOrthof(0, w, h, 0, -1, 1);
		gl.glMatrixMode(GL2.GL_MODELVIEW);
		gl.glLoadIdentity();
		float t = time + interp;
		// At t = FADE/2, alpha is 0.5; between the fades both ratios exceed 1 and clamp to 1.
		float alpha = Math.max(0, Math.min(1, Math.min(t / FADE, (LENGTH - t) / FADE)));
		gl.glColor4f(1, 1, 1, alpha);
		Tex logo = GFX.tex("oddwarg");
		GFX.drawTexture(logo, 0, w / 2f, h / 2f, 0, 5, 1, 1, 0);
	}
}
