/*
 * Flags for character traits, kept in a PonyQuirkSet; wrap() gives a new set holding just this
 * quirk.
 */
package mechanics;

public enum PonyQuirk {
	TINY, TALL,
	
	STIFF_TAIL,
	DERP,
	INORGANIC, JET_WINGS,
	
	CORRUPTION, ADDITIVE_BLENDING_ACCESSORY,
	NO_FOREPAW_ARMOR, NO_HINDPAW_ARMOR, NO_CHEST_ARMOR,
	DASH_RAINBOW, NOT_SELECTABLE;
	
	public PonyQuirkSet wrap() {
		PonyQuirkSet ret = new PonyQuirkSet();
		ret.add(this);
		return ret;
	}
}
