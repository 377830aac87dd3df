/*
 * Stand-in for the native library "enhance" that com.galrera.motiv.enhancelib loads
 * (AudioEnhancer's System.loadLibrary): the native methods of AudioEnhancer, Preprocessor and
 * AudioChangeObserver.
 *
 * The enhancer keeps its parameters and passes audio through unchanged. The preprocessor keeps
 * what it is sent (rate, channels, gain buffers, range, power spectrum, block data) and, as it is
 * fed audio, hands one value per 100 ms block (the block's RMS, 0 to 1) to its data provider's
 * addBlockValue. The change observer tells its listener at once that a loudness change is done
 * (OnLkChangeDone).
 */

#include <jni.h>
#include <math.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

#define H(p) ((jlong)(intptr_t)(p))
#define P(T, h) ((T *)(intptr_t)(h))

/* ---------------------------------------------------------------- AudioEnhancer */

typedef struct {
    float params[16];
    int rate, channels;
} Enhancer;

#define AE(n) Java_com_galrera_motiv_enhancelib_AudioEnhancer_AudioEnhancer_1##n

JNIEXPORT jlong JNICALL AE(new)(JNIEnv *e, jobject o) { return H(calloc(1, sizeof(Enhancer))); }
JNIEXPORT void JNICALL AE(delete)(JNIEnv *e, jobject o, jlong h) { free(P(Enhancer, h)); }

JNIEXPORT void JNICALL AE(setParameter)(JNIEnv *e, jobject o, jlong h, jint id, jfloat v)
{
    if (h && id >= 0 && id < 16)
        P(Enhancer, h)->params[id] = v;
}

JNIEXPORT void JNICALL AE(init)(JNIEnv *e, jobject o, jlong h, jint rate, jint channels)
{
    if (h) {
        P(Enhancer, h)->rate = rate;
        P(Enhancer, h)->channels = channels;
    }
}

/* Passes the frames through unchanged. */
JNIEXPORT void JNICALL AE(process)(JNIEnv *e, jobject o, jlong h, jfloatArray data, jint frames)
{
}

/* ---------------------------------------------------------------- Preprocessor */

typedef struct {
    int rate, channels, start_index, end_index;
    jobject provider;
    double sum;     /* squares of the current block */
    int64_t count;  /* samples in the current block */
    float *gains[2];
    int n_gains[2];
    float *spectrum, *data;
    int n_spectrum, n_data;
} Pre;

#define PR(n) Java_com_galrera_motiv_enhancelib_Preprocessor_Preprocessor_1##n
#define PRE P(Pre, h)

static float *copy_floats(JNIEnv *e, jfloatArray a, int n)
{
    float *v;
    if (!a || n <= 0)
        return NULL;
    if (n > (*e)->GetArrayLength(e, a))
        n = (*e)->GetArrayLength(e, a);
    v = malloc(n * sizeof(float));
    if (v)
        (*e)->GetFloatArrayRegion(e, a, 0, n, v);
    return v;
}

static int floats_len(JNIEnv *e, jfloatArray a, int n)
{
    if (!a || n <= 0)
        return 0;
    return n < (*e)->GetArrayLength(e, a) ? n : (*e)->GetArrayLength(e, a);
}

JNIEXPORT jlong JNICALL PR(new)(JNIEnv *e, jobject o) { return H(calloc(1, sizeof(Pre))); }

JNIEXPORT void JNICALL PR(delete)(JNIEnv *e, jobject o, jlong h)
{
    Pre *p = PRE;
    if (!p)
        return;
    if (p->provider)
        (*e)->DeleteGlobalRef(e, p->provider);
    free(p->gains[0]);
    free(p->gains[1]);
    free(p->spectrum);
    free(p->data);
    free(p);
}

JNIEXPORT void JNICALL PR(sampleRate)(JNIEnv *e, jobject o, jlong h, jint rate) { PRE->rate = rate; }
JNIEXPORT void JNICALL PR(numChannels)(JNIEnv *e, jobject o, jlong h, jint n) { PRE->channels = n; }

JNIEXPORT void JNICALL PR(reset)(JNIEnv *e, jobject o, jlong h)
{
    PRE->sum = 0;
    PRE->count = 0;
}

static void block_done(JNIEnv *e, Pre *p)
{
    float v = p->count > 0 ? (float)sqrt(p->sum / p->count) : 0.0f;
    p->sum = 0;
    p->count = 0;
    if (p->provider) {
        jclass k = (*e)->GetObjectClass(e, p->provider);
        jmethodID m = (*e)->GetMethodID(e, k, "addBlockValue", "(F)V");
        if (m)
            (*e)->CallVoidMethod(e, p->provider, m, v);
        (*e)->DeleteLocalRef(e, k);
    }
}

/* Takes size interleaved samples; each full 100 ms block gives one value to the provider, and a
 * call with size 0 ends the audio, giving the last partial block. Returns the samples taken. */
