/*
 * Builds books from layout.txt folders in a temporary directory and checks the parsed pages, the
 * preview images and paging through the books screen. One offscreen GL2 context, made current on
 * the test thread in context(), serves every test, along with GFX, audio and controls set up once.
 * book() writes the layout and solid red 128x64 PNGs for the named images. addBook must run before
 * getBook or generateAndLoadPreviews can find a book, which is keyed by its folder name.
 */
package mechanics.books;

import static org.junit.jupiter.api.Assertions.*;

import audio.Audio;

import com.jogamp.opengl.GL2;
import com.jogamp.opengl.GLAutoDrawable;
import com.jogamp.opengl.GLCapabilities;
import com.jogamp.opengl.GLDrawableFactory;
import com.jogamp.opengl.GLProfile;

import graphics.GFX;

import io.IOH;
import io.IOHEvent;
import io.controlMap.ControlMap;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import main.Main;

import mechanics.GlobalKeys;
import mechanics.localization.Language;
import mechanics.localization.MissingKeysMode;

import menu.BooksScreen;
import menu.MenuMan;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import settings.GraphicsSettings;

import util.Compass;
import util.IOrderHashSet;

/** Books read from layout files; a GL context (Xvfb) for the previews and the books screen. */
public class BooksTest {
	@TempDir
	static Path dir;
	static GL2 gl;

	@BeforeAll
	static void context() throws Exception {
		GLProfile profile = GLProfile.get("GL2");
		// A 64x64 offscreen drawable is enough, since only its GL context is used.
		GLAutoDrawable d = GLDrawableFactory.getFactory(profile).createOffscreenAutoDrawable(null, new GLCapabilities(profile), null, 64, 64);
		// Realises the drawable so its context exists before makeCurrent.
		d.display();
		// Made current on this thread so GFX and the preview code can issue GL calls outside any
		// listener.
		d.getContext().makeCurrent();
		gl = d.getGL().getGL2();
		Main.gfxSettings = new GraphicsSettings();
		new GFX(gl, Main.gfxSettings, false, false);
		Main.args = new IOrderHashSet<String>();
		Audio.init(true, 22050, 6, 30, 31.25f, null);
		Audio.loadDir(new File("res/sounds"), 0);
		IOH.controls = new ControlMap();
	}

