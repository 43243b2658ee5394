/* Stand-in for the native engine libmeJNICore: it renders and plays nothing; each call is reported to Android's log under the tag "meJNICore". */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>

static void report(JNIEnv *env, const char *format, ...)
{
	char text[512];
	va_list args;
	va_start(args, format);
	vsnprintf(text, sizeof text, format, args);
	va_end(args);
	jclass log = (*env)->FindClass(env, "android/util/Log");
	jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
	(*env)->CallStaticIntMethod(env, log, info, (*env)->NewStringUTF(env, "meJNICore"), (*env)->NewStringUTF(env, text));
}

static void reportString(JNIEnv *env, const char *name, jstring value)
{
	const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
	report(env, "%s(%s)", name, chars);
	(*env)->ReleaseStringUTFChars(env, value, chars);
}

#define ENGINE(name) JNIEXPORT void JNICALL Java_com_selvetra_meAndroidPlayer_meRenderer_##name

ENGINE(PlayerSetPackageName)(JNIEnv *env, jclass c, jstring packageName) { reportString(env, "PlayerSetPackageName", packageName); }
ENGINE(PlayerInit)(JNIEnv *env, jclass c, jstring packName) { reportString(env, "PlayerInit", packName); }
ENGINE(PlayerPause)(JNIEnv *env, jclass c) { report(env, "PlayerPause()"); }
ENGINE(PlayerRestore)(JNIEnv *env, jclass c) { report(env, "PlayerRestore()"); }
ENGINE(PlayerUpdate)(JNIEnv *env, jclass c) { report(env, "PlayerUpdate()"); }
ENGINE(PlayerClose)(JNIEnv *env, jclass c) { report(env, "PlayerClose()"); }
ENGINE(meFrameBufferSize)(JNIEnv *env, jclass c, jint width, jint height) { report(env, "meFrameBufferSize(%d, %d)", width, height); }

#define TOUCH(name) ENGINE(name)(JNIEnv *env, jclass c, jfloat x, jfloat y, jfloat ox, jfloat oy, jint touchId) \
	{ report(env, #name "(%g, %g, %d)", x, y, touchId); }

TOUCH(meEventDown)
TOUCH(meEventMove)
TOUCH(meEventUp)