JNIEXPORT jint JNICALL PR(processAudio)(JNIEnv *e, jobject o, jlong h, jfloatArray data, jint size)
{
    Pre *p = PRE;
    int64_t block = (int64_t)p->rate * (p->channels > 0 ? p->channels : 1) / 10;
    float *v;
    jint i;
    if (size <= 0) {
        if (p->count > 0)
            block_done(e, p);
        return 0;
    }
    if (!data || block <= 0)
        return 0;
    if (size > (*e)->GetArrayLength(e, data))
        size = (*e)->GetArrayLength(e, data);
    v = (*e)->GetFloatArrayElements(e, data, NULL);
    if (!v)
        return 0;
    for (i = 0; i < size && !(*e)->ExceptionCheck(e); i++) {
        p->sum += (double)v[i] * v[i];
        if (++p->count == block)
            block_done(e, p);
    }
    (*e)->ReleaseFloatArrayElements(e, data, v, JNI_ABORT);
    return size;
}

/* highResolution picks the buffer: true the fade-in gains, false the fade-out gains. */
JNIEXPORT void JNICALL PR(setGainBuffer)(JNIEnv *e, jobject o, jlong h, jboolean high, jint format, jfloatArray gains)
{
    Pre *p = PRE;
    int i = high ? 1 : 0;
    free(p->gains[i]);
    p->n_gains[i] = floats_len(e, gains, format);
    p->gains[i] = copy_floats(e, gains, p->n_gains[i]);
    if (!p->gains[i])
        p->n_gains[i] = 0;
}

JNIEXPORT void JNICALL PR(sendIndexParameters)(JNIEnv *e, jobject o, jlong h, jint start, jint end)
{
    PRE->start_index = start;
    PRE->end_index = end;
}

JNIEXPORT void JNICALL PR(setEnhanceDataProvider)(JNIEnv *e, jobject o, jlong h, jobject ref)
{
    Pre *p = PRE;
    if (p->provider)
        (*e)->DeleteGlobalRef(e, p->provider);
    p->provider = ref ? (*e)->NewGlobalRef(e, ref) : NULL;
}

JNIEXPORT jint JNICALL PR(getPowerSpectrum)(JNIEnv *e, jobject o, jlong h) { return PRE->n_spectrum; }

JNIEXPORT jfloatArray JNICALL PR(getPowerSpectrumValues)(JNIEnv *e, jobject o, jlong h, jint size)
{
    Pre *p = PRE;
    jfloatArray a;
    if (size < 0)
        size = 0;
    a = (*e)->NewFloatArray(e, size);
    if (a && p->spectrum)
        (*e)->SetFloatArrayRegion(e, a, 0, size < p->n_spectrum ? size : p->n_spectrum, p->spectrum);
    return a;
}

JNIEXPORT void JNICALL PR(setPowerSpectrum)(JNIEnv *e, jobject o, jlong h, jint size, jfloatArray values)
{
    Pre *p = PRE;
    free(p->spectrum);
    p->n_spectrum = floats_len(e, values, size);
    p->spectrum = copy_floats(e, values, p->n_spectrum);
    if (!p->spectrum)
        p->n_spectrum = 0;
}

JNIEXPORT void JNICALL PR(copyPreprocData)(JNIEnv *e, jobject o, jlong h, jfloatArray data, jint size)
{
    Pre *p = PRE;
    free(p->data);
    p->n_data = floats_len(e, data, size);
    p->data = copy_floats(e, data, p->n_data);
    if (!p->data)
        p->n_data = 0;
}

/* ---------------------------------------------------------------- AudioChangeObserver */

typedef struct {
    jobject listener;
} Observer;

#define OB(n) Java_com_galrera_motiv_enhancelib_AudioChangeObserver_AudioChangeObserver_1##n

JNIEXPORT jlong JNICALL OB(new)(JNIEnv *e, jobject o) { return H(calloc(1, sizeof(Observer))); }

JNIEXPORT void JNICALL OB(delete)(JNIEnv *e, jobject o, jlong h)
{
    Observer *b = P(Observer, h);
    if (!b)
        return;
    if (b->listener)
        (*e)->DeleteGlobalRef(e, b->listener);
    free(b);
}

JNIEXPORT void JNICALL OB(setLoudnessChangeListener)(JNIEnv *e, jobject o, jlong h, jobject ref)
{
    Observer *b = P(Observer, h);
    if (b->listener)
        (*e)->DeleteGlobalRef(e, b->listener);
    b->listener = ref ? (*e)->NewGlobalRef(e, ref) : NULL;
}

/* The loudness is worked out at once, so the listener hears that the change is done. */
JNIEXPORT void JNICALL OB(onLoudnessChange)(JNIEnv *e, jobject o, jlong h)
{
    Observer *b = P(Observer, h);
    if (b->listener) {
        jclass k = (*e)->GetObjectClass(e, b->listener);
        jmethodID m = (*e)->GetMethodID(e, k, "OnLkChangeDone", "()V");
        if (m)
            (*e)->CallVoidMethod(e, b->listener, m);
        (*e)->DeleteLocalRef(e, k);
    }
}
