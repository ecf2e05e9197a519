/*
 * Stands in for the game engine's native side of the engine bridge: the native methods of
 * com.daldavel.module.hivepromotion.PromotionJNI, com.daldavel.module.inappv4.InAppV4 and
 * com.daldavel.module.mercury.Mercury. Each call is recorded as "name(args)";
 * com.galvivo.stubs.engine.EngineHost.takeCalls() hands the records to Java and clears them.
 * Nothing is written to stdout here: a forked test JVM's stdout is the test runner's channel.
 */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static char *calls = NULL;
static size_t used = 0, size = 0;

static void record(const char *format, ...) {
    char line[8192];
    va_list args;
    va_start(args, format);
    vsnprintf(line, sizeof line, format, args);
    va_end(args);
    pthread_mutex_lock(&lock);
    size_t n = strlen(line);
    if (used + n + 2 > size) {
        size = (used + n + 2) * 2;
        calls = realloc(calls, size);
    }
    memcpy(calls + used, line, n);
    used += n;
    calls[used++] = '\n';
    calls[used] = 0;
    pthread_mutex_unlock(&lock);
}

/* A Java string as C text into out ("null" for null). */
static const char *text(JNIEnv *env, jstring s, char *out, size_t n) {
    if (s == NULL) return "null";
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    snprintf(out, n, "\"%s\"", c);
    (*env)->ReleaseStringUTFChars(env, s, c);
    return out;
}

/* An object argument: an int[] as its values, an Object[] as the marketPid of each element. */
static const char *object(JNIEnv *env, jobject o, char *out, size_t n) {
    if (o == NULL) return "null";
    size_t at = snprintf(out, n, "[");
    if ((*env)->IsInstanceOf(env, o, (*env)->FindClass(env, "[I"))) {
        jsize len = (*env)->GetArrayLength(env, o);
        jint *v = (*env)->GetIntArrayElements(env, o, NULL);
        for (jsize i = 0; i < len && at < n; i++) at += snprintf(out + at, n - at, i ? ",%d" : "%d", v[i]);
        (*env)->ReleaseIntArrayElements(env, o, v, JNI_ABORT);
    } else if ((*env)->IsInstanceOf(env, o, (*env)->FindClass(env, "[Ljava/lang/Object;"))) {
        jsize len = (*env)->GetArrayLength(env, o);
        for (jsize i = 0; i < len && at < n; i++) {
            jobject e = (*env)->GetObjectArrayElement(env, o, i);
            char pid[512] = "null";
            if (e != NULL) {
                jfieldID f = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, e), "marketPid", "Ljava/lang/String;");
                if (f == NULL) (*env)->ExceptionClear(env);
                else text(env, (*env)->GetObjectField(env, e, f), pid, sizeof pid);
            }
            at += snprintf(out + at, n - at, i ? ",%s" : "%s", pid);
        }
    }
    if (at < n) snprintf(out + at, n - at, "]");
    return out;
}

JNIEXPORT jstring JNICALL Java_com_galvivo_stubs_engine_EngineHost_takeCalls(JNIEnv *env, jclass c) {
    pthread_mutex_lock(&lock);
    jstring s = (*env)->NewStringUTF(env, calls ? calls : "");
    used = 0;
    if (calls) calls[0] = 0;
    pthread_mutex_unlock(&lock);
    return s;
}

/* ---- PromotionJNI ---- */
#define PROMOTION(name) Java_com_daldavel_module_hivepromotion_PromotionJNI_##name

