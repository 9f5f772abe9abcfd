/*
 * Holds a document's folder, name, logic, flags and pages, all set once by the constructor.
 */
package mechanics.books;

import java.io.File;

/** A document: its folder under res/books, its pages and how it behaves. */
public class Book {
	public final File folder;
	private final String name;
	public final BookLogic logic;
	public final boolean hideMissingPages;
	public final boolean generatePreviews;
	private final Page[] pages;

	public Book(File folder, String name, BookLogic logic, boolean hideMissingPages, boolean generatePreviews, Page[] pages) {
		this.folder = folder;
		this.name = name;
		this.logic = logic;
		this.hideMissingPages = hideMissingPages;
		this.generatePreviews = generatePreviews;
		// The array is stored as passed, so the caller's later changes to it show here.
		this.pages = pages;
	}

	public String getName() {
		return name;
	}

	public int size() {
		return pages.length;
	}

	/**
	 * The index must be from 0 to size() - 1, or an ArrayIndexOutOfBoundsException is thrown.
	 */
	public Page getPage(int index) {
		return pages[index];
	}

	@Override
	public String toString() {
		return name;
	}
}
