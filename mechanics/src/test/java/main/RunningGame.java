package main;

import static org.junit.jupiter.api.Assertions.*;

import io.IOH;
import io.IOHEvent;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.Stack;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import menu.MenuMan;

/** The game started as main.Main starts it (under Xvfb), and ways to look at it and drive it from a test. */
public class RunningGame {
	/** Starts the game with the arguments and waits for its first frames; the intro stays on top. */
	public static void start(String... args) throws Exception {
		// The flag is deleted first, so StartTest's check that it exists can only pass if this run
		// created it.
		new File("gamerunning.flag").delete();
		String[] all = new String[args.length + 1];
		all[0] = "noErrorHandler";
		System.arraycopy(args, 0, all, 1, args.length);
		Main.main(all);
		// Polls up to 300 times at 100 ms, about 30 seconds, until the animator exists and the
		// frame is built. The assert below fails if that never happens.
		for (int i = 0; i < 300 && (GameStateManager.anim == null || !Main.frameBuilt); i++)
			Thread.sleep(100);
		assertTrue(Main.frameBuilt);
		frames();
	}

	/** Starts the game and skips the intro. */
	public static void startToMenu() throws Exception {
		start();
		// The intro is the only state of the third group, index 2, above the Scene and menu
		// groups.
		final Oddwarg intro = (Oddwarg) stack().get(2).get(0);
		onAnimator(() -> { intro.handle(new IOHEvent(0, ' ')); return null; });
		frames();
	}

	public static void removeFlag() {
		new File("gamerunning.flag").delete();
	}

	/** The groups of the state stack, bottom first. */
	@SuppressWarnings("unchecked")
	public static List<List<GameState>> stack() throws Exception {
		// The private stack and each group's gameStates are read by reflection on the animator
		// thread, where the stack changes also run.
		return onAnimator(() -> {
			Field f = GameStateManager.class.getDeclaredField("stack");
			f.setAccessible(true);
			List<List<GameState>> r = new ArrayList<List<GameState>>();
			for (Object group : (Stack<Object>) f.get(null)) {
				Field g = group.getClass().getDeclaredField("gameStates");
				g.setAccessible(true);
				// Each group's list is copied, so the result stays fixed when later stack
				// operations change the stack.
				r.add(new ArrayList<GameState>((List<GameState>) g.get(group)));
			}
			return r;
		});
	}

	/** Runs on the animator thread before a frame, as the game's own work does, and waits for it. */
	public static <T> T onAnimator(Callable<T> c) throws Exception {
		FutureTask<T> t = new FutureTask<T>(c);
		Main.invokeOnAnimator(t);
		// A stalled animator ends the test with a TimeoutException after 10 seconds instead of
		// hanging it.
		return t.get(10, TimeUnit.SECONDS);
	}

	/** Waits a few frames for queued stack changes to be carried out. */
	public static void frames() throws Exception {
		// Five empty round trips to the animator, so queued changes have had several steps to run.
		for (int i = 0; i < 5; i++)
			onAnimator(() -> null);
	}

	/** The MenuMan on top of the stack. */
	public static MenuMan menuMan() throws Exception {
		List<List<GameState>> s = stack();
		return (MenuMan) s.get(s.size() - 1).get(0);
	}

	/** Presses and releases a key in the top menu. */
	public static void key(int code) throws Exception {
		final MenuMan m = menuMan();
		onAnimator(() -> { m.handle(new IOHEvent(0, code)); m.handle(new IOHEvent(1, code)); return null; });
	}

	/** Presses and releases a key in the game window, as the window's listener passes it to IOH, and waits a few frames. */
	@SuppressWarnings("unchecked")
	public static void press(int code) throws Exception {
		// Keys go into IOH's private raw queue, as the window's listener does. Press and release
		// are each followed by frames so they are seen in separate steps.
		Field f = IOH.class.getDeclaredField("raw");
		f.setAccessible(true);
		Queue<int[]> raw = (Queue<int[]>) f.get(null);
		raw.add(new int[] {0, code});
		frames();
		raw.add(new int[] {1, code});
		frames();
	}
}
