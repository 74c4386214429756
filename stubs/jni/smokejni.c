/*
 * Stand-in for the native tunnel engine libsmokejni (the engine and its VPN server can't be had
 * here). It implements SmokeVpnService's five native methods and talks to no network: a start
 * logs, hands the interface address to applyAssignedIp and reports connected; the tun fd it is
 * given is kept and closed on stop; a stop is immediate and reports disconnected.
 */
#include <jni.h>
#include <stdio.h>
#include <unistd.h>
#include <fcntl.h>

static jobject service;  /* the SmokeVpnService of the running session, or NULL */
static int tun_fd = -1;

static void call_int(JNIEnv *env, const char *name, int value) {
    jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, service), name, "(I)V");
    (*env)->CallVoidMethod(env, service, m, value);
}

static void log_line(JNIEnv *env, const char *line) {
    jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, service), "onLog", "(Ljava/lang/String;)V");
    jstring s = (*env)->NewStringUTF(env, line);
    (*env)->CallVoidMethod(env, service, m, s);
    (*env)->DeleteLocalRef(env, s);
}

static void release(JNIEnv *env) {
    if (tun_fd >= 0) close(tun_fd);
    tun_fd = -1;
    if (service) (*env)->DeleteGlobalRef(env, service);
    service = NULL;
}

JNIEXPORT jstring JNICALL Java_com_example_smokevpn_SmokeVpnService_nativeKeygen(JNIEnv *env, jclass cls) {
    static const char b64[] = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
    unsigned char key[33] = {0};
    char out[45];
    int fd = open("/dev/urandom", O_RDONLY);
    if (fd < 0 || read(fd, key, 32) != 32) {
        if (fd >= 0) close(fd);
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/IllegalStateException"), "no random source");
        return NULL;
    }
    close(fd);
    for (int i = 0, o = 0; i < 33; i += 3, o += 4) {
        unsigned v = key[i] << 16 | key[i + 1] << 8 | key[i + 2];
        out[o] = b64[v >> 18 & 63];
        out[o + 1] = b64[v >> 12 & 63];
        out[o + 2] = b64[v >> 6 & 63];
        out[o + 3] = b64[v & 63];
    }
    out[43] = '=';  /* 32 bytes: the last group holds two of them */
    out[44] = 0;
    return (*env)->NewStringUTF(env, out);
}

JNIEXPORT jboolean JNICALL Java_com_example_smokevpn_SmokeVpnService_nativeStart(JNIEnv *env, jclass cls,
        jobject self, jobjectArray ips, jint port, jint useTcp, jstring myKey, jstring serverKey,
        jint proxyTrick, jstring dns, jstring cacheDir, jstring tlsServername, jint keepaliveIdleSecs) {
    char line[256];
    release(env);
    service = (*env)->NewGlobalRef(env, self);
    jstring first = (*env)->GetArrayLength(env, ips) > 0 ? (*env)->GetObjectArrayElement(env, ips, 0) : NULL;
    const char *ip = first ? (*env)->GetStringUTFChars(env, first, NULL) : "";
    snprintf(line, sizeof line, "[engine] stand-in session to %s:%d over %s (no traffic is sent)",
             ip, port, useTcp ? "tcp" : "udp");
    if (first) (*env)->ReleaseStringUTFChars(env, first, ip);
    log_line(env, line);
    jmethodID apply = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, service), "applyAssignedIp", "(III)V");
    (*env)->CallVoidMethod(env, service, apply, (jint) 0x0A080002, 24, 1400);  /* 10.8.0.2/24 */
    if ((*env)->ExceptionCheck(env)) return JNI_FALSE;
    call_int(env, "onStatus", 2);
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_example_smokevpn_SmokeVpnService_nativeProvideTunFd(JNIEnv *env, jclass cls, jint fd) {
    if (tun_fd >= 0 && tun_fd != fd) close(tun_fd);
    tun_fd = fd;
}

JNIEXPORT void JNICALL Java_com_example_smokevpn_SmokeVpnService_nativeKickReconnect(JNIEnv *env, jclass cls) {
    if (!service) return;
    log_line(env, "[engine] network changed: reconnecting");
    call_int(env, "onStatus", 1);
    call_int(env, "onStatus", 2);
}

JNIEXPORT void JNICALL Java_com_example_smokevpn_SmokeVpnService_nativeStop(JNIEnv *env, jclass cls) {
    if (service) call_int(env, "onStatus", 0);
    release(env);
}
