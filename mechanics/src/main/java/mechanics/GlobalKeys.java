package mechanics;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.TreeMap;

/** The story's global state: named counters and named sets of keys (such as the star stickers found). */
public class GlobalKeys {
	/**
	 * Both maps are guarded by the class lock, since every accessor is static synchronized, so
	 * calls from different threads never interleave.
	 */
	private static final HashMap<String, Integer> counters = new HashMap<String, Integer>();
	private static final HashMap<String, HashSet<String>> keySets = new HashMap<String, HashSet<String>>();

	/** A counter's value; 0 when it was never set. */
	public static synchronized int getCounterValue(String counter) {
		Integer v = counters.get(counter);
		return v == null ? 0 : v;
	}

	/**
	 * A counter set to 0 reads the same as one never set, but it still appears in getState().
	 */
	public static synchronized void setCounterValue(String counter, int value) {
		counters.put(counter, value);
	}

	/** The number of keys in a set; 0 for a set never made. */
	public static synchronized int getKeySetSize(String set) {
		HashSet<String> s = keySets.get(set);
		return s == null ? 0 : s.size();
	}

	/** Adds the key to the set, which is made when needed. */
	public static synchronized void addKey(String set, String key) {
		HashSet<String> s = keySets.get(set);
		if (s == null)
			keySets.put(set, s = new HashSet<String>());
		s.add(key);
	}

	public static synchronized boolean hasKey(String set, String key) {
		HashSet<String> s = keySets.get(set);
		return s != null && s.contains(key);
	}

	/**
	 * Afterwards hasKey is false and the size is 0 for every key of that set, as for a set never
	 * made.
	 */
	public static synchronized void removeKeySet(String set) {
		keySets.remove(set);
	}

	/** A copy of the global state now, for a save. */
	public static synchronized GlobalKeysState getState() {
		GlobalKeysState s = new GlobalKeysState();
		s.counters.putAll(counters);
		// Each set is copied, so later addKey calls do not change a state already taken for a
		// save.
		for (Map.Entry<String, HashSet<String>> e : keySets.entrySet())
			s.keySets.put(e.getKey(), new HashSet<String>(e.getValue()));
		return s;
	}

	/** Puts back the global state of a save. */
	public static synchronized void setState(GlobalKeysState s) {
		// Cleared first, so names absent from the save do not survive from the current state.
		counters.clear();
		counters.putAll(s.counters);
		keySets.clear();
		// Copies each set, so later play does not change the save object it came from.
		for (Map.Entry<String, HashSet<String>> e : s.keySets.entrySet())
			keySets.put(e.getKey(), new HashSet<String>(e.getValue()));
	}

	/** A copy of the global state, as saves keep it. */
	public static class GlobalKeysState {
		/**
		 * TreeMaps keep the names sorted, so toString lists them in a stable order.
		 */
		public TreeMap<String, Integer> counters = new TreeMap<String, Integer>();
		public TreeMap<String, HashSet<String>> keySets = new TreeMap<String, HashSet<String>>();

		@Override
		public boolean equals(Object o) {
			return o instanceof GlobalKeysState && counters.equals(((GlobalKeysState) o).counters)
					&& keySets.equals(((GlobalKeysState) o).keySets);
		}

		@Override
		public int hashCode() {
			return counters.hashCode() * 31 + keySets.hashCode();
		}

		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			for (Map.Entry<String, Integer> e : counters.entrySet())
				sb.append(e.getKey()).append(": ").append(e.getValue()).append('\n');
			// Sets are listed by their size only, not by their keys.
			for (Map.Entry<String, HashSet<String>> e : keySets.entrySet())
				sb.append(e.getKey()).append(": ").append(e.getValue().size()).append('\n');
			return sb.toString();
		}
	}
}
