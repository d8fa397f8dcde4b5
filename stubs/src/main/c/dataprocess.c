/*
 * Stand-in for the native side of com.mellario.payment.android.util.DataProcess
 * (liblocal.so and libmylib.so). Not the real cipher: Encrypt reverses the text and
 * Decrypt reverses it back, which is enough for the SDK's reports to round-trip.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

static jstring reverse(JNIEnv *env, jstring text) {
    if (text == NULL) {
        return NULL;
    }
    const char *chars = (*env)->GetStringUTFChars(env, text, NULL);
    size_t len = strlen(chars);
    char *out = malloc(len + 1);
    for (size_t i = 0; i < len; i++) {
        out[i] = chars[len - 1 - i];
    }
    out[len] = '\0';
    (*env)->ReleaseStringUTFChars(env, text, chars);
    jstring result = (*env)->NewStringUTF(env, out);
    free(out);
    return result;
}

JNIEXPORT jstring JNICALL
Java_com_mellario_payment_android_util_DataProcess_Encrypt(JNIEnv *env, jclass cls, jstring text) {
    return reverse(env, text);
}

JNIEXPORT jstring JNICALL
Java_com_mellario_payment_android_util_DataProcess_Decrypt(JNIEnv *env, jclass cls, jstring text) {
    return reverse(env, text);
}
