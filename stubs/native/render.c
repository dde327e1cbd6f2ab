/* Stand-in for the native background renderer (librender) that BackgroundView loads: the real
 * renderer is GPU code that is not part of this project. nativeCreate hands out a non-zero handle;
 * the other calls accept it and draw nothing. */
#include <jni.h>

static jint next_handle = 1;

JNIEXPORT jint JNICALL Java_com_qualcomm_adrenobrowser_BackgroundView_nativeCreate(JNIEnv *env, jobject self)
{
    return next_handle++;
}

JNIEXPORT void JNICALL Java_com_qualcomm_adrenobrowser_BackgroundView_nativeRecreate(JNIEnv *env, jclass cls, jint handle)
{
}

JNIEXPORT void JNICALL Java_com_qualcomm_adrenobrowser_BackgroundView_nativeDestroy(JNIEnv *env, jclass cls, jint handle)
{
}

JNIEXPORT void JNICALL Java_com_qualcomm_adrenobrowser_BackgroundView_nativeResize(JNIEnv *env, jclass cls, jint handle, jint width, jint height)
{
}

JNIEXPORT void JNICALL Java_com_qualcomm_adrenobrowser_BackgroundView_nativeDraw(JNIEnv *env, jclass cls, jint handle)
{
}

JNIEXPORT void JNICALL Java_com_qualcomm_adrenobrowser_BackgroundView_nativeTouch(JNIEnv *env, jclass cls, jint handle, jint index, jfloat x, jfloat y)
{
}
