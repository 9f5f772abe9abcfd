/*
 * Gives the rest of the program one static entry point to a single sound backend held in instance.
 * That backend is an ALAudio or a JSAudio, chosen by init, which must run before the static
 * methods that go through instance. Clips are loaded by name, from files or whole directories,
 * optionally on background threads. They are then played, looped, moved and stopped by that name,
 * while attenuation, pan and Doppler helpers work from the stored camera state. Streamed music is
 * tracked as a current and a queued MusicState under musicLock. playMusic queues the next track
 * while the current one fades, step advances the current one, and musicHasStopped promotes the
 * queued track once playback ends.
 */
package audio;

import com.jogamp.openal.ALException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

import util.Pair;
import util.V3D;

/**
 * Subclasses supply the clip storage and the sound output; the static methods here forward to
 * whichever subclass init stored in instance.
 */
public abstract class Audio {

	public static Audio	instance;

	/**
	 * Indexes into globalFrequency and globalVolume, and TYPE_COUNT sizes those arrays; load picks
	 * TYPE_NOFX for keys ending in "_nofx" and TYPE_SFX otherwise.
	 */
	public static final int	TYPE_SFX		= 0, TYPE_NOFX = 1, TYPE_MUSIC = 2, TYPE_COUNT = 3;

	/**
	 * Bit flags combined with |; load ORs in the priority flags when the file name carries a
	 * matching suffix.
	 */
	public static final int	FLAG_NONE		= 0, FLAG_EXPOSE_ARRAY = 1, FLAG_HIGH_PRIORITY = 2,
							FLAG_LOW_PRIORITY = 4, FLAG_CLONE = 8;

	public static File		MUSIC_DIRECTORY;

	/**
	 * Every type starts with a multiplier of 1.0, so nothing is scaled until setGlobalFrequency or
	 * setGlobalVolume is called.
	 */
	public Audio() {
		Arrays.fill(this.globalFrequency, 1.0f);
		Arrays.fill(this.globalVolume, 1.0f);
	}

	/**
	 * When set, play reports every sound to it before the clip is looked up; loop and update do
	 * not report.
	 */
	public static Drugs		drugs		= null;

	/**
	 * Simulation steps per second; SPEED_OF_SOUND is given in units of oneMeter
	 * per step.
	 */
	public static int		SPS;
	/**
	 * Derived in setConstants; units per step, matching the per-step speeds passed to getDoppler.
	 */
	public static float		SPEED_OF_SOUND;
	public static float		DEFAULT_REFERENCE_DISTANCE;
	/**
	 * Listener state written by setCameraOrientation and read by the attenuation, pan and Doppler
	 * helpers.
	 */
	protected V3D			camPos		= new V3D();
	protected V3D			camForward	= new V3D();
	protected V3D			camRight	= new V3D();
	protected V3D			camUp		= new V3D();
	protected V3D			camSpeed	= new V3D();

	/**
	 * One entry per TYPE_* value, changed only through the setters below.
	 */
	protected final float[] globalFrequency	= new float[TYPE_COUNT];
	protected final float[] globalVolume	= new float[TYPE_COUNT];

	/**
	 * Constants are stored before the backend is built, so they are already in place when it is
	 * constructed.
	 */
	public static void init(boolean openAL, int frameRate, int audioBuffer, int stepsPerSecond, float oneMeter,
			File musicDirectory) throws ALException {
		Audio.setConstants(stepsPerSecond, oneMeter, musicDirectory);
		if (openAL) {
			Audio.instance = new ALAudio();
		} else {
			Audio.instance = new JSAudio(frameRate, audioBuffer);
		}
	}

	public abstract Clip[] pauseAll();

	public abstract void stopAll();

	public static void setConstants(int stepsPerSecond, float oneMeter, File musicDirectory) {
		Audio.SPS = stepsPerSecond;
		// With oneMeter 32 and 60 steps per second, this is 343.29 * 32 / 60 = 183.088 units per
		// step.
		Audio.SPEED_OF_SOUND = 343.29f * oneMeter / Audio.SPS;
		Audio.MUSIC_DIRECTORY = musicDirectory;
		// Sounds keep full volume out to 24 meters, which is 768 units when oneMeter is 32.
		Audio.DEFAULT_REFERENCE_DISTANCE = 24 * oneMeter;
		// Lets a backend that already exists pick up changed constants.
		if (Audio.instance != null) {
			Audio.instance.applyConstants();
		}
	}