	static File book(String name, String layout, String... images) throws Exception {
		File folder = dir.resolve(name).toFile();
		folder.mkdirs();
		// Written as UTF-8; each line is either a directive or a line of page text.
		Files.write(new File(folder, "layout.txt").toPath(), layout.getBytes("UTF-8"));
		for (String image : images) {
			BufferedImage img = new BufferedImage(128, 64, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = img.createGraphics();
			g.setColor(Color.RED);
			g.fillRect(0, 0, 128, 64);
			g.dispose();
			ImageIO.write(img, "PNG", new File(folder, image));
		}
		return folder;
	}

	@Test
	public void layoutDirectivesMakeBookAndPages() throws Exception {
		// Lines before the first page: set book-wide defaults, each page: line starts a page, and
		// other lines become its text. The third page names a renderer class that doesn't exist
		// and a scale that isn't a number.
		BookCollection.addBook(book("guide", String.join("\n",
				"hideMissingPages", "defaultType:PAPERCLIP", "defaultImageAlignment:SOUTH", "defaultTextAlignment:NORTH", "defaultScale:0.5",
				"page:one.png", "First line", "Second line",
				"page:null", "renderer:mechanics.books.HardModePageRenderer", "key:hard", "aux:a,b", "scale:2",
				"imageAlignment:CENTER", "textAlignment:SOUTHWEST", "type:PAPERCLIP", "Toggle",
				"page:null", "renderer:no.such.Renderer", "scale:x"), "one.png"));
		Book b = BookCollection.getBook("guide");
		assertTrue(b.hideMissingPages);
		assertFalse(b.generatePreviews);
		assertEquals(3, b.size());
		Page p = b.getPage(0);
		assertEquals("one.png", p.getImage());
		// Each text line keeps its own newline, so two lines give "First line\nSecond line\n".
		assertEquals("First line\nSecond line\n", p.text);
		assertEquals(Compass.SOUTH, p.imageAlignment);
		assertEquals(Compass.NORTH, p.textAlignment);
		assertEquals(0.5f, p.scale);
		// A page with no renderer line shares the default renderer instance.
		assertSame(PageRenderer.instance(), p.getPageRenderer());
		Page q = b.getPage(1);
		assertNull(q.getImage());
		// Pages are numbered from 0 in file order.
		assertEquals(1, q.index);
		assertTrue(q.getPageRenderer() instanceof HardModePageRenderer);
		assertEquals("hard", q.key);
		assertEquals("a,b", q.aux);
		assertEquals(2f, q.scale);
		assertEquals(Compass.CENTER, q.imageAlignment);
		assertEquals(Compass.SOUTHWEST, q.textAlignment);
		assertSame(PageRenderer.instance(), b.getPage(2).getPageRenderer(), "a bad renderer keeps the default");
		assertEquals(0.5f, b.getPage(2).scale, "a bad scale keeps the default");
	}

	@Test
	public void previewsAreWrittenOnceThenRead() throws Exception {
		// generatePreviews in the layout turns on preview writing for this book; the guide book
		// above leaves it off.
		File folder = book("album", "generatePreviews\npage:big.png\n", "big.png");
		BookCollection.addBook(folder);
		Book b = BookCollection.getBook("album");
		assertTrue(b.generatePreviews);
		BookCollection.generateAndLoadPreviews(gl, "album");
		File preview = new File(folder, "previews/big.png");
		assertTrue(preview.exists());
		// The preview is the image shrunk by PREVIEW_DOWNSCALE, so it is 128 / PREVIEW_DOWNSCALE
		// pixels wide.
		assertEquals(128 / BookCollection.PREVIEW_DOWNSCALE, ImageIO.read(preview).getWidth());
		long written = preview.lastModified();
		// The texture name is the book name, an underscore and the image name without its
		// extension.
		assertNotNull(GFX.tex("album_big"));
		// Backdating by ten seconds marks the file; writing it again would give it a new time.
		preview.setLastModified(written - 10000);
		BookCollection.generateAndLoadPreviews(gl, "album");
		assertEquals(written - 10000, preview.lastModified(), "an existing preview is read, not written again");
	}

	@Test
	public void hardModePageTogglesAndPagesTurnByKeys() throws Exception {
		BookCollection.addBook(book("rules", "page:null\nPage one\npage:null\nrenderer:mechanics.books.HardModePageRenderer\n"));
		Main.langs = new Language[] {new Language("english", MissingKeysMode.IGNORE)};
		MenuMan menuMan = new MenuMan(false, m -> new BooksScreen(m));
		BooksScreen screen = new BooksScreen(menuMan);
		screen.open(BookCollection.getBook("rules"));
		assertEquals(0, screen.getReading().getPageIndex());
		// Right turns one page forward.
		screen.handle(new IOHEvent(0, KeyEvent.VK_RIGHT));
		assertEquals(1, screen.getReading().getPageIndex());
		screen.handle(new IOHEvent(0, KeyEvent.VK_RIGHT));
		assertEquals(1, screen.getReading().getPageIndex(), "no page after the last");
		int before = GlobalKeys.getCounterValue(HardModePageRenderer.HARD_MODE_STATE);
		// Enter on the hard mode page flips the counter between 0 and 1: from 0 it becomes 1, and
		// a second Enter brings it back to 0.
		screen.handle(new IOHEvent(0, '\n'));
		assertEquals((before + 1) % 2, GlobalKeys.getCounterValue(HardModePageRenderer.HARD_MODE_STATE));
		screen.handle(new IOHEvent(0, '\n'));
		assertEquals(before, GlobalKeys.getCounterValue(HardModePageRenderer.HARD_MODE_STATE));
		screen.handle(new IOHEvent(0, KeyEvent.VK_LEFT));
		assertEquals(0, screen.getReading().getPageIndex());
		screen.handle(new IOHEvent(0, KeyEvent.VK_ESCAPE));
		assertNull(screen.getReading(), "Escape closes the book");
	}
}
