/*
 * Holds the playback state shared by the music back ends: the file sequence, the loop target, and
 * volume and frequency fades advanced once per step. startPlayback marks the music as playing,
 * calls start, and then runs a loader thread that reads the files in turn and feeds them through
 * setFormat, bufferData and loadingCompleted, pausing between chunks. Each step applies one fade
 * increment and passes the result to the subclass through setClipVolume and setClipFrequency.
 * stopImmediately tears everything down, whether it is reached directly, from a finished fade-out
 * or from a stop event.
 */
package audio;

import java.io.File;
import java.util.Arrays;

import javax.sound.sampled.AudioFormat;

abstract class MusicState implements ClipListener {

	static final int READ_BUF_SIZE = 65536;
	
	/**
	 * -1 plays the sequence once; the constructor turns -2 into the last file's index, and any
	 * other value is the file to loop back to.
	 */
	int loopIndex = -1;
	private String[] fileNames;
	Thread loader = null;
	double currentVolume = 1, targetVolume = -1, volumeFade = 0;
	double currentFrequency = 1, targetFrequency = -1, frequencyFade = 0;
	boolean isPlaying = false;
	boolean isPaused = false;
	boolean isStopping = false;
	boolean isDeleted = false;
	/**
	 * Read by the loader thread and by bufferData while other calls clear it to end streaming.
	 */
	volatile boolean streaming = true;
	
	final Object streamLock = new Object();
	
	MusicState(String seq[], int loopIndex, double volume, double frequency) {
		if (loopIndex == -2)
			loopIndex = seq.length - 1;
		this.loopIndex = loopIndex;
		fileNames = seq;
		currentVolume = volume;
		currentFrequency = frequency;
	}
	
	void fadeVolume(double targetVol, int fadeSteps) {
		if (isStopping) {
			new IllegalStateException("Warning: Cannot fade a music that is already stopping!").printStackTrace();
			return;
		}
		
		targetVolume = targetVol;
		if (fadeSteps <= 0) {
			volumeFade = 0;
			currentVolume = targetVolume;
			updateClipVolume();
		} else {
			// Example: fading from 1.0 to 0.5 over 10 steps gives -0.05 per step, and step clamps
			// at the target once it is passed.
			volumeFade = (targetVol - currentVolume) / fadeSteps;
		}
	}
	
	void fadeFrequency(double targetFreq, int fadeSteps) {
		targetFrequency = targetFreq;
		if (fadeSteps <= 0) {
			frequencyFade = 0;
			currentFrequency = targetFrequency;
			setClipFrequency(currentFrequency);
		} else {
			frequencyFade = (targetFreq - currentFrequency) / fadeSteps;
		}
	}
	
	void stop(int fadeoutSteps) {
		
		// Zero steps, or a music that is already silent, stops at once.
		if (fadeoutSteps <= 0 || currentVolume <= 0) {
			stopImmediately();
		} else {
			if (isStopping)
				throw new IllegalStateException("Cannot fade out a music that is already stopping!");
			
			// targetVolume keeps the volume from before the fade, so unstop, which reverses the
			// fade, climbs back to it and stops there. Example: volume 1 over 4 steps fades by
			// -0.25 and reaches 0 on the fourth step.
			targetVolume = currentVolume;
			volumeFade = -currentVolume / fadeoutSteps;
			isStopping = true;
		}
		
	}
	
	void unstop() {
		if (!isStopping)
			throw new IllegalStateException("Cannot unstop a music that is not stopping!");
		
		volumeFade = -volumeFade;
		isStopping = false;
	}
	
	void stopImmediately() {
		assert !isDeleted : "Duplicate delete of " + this; 
		stopAndDispose();
		isDeleted = true;
		isPlaying = false;
		// Clearing streaming ends the loader loop at its next check and makes the subclass ignore
		// further chunks.
		streaming = false;
		volumeFade = 0;
		frequencyFade = 0;
		Audio.musicHasStopped(this);
	}
	
	abstract void stopAndDispose();
	
