package io.controlMap;

/** An on/off control setting. Written as true or false. */
public class BooleanMapping extends Mapping {
	public boolean value;

	public BooleanMapping(boolean value) {
		this.value = value;
	}

	/**
	 * After trimming, any text but "true" (in any case) reads as false.
	 */
	public BooleanMapping(String text) {
		this(Boolean.parseBoolean(text.trim()));
	}

	public void copyFrom(BooleanMapping src) {
		value = src.value;
	}

	@Override
	public String toString() {
		return String.valueOf(value);
	}
}
