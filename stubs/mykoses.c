/*
 * Stand-in for the native voice engine, libmykoses (codec and network, not part of this project).
 * It plays a loopback call, the far end sending back what it hears: capture queues the captured
 * 16-bit frames, render hands them back, or 20 ms of silence at the device rate when none arrive
 * within 20 ms. Capture and render run on two threads, so the queue is locked.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <string.h>
#include <time.h>

#define QUEUE_BYTES 65536

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t queued = PTHREAD_COND_INITIALIZER;
static unsigned char queue[QUEUE_BYTES];
static size_t head, length;
static jint rate = 24000;

JNIEXPORT void JNICALL Java_com_renreno_ses_MykoSesAudio_configure(JNIEnv *env, jclass type, jint handle, jint value) {
    pthread_mutex_lock(&lock);
    rate = value;
    head = length = 0;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_renreno_ses_MykoSesAudio_capture(JNIEnv *env, jclass type, jint handle, jobject pcm, jint frames) {
    const unsigned char *data = (*env)->GetDirectBufferAddress(env, pcm);
    size_t bytes = (size_t) frames * 2;
    if (data == NULL || frames <= 0 || bytes > (size_t) (*env)->GetDirectBufferCapacity(env, pcm)) return;
    pthread_mutex_lock(&lock);
    for (size_t i = 0; i < bytes; i++) {
        /* A full queue drops its oldest byte, as a far end that falls behind drops audio. */
        if (length == QUEUE_BYTES) { head = (head + 1) % QUEUE_BYTES; length--; }
        queue[(head + length++) % QUEUE_BYTES] = data[i];
    }
    pthread_cond_signal(&queued);
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jint JNICALL Java_com_renreno_ses_MykoSesAudio_render(JNIEnv *env, jclass type, jint handle, jobject pcm) {
    unsigned char *data = (*env)->GetDirectBufferAddress(env, pcm);
    size_t capacity = (size_t) (*env)->GetDirectBufferCapacity(env, pcm) / 2 * 2;
    if (data == NULL || capacity == 0) return 0;
    struct timespec deadline;
    clock_gettime(CLOCK_REALTIME, &deadline);
    deadline.tv_nsec += 20000000;
    if (deadline.tv_nsec >= 1000000000) { deadline.tv_sec++; deadline.tv_nsec -= 1000000000; }
    pthread_mutex_lock(&lock);
    while (length < 2 && pthread_cond_timedwait(&queued, &lock, &deadline) == 0) {}
    size_t bytes = length / 2 * 2;
    if (bytes > capacity) bytes = capacity;
    for (size_t i = 0; i < bytes; i++) data[i] = queue[(head + i) % QUEUE_BYTES];
    head = (head + bytes) % QUEUE_BYTES;
    length -= bytes;
    if (bytes == 0) {
        bytes = (size_t) rate / 50 * 2;
        if (bytes > capacity) bytes = capacity;
        memset(data, 0, bytes);
    }
    pthread_mutex_unlock(&lock);
    return (jint) (bytes / 2);
}

JNIEXPORT void JNICALL Java_com_renreno_ses_MykoSesAudio_status(JNIEnv *env, jclass type, jint handle, jboolean disconnected, jboolean echoCancelled) {
    fprintf(stderr, "mykoses: handle=%d disconnected=%s echo_cancelled=%s\n", (int) handle,
            disconnected ? "true" : "false", echoCancelled ? "true" : "false");
    fflush(stderr);
}
