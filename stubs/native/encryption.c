/*
 * Stand-in for the native library "encryption" that EncryptionTools loads (the real one can't be
 * had). It implements the four native methods of
 * com.solronix.business.tools.registration.EncryptionTools.
 *
 * Cipher (symmetric, also used by the backend stand-in in stubs/backend):
 *   seed  = FNV-1a 64 over the UTF-8 bytes of password, then over the decimal text of time
 *   for each byte i: seed = seed * 6364136223846793005 + 1442695040888963407 (mod 2^64)
 *                    out[i] = data[i] XOR (seed >> 56)
 *   encode and decode are the same operation, so decode(encode(x)) == x.
 * Tokens: the same keystream seeded by FNV-1a 64 over every field (each followed by '|'), the
 *   length and the time, 16 bytes (getToken) or 20 bytes (getXmppToken) of keystream output.
 */
#include <jni.h>
#include <stdio.h>
#include <stdint.h>
#include <string.h>

#define FNV_OFFSET 14695981039346656037ULL
#define FNV_PRIME 1099511628211ULL

static uint64_t fnv(uint64_t h, const unsigned char *p, size_t n) {
    for (size_t i = 0; i < n; i++) {
        h ^= p[i];
        h *= FNV_PRIME;
    }
    return h;
}

static uint64_t fnv_long(uint64_t h, jlong v) {
    char buf[32];
    int n = snprintf(buf, sizeof buf, "%lld", (long long) v);
    return fnv(h, (const unsigned char *) buf, (size_t) n);
}

static unsigned char next_key(uint64_t *state) {
    *state = *state * 6364136223846793005ULL + 1442695040888963407ULL;
    return (unsigned char) (*state >> 56);
}

static jbyteArray crypt(JNIEnv *env, jbyteArray data, jstring password, jlong time) {
    if (data == NULL || password == NULL) return NULL;
    const char *pw = (*env)->GetStringUTFChars(env, password, NULL);
    uint64_t state = fnv_long(fnv(FNV_OFFSET, (const unsigned char *) pw, strlen(pw)), time);
    (*env)->ReleaseStringUTFChars(env, password, pw);
    jsize n = (*env)->GetArrayLength(env, data);
    jbyteArray out = (*env)->NewByteArray(env, n);
    jbyte *in = (*env)->GetByteArrayElements(env, data, NULL);
    jbyte *res = (*env)->GetByteArrayElements(env, out, NULL);
    for (jsize i = 0; i < n; i++) res[i] = (jbyte) (in[i] ^ next_key(&state));
    (*env)->ReleaseByteArrayElements(env, data, in, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, out, res, 0);
    return out;
}

static jbyteArray token(JNIEnv *env, jobjectArray array, jint length, jlong time, jsize size) {
    if (array == NULL) return NULL;
    uint64_t state = FNV_OFFSET;
    jsize count = (*env)->GetArrayLength(env, array);
    for (jsize i = 0; i < count; i++) {
        jstring s = (jstring) (*env)->GetObjectArrayElement(env, array, i);
        if (s != NULL) {
            const char *c = (*env)->GetStringUTFChars(env, s, NULL);
            state = fnv(state, (const unsigned char *) c, strlen(c));
            (*env)->ReleaseStringUTFChars(env, s, c);
        }
        state = fnv(state, (const unsigned char *) "|", 1);
    }
    state = fnv_long(fnv_long(state, length), time);
    jbyte buf[32];
    for (jsize i = 0; i < size; i++) buf[i] = (jbyte) next_key(&state);
    jbyteArray out = (*env)->NewByteArray(env, size);
    (*env)->SetByteArrayRegion(env, out, 0, size, buf);
    return out;
}

JNIEXPORT jbyteArray JNICALL Java_com_solronix_business_tools_registration_EncryptionTools_encode(
        JNIEnv *env, jobject self, jobject context, jbyteArray data, jstring password, jlong time) {
    return crypt(env, data, password, time);
}

JNIEXPORT jbyteArray JNICALL Java_com_solronix_business_tools_registration_EncryptionTools_decode(
        JNIEnv *env, jobject self, jobject context, jbyteArray data, jstring password, jlong time) {
    return crypt(env, data, password, time);
}

JNIEXPORT jbyteArray JNICALL Java_com_solronix_business_tools_registration_EncryptionTools_getToken(
        JNIEnv *env, jobject self, jobject context, jobjectArray array, jint length, jlong time) {
    return token(env, array, length, time, 16);
}

JNIEXPORT jbyteArray JNICALL Java_com_solronix_business_tools_registration_EncryptionTools_getXmppToken(
        JNIEnv *env, jobject self, jobject context, jobjectArray array, jint length, jlong time) {
    return token(env, array, length, time, 20);
}
