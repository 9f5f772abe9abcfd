/*
 * Wraps an OpenAL AL object so that each call is forwarded to it and then followed by an
 * alGetError query. The constructor stores the delegate, and each override calls the same method
 * on it with the same arguments, keeps any return value, then passes its own method name to check.
 * check throws an ALException when the code is anything other than AL_NO_ERROR, so a failure
 * surfaces at the call that caused it rather than later. alGetError alone is forwarded with no
 * check. Since the wrapper holds no state beyond the delegate, it can be used wherever an AL is
 * expected.
 */
package audio;

import com.jogamp.openal.AL;
import com.jogamp.openal.ALException;

/**
 * Checks for an OpenAL error after every call to the wrapped AL, as JOGL's DebugGL does for GL,
 * and throws an ALException naming the call and the error.
 */
public class DebugAL implements AL {
	/**
	 * The delegate that does the real work and is also asked for errors; it is set once and never
	 * replaced.
	 */
	private final AL al;

	/**
	 * The delegate must not be null: nothing here checks it, so a null would show up as a
	 * NullPointerException at the first forwarded call.
	 */
	public DebugAL(AL al) {
		this.al = al;
	}

	/**
	 * alGetError returns the first error recorded since the last query and resets it, so the
	 * message names the call just made. An error left by an earlier call made directly on the
	 * delegate would also be blamed on this call.
	 */
	private void check(String call) {
		int err = al.alGetError();
		// AL_NO_ERROR is inherited from the AL interface, which is why it needs no qualifier.
		if(err != AL_NO_ERROR) {
			// The exception is unchecked, which is why none of the overrides declares a throws
			// clause; the message carries both the readable text and the raw code, as in "OpenAL
			// error <text> (<code>) after alSourcePlay".
			throw new ALException("OpenAL error " + ALAudio.getALErrorString(err) + " (" + err + ") after " + call);
		}
	}

	/**
	 * State toggles: an unknown capability would be reported here instead of being silently
	 * ignored.
	 */
	@Override
	public void alEnable(int arg0) {
		al.alEnable(arg0);
		check("alEnable");
	}

	@Override
	public void alDisable(int arg0) {
		al.alDisable(arg0);
		check("alDisable");
	}

	/**
	 * In the value-returning pattern the result is held in r until check has run, so on an error
	 * the value is dropped and the caller gets the exception instead.
	 */
	@Override
	public boolean alIsEnabled(int arg0) {
		boolean r = al.alIsEnabled(arg0);
		check("alIsEnabled");
		return r;
	}

	/**
	 * The Doppler and speed-of-sound settings are separate calls, each with its own check, so the
	 * message tells which one rejected its value.
	 */
	@Override
	public void alDopplerFactor(float arg0) {
		al.alDopplerFactor(arg0);
		check("alDopplerFactor");
	}

	@Override
	public void alDopplerVelocity(float arg0) {
		al.alDopplerVelocity(arg0);
		check("alDopplerVelocity");
	}

	@Override
	public void alSpeedOfSound(float arg0) {
		al.alSpeedOfSound(arg0);
		check("alSpeedOfSound");
	}

	@Override
	public void alDistanceModel(int arg0) {
		al.alDistanceModel(arg0);
		check("alDistanceModel");
	}

	/**
	 * The string is fetched before the check, like the other getters, and is returned only if no
	 * error was raised.
	 */
	@Override
	public java.lang.String alGetString(int arg0) {
		java.lang.String r = al.alGetString(arg0);
		check("alGetString");
		return r;
	}

	/**
	 * Every array query has two overloads: one takes an NIO buffer and one takes an array with an
	 * offset. Both report the same name, so the message does not say which overload failed.
	 */
	@Override
	public void alGetBooleanv(int arg0, java.nio.ByteBuffer arg1) {
		al.alGetBooleanv(arg0, arg1);
		check("alGetBooleanv");
	}

