/*
 * Wraps OggInputStream as a MusicStream, passing reads and close straight through and describing
 * the output with a fixed AudioFormat.
 */
package audio;

import java.io.FileInputStream;
import java.io.File;
import java.io.IOException;

import javax.sound.sampled.AudioFormat;

/** Music from an Ogg Vorbis file, decoded by OggInputStream. */
public class OggMusicStream implements MusicStream {
	private final OggInputStream in;
	private final AudioFormat format;

	public OggMusicStream(File file) throws IOException {
		in = new OggInputStream(new FileInputStream(file));
		// Signed, little-endian and 16-bit, as OggInputStream writes it; any channel count other
		// than 2 is given as 1.
		format = new AudioFormat(in.getRate(), 16, in.getFormat() == 2 ? 2 : 1, true, false);
	}

	@Override
	public AudioFormat getFormat() {
		return format;
	}

	@Override
	public int read(byte[] buffer, int offset, int length) throws IOException {
		return in.read(buffer, offset, length);
	}

	@Override
	public void close() throws IOException {
		in.close();
	}
}
