/*
 * Opens a game window through each window library, draws a texture and text with GFX into it, and
 * reads the frame back to count lit pixels. drawInto serves both the NEWT and the Swing test: it
 * writes a 32x32 white PNG into the temporary folder, adds a GL listener that loads and draws it,
 * shows the window at 640x360 and renders one frame on the calling thread. The NEWT test then goes
 * fullscreen and back while an animator runs. The last test checks the animator's frame cap and
 * its queue of work. caps() runs before each window is built.
 */
package main;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;
import javax.swing.SwingUtilities;

import com.jogamp.opengl.GL2;
import com.jogamp.opengl.GLAutoDrawable;
import com.jogamp.opengl.GLCapabilities;
import com.jogamp.opengl.GLEventListener;
import com.jogamp.opengl.GLProfile;

import display.CommonWindow;
import display.CommonWindowAwt;
import display.CommonWindowNewt;
import display.DisplayModeID;
import graphics.GFX;
import graphics.Tex;
import settings.GraphicsSettings;
import util.Compass;
import util.IOrderHashSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The game window of each library, drawn into with GFX; needs a display (Xvfb) with GL. */
public class WindowTest {
	/**
	 * Shared by all tests of the class; drawInto puts the texture folder under it.
	 */
	@TempDir
	static Path dir;

	/**
	 * Gives Main.args an empty set before a window is built, initialises the GL profiles, and asks
	 * for a double-buffered GL2 context.
	 */
	private static GLCapabilities caps() {
		Main.args = new IOrderHashSet<String>();
		GLProfile.initSingleton();
		GLCapabilities caps = new GLCapabilities(GLProfile.get("GL2"));
		caps.setDoubleBuffered(true);
		return caps;
	}

	/** Opens the window at 640x360, draws a white texture and a line of text, and counts the lit pixels of each. */
	private static int[] drawInto(final CommonWindow w) throws Exception {
		BufferedImage img = new BufferedImage(32, 32, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, 32, 32);
		g.dispose();
		// The PNG is written before the window is shown, because init reads the folder as soon as
		// the context exists.
		File texDir = dir.resolve("tex").toFile();
		texDir.mkdirs();
		ImageIO.write(img, "PNG", new File(texDir, "white.png"));
		// Filled by display: index 0 counts lit pixels in the top-left 60x60 corner, where the
		// texture is drawn, and index 1 counts all the others, where the text at (100, 100) lands.
		final int[] lit = new int[2];
		GLAutoDrawable d = w.getCanvas();
		d.addGLEventListener(new GLEventListener() {
			Tex white;

			public void init(GLAutoDrawable d) {
				// GFX is made in init because it needs the drawable's live GL2; display then
				// reaches it through GFX.gl and GFX.gfx.
				new GFX(d.getGL().getGL2(), new GraphicsSettings(), false, false);
				HashMap<String, Tex> map = new HashMap<String, Tex>();
				GFX.loadDir(texDir, false, map);
				// The map is keyed by the file name without its extension.
				white = map.get("white");
			}

			public void display(GLAutoDrawable d) {
				GL2 gl = GFX.gl;
				int width = d.getSurfaceWidth(), height = d.getSurfaceHeight();
				GFX.loadDefaults();
				gl.glViewport(0, 0, width, height);
				gl.glClearColor(0, 0, 0, 1);
				gl.glClear(GL2.GL_COLOR_BUFFER_BIT);
				gl.glMatrixMode(GL2.GL_PROJECTION);
				// Bottom and top are swapped, so y grows downwards and the text's top-left anchor
				// at (100, 100) is measured from the top.
				gl.glOrthof(0, width, height, 0, -1, 1);
				GFX.drawTexture(white, 0, 10, 10, 0, 3, 1, 1, 0);
				GFX.gfx.anon16.setColor(GFX.WHITE);
				GFX.gfx.anon16.begin();
				GFX.gfx.anon16.draw("Hello", 100, 100, Compass.NORTHWEST);
				GFX.gfx.anon16.end();
				ByteBuffer px = ByteBuffer.allocate(width * height * 3);
				// With alignment 1 the rows are packed without padding, so the buffer of
				// width*height*3 bytes holds the frame exactly.
				gl.glPixelStorei(GL2.GL_PACK_ALIGNMENT, 1);
				gl.glReadPixels(0, 0, width, height, GL2.GL_RGB, GL2.GL_UNSIGNED_BYTE, px);
				lit[0] = lit[1] = 0;
				// glReadPixels returns rows from the bottom, so height - y is the distance from
				// the top. For example, at height 360 the third row from the top is y = 357, and
				// 360 - 357 = 3 < 60. Only the red byte is tested, which is enough for white drawn
				// on black.
				for (int y = 0; y < height; y++)
					for (int x = 0; x < width; x++)
						if (px.get(3 * (y * width + x)) != 0)
							lit[x < 60 && height - y < 60 ? 0 : 1]++;
			}

			public void reshape(GLAutoDrawable d, int x, int y, int w, int h) {
			}

			public void dispose(GLAutoDrawable d) {
			}
		});
		// Size and visibility are set on the event thread and waited for, so the surface is
		// 640x360 before the frame below is drawn.
		SwingUtilities.invokeAndWait(() -> {
			w.setSurfaceSize(640, 360);
			w.setVisible(true);
		});
		// Renders one frame on this thread, running init and display, so lit is filled before it
		// is returned.
		d.display();
		assertEquals(640, d.getSurfaceWidth());
		assertEquals(360, d.getSurfaceHeight());
		return lit;
	}

