package audio;

import javax.sound.sampled.AudioFormat;

/** Sample rate, channel count and sample size of PCM data. */
public class PCMFormat {
	public final int sampleRate, channels, bitsPerSample;

	public PCMFormat(AudioFormat format) {
		// The sample rate is truncated to an int. For example, 44100.0 becomes 44100.
		this((int) format.getSampleRate(), format.getChannels(), format.getSampleSizeInBits());
	}

	public PCMFormat(int sampleRate, int channels, int bitsPerSample) {
		this.sampleRate = sampleRate;
		this.channels = channels;
		this.bitsPerSample = bitsPerSample;
	}
}
