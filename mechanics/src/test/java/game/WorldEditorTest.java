/*
 * Starts the game with editorEnabled, waits up to 100 frames for a world, and drives the editor
 * through its Swing buttons and the animator thread: objects are placed from the catalogue,
 * edited, linked, saved with the map and reloaded. The shipped objects file for intro.png is read
 * before any test and written back after all of them, because saving overwrites it. Swing actions
 * run through SwingUtilities.invokeAndWait and are followed by frames(), so the game has taken
 * them in before anything is checked.
 */
package game;

import static org.junit.jupiter.api.Assertions.*;
import static main.RunningGame.*;

import game.environment.HeightMap;
import game.environment.World;
import game.esoteric.PythonScript;

import gui.objectParamEditors.ModelExchangeableEditor;
import gui.objectParamEditors.PlaceableEditor;
import gui.typeEditors.PythonEditor;

import java.awt.Component;
import java.awt.Container;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.net.Socket;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.ArrayList;

import javax.swing.JComboBox;
import javax.swing.JSpinner;
import javax.swing.SwingUtilities;

import mechanics.editor.Linkable;
import mechanics.editor.Placeable;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import util.Triplet;

/** The world editor, started as main.Main editorEnabled starts it. */
public class WorldEditorTest {
	static WorldEditor editor;
	static byte[] shippedObjects;

	@BeforeAll
	static void startEditor() throws Exception {
		// Kept as bytes before the editor starts so that putBackTheShippedObjects can restore the
		// file exactly.
		shippedObjects = Files.readAllBytes(WorldEditor.objectsFile("intro.png").toPath());
		start("editorEnabled");
		editor = WorldEditor.me;
		assertNotNull(editor);
		assertTrue(editor.editorUI.getFrame().isVisible());
		// At most 100 frames; the assertion after the loop fails if the world never appeared.
		for (int i = 0; i < 100 && World.me == null; i++)
			frames();
		assertNotNull(World.me);
	}

	@AfterAll
	static void putBackTheShippedObjects() throws Exception {
		Files.write(WorldEditor.objectsFile("intro.png").toPath(), shippedObjects);
		removeFlag();
	}

