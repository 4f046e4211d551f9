/*
 * Stand-in for the vendor's remote-connection library librcclt.so (com.tg.rcclt.RccltSdk), which
 * no registry serves. It opens a TCP connection to the first reachable "host:port" it is given,
 * signs in with the device's uuid and token, sends commands and frames, and hands what the device
 * sends back to RccltSdk.revCmdData / RccltSdk.revAVFrame from a reader thread.
 *
 * Wire format (all integers 32-bit little-endian): [type][length][payload]
 *   1 sign-in   app->device: uuid '\0' token '\0'         device->app: [result][session id]
 *   2 command   app->device: [camidx][chnno][flags][data]  device->app: [cmd][reqno][is_resp][data]
 *   3 frame     app->device: [frameid][chnno][camidx][timestamp lo][timestamp hi][flags][data]
 *               device->app: [video id (one-based)][mt][flags][frame id][timestamp][data]
 */
#include <jni.h>
#include <arpa/inet.h>
#include <errno.h>
#include <fcntl.h>
#include <netdb.h>
#include <poll.h>
#include <pthread.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/time.h>
#include <unistd.h>

#define RCONN_EVT_CONNECTED 2
#define RCONN_EVT_DISCONNECTED 3
#define RCONN_E_OK 0
#define RCONN_E_NOT_ONLINE (-1)
#define RCONN_E_FAILED_CONNECT_SERVER (-4)
#define RCONN_E_INVALID_PARAM (-5)
#define RCONN_E_BROKEN_CONNECTION (-6)
#define RCONN_E_TIMEOUTED (-9)
#define RCONN_E_UNEXPECTED_DATA (-10)

#define MSG_SIGN_IN 1
#define MSG_COMMAND 2
#define MSG_FRAME 3
#define MAX_PAYLOAD (8 * 1024 * 1024)

static JavaVM *jvm;
static jclass sdk_class;
static jmethodID rev_cmd_data;
static jmethodID rev_av_frame;

static int sock = -1;
static volatile int connected = 0;
static int session_id = -1;
static pthread_t reader;
static int reader_running = 0;
static pthread_mutex_t write_lock = PTHREAD_MUTEX_INITIALIZER;

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    JNIEnv *env;
    jvm = vm;
    if ((*vm)->GetEnv(vm, (void **) &env, JNI_VERSION_1_6) != JNI_OK) {
        return JNI_ERR;
    }
    jclass cls = (*env)->FindClass(env, "com/tg/rcclt/RccltSdk");
    if (cls == NULL) {
        return JNI_ERR;
    }
    sdk_class = (*env)->NewGlobalRef(env, cls);
    rev_cmd_data = (*env)->GetStaticMethodID(env, cls, "revCmdData", "(I[BIII)V");
    rev_av_frame = (*env)->GetStaticMethodID(env, cls, "revAVFrame", "(ISIII[BI)V");
    return JNI_VERSION_1_6;
}

static void put_int(uint8_t *p, int32_t v) {
    p[0] = (uint8_t) v;
    p[1] = (uint8_t) (v >> 8);
    p[2] = (uint8_t) (v >> 16);
    p[3] = (uint8_t) (v >> 24);
}

static int32_t get_int(const uint8_t *p) {
    return (int32_t) ((uint32_t) p[0] | ((uint32_t) p[1] << 8) | ((uint32_t) p[2] << 16) | ((uint32_t) p[3] << 24));
}

static int write_all(int fd, const uint8_t *data, size_t len) {
    while (len > 0) {
        ssize_t n = send(fd, data, len, MSG_NOSIGNAL);
        if (n <= 0) {
            if (n < 0 && errno == EINTR) continue;
            return -1;
        }
        data += n;
        len -= (size_t) n;
    }
    return 0;
}

static int read_all(int fd, uint8_t *data, size_t len) {
    while (len > 0) {
        ssize_t n = recv(fd, data, len, 0);
        if (n <= 0) {
            if (n < 0 && errno == EINTR) continue;
            return -1;
        }
        data += n;
        len -= (size_t) n;
    }
    return 0;
}

/* Sends [type][length][head][data] as one message. */
static int send_message(int type, const uint8_t *head, size_t head_len, const uint8_t *data, size_t data_len) {
    uint8_t prefix[8];
    int ret;
    put_int(prefix, type);
    put_int(prefix + 4, (int32_t) (head_len + data_len));
    pthread_mutex_lock(&write_lock);
    ret = sock < 0 || write_all(sock, prefix, 8) || write_all(sock, head, head_len)
          || (data_len > 0 && write_all(sock, data, data_len));
    pthread_mutex_unlock(&write_lock);
    return ret ? -1 : 0;
}

