package mechanics.books;

import com.jogamp.opengl.GL2;

import graphics.BufferedImageUtil;
import graphics.GFX;
import graphics.GLTextRenderer;
import graphics.Tex;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import menu.BooksScreen;
import menu.DecoratedBook;

import util.Compass;

/**
 * Draws pages (a layout's "renderer:" lines name subclasses); one shared instance per class. A
 * page is its paper, its image fitted into the page and anchored by its alignment, and its text in
 * a page space 512 units square. Subclasses may make a page do something when pressed.
 */
public class PageRenderer {
	/**
	 * RGBA paper colour, drawn under the image and text.
	 */
	private static final float[] PAPER = {0.93f, 0.91f, 0.84f, 1};

	/** The plain renderer. */
	public static PageRenderer instance() {
		try {
			return instance(PageRenderer.class);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	public static PageRenderer instance(Class<? extends PageRenderer> type) throws InstantiationException, IllegalAccessException {
		return SharedInstances.get(type);
	}

	/** The image of a page. */
	public BufferedImage readImage(File f) throws IOException {
		return BufferedImageUtil.read(f);
	}

	/**
	 * Draws the page into the rectangle (0, 0, w, h) of the current matrix: its paper when hasPage,
	 * its image when one is loaded (pageImage, at secondaryScale times the page's scale), then its
	 * text.
	 */
	public void renderPage(GL2 gl, Book book, Page page, Tex pageImage, float secondaryScale, boolean pageImageLoaded, boolean hasPage,
			boolean highlighted, int w, int h, long time, float interp) {
		if (hasPage) {
			// Paper goes first so the image and text drawn after it lie on top.
			gl.glColor4fv(PAPER, 0);
			GFX.drawRectangle(0, 0, w, h);
		}
		if (pageImage != null && pageImageLoaded) {
			applyPageImageColor(gl, page.type, highlighted, time, interp);
			drawPageImage(gl, page.type, pageImage, page.imageAlignment, page.scale, secondaryScale, highlighted, w, h, time, interp);
		}
		// Push and pop keep the page-space scale out of the caller's matrix.
		gl.glPushMatrix();
		// Maps the 512-unit page space onto w by h; e.g. w 256 gives half a pixel per unit.
		gl.glScalef(w / 512f, h / 512f, 1);
		drawPageText(gl, page.type, page.textAlignment, page.text);
		gl.glPopMatrix();
	}

	/** Whether pressing the page does something. */
	public boolean canExecute(Book book, Page page) {
		return false;
	}

	/** What pressing the page does. */
	public void execute(BooksScreen screen, DecoratedBook decoratedBook, Book book, Page page, boolean mouse) {
	}

	protected void applyPageImageColor(GL2 gl, Page.Type type, boolean highlighted, long time, float interp) {
		gl.glColor4f(1, 1, 1, 1);
	}

	/** The image, as large as fits the page times the scales, at the alignment's side of the page. */
	protected void drawPageImage(GL2 gl, Page.Type type, Tex pageImage, Compass imageAlignment, float primaryScale, float secondaryScale, boolean highlighted,
			int w, int h, long time, float interp) {
		// The smaller ratio keeps the aspect: a 1024x512 image on a 512x512 page gets fit 0.5 at
		// scale 1, drawn 512x256.
		float fit = Math.min((float) w / pageImage.width, (float) h / pageImage.height) * primaryScale;
		float iw = pageImage.width * fit, ih = pageImage.height * fit;
		// The leftover space (w - iw, h - ih) is split by the alignment's dx and dy.
		float x = (w - iw) * imageAlignment.dx, y = (h - ih) * imageAlignment.dy;
		// secondaryScale changes only the drawn size, not the placement computed above.
		GFX.drawTexture(pageImage, 0, x, y, 0, 3, fit * secondaryScale, fit * secondaryScale, 0);
	}

	/** The text in page space, within the paper's margins, at the alignment's side. */
	protected void drawPageText(GL2 gl, Page.Type type, Compass textAlignment, String text) {
		if (text == null || text.isEmpty())
			return;
		GLTextRenderer font = GFX.gfx.polyglott32;
		font.setColor(type.textColor);
		font.begin();
		// The anchor lies within the margins: margin 48 and dx 0.5 give x = 48 + 416 * 0.5 = 256.
		font.draw(text.split("\n"), type.txtXOffset + (512 - type.txtXOffset * 2) * textAlignment.dx,
				type.txtYOffset + (512 - type.txtYOffset * 2) * textAlignment.dy, textAlignment, 0.75f);
		font.end();
	}
}
