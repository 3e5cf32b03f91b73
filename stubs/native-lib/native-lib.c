/* Stands in for the app's native library "native-lib" (libnative-lib.so), whose source is missing:
 * the native methods of com.tortedex.chat.Statics, Staticskw and Staticsu. It decodes nothing: each
 * code gets a placeholder made from its number, and the values that callers need in a fixed form
 * come from the Java class nativelib.NativeLib (stubs/java). */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>

static jstring placeholder(JNIEnv *env, char letter, jint code) {
    char text[16];
    snprintf(text, sizeof text, "%c%d", letter, (int) code);
    return (*env)->NewStringUTF(env, text);
}

/* Calls the static String method of nativelib.NativeLib of that name; a Java exception passes on. */
static jstring call(JNIEnv *env, const char *name, const char *signature, ...) {
    jclass cls = (*env)->FindClass(env, "nativelib/NativeLib");
    jmethodID method = cls ? (*env)->GetStaticMethodID(env, cls, name, signature) : NULL;
    if (method == NULL) return NULL;
    va_list args;
    va_start(args, signature);
    jstring result = (jstring) (*env)->CallStaticObjectMethodV(env, cls, method, args);
    va_end(args);
    return result;
}

JNIEXPORT jstring JNICALL Java_com_tortedex_chat_Staticskw_wksc(JNIEnv *env, jclass cls, jint code) {
    /* Callers use code 392 as a charset name. */
    return code == 392 ? (*env)->NewStringUTF(env, "UTF-8") : placeholder(env, 'w', code);
}

JNIEXPORT jstring JNICALL Java_com_tortedex_chat_Staticsu_usci(JNIEnv *env, jclass cls, jint code) {
    return placeholder(env, 'u', code);
}

JNIEXPORT jstring JNICALL Java_com_tortedex_chat_Statics_getValueById(JNIEnv *env, jclass cls, jint id) {
    return call(env, "getValueById", "(I)Ljava/lang/String;", id);
}

JNIEXPORT jstring JNICALL Java_com_tortedex_chat_Statics_getMD6(JNIEnv *env, jclass cls, jstring input) {
    return call(env, "getMD6", "(Ljava/lang/String;)Ljava/lang/String;", input);
}

JNIEXPORT jstring JNICALL Java_com_tortedex_chat_Statics_musk(JNIEnv *env, jclass cls, jstring value, jstring option, jstring key) {
    return call(env, "musk", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;", value, option, key);
}