	@Override
	public void alGetBooleanv(int arg0, byte[] arg1, int arg2) {
		al.alGetBooleanv(arg0, arg1, arg2);
		check("alGetBooleanv");
	}

	@Override
	public void alGetIntegerv(int arg0, java.nio.IntBuffer arg1) {
		al.alGetIntegerv(arg0, arg1);
		check("alGetIntegerv");
	}

	@Override
	public void alGetIntegerv(int arg0, int[] arg1, int arg2) {
		al.alGetIntegerv(arg0, arg1, arg2);
		check("alGetIntegerv");
	}

	@Override
	public void alGetFloatv(int arg0, java.nio.FloatBuffer arg1) {
		al.alGetFloatv(arg0, arg1);
		check("alGetFloatv");
	}

	@Override
	public void alGetFloatv(int arg0, float[] arg1, int arg2) {
		al.alGetFloatv(arg0, arg1, arg2);
		check("alGetFloatv");
	}

	@Override
	public void alGetDoublev(int arg0, java.nio.DoubleBuffer arg1) {
		al.alGetDoublev(arg0, arg1);
		check("alGetDoublev");
	}

	@Override
	public void alGetDoublev(int arg0, double[] arg1, int arg2) {
		al.alGetDoublev(arg0, arg1, arg2);
		check("alGetDoublev");
	}

	/**
	 * The single-value getters return their result directly and follow the same hold-then-check
	 * order as alIsEnabled.
	 */
	@Override
	public boolean alGetBoolean(int arg0) {
		boolean r = al.alGetBoolean(arg0);
		check("alGetBoolean");
		return r;
	}

	@Override
	public int alGetInteger(int arg0) {
		int r = al.alGetInteger(arg0);
		check("alGetInteger");
		return r;
	}

	@Override
	public float alGetFloat(int arg0) {
		float r = al.alGetFloat(arg0);
		check("alGetFloat");
		return r;
	}

	@Override
	public double alGetDouble(int arg0) {
		double r = al.alGetDouble(arg0);
		check("alGetDouble");
		return r;
	}

	/**
	 * This call is left unchecked because check itself calls alGetError, which clears the error.
	 * Checking here would consume the very code the caller asked for and always hand back
	 * AL_NO_ERROR.
	 */
	@Override
	public int alGetError() {
		return al.alGetError();
	}

	/**
	 * The extension name is forwarded unchanged, and any error from the lookup is raised before
	 * the boolean is returned.
	 */
	@Override
	public boolean alIsExtensionPresent(java.lang.String arg0) {
		boolean r = al.alIsExtensionPresent(arg0);
		check("alIsExtensionPresent");
		return r;
	}

	/**
	 * Same pattern as the other getters: the enum value is returned only when the query raised no
	 * error.
	 */
	@Override
	public int alGetEnumValue(java.lang.String arg0) {
		int r = al.alGetEnumValue(arg0);
		check("alGetEnumValue");
		return r;
	}

	/**
	 * The listener setters come in float, three-float, vector, integer, three-integer and
	 * integer-vector forms, and each form has its own check label.
	 */
	@Override
	public void alListenerf(int arg0, float arg1) {
		al.alListenerf(arg0, arg1);
		check("alListenerf");
	}

	@Override
	public void alListener3f(int arg0, float arg1, float arg2, float arg3) {
		al.alListener3f(arg0, arg1, arg2, arg3);
		check("alListener3f");
	}

	/**
	 * The vector forms read their values from arg1, either the buffer or, in the overload below,
	 * the array starting at the offset arg2.
	 */
	@Override
	public void alListenerfv(int arg0, java.nio.FloatBuffer arg1) {
		al.alListenerfv(arg0, arg1);
		check("alListenerfv");
	}

	@Override
	public void alListenerfv(int arg0, float[] arg1, int arg2) {
		al.alListenerfv(arg0, arg1, arg2);
		check("alListenerfv");
	}

	@Override
	public void alListeneri(int arg0, int arg1) {
		al.alListeneri(arg0, arg1);
		check("alListeneri");
	}

