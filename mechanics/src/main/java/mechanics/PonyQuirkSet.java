package mechanics;

import java.util.HashSet;

/** A mutable set of quirks. */
public class PonyQuirkSet extends HashSet<PonyQuirk> {
	private static final long serialVersionUID = 1L;

	/**
	 * Duplicates collapse into one, and no arguments give an empty set, as empty() does.
	 */
	public static PonyQuirkSet of(PonyQuirk... quirks) {
		PonyQuirkSet s = new PonyQuirkSet();
		for (PonyQuirk q : quirks)
			s.add(q);
		return s;
	}

	/** A new empty set each call. */
	public static PonyQuirkSet empty() {
		return new PonyQuirkSet();
	}
}