	void startPlayback() {
		isPlaying = true;
		
		loader = new Thread("MusicState-Loader") {
			@Override
			public void run() {
				MusicStream stream = null;
				try {
					long time = System.currentTimeMillis();
					byte buffer[] = new byte[READ_BUF_SIZE];
					AudioFormat firstFormat = null;
					
					for (int fileIndex = 0; fileIndex < fileNames.length && streaming; fileIndex ++) {
						stream = Audio.getStreamFor(new File(Audio.MUSIC_DIRECTORY, fileNames[fileIndex]));
						AudioFormat format = stream.getFormat();
						int read;
						
						// Only the first file's format is passed to setFormat; a later file with a
						// different format is still buffered, with only a warning.
						if (fileIndex == 0) {
							firstFormat = format;
							setFormat(format);
						}
						else if (!firstFormat.matches(format)) {
							System.err.println("Warning: Music format mismatch in " + Arrays.toString(fileNames));
							System.err.println(firstFormat + " vs " + format);
						}
						
						while ((read = stream.read(buffer, 0, buffer.length)) >= 0 && streaming) {
							if (read > 0) {
								bufferData(fileIndex, buffer, read);
								// throttle reading to a quarter of the playback time of the chunk
								int ms = 1000*read / ((int) format.getSampleRate() * format.getFrameSize());
								// Example: a 65536-byte chunk at 44100 Hz with 4-byte frames lasts
								// 371 ms, so the thread sleeps 92 ms minus the time spent since
								// the previous chunk.
								long toSleep = Math.max(0, ms/4 - (System.currentTimeMillis() - time));
								sleep(toSleep);
								time = System.currentTimeMillis();
							}
						}
						stream.close();
						stream = null;
					}
					// Reached only after every file was read; an exception skips loadingCompleted.
					if (streaming)
						loadingCompleted();
					else
						System.out.println(MusicState.this + " streaming stopped");
				} catch (Exception e) {
					e.printStackTrace();
				}
				finally {
					if (stream != null) try {stream.close();}catch(Exception e){}
				}
			}
		};
		
		// start runs before the loader thread, so the subclass is ready before any data arrives.
		start(currentVolume, currentFrequency);
		loader.start();
	}
	
	abstract void setFormat(AudioFormat format);
	
	abstract void bufferData(int fileIndex, byte data[], int numBytes);

	abstract void start(double volume, double frequency);

	abstract void loadingCompleted();
	
	void step() {
		if (!isPlaying)
			throw new IllegalStateException("Cannot call step on MusicState when it is not playing!");
		if (isPaused)
			return;
		
		if (volumeFade != 0) {
			currentVolume += volumeFade;
			if (isStopping) {
				// A fade-out ends the music as soon as the volume reaches zero, without clamping.
				if (currentVolume <= 0) {
					stopImmediately();
				} else
					updateClipVolume();
			} else {
				// The product becomes zero or negative once currentVolume has reached or passed
				// the target in the direction of the fade, so the overshoot is clamped.
				if ((targetVolume - currentVolume) * Math.signum(volumeFade) <= 0) {
					currentVolume = targetVolume;
					volumeFade = 0;
				}
				updateClipVolume();
			}
		}
		
		if (frequencyFade != 0) {
			currentFrequency += frequencyFade;
			if ((targetFrequency - currentFrequency) * Math.signum(frequencyFade) <= 0) {
				currentFrequency = targetFrequency;
				frequencyFade = 0;
			}
			setClipFrequency(currentFrequency);
		}

	}
	
	public void updateClipVolume() {
		setClipVolume(currentVolume);
	}
	
	abstract void setClipVolume(double volume);

	abstract void setClipFrequency(double frequency);
	
	/**
	 * Any Audio that is not an ALAudio is cast to JSAudio, so a different type fails with
	 * ClassCastException.
	 */
	public static MusicState newMusicState(Audio audio, String[] fileNames, int loopIndex, double volume, double frequency) {
		if (audio instanceof ALAudio)
			return new ALMusicState((ALAudio)audio, fileNames, loopIndex, volume, frequency);
		else
			return new JSMusicState((JSAudio)audio, fileNames, loopIndex, volume, frequency);
	}
	
	@Override
	public String toString() {
		return "Music: " + Arrays.toString(fileNames);
	}
	
	public boolean matches(String fileNames[]) {
		return Arrays.equals(this.fileNames, fileNames);
	}
	
	@Override
	public boolean equals(Object obj) {
		// States are equal when their file names and loop index match; volume, frequency and
		// playback flags are ignored.
		if (obj instanceof MusicState) {
			MusicState o = (MusicState)obj;
			if (matches(o.fileNames) && o.loopIndex == loopIndex)
				return true;
		}
		return false;
	}

	public int size() {
		return fileNames.length;
	}
	
	public String getFileName(int index) {
		return fileNames[index];
	}
	
	public boolean contains(String fileName) {
		for(String s:fileNames)
			if (s.equals(fileName))
				return true;
		return false;
	}

	/**
	 * The codes match those haltAll passes to fireEvents; any other code only clears the paused
	 * flag.
	 */
	@Override
	public void explicitStateChange(Clip c, byte clipState) {
		// -1 = paused, 0 = stopped
		if (clipState == -1)
			isPaused = true;
		else {
			isPaused = false;
			if (clipState == 0)
				stopImmediately();
		}
	}
	
}
