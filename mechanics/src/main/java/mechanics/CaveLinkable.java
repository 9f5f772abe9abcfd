package mechanics;

/**
 * A linkable that links across caves (sections): its links are not followed when looking for link
 * loops.
 */
public interface CaveLinkable {
	/** One that decides for itself whether it is cave-linkable now. */
	public static interface MaybeCaveLinkable extends CaveLinkable {
		/**
		 * Asked each time it is needed, because the answer may change.
		 */
		public boolean isCaveLinkable();
	}

	/** One whose section keeps objects up to getSlack() outside its shape. */
	public static interface SlackedCaveLinkable extends CaveLinkable {
		/**
		 * Distance the section's shape extends its hold on objects.
		 */
		public double getSlack();

		public void setSlack(Double slack);
	}
}
