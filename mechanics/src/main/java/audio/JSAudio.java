/*
 * Drives JavaSound output through one JSAudioMixer created in the constructor, and keeps clips
 * that have a key in a map guarded by this object's monitor. Setting changes such as reverb,
 * camera, speed of sound and per-type volume or frequency are queued on the mixer as command
 * objects rather than applied here. haltAll is the one call that waits, blocking until its latch
 * is counted down.
 */
package audio;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import javax.sound.sampled.LineUnavailableException;

public class JSAudio extends Audio {
	
	private JSAudioMixer line;
	
	private HashMap<String, JSClip> soundsJ;
	
	public JSAudio(int frameRate, int audioBuffer) {
		super();
		soundsJ = new HashMap<String, JSClip>();

		
		try {
			System.out.println("Initializing JavaSound");
			line = new JSAudioMixer(this, frameRate, audioBuffer);
		} catch (LineUnavailableException e) {
			// A missing output line is fatal, so no instance exists without a mixer.
			throw new RuntimeException("Could not create java sound output!", e);
		}
	}
	
	@Override
	synchronized JSClip getSoundClip(String name) {
		return soundsJ.get(name);
	}

	@Override
	public synchronized void deleteSound(String name) {
		JSClip s = soundsJ.get(name);
		// An unknown name is an error, not a no-op.
		if (s == null)
			throw new RuntimeException("Cannot delete a sound that does not exist: " + name);
		s.dispose();
		soundsJ.remove(name);
	}

	public synchronized void stopAllSounds() {
		Iterator<Map.Entry<String, JSClip>> it = soundsJ.entrySet().iterator();
		while(it.hasNext()) {
			Map.Entry<String, JSClip> pairs = it.next();
			pairs.getValue().stop();
		}
	}

	@Override
	public Clip[] pauseAll() {
		return haltAll(true);
	}
	
	@Override
	public void stopAll() {
		haltAll(false);
	}
	
	public Clip[] haltAll(boolean pause) {
		ArrayList<Clip> all = new ArrayList<Clip>();
		CountDownLatch latch = new CountDownLatch(1);
		
		line.enqueue(line.new HaltAll(all, latch, pause));

		
		try {
			// The list is read only after the latch reaches zero; an interrupted wait goes on with
			// whatever the list holds by then.
			latch.await();
		} catch (InterruptedException e) {
			System.err.println("Unexpected interrupt while pausing JSAudio");
			e.printStackTrace();
		}
		
		// -1 = paused, 0 = stopped
		byte s = pause ? (byte) -1 : (byte) 0;
		
		// Copies under the list's own lock, then tells each clip whether it was paused or stopped.
		synchronized(all) {
			Clip[] a = new Clip[all.size()];
			for(int i = 0; i < a.length; i++) {
				a[i] = all.get(i);
				a[i].fireEvents(s);
			}
			return a;
		}
	}
	
	@Override
	public JSClip createClip(byte data[], int channels, int bitsPerSample, int frameRate, String key, int type, int flags) {
		JSClip c = new JSClip(key, type, flags, data, frameRate, bitsPerSample, channels, line);
		
		// Keyless clips are never registered, so they cannot be fetched, deleted or reached by
		// stopAllSounds; a repeated key replaces the earlier entry.
		if (key != null) {
			synchronized (this) {
				soundsJ.put(key, c);
			}
		}
		
		return c;
	}
	
	@Override
	public synchronized void disposeAudio() {

	}

	@Override
	public void setReverb(float size, float intensity) {
		line.enqueue(line.new Reverb(size, intensity));
	}

	@Override
	public void applyCamera() {
		line.enqueue(line.new Camera(camPos.clone(), camRight.clone(), camSpeed.clone()));
	}

	@Override
	protected void applyConstants() {
		line.enqueue(line.new SpeedOfSound(SPEED_OF_SOUND));
	}

	@Override
	protected void applyGlobalFrequency(int type) {
		line.enqueue(line.new GlobalFrequency(type, globalFrequency[type]));
	}

	@Override
	protected void applyGlobalVolume(int type) {
		line.enqueue(line.new GlobalVolume(type, globalVolume[type]));
	}
	
	JSAudioMixer getLine() {
		return line;
	}
}