	public static Clip getClip(String name) {
		return Audio.instance.getSoundClip(name);
	}

	abstract Clip getSoundClip(String name);

	/**
	 * The shorter overloads fill in DEFAULT_REFERENCE_DISTANCE, and they make the sound
	 * source-relative exactly when pos is null.
	 */
	public static void play(String name, V3D pos, double volume, V3D speed, double frequency) {
		Audio.play(name, pos, volume, speed, frequency, Audio.DEFAULT_REFERENCE_DISTANCE);
	}

	public static void play(String name, V3D pos, double volume, V3D speed, double frequency, double referenceDistance) {
		Audio.play(name, pos, volume, speed, frequency, referenceDistance, pos == null);
	}

	/**
	 * Position, speed and the looping flag are all reset before play, so a clip reused from an
	 * earlier loop call plays once.
	 */
	public static void play(String name, V3D pos, double volume, V3D speed, double frequency, double referenceDistance,
			boolean sourceRelative) {
		if (Audio.drugs != null) {
			Audio.drugs.soundPlaying(name, pos, volume, speed, frequency, referenceDistance, sourceRelative);
		}
		Clip c = Audio.instance.getSoundClip(name);
		c.setPosition(pos, volume, referenceDistance, sourceRelative);
		c.setSpeed(speed, frequency);
		c.setLooping(false);
		c.play();
	}

	public static void loop(String name, V3D pos, double volume, V3D speed, double frequency) {
		Audio.loop(name, pos, volume, speed, frequency, Audio.DEFAULT_REFERENCE_DISTANCE);
	}

	public static void loop(String name, V3D pos, double volume, V3D speed, double frequency, double referenceDistance) {
		Audio.loop(name, pos, volume, speed, frequency, referenceDistance, pos == null);
	}

	/**
	 * Same steps as play, but looping is switched on and drugs is not notified.
	 */
	public static void loop(String name, V3D pos, double volume, V3D speed, double frequency,
			double referenceDistance, boolean sourceRelative) {
		Clip c = Audio.instance.getSoundClip(name);
		c.setPosition(pos, volume, referenceDistance, sourceRelative);
		c.setSpeed(speed, frequency);
		c.setLooping(true);
		c.play();
	}

	public static void stop(String name) {
		Audio.instance.getSoundClip(name).stop();
	}

	public static void update(String name, V3D pos, double vol, V3D speed, double freq) {
		Audio.update(name, pos, vol, speed, freq, Audio.DEFAULT_REFERENCE_DISTANCE);
	}

	public static void update(String name, V3D pos, double vol, V3D speed, double freq, double referenceDistance) {
		Audio.update(name, pos, vol, speed, freq, referenceDistance, pos == null);
	}

	/**
	 * Changes position and speed of a clip that may be sounding, without starting or restarting
	 * it.
	 */
	public static void update(String name, V3D pos, double vol, V3D speed, double freq, double referenceDistance,
			boolean sourceRelative) {
		Clip c = Audio.instance.getSoundClip(name);
		c.setPosition(pos, vol, referenceDistance, sourceRelative);
		c.setSpeed(speed, freq);
	}

	public static void position(String name, V3D pos, double vol) {
		Audio.position(name, pos, vol, Audio.DEFAULT_REFERENCE_DISTANCE);
	}

	public static void position(String name, V3D pos, double vol, double referenceDistance) {
		Audio.position(name, pos, vol, referenceDistance, pos == null);
	}

	public static void position(String name, V3D pos, double vol, double referenceDistance, boolean sourceRelative) {
		Audio.instance.getSoundClip(name).setPosition(pos, vol, referenceDistance, sourceRelative);
	}

	public static void speed(String name, V3D speed, double freq) {
		Audio.instance.getSoundClip(name).setSpeed(speed, freq);
	}

	/**
	 * True exactly when the backend returns a clip for the name.
	 */
	public static boolean exists(String name) {
		if (Audio.instance.getSoundClip(name) != null) return true;
		return false;
	}

