package graphics;

/** Graphics context: colour constants (RGBA). */
public class GFX {
	public static final float[] BLACK = {0, 0, 0, 1};
	public static final float[] WHITE = {1, 1, 1, 1};
	public static final float[] GRAY = {0.5f, 0.5f, 0.5f, 1};
	public static final float[] RED = {1, 0, 0, 1};
	public static final float[] MAGENTA = {1, 0, 1, 1};
}
