package util;

import java.util.Arrays;

/** A growable list of ints; data holds the values in its first length slots. */
public class IntList {
	public int[] data;
	public int length;

	public IntList(int capacity) {
		data = new int[Math.max(1, capacity)];
	}

	public void add(int v) {
		if (length == data.length)
			data = Arrays.copyOf(data, data.length * 2);
		data[length++] = v;
	}

	public int[] toArray() {
		return Arrays.copyOf(data, length);
	}
}