	@Test
	public void newtWindowShowsTextureAndText() throws Exception {
		CommonWindow w = new CommonWindowNewt(caps(), "res/iconBig.png", "res/iconSmall.png", "NEWT test", 640, 360, () -> {});
		int[] lit = drawInto(w);
		// 32*32 = 1024 means the whole texture landed inside the corner at its own size.
		assertEquals(32 * 32, lit[0], "the texture");
		assertTrue(lit[1] > 20, "the text: " + lit[1]);

		// Fullscreen and back restores the windowed size; the window does that work on the animator.
		AwesomeAnimator anim = new AwesomeAnimator(w.getCanvas(), false, 30, Main.animRunnables);
		// Started before setFullscreen, since the window carries out the change on the animator.
		anim.start();
		w.setFullscreen(new DisplayModeID());
		// Polls up to 50 times at 100 ms, about five seconds, for the mode change to land.
		for (int i = 0; i < 50 && !w.isFullscreen(); i++)
			Thread.sleep(100);
		assertTrue(w.isFullscreen());
		w.disableFullscreen();
		for (int i = 0; i < 50 && (w.isFullscreen() || w.getCanvas().getSurfaceWidth() != 640); i++)
			Thread.sleep(100);
		assertFalse(w.isFullscreen());
		assertEquals(640, w.getCanvas().getSurfaceWidth());
		assertEquals(360, w.getCanvas().getSurfaceHeight());
		anim.stop();
		w.destroy();
	}

	@Test
	public void swingWindowShowsTextureAndText() throws Exception {
		final CommonWindow[] w = new CommonWindow[1];
		// The window is built on the event thread; the one-element array carries it out of the
		// lambda.
		SwingUtilities.invokeAndWait(() -> w[0] = new CommonWindowAwt(caps(), "res/iconBig.png", "res/iconSmall.png", "Swing test", 640, 360, () -> {}));
		int[] lit = drawInto(w[0]);
		assertEquals(32 * 32, lit[0], "the texture");
		assertTrue(lit[1] > 20, "the text: " + lit[1]);
		SwingUtilities.invokeAndWait(() -> w[0].destroy());
	}

	@Test
	public void animatorKeepsItsCapAndRunsQueuedWork() throws Exception {
		CommonWindow w = new CommonWindowNewt(caps(), "res/iconBig.png", "res/iconSmall.png", "Animator test", 640, 360, () -> {});
		final AtomicInteger frames = new AtomicInteger();
		w.getCanvas().addGLEventListener(new GLEventListener() {
			public void init(GLAutoDrawable d) {
			}

			public void display(GLAutoDrawable d) {
				frames.incrementAndGet();
			}

			public void reshape(GLAutoDrawable d, int x, int y, int width, int height) {
			}

			public void dispose(GLAutoDrawable d) {
			}
		});
		w.setVisible(true);
		// Capped at 20 frames a second and given Main.animRunnables, so it runs the work queued
		// through Main.invokeOnAnimator.
		AwesomeAnimator anim = new AwesomeAnimator(w.getCanvas(), false, 20, Main.animRunnables);
		final CountDownLatch ran = new CountDownLatch(1);
		// Queued before start; the latch shows the animator drained the queue within two seconds.
		Main.invokeOnAnimator(ran::countDown);
		anim.start();
		assertTrue(ran.await(2, TimeUnit.SECONDS));
		// Counting restarts after the queue has run, so start-up frames are left out.
		frames.set(0);
		Thread.sleep(2000);
		anim.stop();
		assertFalse(anim.isAnimating());
		// Two seconds at 20 frames a second is 40 frames; the range 34 to 44 leaves room for
		// timing drift.
		assertTrue(frames.get() >= 34 && frames.get() <= 44, "about 20 frames a second: " + frames.get());
		w.destroy();
	}
}
