/* JNI binding of Xlib's XkbSetDetectableAutoRepeat for owg.util.xkb.XkbDetectableAutoRepeat. */
#include <stdint.h>
#include <jni.h>
#include <X11/XKBlib.h>

JNIEXPORT jboolean JNICALL Java_owg_util_xkb_XkbDetectableAutoRepeat_XkbSetDetectableAutoRepeat(
		JNIEnv *env, jclass cls, jlong displayHandle, jboolean detectable) {
	Bool supported = False;
	XkbSetDetectableAutoRepeat((Display *) (intptr_t) displayHandle, detectable ? True : False, &supported);
	return supported ? JNI_TRUE : JNI_FALSE;
}