	@Override
	public void alListener3i(int arg0, int arg1, int arg2, int arg3) {
		al.alListener3i(arg0, arg1, arg2, arg3);
		check("alListener3i");
	}

	@Override
	public void alListeneriv(int arg0, java.nio.IntBuffer arg1) {
		al.alListeneriv(arg0, arg1);
		check("alListeneriv");
	}

	@Override
	public void alListeneriv(int arg0, int[] arg1, int arg2) {
		al.alListeneriv(arg0, arg1, arg2);
		check("alListeneriv");
	}

	/**
	 * The listener getters write into the caller's buffer or array; on an error the exception
	 * reaches the caller before it can read those outputs.
	 */
	@Override
	public void alGetListenerf(int arg0, java.nio.FloatBuffer arg1) {
		al.alGetListenerf(arg0, arg1);
		check("alGetListenerf");
	}

	@Override
	public void alGetListenerf(int arg0, float[] arg1, int arg2) {
		al.alGetListenerf(arg0, arg1, arg2);
		check("alGetListenerf");
	}

	@Override
	public void alGetListener3f(int arg0, java.nio.FloatBuffer arg1, java.nio.FloatBuffer arg2, java.nio.FloatBuffer arg3) {
		al.alGetListener3f(arg0, arg1, arg2, arg3);
		check("alGetListener3f");
	}

	/**
	 * In the array form, each output array is followed by its own offset: arg1 with arg2, arg3
	 * with arg4, and arg5 with arg6.
	 */
	@Override
	public void alGetListener3f(int arg0, float[] arg1, int arg2, float[] arg3, int arg4, float[] arg5, int arg6) {
		al.alGetListener3f(arg0, arg1, arg2, arg3, arg4, arg5, arg6);
		check("alGetListener3f");
	}

	@Override
	public void alGetListenerfv(int arg0, java.nio.FloatBuffer arg1) {
		al.alGetListenerfv(arg0, arg1);
		check("alGetListenerfv");
	}

	@Override
	public void alGetListenerfv(int arg0, float[] arg1, int arg2) {
		al.alGetListenerfv(arg0, arg1, arg2);
		check("alGetListenerfv");
	}

	@Override
	public void alGetListeneri(int arg0, java.nio.IntBuffer arg1) {
		al.alGetListeneri(arg0, arg1);
		check("alGetListeneri");
	}

	@Override
	public void alGetListeneri(int arg0, int[] arg1, int arg2) {
		al.alGetListeneri(arg0, arg1, arg2);
		check("alGetListeneri");
	}

	@Override
	public void alGetListener3i(int arg0, java.nio.IntBuffer arg1, java.nio.IntBuffer arg2, java.nio.IntBuffer arg3) {
		al.alGetListener3i(arg0, arg1, arg2, arg3);
		check("alGetListener3i");
	}

	@Override
	public void alGetListener3i(int arg0, int[] arg1, int arg2, int[] arg3, int arg4, int[] arg5, int arg6) {
		al.alGetListener3i(arg0, arg1, arg2, arg3, arg4, arg5, arg6);
		check("alGetListener3i");
	}

	@Override
	public void alGetListeneriv(int arg0, java.nio.IntBuffer arg1) {
		al.alGetListeneriv(arg0, arg1);
		check("alGetListeneriv");
	}

	@Override
	public void alGetListeneriv(int arg0, int[] arg1, int arg2) {
		al.alGetListeneriv(arg0, arg1, arg2);
		check("alGetListeneriv");
	}

	/**
	 * Source generation writes arg0 new ids into arg1. If check throws, the caller should not use
	 * whatever is in arg1.
	 */
	@Override
	public void alGenSources(int arg0, java.nio.IntBuffer arg1) {
		al.alGenSources(arg0, arg1);
		check("alGenSources");
	}

