package audio;

import util.V3D;

/** An observer that Audio.play tells about every sound played (Audio.drugs). */
public interface Drugs {
	/**
	 * Called for each sound played, with the parameters it plays with.
	 */
	public void soundPlaying(String name, V3D pos, double volume, V3D speed, double frequency, double referenceDistance,
			boolean sourceRelative);
}