	/**
	 * Blocks until the named clip exists or no loader threads remain, so a clip still loading in
	 * the background is not reported missing.
	 */
	public static boolean exists(String name, boolean waitForLoaderThreads) {
		Audio.waitForLoaderThreads(name);
		return Audio.exists(name);
	}

	public static float lengthOf(String name) {
		return Audio.instance.getSoundClip(name).getMillisecondLength();
	}

	public static void delete(String name) {
		Audio.instance.deleteSound(name);
	}

	abstract void deleteSound(String name);

	/**
	 * Guards currentMusic and nextMusic; every read or write of them in this class happens inside
	 * it.
	 */
	protected static final Object	musicLock	= new Object();
	/**
	 * currentMusic is the track being stepped; nextMusic waits until the current one reports
	 * through musicHasStopped.
	 */
	protected static MusicState		currentMusic	= null, nextMusic = null;

	/**
	 * Dropping the queued track means nothing follows once the fade ends, and a track already
	 * stopping is left alone so its fade is not restarted.
	 */
	public static void stopMusic(int fadeoutSteps) {
		synchronized (Audio.musicLock) {
			if (Audio.currentMusic != null) {
				Audio.nextMusic = null;
				if (!Audio.currentMusic.isStopping) {
					Audio.currentMusic.stop(fadeoutSteps);
				}
			}
		}
	}

	/**
	 * Queued music counts as playing, while current music that is fading out does not; the
	 * caller's array is cloned so the name correction does not alter it.
	 */
	public static boolean isMusicPlaying(String... sequence) {
		// Names are matched as playMusic stores them, with ".ogg" added where only that file exists.
		sequence = sequence.clone();
		for (int i = 0; i < sequence.length; i++) {
			if (!new File(Audio.MUSIC_DIRECTORY, sequence[i]).exists()
					&& new File(Audio.MUSIC_DIRECTORY, sequence[i] + ".ogg").exists()) {
				sequence[i] += ".ogg";
			}
		}
		synchronized (Audio.musicLock) {
			if (Audio.nextMusic != null) {
				if (Audio.nextMusic.matches(sequence)) return true;
			}
			if (Audio.currentMusic == null || Audio.currentMusic.isStopping) return false;
			return Audio.currentMusic.matches(sequence);
		}
	}

	/**
	 * Also true while the current track is fading out or paused, since only a null current counts
	 * as silence.
	 */
	public static boolean isMusicPlaying() {
		synchronized (Audio.musicLock) {
			return Audio.currentMusic != null;
		}
	}

	/**
	 * The fade goes to the queued track when there is one, because that is the music that will be
	 * heard next.
	 */
	public static void fadeMusic(double targetVolume, int fadeSteps) {
		synchronized (Audio.musicLock) {
			if (Audio.nextMusic != null) {
				Audio.nextMusic.fadeVolume(targetVolume, fadeSteps);
			} else if (Audio.currentMusic != null) {
				Audio.currentMusic.fadeVolume(targetVolume, fadeSteps);
			}
		}
	}

	public static void fadeMusicFrequency(double targetFrequency, int fadeSteps) {
		synchronized (Audio.musicLock) {
			if (Audio.nextMusic != null) {
				Audio.nextMusic.fadeFrequency(targetFrequency, fadeSteps);
			} else if (Audio.currentMusic != null) {
				Audio.currentMusic.fadeFrequency(targetFrequency, fadeSteps);
			}
		}
	}

	public static void playMusic(int loopIndex, int fadeoutSteps, double volume, String... sequence) {
		Audio.playMusic(loopIndex, fadeoutSteps, volume, 1.0, sequence);
	}

