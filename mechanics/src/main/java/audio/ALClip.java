/*
 * Wraps an OpenAL buffer (or a queue of buffers) as a Clip that borrows a source from the owning
 * ALAudio's pool only when it is played or fed buffers. validateSource claims a source and replays
 * the clip's stored gain, position, speed, pitch, looping and reverb send onto it. reclaimResource
 * lets the pool take the source back, after which the apply methods, pause and stop do nothing
 * until the next claim. Playback state is cached and refreshed from OpenAL while playing, and
 * disposal releases the source, optionally deletes the buffer and unregisters the clip.
 */
package audio;

import com.jogamp.openal.AL;
import com.jogamp.openal.ALExt;

public class ALClip extends Clip implements ResourceUser<Integer> {

	public final ALAudio al;
	/**
	 * Pooled source name, or null while the clip holds none.
	 */
	private Integer transientSource;
	/**
	 * 1 playing, -1 paused, 0 stopped.
	 */
	protected int cachedState = 0;
	protected double maxGain;

	boolean isDisposed;
	int firstBuffer;
	byte[] firstBufferData;

	/** All clips begin as sinks — solo buffer queues that do not yet have a source */
	public ALClip(ALAudio al, String name, int type, int flags, int firstBuffer, byte[] firstBufferData) {
		super(name, type, flags);
		al.newClip(this);
		this.al = al;
		if((flags & 1) != 0) { // EXPOSE_ARRAY flag
			this.firstBufferData = firstBufferData;
		}else {
			this.firstBufferData = null;
		}
		// Starts from the global volume of the clip's type and is later updated by
		// applyGlobalVolume.
		maxGain = al.globalVolume[type];
		isDisposed = false;
		// A value of -1 means no buffer: it is never bound to a source nor deleted.
		this.firstBuffer = firstBuffer;
		transientSource = null;
		cachedState = 0;
		referenceDistance = Audio.DEFAULT_REFERENCE_DISTANCE;
	}

	private void validateSource() {
		// Claims lazily; the pool may return null, in which case the clip stays silent and every
		// later apply is skipped.
		if(transientSource == null) {
			transientSource = al.sourcePool.claim(this, playPriority());

			if(transientSource != null) {
				if(firstBuffer != -1) {
					al.al.alSourcei(transientSource, AL.AL_BUFFER, firstBuffer);
				}

				// Source properties must be reapplied whenever a pooled source is claimed
				al.al.alSourcef(transientSource, AL.AL_ROLLOFF_FACTOR, 2);

				// Only type 0 clips are routed to the reverb slot, and only when the EFX setup
				// succeeded.
				if(al.alReverbDefined && type == 0) {
					assert al.al.alIsSource(transientSource);
					assert al.alx.alIsEffect(al.alReverbEffect);
					assert al.alx.alIsAuxiliaryEffectSlot(al.alReverbSlot);

					al.al.alSource3i(transientSource, ALExt.AL_AUXILIARY_SEND_FILTER, al.alReverbSlot, 0, 0);
					al.checkALError();
				}

				applyMaxGain();
				applyPosition();
				applySpeed(); // This will set frequency as well
				applyLooping();
			}
		}
	}

	@Override
	protected void applyLooping() {
		if(transientSource != null) {
			al.al.alSourcei(transientSource.intValue(), AL.AL_LOOPING, looping ? AL.AL_TRUE : AL.AL_FALSE);
		}
	}

	@Override
	public void play() {
		validateSource();
		if(transientSource != null) {
			al.al.alSourcePlay(transientSource.intValue());

			// Keep cloned clips referenced while they play
			if(isClone()) {
				// Adds the clip to ALAudio's keep list for its length in steps, so the clone stays
				// strongly referenced while it plays.
				al.preventGC(this, getMillisecondLength());
			}

			cachedState = 1; // playing
			fireEvents((byte) 1);
		}
	}

	@Override
	public void pause() {
		if(transientSource != null) {
			al.al.alSourcePause(transientSource.intValue());
			cachedState = -1; // paused
			fireEvents((byte) -1);
		}
	}

	@Override
	public void stop() {
		if(transientSource != null) {
			al.al.alSourceStop(transientSource.intValue());

			// Cloned clips no longer need to be kept referenced
			if(isClone()) {
				al.preventGC(this, 0);
			}

			cachedState = 0; // stopped
			fireEvents((byte) 0);
		}
	}

	@Override
	protected void applySpeed() {
		if(transientSource != null) {
			al.al.alSource3f(transientSource.intValue(), AL.AL_VELOCITY,
					(float) speed.p[0],
					(float) speed.p[1],
					(float) speed.p[2]);

			// Pitch is the clip's own frequency times the global factor for its type, e.g. 1.5 ×
			// 0.8 = 1.2; the result must be positive.
			float freq = (float) frequency * al.globalFrequency[type];
			assert freq > 0 : "Clip frequency must be positive: " + freq + " (" + frequency + ", " + al.globalFrequency[type] + ")";
			al.al.alSourcef(transientSource.intValue(), AL.AL_PITCH, freq);
		}
	}

	@Override
	protected void applyPosition() {
		if(transientSource != null) {
			al.al.alSourcei(transientSource.intValue(), AL.AL_SOURCE_RELATIVE, sourceRelative ? AL.AL_TRUE : AL.AL_FALSE);
			al.al.alSourcef(transientSource.intValue(), AL.AL_REFERENCE_DISTANCE, (float) referenceDistance);
			al.al.alSource3f(transientSource.intValue(), AL.AL_POSITION,
					(float) position.p[0],
					(float) position.p[1],
					(float) position.p[2]);
			al.al.alSourcef(transientSource.intValue(), AL.AL_GAIN, (float) gain);
		}
	}

