/*
 * Implements the Audio backend on OpenAL. The constructor opens the default device, makes a
 * context current, sets up an optional EFX reverb and generates a fixed pool of sources that
 * ALClip instances claim on demand. Named clips from createClip live in a map keyed by name, every
 * constructed clip is tracked weakly, and both are guarded by this object's lock. stepImpl
 * disposes clips queued by finalizers and counts down the keep list that holds played clones
 * referenced for their length. The apply methods push global volume, global frequency, camera and
 * constants to OpenAL.
 */
package audio;

import com.jogamp.openal.AL;
import com.jogamp.openal.ALC;
import com.jogamp.openal.ALCcontext;
import com.jogamp.openal.ALCdevice;
import com.jogamp.openal.ALException;
import com.jogamp.openal.ALExt;
import com.jogamp.openal.ALFactory;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.WeakHashMap;

import javax.lang.model.type.NullType;

import main.Main;

import util.Pair;
import util.V3D;

public class ALAudio extends Audio {

	/** Program argument that turns off the debugging wrapper around OpenAL */
	private static final String NO_DEBUG_AL_ARG = "noDebugAL";
	/**
	 * Only this many OpenAL sources exist; clips borrow them through sourcePool instead of
	 * creating their own.
	 */
	private static final int N_SOURCES = 64;

	AL al;
	ALExt alx;
	ALCdevice ald;
	ALC alc;
	ALCcontext alctx;

	/**
	 * Named clips from createClip; a later clip with the same key replaces the entry, and remove()
	 * only evicts the exact instance stored.
	 */
	private HashMap<String, ALClip> soundsAL;
	/**
	 * Weak set of every constructed clip (values are always null), so the map itself never keeps a
	 * clip alive.
	 */
	protected WeakHashMap<ALClip, NullType> allClips;

	ResourcePool<Integer, ALClip> sourcePool;

	boolean alReverbDefined = false;
	/**
	 * EFX slot and effect names, meaningful only while alReverbDefined is true.
	 */
	int alReverbSlot, alReverbEffect;

	long stepTimer = 0;
	/**
	 * Clips whose finalizer ran, each paired with its destroyFirstBuffer flag; drained under the
	 * lock in stepImpl.
	 */
	private Queue<Pair<ALClip, Boolean>> disposalQueue;
	/**
	 * Strong references paired with a remaining step count, filled by preventGC and counted down
	 * once per stepImpl.
	 */
	private ArrayList<Pair<ALClip, Integer>> keeps;

	public ALAudio() throws ALException {
		soundsAL = new HashMap<String, ALClip>();
		allClips = new WeakHashMap<ALClip, NullType>();
		disposalQueue = new LinkedList<Pair<ALClip, Boolean>>();
		keeps = new ArrayList<Pair<ALClip, Integer>>();

		al = ALFactory.getAL();
		if(!Main.args.contains(NO_DEBUG_AL_ARG)) {
			al = new DebugAL(al);
		}
		alc = ALFactory.getALC();
		// A null name opens the default device. The context must be made current before the calls
		// below, because speed of sound, distance model, EFX objects and sources all apply to the
		// current context.
		ald = alc.alcOpenDevice(null);
		alctx = alc.alcCreateContext(ald, null);
		alc.alcMakeContextCurrent(alctx);
		alx = ALFactory.getALExt();

		al.alSpeedOfSound(SPEED_OF_SOUND);
		al.alDistanceModel(AL.AL_EXPONENT_DISTANCE_CLAMPED);

		defineEFX();

		// All sources are generated once here and handed to the pool; none are created later.
		int[] arr = new int[N_SOURCES];
		al.alGenSources(arr.length, arr, 0);
		ArrayList<Integer> list = new ArrayList<Integer>(arr.length);
		for(int i = 0; i < arr.length; i++) {
			list.add(arr[i]);
		}
		sourcePool = new ResourcePool<Integer, ALClip>(list, 0);
	}

