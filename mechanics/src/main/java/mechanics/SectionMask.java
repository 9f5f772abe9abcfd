package mechanics;

/**
 * A set of world sections (caves, areas), as bits: things show and act only where their sections
 * overlap those the player is in.
 */
public class SectionMask {
	public final long bits;

	public SectionMask(long bits) {
		this.bits = bits;
	}

	/**
	 * Any shared bit counts; an empty mask (0) overlaps nothing, not even itself.
	 */
	public boolean overlaps(SectionMask other) {
		return (bits & other.bits) != 0;
	}
}
