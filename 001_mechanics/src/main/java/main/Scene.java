package main;

import com.jogamp.opengl.GL2;

import graphics.GFX;

/**
 * The bottom game state, under every other: it clears the frame and keeps the canvas size and the
 * interpolation of the frame being drawn, and takes stack changes asked for from any thread.
 */
public class Scene extends GameState {
	public static final Scene me = new Scene();

	/** The interpolation between the last two steps of the frame being drawn. */
	public static float interp;
	public static int width, height;

	private Scene() {
	}

	/** Takes the new canvas size, before the states hear of it. */
	public static void canvasResizedGlobal() {
		width = Main.canvas.getSurfaceWidth();
		height = Main.canvas.getSurfaceHeight();
	}

	/** On the animator thread, before the next frame: runs r and pushes state. */
	public static void pushGameStateAsap(final Runnable r, final GameState state) {
		Main.invokeOnAnimator(new Runnable() {
			public void run() {
				r.run();
				GameStateManager.pushGameState(state);
			}
		});
	}

	/** On the animator thread, before the next frame: pops every state above the Scene and pushes state. */
	public static void setSceneAsap(final GameState state) {
		Main.invokeOnAnimator(new Runnable() {
			public void run() {
				GameStateManager.popToBottom();
				GameStateManager.pushGameState(state);
			}
		});
	}

	@Override
	public void step() {
	}

	@Override
	public void render(float interp) {
		Scene.interp = interp;
		GFX.gl.glClearColor(0, 0, 0, 1);
		GFX.gl.glClear(GL2.GL_COLOR_BUFFER_BIT | GL2.GL_DEPTH_BUFFER_BIT);
	}
}