	private void defineEFX() {
		// Queries the device behind the context made current in the constructor, so this must run
		// after alcMakeContextCurrent.
		boolean supportEfx = alc.alcIsExtensionPresent(alc.alcGetContextsDevice(alc.alcGetCurrentContext()),
				"ALC_EXT_EFX");
		if(!supportEfx) {
			System.err.println("Warning: EFX not supported by this OpenAL implementation...");
			return;
		}

		int[] slots = new int[1];
		int[] effects = new int[1];

		alx.alGenAuxiliaryEffectSlots(1, slots, 0);
		alx.alGenEffects(1, effects, 0);

		alx.alEffecti(effects[0], ALExt.AL_EFFECT_TYPE, ALExt.AL_EFFECT_REVERB);

		// Both gains start at 0, so the reverb is silent until setReverb raises them.
		alx.alEffectf(effects[0], ALExt.AL_REVERB_DECAY_TIME, (float) 3); /* Decay Time */
		alx.alEffectf(effects[0], ALExt.AL_REVERB_DECAY_HFRATIO, (float) 0.910000); /* Decay HF Ratio */
		alx.alEffectf(effects[0], ALExt.AL_REVERB_DENSITY, (float) 0.7000); /* Density */
		alx.alEffectf(effects[0], ALExt.AL_REVERB_DIFFUSION, (float) 0.9000); /* Diffusion */
		alx.alEffectf(effects[0], ALExt.AL_REVERB_ROOM_ROLLOFF_FACTOR, (float) 3.1); /* Room Rolloff Factor */
		alx.alEffectf(effects[0], ALExt.AL_REVERB_REFLECTIONS_GAIN, (float) 0); /* Reflections Gain */
		alx.alEffectf(effects[0], ALExt.AL_REVERB_REFLECTIONS_DELAY, (float) 0.03); /* Reflections Delay */
		alx.alEffectf(effects[0], ALExt.AL_REVERB_GAIN, (float) 0); /* Gain */

		alx.alAuxiliaryEffectSloti(slots[0], ALExt.AL_EFFECTSLOT_EFFECT, effects[0]);  /* Attach the effect to the auxiliary slot */

		// Any failure returns early with alReverbDefined still false, which makes ALClip skip the
		// auxiliary send.
		boolean slot = alx.alIsAuxiliaryEffectSlot(slots[0]);
		boolean effect = alx.alIsEffect(effects[0]);
		if(!slot) {
			System.err.println("Warning: Could not create Auxilliary Effect Slot for OpenAL...");
			return;
		}
		if(!effect) {
			System.err.println("Warning: Could not create Effect for OpenAL...");
			return;
		}

		if(!checkALError()) {
			return;
		}

		alReverbDefined = true;
		alReverbSlot = slots[0];
		alReverbEffect = effects[0];
	}

	@Override
	public void setReverb(float size, float intensity) {
		if(!alReverbDefined) {
			return;
		}

		// Scales from fixed bases, e.g. size 1 and intensity 1 give a 5 s decay, reflections gain
		// 0.723, reflections delay 0.05 s and gain 0.23.
		alx.alEffectf(alReverbEffect, ALExt.AL_REVERB_DECAY_TIME, (float) 5 * size); /* Decay Time */

		alx.alEffectf(alReverbEffect, ALExt.AL_REVERB_REFLECTIONS_GAIN, 0.723f * intensity); /* Reflections Gain */
		alx.alEffectf(alReverbEffect, ALExt.AL_REVERB_REFLECTIONS_DELAY, (float) 0.05 * size); /* Reflections Delay */

		alx.alEffectf(alReverbEffect, ALExt.AL_REVERB_GAIN, (float) 0.23 * intensity); /* Gain */

		// The slot holds a copy of the effect's parameters from when it was attached, so it is
		// reattached for the new values to be heard.
		alx.alAuxiliaryEffectSloti(alReverbSlot, ALExt.AL_EFFECTSLOT_EFFECT, alReverbEffect);
	}

	boolean checkALError() {
		boolean r = true;
		int err;
		// Drains pending errors until AL_NO_ERROR, printing each with a stack trace; returns false
		// if at least one was found.
		while((err = al.alGetError()) != AL.AL_NO_ERROR) {
			System.err.println("Warning: Error in OpenAL:");
			System.err.println(getALErrorString(err));
			new Throwable().printStackTrace();
			r = false;
		}
		return r;
	}

	@Override
	synchronized ALClip getSoundClip(String name) {
		return soundsAL.get(name);
	}

	@Override
	public Clip[] pauseAll() {
		Clip[] all = collectAllPlaying(); // Includes keeps and music
		for(Clip c : all) {
			c.pause();
		}
		return all;
	}

	@Override
	public void stopAll() {
		Clip[] all = collectAllPlaying();
		for(Clip c : all) {
			c.stop();
		}
	}

