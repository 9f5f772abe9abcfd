/*
 * Drives SketchUI with synthetic mouse events and its own key bindings, then checks saving and
 * loading strokes, undo and redo, and the reader's refusal of bad data. stroke() presses at the
 * first point, drags through the rest and releases at the last, so each call makes one whole
 * stroke. The UI's events list and eventsPtr record the strokes, and undo and redo move the
 * pointer over them.
 */
package mechanics.sketching;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.file.Path;

import javax.swing.KeyStroke;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class SketchUITest {
	private static void stroke(SketchUI ui, int button, int... xy) {
		// Button 1 is sent with the left-button mask while held; any other button is sent with the
		// right-button mask.
		int mask = button == MouseEvent.BUTTON1 ? InputEvent.BUTTON1_DOWN_MASK : InputEvent.BUTTON3_DOWN_MASK;
		ui.mousePressed(new MouseEvent(ui.drawingPanel, MouseEvent.MOUSE_PRESSED, 0, mask, xy[0], xy[1], 1, false, button));
		for (int i = 2; i < xy.length; i += 2)
			ui.mouseDragged(new MouseEvent(ui.drawingPanel, MouseEvent.MOUSE_DRAGGED, 0, mask, xy[i], xy[i + 1], 0, false, 0));
		// The release carries no modifier mask, since no button is held any longer.
		ui.mouseReleased(new MouseEvent(ui.drawingPanel, MouseEvent.MOUSE_RELEASED, 0, 0, xy[xy.length - 2], xy[xy.length - 1], 1, false, button));
	}

	private static void key(SketchUI ui, String stroke) {
		// Runs the action bound to the key stroke in rootPanel's input map directly, passing a
		// null event.
		ui.rootPanel.getActionForKeyStroke(KeyStroke.getKeyStroke(stroke)).actionPerformed(null);
	}

	@Test
	public void strokesSavedAndReadBack(@TempDir Path dir) throws Exception {
		SketchUI ui = new SketchUI();
		ui.fileField.setText(dir.resolve("sketch.dat").toString());
		stroke(ui, MouseEvent.BUTTON1, 20, 20, 60, 40, 100, 120);
		stroke(ui, MouseEvent.BUTTON3, 200, 300, 180, 250);
		byte[] drawn = ui.model.getRGBData().clone();
		boolean anyInk = false;
		// Ink is any byte that differs from 0xff, so a canvas of all 0xff bytes counts as blank.
		for (byte b : drawn)
			anyInk |= b != (byte) 0xff;
		assertTrue(anyInk);
		ui.save();

		SketchUI other = new SketchUI();
		other.fileField.setText(dir.resolve("sketch.dat").toString());
		other.load();
		assertEquals(ui.events.size(), other.events.size());
		// Entry 0 is a tool record and entry 3 a pencil record; the loaded copy must match both.
		PencilEvent a = (PencilEvent) ui.events.get(3), b = (PencilEvent) other.events.get(3);
		assertEquals(a.x, b.x);
		assertEquals(a.y, b.y);
		assertEquals(a.size, b.size);
		assertEquals(a.opacity, b.opacity);
		assertArrayEquals(((ToolEvent) ui.events.get(0)).rgb, ((ToolEvent) other.events.get(0)).rgb);
		// Replaying the loaded strokes gives the same pixels.
		assertArrayEquals(drawn, other.model.getRGBData());
	}

	@Test
	public void undoAndRedoWholeStrokes() {
		SketchUI ui = new SketchUI();
		stroke(ui, MouseEvent.BUTTON1, 20, 20, 60, 40);
		byte[] first = ui.model.getRGBData().clone();
		stroke(ui, MouseEvent.BUTTON1, 200, 300, 220, 330);
		byte[] both = ui.model.getRGBData().clone();
		key(ui, "ctrl Z");
		// Two strokes of two points leave eventsPtr at 6; undo drops the whole second stroke,
		// bringing it to 3.
		assertEquals(3, ui.eventsPtr);
		assertArrayEquals(first, ui.model.getRGBData());
		key(ui, "ctrl Y");
		assertEquals(6, ui.eventsPtr);
		assertArrayEquals(both, ui.model.getRGBData());
	}

	@Test
	public void penRecordBeforeToolRecordIsRefused() {
		// 41 bytes, the first set to 1 and the rest 0; the test expects readStrokes to throw
		// IOException for them.
		byte[] penFirst = new byte[41];
		penFirst[0] = 1;
		assertThrows(IOException.class,
				() -> new SketchModel().readStrokes(new DataInputStream(new ByteArrayInputStream(penFirst))));
	}
}
