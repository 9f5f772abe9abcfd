package mechanics.books;

import util.Compass;

/** A page of a book: its paper, text, image and how they are placed, and who draws it. */
public class Page {
	/** Kinds of paper; offsets are in page units, 512 to the page height. */
	public static enum Type {
		PAPERCLIP(new float[] {0.1f, 0.1f, 0.15f, 1}, 48, 48);

		public final float[] textColor;
		/**
		 * Margins apply on both sides, so text spans 512 - 2 * offset, e.g. 416 units for 48.
		 */
		public final int txtXOffset, txtYOffset;

		Type(float[] textColor, int txtXOffset, int txtYOffset) {
			this.textColor = textColor;
			this.txtXOffset = txtXOffset;
			this.txtYOffset = txtYOffset;
		}
	}

	public final String bookName;
	public int index;
	public Type type;
	public Compass imageAlignment, textAlignment;
	public PageRenderer renderer;
	/**
	 * Multiplies the image's fit to the page; at 1 the image is as large as fits.
	 */
	public float scale;
	/**
	 * Starts empty; empty or null text draws nothing.
	 */
	public String text = "";
	/** The image file in the book's folder, or null. */
	public String image;
	public String key, aux;

	public Page(String bookName, int index, Type type, Compass imageAlignment, Compass textAlignment, PageRenderer renderer, float scale) {
		this.bookName = bookName;
		this.index = index;
		this.type = type;
		this.imageAlignment = imageAlignment;
		this.textAlignment = textAlignment;
		this.renderer = renderer;
		this.scale = scale;
	}

	public String getImage() {
		return image;
	}

	public PageRenderer getPageRenderer() {
		return renderer;
	}

	@Override
	public String toString() {
		return bookName + " page " + index;
	}
}