	/**
	 * Each name is checked against MUSIC_DIRECTORY, and ".ogg" is appended in the caller's array
	 * when only that file exists. If neither file exists, it returns with no music state changed.
	 * Asking for the sequence already current cancels its fade-out and any queued track, and only
	 * fades to the new volume and frequency. Otherwise a new track replaces any queued one, and
	 * the current track, if any, is faded out over fadeoutSteps.
	 */
	public static void playMusic(int loopIndex, int fadeoutSteps, double volume, double frequency, String... sequence) {
		synchronized (Audio.musicLock) {
			for (int i = 0; i < sequence.length; i++) {
				if (!new File(Audio.MUSIC_DIRECTORY, sequence[i]).exists()) {
					System.err.println(
							"Warning: Trying to play music: " + sequence[i] + ", but the file does not exist.");
					if (!new File(Audio.MUSIC_DIRECTORY, sequence[i] + ".ogg").exists()) {
						return;
					}
					sequence[i] += ".ogg";
					System.err.println("Corrected to: " + sequence[i]);
				}
			}
			if ((Audio.currentMusic != null) && (Audio.currentMusic.matches(sequence))) {
				if (Audio.currentMusic.isPaused) {
					System.err.println("Warning: Attempting to play (the same) music while currentMusic is paused.");
				}
				if (Audio.currentMusic.isStopping) {
					Audio.currentMusic.unstop();
					Audio.nextMusic = null;
				}
				System.out.println("Info: Music " + Arrays.toString(sequence)
						+ " is already playing, fading to requested parameters.");
				Audio.currentMusic.fadeVolume(volume, fadeoutSteps);
				Audio.currentMusic.fadeFrequency(frequency, fadeoutSteps);
				return;
			}
			MusicState newMusic = MusicState.newMusicState(Audio.instance, sequence, loopIndex, volume, frequency);
			if (Audio.currentMusic != null) {
				if (Audio.currentMusic.isPaused) {
					System.err.println("Warning: Attempting to play music while currentMusic is paused.");
				}
				Audio.nextMusic = newMusic;
				if (!Audio.currentMusic.isStopping) {
					Audio.currentMusic.stop(fadeoutSteps);
				}
			} else {
				Audio.currentMusic = newMusic;
				newMusic.startPlayback();
			}
		}
	}

	/**
	 * Number of async directory loads still running; the object is also the monitor that waiters
	 * block on.
	 */
	private static AtomicInteger	numLoaderThreads	= new AtomicInteger(0);

	public static int getNumLoaderThreads() {
		return Audio.numLoaderThreads.get();
	}

	/**
	 * Returns as soon as every named clip exists, or when no loader threads remain; with an empty
	 * clips array it returns at once. The count is checked again inside the monitor, so a
	 * notifyAll sent between the loop test and wait is not missed.
	 */
	public static void waitForLoaderThreads(String... clips) {
		boolean waiting = false;
		while (Audio.numLoaderThreads.get() > 0) {
			boolean ok = true;
			for (int i = 0; i < clips.length; i++) {
				if (!Audio.exists(clips[i])) {
					ok = false;
				}
			}
			if (ok) break;

			if (!waiting) {
				System.out.print("Audio: Waiting for audio clips to load... ");
				waiting = true;
			}
			synchronized (Audio.numLoaderThreads) {
				if (Audio.numLoaderThreads.get() == 0) break;
				try {
					Audio.numLoaderThreads.wait();
				} catch (InterruptedException e) {
					System.err.println("Unexpected interrupt in audio system");
					e.printStackTrace();
				}
			}
		}
		if (waiting) System.out.println("All audio clips loaded, continuing. ");
	}

