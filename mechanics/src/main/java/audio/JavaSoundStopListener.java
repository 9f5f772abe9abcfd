package audio;

/** Told, on the mixer thread, when a Java Sound clip has played to its end. */
public interface JavaSoundStopListener {
	/**
	 * Runs inside JSAudioMixer.mix with the mixer's lock held, so it may call pollEvents.
	 */
	public void endOfClip(JSAudioMixer mixer, JSClip clip);
}
