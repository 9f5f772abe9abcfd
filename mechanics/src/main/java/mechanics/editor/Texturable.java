package mechanics.editor;

import graphics.Tex;

/** A placeable drawn with textures in numbered slots, each at a sub-image. */
public interface Texturable extends Placeable {
	/**
	 * subImage picks which sub-image of the texture the slot shows.
	 */
	void setTexture(int slot, Tex texture, int subImage);

	Tex getTexture(int slot);

	int getSubImage(int slot);

	/**
	 * When true, the slot may hold a null texture.
	 */
	boolean allowTextureNull(int slot);

	String getTextureDescription(int slot);

	int getNumTextureSlots();

	/** A regular expression that the names of the textures offered match, or null for all. */
	String getTextureFilter();

	/** One whose textures play their sub-images at a speed. */
	public static interface TextureAnimatable extends Texturable {
		/**
		 * The speed at which the slot steps through its sub-images.
		 */
		void setImageSpeed(int slot, float imageSpeed);

		float getImageSpeed(int slot);
	}

	/** One whose textures repeat across it. */
	public static interface TextureRepeatable extends Texturable {
		/**
		 * How often the texture repeats across the object, horizontally and vertically.
		 */
		void setRepeat(int slot, float hRepeat, float vRepeat);

		float getHRepeat(int slot);

		float getVRepeat(int slot);
	}
}
