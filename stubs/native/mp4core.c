/*
 * Stand-in for the native library mp4core (com.brirolin.core.video.Mp4Core), which no registry
 * serves. begin/writeVideo/writeAudio/end, and the scale* variants, write what they are given to
 * the named file as plain records, not as an MP4 container:
 *   a file header "MP4CORE1" + int32 fmt-or-width + int32 height (0 for begin),
 *   then per write: 1 byte kind ('V' video, 'A' audio PCM, 'Y' YUV planes), int32 length,
 *   int64 timestamp, int32 flags (picture type; width<<16|height for YUV), then the data.
 * All integers are little-endian; each record is flushed as it is written. The decode calls decode
 * nothing: decodeVideo gives null.
 */
#include <jni.h>
#include <stdio.h>
#include <stdint.h>
#include <stdlib.h>

static void put32(FILE *f, uint32_t v) {
    unsigned char b[4] = {v, v >> 8, v >> 16, v >> 24};
    fwrite(b, 1, 4, f);
}

static void put64(FILE *f, uint64_t v) {
    put32(f, (uint32_t) v);
    put32(f, (uint32_t) (v >> 32));
}

static jlong open_file(JNIEnv *env, jstring path, int a, int b) {
    const char *name = (*env)->GetStringUTFChars(env, path, NULL);
    FILE *f = fopen(name, "wb");
    (*env)->ReleaseStringUTFChars(env, path, name);
    if (!f) return 0;
    fwrite("MP4CORE1", 1, 8, f);
    put32(f, a);
    put32(f, b);
    return (jlong) (intptr_t) f;
}

static void header(FILE *f, char kind, uint32_t len, int64_t ts, uint32_t flags) {
    fputc(kind, f);
    put32(f, len);
    put64(f, ts);
    put32(f, flags);
}

static void record(FILE *f, char kind, const void *data, uint32_t len, int64_t ts, uint32_t flags) {
    header(f, kind, len, ts, flags);
    fwrite(data, 1, len, f);
    fflush(f);
}

static jint write_bytes(JNIEnv *env, jlong h, char kind, jbyteArray data, jint len, jlong ts, jint flags) {
    if (!h || !data) return -1;
    jsize size = (*env)->GetArrayLength(env, data);
    if (len < 0 || len > size) len = size;
    jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
    record((FILE *) (intptr_t) h, kind, bytes, len, ts, flags);
    (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
    return len;
}

static jint write_pcm(JNIEnv *env, jlong h, jshortArray data, jint len, jlong ts) {
    if (!h || !data) return -1;
    jsize size = (*env)->GetArrayLength(env, data);
    if (len < 0 || len > size) len = size;
    jshort *samples = (*env)->GetShortArrayElements(env, data, NULL);
    FILE *f = (FILE *) (intptr_t) h;
    header(f, 'A', len * 2, ts, 0);
    for (int i = 0; i < len; i++) {
        fputc(samples[i] & 0xFF, f);
        fputc((samples[i] >> 8) & 0xFF, f);
    }
    (*env)->ReleaseShortArrayElements(env, data, samples, JNI_ABORT);
    fflush(f);
    return len;
}

static void close_file(jlong h) {
    if (h) fclose((FILE *) (intptr_t) h);
}

JNIEXPORT void JNICALL Java_com_brirolin_core_video_Mp4Core_init(JNIEnv *env, jclass c) {
}

JNIEXPORT jlong JNICALL Java_com_brirolin_core_video_Mp4Core_begin(JNIEnv *env, jclass c, jstring path, jint fmt) {
    return open_file(env, path, fmt, 0);
}

JNIEXPORT void JNICALL Java_com_brirolin_core_video_Mp4Core_end(JNIEnv *env, jclass c, jlong h) {
    close_file(h);
}

JNIEXPORT jlong JNICALL Java_com_brirolin_core_video_Mp4Core_scaleBegin(JNIEnv *env, jclass c, jstring path, jint w, jint h) {
    return open_file(env, path, w, h);
}

JNIEXPORT void JNICALL Java_com_brirolin_core_video_Mp4Core_scaleEnd(JNIEnv *env, jclass c, jlong h) {
    close_file(h);
}

JNIEXPORT jint JNICALL Java_com_brirolin_core_video_Mp4Core_writeVideo(JNIEnv *env, jclass c, jlong h, jbyteArray data, jint len, jlong ts, jint type) {
    return write_bytes(env, h, 'V', data, len, ts, type);
}

JNIEXPORT jint JNICALL Java_com_brirolin_core_video_Mp4Core_writeAudio(JNIEnv *env, jclass c, jlong h, jshortArray data, jint len, jlong ts) {
    return write_pcm(env, h, data, len, ts);
}

JNIEXPORT jint JNICALL Java_com_brirolin_core_video_Mp4Core_scaleWriteAudio(JNIEnv *env, jclass c, jlong h, jshortArray data, jint len, jlong ts) {
    return write_pcm(env, h, data, len, ts);
}

/* Writes the YuvPic's three planes one after another. */
JNIEXPORT jint JNICALL Java_com_brirolin_core_video_Mp4Core_scaleWriteVideo(JNIEnv *env, jclass c, jlong h, jobject pic, jlong ts) {
    if (!h || !pic) return -1;
    jclass k = (*env)->GetObjectClass(env, pic);
    const char *names[3] = {"pY", "pU", "pV"};
    jint w = (*env)->GetIntField(env, pic, (*env)->GetFieldID(env, k, "width", "I"));
    jint ht = (*env)->GetIntField(env, pic, (*env)->GetFieldID(env, k, "height", "I"));
    jbyteArray planes[3];
    uint32_t total = 0;
    for (int i = 0; i < 3; i++) {
        planes[i] = (jbyteArray) (*env)->GetObjectField(env, pic, (*env)->GetFieldID(env, k, names[i], "[B"));
        if (planes[i]) total += (*env)->GetArrayLength(env, planes[i]);
    }
    FILE *f = (FILE *) (intptr_t) h;
    header(f, 'Y', total, ts, ((uint32_t) w << 16) | ((uint32_t) ht & 0xFFFF));
    for (int i = 0; i < 3; i++) {
        if (!planes[i]) continue;
        jsize n = (*env)->GetArrayLength(env, planes[i]);
        jbyte *bytes = (*env)->GetByteArrayElements(env, planes[i], NULL);
        fwrite(bytes, 1, n, f);
        (*env)->ReleaseByteArrayElements(env, planes[i], bytes, JNI_ABORT);
    }
    fflush(f);
    return total;
}

JNIEXPORT jlong JNICALL Java_com_brirolin_core_video_Mp4Core_decodeVideoStart(JNIEnv *env, jclass c, jint type) {
    int *handle = malloc(sizeof(int));
    if (handle) *handle = type;
    return (jlong) (intptr_t) handle;
}

JNIEXPORT jobject JNICALL Java_com_brirolin_core_video_Mp4Core_decodeVideo(JNIEnv *env, jclass c, jlong h, jbyteArray data, jint len) {
    return NULL;
}

JNIEXPORT void JNICALL Java_com_brirolin_core_video_Mp4Core_decodeVideoEnd(JNIEnv *env, jclass c, jlong h) {
    free((void *) (intptr_t) h);
}
