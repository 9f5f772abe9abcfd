/*
 * Plays music on the JavaSound output by turning each streamed chunk into its own JSClip and
 * playing the clips in order. The loader thread calls setFormat and then bufferData for each
 * chunk, while step and endOfClip call poll to start the next clip. streamLock guards the clip
 * list, the current clip and the loop bookkeeping shared by these threads. clipIndexByFileIndex
 * records where each file's clips begin, so that playback can jump back to the loop file.
 */
package audio;

import java.util.ArrayList;
import java.util.Arrays;

import javax.sound.sampled.AudioFormat;

class JSMusicState extends MusicState implements JavaSoundStopListener {
	JSAudio audio;
	JSClip currentClip = null;
	ArrayList<JSClip> clips = null;
	int currentFileIndex = -1;
	int clipIndexByFileIndex[];
	int nextClipIndex = 0;
	boolean loaded = false;
	int channels, bitsPerSample, sampleRate;
	double playbackVolume, playbackFrequency;
	
	JSMusicState(JSAudio audio, String[] sequence, int loopIndex, double volume, double frequency) {
		super(sequence, loopIndex, volume, frequency);
		clipIndexByFileIndex = new int[sequence.length];
		this.audio = audio;
	}

	/* (non-Javadoc)
	 * @see audio.MusicState#step()
	 */
	@Override
	void step() {
		super.step();
		
		// super.step can stop the music when a fade-out reaches zero, so isPlaying is checked
		// again before polling.
		if (!isPlaying)
			return;
		
		boolean isStopped;
		
		synchronized(streamLock) {
			isStopped = currentClip == null;
		}
		
		if (isStopped) {
			// When loading lags, poll returns true without starting a clip, and the next step
			// tries again.
			if (!poll())
				stopImmediately();
		}
	}
	
	private boolean poll() {
		synchronized(streamLock) {
			if (nextClipIndex == -1)
				return false;
			
			if (currentClip != null) {
				currentClip.removeClipListener(this);
				currentClip.setStopListener(null);
				currentClip = null;
			}
			
			if (clips.size() > nextClipIndex) {
				currentClip = clips.get(nextClipIndex);
				currentClip.setStopListener(this);
				currentClip.addClipListener(this);
				currentClip.setPosition(null, playbackVolume);
				currentClip.setSpeed(null, playbackFrequency);
				currentClip.play();
				
				nextClipIndex++;
			}
			
			// The wrap is decided only after loading completes, because until then more chunks
			// may still arrive past the end; it is checked on every poll, since playback may reach
			// the end before loading is flagged complete.
			if (nextClipIndex >= clips.size() && loaded) {
				// Example: files A and B with loopIndex 1, where A was buffered as clips 0-2 and B
				// as clips 3-5, give clipIndexByFileIndex {0, 3}. After clip 5 starts,
				// nextClipIndex 6 wraps to 3.
				if (loopIndex == -1)
					nextClipIndex = -1;
				else if (loopIndex == -2)
					nextClipIndex = clipIndexByFileIndex[clipIndexByFileIndex.length - 1];
				else
					nextClipIndex = loopIndex == -1 ? -1 : clipIndexByFileIndex[loopIndex];
			}
			return true;
		}
	}
	
	
	@Override
	void stopAndDispose() {
		synchronized(streamLock) {
			if (currentClip != null) {
				currentClip.removeClipListener(this);
				currentClip.setStopListener(null);
				currentClip.stop();
				currentClip = null;
			}
			
			for(JSClip c:clips)
				c.dispose();
		}
		
	}

	@Override
	void setFormat(AudioFormat format) {
		synchronized(streamLock) {
			sampleRate = (int)format.getSampleRate();
			bitsPerSample = format.getSampleSizeInBits();
			channels = format.getChannels();
		}
	}

	@Override
	void bufferData(int fileIndex, byte data[], int numBytes) {
		if (!streaming)
			return;
		
		synchronized(streamLock) {
			if (fileIndex > currentFileIndex) {
				clipIndexByFileIndex[fileIndex] = clips.size();
				currentFileIndex = fileIndex;
			}
			
			// The bytes are copied because the loader reuses its read buffer for the next chunk.
			JSClip c = new JSClip("Music("+getFileName(fileIndex)+clips.size()+")", 2, 2, Arrays.copyOf(data, numBytes), sampleRate, bitsPerSample, channels, audio.getLine());
			
			clips.add(c);
		}
	}

	@Override
	void loadingCompleted() {
		System.out.println(this + " disk streaming completed.");
		synchronized(streamLock) {
			this.loaded = true;
		}
		
	}

	@Override
	void start(double volume, double frequency) {
		
		synchronized(streamLock) {
			clips = new ArrayList<JSClip>();
		}
		playbackVolume = volume;
		playbackFrequency = frequency;

	}

	@Override
	void setClipVolume(double volume) {
		// Read once, since the mixer thread may clear currentClip at any time.
		JSClip clip = currentClip;
		if (clip != null) {
			clip.setPosition(null, volume);
		}
		playbackVolume = volume;
	}

	@Override
	void setClipFrequency(double frequency) {
		JSClip clip = currentClip;
		if (clip != null) {
			clip.setSpeed(null, frequency);
		}
		playbackFrequency = frequency;
	}
	
	@Override
	public void endOfClip(JSAudioMixer mixer, JSClip clip) {
		// At the end of the sequence poll returns false without clearing currentClip. It is
		// cleared here, so the next step polls again, gets false and stops the music.
		if (!poll())
			currentClip = null;
		mixer.pollEvents();
	}

}
