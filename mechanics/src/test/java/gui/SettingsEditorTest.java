/*
 * Opens the settings editor on the Swing thread, changes controls on its window, graphics and
 * audio tabs, presses Start Game, then reads the saved settings files back with each settings
 * class's serializer. Any existing window.txt, graphics.txt and audio.txt are moved aside first
 * and restored afterwards. A latch counted down by the editor's start callback tells the test that
 * saving has finished.
 */
package gui;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import settings.AudioMode;
import settings.AudioSettings;
import settings.GraphicsSettings;
import settings.WindowLibrary;
import settings.WindowSettings;

/** Drives the editor as SettingsEditor.main builds it; needs a display (Xvfb). */
public class SettingsEditorTest {
	/**
	 * Walks the tree depth first and adds each match before descending into it, so outer
	 * components come before the ones nested inside them.
	 */
	private static <T extends Component> ArrayList<T> find(Container c, Class<T> type, ArrayList<T> out) {
		for (Component k : c.getComponents()) {
			if (type.isInstance(k))
				out.add(type.cast(k));
			if (k instanceof Container)
				find((Container) k, type, out);
		}
		return out;
	}

	/** The editor beside the label with this text. */
	private static JComponent editor(Container tab, String label) {
		// Each label is expected to be directly followed by its editor in the same parent
		// container.
		for (JLabel l : find(tab, JLabel.class, new ArrayList<JLabel>()))
			if (label.equals(l.getText())) {
				Container grid = l.getParent();
				for (int i = 0; i < grid.getComponentCount(); i++)
					if (grid.getComponent(i) == l)
						return (JComponent) grid.getComponent(i + 1);
			}
		throw new AssertionError("No editor " + label);
	}

	private static void right(JComponent slider) {
		// Calls each key listener directly with a Right key press, without going through the AWT
		// event queue.
		for (KeyListener l : slider.getKeyListeners())
			l.keyPressed(new KeyEvent(slider, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_RIGHT, KeyEvent.CHAR_UNDEFINED));
	}

	@Test
	public void editedSettingsAreSavedOnStart() throws Exception {
		// The three settings files the editor writes in the working directory. Any existing copies
		// are kept as .testbak.
		String[] names = {"window.txt", "graphics.txt", "audio.txt"};
		for (String n : names)
			if (new File(n).exists())
				Files.move(new File(n).toPath(), new File(n + ".testbak").toPath(), StandardCopyOption.REPLACE_EXISTING);
		try {
			final CountDownLatch started = new CountDownLatch(1);
			// The callback passed to the editor counts the latch down when Start Game is chosen.
			SwingUtilities.invokeAndWait(() -> SettingsEditor.showSettingsEditor(false, started::countDown));
			SwingUtilities.invokeAndWait(() -> {
				Frame f = null;
				// The last visible frame found is taken as the editor's window.
				for (Frame k : Frame.getFrames())
					if (k.isVisible())
						f = k;
				JTabbedPane tabs = find(f, JTabbedPane.class, new ArrayList<JTabbedPane>()).get(0);
				// Tabs 1 to 3 hold the window, graphics and audio settings; tab 0 is not used
				// here.
				Container window = (Container) tabs.getComponentAt(1), graphics = (Container) tabs.getComponentAt(2),
						audio = (Container) tabs.getComponentAt(3);

				((JComboBox<?>) editor(window, "Window Library")).setSelectedIndex(WindowLibrary.Swing.ordinal());
				((JCheckBox) editor(window, "Fullscreen")).doClick();
				right(editor(window, "Window Width"));

				((JCheckBox) editor(graphics, "Use Vertex Buffer Objects")).doClick();
				right(editor(graphics, "Antialiasing Samples"));
				right(editor(graphics, "Distant Terrain Detail"));

				JComponent buffer = editor(audio, "Buffer Size");
				// Buffer Size starts disabled and becomes enabled once the audio system is set to
				// JavaSound.
				assertFalse(buffer.isEnabled());
				((JComboBox<?>) editor(audio, "Audio System")).setSelectedIndex(AudioMode.JavaSound.ordinal());
				assertTrue(buffer.isEnabled());
				right(editor(audio, "Music Volume"));

				for (JButton b : find(f, JButton.class, new ArrayList<JButton>()))
					if ("Start Game".equals(b.getText()))
						b.doClick();
			});
			// If Start Game did not run the callback within 10 seconds, the files below may not be
			// written yet.
			assertTrue(started.await(10, TimeUnit.SECONDS));

			WindowSettings ws = WindowSettings.serializer.read("window.txt");
			assertEquals(WindowLibrary.Swing, ws.windowLibrary);
			assertTrue(ws.isFullscreen);
			// One Right press on Window Width is expected to save 1280. Likewise, one press on
			// Antialiasing Samples saves 2, on Distant Terrain Detail 3, and on Music Volume 0.55.
			assertEquals(1280, ws.windowedWidth);
			assertTrue(ws.fullscreenMode.isNull());
			GraphicsSettings gs = GraphicsSettings.serializer.read("graphics.txt");
			assertFalse(gs.useVBO);
			assertEquals(2, gs.numSamples);
			assertEquals(3, gs.heightMapSkipPower);
			AudioSettings as = AudioSettings.serializer.read("audio.txt");
			assertEquals(AudioMode.JavaSound, as.mode);
			assertEquals(0.55f, as.musicVolume, 1e-6);
		} finally {
			// The test's own files are deleted. renameTo then brings back a backup only where one
			// was made.
			for (String n : names) {
				new File(n).delete();
				new File(n + ".testbak").renameTo(new File(n));
			}
		}
	}
}
