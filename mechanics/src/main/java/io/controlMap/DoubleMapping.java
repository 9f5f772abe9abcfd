package io.controlMap;

/** A numeric control setting within [min, max] (set from the field's @Min and @Max). */
public class DoubleMapping extends Mapping {
	public double value;
	/**
	 * The value is not clamped to these bounds here.
	 */
	public double min = 0, max = 1;

	public DoubleMapping(double value) {
		this.value = value;
	}

	public DoubleMapping(String text) {
		this(Double.parseDouble(text.trim()));
	}

	/**
	 * Copies the value only, and min and max stay as they are.
	 */
	public void copyFrom(DoubleMapping src) {
		value = src.value;
	}

	@Override
	public String toString() {
		return String.valueOf(value);
	}
}