/* Reads one message; the caller frees *payload. */
static int read_message(int fd, int32_t *type, uint8_t **payload, int32_t *len) {
    uint8_t prefix[8];
    if (read_all(fd, prefix, 8)) return -1;
    *type = get_int(prefix);
    *len = get_int(prefix + 4);
    if (*len < 0 || *len > MAX_PAYLOAD) return -1;
    *payload = malloc((size_t) *len + 1);
    if (*payload == NULL || read_all(fd, *payload, (size_t) *len)) {
        free(*payload);
        return -1;
    }
    return 0;
}

static void deliver(JNIEnv *env, int32_t type, const uint8_t *p, int32_t len) {
    if (type == MSG_COMMAND && len >= 12) {
        jbyteArray data = (*env)->NewByteArray(env, len - 12);
        (*env)->SetByteArrayRegion(env, data, 0, len - 12, (const jbyte *) (p + 12));
        (*env)->CallStaticVoidMethod(env, sdk_class, rev_cmd_data, get_int(p), data, len - 12, get_int(p + 4), get_int(p + 8));
        (*env)->DeleteLocalRef(env, data);
    } else if (type == MSG_FRAME && len >= 20) {
        jbyteArray data = (*env)->NewByteArray(env, len - 20);
        (*env)->SetByteArrayRegion(env, data, 0, len - 20, (const jbyte *) (p + 20));
        (*env)->CallStaticVoidMethod(env, sdk_class, rev_av_frame, get_int(p), (jshort) get_int(p + 4), get_int(p + 8),
                                     get_int(p + 12), get_int(p + 16), data, len - 20);
        (*env)->DeleteLocalRef(env, data);
    }
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
    }
}

static void *read_loop(void *arg) {
    JNIEnv *env;
    int fd = (int) (intptr_t) arg;
    (*jvm)->AttachCurrentThreadAsDaemon(jvm, (void **) &env, NULL);
    for (;;) {
        int32_t type, len;
        uint8_t *payload = NULL;
        if (read_message(fd, &type, &payload, &len)) break;
        deliver(env, type, payload, len);
        free(payload);
    }
    connected = 0;
    (*jvm)->DetachCurrentThread(jvm);
    return NULL;
}

/* Connects to "host:port" within timeout_ms; returns the socket or -1. */
static int open_socket(const char *address, int timeout_ms) {
    char host[256];
    const char *colon = strrchr(address, ':');
    struct addrinfo hints, *res = NULL;
    int fd = -1;
    if (colon == NULL || colon == address || (size_t) (colon - address) >= sizeof(host)) return -1;
    memcpy(host, address, (size_t) (colon - address));
    host[colon - address] = '\0';
    memset(&hints, 0, sizeof(hints));
    hints.ai_family = AF_UNSPEC;
    hints.ai_socktype = SOCK_STREAM;
    if (getaddrinfo(host, colon + 1, &hints, &res) != 0) return -1;
    for (struct addrinfo *ai = res; ai != NULL && fd < 0; ai = ai->ai_next) {
        struct pollfd pfd;
        int err = 0;
        socklen_t err_len = sizeof(err);
        fd = socket(ai->ai_family, ai->ai_socktype, ai->ai_protocol);
        if (fd < 0) continue;
        fcntl(fd, F_SETFL, fcntl(fd, F_GETFL) | O_NONBLOCK);
        if (connect(fd, ai->ai_addr, ai->ai_addrlen) != 0 && errno != EINPROGRESS) {
            close(fd);
            fd = -1;
            continue;
        }
        pfd.fd = fd;
        pfd.events = POLLOUT;
        if (poll(&pfd, 1, timeout_ms) != 1 || getsockopt(fd, SOL_SOCKET, SO_ERROR, &err, &err_len) || err) {
            close(fd);
            fd = -1;
            continue;
        }
        fcntl(fd, F_SETFL, fcntl(fd, F_GETFL) & ~O_NONBLOCK);
    }
    freeaddrinfo(res);
    return fd;
}

static void close_connection(void) {
    if (sock >= 0) {
        shutdown(sock, SHUT_RDWR);
    }
    if (reader_running) {
        pthread_join(reader, NULL);
        reader_running = 0;
    }
    if (sock >= 0) {
        close(sock);
        sock = -1;
    }
    connected = 0;
    session_id = -1;
}

