package graphics;

import com.jogamp.opengl.GL2;

/**
 * A texture, or the frames of an animated one: the GL names per frame, the image size and the size
 * of the GL texture (larger when a power-of-two size was needed).
 */
public class Tex {
	public final String name;
	/** GL texture names, one per frame. */
	public final int[] tex;
	/**
	 * The GL target every frame is enabled, bound and disabled on, so all frames share one target.
	 */
	public final int target;
	public final int width, height, depth;
	public final int texWidth, texHeight, texDepth;
	/** The number of frames. */
	public final int length;

	public Tex(String name, int[] tex, int target, int width, int height, int depth, int texWidth, int texHeight, int texDepth) {
		this.name = name;
		this.tex = tex;
		this.target = target;
		this.width = width;
		this.height = height;
		this.depth = depth;
		this.texWidth = texWidth;
		this.texHeight = texHeight;
		this.texDepth = texDepth;
		// The array is kept as given, not copied, and a null array throws here.
		this.length = tex.length;
	}

	/** Binds the first frame on the given texture unit and enables its target there. */
	public void enable(int unit) {
		enable(unit, 0);
	}

	/**
	 * frame must lie in 0 to length-1. The unit stays active afterwards, so disable() must run
	 * while it is still the active one.
	 */
	void enable(int unit, int frame) {
		GL2 gl = GFX.gl;
		gl.glActiveTexture(GL2.GL_TEXTURE0 + unit);
		gl.glEnable(target);
		gl.glBindTexture(target, tex[frame]);
	}

	/** Disables the target on the active unit and makes unit 0 active again. */
	public void disable() {
		GFX.gl.glDisable(target);
		GFX.gl.glActiveTexture(GL2.GL_TEXTURE0);
	}

	/** Deletes the GL textures, at the next GFX step on the GL thread. */
	public void destroy() {
		GFX.deleteLater(tex);
	}

	@Override
	public String toString() {
		return "Tex(" + name + ")";
	}
}
