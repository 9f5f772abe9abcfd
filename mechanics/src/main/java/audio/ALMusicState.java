package audio;

import java.nio.ByteBuffer;
import java.util.ArrayList;

import javax.sound.sampled.AudioFormat;

class ALMusicState extends MusicState {
	
	ALAudio audio;
	
	ALClip alClip = null;
	
    ArrayList<Integer> buffers = null;
	int currentFileIndex = -1;
    int[] fileIndicesInBufferList;
    int bufferIndex = 0;
    
    boolean loaded = false;
    boolean started = false;
    
    int format, sampleRate;
    
	ALMusicState(ALAudio audio, String[] sequence, int loopIndex, double volume, double frequency) {
		super(sequence, loopIndex, volume, frequency);
		
		fileIndicesInBufferList = new int[sequence.length];
		this.audio = audio;
	}

	@Override
	void step() {
		super.step();
		if (!isPlaying) {
			return;
		}
		
		if (!playImpl()) {
			stopImmediately();
		}
	}
	
	private boolean playImpl() {
		synchronized (streamLock) {
	    	//queue buffers generated since last call
	    	if (buffers.size() > bufferIndex) {
	    		int[] bufs = new int[buffers.size() - bufferIndex];
	    		for (int i = 0; i < bufs.length; i++) {
	    			bufs[i] = buffers.get(bufferIndex + i);
	    		}
	    		alClip.queueBuffers(bufs.length, bufs, 0);
	    		bufferIndex = buffers.size();
	    	}
	    	// Playback starts once two buffers are queued, or once a shorter track has loaded
	    	// completely; the stall check below covers later restarts.
	    	if (!started && (bufferIndex >= 2 || loaded && bufferIndex > 0)) {
	    		started = true;
	    		alClip.play();
	    	}
	    	
	    	//if all buffers are loaded, manage looping
	    	if (loaded) {
	    		if (loopIndex == -1) {//looping off
					// Queued minus processed is the count still waiting to play; zero means the
					// last buffer has finished.
					if (alClip.getBuffersQueued() - alClip.getBuffersProcessed() == 0) {
						return false;//completed and non-looped; stop playback
					}
	    		} else if (alClip.getBuffersQueued() - alClip.getBuffersProcessed() < 4) {//safe measure to maintain continuous playback even if one thread is disturbed
	    			//prepare to load loop section into OpenAL
					int startIndex;
					if (loopIndex >= 0) {
						// Each entry holds the position in buffers where that file's data begins,
						// so requeuing from here to the end replays the loop section.
						startIndex = fileIndicesInBufferList[loopIndex];
					} else if (loopIndex == -2) {//loop the last file
						startIndex = fileIndicesInBufferList[fileIndicesInBufferList.length - 1];
					} else {
						throw new IllegalStateException("Illegal looping state for " + this);
					}
					//load loop section into OpenAL
					int[] bufs = new int[buffers.size() - startIndex];
					for (int i = 0; i < bufs.length; i++) {
						bufs[i] = buffers.get(startIndex + i);
					}
					alClip.queueBuffers(bufs.length, bufs, 0);
	    		}
	    	}
	    	//ensure that music hasn't stopped due to delay of engine loop itself
	    	if (bufferIndex > 2 && isPlaying && alClip.isStopped()) {
	    		alClip.play();
	    		System.out.println("Info: Application failed to keep up with AL playback. Music had to be restarted.");
	    	}
			return true;
		}
	}

	@Override
	void stopAndDispose() {
		alClip.removeClipListener(this);
		alClip.stop();
		alClip.dispose(false);
		
		int[] bufs;
		synchronized (streamLock) {	
			//remove buffers
			bufs = new int[buffers.size()];
			for (int i = 0; i < buffers.size(); i++) {
				bufs[i] = buffers.get(i);
			}
		}
		// Skipped when nothing was streamed, since the list is empty.
		if (bufs.length > 0) {
			audio.al.alDeleteBuffers(bufs.length, bufs, 0);
		}
	}

	@Override
	void setFormat(AudioFormat format) {
		synchronized (streamLock) {
			sampleRate = (int) format.getSampleRate();
			//OpenAL format codes: 0x1100 mono8, 0x1101 mono16, 0x1102 stereo8, 0x1103 stereo16
			if (format.getChannels() == 1) {
				// The chosen codes are 4353 (0x1101) for 16-bit mono and 4352 (0x1100) otherwise;
				// any size other than 16 bits is treated as 8-bit.
				this.format = format.getSampleSizeInBits() == Short.SIZE ? 4353 : 4352;
			} else {
				this.format = format.getSampleSizeInBits() == Short.SIZE ? 4355 : 4354;
			}
		}
	}
	
	@Override
	void bufferData(int fileIndex, byte[] data, int numBytes) {
		// Chunks arriving after streaming ends are dropped without creating an OpenAL buffer.
		if (!streaming) {
			return;
		}

		synchronized (streamLock) {
			// Only the first chunk of each new file records its start, so repeated chunks from the
			// same file keep the earlier position.
			if (fileIndex > currentFileIndex) {
				fileIndicesInBufferList[fileIndex] = buffers.size();
				currentFileIndex = fileIndex;
			}
			//put buffer into OpenAL
			int buf = audio.generateBuffer();
			ByteBuffer byteBuffer = ByteBuffer.wrap(data);
			audio.al.alBufferData(buf, format, byteBuffer, numBytes, sampleRate);
			//remember buffer for queuing on the next step
			buffers.add(buf);
		}
	}
	
	@Override
	void loadingCompleted() {
		System.out.println(this + " disk streaming completed.");
		synchronized (streamLock) {
			loaded = true;
		}
	}

	@Override
	void start(double volume, double frequency) {
		synchronized (streamLock) {
			// Replaced under the lock because the streaming thread adds to this list concurrently.
			buffers = new ArrayList<Integer>();
		}
		//generate AL clip
		alClip = audio.generateSource("Music(" + getFileName(0) + ")", 2, 2, -1, null);
		alClip.addClipListener(this);
		alClip.setPosition(null, volume);
		alClip.setSpeed(null, frequency);
	}

	@Override
	void setClipVolume(double volume) {
		alClip.setPosition(null, volume);
	}

	@Override
	void setClipFrequency(double frequency) {
		alClip.setSpeed(null, frequency);
	}

}