JNIEXPORT jint JNICALL Java_com_tg_rcclt_RccltSdk_rcltConnect(JNIEnv *env, jclass cls, jobjectArray hosts, jint ip,
                                                               jstring uuid, jstring token, jint timeout_ms) {
    int fd = -1;
    jsize count;
    if (hosts == NULL || uuid == NULL || token == NULL) return RCONN_E_INVALID_PARAM;
    close_connection();
    count = (*env)->GetArrayLength(env, hosts);
    for (jsize i = 0; i < count && fd < 0; i++) {
        jstring host = (jstring) (*env)->GetObjectArrayElement(env, hosts, i);
        if (host == NULL) continue;
        const char *address = (*env)->GetStringUTFChars(env, host, NULL);
        fd = open_socket(address, timeout_ms);
        (*env)->ReleaseStringUTFChars(env, host, address);
    }
    if (fd < 0) return RCONN_E_FAILED_CONNECT_SERVER;

    struct timeval tv = {timeout_ms / 1000, (timeout_ms % 1000) * 1000};
    setsockopt(fd, SOL_SOCKET, SO_RCVTIMEO, &tv, sizeof(tv));
    sock = fd;

    const char *id = (*env)->GetStringUTFChars(env, uuid, NULL);
    const char *key = (*env)->GetStringUTFChars(env, token, NULL);
    size_t id_len = strlen(id) + 1, key_len = strlen(key) + 1;
    uint8_t *credentials = malloc(id_len + key_len);
    memcpy(credentials, id, id_len);
    memcpy(credentials + id_len, key, key_len);
    (*env)->ReleaseStringUTFChars(env, uuid, id);
    (*env)->ReleaseStringUTFChars(env, token, key);
    int sent = send_message(MSG_SIGN_IN, credentials, id_len + key_len, NULL, 0);
    free(credentials);

    int32_t type, len;
    uint8_t *reply = NULL;
    if (sent || read_message(fd, &type, &reply, &len)) {
        close_connection();
        return RCONN_E_TIMEOUTED;
    }
    int32_t result = (type == MSG_SIGN_IN && len >= 8) ? get_int(reply) : RCONN_E_UNEXPECTED_DATA;
    if (result == RCONN_E_OK) session_id = get_int(reply + 4);
    free(reply);
    if (result != RCONN_E_OK) {
        close_connection();
        return result;
    }

    struct timeval none = {0, 0};
    setsockopt(fd, SOL_SOCKET, SO_RCVTIMEO, &none, sizeof(none));
    connected = 1;
    reader_running = pthread_create(&reader, NULL, read_loop, (void *) (intptr_t) fd) == 0;
    return RCONN_E_OK;
}

JNIEXPORT jint JNICALL Java_com_tg_rcclt_RccltSdk_getSessionId(JNIEnv *env, jclass cls) {
    return session_id;
}

JNIEXPORT jint JNICALL Java_com_tg_rcclt_RccltSdk_rcltClose(JNIEnv *env, jclass cls) {
    close_connection();
    return RCONN_E_OK;
}

JNIEXPORT jint JNICALL Java_com_tg_rcclt_RccltSdk_rcltStauts(JNIEnv *env, jclass cls) {
    return connected ? RCONN_EVT_CONNECTED : RCONN_EVT_DISCONNECTED;
}

JNIEXPORT jint JNICALL Java_com_tg_rcclt_RccltSdk_rconnSendCmd(JNIEnv *env, jclass cls, jint timeout_ms, jint camidx,
                                                                jint chnno, jbyteArray cmds, jint flags) {
    uint8_t head[12];
    if (!connected) return RCONN_E_NOT_ONLINE;
    if (cmds == NULL) return RCONN_E_INVALID_PARAM;
    put_int(head, camidx);
    put_int(head + 4, chnno);
    put_int(head + 8, flags);
    jsize len = (*env)->GetArrayLength(env, cmds);
    jbyte *data = (*env)->GetByteArrayElements(env, cmds, NULL);
    int ret = send_message(MSG_COMMAND, head, sizeof(head), (const uint8_t *) data, (size_t) len);
    (*env)->ReleaseByteArrayElements(env, cmds, data, JNI_ABORT);
    return ret ? RCONN_E_BROKEN_CONNECTION : RCONN_E_OK;
}

JNIEXPORT jint JNICALL Java_com_tg_rcclt_RccltSdk_rconnSendFrame(JNIEnv *env, jclass cls, jint frameid, jint chnno,
                                                                  jint camidx, jbyteArray frame, jint data_len,
                                                                  jlong timestamp, jint flags) {
    uint8_t head[24];
    if (!connected) return RCONN_E_NOT_ONLINE;
    if (frame == NULL || data_len < 0 || data_len > (*env)->GetArrayLength(env, frame)) return RCONN_E_INVALID_PARAM;
    put_int(head, frameid);
    put_int(head + 4, chnno);
    put_int(head + 8, camidx);
    put_int(head + 12, (int32_t) timestamp);
    put_int(head + 16, (int32_t) (timestamp >> 32));
    put_int(head + 20, flags);
    jbyte *data = (*env)->GetByteArrayElements(env, frame, NULL);
    int ret = send_message(MSG_FRAME, head, sizeof(head), (const uint8_t *) data, (size_t) data_len);
    (*env)->ReleaseByteArrayElements(env, frame, data, JNI_ABORT);
    return ret ? RCONN_E_BROKEN_CONNECTION : RCONN_E_OK;
}
