package audio;

/** Told the keys of the sounds that a folder load has made. */
public interface LoadDirListener {
	public void soundsLoaded(String[] keys);
}
