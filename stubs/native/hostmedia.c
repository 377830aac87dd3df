/*
 * Stand-in for the host's AAC codecs, MP4 muxer and m4a sample reader (the media framework behind
 * android.media.MediaCodec, MediaMuxer and MediaExtractor), which Robolectric lacks: the native
 * methods of stubs.media.HostCodecs and stubs.media.MediaReaders. All the work is FFmpeg's: AAC
 * is encoded and decoded by libavcodec, written into an MP4 file and read from one by
 * libavformat. PCM is 16-bit interleaved, little-endian as the host is; times are in µs.
 */
// pkg-config: libavformat libavcodec libavutil

#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#include <libavcodec/avcodec.h>
#include <libavformat/avformat.h>

/* The file that a java.io.FileDescriptor holds open, as a path libavformat can open. */
static void fd_path(JNIEnv *env, jobject fd, char *path, size_t size)
{
    jfieldID id = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, fd), "fd", "I");
    snprintf(path, size, "/proc/self/fd/%d", (*env)->GetIntField(env, fd, id));
}

static jbyteArray bytes(JNIEnv *env, const void *data, int size)
{
    jbyteArray a = (*env)->NewByteArray(env, size);
    if (a)
        (*env)->SetByteArrayRegion(env, a, 0, size, data);
    return a;
}

/* ---------------------------------------------------------------- AAC encoder and decoder */

typedef struct {
    AVCodecContext *c;
    AVFrame *frm;
    AVPacket *pkt;
    int64_t samples;
} Codec;

static void codec_free(Codec *k)
{
    avcodec_free_context(&k->c);
    av_frame_free(&k->frm);
    av_packet_free(&k->pkt);
    free(k);
}

/* The encoder takes the rate, channels and bit rate; the decoder the AudioSpecificConfig. */
JNIEXPORT jlong JNICALL Java_stubs_media_HostCodecs_codecOpen(JNIEnv *env, jclass cls, jboolean encoder, jint rate,
                                                             jint channels, jint bitRate, jbyteArray config)
{
    const AVCodec *codec = encoder ? avcodec_find_encoder(AV_CODEC_ID_AAC) : avcodec_find_decoder(AV_CODEC_ID_AAC);
    Codec *k = calloc(1, sizeof *k);
    if (!k || !codec || !(k->c = avcodec_alloc_context3(codec)) || !(k->frm = av_frame_alloc()) || !(k->pkt = av_packet_alloc()))
        goto fail;
    k->c->sample_rate = rate;
    av_channel_layout_default(&k->c->ch_layout, channels);
    if (encoder) {
        k->c->sample_fmt = AV_SAMPLE_FMT_FLTP;
        k->c->bit_rate = bitRate;
        k->c->time_base = (AVRational){1, rate};
        /* the AudioSpecificConfig goes to extradata, for the output format's csd-0 */
        k->c->flags |= AV_CODEC_FLAG_GLOBAL_HEADER;
    } else if (config) {
        int n = (*env)->GetArrayLength(env, config);
        if (!(k->c->extradata = av_mallocz(n + AV_INPUT_BUFFER_PADDING_SIZE)))
            goto fail;
        (*env)->GetByteArrayRegion(env, config, 0, n, (jbyte *)k->c->extradata);
        k->c->extradata_size = n;
    }
    if (avcodec_open2(k->c, codec, NULL) < 0)
        goto fail;
    return (jlong)(intptr_t)k;
fail:
    if (k)
        codec_free(k);
    return 0;
}

JNIEXPORT jbyteArray JNICALL Java_stubs_media_HostCodecs_codecConfig(JNIEnv *env, jclass cls, jlong h)
{
    Codec *k = (Codec *)(intptr_t)h;
    return bytes(env, k->c->extradata, k->c->extradata_size);
}

/* Gives the encoder one frame of PCM (1024 samples, fewer at the end), the decoder one AAC frame;
 * null ends the stream. */