	@Override
	public void alGenSources(int arg0, int[] arg1, int arg2) {
		al.alGenSources(arg0, arg1, arg2);
		check("alGenSources");
	}

	/**
	 * Deleting sources is checked the same way, so an id that cannot be deleted raises the
	 * exception right at this call.
	 */
	@Override
	public void alDeleteSources(int arg0, java.nio.IntBuffer arg1) {
		al.alDeleteSources(arg0, arg1);
		check("alDeleteSources");
	}

	@Override
	public void alDeleteSources(int arg0, int[] arg1, int arg2) {
		al.alDeleteSources(arg0, arg1, arg2);
		check("alDeleteSources");
	}

	/**
	 * The identity test is forwarded and checked like the other boolean getters.
	 */
	@Override
	public boolean alIsSource(int arg0) {
		boolean r = al.alIsSource(arg0);
		check("alIsSource");
		return r;
	}

	/**
	 * The source setters take the source id as arg0 and the parameter as arg1, so one failing
	 * label here covers any parameter of any source.
	 */
	@Override
	public void alSourcef(int arg0, int arg1, float arg2) {
		al.alSourcef(arg0, arg1, arg2);
		check("alSourcef");
	}

	@Override
	public void alSource3f(int arg0, int arg1, float arg2, float arg3, float arg4) {
		al.alSource3f(arg0, arg1, arg2, arg3, arg4);
		check("alSource3f");
	}

	@Override
	public void alSourcefv(int arg0, int arg1, java.nio.FloatBuffer arg2) {
		al.alSourcefv(arg0, arg1, arg2);
		check("alSourcefv");
	}

	@Override
	public void alSourcefv(int arg0, int arg1, float[] arg2, int arg3) {
		al.alSourcefv(arg0, arg1, arg2, arg3);
		check("alSourcefv");
	}

	@Override
	public void alSourcei(int arg0, int arg1, int arg2) {
		al.alSourcei(arg0, arg1, arg2);
		check("alSourcei");
	}

	@Override
	public void alSource3i(int arg0, int arg1, int arg2, int arg3, int arg4) {
		al.alSource3i(arg0, arg1, arg2, arg3, arg4);
		check("alSource3i");
	}

	@Override
	public void alSourceiv(int arg0, int arg1, java.nio.IntBuffer arg2) {
		al.alSourceiv(arg0, arg1, arg2);
		check("alSourceiv");
	}

	@Override
	public void alSourceiv(int arg0, int arg1, int[] arg2, int arg3) {
		al.alSourceiv(arg0, arg1, arg2, arg3);
		check("alSourceiv");
	}

	/**
	 * The source getters fill their output arguments the same way the listener getters do, with
	 * the check running before control returns.
	 */
	@Override
	public void alGetSourcef(int arg0, int arg1, java.nio.FloatBuffer arg2) {
		al.alGetSourcef(arg0, arg1, arg2);
		check("alGetSourcef");
	}

	@Override
	public void alGetSourcef(int arg0, int arg1, float[] arg2, int arg3) {
		al.alGetSourcef(arg0, arg1, arg2, arg3);
		check("alGetSourcef");
	}

	@Override
	public void alGetSource3f(int arg0, int arg1, java.nio.FloatBuffer arg2, java.nio.FloatBuffer arg3, java.nio.FloatBuffer arg4) {
		al.alGetSource3f(arg0, arg1, arg2, arg3, arg4);
		check("alGetSource3f");
	}

	@Override
	public void alGetSource3f(int arg0, int arg1, float[] arg2, int arg3, float[] arg4, int arg5, float[] arg6, int arg7) {
		al.alGetSource3f(arg0, arg1, arg2, arg3, arg4, arg5, arg6, arg7);
		check("alGetSource3f");
	}

	@Override
	public void alGetSourcefv(int arg0, int arg1, java.nio.FloatBuffer arg2) {
		al.alGetSourcefv(arg0, arg1, arg2);
		check("alGetSourcefv");
	}

