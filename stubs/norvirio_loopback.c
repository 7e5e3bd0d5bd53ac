/*
 * Stand-in for the native norvirio_loopback library, the operating system's
 * system-audio capture that audio/LoopbackLib.kt binds through JNA.
 *
 * It captures what this machine plays, the default sink's monitor, through
 * PulseAudio's simple API as 48 kHz stereo s16le in 20 ms fragments. Only the
 * four functions that LoopbackLib calls are here.
 *
 * Build (libpulse-dev):
 *   gcc -shared -fPIC -o stubs/libnorvirio_loopback.so stubs/norvirio_loopback.c \
 *       $(pkg-config --cflags --libs libpulse-simple)
 */
#include <pthread.h>
#include <stdint.h>
#include <pulse/simple.h>

static pa_simple *stream;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
/* 0 while capture runs, 1 while stopped, else PulseAudio's error code. */
static int status = 1;

/* Opens the capture stream; 0 on success. */
int se_start(void) {
    static const pa_sample_spec spec = { PA_SAMPLE_S16LE, 48000, 2 };
    /* fragsize 3840 = 20 ms: with the default record attributes reads arrive in 2-second bursts. */
    static const pa_buffer_attr attr = { UINT32_MAX, UINT32_MAX, UINT32_MAX, UINT32_MAX, 3840 };
    int err = 0, ok;
    pthread_mutex_lock(&lock);
    if (!stream) {
        stream = pa_simple_new(NULL, "NorviRio", PA_STREAM_RECORD, "@DEFAULT_MONITOR@",
                               "System audio", &spec, NULL, &attr, &err);
        status = stream ? 0 : err;
    }
    ok = stream ? 0 : -1;
    pthread_mutex_unlock(&lock);
    return ok;
}

/* Reads [frames] stereo frames into dst (frames x 2 shorts); the frames read, or -1 on error. */
int se_read(short *dst, int frames) {
    int err = 0, got = -1;
    pthread_mutex_lock(&lock);
    if (stream && frames > 0) {
        if (pa_simple_read(stream, dst, (size_t)frames * 4, &err) == 0) got = frames;
        else status = err;
    }
    pthread_mutex_unlock(&lock);
    return got;
}

int se_status(void) { return status; }

/* Closes the stream; a read after it returns -1. */
void se_stop(void) {
    pthread_mutex_lock(&lock);
    if (stream) pa_simple_free(stream);
    stream = NULL;
    status = 1;
    pthread_mutex_unlock(&lock);
}
