package mechanics.editor;

import graphics.Model;

/**
 * A placeable that shows models from res/models in numbered slots, each with an MTL library that
 * the editor can exchange.
 */
public interface ModelExchangeable extends Placeable {
	/** A regular expression that the names of the models offered for the slots match. */
	String getModelFilter();

	int getNumModelSlots();

	String getModelName(int slot);

	String getMTL(int slot);

	String getModelDescription(int slot);

	/**
	 * Whether the slot may be left without a model.
	 */
	boolean allowModelNull(int slot);

	/** MTL libraries offered besides those that match a model's default, or null. */
	String[] getSpecialMTLs();

	Model getModel(int slot);

	/**
	 * Sets the slot's model and its MTL library in one call.
	 */
	void setModel(int slot, String model, String mtl);

	boolean isDestroyed();
}
