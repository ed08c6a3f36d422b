/*
 * Stand-in for the native library "Wlt" of the ToBmp photo decoder (see stubs/java/ToBmp/Wlt.java):
 * the one native method, GetBmp(wltPath, key, licencePath). It decodes nothing and accepts no
 * licence: -1 when the licence file can't be read, -2 when it can (not valid for this device).
 */
#include <jni.h>
#include <unistd.h>

JNIEXPORT jint JNICALL Java_ToBmp_Wlt_GetBmp(JNIEnv *env, jobject self, jstring wlt, jstring key, jstring lic) {
    if (lic == NULL) {
        return -1;
    }
    const char *path = (*env)->GetStringUTFChars(env, lic, NULL);
    int readable = path != NULL && access(path, R_OK) == 0;
    if (path != NULL) {
        (*env)->ReleaseStringUTFChars(env, lic, path);
    }
    return readable ? -2 : -1;
}
