package audio;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;

import util.V3D;

/**
 * The Java Sound software mixer: a thread that mixes the playing JSClips into a 16-bit stereo
 * output line, with pitch, 3-D attenuation, panning and Doppler from the camera, global volumes
 * and frequencies per clip type, and a reverb on sound effects. Other threads change its state
 * only through commands, which the mixer thread carries out before each chunk it mixes.
 */
public class JSAudioMixer {
	private final SourceDataLine line;
	private final int frameRate;
	private final int chunkFrames;
	private final ConcurrentLinkedQueue<Runnable> commands = new ConcurrentLinkedQueue<Runnable>();
	private final ArrayList<JSClip> playing = new ArrayList<JSClip>();

	private final V3D camPos = new V3D(), camRight = new V3D(), camSpeed = new V3D();
	private float speedOfSound = Audio.SPEED_OF_SOUND;
	private final float[] globalFrequency = {1, 1, 1}, globalVolume = {1, 1, 1};

	private float[] reverbL = new float[1], reverbR = new float[1];
	private int reverbPos = 0;
	private float reverbFeedback = 0, reverbWet = 0;

	/** Opens the output line at frameRate with a buffer of audioBuffer KB, and starts mixing. */
	public JSAudioMixer(JSAudio audio, int frameRate, int audioBuffer) throws LineUnavailableException {
		this(audio, AudioSystem.getSourceDataLine(format(frameRate)), frameRate, audioBuffer);
	}

	JSAudioMixer(JSAudio audio, SourceDataLine line, int frameRate, int audioBuffer) throws LineUnavailableException {
		this.line = line;
		this.frameRate = frameRate;
		// Each frame is 4 bytes (16-bit stereo), so a quarter of the buffer is bufferBytes / 16
		// frames. For example, 8 KB gives 512 frames, or 2048 bytes per chunk.
		int bufferBytes = audioBuffer * 1024;
		// A quarter of the line's buffer is mixed at a time, so the line never runs dry.
		chunkFrames = Math.max(64, bufferBytes / 16);
		line.open(format(frameRate), bufferBytes);
		line.start();
		// This thread runs for the life of the program. line.write blocks until the line has room,
		// which paces the mixing to playback.
		Thread t = new Thread("JSAudioMixer") {
			@Override
			public void run() {
				byte[] out = new byte[chunkFrames * 4];
				for(;;) {
					mix(out);
					JSAudioMixer.this.line.write(out, 0, out.length);
				}
			}
		};
		// A daemon thread, so it does not keep the program running.
		t.setDaemon(true);
		t.start();
	}

	private static AudioFormat format(int frameRate) {
		// Signed 16-bit little-endian stereo, matching the bytes mix writes.
		return new AudioFormat(frameRate, 16, 2, true, false);
	}

	public void enqueue(Runnable command) {
		commands.offer(command);
	}

	/** Carries out the waiting commands now. */
	public synchronized void pollEvents() {
		Runnable r;
		while((r = commands.poll()) != null) {
			r.run();
		}
	}

	/** Mixes the next chunk of frames into out, as 16-bit little-endian stereo. */
	synchronized void mix(byte[] out) {
		pollEvents();
		int n = out.length / 4;
		float[] left = new float[n], right = new float[n], sendL = new float[n], sendR = new float[n];
		// The loop works on a copy because ended clips are removed during it, and a stop listener
		// may run Play or Stop commands through pollEvents. Clips added that way are mixed from
		// the next chunk.
		for(JSClip c : new ArrayList<JSClip>(playing)) {
			// Source frames advanced per output frame. For example, a 22050 Hz clip in a 44100 Hz
			// mixer at frequency 1 gives 0.5.
			double rate = (double) c.frameRate / frameRate * c.frequency * globalFrequency[c.type];
			double gain = c.gain * globalVolume[c.type];
			double pan = 0;
			// Source-relative clips skip attenuation, panning and Doppler.
			if(!c.sourceRelative) {
				gain = Audio.getAttenuation(c.position, gain, camPos, c.referenceDistance);
				V3D diff = camPos.clone().sub(c.position);
				double len = diff.len();
				// diff is scaled to length 1. Within half the default reference distance it comes
				// out shorter, so a source at the camera gets little direction.
				diff.multiply(1 / Math.max(len, Audio.DEFAULT_REFERENCE_DISTANCE / 2.0f));
				pan = Audio.getPan(diff, camRight);
				rate = Audio.getDoppler(camPos.clone().sub(c.position).normalize(), camSpeed, c.speed, speedOfSound, rate);
			}
			// Panning only lowers the far side. For example, pan 0.5 gives the left gain * 0.5 and
			// the right gain * 1, and pan 0 leaves both at full gain.
			float gl = (float) (gain * Math.min(1, 1 - pan)), gr = (float) (gain * Math.min(1, 1 + pan));
			boolean ended = false;
			for(int i = 0; i < n; i++) {
				// With a rate above 1 the cursor can overshoot the end. Looping wraps it by the
				// remainder, and a clip with no frames ends even when looping.
				if(c.cursor >= c.frames) {
					if(c.looping && c.frames > 0) {
						c.cursor %= c.frames;
					}else {
						ended = true;
						break;
					}
				}
				// The nearest earlier frame is used, with no interpolation.
				int f = (int) c.cursor;
				float l = c.sample(f, 0) * gl, r = c.sample(f, 1) * gr;
				left[i] += l;
				right[i] += r;
				// Only sound effects feed the reverb.
				if(c.type == Audio.TYPE_SFX) {
					sendL[i] += l;
					sendR[i] += r;
				}
				c.cursor += rate;
			}
			// An ended clip is reset to stopped before its listener runs. The listener runs on the
			// mixer thread while the mixer's lock is held.
			if(ended) {
				playing.remove(c);
				c.cursor = 0;
				c.state = 0;
				JavaSoundStopListener l = c.stopListener;
				if(l != null) {
					l.endOfClip(this, c);
				}
			}
		}
		for(int i = 0; i < n; i++) {
			// This is a delay line of reverbL.length frames. The delayed value is read before the
			// slot is overwritten with the new send plus its own decayed echo.
			float dl = reverbL[reverbPos], dr = reverbR[reverbPos];
			reverbL[reverbPos] = sendL[i] + dl * reverbFeedback;
			reverbR[reverbPos] = sendR[i] + dr * reverbFeedback;
			reverbPos = (reverbPos + 1) % reverbL.length;
			// The sum is clamped to the 16-bit range before it is split into bytes.
			int vl = (int) Math.max(-32768, Math.min(32767, left[i] + dl * reverbWet));
			int vr = (int) Math.max(-32768, Math.min(32767, right[i] + dr * reverbWet));
			// Low byte first, for little-endian.
			out[4 * i] = (byte) vl;
			out[4 * i + 1] = (byte) (vl >> 8);
			out[4 * i + 2] = (byte) vr;
			out[4 * i + 3] = (byte) (vr >> 8);
		}
	}

