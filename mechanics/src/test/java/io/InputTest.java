/*
 * Checks input handling at four levels: ControlMap files, binding matches, IOH step-by-step key
 * and mouse state, and controller skin remap files. In IOHEvent the first number is the event
 * type: 0 and 1 are key press and release, 2 is a mouse press, 4 and 5 are controller button press
 * and its inverse, and 8 plus a direction is a hat press. IOH state is read between beginStep and
 * endStep calls, and the key and mouse events are handed straight to the listeners IOH.init puts
 * on Main.canvas.
 */
package io;

import static org.junit.jupiter.api.Assertions.*;

import io.controlMap.AxisMapping;
import io.controlMap.ButtonMapping;
import io.controlMap.ControlMap;
import io.controllers.ControllerID;
import io.controllers.ControllerModelInfo;
import io.controllers.Controllers;

import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.SwingUtilities;

import com.jogamp.opengl.GLCapabilities;
import com.jogamp.opengl.GLProfile;
import com.jogamp.opengl.awt.GLCanvas;

import main.GameState;
import main.Main;


import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import util.IOrderHashSet;

public class InputTest {
	@Test
	public void controlsFileRoundTripWithNamesAndRanges(@TempDir Path dir) throws Exception {
		// Sets one binding or value on several controls, writes the map to a temporary file and
		// reads it back.
		ControlMap map = new ControlMap();
		map.jump.keyCode = KeyEvent.VK_J;
		map.attack.mouseButton = MouseEvent.BUTTON2;
		map.dodge.componentIndex = 3;
		map.dodge.povDirection = Controllers.DIR_UP;
		map.cameraX.componentIndex = 4;
		map.deadZone.value = 0.35;
		map.invertCameraY.value = true;
		map.currentControllerID = new ControllerID("Fake Pad", 6, 2, true);
		File f = dir.resolve("controls.txt").toFile();
		ControlMap.serializer.write(f, map);

		ControlMap read = ControlMap.serializer.read(f);
		// After fillMappingInfo the read map carries display names, groups and value ranges.
		IOH.fillMappingInfo(read);
		assertEquals(KeyEvent.VK_J, read.jump.keyCode);
		assertEquals(MouseEvent.BUTTON2, read.attack.mouseButton);
		assertEquals(3, read.dodge.componentIndex);
		assertEquals(Controllers.DIR_UP, read.dodge.povDirection);
		assertEquals(4, read.cameraX.componentIndex);
		assertEquals(0.35, read.deadZone.value);
		assertTrue(read.invertCameraY.value);
		assertEquals(map.currentControllerID, read.currentControllerID);
		assertEquals("Jump", read.jump.name);
		assertEquals("Camera Movement", read.cameraLeft.group);
		assertEquals("Left", read.cameraLeft.simpleName);
		assertEquals(0.0, read.deadZone.min);
		assertEquals(0.9, read.deadZone.max);
		assertEquals(0.1, read.cameraSensitivity.min);
	}

	@Test
	public void buttonMappingMatchesPressesOfItsBindings() {
		ButtonMapping m = new ButtonMapping(KeyEvent.VK_SPACE, MouseEvent.BUTTON1);
		assertTrue(m.matches(new IOHEvent(0, KeyEvent.VK_SPACE)));
		// A key release (type 1) does not match a press binding.
		assertFalse(m.matches(new IOHEvent(1, KeyEvent.VK_SPACE)));
		assertTrue(m.matches(new IOHEvent(2, MouseEvent.BUTTON1)));
		assertFalse(m.matches(new IOHEvent(2, MouseEvent.BUTTON3)));
		assertFalse(m.matches(new IOHEvent(4, 0)));
		m.componentIndex = 2;
		// Once componentIndex is set, a controller button press (type 4) with that index matches.
		assertTrue(m.matches(new IOHEvent(4, 2)));
		assertFalse(m.matches(new IOHEvent(9, 2)));
		m.povDirection = Controllers.DIR_UP;
		// With a hat direction set, only a type of 8 plus that direction matches, and a plain
		// button press no longer does.
		assertTrue(m.matches(new IOHEvent(8 + Controllers.DIR_UP, 2)));
		assertFalse(m.matches(new IOHEvent(4, 2)));
		// A binding of -1 matches nothing, even an event whose code is -1.
		assertFalse(new ButtonMapping(-1, -1).matches(new IOHEvent(0, -1)));
		// Types 5 and 4 with the same code are inverses; types 1 and 4 are not.
		assertTrue(new IOHEvent(5, 2).isInverse(new IOHEvent(4, 2)));
		assertFalse(new IOHEvent(1, 2).isInverse(new IOHEvent(4, 2)));
		AxisMapping a = new AxisMapping(2);
		// The first nextMouseAxis call from axis 2 gives -1, and the next gives the axis named
		// Mouse X.
		a.nextMouseAxis();
		assertEquals(-1, a.mouseAxis);
		a.nextMouseAxis();
		assertEquals("Mouse X", AxisMapping.mouseAxisName(a.mouseAxis));
	}

