package settings;

/** Settings that can be saved to their file. */
public interface Writable
{
	public void save();
}
