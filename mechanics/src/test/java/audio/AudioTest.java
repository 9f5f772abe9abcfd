/*
 * Checks the audio system end to end. One test builds a sound and a music directory from generated
 * square-wave files plus an Ogg loop, plays them through Audio, and reads back the wave file the
 * output device wrote, locating each part by the loudness of 20 ms windows. The other drives the
 * Java Sound mixer into a proxy line that counts loud samples. The amplitudes lie far apart (beep
 * 3000, intro 4000, loop 16000), so each part can be told apart by its peak level alone.
 */
package audio;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.SourceDataLine;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import main.Main;
import util.IOrderHashSet;
import util.V3D;

/** OpenAL Soft writes what it plays to target/alsoft-out.wav here (ALSOFT_CONF, set by the build). */
public class AudioTest {
	/** A mono 16-bit square wave of the given amplitude. */
	static byte[] square(int amplitude, double seconds, int rate) {
		// n samples of 16-bit mono, two bytes each; at 0.3 s and 22050 Hz that is 6615 samples, or
		// 13230 bytes.
		int n = (int) (seconds * rate);
		ByteBuffer b = ByteBuffer.allocate(n * 2).order(ByteOrder.LITTLE_ENDIAN);
		// The sign flips every 25 samples, giving a 50-sample period, which at 22050 Hz is 441 Hz.
		for (int i = 0; i < n; i++)
			b.putShort((short) ((i / 25) % 2 == 0 ? amplitude : -amplitude));
		return b.array();
	}

