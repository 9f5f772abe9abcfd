package main;

import static org.junit.jupiter.api.Assertions.*;

import io.IOHEvent;

import java.awt.event.KeyEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import menu.ConfirmScreen;
import menu.MainMenu;
import menu.MenuMan;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The game started as main.Main starts it, under Xvfb; its states are looked at on the animator thread. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class StartTest {
	static class Probe extends GameState {
		final ArrayList<String> calls = new ArrayList<String>();

		public void init() { super.init(); calls.add("init"); }
		public void instate() { super.instate(); calls.add("instate"); }
		public void uninstate() { super.uninstate(); calls.add("uninstate"); }
		public void dispose() { super.dispose(); calls.add("dispose"); }
		public void step() { }
		public void render(float interp) { }
	}

	/** The groups of the state stack, bottom first. */
	@SuppressWarnings("unchecked")
	static List<List<GameState>> stack() throws Exception {
		return onAnimator(() -> {
			Field f = GameStateManager.class.getDeclaredField("stack");
			f.setAccessible(true);
			List<List<GameState>> r = new ArrayList<List<GameState>>();
			for (Object group : (Stack<Object>) f.get(null)) {
				Field g = group.getClass().getDeclaredField("gameStates");
				g.setAccessible(true);
				r.add(new ArrayList<GameState>((List<GameState>) g.get(group)));
			}
			return r;
		});
	}

	/** Runs on the animator thread before a frame, as the game's own work does, and waits for it. */
	static <T> T onAnimator(Callable<T> c) throws Exception {
		FutureTask<T> t = new FutureTask<T>(c);
		Main.invokeOnAnimator(t);
		return t.get(10, TimeUnit.SECONDS);
	}

	/** Waits a few frames for queued stack changes to be carried out. */
	static void frames() throws Exception {
		for (int i = 0; i < 5; i++)
			onAnimator(() -> null);
	}

	static MenuMan menuMan() throws Exception {
		return (MenuMan) stack().get(1).get(0);
	}

	static void key(int code) throws Exception {
		final MenuMan m = menuMan();
		onAnimator(() -> { m.handle(new IOHEvent(0, code)); m.handle(new IOHEvent(1, code)); return null; });
	}

	@BeforeAll
	static void start() throws Exception {
		new File("gamerunning.flag").delete();
		Main.main(new String[] {"noErrorHandler"});
		for (int i = 0; i < 300 && (GameStateManager.anim == null || !Main.frameBuilt); i++)
			Thread.sleep(100);
		assertTrue(Main.frameBuilt);
		frames();
	}

	@AfterAll
	static void removeFlag() {
		new File("gamerunning.flag").delete();
	}

	@Test
	@Order(1)
	public void startStackIsSceneMenuIntro() throws Exception {
		assertTrue(new File("gamerunning.flag").exists());
		List<List<GameState>> s = stack();
		assertEquals(3, s.size());
		assertSame(Scene.me, s.get(0).get(0));
		assertTrue(s.get(1).get(0) instanceof MenuMan);
		assertTrue(s.get(2).get(0) instanceof Oddwarg);
		assertTrue(s.get(2).get(0).isInstated());
		assertFalse(s.get(1).get(0).isInstated());

		// A key skips the intro, which leaves the main menu on top.
		final Oddwarg intro = (Oddwarg) s.get(2).get(0);
		onAnimator(() -> { intro.handle(new IOHEvent(0, KeyEvent.VK_SPACE)); return null; });
		frames();
		s = stack();
		assertEquals(2, s.size());
		assertFalse(intro.isInitd());
		assertTrue(menuMan().isInstated());
		assertTrue(menuMan().getCurrentMenuScreen() instanceof MainMenu);
	}

	@Test
	@Order(2)
	public void menuAnswersKeys() throws Exception {
		key('\n');
		assertTrue(menuMan().getCurrentMenuScreen() instanceof ConfirmScreen, "Quit asks first");
		ConfirmScreen ask = (ConfirmScreen) menuMan().getCurrentMenuScreen();
		Object ok = ask.highlight;
		key(KeyEvent.VK_DOWN);
		assertNotSame(ok, ask.highlight);
		key(KeyEvent.VK_DOWN);
		assertNotSame(ok, ask.highlight, "no button below Cancel");
		key(KeyEvent.VK_ESCAPE);
		assertTrue(menuMan().getCurrentMenuScreen() instanceof MainMenu, "Escape cancels");
	}

	@Test
	@Order(3)
	public void stackOpsRunInOrderAtTheNextStep() throws Exception {
		final MenuMan m = menuMan();
		final Probe a = new Probe(), b = new Probe();
		onAnimator(() -> { GameStateManager.pushGameState(a); GameStateManager.addGameState(b); return null; });
		frames();
		assertEquals(List.of("init", "instate"), a.calls);
		assertFalse(m.isInstated());
		assertEquals(3, stack().size());
		// Add binds to the group on top when queued: the menu's, under the pushed one.
		assertSame(b, stack().get(1).get(1));
		assertEquals(List.of(), b.calls, "a covered group is not started");

		onAnimator(() -> { GameStateManager.popGameState(); return null; });
		frames();
		assertEquals(List.of("init", "instate", "uninstate", "dispose"), a.calls);
		assertEquals(List.of("init", "instate"), b.calls, "the uncovered group is started");
		assertTrue(m.isInstated());

		onAnimator(() -> { GameStateManager.removeGameState(b); return null; });
		frames();
		assertEquals(List.of("init", "instate", "uninstate", "dispose"), b.calls);
		assertTrue(m.isInstated());
		assertEquals(2, stack().size());
	}
}
