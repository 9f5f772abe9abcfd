package audio;

import java.io.IOException;

import javax.sound.sampled.AudioFormat;

/**
 * Music decoded from a file as signed 16-bit little-endian (or unsigned 8-bit) PCM. Each
 * implementation has a public constructor taking the File, and is registered for its file
 * extensions with Audio.registerMusicType.
 */
public interface MusicStream {
	/**
	 * The format of the bytes that read returns.
	 */
	public AudioFormat getFormat();

	/** Like InputStream.read: the number of bytes read, or -1 at the end. */
	public int read(byte[] buffer, int offset, int length) throws IOException;

	/**
	 * Closes the underlying file.
	 */
	public void close() throws IOException;
}