	static void writeWav(File f, byte[] pcm, int rate) throws Exception {
		AudioFormat fmt = new AudioFormat(rate, 16, 1, true, false);
		// Signed little-endian 16-bit mono to match square; the frame count is the byte count
		// halved.
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm), fmt, pcm.length / 2), AudioFileFormat.Type.WAVE, f);
	}

	/** The largest absolute sample of each 20 ms window of the 16-bit wave file's data chunk. */
	static int[] peaks(File wav) throws Exception {
		ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(wav.toPath())).order(ByteOrder.LITTLE_ENDIAN);
		// Skips the 12-byte RIFF header and walks the chunks; rate and channels stay 0 until the
		// fmt chunk has been seen.
		int pos = 12, rate = 0, channels = 0;
		while (pos + 8 <= b.limit()) {
			String id = new String(b.array(), pos, 4, "US-ASCII");
			int size = b.getInt(pos + 4);
			if (id.equals("fmt ")) {
				// In fmt, the channel count lies 2 bytes into the body and the sample rate 4 bytes
				// in, at chunk offsets 10 and 12.
				channels = b.getShort(pos + 10);
				rate = b.getInt(pos + 12);
			} else if (id.equals("data")) {
				// The declared data size is clamped to the bytes actually present in the file
				// before it is turned into frames.
				int frames = Math.min(size, b.limit() - pos - 8) / (2 * channels);
				// A 20 ms window, which is 441 frames at 22050 Hz.
				int window = rate / 50;
				int[] peaks = new int[frames / window];
				// Only the first channel of each frame is read, and a trailing partial window is
				// dropped, since peaks has frames / window entries.
				for (int f = 0; f < peaks.length * window; f++)
					peaks[f / window] = Math.max(peaks[f / window], Math.abs(b.getShort(pos + 8 + f * 2 * channels)));
				return peaks;
			}
			// Chunks are padded to an even length, so an odd size skips one extra byte.
			pos += 8 + size + (size & 1);
		}
		throw new AssertionError("No data in " + wav);
	}

	@Test
	public void soundsAndMusicReachTheOutput(@TempDir Path dir) throws Exception {
		File sounds = dir.resolve("sounds").toFile(), music = dir.resolve("music").toFile();
		sounds.mkdirs();
		music.mkdirs();
		writeWav(new File(sounds, "beep_highP.wav"), square(3000, 0.3, 22050), 22050);
		writeWav(new File(music, "intro.wav"), square(4000, 0.4, 22050), 22050);
		// loop.ogg: the same square wave at 16000, encoded as Ogg Vorbis.
		Files.copy(new File("src/test/resources/loop.ogg").toPath(), new File(music, "loop.ogg").toPath());
		Main.args = new IOrderHashSet<String>();
		File out = new File("target/alsoft-out.wav");
		// Removed first so that output left by an earlier run cannot pass the checks.
		out.delete();

		Audio.init(true, 22050, 6, 30, 31.25f, music);
		// A directory that does not exist is loaded as well, and the test expects this not to
		// fail.
		Audio.loadDirAsync(new File(dir.toFile(), "none"), null, 0);
		Audio.loadDirAsync(sounds, null, 0);
		Audio.waitForLoaderThreads();
		assertTrue(Audio.exists("beep"));
		assertEquals(300, Audio.lengthOf("beep"), 1);
		Audio.play("beep", null, 1.0, null, 1.0);
		// Waits past the 300 ms beep so that its windows end before the music starts in the
		// output.
		Thread.sleep(600);
		Audio.playMusic(1, 0, 1.0, "intro.wav", "loop");
		// 75 steps of about 33 ms each, roughly 2.5 s of music playback.
		for (int i = 0; i < 75; i++) {
			Audio.step();
			Thread.sleep(1000 / 30);
		}
		assertTrue(Audio.isMusicPlaying("intro.wav", "loop"));
		// Asking again for the music that is fading out to another keeps it and drops the other.
		Audio.playMusic(0, 30, 1.0, "intro.wav");
		Audio.playMusic(1, 30, 1.0, "intro.wav", "loop");
		assertFalse(Audio.isMusicPlaying("intro.wav"));
		assertTrue(Audio.isMusicPlaying("intro.wav", "loop"));
		Audio.dispose();

		int[] peaks = peaks(out);
		int beep = -1, intro = -1, loop = -1, loopWindows = 0;
		for (int i = 0; i < peaks.length; i++) {
			if (beep == -1 && peaks[i] > 500)
				beep = i;
			// The intro must come more than 20 windows (400 ms) after the beep's first loud
			// window, so the beep, whose peak of 3000 also lies between 1000 and 5000, is not
			// taken for the intro.
			if (intro == -1 && beep != -1 && i > beep + 20 && peaks[i] > 1000 && peaks[i] < 5000)
				intro = i;
			if (peaks[i] > 8000) {
				loop = loop == -1 ? i : loop;
				loopWindows++;
			}
		}
		assertTrue(beep >= 0, "the sound effect is heard");
		assertTrue(intro > beep && loop > intro, "the intro plays before the loop: " + intro + ", " + loop);
		// 40 windows is 800 ms of output at the loop's level.
		assertTrue(loopWindows > 40, "the loop part plays more than twice its length: " + loopWindows + " windows");
	}

	@Test
	public void javaSoundMixerMixesAClip() throws Exception {
		final ByteBuffer written = ByteBuffer.allocate(1 << 20).order(ByteOrder.LITTLE_ENDIAN);
		final AtomicInteger loud = new AtomicInteger();
		final CountDownLatch heard = new CountDownLatch(1);
		// The proxy's write counts samples louder than 1000 and releases heard after more than 100
		// of them; every other method answers true, 0 or null according to its return type.
		SourceDataLine line = (SourceDataLine) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {SourceDataLine.class},
				(proxy, method, args) -> {
					if (method.getName().equals("write")) {
						byte[] b = (byte[]) args[0];
						// args[2] is the length passed to write; samples are decoded little-endian
						// from the start of the array.
						for (int i = 0; i + 1 < (Integer) args[2]; i += 2) {
							short s = (short) ((b[i] & 0xff) | (b[i + 1] << 8));
							if (Math.abs(s) > 1000 && loud.incrementAndGet() > 100)
								heard.countDown();
						}
						// The short pause paces the mixer thread, and returning the length reports
						// every byte as written.
						Thread.sleep(5);
						return args[2];
					}
					return method.getReturnType() == boolean.class ? Boolean.TRUE : method.getReturnType() == int.class ? 0 : null;
				});
		Audio.setConstants(30, 31.25f, null);
		JSAudioMixer mixer = new JSAudioMixer(null, line, 22050, 6);
		JSClip clip = new JSClip("beep", Audio.TYPE_SFX, 0, square(8000, 0.5, 22050), 22050, 16, 1, mixer);
		final CountDownLatch ended = new CountDownLatch(1);
		clip.setStopListener((m, c) -> ended.countDown());
		clip.setPosition(null, 1.0);
		clip.play();
		assertTrue(heard.await(5, TimeUnit.SECONDS), "the clip is mixed into the line");
		assertTrue(ended.await(5, TimeUnit.SECONDS), "the end of the clip is told");
		// State 0 is what the test expects once the stop listener has told the clip's end.
		assertEquals(0, clip.getState());

		// A far source is quieter than one at the listener.
		JSClip far = new JSClip("far", Audio.TYPE_SFX, 0, square(8000, 0.2, 22050), 22050, 16, 1, mixer);
		// Ten reference distances along x.
		far.setPosition(new V3D(Audio.DEFAULT_REFERENCE_DISTANCE * 10, 0, 0), 1.0);
		Thread.sleep(300); // what the mixer had already mixed of the first clip is written by now
		loud.set(0);
		far.play();
		Thread.sleep(300);
		// Unattenuated, nearly all 4410 samples of the 0.2 s clip at 8000 would exceed 1000; here
		// fewer than 50 may.
		assertTrue(loud.get() < 50, "attenuated: " + loud.get());
	}
}
