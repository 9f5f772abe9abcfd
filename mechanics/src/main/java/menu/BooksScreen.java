/*
 * Works in two modes, chosen by whether reading is null. Without a book it is a plain
 * FixedNavigationScreen whose buttons, one per book from BookCollection, open a DecoratedBook.
 * With a book open, this class takes over input, rendering and the selectables list and passes
 * them to the DecoratedBook and the current page's PageRenderer. Closing a book destroys it, which
 * frees its page images.
 */
package menu;

import com.jogamp.opengl.GL2;

import graphics.GFX;

import io.IOH;
import io.IOHEvent;

import java.awt.Point;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import mechanics.books.Book;
import mechanics.books.BookCollection;
import mechanics.books.Page;

import util.Compass;

/**
 * The documents: a list of the books, and the book being read, a page at a time. Left and right
 * (keys, stick, hat, or a click beside the page) turn pages; Enter or a click on the page presses
 * it, for pages that do something; Escape closes the book, then the list.
 */
public class BooksScreen extends FixedNavigationScreen {
	/**
	 * The page's square in menu space. Clicks left of PAGE_X turn back, clicks at or right of
	 * PAGE_X + PAGE_SIZE turn forward, and the arrows and the page count are drawn around the
	 * square.
	 */
	private static final int PAGE_X = 176, PAGE_Y = 36, PAGE_SIZE = 288;

	private final ArrayList<Selectable<ButtonInfo>> books = new ArrayList<Selectable<ButtonInfo>>();
	private DecoratedBook reading;

	public BooksScreen(MenuMan menuMan) {
		super(menuMan, text(BooksScreen.class, "DocumentsTitle", "Documents"));
		buttonTop = 72;
		for (final Book b : BookCollection.getBooks())
			button(b.getName(), new MenuAction() {
				public void run(boolean mouse) {
					open(b);
				}
			}, -1);
		// Restores the remembered button, clamped to the last book: a preferred position of 5 with
		// 3 books highlights index 2.
		if (!books.isEmpty())
			highlight = books.get(Math.min(getPreferredY(), books.size() - 1));
	}

	@Override
	protected ArrayList<Selectable<ButtonInfo>> getAllButtons() {
		return books;
	}

	public void open(Book b) {
		reading = new DecoratedBook(b);
	}

	public DecoratedBook getReading() {
		return reading;
	}

	@Override
	protected void handleWithoutConfiguration(IOHEvent e) {
		if (reading == null) {
			super.handleWithoutConfiguration(e);
			return;
		}
		// Event types 0 and 2 are read as key and mouse presses. Types 10 and 8 turn pages on
		// their own, and type 4 turns only when it matches a move control.
		boolean key = e.eventType == 0, mouse = e.eventType == 2;
		Point p = mouse ? menuMan.windowToMenuSpace(IOH.mouseX(), IOH.mouseY()) : null;
		if (isEscape(e)) {
			MenuMan.playBack();
			reading.destroy();
			// Frees the page textures before the book is dropped; the next event goes to the book
			// list again.
			reading = null;
		} else if ((key && e.code == KeyEvent.VK_LEFT) || e.eventType == 10 || (e.eventType == 4 && IOH.controls.moveLeft.matches(e))
				|| (mouse && e.code == MouseEvent.BUTTON1 && p.x < PAGE_X)) {
			turn(-1);
		} else if ((key && e.code == KeyEvent.VK_RIGHT) || e.eventType == 8 || (e.eventType == 4 && IOH.controls.moveRight.matches(e))
				|| (mouse && e.code == MouseEvent.BUTTON1 && p.x >= PAGE_X + PAGE_SIZE)) {
			turn(1);
		} else if (isEnter(e, true) || (mouse && e.code == MouseEvent.BUTTON1)) {
			Page page = reading.getPage();
			if (page != null && page.getPageRenderer().canExecute(reading.book, page))
				page.getPageRenderer().execute(this, reading, reading.book, page, mouse);
			else
				MenuMan.playInvalid();
		}
	}

	private void turn(int direction) {
		if (reading.turn(direction))
			MenuMan.playTraverse();
		else
			MenuMan.playInvalid();
	}

	@Override
	protected void escape(boolean mouse) {
		MenuMan.playBack();
		MenuScreen<?> root = menuMan.createRootMenu();
		if (root instanceof BooksScreen) // Opened by the documents control: back to play
			menuMan.goBack(null);
		else
			menuMan.showMenu(root, mouse);
	}

	@Override
	public void putSelectables(ArrayList<Selectable<?>> selectables) {
		// While a book is open no buttons are offered, so the hidden list can't be hovered or
		// clicked.
		if (reading == null)
			super.putSelectables(selectables);
	}

	@Override
	public void render(GL2 gl, float interp) {
		if (reading != null) {
			reading.render(gl, PAGE_X, PAGE_Y, PAGE_SIZE, true, menuMan.getCurrentStep(), interp);
			GFX.gfx.polyglott32.setColor(1, 1, 1, 1);
			GFX.gfx.polyglott32.begin();
			GFX.gfx.polyglott32.draw("<", PAGE_X - 16, PAGE_Y + PAGE_SIZE / 2, Compass.CENTER, 1);
			GFX.gfx.polyglott32.draw(">", PAGE_X + PAGE_SIZE + 16, PAGE_Y + PAGE_SIZE / 2, Compass.CENTER, 1);
			// The page number is one-based, and book.size() also counts pages that turn() passes
			// over: index 0 of a 5-page book shows "1 / 5".
			GFX.gfx.polyglott32.draw((reading.getPageIndex() + 1) + " / " + reading.book.size(), MenuMan.WIDTH / 2, PAGE_Y + PAGE_SIZE + 4,
					Compass.NORTH, 0.5f);
			GFX.gfx.polyglott32.end();
			return;
		}
		super.render(gl, interp);
		if (books.isEmpty()) {
			GFX.gfx.polyglott32.begin();
			GFX.gfx.polyglott32.draw(text("NoDocuments", "No documents."), 64, 72, Compass.NORTHWEST, 0.66f);
			GFX.gfx.polyglott32.end();
		}
	}

	@Override
	public void destroy() {
		if (reading != null)
			reading.destroy();
	}
}
