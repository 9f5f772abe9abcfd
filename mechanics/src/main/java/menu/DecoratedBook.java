package menu;

import com.jogamp.opengl.GL2;

import graphics.GFX;
import graphics.Tex;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import mechanics.books.Book;
import mechanics.books.BookCollection;
import mechanics.books.Page;

/**
 * A book open for reading: the page shown and the page images, loaded when first shown (until
 * then a book's preview stands in). With hideMissingPages, pages whose image file is missing are
 * passed over.
 */
public class DecoratedBook {
	public final Book book;
	/**
	 * -1 means no shown page. The constructor's turn(1) starts from -1, so it lands on the first
	 * shown page, or the index stays -1 when no page is shown.
	 */
	private int page = -1;
	private final HashMap<Integer, Tex> images = new HashMap<Integer, Tex>();

	public DecoratedBook(Book book) {
		this.book = book;
		turn(1);
	}

	public int getPageIndex() {
		return page;
	}

	public Page getPage() {
		return page < 0 ? null : book.getPage(page);
	}

	/**
	 * A page counts as shown unless hiding is on and its image file is missing. Pages without an
	 * image always count as shown.
	 */
	private boolean shown(int i) {
		Page p = book.getPage(i);
		return !book.hideMissingPages || p.getImage() == null || new File(book.folder, p.getImage()).exists();
	}

	/** Turns by the given number of shown pages, forward or back; false when there are no more. */
	public boolean turn(int direction) {
		// Only the sign of direction is used, so turn(3) moves one shown page forward, just as
		// turn(1) does.
		int step = Integer.signum(direction);
		for (int i = page + step; i >= 0 && i < book.size(); i += step) {
			if (shown(i)) {
				page = i;
				return true;
			}
		}
		return false;
	}

	private Tex image(Page p) {
		if (p.getImage() == null)
			return null;
		// Cached by the current page index. A failed read is stored as null, so the file is not
		// read again on every draw.
		if (!images.containsKey(page)) {
			Tex t = null;
			try {
				t = GFX.createTexture(book.getName() + "_" + p.getImage(), p.getPageRenderer().readImage(new File(book.folder, p.getImage())));
			} catch (IOException e) {
				System.err.println("Warning: Could not read page image " + p.getImage() + " of " + book + ": " + e.getMessage());
			}
			images.put(page, t);
		}
		return images.get(page);
	}

	/** Draws the current page as a square of the given size at (x, y). */
	public void render(GL2 gl, float x, float y, int size, boolean highlighted, long time, float interp) {
		Page p = getPage();
		if (p == null)
			return;
		Tex img = image(p);
		boolean loaded = img != null;
		// When the page image is missing or failed to load, the generated preview texture is drawn
		// in its place.
		if (!loaded && book.generatePreviews && p.getImage() != null)
			img = GFX.tex(BookCollection.getPagePreviewTextureName(book, p));
		gl.glPushMatrix();
		gl.glTranslatef(x, y, 0);
		p.getPageRenderer().renderPage(gl, book, p, img, 1, img != null, true, highlighted, size, size, time, interp);
		gl.glPopMatrix();
	}

	/** Frees the page images. */
	public void destroy() {
		// Failed reads are cached as null entries, so they are skipped here.
		for (Tex t : images.values())
			if (t != null)
				t.destroy();
		images.clear();
	}
}
