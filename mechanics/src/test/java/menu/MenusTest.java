/*
 * Runs the game up to its main menu once for the class and drives the options, controls, preset,
 * pause, unlock and books menus with key events. Menu screens are built and shown on the animator
 * thread through onAnimator. frames() lets frames pass, so state changes made there take effect
 * before the checks. The controls file is renamed aside first, so bindings start from the
 * defaults, and it is restored at the end. Each test returns to the main menu, which the next one
 * starts from.
 */
package menu;

import static org.junit.jupiter.api.Assertions.*;

import io.IOH;
import io.IOHEvent;
import io.controlMap.ControlMap;

import java.awt.event.KeyEvent;
import java.io.File;
import java.util.List;

import game.Root;

import main.GameState;
import main.GameStateManager;
import main.RunningGame;
import main.Scene;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import settings.DecoratedField;

/** The options, controls, pause and unlock menus in the running game (Xvfb). */
public class MenusTest extends RunningGame {
	@BeforeAll
	static void startGame() throws Exception {
		// With the file aside the game starts with default bindings, and the file the tests write
		// can be deleted afterwards.
		new File(ControlMap.FILE_NAME).renameTo(new File(ControlMap.FILE_NAME + ".testbak"));
		startToMenu();
	}

	@AfterAll
	static void cleanUp() {
		removeFlag();
		new File(ControlMap.FILE_NAME).delete();
		new File(ControlMap.FILE_NAME + ".testbak").renameTo(new File(ControlMap.FILE_NAME));
	}

	static void show(final MenuScreen<?> s) throws Exception {
		final MenuMan m = menuMan();
		// showMenu runs on the animator thread; the lambda returns null because onAnimator returns
		// a value.
		onAnimator(() -> { m.showMenu(s, false); return null; });
	}

	static MappingScreen openControls() throws Exception {
		final MenuMan m = menuMan();
		MenuScreen<?> options = onAnimator(() -> new OptionsScreen(m));
		show(options);
		// Enter on the first row of the options opens the controls.
		key('\n');
		assertTrue(m.getCurrentMenuScreen() instanceof MappingScreen, "Options, then Controls");
		return (MappingScreen) m.getCurrentMenuScreen();
	}

	@Test
	public void rebindingByKeySurvivesSaveAndRead() throws Exception {
		final MappingScreen controls = openControls();
		final MenuMan m = menuMan();
		// The keyboard cell of the Jump row, the 32nd row.
		for (int i = 0; i < 31; i++)
			key(KeyEvent.VK_DOWN);
		// Two steps right reach the keyboard cell; Enter starts listening, and J is taken as the
		// new key.
		key(KeyEvent.VK_RIGHT);
		key(KeyEvent.VK_RIGHT);
		key('\n');
		key(KeyEvent.VK_J);
		assertEquals(KeyEvent.VK_J, IOH.controls.jump.keyCode);
		key(KeyEvent.VK_ESCAPE);
		assertTrue(m.getCurrentMenuScreen() instanceof OptionsScreen, "back to the options");
		// Read straight from the file, so the value comes from disk rather than from memory.
		ControlMap read = ControlMap.serializer.read(ControlMap.FILE_NAME);
		assertEquals(KeyEvent.VK_J, read.jump.keyCode, "saved when the screen closed");

		// A preset copies its bindings in.
		show(onAnimator(() -> new ControlPresetSelectScreen(m)));
		// Enter on the first preset copies its bindings, putting Jump back to the default of a new
		// ControlMap, and opens the controls again.
		key('\n');
		assertEquals(new ControlMap().jump.keyCode, IOH.controls.jump.keyCode);
		assertTrue(m.getCurrentMenuScreen() instanceof MappingScreen);
		key(KeyEvent.VK_ESCAPE);
		// The first Escape leaves the controls for the options, and the second leaves the options.
		key(KeyEvent.VK_ESCAPE);
		assertTrue(m.getCurrentMenuScreen() instanceof MainMenu, "Options go back to the root menu");
	}