	@Test
	public void keysBecomePressedHeldReleasedAndEvents() throws Exception {
		// Main.args and Main.canvas are set before IOH.init, which attaches its listeners to that
		// canvas.
		Main.args = new IOrderHashSet<String>();
		final GLCanvas[] canvas = new GLCanvas[1];
		SwingUtilities.invokeAndWait(() -> canvas[0] = new GLCanvas(new GLCapabilities(GLProfile.getDefault())));
		Main.canvas = canvas[0];
		IOH.init();
		final ArrayList<String> heard = new ArrayList<String>();
		IOH.addListener(new IOHListener() {
			public void handle(IOHEvent e) {
				heard.add(e.eventType + ":" + e.code);
			}

			public GameState getAffiliation() {
				return null;
			}
		});
		java.awt.event.KeyListener keys = canvas[0].getKeyListeners()[0];
		keys.keyPressed(new KeyEvent(canvas[0], KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_A, 'a'));
		IOH.beginStep();
		// In the step after the press, A is both newly pressed and held.
		assertTrue(IOH.checkKeyPressed(KeyEvent.VK_A));
		assertTrue(IOH.checkKey(KeyEvent.VK_A));
		IOH.endStep();
		IOH.beginStep();
		// One step later, A is still held but no longer newly pressed.
		assertFalse(IOH.checkKeyPressed(KeyEvent.VK_A));
		assertTrue(IOH.checkKey(KeyEvent.VK_A));
		IOH.endStep();
		keys.keyReleased(new KeyEvent(canvas[0], KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_A, 'a'));
		// A tap within one step counts as held in that step.
		keys.keyPressed(new KeyEvent(canvas[0], KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_B, 'b'));
		keys.keyReleased(new KeyEvent(canvas[0], KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_B, 'b'));
		IOH.beginStep();
		// A press and release of B before the same step still counts as held in that step, while A
		// shows as released.
		assertTrue(IOH.checkKeyReleased(KeyEvent.VK_A));
		assertFalse(IOH.checkKey(KeyEvent.VK_A));
		assertTrue(IOH.checkKey(KeyEvent.VK_B));
		IOH.endStep();
		// Listeners get each press (0) and release (1) in the order they came, with key codes 65
		// and 66 for A and B.
		assertEquals(Arrays.asList("0:65", "1:65", "0:66", "1:66"), heard);
		MouseEvent click = new MouseEvent(canvas[0], MouseEvent.MOUSE_PRESSED, 0, 0, 30, 40, 1, false, MouseEvent.BUTTON1);
		canvas[0].getMouseListeners()[0].mousePressed(click);
		IOH.beginStep();
		assertTrue(IOH.checkMousePressed(MouseEvent.BUTTON1));
		assertTrue(IOH.mouseMoved());
		assertEquals(30, IOH.mouseX());
		// The mouse press reaches listeners as type 2 with button code 1.
		assertEquals("2:1", heard.get(heard.size() - 1));
		// No controller here: the game goes on without one.
		assertEquals(0, IOH.getNumAxes());
		assertEquals(0, IOH.getAxisValue(0, true));
	}

	@Test
	public void controllerSkinRemapFiles(@TempDir Path dir) throws Exception {
		File skinFile = dir.resolve("skin.txt").toFile();
		// A header line starts each section: buttons, axes and povHats. The lines below a header
		// give indices, and the blank line is skipped.
		Files.write(skinFile.toPath(), "# remap\nbuttons\n1\n0\naxes\n2\n\npovHats\n0\n".getBytes());
		ControllerSkin skin = new ControllerSkin(new ControllerModelInfo(dir.toFile(), skinFile, null));
		assertArrayEquals(new int[] {1, 0}, skin.remap[0]);
		assertArrayEquals(new int[] {2}, skin.remap[1]);
		Files.write(skinFile.toPath(), "3\nbuttons\n".getBytes());
		// A number before any header makes the file unusable, so remap is left null.
		assertNull(new ControllerSkin(new ControllerModelInfo(dir.toFile(), skinFile, null)).remap);
	}
}
