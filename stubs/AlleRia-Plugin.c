/*
 * Stand-in for the native AR engine library AlleRia-Plugin, which is a host and is not rebuilt
 * here. It does no tracking or drawing: for each camera frame it writes one line to the Android
 * log (tag AlleRia-Plugin) with the size, byte count and orientation it was handed and the mean of
 * the frame's Y plane (its first width x height bytes), so that a run shows what reached the engine.
 */
#include <jni.h>
#include <stdio.h>

JNIEXPORT void JNICALL Java_cn_alleria_engine_AlleRiaNative_nativeCameraFrameProcessing(
        JNIEnv *env, jclass cls, jint pix_width, jint pix_height, jbyteArray frameBuffer, jint orientation) {
    jsize length = (*env)->GetArrayLength(env, frameBuffer);
    jsize count = pix_width * pix_height < length ? pix_width * pix_height : length;
    jbyte *bytes = (*env)->GetByteArrayElements(env, frameBuffer, NULL);
    double sum = 0;
    for (jsize i = 0; i < count; i++) {
        sum += (unsigned char) bytes[i];
    }
    (*env)->ReleaseByteArrayElements(env, frameBuffer, bytes, JNI_ABORT);

    char line[160];
    snprintf(line, sizeof line, "frame %dx%d, %d bytes, orientation %d, Y mean %.2f",
             pix_width, pix_height, length, orientation, count > 0 ? sum / count : 0.0);
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    (*env)->CallStaticIntMethod(env, log, info, (*env)->NewStringUTF(env, "AlleRia-Plugin"),
                                (*env)->NewStringUTF(env, line));
}
