package main;

import com.jogamp.opengl.GL2;

import game.Camera;
import game.Overlay;
import game.Root;
import game.WorldEditor;
import game.environment.World;

import graphics.GFX;

import io.IOH;
import io.controlMap.ButtonMapping;

import java.awt.event.KeyEvent;
import java.io.IOException;

import mechanics.SaveState;

import menu.BooksScreen;
import menu.MenuMan;
import menu.MenuScreen;
import menu.PauseScreen;

/**
 * The bottom game state, under every other: the world being played (if any), seen through the
 * camera with the overlay on top. It keeps the canvas size and the interpolation of the frame
 * being drawn, and takes stack changes asked for from any thread.
 */
public class Scene extends GameState {
	/**
	 * The only instance. Main pushes it first, so it sits at the bottom of the stack.
	 */
	public static final Scene me = new Scene();

	/** The interpolation between the last two steps of the frame being drawn. */
	public static float interp;
	/**
	 * These are 0 until the first canvasResizedGlobal call.
	 */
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

	/**
	 * Steps the world, and opens what the player asks for: the pause menu (the pause control, or
	 * Escape when it has none), the documents, or the last save (the reload control).
	 */
	@Override
	public void step() {
		// The editor steps even without a world. Everything after this needs one.
		WorldEditor.me.step();
		if(World.me == null)
			return;
		World.me.step();
		Camera.me.step();
		Overlay.me.step();
		ButtonMapping pause = IOH.controls.pause;
		// Escape stands in only when the pause control has no key, mouse button or controller
		// input bound at all.
		boolean unbound = pause.keyCode == -1 && pause.mouseButton == -1 && pause.componentIndex == -1;
		// At most one action runs per step: pause first, then documents, then reload.
		if(IOH.isPressed(pause) || (unbound && IOH.checkKeyPressed(KeyEvent.VK_ESCAPE)))
			open(new MenuMan.MenuSpawner() {
				public MenuScreen<?> createMenu(MenuMan m) {
					return new PauseScreen(m);
				}
			});
		else if(IOH.isPressed(IOH.controls.documents))
			open(new MenuMan.MenuSpawner() {
				public MenuScreen<?> createMenu(MenuMan m) {
					return new BooksScreen(m);
				}
			});
		else if(IOH.isPressed(IOH.controls.reload) && SaveState.getLastSavedState() != null) {
			try {
				Root.loadSave(SaveState.getLastSavedState());
			} catch(IOException e) {
				System.err.println("Warning: Could not load the last save: " + e);
			}
		}
	}

	private static void open(MenuMan.MenuSpawner spawner) {
		MenuMan.playConfirm();
		GameStateManager.pushGameState(new MenuMan(true, spawner));
	}

	@Override
	public void render(float interp) {
		// Stored before the early return, so the value is current even without a world.
		Scene.interp = interp;
		GFX.gl.glClearColor(0, 0, 0, 1);
		GFX.gl.glClear(GL2.GL_COLOR_BUFFER_BIT | GL2.GL_DEPTH_BUFFER_BIT);
		if(World.me == null)
			return;
		Camera.me.apply(interp);
		World.me.render();
		Overlay.me.render();
	}
}
