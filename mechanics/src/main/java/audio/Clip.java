package audio;

import java.util.ArrayList;

import util.V3D;

/**
 * A sound that can be played, looped, placed and pitched. The play parameters are stored here and
 * handed to the back end through the apply methods whenever they change. A null position means
 * "at the listener". State codes: 1 playing, -1 paused, 0 stopped.
 */
public abstract class Clip {
	public final String name;
	public final int type;
	public final int flags;
	protected double referenceDistance = Audio.DEFAULT_REFERENCE_DISTANCE;
	protected boolean looping = false;
	protected final V3D speed = new V3D();
	protected double frequency = 1;
	protected final V3D position = new V3D();
	protected boolean sourceRelative = true;
	protected double gain = 1;
	private final ArrayList<ClipListener> listeners = new ArrayList<ClipListener>();

	public Clip(String name, int type, int flags) {
		this.name = name;
		this.type = type;
		this.flags = flags;
	}

	public void setPosition(V3D pos, double volume, double referenceDistance, boolean sourceRelative) {
		if(pos == null) {
			position.set(0, 0, 0);
		}else {
			position.set(pos);
		}
		gain = volume;
		this.referenceDistance = referenceDistance;
		this.sourceRelative = sourceRelative;
		// The fields are set first because the apply methods take their values from them.
		applyPosition();
	}

	public void setPosition(V3D pos, double volume) {
		// A null position also makes the clip source-relative, so with the origin set above it
		// plays at the listener. The stored reference distance is kept.
		setPosition(pos, volume, referenceDistance, pos == null);
	}

	/** A null speed is standing still. */
	public void setSpeed(V3D speed, double frequency) {
		if(speed == null) {
			this.speed.set(0, 0, 0);
		}else {
			this.speed.set(speed);
		}
		this.frequency = frequency;
		applySpeed();
	}

	public void setLooping(boolean looping) {
		this.looping = looping;
		applyLooping();
	}

	public double getFrequency() {
		return frequency;
	}

	public V3D getSpeed() {
		// This is the stored vector itself; changing it reaches the back end only through
		// setSpeed.
		return speed;
	}

	/**
	 * A paused clip (-1) counts as neither playing nor stopped.
	 */
	public boolean isPlaying() {
		return getState() == 1;
	}

	public boolean isStopped() {
		return getState() == 0;
	}

	public boolean isClone() {
		return (flags & Audio.FLAG_CLONE) != 0;
	}

	public synchronized void addClipListener(ClipListener l) {
		// Duplicates are kept, so a listener added twice is told twice, and each remove takes out
		// one copy.
		listeners.add(l);
	}

	public synchronized void removeClipListener(ClipListener l) {
		listeners.remove(l);
	}

	/** Tells the listeners of an explicit change to the given state. */
	void fireEvents(byte state) {
		// Copy the list under the lock and call the listeners outside it. This lets a listener add
		// or remove listeners during the call without a ConcurrentModificationException, and
		// without this clip's monitor being held.
		ArrayList<ClipListener> ls;
		synchronized(this) {
			ls = new ArrayList<ClipListener>(listeners);
		}
		for(ClipListener l : ls) {
			l.explicitStateChange(this, state);
		}
	}

	protected abstract void applyLooping();

	protected abstract void applySpeed();

	protected abstract void applyPosition();

	public abstract void play();

	public abstract void pause();

	public abstract void stop();

	public abstract float getMillisecondLength();

	@Override
	public abstract Clip clone();

	public abstract void dispose();

	public abstract int getState();

	public abstract int getFrameRate();

	public abstract int getChannels();

	public abstract int getBitsPerSample();

	/** The PCM data, for clips made with FLAG_EXPOSE_ARRAY. */
	public abstract byte[] getData();

	@Override
	public String toString() {
		return "Clip(" + name + ")";
	}
}