JNIEXPORT void JNICALL PROMOTION(nativeHivePromotionInitialize)(JNIEnv *env, jclass c, jobject promotion) {
    record("nativeHivePromotionInitialize(%s)", promotion ? "PromotionJNI" : "null");
}
JNIEXPORT void JNICALL PROMOTION(nativeHivePromotionViewCallback)(JNIEnv *env, jclass c, jint errorCode, jint result) {
    record("nativeHivePromotionViewCallback(%d,%d)", errorCode, result);
}
JNIEXPORT void JNICALL PROMOTION(nativeHivePromotionUAShareCallback)(JNIEnv *env, jclass c, jint errorCode) {
    record("nativeHivePromotionUAShareCallback(%d)", errorCode);
}
#define PROMOTION_TEXT(name) \
JNIEXPORT void JNICALL PROMOTION(name)(JNIEnv *env, jclass c, jint errorCode, jstring result) { \
    char t[4096]; record(#name "(%d,%s)", errorCode, text(env, result, t, sizeof t)); }
PROMOTION_TEXT(nativeHivePromotionInfoCallback)
PROMOTION_TEXT(nativeHivePromotionBadgeCallback)
PROMOTION_TEXT(nativeHivePromotionBannerInfoCallback)
PROMOTION_TEXT(nativeHivePromotionUAAppInvitationDataCallback)

/* ---- InAppV4 ---- */
#define INAPP(name) Java_com_daldavel_module_inappv4_InAppV4_##name

JNIEXPORT void JNICALL INAPP(jniInAppV4Initialize)(JNIEnv *env, jclass c, jobject inApp) {
    record("jniInAppV4Initialize(%s)", inApp ? "InAppV4" : "null");
}
#define INAPP_OBJECT(name) \
JNIEXPORT void JNICALL INAPP(name)(JNIEnv *env, jclass c, jlong cbRef, jint errorCode, jint code, jstring message, jobject value) { \
    char m[1024], v[4096]; \
    record(#name "(%lld,%d,%d,%s,%s)", (long long) cbRef, errorCode, code, text(env, message, m, sizeof m), object(env, value, v, sizeof v)); }
INAPP_OBJECT(csMarketListCB)
INAPP_OBJECT(csGetProductInfoCB)
INAPP_OBJECT(csPurchaseCB)
INAPP_OBJECT(csRestoreCB)
#define INAPP_PID(name) \
JNIEXPORT void JNICALL INAPP(name)(JNIEnv *env, jclass c, jlong cbRef, jint errorCode, jint code, jstring message, jstring pid) { \
    char m[1024], p[1024]; \
    record(#name "(%lld,%d,%d,%s,%s)", (long long) cbRef, errorCode, code, text(env, message, m, sizeof m), text(env, pid, p, sizeof p)); }
INAPP_PID(csTransactionFinishCB)
INAPP_PID(csCheckPromotePurchaseCB)
JNIEXPORT void JNICALL INAPP(csGetBalanceInfoCB)(JNIEnv *env, jclass c, jlong cbRef, jint errorCode, jint code, jstring message, jint balance) {
    char m[1024];
    record("csGetBalanceInfoCB(%lld,%d,%d,%s,%d)", (long long) cbRef, errorCode, code, text(env, message, m, sizeof m), balance);
}
JNIEXPORT void JNICALL INAPP(csIapV4LifecycleCB)(JNIEnv *env, jclass c, jlong cbRef, jint eventType, jstring message) {
    char m[1024];
    record("csIapV4LifecycleCB(%lld,%d,%s)", (long long) cbRef, eventType, text(env, message, m, sizeof m));
}

/* ---- Mercury ---- */
#define MERCURY(name) Java_com_daldavel_module_mercury_Mercury_##name

JNIEXPORT void JNICALL MERCURY(nativeMercuryInitialize)(JNIEnv *env, jobject mercury) {
    record("nativeMercuryInitialize()");
}
JNIEXPORT void JNICALL MERCURY(nativeMercuryCallBack)(JNIEnv *env, jobject mercury, jlong status) {
    record("nativeMercuryCallBack(%lld)", (long long) status);
}
JNIEXPORT void JNICALL MERCURY(nativeMercuryCallBackWithData)(JNIEnv *env, jobject mercury, jint status, jstring result) {
    char t[4096];
    record("nativeMercuryCallBackWithData(%d,%s)", status, text(env, result, t, sizeof t));
}
#define MERCURY_NOTIFIER(name) \
JNIEXPORT void JNICALL MERCURY(name)(JNIEnv *env, jobject mercury, jlong callback, jint status, jstring result) { \
    char t[4096]; record(#name "(%lld,%d,%s)", (long long) callback, status, text(env, result, t, sizeof t)); }
MERCURY_NOTIFIER(jniRequestUAInfoNotifier)
MERCURY_NOTIFIER(jniRequestGetBannerInfoNotifier)