	class Play implements Runnable {
		final JSClip clip;

		Play(JSClip clip) {
			this.clip = clip;
		}

		@Override
		public void run() {
			// Playing a clip that is already playing does not add it twice.
			if(!playing.contains(clip)) {
				playing.add(clip);
			}
			// Only a play that follows a pause keeps the cursor.
			if(!clip.resume) {
				clip.cursor = 0;
			}
			clip.resume = false;
			clip.state = 1;
		}
	}

	class Pause implements Runnable {
		final JSClip clip;

		Pause(JSClip clip) {
			this.clip = clip;
		}

		@Override
		public void run() {
			// Only a clip that was playing becomes resumable.
			if(playing.remove(clip)) {
				clip.resume = true;
				clip.state = -1;
			}
		}
	}

	class Stop implements Runnable {
		final JSClip clip;

		Stop(JSClip clip) {
			this.clip = clip;
		}

		@Override
		public void run() {
			playing.remove(clip);
			clip.cursor = 0;
			clip.resume = false;
			clip.state = 0;
		}
	}

	/** Stops or pauses every playing clip, puts them in the list and counts down the latch. */
	public class HaltAll implements Runnable {
		final ArrayList<Clip> out;
		final CountDownLatch latch;
		final boolean pause;

		public HaltAll(ArrayList<Clip> out, CountDownLatch latch, boolean pause) {
			this.out = out;
			this.latch = latch;
			this.pause = pause;
		}

		@Override
		public void run() {
			// Locked on out because the thread waiting on the latch reads the list.
			synchronized(out) {
				for(JSClip c : playing) {
					out.add(c);
					if(pause) {
						c.resume = true;
						c.state = -1;
					}else {
						c.cursor = 0;
						c.state = 0;
					}
				}
			}
			// Cleared after the loop, since the loop iterates playing directly.
			playing.clear();
			latch.countDown();
		}
	}

	/** A reverb whose echo delay grows with size (0.05 s per unit) and whose loudness grows with intensity. */
	public class Reverb implements Runnable {
		final float size, intensity;

		public Reverb(float size, float intensity) {
			this.size = size;
			this.intensity = intensity;
		}

		@Override
		public void run() {
			// For example, size 1 at 44100 Hz gives a delay of 2205 frames and a decay of 5 s, so
			// the feedback is 10^-0.03 ≈ 0.933. After 100 round trips the echo is down by 60 dB.
			double delay = 0.05 * size, decay = 5 * size;
			// There is at least one slot, so the modulo in mix never divides by zero. Size 0 also
			// gives a feedback of 0.
			int length = Math.max(1, (int) (delay * frameRate));
			reverbL = new float[length];
			reverbR = new float[length];
			reverbPos = 0;
			// The echo fades by 60 dB over the decay time.
			reverbFeedback = decay > 0 ? (float) Math.pow(10, -3 * delay / decay) : 0;
			reverbWet = 0.23f * intensity;
		}
	}

	public class Camera implements Runnable {
		final V3D pos, right, speed;

		public Camera(V3D pos, V3D right, V3D speed) {
			this.pos = pos;
			this.right = right;
			this.speed = speed;
		}

		@Override
		public void run() {
			camPos.set(pos);
			camRight.set(right);
			camSpeed.set(speed);
		}
	}

	public class SpeedOfSound implements Runnable {
		final float speed;

		public SpeedOfSound(float speed) {
			this.speed = speed;
		}

		@Override
		public void run() {
			speedOfSound = speed;
		}
	}

	public class GlobalFrequency implements Runnable {
		final int type;
		final float frequency;

		public GlobalFrequency(int type, float frequency) {
			this.type = type;
			this.frequency = frequency;
		}

		@Override
		public void run() {
			// type must be 0, 1 or 2, the size of these tables.
			globalFrequency[type] = frequency;
		}
	}

	public class GlobalVolume implements Runnable {
		final int type;
		final float volume;

		public GlobalVolume(int type, float volume) {
			this.type = type;
			this.volume = volume;
		}

		@Override
		public void run() {
			globalVolume[type] = volume;
		}
	}
}