	@Override
	public void alGetSourcefv(int arg0, int arg1, float[] arg2, int arg3) {
		al.alGetSourcefv(arg0, arg1, arg2, arg3);
		check("alGetSourcefv");
	}

	@Override
	public void alGetSourcei(int arg0, int arg1, java.nio.IntBuffer arg2) {
		al.alGetSourcei(arg0, arg1, arg2);
		check("alGetSourcei");
	}

	@Override
	public void alGetSourcei(int arg0, int arg1, int[] arg2, int arg3) {
		al.alGetSourcei(arg0, arg1, arg2, arg3);
		check("alGetSourcei");
	}

	@Override
	public void alGetSource3i(int arg0, int arg1, java.nio.IntBuffer arg2, java.nio.IntBuffer arg3, java.nio.IntBuffer arg4) {
		al.alGetSource3i(arg0, arg1, arg2, arg3, arg4);
		check("alGetSource3i");
	}

	@Override
	public void alGetSource3i(int arg0, int arg1, int[] arg2, int arg3, int[] arg4, int arg5, int[] arg6, int arg7) {
		al.alGetSource3i(arg0, arg1, arg2, arg3, arg4, arg5, arg6, arg7);
		check("alGetSource3i");
	}

	@Override
	public void alGetSourceiv(int arg0, int arg1, java.nio.IntBuffer arg2) {
		al.alGetSourceiv(arg0, arg1, arg2);
		check("alGetSourceiv");
	}

	@Override
	public void alGetSourceiv(int arg0, int arg1, int[] arg2, int arg3) {
		al.alGetSourceiv(arg0, arg1, arg2, arg3);
		check("alGetSourceiv");
	}

	/**
	 * Play, stop, rewind and pause each act on one source id and are checked one at a time.
	 */
	@Override
	public void alSourcePlay(int arg0) {
		al.alSourcePlay(arg0);
		check("alSourcePlay");
	}

	@Override
	public void alSourceStop(int arg0) {
		al.alSourceStop(arg0);
		check("alSourceStop");
	}

	@Override
	public void alSourceRewind(int arg0) {
		al.alSourceRewind(arg0);
		check("alSourceRewind");
	}

	@Override
	public void alSourcePause(int arg0) {
		al.alSourcePause(arg0);
		check("alSourcePause");
	}

	/**
	 * The v-forms act on arg0 sources at once, and one check covers the whole batch, so the
	 * exception does not say which source failed.
	 */
	@Override
	public void alSourcePlayv(int arg0, java.nio.IntBuffer arg1) {
		al.alSourcePlayv(arg0, arg1);
		check("alSourcePlayv");
	}

	@Override
	public void alSourcePlayv(int arg0, int[] arg1, int arg2) {
		al.alSourcePlayv(arg0, arg1, arg2);
		check("alSourcePlayv");
	}

	@Override
	public void alSourceStopv(int arg0, java.nio.IntBuffer arg1) {
		al.alSourceStopv(arg0, arg1);
		check("alSourceStopv");
	}

	@Override
	public void alSourceStopv(int arg0, int[] arg1, int arg2) {
		al.alSourceStopv(arg0, arg1, arg2);
		check("alSourceStopv");
	}

	@Override
	public void alSourceRewindv(int arg0, java.nio.IntBuffer arg1) {
		al.alSourceRewindv(arg0, arg1);
		check("alSourceRewindv");
	}

	@Override
	public void alSourceRewindv(int arg0, int[] arg1, int arg2) {
		al.alSourceRewindv(arg0, arg1, arg2);
		check("alSourceRewindv");
	}

	@Override
	public void alSourcePausev(int arg0, java.nio.IntBuffer arg1) {
		al.alSourcePausev(arg0, arg1);
		check("alSourcePausev");
	}

	@Override
	public void alSourcePausev(int arg0, int[] arg1, int arg2) {
		al.alSourcePausev(arg0, arg1, arg2);
		check("alSourcePausev");
	}

