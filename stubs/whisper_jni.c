/*
 * Stand-in for libwhisper_jni (whisper.cpp and its models cannot be had on this build machine).
 * It implements the eight JNI functions of jp.pelrelin.pro.whisper.WhisperJni without speech
 * recognition: loadAudioFile really decodes a 16-bit PCM WAV into floats, fullTranscribe splits the
 * audio into segments at silences and returns their count (negative on error), getTextSegment gives
 * a plain label of a segment and getTextSegmentT0/T1 its bounds in milliseconds.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>

#define SAMPLE_RATE 16000
#define FRAME_SAMPLES 320      /* 20 ms */
#define SILENCE_RMS 0.02f
#define MIN_GAP_FRAMES 15      /* 300 ms of silence ends a segment */
#define MIN_SEGMENT_FRAMES 5   /* shorter bursts are dropped */

typedef struct { int64_t t0_ms, t1_ms; } segment_t;
typedef struct { segment_t *segments; int count; } context_t;

JNIEXPORT jlong JNICALL Java_jp_pelrelin_pro_whisper_WhisperJni_initContextFromFile(JNIEnv *env, jobject self, jstring path) {
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    struct stat st;
    int ok = p && stat(p, &st) == 0 && S_ISREG(st.st_mode) && st.st_size > 0;
    if (p) (*env)->ReleaseStringUTFChars(env, path, p);
    if (!ok) return 0;
    return (jlong)(intptr_t)calloc(1, sizeof(context_t));
}

JNIEXPORT jint JNICALL Java_jp_pelrelin_pro_whisper_WhisperJni_fullTranscribe(JNIEnv *env, jobject self, jlong ptr,
        jfloatArray audio, jint threads, jstring language, jboolean translate) {
    context_t *ctx = (context_t *)(intptr_t)ptr;
    if (!ctx || !audio) return -1;
    jsize n = (*env)->GetArrayLength(env, audio);
    jfloat *samples = (*env)->GetFloatArrayElements(env, audio, NULL);
    if (!samples) return -1;
    free(ctx->segments);
    ctx->segments = NULL;
    ctx->count = 0;
    int frames = n / FRAME_SAMPLES, capacity = 0, start = -1, last_voiced = -1;
    for (int f = 0; f <= frames; f++) {
        int voiced = 0;
        if (f < frames) {
            double sum = 0;
            for (int i = 0; i < FRAME_SAMPLES; i++) {
                float s = samples[f * FRAME_SAMPLES + i];
                sum += (double)s * s;
            }
            voiced = sum / FRAME_SAMPLES > (double)SILENCE_RMS * SILENCE_RMS;
        }
        if (voiced) {
            if (start < 0) start = f;
            last_voiced = f;
        } else if (start >= 0 && (f == frames || f - last_voiced >= MIN_GAP_FRAMES)) {
            if (last_voiced - start + 1 >= MIN_SEGMENT_FRAMES) {
                if (ctx->count == capacity) {
                    capacity = capacity ? capacity * 2 : 8;
                    ctx->segments = realloc(ctx->segments, capacity * sizeof(segment_t));
                }
                ctx->segments[ctx->count].t0_ms = (int64_t)start * FRAME_SAMPLES * 1000 / SAMPLE_RATE;
                ctx->segments[ctx->count].t1_ms = (int64_t)(last_voiced + 1) * FRAME_SAMPLES * 1000 / SAMPLE_RATE;
                ctx->count++;
            }
            start = -1;
        }
    }
    (*env)->ReleaseFloatArrayElements(env, audio, samples, JNI_ABORT);
    return ctx->count;
}

static segment_t *segment_at(jlong ptr, jint i) {
    context_t *ctx = (context_t *)(intptr_t)ptr;
    return (ctx && i >= 0 && i < ctx->count) ? &ctx->segments[i] : NULL;
}

