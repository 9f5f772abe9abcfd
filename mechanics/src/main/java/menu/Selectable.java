package menu;

/**
 * An element of a menu screen at a place in 640x360 menu space, holding a thing. Screens override
 * the navigation (up, down, left, right give the element in that direction, or null), highlight,
 * and what pressing and releasing it does.
 */
public class Selectable<T> {
	public final T thing;
	/**
	 * Fixed at construction. Subclasses move an element by overriding x() or y().
	 */
	private final int x, y, width, height;

	public Selectable(T thing, int x, int y, int width, int height) {
		this.thing = thing;
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	public int x() {
		return x;
	}

	public int y() {
		return y;
	}

	public int width() {
		return width;
	}

	public int height() {
		return height;
	}

	public boolean contains(int px, int py) {
		// Uses the accessors so overridden positions count. The right and bottom edges are
		// excluded.
		return px >= x() && py >= y() && px < x() + width() && py < y() + height();
	}

	public Selectable<?> up() {
		return null;
	}

	public Selectable<?> down() {
		return null;
	}

	public Selectable<?> left() {
		return null;
	}

	public Selectable<?> right() {
		return null;
	}

	/** Makes this the highlighted element of its screen. */
	public void highlight() {
	}

	public void primaryPress(boolean mouse) {
	}

	/** Returns whether the release did something; false plays the invalid sound. */
	public boolean primaryRelease(boolean mouse, boolean isStillHighlighted) {
		return false;
	}

	public void secondaryPress(boolean mouse) {
	}

	public boolean secondaryRelease(boolean mouse, boolean isStillHighlighted) {
		return false;
	}

	/** Follows the pointer while the primary button holds this element. */
	public void primaryDrag() {
	}

	/**
	 * When false, primaryDrag is not expected to be called.
	 */
	public boolean isPrimaryDraggable() {
		return false;
	}
}