	/**
	 * Gathers playing named clips and kept clones under this lock, then the current music under
	 * musicLock; the two locks are taken one after the other, never nested.
	 */
	private ALClip[] collectAllPlaying() {
		ArrayList<ALClip> all = new ArrayList<ALClip>();
		synchronized(this) {
			for(ALClip c : soundsAL.values()) {
				if(c.isPlaying()) {
					all.add(c);
				}
			}
			for(Pair<ALClip, Integer> c : keeps) {
				if(c.a.isPlaying()) {
					all.add(c.a);
				}
			}
		}
		synchronized(musicLock) {
			if(currentMusic != null) {
				all.add(((ALMusicState) currentMusic).alClip);
			}
		}
		return all.toArray(new ALClip[all.size()]);
	}

	@Override
	public synchronized void deleteSound(String name) {
		ALClip s = soundsAL.get(name);
		if(s == null) {
			throw new RuntimeException("Cannot delete a sound that does not exist: " + name);
		}
		// ALClip.dispose calls remove(), which takes the entry out of soundsAL; the assertion
		// checks that.
		s.dispose();
		assert !soundsAL.containsKey(name) : name + " was disposed, but not removed (this should never happen here)";
	}

	synchronized void newClip(ALClip alClip) {
		allClips.put(alClip, null);
	}

	synchronized boolean remove(ALClip alClip) {
		allClips.remove(alClip);
		ALClip alRem = soundsAL.get(alClip.name);
		// A newer clip may have taken this name, so only the exact stored instance is removed; the
		// return value says whether it was.
		if(alRem != alClip) {
			return false;
		}
		soundsAL.remove(alClip.name);
		return true;
	}

	/**
	 * Touches only named clips, not kept clones or music.
	 */
	public synchronized void stopAllSounds() {
		Iterator<Map.Entry<String, ALClip>> it = soundsAL.entrySet().iterator();
		while(it.hasNext()) {
			Map.Entry<String, ALClip> pairs = it.next();
			pairs.getValue().stop();
		}
	}

	@Override
	public ALClip createClip(byte[] data, int channels, int bitsPerSample, int frameRate, String key, int type, int flags) {
		int fmt;
		// Any channel count other than 2 is treated as mono and any bit depth other than 16 as
		// 8-bit.
		if(channels == 2) {
			fmt = bitsPerSample == 16 ? AL.AL_FORMAT_STEREO16 : AL.AL_FORMAT_STEREO8;
		}else {
			fmt = bitsPerSample == 16 ? AL.AL_FORMAT_MONO16 : AL.AL_FORMAT_MONO8;
		}

		ALClip c;
		synchronized(this) {
			int buffer = generateBuffer();

			al.alBufferData(buffer, fmt, ByteBuffer.wrap(data), data.length, frameRate);
			c = new ALClip(this, key, type, flags, buffer, data);

			// A null key yields an unnamed clip that is tracked only weakly through allClips.
			if(key != null) {
				soundsAL.put(key, c);
			}
		}
		return c;
	}

	int generateBuffer() {
		int[] arr = new int[1];
		al.alGenBuffers(1, arr, 0);
		return arr[0];
	}

	ALClip generateSource(String name, int type, int flags, int buffer, byte[] bufferData) {
		return new ALClip(this, name, type, flags, buffer, bufferData);
	}

	@Override
	public synchronized void disposeAudio() {
		if(alctx != null) {
			alc.alcDestroyContext(alctx);
		}
		if(ald != null) {
			alc.alcCloseDevice(ald);
		}
		System.out.println("OpenAL stopped");
	}

	public static String getALErrorString(int err) {
		switch(err) {
			case AL.AL_NO_ERROR:
				return "AL_NO_ERROR";
			case AL.AL_INVALID_NAME:
				return "AL_INVALID_NAME";
			case AL.AL_INVALID_ENUM:
				return "AL_INVALID_ENUM";
			case AL.AL_INVALID_VALUE:
				return "AL_INVALID_VALUE";
			case AL.AL_INVALID_OPERATION:
				return "AL_INVALID_OPERATION";
			case AL.AL_OUT_OF_MEMORY:
				return "AL_OUT_OF_MEMORY";
			default:
				return "No such error code";
		}
	}

	/**
	 * Called from ALClip.finalize; the real disposal waits for the next stepImpl.
	 */
	synchronized void enqueueDisposal(ALClip alClip, boolean b) {
		disposalQueue.offer(new Pair<ALClip, Boolean>(alClip, b));
	}

