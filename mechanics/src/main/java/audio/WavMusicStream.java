/*
 * Reads a WAV file through Java Sound as a MusicStream, passing the file's own format and close
 * straight through.
 */
package audio;

import java.io.File;
import java.io.IOException;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

/** Music from a WAV file, through Java Sound's reader. */
public class WavMusicStream implements MusicStream {
	private final AudioInputStream in;

	public WavMusicStream(File file) throws IOException, UnsupportedAudioFileException {
		in = AudioSystem.getAudioInputStream(file);
	}

	@Override
	public AudioFormat getFormat() {
		return in.getFormat();
	}

	@Override
	public int read(byte[] buffer, int offset, int length) throws IOException {
		// Rounds the request down to whole frames: with 4-byte frames, 1023 becomes 1020, and a
		// request shorter than one frame asks for 0 bytes.
		return in.read(buffer, offset, length - length % in.getFormat().getFrameSize());
	}

	@Override
	public void close() throws IOException {
		in.close();
	}
}