	/** Picks the class in the catalogue and presses Place; the new object is selected. */
	static Placeable place(Class<?> type) throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			// The loop does not stop at a match, so when one class has several entries the last
			// one is selected.
			for (int i = 0; i < editor.editorUI.catalogue.getItemCount(); i++)
				if (editor.editorUI.catalogue.getItemAt(i).getDeclaringClass() == type)
					editor.editorUI.catalogue.setSelectedIndex(i);
			editor.editorUI.place.doClick();
		});
		frames();
		// Placing selects the new object, so it is the first of the selection.
		return editor.getSelectedObjects().get(0);
	}

	/**
	 * Searches a component tree depth-first: c itself is returned if it matches, otherwise the
	 * first match among its children in order, otherwise null.
	 */
	static <T> T find(Component c, Class<T> type) {
		if (type.isInstance(c))
			return type.cast(c);
		if (c instanceof Container)
			for (Component child : ((Container) c).getComponents()) {
				T t = find(child, type);
				if (t != null)
					return t;
			}
		return null;
	}

	@Test
	public void placedLinkedObjectsAreSavedWithTheMapAndLoadedBack() throws Exception {
		Prop prop = (Prop) place(Prop.class);
		onAnimator(() -> { prop.setModel(0, "hero.obj", null); prop.setDepth(100); prop.setVisible(false); return null; });
		PythonScript target = (PythonScript) place(PythonScript.class);
		PythonScript script = (PythonScript) place(PythonScript.class);
		// The script placed last is the selected one; adding target makes Link connect script to
		// target, which getLinks confirms.
		onAnimator(() -> { editor.getSelectedObjects().add(target); return null; });
		SwingUtilities.invokeAndWait(() -> editor.editorUI.link.doClick());
		frames();
		assertArrayEquals(new Linkable[] {target}, script.getLinks());
		// Names are taken before the reload, because the reloaded objects are new instances that
		// can only be found by name.
		String propName = prop.getName(), scriptName = script.getName(), targetName = target.getName();
		SwingUtilities.invokeAndWait(() -> editor.editorUI.save.doClick());
		frames();
		assertTrue(WorldEditor.objectsFile("intro.png").exists());

		// Starting the episode again reloads the map from the file just saved.
		onAnimator(() -> { Root.startEpisode(Root.FIRST_EPISODE); return null; });
		frames();
		Prop loadedProp = null;
		PythonScript loadedScript = null, loadedTarget = null;
		for (Triplet<Placeable, Constructor<?>, Object[]> t : editor.getSelectableObjects()) {
			if (t.a.getName().equals(propName))
				loadedProp = (Prop) t.a;
			if (t.a.getName().equals(scriptName))
				loadedScript = (PythonScript) t.a;
			if (t.a.getName().equals(targetName))
				loadedTarget = (PythonScript) t.a;
		}
		assertNotSame(prop, loadedProp);
		assertEquals("hero.obj", loadedProp.getModelName(0));
		assertEquals(100, loadedProp.getDepth());
		assertFalse(loadedProp.isVisible());
		assertEquals(prop.getPosition().x(), loadedProp.getPosition().x(), 1e-9);
		// The link must point at the reloaded target, not at the one placed before saving.
		assertArrayEquals(new Linkable[] {loadedTarget}, loadedScript.getLinks());
		assertTrue(World.me.getEntities().contains(loadedProp));
	}

	@Test
	public void makingAnObjectAnewKeepsItsScaleNamedParametersAndDepth() throws Exception {
		Waterfall old = (Waterfall) place(Waterfall.class);
		onAnimator(() -> {
			old.setScale(40, 1, 80);
			old.setParameterValue(Waterfall.Parameters.MIN_OFF_TIME, 90);
			old.setDepth(100);
			editor.replace(old, 1, true);
			return null;
		});
		// replace leaves the new object as the first selected one.
		Waterfall made = (Waterfall) editor.getSelectedObjects().get(0);
		assertNotSame(old, made);
		assertArrayEquals(new float[] {40, 1, 80}, new float[] {made.getXScale(), made.getYScale(), made.getZScale()});
		assertEquals(90, made.getParameterValue(Waterfall.Parameters.MIN_OFF_TIME));
		// Set by the true passed to replace, unlike the other three values, which are carried over
		// from the old object.
		assertEquals(true, made.getParameterValue(Waterfall.Parameters.INITIALLY_ON), "the change itself");
		assertEquals(100, made.getDepth());
	}

	/**
	 * Collects every combo box below c, depth-first, into found and returns it; the tests use
	 * index 0 as the model box and index 1 as the MTL box.
	 */
	static ArrayList<JComboBox<?>> boxes(Component c, ArrayList<JComboBox<?>> found) {
		if (c instanceof JComboBox)
			found.add((JComboBox<?>) c);
		if (c instanceof Container)
			for (Component child : ((Container) c).getComponents())
				boxes(child, found);
		return found;
	}

	@Test
	public void modelEditsTakeModelsThatFailToLoadAndSkipEmptySlots() throws Exception {
		File broken = new File("res/models/modelTestBroken.obj");
		broken.mkdir(); // listed as a model, and fails to load
		// System.err is swapped for a buffer so that an exception the editor only prints can still
		// be caught; it is restored in finally.
		PrintStream err = System.err;
		ByteArrayOutputStream errors = new ByteArrayOutputStream();
		try {
			Prop empty = (Prop) place(Prop.class), prop = (Prop) place(Prop.class);
			ModelExchangeableEditor me = find(editor.editorUI.getFrame().getContentPane(), ModelExchangeableEditor.class);
			SwingUtilities.invokeAndWait(() -> boxes(me, new ArrayList<JComboBox<?>>()).get(0).setSelectedItem("hero.obj"));
			frames();
			assertEquals("hero.obj", prop.getModelName(0));

			// Choosing the MTL again with an object of an empty slot also selected.
			System.setErr(new PrintStream(errors, true));
			onAnimator(() -> editor.getSelectedObjects().add(empty));
			// Reselecting the current item fires the edit without changing the value.
			SwingUtilities.invokeAndWait(() -> { JComboBox<?> mtl = boxes(me, new ArrayList<JComboBox<?>>()).get(1); mtl.setSelectedItem(mtl.getSelectedItem()); });
			frames();
			assertFalse(errors.toString().contains("Exception"), errors.toString());

			SwingUtilities.invokeAndWait(() -> boxes(me, new ArrayList<JComboBox<?>>()).get(0).setSelectedItem(broken.getName()));
			frames();
			assertEquals(broken.getName(), prop.getModelName(0));
			// The name is kept even though the model failed to load, which leaves the slot's model
			// null.
			assertNull(prop.getModel(0));
		} finally {
			System.setErr(err);
			broken.delete();
		}
	}

	@Test
	public void theCatalogueIsFoundThroughTheGamesClassLoader() throws Exception {
		String classPath = System.getProperty("java.class.path");
		ArrayList<URL> urls = new ArrayList<URL>();
		for (String entry : classPath.split(File.pathSeparator))
			urls.add(new File(entry).toURI().toURL());
		// As under Maven's exec:java: the game in a loader of its own, java.class.path naming only the launcher.
		try (URLClassLoader game = new URLClassLoader(urls.toArray(new URL[0]), ClassLoader.getPlatformClassLoader())) {
			System.setProperty("java.class.path", "launcher.jar");
			Iterable<?> found = (Iterable<?>) game.loadClass("main.ClassFinder").getMethod("getSubclassesIn", String.class, boolean.class, boolean.class, Class.class)
					.invoke(null, "game", true, true, game.loadClass("mechanics.editor.Placeable"));
			ArrayList<String> names = new ArrayList<String>();
			for (Object c : found)
				names.add(((Class<?>) c).getName());
			assertTrue(names.contains("game.Prop"), names.toString());
		} finally {
			// Restored even when the check fails, since the property is global to the JVM.
			System.setProperty("java.class.path", classPath);
		}
	}

	@Test
	public void thePlaceableEditorMovesTheObject() throws Exception {
		Prop prop = (Prop) place(Prop.class);
		PlaceableEditor pe = find(editor.editorUI.getFrame().getContentPane(), PlaceableEditor.class);
		assertNotNull(pe);
		double x = prop.getPosition().x();
		SwingUtilities.invokeAndWait(() -> {
			// The first spinner found depth-first is taken to be the x coordinate.
			JSpinner spinner = find(pe, JSpinner.class);
			spinner.setValue(x + 100);
		});
		frames();
		assertEquals(x + 100, prop.getPosition().x(), 1e-9);
	}

	@Test
	public void aScriptRunsInPlayAndAnswersMessages() throws Exception {
		PythonScript placed = (PythonScript) place(PythonScript.class);
		// step raises steps and sets the depth to it on each frame; push answers whether the
		// message is ON.
		String text = "steps = 0\ndef step():\n    global steps\n    steps += 1\n    this.setDepth(steps)\n"
				+ "def push(source, message):\n    return message == ON\n";
		onAnimator(() -> { editor.replace(placed, 1, text); return null; });
		frames();
		PythonScript script = (PythonScript) editor.getSelectedObjects().get(0);
		assertEquals(placed.getName(), script.getName());
		// A positive depth shows that step ran during the frame.
		assertTrue(script.getDepth() > 0);
		assertEquals(true, onAnimator(() -> script.push(null, Linkable.DefaultMessage.TriggerOn)));
		assertEquals(false, onAnimator(() -> script.push(null, Linkable.DefaultMessage.TriggerOff)));
	}

	@Test
	public void aModelNameSentToTheRefreshServerReloadsTheModel() throws Exception {
		Prop prop = (Prop) place(Prop.class);
		onAnimator(() -> { prop.setModel(0, "hero.obj", null); return null; });
		Object before = prop.getModel(0);
		// Up to 50 tries 200 ms apart, about 10 s, stopping once the model object has changed;
		// connections that fail before the server listens are ignored.
		for (int i = 0; i < 50 && prop.getModel(0) == before; i++) {
			try (Socket s = new Socket("localhost", 8061); OutputStream out = s.getOutputStream()) {
				out.write("hero".getBytes("UTF-8"));
			} catch (java.io.IOException e) {
				// The server has not started yet
			}
			Thread.sleep(200);
			frames();
		}
		assertNotSame(before, prop.getModel(0));
		assertEquals("hero.obj", prop.getModel(0).fname);
	}

	@Test
	public void hideGroundHidesTheHeightMapsAndShowsThemAgain() throws Exception {
		// The button is clicked twice, once to hide every height map and once to show them all
		// again.
		SwingUtilities.invokeAndWait(() -> editor.editorUI.hideSurface.doClick());
		frames();
		assertFalse(onAnimator(() -> World.me.getEntities().stream().anyMatch(e -> e instanceof HeightMap && e.visible)));
		SwingUtilities.invokeAndWait(() -> editor.editorUI.hideSurface.doClick());
		frames();
		assertTrue(onAnimator(() -> World.me.getEntities().stream().filter(e -> e instanceof HeightMap).allMatch(e -> e.visible)));
	}

	@Test
	public void importsAreFoundBelowCommentLines() {
		// The comment line must not hide the import below it; a name with no import gives null.
		String[] lines = {"# the imports", "from java.io import File", "x = File('a')"};
		assertEquals(File.class, PythonEditor.getImport(lines, "File"));
		assertNull(PythonEditor.getImport(lines, "Socket"));
	}
}
