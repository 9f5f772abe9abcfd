package util;

/** Anchors: dx and dy are the fraction of a width and height to the left of and above the anchored point. */
public enum Compass {
	NORTHWEST(0, 0), NORTH(0.5f, 0), NORTHEAST(1, 0),
	WEST(0, 0.5f), CENTER(0.5f, 0.5f), EAST(1, 0.5f),
	SOUTHWEST(0, 1), SOUTH(0.5f, 1), SOUTHEAST(1, 1);

	public final float dx, dy;

	Compass(float dx, float dy) {
		this.dx = dx;
		this.dy = dy;
	}
}