JNIEXPORT jint JNICALL Java_stubs_media_HostCodecs_codecSend(JNIEnv *env, jclass cls, jlong h, jbyteArray data, jlong time)
{
    Codec *k = (Codec *)(intptr_t)h;
    int r, i, ch, n = data ? (*env)->GetArrayLength(env, data) : 0;
    if (!data)
        return av_codec_is_encoder(k->c->codec) ? avcodec_send_frame(k->c, NULL) : avcodec_send_packet(k->c, NULL);
    if (!av_codec_is_encoder(k->c->codec)) {
        if (av_new_packet(k->pkt, n) < 0)
            return -1;
        (*env)->GetByteArrayRegion(env, data, 0, n, (jbyte *)k->pkt->data);
        k->pkt->pts = time;
        r = avcodec_send_packet(k->c, k->pkt);
        av_packet_unref(k->pkt);
        return r;
    }
    int channels = k->c->ch_layout.nb_channels;
    int16_t *pcm = (int16_t *)(*env)->GetByteArrayElements(env, data, NULL);
    k->frm->nb_samples = n / 2 / channels;
    k->frm->format = k->c->sample_fmt;
    k->frm->sample_rate = k->c->sample_rate;
    r = av_channel_layout_copy(&k->frm->ch_layout, &k->c->ch_layout);
    if (r >= 0 && (r = av_frame_get_buffer(k->frm, 0)) >= 0) {
        for (ch = 0; ch < channels; ch++)
            for (i = 0; i < k->frm->nb_samples; i++)
                ((float *)k->frm->extended_data[ch])[i] = pcm[i * channels + ch] / 32768.0f;
        k->frm->pts = k->samples;
        k->samples += k->frm->nb_samples;
        r = avcodec_send_frame(k->c, k->frm);
    }
    (*env)->ReleaseByteArrayElements(env, data, (jbyte *)pcm, JNI_ABORT);
    av_frame_unref(k->frm);
    return r;
}

/* The next AAC frame of the encoder, or PCM of the decoder, with its time in time[0]; null when
 * there is none yet. */
JNIEXPORT jbyteArray JNICALL Java_stubs_media_HostCodecs_codecReceive(JNIEnv *env, jclass cls, jlong h, jlongArray time)
{
    Codec *k = (Codec *)(intptr_t)h;
    jbyteArray out = NULL;
    jlong t;
    if (av_codec_is_encoder(k->c->codec)) {
        if (avcodec_receive_packet(k->c, k->pkt) < 0)
            return NULL;
        t = av_rescale(k->pkt->pts, 1000000, k->c->sample_rate);
        out = bytes(env, k->pkt->data, k->pkt->size);
        av_packet_unref(k->pkt);
    } else {
        int i, ch, channels;
        int16_t *pcm;
        if (avcodec_receive_frame(k->c, k->frm) < 0)
            return NULL;
        /* FFmpeg's AAC decoder gives planar float */
        channels = k->frm->ch_layout.nb_channels;
        pcm = malloc((size_t)k->frm->nb_samples * channels * 2);
        if (pcm && k->frm->format == AV_SAMPLE_FMT_FLTP) {
            for (ch = 0; ch < channels; ch++)
                for (i = 0; i < k->frm->nb_samples; i++) {
                    float v = ((float *)k->frm->extended_data[ch])[i] * 32768.0f;
                    pcm[i * channels + ch] = v > 32767 ? 32767 : v < -32768 ? -32768 : (int16_t)v;
                }
            out = bytes(env, pcm, k->frm->nb_samples * channels * 2);
        }
        free(pcm);
        t = k->frm->pts;
        av_frame_unref(k->frm);
    }
    (*env)->SetLongArrayRegion(env, time, 0, 1, &t);
    return out;
}

JNIEXPORT void JNICALL Java_stubs_media_HostCodecs_codecClose(JNIEnv *env, jclass cls, jlong h)
{
    codec_free((Codec *)(intptr_t)h);
}

/* ---------------------------------------------------------------- MP4 muxer, one AAC track */

typedef struct {
    AVFormatContext *oc;
    AVPacket *pkt;
    int pending;
} Mux;

static void mux_free(Mux *m)
{
    if (m->oc)
        avio_closep(&m->oc->pb);
    avformat_free_context(m->oc);
    av_packet_free(&m->pkt);
    free(m);
}

/* Opens the file and writes the header of an MP4 with one AAC track. */
JNIEXPORT jlong JNICALL Java_stubs_media_HostCodecs_muxOpen(JNIEnv *env, jclass cls, jobject fd, jint rate, jint channels,
                                                           jbyteArray config)
{
    char path[64];
    AVStream *st;
    int n = (*env)->GetArrayLength(env, config);
    Mux *m = calloc(1, sizeof *m);
    if (!m || !(m->pkt = av_packet_alloc()) || avformat_alloc_output_context2(&m->oc, NULL, "mp4", NULL) < 0 ||
        !(st = avformat_new_stream(m->oc, NULL)) || !(st->codecpar->extradata = av_mallocz(n + AV_INPUT_BUFFER_PADDING_SIZE)))
        goto fail;
    st->codecpar->codec_type = AVMEDIA_TYPE_AUDIO;
    st->codecpar->codec_id = AV_CODEC_ID_AAC;
    st->codecpar->sample_rate = rate;
    st->codecpar->frame_size = 1024;
    av_channel_layout_default(&st->codecpar->ch_layout, channels);
    (*env)->GetByteArrayRegion(env, config, 0, n, (jbyte *)st->codecpar->extradata);
    st->codecpar->extradata_size = n;
    st->time_base = (AVRational){1, rate};
    fd_path(env, fd, path, sizeof path);
    if (avio_open(&m->oc->pb, path, AVIO_FLAG_WRITE) < 0 || avformat_write_header(m->oc, NULL) < 0)
        goto fail;
    return (jlong)(intptr_t)m;
fail:
    if (m)
        mux_free(m);
    return 0;
}

