package graphics;

import util.V3F;

/** A sprite (res/sprites): a texture with an origin, the pixel from its top left that drawTexture moves onto the anchor's point. */
public class AtlasSprite extends Tex {
	/**
	 * Set after construction. drawTexture subtracts it, times the scale, from the anchored corner,
	 * so origin (0, 0) leaves the image where the anchor puts it.
	 */
	public final V3F origin = new V3F();

	public AtlasSprite(String name, int[] tex, int target, int width, int height, int texWidth, int texHeight) {
		super(name, tex, target, width, height, 1, texWidth, texHeight, 1);
	}
}