	/**
	 * Waits until every async loader has finished, whatever clips they are loading.
	 */
	public static void waitForLoaderThreads() {
		while (Audio.numLoaderThreads.get() > 0) {
			synchronized (Audio.numLoaderThreads) {
				if (Audio.numLoaderThreads.get() == 0) break;
				try {
					Audio.numLoaderThreads.wait();
				} catch (InterruptedException e) {
					System.err.println("Unexpected interrupt in audio system");
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * The counter is raised only for a directory, whose thread lowers it again when done.
	 */
	public static void loadDirAsync(File dir, LoadDirListener listener, int flags) {
		// The counter goes up before the thread starts, so a waiter cannot see zero while this
		// directory is still pending.
		if (dir.isDirectory()) {
			int numLoaders = Audio.numLoaderThreads.incrementAndGet();
			System.out.println("Load sound dir asynchronous: " + dir + " ... # loader threads is now: " + numLoaders + "... ");
			Thread t = new Thread("Async-Audio-Loader") {
				@Override
				public void run() {
					String[] sounds = Audio.loadDir(dir, flags);
					if (listener != null) {
						listener.soundsLoaded(sounds);
					}
					// The count drops only after the listener has run, so waiters wake after the
					// loaded names have been handed on.
					int numLoaders = Audio.numLoaderThreads.decrementAndGet();
					System.out.println("Sound dir loading complete: " + dir + " # loader threads is now: " + numLoaders);
					synchronized (Audio.numLoaderThreads) {
						Audio.numLoaderThreads.notifyAll();
					}
				}
			};
			t.start();
		} else {
			System.err.println(dir + " is not a directory!");
		}
	}

	/**
	 * Recurses into subdirectories and loads only files ending in .ogg or .wav, in any case,
	 * returning their keys. A key is added even when decoding failed, and a file named just ".ogg"
	 * adds null. A path that is not a directory yields an empty array.
	 */
	public static String[] loadDir(File dir, int flags) {
		System.out.print("Load sound dir: " + dir + " ... ");
		if (dir.isDirectory()) {
			ArrayList<String> keys = new ArrayList<String>();
			for (File file : dir.listFiles()) {
				if (file.isDirectory()) {
					keys.addAll(Arrays.asList(Audio.loadDir(file, flags)));
				} else {
					if (file.getName().toLowerCase().endsWith(".ogg")
							|| file.getName().toLowerCase().endsWith(".wav")) {
						System.out.print(file + " ");
						keys.add(Audio.load(dir, file.getName(), flags));
					}
				}
			}
			System.out.println("... done.");
			String[] result = new String[keys.size()];
			keys.toArray(result);
			return result;
		} else {
			System.err.println(dir + " is not a directory!");
		}
		return new String[0];
	}

	/**
	 * The key is the name up to its last dot, with suffixes stripped in a fixed order: _nofx, then
	 * _lowP, then _highP. For example, "engine_highP_nofx.ogg" gives key "engine" with TYPE_NOFX
	 * and FLAG_HIGH_PRIORITY. "engine_nofx_highP.ogg" instead gives "engine_nofx" as a TYPE_SFX
	 * clip. flags is a local copy, so the ORed bits do not reach the caller.
	 */
	public static String load(File dir, String name, int flags) {
		int type = TYPE_SFX;
		int pos = name.length() - 1;
		while ((name.charAt(pos) != '.') && (pos > 0)) {
			pos--;
		}
		// Reached when no dot follows the first character, for example "music" or ".ogg", and no
		// key can be formed.
		if (pos == 0) return null;
		String key = name.substring(0, pos);
		String format = name.substring(pos + 1, name.length());
		if (key.endsWith("_nofx")) {
			key = key.substring(0, key.length() - 5);
			type = TYPE_NOFX;
		}
		if (key.endsWith("_lowP")) {
			key = key.substring(0, key.length() - 5);
			flags |= FLAG_LOW_PRIORITY;
		}
		if (key.endsWith("_highP")) {
			key = key.substring(0, key.length() - 6);
			flags |= FLAG_HIGH_PRIORITY;
		}
		// The first clip loaded under a key wins; a later file mapping to the same key is not
		// read.
		if (Audio.exists(key)) {
			System.err.print("Warning: Sound " + name + " already loaded ");
			return key;
		}
		File f = new File(dir, name);
		Pair<byte[], PCMFormat> clip;
		// Any extension other than ogg goes through AudioSystem; on failure the error is printed
		// and the key is still returned without a clip.
		try {
			if (format.toLowerCase().equals("ogg")) {
				clip = Audio.readOggFile(f);
			} else {
				clip = Audio.readWaveFile(f);
			}
			Audio.instance.createClip(clip.a, clip.b, key, type, flags);
		} catch (FileNotFoundException e) {
			System.err.println("Missing audio file: " + f);
			e.printStackTrace();
		} catch (Exception e) {
			System.err.println("Corrupt or invalid audio file: " + f);
			e.printStackTrace();
		}
		return key;
	}

	/**
	 * Unpacks the PCMFormat into the fields the abstract createClip takes.
	 */
	public Clip createClip(byte[] data, PCMFormat format, String name, int type, int flags) {
		return this.createClip(data, format.channels, format.bitsPerSample, format.sampleRate, name, type, flags);
	}

	/**
	 * Decodes the whole file into memory; a failure while closing is printed rather than thrown,
	 * so it cannot replace the result.
	 */
	public static Pair<byte[], PCMFormat> readWaveFile(File f) throws IOException, UnsupportedAudioFileException {
		AudioInputStream wavInput = null;
		try {
			wavInput = AudioSystem.getAudioInputStream(f);
			byte[] dataArray = Audio.toArray(wavInput);
			AudioFormat format = wavInput.getFormat();
			return new Pair<byte[], PCMFormat>(dataArray, new PCMFormat(format));
		} finally {
			if (wavInput != null) {
				try {
					wavInput.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

		}
	}

	/**
	 * A format value of 2 is read as stereo and anything else as mono, always at 16 bits. Until
	 * oggInput exists, the raw file stream is closed directly; after that, closing is left to
	 * oggInput.
	 */
	public static Pair<byte[], PCMFormat> readOggFile(File f) throws IOException {
		OggInputStream oggInput = null;
		FileInputStream fileInput = new FileInputStream(f);
		try {
			oggInput = new OggInputStream(fileInput);
			byte[] dataArray = Audio.toArray(oggInput);
			int fmt = oggInput.getFormat();
			int rate = oggInput.getRate();
			return new Pair<byte[], PCMFormat>(dataArray, new PCMFormat(rate, fmt == 2 ? 2 : 1, 16));
		} finally {
			if (oggInput != null) {
				try {
					oggInput.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				fileInput.close();
			}

		}
	}

	public abstract Clip createClip(byte[] data, int channels, int bitsPerSample, int sampleRate, String name, int type,
			int flags);

	/**
	 * Loaders are waited for first, so none is still creating clips when the backend is disposed;
	 * music is then stopped with zero fade steps.
	 */
	public static void dispose() {
		if (Audio.instance != null) {
			Audio.waitForLoaderThreads();
			Audio.stopMusic(0);
			Audio.instance.disposeAudio();
		}
	}

	protected abstract void disposeAudio();

	/**
	 * Music is advanced under musicLock before the backend's own per-step work runs.
	 */
	public static void step() {
		synchronized (Audio.musicLock) {
			if (Audio.currentMusic != null) {
				Audio.currentMusic.step();
			}
		}
		Audio.instance.stepImpl();
	}

	/**
	 * No-op by default; backends override it for per-step work.
	 */
	protected void stepImpl() {
	}

	/**
	 * The stopping track must be the current one, otherwise an IllegalStateException is thrown. A
	 * queued track becomes current and starts, and with none queued the music state becomes empty.
	 */
	static void musicHasStopped(MusicState musicState) {
		synchronized (Audio.musicLock) {
			if (musicState != Audio.currentMusic) {
				throw new IllegalStateException("Music that is not currently playing cannot stop playback!");
			}
			if (Audio.nextMusic != null) {
				Audio.currentMusic = Audio.nextMusic;
				Audio.currentMusic.startPlayback();
				Audio.nextMusic = null;
			} else {
				Audio.currentMusic = null;
			}
		}
	}

	/**
	 * Copies in 4096-byte chunks until read returns -1, into a buffer that starts at 256 KiB and
	 * grows as needed.
	 */
	public static byte[] toArray(InputStream pcmInput) throws IOException {

		ByteArrayOutputStream byteOut = new ByteArrayOutputStream(262144);
		byteOut.reset();
		byte[] copyBuffer = new byte[4096];

		boolean done = false;
		while (!done) {
			int bytesRead = pcmInput.read(copyBuffer, 0, copyBuffer.length);
			if (bytesRead == -1) {
				done = true;
				break;
			} else {
				byteOut.write(copyBuffer, 0, bytesRead);
			}
		}
		copyBuffer = null;
		byteOut.close();

		byte[] result = byteOut.toByteArray();

		return result;

	}

	public abstract void setReverb(float wetness, float decay);

	public static double getAttenuation(V3D pos) {
		return Audio.getAttenuation(pos, 1.0);
	}

	public static double getAttenuation(V3D pos, double volume) {
		return Audio.getAttenuation(pos, volume, Audio.instance.camPos, Audio.DEFAULT_REFERENCE_DISTANCE);
	}

	public static double getAttenuation(V3D pos, double volume, double referenceDistance) {
		return Audio.getAttenuation(pos, volume, Audio.instance.camPos, referenceDistance);
	}

	/**
	 * Passes the squared distance on, so no square root is taken.
	 */
	public static double getAttenuation(V3D pos, double volume, V3D camPos, double referenceDistance) {
		return Audio.getAttenuation(Math.pow(pos.p[0] - camPos.p[0], 2) + Math.pow(pos.p[1] - camPos.p[1], 2)
				+ Math.pow(pos.p[2] - camPos.p[2], 2), volume, referenceDistance);
	}

	/**
	 * With referenceDistance 24, a sound at distance 48 gives sqRef 576 and sqDist 2304, so the
	 * result is volume / 4; anything within 24 keeps the full volume.
	 */
	public static double getAttenuation(double sqDist, double volume, double referenceDistance) {
		// inverse-square falloff, full volume within the reference distance
		double sqRef = referenceDistance * referenceDistance;
		sqDist = Math.max(sqRef, sqDist);
		return volume / (sqDist / sqRef);
	}

	/**
	 * The camera-minus-source vector is divided by its length, but never by less than half the
	 * default reference distance, so close sources pan less. With the reference distance at 768, a
	 * source 100 units along camRight gives a factor of about 0.26 and a pan of about 0.195. At
	 * 1000 units the pan reaches 0.75.
	 */
	public static double getPan(V3D pos) {
		V3D diff = Audio.instance.camPos.clone().sub(pos);
		double ld = diff.len();
		diff.multiply(1 / Math.max(ld, Audio.DEFAULT_REFERENCE_DISTANCE / 2.0f));
		return Audio.getPan(diff, Audio.instance.camRight);
	}

	/**
	 * Scales the projection onto the listener's right axis by -0.75, so a source on the right
	 * gives a positive pan.
	 */
	public static double getPan(V3D sourceToListener, V3D camY) {
		return -0.75 * (sourceToListener.p[0] * camY.p[0] + sourceToListener.p[1] * camY.p[1]
				+ sourceToListener.p[2] * camY.p[2]);
	}

	/**
	 * Uses the unit direction from the clip to the camera, along with the stored camera speed and
	 * SPEED_OF_SOUND.
	 */
	public static double getDoppler(V3D clipPosition, V3D clipSpeed, double clipFrequency) {
		return Audio.getDoppler(Audio.instance.camPos.clone().sub(clipPosition).normalize(), Audio.instance.camSpeed,
				clipSpeed, Audio.SPEED_OF_SOUND, clipFrequency);
	}

	/**
	 * Both speeds are projected onto the source-to-listener direction and capped just below the
	 * speed of sound, so the divisor stays positive; the result never drops below 0.0001. With c =
	 * 183, a still listener and a source approaching at 18.3, this gives f * 183 / 164.7, about
	 * 1.11 f.
	 */
	public static double getDoppler(V3D sourceToListener, V3D cameraSpeed, V3D clipSpeed, double speedOfSound,
			double clipFrequency) {
		double vss = sourceToListener.p[0] * cameraSpeed.p[0] + sourceToListener.p[1] * cameraSpeed.p[1]
				+ sourceToListener.p[2] * cameraSpeed.p[2];
		double vls = sourceToListener.p[0] * clipSpeed.p[0] + sourceToListener.p[1] * clipSpeed.p[1]
				+ sourceToListener.p[2] * clipSpeed.p[2];
		vss = Math.min(vss, speedOfSound - 0.0001);
		vls = Math.min(vls, speedOfSound - 0.0001);
		return Math.max(0.0001, clipFrequency * (speedOfSound - vss) / (speedOfSound - vls));
	}

	/**
	 * The right axis is computed as up × forward rather than passed in, and applyCamera then hands
	 * the new state to the backend.
	 */
	public static void setCameraOrientation(V3D pos, V3D forward, V3D up, V3D speed) {
		Audio.instance.camPos.set(pos);
		Audio.instance.camForward.set(forward);
		Audio.instance.camUp.set(up);
		Audio.instance.camRight.setCross(up, forward);
		Audio.instance.camSpeed.set(speed);
		Audio.instance.applyCamera();
	}

	/**
	 * These getters return the stored vectors themselves, so changing one alters the camera state
	 * without calling applyCamera.
	 */
	public static V3D getCameraPosition() {
		return Audio.instance.camPos;
	}

	public static V3D getCameraSpeed() {
		return Audio.instance.camSpeed;
	}

	public static V3D getCameraForward() {
		return Audio.instance.camForward;
	}

	public static V3D getCameraRight() {
		return Audio.instance.camRight;
	}

	public static V3D getCameraUp() {
		return Audio.instance.camUp;
	}

	public void printCameraOrientation() {
		System.out.println("--Camera orientation--");
		System.out.println("camPos = " + this.camPos);
		System.out.println("camSpeed = " + this.camSpeed);
		System.out.println("camForward = " + this.camForward);
		System.out.println("camRight = " + this.camRight);
		System.out.println("camUp = " + this.camUp);
	}

	protected abstract void applyCamera();

	protected abstract void applyConstants();

	/**
	 * Non-positive values become 0.01, and the backend is told only when the stored value actually
	 * changes.
	 */
	public void setGlobalFrequency(int type, float f) {
		if (f <= 0.0f) {
			f = 0.01f;
		}
		if (f != this.globalFrequency[type]) {
			this.globalFrequency[type] = f;
			this.applyGlobalFrequency(type);
		}
	}

	protected abstract void applyGlobalFrequency(int type);

	public float getGlobalFrequency(int type) {
		return this.globalFrequency[type];
	}

	/**
	 * Unlike the frequency setter, no clamp is applied; the backend is told only on a change.
	 */
	public void setGlobalVolume(int type, float v) {
		if (v != this.globalVolume[type]) {
			this.globalVolume[type] = v;
			this.applyGlobalVolume(type);
		}
	}

	protected abstract void applyGlobalVolume(int type);

	public float getGlobalVolume(int type) {
		return this.globalVolume[type];
	}

	/**
	 * Values meant for playMusic's loopIndex argument.
	 */
	public static final int	LOOP_NONE	= -1, LOOP_LAST = -2, LOOP_ALL = 0;

	/**
	 * Maps a lower-case extension to its stream class; a later registration for the same extension
	 * replaces the earlier one.
	 */
	public static HashMap<String, Class<? extends MusicStream>>	musicTypes	= new HashMap<String, Class<? extends MusicStream>>();

	static {
		Audio.registerMusicType(OggMusicStream.class, "ogg");
		Audio.registerMusicType(WavMusicStream.class, "wav");
	}

	/**
	 * A class without a public File constructor is rejected before any extension is recorded, so
	 * getStreamFor can always look one up.
	 */
	public static void registerMusicType(Class<? extends MusicStream> streamerClass, String... fileExtensions)
			throws IllegalArgumentException {
		try {
			streamerClass.getConstructor(File.class);
		} catch (Exception e) {
			throw new IllegalArgumentException(
					"Could not find a constructor with a File argument for class: " + streamerClass, e);
		}
		for (String fe : fileExtensions) {
			Audio.musicTypes.put(fe.toLowerCase(), streamerClass);
		}
	}

	/**
	 * The extension is matched without regard to case. A missing registration or any failure
	 * during construction comes back as an IllegalArgumentException.
	 */
	static MusicStream getStreamFor(File file) throws IllegalArgumentException {
		String extension = Audio.getExtension(file.getName()).toLowerCase();

		Class<? extends MusicStream> type = Audio.musicTypes.get(extension);

		if (type == null) throw new IllegalArgumentException(
				"No music type registered for: " + extension + " (" + file.getName() + ")");

		try {
			Constructor<? extends MusicStream> cons = type.getConstructor(File.class);
			return cons.newInstance(file);
		} catch (Exception e) {
			throw new IllegalArgumentException(
					"Could not instantiate " + type.getName() + " with a File argument for file: "
							+ file.getAbsolutePath(), e);
		}
	}

	/**
	 * Takes the text after the last dot, in lower case: "track.mix.OGG" gives "ogg", and a name
	 * with no dot or ending in a dot gives "".
	 */
	public static String getExtension(String name) {
		String extension;
		int dot = name.lastIndexOf('.');
		if (dot == -1) {
			extension = "";
		} else {
			extension = name.substring(dot + 1, name.length()).toLowerCase();
		}
		return extension;
	}
}
