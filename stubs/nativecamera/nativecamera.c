/*
 * STAND-IN written for this build: takes the place of the native library nativecamera-lib that
 * pl.com.fenvovex.stream.CameraStreamLib loads (its cloud-camera protocol and video decoder are not
 * in the tree). It speaks no camera protocol and sends no frames: every request is answered at once,
 * on the calling thread, through the Java callbacks the real library uses, with the status codes of
 * pl.com.fenvovex.stream.ConnectionStatus:
 *   initJni, releaseModules      nothing
 *   runEventLoopLocal            a plain TCP connect to the given address, then ESTABLISHED (0) or
 *                                RESOURCE_NOT_RESPONDING (8); no loop is kept running
 *   sendAuthRequestLocal         ESTABLISHED (0)
 *   sendGetCameraLocalList       one camera "Camera" whose id is the system property
 *                                nativecamera.cameraId (default "1"), then the end of the list
 *   sendStreamRequestLocal       STREAM_STARTED (13)
 *   sendStopStreamRequestLocal   STREAM_STOPED (14)
 *   stopEventLoop                DISCONNECTED (11)
 *   the two keep-alives          SESSION_RENEWED (15)
 * The build compiles it with gcc into target/native/libnativecamera-lib.so.
 */
#include <jni.h>
#include <netdb.h>
#include <stdio.h>
#include <sys/socket.h>
#include <unistd.h>

#define CONN_ST_ESTABLISHED 0
#define CONN_ST_RESOURCE_NOT_RESPONDING 8
#define CONN_ST_DISCONNECTED 11
#define CONN_ST_STREAM_STARTED 13
#define CONN_ST_STREAM_STOPED 14
#define CONN_ST_SESSION_RENEWED 15

static void status(JNIEnv *env, jobject self, jint code, const char *message) {
    jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, self), "nativeReceivedStatus", "(ILjava/lang/String;)V");
    (*env)->CallVoidMethod(env, self, m, code, (*env)->NewStringUTF(env, message));
}

JNIEXPORT void JNICALL Java_pl_com_fenvovex_stream_CameraStreamLib_initJni(JNIEnv *env, jobject self) {
}

JNIEXPORT void JNICALL Java_pl_com_fenvovex_stream_CameraStreamLib_releaseModules(JNIEnv *env, jobject self) {
}

JNIEXPORT void JNICALL Java_pl_com_fenvovex_stream_CameraStreamLib_runEventLoopLocal(JNIEnv *env, jobject self, jstring connectIp, jint port) {
    const char *host = (*env)->GetStringUTFChars(env, connectIp, NULL);
    char service[16], message[300];
    struct addrinfo hints = {0}, *address = NULL;
    int connected = 0;
    snprintf(service, sizeof service, "%d", (int) port);
    hints.ai_socktype = SOCK_STREAM;
    if (getaddrinfo(host, service, &hints, &address) == 0) {
        int fd = socket(address->ai_family, address->ai_socktype, address->ai_protocol);
        connected = fd >= 0 && connect(fd, address->ai_addr, address->ai_addrlen) == 0;
        if (fd >= 0) {
            close(fd);
        }
        freeaddrinfo(address);
    }
    snprintf(message, sizeof message, "%s %.200s:%d", connected ? "connected to" : "no answer from", host, (int) port);
    (*env)->ReleaseStringUTFChars(env, connectIp, host);
    status(env, self, connected ? CONN_ST_ESTABLISHED : CONN_ST_RESOURCE_NOT_RESPONDING, message);
}

JNIEXPORT void JNICALL Java_pl_com_fenvovex_stream_CameraStreamLib_stopEventLoop(JNIEnv *env, jobject self) {
    status(env, self, CONN_ST_DISCONNECTED, "event loop stopped");
}

JNIEXPORT void JNICALL Java_pl_com_fenvovex_stream_CameraStreamLib_sendAuthRequestLocal(JNIEnv *env, jobject self, jstring login, jstring password, jstring reqId) {
    status(env, self, CONN_ST_ESTABLISHED, "authorized");
}

JNIEXPORT void JNICALL Java_pl_com_fenvovex_stream_CameraStreamLib_sendKeepAliveRequestLocal(JNIEnv *env, jobject self, jstring sessionId) {
    status(env, self, CONN_ST_SESSION_RENEWED, "session renewed");
}

JNIEXPORT void JNICALL Java_pl_com_fenvovex_stream_CameraStreamLib_keepAliveRequestLocal(JNIEnv *env, jobject self, jstring sessionId, jboolean cameraList) {
    status(env, self, CONN_ST_SESSION_RENEWED, "session renewed");
}

JNIEXPORT void JNICALL Java_pl_com_fenvovex_stream_CameraStreamLib_sendGetCameraLocalList(JNIEnv *env, jobject self, jstring reqId) {
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jmethodID getProperty = (*env)->GetStaticMethodID(env, system, "getProperty", "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;");
    jobject cameraId = (*env)->CallStaticObjectMethod(env, system, getProperty,
            (*env)->NewStringUTF(env, "nativecamera.cameraId"), (*env)->NewStringUTF(env, "1"));
    if ((*env)->ExceptionCheck(env)) {
        return;
    }
    jclass type = (*env)->GetObjectClass(env, self);
    (*env)->CallVoidMethod(env, self, (*env)->GetMethodID(env, type, "cameraInfoReceived", "(Ljava/lang/String;Ljava/lang/String;)V"),
            cameraId, (*env)->NewStringUTF(env, "Camera"));
    if ((*env)->ExceptionCheck(env)) {
        return;
    }
    (*env)->CallVoidMethod(env, self, (*env)->GetMethodID(env, type, "cameraInfoReceivedFinish", "()V"));
}

JNIEXPORT void JNICALL Java_pl_com_fenvovex_stream_CameraStreamLib_sendStreamRequestLocal(JNIEnv *env, jobject self, jstring reqId, jstring cameraId) {
    status(env, self, CONN_ST_STREAM_STARTED, "stream started");
}

JNIEXPORT void JNICALL Java_pl_com_fenvovex_stream_CameraStreamLib_sendStopStreamRequestLocal(JNIEnv *env, jobject self, jstring reqId, jstring cameraId) {
    status(env, self, CONN_ST_STREAM_STOPED, "stream stopped");
}