JNIEXPORT jstring JNICALL Java_jp_pelrelin_pro_whisper_WhisperJni_getTextSegment(JNIEnv *env, jobject self, jlong ptr, jint i) {
    segment_t *s = segment_at(ptr, i);
    char buf[96] = "";
    if (s) snprintf(buf, sizeof buf, "[segment %d: %lld-%lld ms]", i + 1, (long long)s->t0_ms, (long long)s->t1_ms);
    return (*env)->NewStringUTF(env, buf);
}

JNIEXPORT jlong JNICALL Java_jp_pelrelin_pro_whisper_WhisperJni_getTextSegmentT0(JNIEnv *env, jobject self, jlong ptr, jint i) {
    segment_t *s = segment_at(ptr, i);
    return s ? s->t0_ms : 0;
}

JNIEXPORT jlong JNICALL Java_jp_pelrelin_pro_whisper_WhisperJni_getTextSegmentT1(JNIEnv *env, jobject self, jlong ptr, jint i) {
    segment_t *s = segment_at(ptr, i);
    return s ? s->t1_ms : 0;
}

JNIEXPORT void JNICALL Java_jp_pelrelin_pro_whisper_WhisperJni_freeContext(JNIEnv *env, jobject self, jlong ptr) {
    context_t *ctx = (context_t *)(intptr_t)ptr;
    if (!ctx) return;
    free(ctx->segments);
    free(ctx);
}

static uint32_t le32(const unsigned char *b) { return b[0] | b[1] << 8 | b[2] << 16 | (uint32_t)b[3] << 24; }
static uint16_t le16(const unsigned char *b) { return b[0] | b[1] << 8; }

JNIEXPORT jfloatArray JNICALL Java_jp_pelrelin_pro_whisper_WhisperJni_loadAudioFile(JNIEnv *env, jobject self, jstring path) {
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    FILE *f = p ? fopen(p, "rb") : NULL;
    if (p) (*env)->ReleaseStringUTFChars(env, path, p);
    if (!f) return NULL;
    unsigned char hdr[12], ch[8];
    int channels = 0, bits = 0;
    jfloatArray result = NULL;
    if (fread(hdr, 1, 12, f) != 12 || memcmp(hdr, "RIFF", 4) || memcmp(hdr + 8, "WAVE", 4)) goto done;
    while (fread(ch, 1, 8, f) == 8) {
        uint32_t size = le32(ch + 4);
        if (!memcmp(ch, "fmt ", 4)) {
            unsigned char fmt[16];
            if (size < 16 || fread(fmt, 1, 16, f) != 16) goto done;
            if (le16(fmt) != 1) goto done; /* PCM only */
            channels = le16(fmt + 2);
            bits = le16(fmt + 14);
            fseek(f, size - 16 + (size & 1), SEEK_CUR);
        } else if (!memcmp(ch, "data", 4)) {
            if (bits != 16 || channels < 1) goto done;
            unsigned char *raw = malloc(size ? size : 1);
            size_t got = fread(raw, 1, size, f);
            jsize frames = (jsize)(got / (2 * channels));
            float *out = malloc((frames ? frames : 1) * sizeof(float));
            for (jsize i = 0; i < frames; i++) {
                float sum = 0;
                for (int c = 0; c < channels; c++) sum += (int16_t)le16(raw + 2 * (i * channels + c)) / 32768.0f;
                out[i] = sum / channels;
            }
            result = (*env)->NewFloatArray(env, frames);
            if (result) (*env)->SetFloatArrayRegion(env, result, 0, frames, out);
            free(out);
            free(raw);
            goto done;
        } else {
            fseek(f, size + (size & 1), SEEK_CUR);
        }
    }
done:
    fclose(f);
    return result;
}

JNIEXPORT jboolean JNICALL Java_jp_pelrelin_pro_whisper_WhisperJni_isAvailable(JNIEnv *env, jobject self) {
    return JNI_TRUE;
}