	/**
	 * Queueing passes the source, the count and the buffer ids unchanged; a rejected queue request
	 * is reported under this name.
	 */
	@Override
	public void alSourceQueueBuffers(int arg0, int arg1, java.nio.IntBuffer arg2) {
		al.alSourceQueueBuffers(arg0, arg1, arg2);
		check("alSourceQueueBuffers");
	}

	@Override
	public void alSourceQueueBuffers(int arg0, int arg1, int[] arg2, int arg3) {
		al.alSourceQueueBuffers(arg0, arg1, arg2, arg3);
		check("alSourceQueueBuffers");
	}

	/**
	 * Unqueueing writes the removed buffer ids into the output argument, which is valid only when
	 * no exception was raised.
	 */
	@Override
	public void alSourceUnqueueBuffers(int arg0, int arg1, java.nio.IntBuffer arg2) {
		al.alSourceUnqueueBuffers(arg0, arg1, arg2);
		check("alSourceUnqueueBuffers");
	}

	@Override
	public void alSourceUnqueueBuffers(int arg0, int arg1, int[] arg2, int arg3) {
		al.alSourceUnqueueBuffers(arg0, arg1, arg2, arg3);
		check("alSourceUnqueueBuffers");
	}

	/**
	 * Buffer generation follows the same rule as source generation: the ids in arg1 are usable
	 * only if check did not throw.
	 */
	@Override
	public void alGenBuffers(int arg0, java.nio.IntBuffer arg1) {
		al.alGenBuffers(arg0, arg1);
		check("alGenBuffers");
	}

	@Override
	public void alGenBuffers(int arg0, int[] arg1, int arg2) {
		al.alGenBuffers(arg0, arg1, arg2);
		check("alGenBuffers");
	}

	/**
	 * Both delete overloads are checked, so an error from deleting buffers is caught right at this
	 * call.
	 */
	@Override
	public void alDeleteBuffers(int arg0, java.nio.IntBuffer arg1) {
		al.alDeleteBuffers(arg0, arg1);
		check("alDeleteBuffers");
	}

	@Override
	public void alDeleteBuffers(int arg0, int[] arg1, int arg2) {
		al.alDeleteBuffers(arg0, arg1, arg2);
		check("alDeleteBuffers");
	}

	@Override
	public boolean alIsBuffer(int arg0) {
		boolean r = al.alIsBuffer(arg0);
		check("alIsBuffer");
		return r;
	}

	/**
	 * The buffer id, format, data, size and rate are passed through unchanged, and the check runs
	 * after the delegate has returned from the upload.
	 */
	@Override
	public void alBufferData(int arg0, int arg1, java.nio.Buffer arg2, int arg3, int arg4) {
		al.alBufferData(arg0, arg1, arg2, arg3, arg4);
		check("alBufferData");
	}

	/**
	 * The buffer setters mirror the source setters, with the buffer id as arg0 and the parameter
	 * as arg1.
	 */
	@Override
	public void alBufferf(int arg0, int arg1, float arg2) {
		al.alBufferf(arg0, arg1, arg2);
		check("alBufferf");
	}

	@Override
	public void alBuffer3f(int arg0, int arg1, float arg2, float arg3, float arg4) {
		al.alBuffer3f(arg0, arg1, arg2, arg3, arg4);
		check("alBuffer3f");
	}

	@Override
	public void alBufferfv(int arg0, int arg1, java.nio.FloatBuffer arg2) {
		al.alBufferfv(arg0, arg1, arg2);
		check("alBufferfv");
	}

	@Override
	public void alBufferfv(int arg0, int arg1, float[] arg2, int arg3) {
		al.alBufferfv(arg0, arg1, arg2, arg3);
		check("alBufferfv");
	}

	@Override
	public void alBufferi(int arg0, int arg1, int arg2) {
		al.alBufferi(arg0, arg1, arg2);
		check("alBufferi");
	}

