package audio;

/**
 * A clip of PCM data in memory, mixed by a JSAudioMixer. The mixer reads the play parameters as
 * it mixes, so they need no applying; play, pause and stop are commands to the mixer.
 */
public class JSClip extends Clip {
	final byte[] data;
	final int frameRate, bitsPerSample, channels, frames;
	private final JSAudioMixer mixer;
	/** Read and written by the mixer thread: the playing position in frames. */
	double cursor = 0;
	/** Whether the next play continues where a pause left off. */
	boolean resume = false;
	volatile int state = 0;
	volatile JavaSoundStopListener stopListener;

	public JSClip(String name, int type, int flags, byte[] data, int frameRate, int bitsPerSample, int channels,
			JSAudioMixer mixer) {
		super(name, type, flags);
		this.data = data;
		this.frameRate = frameRate;
		this.bitsPerSample = bitsPerSample;
		this.channels = channels;
		this.mixer = mixer;
		// For example, 16-bit stereo uses 4 bytes per frame, so 1000 bytes give 250 frames. A
		// trailing partial frame is dropped.
		frames = data.length / (channels * bitsPerSample / 8);
	}

	public void setStopListener(JavaSoundStopListener listener) {
		stopListener = listener;
	}

	/** The sample of a channel (the last one for mono) at a frame, as a signed 16-bit value. */
	int sample(int frame, int channel) {
		int k = frame * channels + Math.min(channel, channels - 1);
		if(bitsPerSample == 16) {
			// Little-endian. The cast to short restores the sign.
			return (short) ((data[2 * k + 1] << 8) | (data[2 * k] & 0xff));
		}
		// Unsigned 8-bit samples are centered on 128 and scaled to 16 bits. For example, 255 gives
		// 127 << 8 = 32512.
		return ((data[k] & 0xff) - 128) << 8;
	}

	@Override
	protected void applyLooping() {
	}

	@Override
	protected void applySpeed() {
	}

	@Override
	protected void applyPosition() {
	}

	@Override
	public void play() {
		// The state is set at once, so getState is current before the mixer runs the command.
		state = 1;
		mixer.enqueue(mixer.new Play(this));
		fireEvents((byte) 1);
	}

	@Override
	public void pause() {
		// Only a playing clip can be paused.
		if(state == 1) {
			state = -1;
			mixer.enqueue(mixer.new Pause(this));
			fireEvents((byte) -1);
		}
	}

	@Override
	public void stop() {
		state = 0;
		mixer.enqueue(mixer.new Stop(this));
		fireEvents((byte) 0);
	}

	@Override
	public float getMillisecondLength() {
		return 1000.0f * frames / frameRate;
	}

	@Override
	public Clip clone() {
		// The clone shares the data array and gets a name ending in '*'.
		return new JSClip(name + '*', type, flags | Audio.FLAG_CLONE, data, frameRate, bitsPerSample, channels, mixer);
	}

	@Override
	public void dispose() {
		stop();
	}

	@Override
	public int getState() {
		return state;
	}

	@Override
	public int getFrameRate() {
		return frameRate;
	}

	@Override
	public int getChannels() {
		return channels;
	}

	@Override
	public int getBitsPerSample() {
		return bitsPerSample;
	}

	@Override
	public byte[] getData() {
		if((flags & Audio.FLAG_EXPOSE_ARRAY) == 0) {
			throw new UnsupportedOperationException("Cannot get data array from " + this + " because it does not have the EXPOSE_ARRAY flag");
		}
		return data;
	}
}