/* Writes the frame held back, lasting up to this time, and holds back this one (none at the
 * end of the stream). */
JNIEXPORT jint JNICALL Java_stubs_media_HostCodecs_muxWrite(JNIEnv *env, jclass cls, jlong h, jbyteArray data, jlong time)
{
    Mux *m = (Mux *)(intptr_t)h;
    int64_t ts = av_rescale_q(time, AV_TIME_BASE_Q, m->oc->streams[0]->time_base);
    int n;
    if (m->pending) {
        m->pkt->duration = ts - m->pkt->pts;
        m->pending = 0;
        if (av_interleaved_write_frame(m->oc, m->pkt) < 0)
            return -1;
    }
    if (!data)
        return 0;
    n = (*env)->GetArrayLength(env, data);
    if (av_new_packet(m->pkt, n) < 0)
        return -1;
    (*env)->GetByteArrayRegion(env, data, 0, n, (jbyte *)m->pkt->data);
    m->pkt->pts = m->pkt->dts = ts;
    m->pending = 1;
    return 0;
}

JNIEXPORT jint JNICALL Java_stubs_media_HostCodecs_muxClose(JNIEnv *env, jclass cls, jlong h)
{
    Mux *m = (Mux *)(intptr_t)h;
    int r;
    if (m->pending)
        av_interleaved_write_frame(m->oc, m->pkt);
    r = av_write_trailer(m->oc);
    mux_free(m);
    return r;
}

/* ---------------------------------------------------------------- samples of an m4a */

typedef struct {
    AVFormatContext *fmt;
    AVPacket *pkt;
    int stream;
} Reader;

JNIEXPORT jlong JNICALL Java_stubs_media_MediaReaders_readerOpen(JNIEnv *env, jclass cls, jobject fd)
{
    char path[64];
    Reader *r = calloc(1, sizeof *r);
    fd_path(env, fd, path, sizeof path);
    if (r && (r->pkt = av_packet_alloc()) && avformat_open_input(&r->fmt, path, NULL, NULL) == 0 &&
        (r->stream = av_find_best_stream(r->fmt, AVMEDIA_TYPE_AUDIO, -1, -1, NULL, 0)) >= 0)
        return (jlong)(intptr_t)r;
    if (r) {
        avformat_close_input(&r->fmt);
        av_packet_free(&r->pkt);
        free(r);
    }
    return 0;
}

/* The next sample of the audio track, its time in time[0]; null at the end. */
JNIEXPORT jbyteArray JNICALL Java_stubs_media_MediaReaders_readerRead(JNIEnv *env, jclass cls, jlong h, jlongArray time)
{
    Reader *r = (Reader *)(intptr_t)h;
    jbyteArray out;
    jlong t;
    while (av_read_frame(r->fmt, r->pkt) == 0) {
        if (r->pkt->stream_index == r->stream) {
            t = av_rescale_q(r->pkt->pts, r->fmt->streams[r->stream]->time_base, AV_TIME_BASE_Q);
            (*env)->SetLongArrayRegion(env, time, 0, 1, &t);
            out = bytes(env, r->pkt->data, r->pkt->size);
            av_packet_unref(r->pkt);
            return out;
        }
        av_packet_unref(r->pkt);
    }
    return NULL;
}

/* Moves to the last sample at or before the time. */
JNIEXPORT void JNICALL Java_stubs_media_MediaReaders_readerSeek(JNIEnv *env, jclass cls, jlong h, jlong time)
{
    Reader *r = (Reader *)(intptr_t)h;
    av_seek_frame(r->fmt, r->stream, av_rescale_q(time, AV_TIME_BASE_Q, r->fmt->streams[r->stream]->time_base),
                  AVSEEK_FLAG_BACKWARD);
}

JNIEXPORT void JNICALL Java_stubs_media_MediaReaders_readerClose(JNIEnv *env, jclass cls, jlong h)
{
    Reader *r = (Reader *)(intptr_t)h;
    avformat_close_input(&r->fmt);
    av_packet_free(&r->pkt);
    free(r);
}