	@Override
	public void stepImpl() {
		super.stepImpl();

		synchronized(this) {
			// Dispose clips queued by the finalizer
			Pair<ALClip, Boolean> p;
			while((p = disposalQueue.poll()) != null) {
				p.a.dispose(p.b);
			}

			// Each entry loses one step; it is dropped once its clip is disposed, or once the
			// count reaches 0 and the clip has stopped, so a clip still playing past its estimate
			// stays kept.
			for(Iterator<Pair<ALClip, Integer>> it = keeps.iterator(); it.hasNext();) {
				Pair<ALClip, Integer> ref = it.next();
				ref.b--;
				if(ref.a.isDisposed || (ref.b <= 0 && ref.a.isStopped())) {
					it.remove();
				}
			}
		}

		stepTimer++;
	}

	synchronized void preventGC(ALClip alClip, float milliseconds) {
		// Converts milliseconds to steps using SPS, e.g. if SPS were 60, 1000 ms gives (60000 + 1)
		// / 1000 = 60 steps.
		int frames = (int) ((milliseconds * SPS + 1) / 1000);
		int found = -1;
		for(int i = 0; i < keeps.size(); i++) {
			if(keeps.get(i).a == alClip) {
				found = i;
				break;
			}
		}

		// An existing entry is reset to the new count, or removed when milliseconds is 0; a 0
		// request for an unknown clip adds nothing.
		if(found != -1) {
			if(milliseconds == 0) {
				keeps.remove(found);
			}else {
				keeps.get(found).b = frames;
			}
		}else if(milliseconds != 0) {
			keeps.add(new Pair<ALClip, Integer>(alClip, frames));
		}
	}

	@Override
	public void applyCamera() {
		al.alListener3f(AL.AL_POSITION, (float) camPos.p[0], (float) camPos.p[1], (float) camPos.p[2]);

		{
			// AL_ORIENTATION takes the "at" vector followed by the "up" vector; up is derived as
			// camRight × camForward.
			float[] orientation = new float[6];
			V3D camZ = camRight.createCross(camForward);
			for(int i = 0; i < 3; i++) {
				orientation[i] = (float) camForward.p[i];
				orientation[3 + i] = (float) camZ.p[i];
			}
			al.alListenerfv(AL.AL_ORIENTATION, orientation, 0);
		}

		// The Doppler Effect is not bound to any units (nor is the speed of sound
		// for that matter), as long as we use the same units for both.
		// For instance, doppler effect calculations are the same whether the speed
		// of sound is in m/s or ft/s, and distances are in meters or feet.
		al.alListener3f(AL.AL_VELOCITY, (float) camSpeed.p[0], (float) camSpeed.p[1], (float) camSpeed.p[2]);
	}

	@Override
	protected synchronized void applyConstants() {
		al.alSpeedOfSound(SPEED_OF_SOUND);
	}

	@Override
	public void applyGlobalFrequency(int type) {
		// Only playing clips of the type are reapplied, collected into a set so a clip found both
		// by name and in keeps is handled once.
		LinkedHashSet<ALClip> change = new LinkedHashSet<ALClip>();
		for(ALClip c : soundsAL.values()) {
			if(c.isPlaying() && c.type == type) {
				change.add(c);
			}
		}
		for(Pair<ALClip, Integer> c : keeps) {
			if(!c.a.isDisposed && c.b > 0 && c.a.isPlaying() && c.a.type == type) {
				change.add(c.a);
			}
		}

		for(ALClip c : change) {
			float oldPitch = (float) c.getFrequency();
			V3D oldVelocity = c.getSpeed();
			c.setSpeed(oldVelocity, oldPitch); // Calls applySpeed(), which applies frequency
		}
		checkALError();
	}

	@Override
	public void applyGlobalVolume(int type) {
		// Unlike frequency, every clip of the type is updated, playing or not, since maxGain is
		// stored and applied again whenever a source is claimed.
		LinkedHashSet<ALClip> change = new LinkedHashSet<ALClip>();
		// Type 2 is the music type
		if(type == 2 && currentMusic != null) {
			ALClip clip = ((ALMusicState) currentMusic).alClip;
			if(clip != null) {
				clip.setMaxGain(globalVolume[type]);
			}
		}
		for(ALClip c : soundsAL.values()) {
			if(c.type == type) {
				change.add(c);
			}
		}
		for(Pair<ALClip, Integer> c : keeps) {
			if(!c.a.isDisposed && c.b > 0 && c.a.type == type) {
				change.add(c.a);
			}
		}

		for(ALClip c : change) {
			c.setMaxGain(globalVolume[type]); // Calls applyMaxGain(), which applies global volume
		}
	}
}
