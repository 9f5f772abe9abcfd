package game;

/** A collectible blob; the game counts those collected. */
public class Blob {
	private static int blobCount = 0;

	public static int getBlobCount() {
		return blobCount;
	}
}