	@Override
	public void alBuffer3i(int arg0, int arg1, int arg2, int arg3, int arg4) {
		al.alBuffer3i(arg0, arg1, arg2, arg3, arg4);
		check("alBuffer3i");
	}

	@Override
	public void alBufferiv(int arg0, int arg1, java.nio.IntBuffer arg2) {
		al.alBufferiv(arg0, arg1, arg2);
		check("alBufferiv");
	}

	@Override
	public void alBufferiv(int arg0, int arg1, int[] arg2, int arg3) {
		al.alBufferiv(arg0, arg1, arg2, arg3);
		check("alBufferiv");
	}

	/**
	 * The buffer getters fill their outputs just as the source and listener getters do, under the
	 * same hold-until-checked order.
	 */
	@Override
	public void alGetBufferf(int arg0, int arg1, java.nio.FloatBuffer arg2) {
		al.alGetBufferf(arg0, arg1, arg2);
		check("alGetBufferf");
	}

	@Override
	public void alGetBufferf(int arg0, int arg1, float[] arg2, int arg3) {
		al.alGetBufferf(arg0, arg1, arg2, arg3);
		check("alGetBufferf");
	}

	@Override
	public void alGetBuffer3f(int arg0, int arg1, java.nio.FloatBuffer arg2, java.nio.FloatBuffer arg3, java.nio.FloatBuffer arg4) {
		al.alGetBuffer3f(arg0, arg1, arg2, arg3, arg4);
		check("alGetBuffer3f");
	}

	/**
	 * In the array form, each output array is again followed by its own offset.
	 */
	@Override
	public void alGetBuffer3f(int arg0, int arg1, float[] arg2, int arg3, float[] arg4, int arg5, float[] arg6, int arg7) {
		al.alGetBuffer3f(arg0, arg1, arg2, arg3, arg4, arg5, arg6, arg7);
		check("alGetBuffer3f");
	}

	@Override
	public void alGetBufferfv(int arg0, int arg1, java.nio.FloatBuffer arg2) {
		al.alGetBufferfv(arg0, arg1, arg2);
		check("alGetBufferfv");
	}

	@Override
	public void alGetBufferfv(int arg0, int arg1, float[] arg2, int arg3) {
		al.alGetBufferfv(arg0, arg1, arg2, arg3);
		check("alGetBufferfv");
	}

	@Override
	public void alGetBufferi(int arg0, int arg1, java.nio.IntBuffer arg2) {
		al.alGetBufferi(arg0, arg1, arg2);
		check("alGetBufferi");
	}

	@Override
	public void alGetBufferi(int arg0, int arg1, int[] arg2, int arg3) {
		al.alGetBufferi(arg0, arg1, arg2, arg3);
		check("alGetBufferi");
	}

	@Override
	public void alGetBuffer3i(int arg0, int arg1, java.nio.IntBuffer arg2, java.nio.IntBuffer arg3, java.nio.IntBuffer arg4) {
		al.alGetBuffer3i(arg0, arg1, arg2, arg3, arg4);
		check("alGetBuffer3i");
	}

	@Override
	public void alGetBuffer3i(int arg0, int arg1, int[] arg2, int arg3, int[] arg4, int arg5, int[] arg6, int arg7) {
		al.alGetBuffer3i(arg0, arg1, arg2, arg3, arg4, arg5, arg6, arg7);
		check("alGetBuffer3i");
	}

	@Override
	public void alGetBufferiv(int arg0, int arg1, java.nio.IntBuffer arg2) {
		al.alGetBufferiv(arg0, arg1, arg2);
		check("alGetBufferiv");
	}

	/**
	 * Because the class is concrete and implements AL, every abstract method of that interface
	 * needs an override here. A new override should keep the forward-then-check order and pass its
	 * own method name to check.
	 */
	@Override
	public void alGetBufferiv(int arg0, int arg1, int[] arg2, int arg3) {
		al.alGetBufferiv(arg0, arg1, arg2, arg3);
		check("alGetBufferiv");
	}
}