	public void setMaxGain(double maxGain) {
		this.maxGain = maxGain;
		if(transientSource != null) {
			applyMaxGain();
		}
	}

	/**
	 * Requires a claimed source; setMaxGain and validateSource check this before calling.
	 */
	private void applyMaxGain() {
		al.al.alSourcef(transientSource.intValue(), AL.AL_MAX_GAIN, (float) maxGain);
	}

	@Override
	public float getMillisecondLength() {
		// Duration is frames divided by rate, e.g. 88200 bytes of 16-bit stereo gives 4 bytes per
		// frame, 22050 frames, which at 44100 Hz is 500 ms.
		int[] arr = new int[4];

		al.al.alGetBufferi(firstBuffer, AL.AL_SIZE, arr, 0);
		al.al.alGetBufferi(firstBuffer, AL.AL_BITS, arr, 1);
		al.al.alGetBufferi(firstBuffer, AL.AL_CHANNELS, arr, 2);
		al.al.alGetBufferi(firstBuffer, AL.AL_FREQUENCY, arr, 3);

		int bytes = arr[0];
		int bits = arr[1];
		int channels = arr[2];
		int frequency = arr[3];

		int bytesPerSample = bits * channels / 8;
		int samplesPerSecond = frequency;
		return 1000.0f * (bytes / bytesPerSample) / samplesPerSecond;
	}

	@Override
	public Clip clone() {
		// The copy shares firstBuffer and firstBufferData rather than uploading new audio.
		return al.generateSource(name + '*', type, flags | 8, firstBuffer, firstBufferData);
	}

	@Override
	public void dispose() {
		// The buffer is deleted only when isClone() is false, so clones sharing firstBuffer leave
		// it intact.
		dispose(!isClone());
	}

	@Override
	protected void finalize() {
		// Defers to ALAudio's queue, which stepImpl drains under the audio lock, and keeps the
		// buffer.
		if(!isDisposed) {
			al.enqueueDisposal(this, false);
		}
	}

	/** Releases the source and, if requested, deletes the first buffer */
	public void dispose(boolean destroyFirstBuffer) {
		if(transientSource != null) {
			al.sourcePool.release(this);
		}

		if(destroyFirstBuffer && firstBuffer != -1) {
			al.al.alDeleteBuffers(1, new int[]{firstBuffer}, 0);
		}

		al.checkALError();

		isDisposed = true;
		al.remove(this);
	}

	/**
	 * Claims a source first so that buffers can be queued onto it.
	 */
	public void queueBuffers(int numBuffers, int[] buffers, int offset) {
		validateSource();
		if(transientSource != null) {
			al.al.alSourceQueueBuffers(transientSource.intValue(), numBuffers, buffers, offset);
		}
	}

	public int getBuffersQueued() {
		if(transientSource == null) {
			return 0;
		}
		int[] result = new int[1];
		al.al.alGetSourcei(transientSource.intValue(), AL.AL_BUFFERS_QUEUED, result, 0);
		return result[0];
	}

	public int getBuffersProcessed() {
		int[] result = new int[1];
		al.al.alGetSourcei(transientSource.intValue(), AL.AL_BUFFERS_PROCESSED, result, 0);
		return result[0];
	}

	@Override
	public int getState() {
		// A playing source stops on its own when it ends, so poll its state
		if(cachedState == 1) {
			int[] t = new int[1];
			al.al.alGetSourcei(transientSource.intValue(), AL.AL_SOURCE_STATE, t, 0);
			if(t[0] == AL.AL_STOPPED) {
				cachedState = 0;
			}
		}
		return cachedState;
	}

	@Override
	public int getFrameRate() {
		int[] arr = new int[1];
		al.al.alGetBufferi(firstBuffer, AL.AL_FREQUENCY, arr, 0);
		return arr[0];
	}

	@Override
	public int getChannels() {
		int[] arr = new int[1];
		al.al.alGetBufferi(firstBuffer, AL.AL_CHANNELS, arr, 0);
		return arr[0];
	}

	@Override
	public int getBitsPerSample() {
		int[] arr = new int[1];
		al.al.alGetBufferi(firstBuffer, AL.AL_BITS, arr, 0);
		return arr[0];
	}

	@Override
	public byte[] getData() {
		if((flags & 1) == 0) {
			throw new UnsupportedOperationException("Cannot get data array from " + this + " because it does not have the EXPOSE_ARRAY flag");
		}
		return firstBufferData;
	}

	@Override
	public Integer reclaimResource() {
		// Called by the pool to take the source back: playback stops, the buffer and reverb send
		// are detached, and the clip reverts to stopped with no source.
		Integer resource = transientSource;
		if(transientSource != null) {
			al.al.alSourceStop(transientSource);
			al.al.alSourcei(transientSource, AL.AL_BUFFER, 0);

			al.al.alSource3i(transientSource, ALExt.AL_AUXILIARY_SEND_FILTER, 0, 0, 0);

			transientSource = null;
			cachedState = 0;
		}
		return resource;
	}

	@Override
	public double getCurrentPriority() {
		// Stopped clips report 0, below any play priority, which is 0.5, 1 or 2.
		if(isStopped()) {
			return 0;
		}
		return playPriority();
	}

	/** Returns the priority of the clip for scheduling when it is playing */
	private double playPriority() {
		// Starts at 1, doubles when flag bit 2 is set and halves when bit 4 is set, so both bits
		// together give 1.
		double p = 1;
		if((flags & 2) != 0) {
			p *= 2;
		}
		if((flags & 4) != 0) {
			p /= 2;
		}
		return p;
	}
}
