package util;

import java.util.Arrays;

/** A growable list of floats; data holds the values in its first length slots. */
public class FloatList {
	public float[] data;
	public int length;

	public FloatList(int capacity) {
		data = new float[Math.max(1, capacity)];
	}

	public void add(float v) {
		if (length == data.length)
			data = Arrays.copyOf(data, data.length * 2);
		data[length++] = v;
	}

	public void add(float[] src, int offset, int count) {
		for (int i = 0; i < count; i++)
			add(src[offset + i]);
	}
}