	@Test
	public void pauseMenuExitsToMainMenuThroughConfirmation() throws Exception {
		final MenuMan pause = new MenuMan(true, mm -> new PauseScreen(mm));
		// Pushed on the animator; frames() then lets the pause menu become the current menu
		// manager.
		onAnimator(() -> { main.GameStateManager.pushGameState(pause); return null; });
		frames();
		assertSame(pause, menuMan());
		assertTrue(pause.getCurrentMenuScreen() instanceof PauseScreen);
		// Four steps down reach the row that exits to the main menu; Enter asks for confirmation,
		// and a second Enter confirms.
		for (int i = 0; i < 4; i++)
			key(KeyEvent.VK_DOWN);
		key('\n');
		assertTrue(pause.getCurrentMenuScreen() instanceof ConfirmScreen);
		key('\n');
		frames();
		List<List<GameState>> s = stack();
		// Two layers remain, with the scene at the bottom and a new menu manager above it.
		assertEquals(2, s.size());
		assertSame(Scene.me, s.get(0).get(0));
		assertNotSame(pause, menuMan());
		assertTrue(menuMan().getCurrentMenuScreen() instanceof MainMenu);
	}

	@Test
	public void unlockScreenShowsItsCategory() throws Exception {
		UnlockScreen.showUnlockScreen(UnlockScreen.Category.EPISODE, "Episode Two");
		frames();
		MenuScreen<?> top = menuMan().getCurrentMenuScreen();
		assertTrue(top instanceof UnlockScreen);
		// ConfirmScreen keeps its lines private, so they are read by reflection; reading them from
		// the unlock screen works because it is a ConfirmScreen.
		java.lang.reflect.Field f = ConfirmScreen.class.getDeclaredField("lines");
		f.setAccessible(true);
		String lines = String.join("|", (String[]) f.get(top));
		assertTrue(lines.contains("Episode Two") && lines.contains("New Game menu"), lines);
		key('\n');
		frames();
		assertTrue(menuMan().getCurrentMenuScreen() instanceof MainMenu, "dismissed to the main menu");
		assertEquals(2, stack().size());
	}

	@Test
	public void pressingACheckboxRowTogglesItAndTheOptionsStillAnswer() throws Exception {
		final MenuMan m = menuMan();
		final OptionsScreen options = onAnimator(() -> new OptionsScreen(m));
		show(options);
		// Steps down until the highlighted row is the field named Bilinear Filtering; the loop
		// ends only there.
		while (!(options.highlight.thing instanceof DecoratedField) || !((DecoratedField) options.highlight.thing).name.equals("Bilinear Filtering"))
			key(KeyEvent.VK_DOWN);
		DecoratedField bilinear = (DecoratedField) options.highlight.thing;
		double before = bilinear.getWritableDouble();
		key('\n');
		// Enter flips the value to 1 - before, so 0 becomes 1 and 1 becomes 0.
		assertEquals(1 - before, bilinear.getWritableDouble());
		// No row stays pressed after the toggle, so the next key is handled as navigation.
		assertNull(options.pressed);
		Selectable<?> row = options.highlight;
		key(KeyEvent.VK_DOWN);
		assertNotSame(row, options.highlight, "the next key moves on");
		key(KeyEvent.VK_ESCAPE);
		assertTrue(m.getCurrentMenuScreen() instanceof MainMenu);
	}

	@Test
	public void escapeFromTheDocumentsOpenedInPlayReturnsToPlay() throws Exception {
		// Starts the first episode and pops every state above the bottom one, leaving play alone
		// on the stack.
		onAnimator(() -> { Root.startEpisode(Root.FIRST_EPISODE); GameStateManager.popToBottom(); return null; });
		frames();
		press(IOH.controls.documents.keyCode);
		assertTrue(menuMan().getCurrentMenuScreen() instanceof BooksScreen, "the documents control opens them");
		key(KeyEvent.VK_ESCAPE);
		frames();
		// Escape closes the documents and leaves only the scene, which is still running.
		assertEquals(1, stack().size());
		assertTrue(Scene.me.isInstated(), "play goes on");
		// Goes back to the main menu, so the game ends this test where the others start.
		onAnimator(() -> { new MenuMan(true, null).exitToMainMenu(false); return null; });
		frames();
	}
}
