/*
 * Stand-in for the game's native library (the engine's C++ side, not rebuilt here). It implements
 * every native method that com.LorroVel declares and logs each call with its arguments through
 * android.util.Log under the tag "game", so that a run shows what reached the game.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>

static void game_log(JNIEnv *env, const char *format, ...)
{
    char message[512];
    va_list args;
    va_start(args, format);
    vsnprintf(message, sizeof message, format, args);
    va_end(args);
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    (*env)->CallStaticIntMethod(env, log, info, (*env)->NewStringUTF(env, "game"), (*env)->NewStringUTF(env, message));
}

/* A screen with no cutout: left, bottom, right and top insets are all zero. */
JNIEXPORT jintArray JNICALL Java_com_LorroVel_AppHelper_GetSafeArea(JNIEnv *env, jclass cls)
{
    game_log(env, "GetSafeArea()");
    return (*env)->NewIntArray(env, 4);
}

JNIEXPORT void JNICALL Java_com_LorroVel_AppHelper_onConfirmCompleted(JNIEnv *env, jclass cls, jlong id, jlong button)
{
    game_log(env, "onConfirmCompleted(%lld, %lld)", (long long)id, (long long)button);
}

JNIEXPORT void JNICALL Java_com_LorroVel_AppHelper_onTrimMemory(JNIEnv *env, jclass cls)
{
    game_log(env, "onTrimMemory()");
}

JNIEXPORT void JNICALL Java_com_LorroVel_AppHelper_onNavigationUrl(JNIEnv *env, jclass cls, jstring url)
{
    const char *chars = (*env)->GetStringUTFChars(env, url, NULL);
    game_log(env, "onNavigationUrl(%s)", chars);
    (*env)->ReleaseStringUTFChars(env, url, chars);
}

JNIEXPORT void JNICALL Java_com_LorroVel_AppHelper_SetIsPad(JNIEnv *env, jclass cls, jboolean isPad, jboolean isTablet)
{
    game_log(env, "SetIsPad(%s, %s)", isPad ? "true" : "false", isTablet ? "true" : "false");
}

JNIEXPORT void JNICALL Java_com_LorroVel_AppHelper_SetScaleFactor(JNIEnv *env, jclass cls, jfloat scale)
{
    game_log(env, "SetScaleFactor(%g)", scale);
}

JNIEXPORT void JNICALL Java_com_LorroVel_AppHelper_nativeSetBannerHeight(JNIEnv *env, jclass cls, jint height)
{
    game_log(env, "nativeSetBannerHeight(%d)", height);
}

JNIEXPORT void JNICALL Java_com_LorroVel_AppHelper_OnConsented(JNIEnv *env, jclass cls, jboolean granted)
{
    game_log(env, "OnConsented(%s)", granted ? "true" : "false");
}

JNIEXPORT void JNICALL Java_com_LorroVel_AppHelper_OnResetConsented(JNIEnv *env, jclass cls)
{
    game_log(env, "OnResetConsented()");
}

JNIEXPORT void JNICALL Java_com_LorroVel_FTextHelper_nativeDrawed(JNIEnv *env, jclass cls, jlong ptr, jint width, jint height,
    jbyteArray pixels, jfloat left, jfloat top, jfloat boundWidth, jfloat boundHeight, jfloat advance, jfloat lineHeight)
{
    int inked = 0;
    if (pixels != NULL) {
        jsize length = (*env)->GetArrayLength(env, pixels);
        jbyte *bytes = (*env)->GetByteArrayElements(env, pixels, NULL);
        for (jsize i = 0; i < length; i++)
            if (bytes[i] != 0) inked++;
        (*env)->ReleaseByteArrayElements(env, pixels, bytes, JNI_ABORT);
    }
    game_log(env, "nativeDrawed(%lld, %d, %d, %g, %g, %g, %g, %g, %g) inked %d", (long long)ptr, width, height,
        left, top, boundWidth, boundHeight, advance, lineHeight, inked);
}

/* Fills the whole buffer with a frame whose shade follows the texture id; returns the bytes written. */
JNIEXPORT jint JNICALL Java_com_LorroVel_MediaHelper_mediaFillAppendingFrame(JNIEnv *env, jclass cls, jobject dest, jlong textureId)
{
    unsigned char *frame = (*env)->GetDirectBufferAddress(env, dest);
    jlong length = frame != NULL ? (*env)->GetDirectBufferCapacity(env, dest) : 0;
    for (jlong i = 0; i < length; i++)
        frame[i] = (unsigned char)(i + textureId);
    game_log(env, "mediaFillAppendingFrame(%lld) wrote %lld", (long long)textureId, (long long)length);
    return (jint)length;
}
