/*
 * Runs one game, started once for the whole class by RunningGame.start, through tests that must go
 * in @Order because each builds on the state the one before left. Test 1 skips the intro. Test 2
 * opens and cancels the quit question on the main menu. Test 3 pushes, adds, pops and removes
 * states and ends with an empty stack. Stack changes are queued on the animator thread and checked
 * after a few frames. The gamerunning flag file the game creates is deleted after the last test.
 */
package main;

import static org.junit.jupiter.api.Assertions.*;

import io.IOHEvent;

import java.awt.event.KeyEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.ConsoleHandler;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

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
public class StartTest extends RunningGame {
	/**
	 * Records its lifecycle calls in order, each after the GameState method it overrides has run,
	 * and does nothing when stepped or rendered.
	 */
	static class Probe extends GameState {
		final ArrayList<String> calls = new ArrayList<String>();

		public void init() { super.init(); calls.add("init"); }
		public void instate() { super.instate(); calls.add("instate"); }
		public void uninstate() { super.uninstate(); calls.add("uninstate"); }
		public void dispose() { super.dispose(); calls.add("dispose"); }
		public void step() { }
		public void render(float interp) { }
	}

	@BeforeAll
	static void startGame() throws Exception {
		start();
	}

	@AfterAll
	static void cleanUp() {
		removeFlag();
	}

	@Test
	@Order(1)
	public void startStackIsSceneMenuIntro() throws Exception {
		assertTrue(new File("gamerunning.flag").exists());
		List<List<GameState>> s = stack();
		// At start there are three groups: Scene at the bottom, the menu, and the intro on top.
		// Only the top group is instated.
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
		// Skipping the intro removes its whole group, so the intro is no longer initialised and
		// the menu on top is instated.
		assertFalse(intro.isInitd());
		assertTrue(menuMan().isInstated());
		assertTrue(menuMan().getCurrentMenuScreen() instanceof MainMenu);
	}

	@Test
	@Order(2)
	public void menuAnswersKeys() throws Exception {
		key(KeyEvent.VK_ESCAPE);
		assertTrue(menuMan().getCurrentMenuScreen() instanceof ConfirmScreen, "Escape asks whether to quit");
		ConfirmScreen ask = (ConfirmScreen) menuMan().getCurrentMenuScreen();
		Object ok = ask.highlight;
		key(KeyEvent.VK_DOWN);
		// Down moves the highlight off the first button; a second Down must not bring it back.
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
		// Both operations are queued in the same call. The push makes a new group for a, and the
		// add binds b to the group that was on top when it was queued.
		onAnimator(() -> { GameStateManager.pushGameState(a); GameStateManager.addGameState(b); return null; });
		frames();
		assertEquals(List.of("init", "instate"), a.calls);
		assertFalse(m.isInstated());
		assertEquals(3, stack().size());
		// Add binds to the group on top when queued: the menu's, under the pushed one.
		assertSame(b, stack().get(1).get(1));
		// b's group is covered by a's, so b is neither initialised nor instated.
		assertEquals(List.of(), b.calls, "a covered group is not started");

		onAnimator(() -> { GameStateManager.popGameState(); return null; });
		frames();
		// Popping a's group uninstates and disposes a, then instates the menu's group again, where
		// b is initialised for the first time.
		assertEquals(List.of("init", "instate", "uninstate", "dispose"), a.calls);
		assertEquals(List.of("init", "instate"), b.calls, "the uncovered group is started");
		assertTrue(m.isInstated());

		onAnimator(() -> { GameStateManager.removeGameState(b); return null; });
		frames();
		// Removing b leaves the menu alone in its group, still instated.
		assertEquals(List.of("init", "instate", "uninstate", "dispose"), b.calls);
		assertTrue(m.isInstated());
		assertEquals(2, stack().size());

		// Popping the last groups leaves the game stepping on an empty stack, with no error.
		PrintStream err = System.err;
		ByteArrayOutputStream errors = new ByteArrayOutputStream();
		// Standard error is captured while the last two groups are popped and restored in finally,
		// so the check can look for any exception printed by frames on an empty stack.
		System.setErr(new PrintStream(errors, true));
		try {
			onAnimator(() -> { GameStateManager.popGameState(); GameStateManager.popGameState(); return null; });
			frames();
		} finally {
			System.setErr(err);
		}
		assertEquals(0, stack().size());
		assertFalse(errors.toString().contains("Exception"), errors.toString());
	}

	@Test
	@Order(4)
	public void logRecordsGoByTheirLevelLine() throws Exception {
		PrintStream err = System.err;
		ByteArrayOutputStream out = new ByteArrayOutputStream(), errors = new ByteArrayOutputStream();
		// LogBlocker is given separate streams for ordinary output and for errors.
		LogBlocker.init(new PrintStream(out, true), new PrintStream(errors, true));
		try {
			Logger log = Logger.getAnonymousLogger();
			log.setUseParentHandlers(false);
			// ConsoleHandler writes to standard error. One formatter puts the level before each
			// message and the other prints only the message.
			ConsoleHandler levelLines = new ConsoleHandler(), plain = new ConsoleHandler();
			levelLines.setFormatter(new Formatter() {
				public String format(LogRecord r) { return r.getLevel() + ": " + r.getMessage() + System.lineSeparator(); }
			});
			plain.setFormatter(new Formatter() {
				public String format(LogRecord r) { return r.getMessage() + System.lineSeparator(); }
			});
			log.addHandler(levelLines);
			log.info("told");
			log.warning("warned");
			log.removeHandler(levelLines);
			log.addHandler(plain);
			log.info("no level line");
			// An INFO line goes to the output stream, a WARNING line to the error stream, and a
			// line with no level is sent to errors rather than held back.
			assertEquals("INFO: told" + System.lineSeparator(), out.toString());
			assertTrue(errors.toString().contains("WARNING: warned"));
			assertTrue(errors.toString().contains("no level line"), "a record with no level line is not held back");
		} finally {
			System.setErr(err);
		}
	}
}
