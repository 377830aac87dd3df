/*
 * Stand-in for the native library "usbaudio" that com.galrera.motiv.usbaudiolib loads
 * (AudioManager.loadLibrary). It holds the native methods of AudioManager, AudioDeviceReal,
 * AudioPlayerReal, AudioRecorderReal, WaveFile, FlacFile, OggFile, GenericAudioFile and of the
 * plugins ParametricEqualizer, OverflowSaturator and AudioEnhancer.
 *
 * Files are real work: WAV is read and written here in plain C, FLAC and Ogg go through
 * libsndfile, the other formats (mp3, m4a, aac, mka, ...) are read through FFmpeg, and the
 * recorder writes WAV, FLAC or AAC in m4a (FFmpeg, at the kbps it is given) by the file's
 * extension. Float samples are full scale at +-1.0; an n-bit sample v reads as v / 2^(n-1).
 *
 * The built-in device stands in for the phone's microphone and speaker. It is named "Built-in"
 * and has the sample rates that AudioManager passes in; its input is the WAV file that the
 * environment setting MOTIV_INPUT_WAV names, taken frame by frame at the device's rate from the
 * moment a recorder first pulls input and from its start again at its end (silence without one);
 * its output goes nowhere, so the player only reads its file and moves its position as time
 * passes. The plugins keep their parameters and pass audio through unchanged.
 */
// pkg-config: sndfile libavformat libavcodec libswresample libavutil

#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <math.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <sys/stat.h>
#include <time.h>
#include <unistd.h>

#include <sndfile.h>
#include <libavcodec/avcodec.h>
#include <libavformat/avformat.h>
#include <libavutil/channel_layout.h>
#include <libswresample/swresample.h>

#define H(p) ((jlong)(intptr_t)(p))
#define P(T, h) ((T *)(intptr_t)(h))

static JavaVM *g_vm;
static pthread_mutex_t g_lock = PTHREAD_MUTEX_INITIALIZER;
static int g_api;
static int g_def_rate = 48000, g_def_fpb = 256;
static int g_rates[32], g_n_rates;
static char g_storage[1024];

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
    (void)reserved;
    g_vm = vm;
    av_log_set_level(AV_LOG_ERROR);
    return JNI_VERSION_1_6;
}

/* ---------------------------------------------------------------- samples */

static int32_t f2i(float f, int bits)
{
    double s = ldexp(1.0, bits - 1), v;
    if (f != f)
        return 0;
    v = rint((double)f * s);
    if (v > s - 1)
        v = s - 1;
    if (v < -s)
        v = -s;
    return (int32_t)v;
}

static float i2f(int32_t v, int bits)
{
    return (float)((double)v / ldexp(1.0, bits - 1));
}

static uint32_t rd32(const uint8_t *b) { return b[0] | b[1] << 8 | b[2] << 16 | (uint32_t)b[3] << 24; }
static uint16_t rd16(const uint8_t *b) { return (uint16_t)(b[0] | b[1] << 8); }
static void wr32(uint8_t *b, uint32_t v) { b[0] = v; b[1] = v >> 8; b[2] = v >> 16; b[3] = v >> 24; }
static void wr16(uint8_t *b, uint16_t v) { b[0] = v; b[1] = v >> 8; }

/* One little-endian sample of a PCM (fmt 1) or float (fmt 3) WAV. */
static float get_sample(const uint8_t *p, int fmt, int bits)
{
    int32_t v;
    switch (bits) {
    case 8:
        return i2f((int)p[0] - 128, 8);
    case 16:
        return i2f((int16_t)rd16(p), 16);
    case 24:
        v = p[0] | p[1] << 8 | p[2] << 16;
        if (v & 0x800000)
            v -= 0x1000000;
        return i2f(v, 24);
    case 32:
        if (fmt == 3) {
            float f;
            memcpy(&f, p, 4);
            return f;
        }
        return i2f((int32_t)rd32(p), 32);
    case 64: {
        double d;
        memcpy(&d, p, 8);
        return (float)d;
    }
    }
    return 0;
}

static void put_sample(uint8_t *p, float f, int fmt, int bits)
{
    int32_t v;
    if (fmt == 3 && bits == 32) {
        memcpy(p, &f, 4);
        return;
    }
    v = f2i(f, bits);
    switch (bits) {
    case 8: p[0] = (uint8_t)(v + 128); break;
    case 16: wr16(p, (uint16_t)v); break;
    case 24: p[0] = v; p[1] = v >> 8; p[2] = v >> 16; break;
    case 32: wr32(p, (uint32_t)v); break;
    }
}

static int full_pwrite(int fd, const void *b, size_t n, off_t off)
{
    const uint8_t *p = b;
    while (n > 0) {
        ssize_t r = pwrite(fd, p, n, off);
        if (r <= 0)
            return -1;
        p += r;
        n -= r;
        off += r;
    }
    return 0;
}

/* ---------------------------------------------------------------- WAV, plain C */

typedef struct {
    int fd, writing, fmt, channels, rate, bits, block;
    int64_t data_off, frames, pos;
} Wav;

static int wav_open_read(Wav *w, int fd)
{
    uint8_t h[12], c[8], f[40];
    struct stat st;
    int64_t off = 12;
    int have_fmt = 0;
    if (pread(fd, h, 12, 0) != 12 || memcmp(h, "RIFF", 4) || memcmp(h + 8, "WAVE", 4) || fstat(fd, &st))
        return -1;
    for (;;) {
        uint32_t sz;
        if (pread(fd, c, 8, off) != 8)
            return -1;
        sz = rd32(c + 4);
        if (!memcmp(c, "fmt ", 4)) {
            int n = sz < sizeof f ? (int)sz : (int)sizeof f;
            if (n < 16 || pread(fd, f, n, off + 8) != n)
                return -1;
            w->fmt = rd16(f);
            w->channels = rd16(f + 2);
            w->rate = (int)rd32(f + 4);
            w->bits = rd16(f + 14);
            if (w->fmt == 0xFFFE && n >= 26)
                w->fmt = rd16(f + 24);
            have_fmt = 1;
        } else if (!memcmp(c, "data", 4)) {
            int64_t bytes = sz, avail = st.st_size - (off + 8);
            if (!have_fmt || w->channels <= 0 || w->rate <= 0)
                return -1;
            if (!((w->fmt == 1 && (w->bits == 8 || w->bits == 16 || w->bits == 24 || w->bits == 32)) ||
                  (w->fmt == 3 && (w->bits == 32 || w->bits == 64))))
                return -1;
            if (bytes > avail || sz == 0xFFFFFFFFu)
                bytes = avail < 0 ? 0 : avail;
            w->block = w->channels * w->bits / 8;
            w->data_off = off + 8;
            w->frames = bytes / w->block;
            w->pos = 0;
            w->fd = fd;
            w->writing = 0;
            return 0;
        }
        off += 8 + (int64_t)sz + (sz & 1);
    }
}

static void wav_header(uint8_t *h, const Wav *w, uint32_t bytes)
{
    memcpy(h, "RIFF", 4);
    wr32(h + 4, 36 + bytes + (bytes & 1));
    memcpy(h + 8, "WAVEfmt ", 8);
    wr32(h + 16, 16);
    wr16(h + 20, (uint16_t)w->fmt);
    wr16(h + 22, (uint16_t)w->channels);
    wr32(h + 24, (uint32_t)w->rate);
    wr32(h + 28, (uint32_t)(w->rate * w->block));
    wr16(h + 32, (uint16_t)w->block);
    wr16(h + 34, (uint16_t)w->bits);
    memcpy(h + 36, "data", 4);
    wr32(h + 40, bytes);
}

static int wav_open_write(Wav *w, int fd, int channels, int rate, int bits)
{
    uint8_t h[44];
    if (channels <= 0 || channels > 64 || rate <= 0 || !(bits == 8 || bits == 16 || bits == 24 || bits == 32))
        return -1;
    w->fd = fd;
    w->writing = 1;
    w->fmt = 1;
    w->channels = channels;
    w->rate = rate;
    w->bits = bits;
    w->block = channels * bits / 8;
    w->data_off = 44;
    w->frames = w->pos = 0;
    if (ftruncate(fd, 0) && errno != EINVAL)
        return -1;
    wav_header(h, w, 0);
    return full_pwrite(fd, h, 44, 0);
}

static int64_t wav_read_bytes(Wav *w, uint8_t *out, int64_t frames)
{
    ssize_t r;
    if (frames > w->frames - w->pos)
        frames = w->frames - w->pos;
    if (frames <= 0)
        return 0;
    r = pread(w->fd, out, frames * w->block, w->data_off + w->pos * w->block);
    if (r < 0)
        return -1;
    frames = r / w->block;
    w->pos += frames;
    return frames;
}

static int64_t wav_read(Wav *w, float *out, int64_t frames)
{
    int64_t done = 0;
    uint8_t tmp[16384];
    int bps = w->bits / 8;
    while (done < frames) {
        int64_t want = frames - done, n, i;
        if (want * w->block > (int64_t)sizeof tmp)
            want = sizeof tmp / w->block;
        n = wav_read_bytes(w, tmp, want);
        if (n <= 0)
            break;
        for (i = 0; i < n * w->channels; i++)
            out[done * w->channels + i] = get_sample(tmp + i * bps, w->fmt, w->bits);
        done += n;
    }
    return done;
}

static int wav_write_bytes(Wav *w, const uint8_t *in, int64_t frames)
{
    if (full_pwrite(w->fd, in, frames * w->block, w->data_off + w->frames * w->block))
        return -1;
    w->frames += frames;
    w->pos = w->frames;
    return 0;
}

static int wav_write(Wav *w, const float *in, int64_t frames)
{
    uint8_t tmp[16384];
    int bps = w->bits / 8;
    while (frames > 0) {
        int64_t n = frames, i;
        if (n * w->block > (int64_t)sizeof tmp)
            n = sizeof tmp / w->block;
        for (i = 0; i < n * w->channels; i++)
            put_sample(tmp + i * bps, in[i], w->fmt, w->bits);
        if (wav_write_bytes(w, tmp, n))
            return -1;
        in += n * w->channels;
        frames -= n;
    }
    return 0;
}

static void wav_close(Wav *w)
{
    if (w->writing) {
        int64_t bytes = w->frames * w->block;
        uint8_t h[44], pad = 0;
        if (bytes > 0xFFFFFFF0LL)
            bytes = 0xFFFFFFF0LL;
        if (bytes & 1)
            full_pwrite(w->fd, &pad, 1, w->data_off + bytes);
        wav_header(h, w, (uint32_t)bytes);
        full_pwrite(w->fd, h, 44, 0);
    }
    close(w->fd);
    w->fd = -1;
}

/* ---------------------------------------------------------------- FLAC and Ogg, libsndfile */

typedef struct {
    SNDFILE *sf;
    SF_INFO info;
    int fd, writing, bits, pcm;
    int64_t pos;
} Snd;

static int snd_bits(int format, int *pcm)
{
    *pcm = 1;
    switch (format & SF_FORMAT_SUBMASK) {
    case SF_FORMAT_PCM_S8:
    case SF_FORMAT_PCM_U8: return 8;
    case SF_FORMAT_PCM_16: return 16;
    case SF_FORMAT_PCM_24: return 24;
    case SF_FORMAT_PCM_32: return 32;
    }
    *pcm = 0;
    switch (format & SF_FORMAT_SUBMASK) {
    case SF_FORMAT_FLOAT: return 32;
    case SF_FORMAT_DOUBLE: return 64;
    }
    return 16;
}

static int snd_open_read(Snd *s, int fd)
{
    memset(&s->info, 0, sizeof s->info);
    lseek(fd, 0, SEEK_SET);
    /* libsndfile closes the descriptor it is given when the open fails, so it gets its own copy */
    s->sf = sf_open_fd(dup(fd), SFM_READ, &s->info, SF_TRUE);
    if (!s->sf)
        return -1;
    s->fd = fd;
    s->writing = 0;
    s->pos = 0;
    s->bits = snd_bits(s->info.format, &s->pcm);
    return 0;
}

static int snd_open_write_flac(Snd *s, int fd, int channels, int rate, int bits)
{
    int sub = bits <= 8 ? SF_FORMAT_PCM_S8 : bits <= 16 ? SF_FORMAT_PCM_16 : SF_FORMAT_PCM_24;
    memset(&s->info, 0, sizeof s->info);
    s->info.channels = channels;
    s->info.samplerate = rate;
    s->info.format = SF_FORMAT_FLAC | sub;
    if (channels <= 0 || rate <= 0 || !sf_format_check(&s->info))
        return -1;
    if (ftruncate(fd, 0) && errno != EINVAL)
        return -1;
    lseek(fd, 0, SEEK_SET);
    s->sf = sf_open_fd(dup(fd), SFM_WRITE, &s->info, SF_TRUE);
    if (!s->sf)
        return -1;
    s->fd = fd;
    s->writing = 1;
    s->pos = 0;
    s->bits = snd_bits(s->info.format, &s->pcm);
    return 0;
}

static int64_t snd_read(Snd *s, float *out, int64_t frames)
{
    int64_t n, i;
    if (s->pcm) {
        int *tmp = malloc(frames * s->info.channels * sizeof(int));
        if (!tmp)
            return -1;
        n = sf_readf_int(s->sf, tmp, frames);
        for (i = 0; i < n * s->info.channels; i++)
            out[i] = (float)(tmp[i] / 2147483648.0);
        free(tmp);
    } else {
        n = sf_readf_float(s->sf, out, frames);
    }
    if (n > 0)
        s->pos += n;
    return n;
}

/* Writes frames given as n-bit integers, n being the file's bits. */
static int snd_write_ints(Snd *s, const int32_t *in, int64_t frames)
{
    int64_t i, count = frames * s->info.channels;
    int *tmp = malloc(count * sizeof(int));
    if (!tmp)
        return -1;
    for (i = 0; i < count; i++)
        tmp[i] = (int)((uint32_t)in[i] << (32 - s->bits));
    i = sf_writef_int(s->sf, tmp, frames);
    free(tmp);
    if (i != frames)
        return -1;
    s->pos += frames;
    return 0;
}

static int snd_write(Snd *s, const float *in, int64_t frames)
{
    int64_t i, count = frames * s->info.channels;
    int r;
    int32_t *tmp = malloc(count * sizeof(int32_t));
    if (!tmp)
        return -1;
    for (i = 0; i < count; i++)
        tmp[i] = f2i(in[i], s->bits);
    r = snd_write_ints(s, tmp, frames);
    free(tmp);
    return r;
}

static void snd_close(Snd *s)
{
    sf_close(s->sf);
    s->sf = NULL;
    close(s->fd);
    s->fd = -1;
}

/* ---------------------------------------------------------------- other formats, FFmpeg reader */

typedef struct {
    int fd, stream, channels, rate, bits, flushed, need_pos;
    AVIOContext *avio;
    AVFormatContext *fmt;
    AVCodecContext *dec;
    SwrContext *swr;
    AVPacket *pkt;
    AVFrame *frm;
    int64_t frames, pos, dec_pos, skip_to;
    float *buf;
    int64_t buf_n, buf_off, buf_cap;
} Ff;

static int ff_read_cb(void *o, uint8_t *b, int n)
{
    ssize_t r = read(((Ff *)o)->fd, b, n);
    if (r == 0)
        return AVERROR_EOF;
    return r < 0 ? AVERROR(errno) : (int)r;
}

static int64_t fd_seek(int fd, int64_t off, int whence)
{
    if (whence == AVSEEK_SIZE) {
        struct stat st;
        return fstat(fd, &st) ? -1 : st.st_size;
    }
    return lseek(fd, off, whence & ~AVSEEK_FORCE);
}

static int64_t ff_seek_cb(void *o, int64_t off, int whence) { return fd_seek(((Ff *)o)->fd, off, whence); }

static void ff_free(Ff *f)
{
    if (f->fmt)
        avformat_close_input(&f->fmt);
    if (f->avio) {
        av_freep(&f->avio->buffer);
        avio_context_free(&f->avio);
    }
    avcodec_free_context(&f->dec);
    swr_free(&f->swr);
    av_packet_free(&f->pkt);
    av_frame_free(&f->frm);
    free(f->buf);
    f->buf = NULL;
    f->buf_n = f->buf_off = f->buf_cap = 0;
}

static int ff_open_read(Ff *f, int fd)
{
    const AVCodec *codec = NULL;
    AVStream *st;
    uint8_t *iobuf = av_malloc(65536);
    memset(f, 0, sizeof *f);
    f->fd = fd;
    lseek(fd, 0, SEEK_SET);
    f->avio = avio_alloc_context(iobuf, 65536, 0, f, ff_read_cb, NULL, ff_seek_cb);
    f->fmt = avformat_alloc_context();
    if (!f->avio || !f->fmt)
        goto fail;
    f->fmt->pb = f->avio;
    f->fmt->flags |= AVFMT_FLAG_CUSTOM_IO;
    if (avformat_open_input(&f->fmt, NULL, NULL, NULL) < 0 || avformat_find_stream_info(f->fmt, NULL) < 0)
        goto fail;
    f->stream = av_find_best_stream(f->fmt, AVMEDIA_TYPE_AUDIO, -1, -1, &codec, 0);
    if (f->stream < 0 || !codec)
        goto fail;
    st = f->fmt->streams[f->stream];
    f->dec = avcodec_alloc_context3(codec);
    if (!f->dec || avcodec_parameters_to_context(f->dec, st->codecpar) < 0 || avcodec_open2(f->dec, codec, NULL) < 0)
        goto fail;
    f->channels = f->dec->ch_layout.nb_channels;
    f->rate = f->dec->sample_rate;
    if (f->channels <= 0 || f->rate <= 0)
        goto fail;
    f->bits = st->codecpar->bits_per_raw_sample > 0 ? st->codecpar->bits_per_raw_sample : 16;
    if (st->duration != AV_NOPTS_VALUE && st->duration > 0)
        f->frames = av_rescale_q(st->duration, st->time_base, (AVRational){1, f->rate});
    else if (f->fmt->duration != AV_NOPTS_VALUE && f->fmt->duration > 0)
        f->frames = av_rescale(f->fmt->duration, f->rate, AV_TIME_BASE);
    f->pkt = av_packet_alloc();
    f->frm = av_frame_alloc();
    if (!f->pkt || !f->frm)
        goto fail;
    return 0;
fail:
    if (!f->avio)
        av_free(iobuf);
    ff_free(f);
    return -1;
}

/* Converts one decoded frame to interleaved float and appends it, dropping what lies before a
 * seek target. */
static int ff_take(Ff *f, AVFrame *fr)
{
    AVStream *st = f->fmt->streams[f->stream];
    int64_t start = f->dec_pos, got, need;
    uint8_t *out;
    if (!f->swr) {
        AVChannelLayout in, outl;
        if (fr->ch_layout.order == AV_CHANNEL_ORDER_UNSPEC || av_channel_layout_copy(&in, &fr->ch_layout) < 0)
            av_channel_layout_default(&in, fr->ch_layout.nb_channels);
        av_channel_layout_default(&outl, f->channels);
        if (swr_alloc_set_opts2(&f->swr, &outl, AV_SAMPLE_FMT_FLT, f->rate, &in, fr->format, fr->sample_rate, 0, NULL) < 0 ||
            swr_init(f->swr) < 0) {
            av_channel_layout_uninit(&in);
            swr_free(&f->swr);
            return -1;
        }
        av_channel_layout_uninit(&in);
    }
    if (f->buf_off > 0) {
        memmove(f->buf, f->buf + f->buf_off * f->channels, (f->buf_n - f->buf_off) * f->channels * sizeof(float));
        f->buf_n -= f->buf_off;
        f->buf_off = 0;
    }
    need = f->buf_n + swr_get_out_samples(f->swr, fr->nb_samples) + 16;
    if (need > f->buf_cap) {
        float *nb = realloc(f->buf, need * f->channels * sizeof(float));
        if (!nb)
            return -1;
        f->buf = nb;
        f->buf_cap = need;
    }
    out = (uint8_t *)(f->buf + f->buf_n * f->channels);
    got = swr_convert(f->swr, &out, (int)(f->buf_cap - f->buf_n), (const uint8_t **)fr->extended_data, fr->nb_samples);
    if (got <= 0)
        return 0;
    if (f->need_pos) {
        start = f->skip_to;
        if (fr->best_effort_timestamp != AV_NOPTS_VALUE)
            start = av_rescale_q(fr->best_effort_timestamp - (st->start_time != AV_NOPTS_VALUE ? st->start_time : 0),
                                 st->time_base, (AVRational){1, f->rate});
        f->need_pos = 0;
    }
    f->dec_pos = start + got;
    if (f->skip_to > start) {
        int64_t drop = f->skip_to - start < got ? f->skip_to - start : got;
        memmove(out, (float *)out + drop * f->channels, (got - drop) * f->channels * sizeof(float));
        got -= drop;
    }
    f->buf_n += got;
    return 0;
}

/* Decodes until some frames are buffered; -1 at the end. */
static int ff_decode(Ff *f)
{
    for (;;) {
        int r = avcodec_receive_frame(f->dec, f->frm);
        if (r == 0) {
            r = ff_take(f, f->frm);
            av_frame_unref(f->frm);
            if (r < 0)
                return -1;
            if (f->buf_n > f->buf_off)
                return 0;
            continue;
        }
        if (r != AVERROR(EAGAIN) || f->flushed)
            return -1;
        if (av_read_frame(f->fmt, f->pkt) < 0) {
            avcodec_send_packet(f->dec, NULL);
            f->flushed = 1;
            continue;
        }
        if (f->pkt->stream_index == f->stream)
            avcodec_send_packet(f->dec, f->pkt);
        av_packet_unref(f->pkt);
    }
}

static int64_t ff_read(Ff *f, float *out, int64_t frames)
{
    int64_t done = 0;
    while (done < frames) {
        int64_t n = f->buf_n - f->buf_off;
        if (n <= 0) {
            if (ff_decode(f) < 0)
                break;
            continue;
        }
        if (n > frames - done)
            n = frames - done;
        memcpy(out + done * f->channels, f->buf + f->buf_off * f->channels, n * f->channels * sizeof(float));
        f->buf_off += n;
        done += n;
    }
    f->pos += done;
    return done;
}

/* Seeks a tenth of a second early, so the decoder has warmed up when the target comes, and
 * drops the frames before the target. */
static int ff_seek(Ff *f, int64_t frame)
{
    AVStream *st = f->fmt->streams[f->stream];
    int64_t early = frame > f->rate / 10 ? frame - f->rate / 10 : 0;
    int64_t ts = av_rescale_q(early, (AVRational){1, f->rate}, st->time_base);
    if (st->start_time != AV_NOPTS_VALUE)
        ts += st->start_time;
    if (av_seek_frame(f->fmt, f->stream, ts, AVSEEK_FLAG_BACKWARD) < 0 &&
        avformat_seek_file(f->fmt, f->stream, INT64_MIN, ts, ts, 0) < 0)
        return -1;
    avcodec_flush_buffers(f->dec);
    swr_free(&f->swr);
    f->buf_n = f->buf_off = 0;
    f->flushed = 0;
    f->skip_to = frame;
    f->need_pos = 1;
    f->pos = frame;
    return 0;
}

static void ff_close(Ff *f)
{
    ff_free(f);
    close(f->fd);
    f->fd = -1;
}

/* ---------------------------------------------------------------- AAC in m4a, FFmpeg writer */

typedef struct {
    int fd, channels;
    AVIOContext *avio;
    AVFormatContext *oc;
    AVStream *st;
    AVCodecContext *enc;
    AVFrame *frm;
    AVPacket *pkt;
    float *fifo;
    int64_t fifo_n, pts, frames;
} Ffw;

static int ffw_write_cb(void *o, uint8_t *b, int n)
{
    Ffw *w = o;
    int done = 0;
    while (done < n) {
        ssize_t r = write(w->fd, b + done, n - done);
        if (r <= 0)
            return AVERROR(EIO);
        done += (int)r;
    }
    return n;
}

static int64_t ffw_seek_cb(void *o, int64_t off, int whence) { return fd_seek(((Ffw *)o)->fd, off, whence); }

static void ffw_free(Ffw *w)
{
    if (w->oc)
        avformat_free_context(w->oc);
    w->oc = NULL;
    if (w->avio) {
        av_freep(&w->avio->buffer);
        avio_context_free(&w->avio);
    }
    avcodec_free_context(&w->enc);
    av_frame_free(&w->frm);
    av_packet_free(&w->pkt);
    free(w->fifo);
    w->fifo = NULL;
}

/* format "ipod" gives m4a, "adts" a bare aac stream. */
static int ffw_open(Ffw *w, int fd, const char *format, int channels, int rate, int kbps)
{
    const AVCodec *codec = avcodec_find_encoder(AV_CODEC_ID_AAC);
    uint8_t *iobuf;
    memset(w, 0, sizeof *w);
    w->fd = fd;
    w->channels = channels;
    if (!codec || channels <= 0 || rate <= 0 ||
        avformat_alloc_output_context2(&w->oc, NULL, format, strcmp(format, "adts") ? "recording.m4a" : "recording.aac") < 0)
        goto fail;
    w->enc = avcodec_alloc_context3(codec);
    if (!w->enc)
        goto fail;
    w->enc->sample_fmt = AV_SAMPLE_FMT_FLTP;
    w->enc->sample_rate = rate;
    av_channel_layout_default(&w->enc->ch_layout, channels);
    w->enc->bit_rate = (int64_t)(kbps > 0 ? kbps : 128) * 1000;
    w->enc->time_base = (AVRational){1, rate};
    if (w->oc->oformat->flags & AVFMT_GLOBALHEADER)
        w->enc->flags |= AV_CODEC_FLAG_GLOBAL_HEADER;
    if (avcodec_open2(w->enc, codec, NULL) < 0)
        goto fail;
    w->st = avformat_new_stream(w->oc, NULL);
    if (!w->st || avcodec_parameters_from_context(w->st->codecpar, w->enc) < 0)
        goto fail;
    w->st->time_base = w->enc->time_base;
    if (ftruncate(fd, 0) && errno != EINVAL)
        goto fail;
    lseek(fd, 0, SEEK_SET);
    iobuf = av_malloc(65536);
    w->avio = avio_alloc_context(iobuf, 65536, 1, w, NULL, ffw_write_cb, ffw_seek_cb);
    if (!w->avio) {
        av_free(iobuf);
        goto fail;
    }
    w->oc->pb = w->avio;
    w->oc->flags |= AVFMT_FLAG_CUSTOM_IO;
    if (avformat_write_header(w->oc, NULL) < 0)
        goto fail;
    w->frm = av_frame_alloc();
    w->pkt = av_packet_alloc();
    w->fifo = malloc(w->enc->frame_size * channels * sizeof(float));
    if (!w->frm || !w->pkt || !w->fifo)
        goto fail;
    w->frm->nb_samples = w->enc->frame_size;
    w->frm->format = w->enc->sample_fmt;
    w->frm->sample_rate = rate;
    if (av_channel_layout_copy(&w->frm->ch_layout, &w->enc->ch_layout) < 0 || av_frame_get_buffer(w->frm, 0) < 0)
        goto fail;
    return 0;
fail:
    ffw_free(w);
    return -1;
}

static int ffw_drain(Ffw *w)
{
    for (;;) {
        int r = avcodec_receive_packet(w->enc, w->pkt);
        if (r == AVERROR(EAGAIN) || r == AVERROR_EOF)
            return 0;
        if (r < 0)
            return -1;
        av_packet_rescale_ts(w->pkt, w->enc->time_base, w->st->time_base);
        w->pkt->stream_index = w->st->index;
        if (av_interleaved_write_frame(w->oc, w->pkt) < 0)
            return -1;
    }
}

/* Encodes the frames waiting in the fifo as one AAC frame. */
static int ffw_send(Ffw *w)
{
    int64_t i;
    int c;
    if (av_frame_make_writable(w->frm) < 0)
        return -1;
    w->frm->nb_samples = (int)w->fifo_n;
    for (c = 0; c < w->channels; c++) {
        float *plane = (float *)w->frm->extended_data[c];
        for (i = 0; i < w->fifo_n; i++)
            plane[i] = w->fifo[i * w->channels + c];
    }
    w->frm->pts = w->pts;
    w->pts += w->fifo_n;
    w->fifo_n = 0;
    if (avcodec_send_frame(w->enc, w->frm) < 0)
        return -1;
    return ffw_drain(w);
}

static int ffw_write(Ffw *w, const float *in, int64_t frames)
{
    int size = w->enc->frame_size;
    while (frames > 0) {
        int64_t n = size - w->fifo_n;
        if (n > frames)
            n = frames;
        memcpy(w->fifo + w->fifo_n * w->channels, in, n * w->channels * sizeof(float));
        w->fifo_n += n;
        w->frames += n;
        in += n * w->channels;
        frames -= n;
        if (w->fifo_n == size && ffw_send(w) < 0)
            return -1;
    }
    return 0;
}

static void ffw_close(Ffw *w)
{
    if (w->fifo_n > 0)
        ffw_send(w);
    avcodec_send_frame(w->enc, NULL);
    ffw_drain(w);
    av_write_trailer(w->oc);
    avio_flush(w->avio);
    ffw_free(w);
    close(w->fd);
    w->fd = -1;
}

/* ---------------------------------------------------------------- one open audio file */

enum { K_NONE, K_WAV, K_SND, K_FF, K_FFW };

typedef struct {
    int kind;
    Wav wav;
    Snd snd;
    Ff ff;
    Ffw ffw;
} AFile;

static int kind_for_ext(const char *ext)
{
    if (!strcasecmp(ext, "wav"))
        return K_WAV;
    if (!strcasecmp(ext, "flac") || !strcasecmp(ext, "ogg") || !strcasecmp(ext, "oga") || !strcasecmp(ext, "ogx") ||
        !strcasecmp(ext, "opus"))
        return K_SND;
    return K_FF;
}

static const char *ext_of(const char *path)
{
    const char *dot = strrchr(path, '.');
    return dot ? dot + 1 : "";
}

/* Opens fd for reading as kind; libsndfile's formats fall back to FFmpeg. Takes fd either way. */
static int af_open_read(AFile *a, int fd, int kind)
{
    a->kind = K_NONE;
    if (fd < 0)
        return -1;
    if (kind == K_WAV && wav_open_read(&a->wav, fd) == 0) {
        a->kind = K_WAV;
        return 0;
    }
    if (kind == K_SND && snd_open_read(&a->snd, fd) == 0) {
        a->kind = K_SND;
        return 0;
    }
    if (kind != K_WAV && ff_open_read(&a->ff, fd) == 0) {
        a->kind = K_FF;
        return 0;
    }
    close(fd);
    return -1;
}

static int af_channels(AFile *a)
{
    switch (a->kind) {
    case K_WAV: return a->wav.channels;
    case K_SND: return a->snd.info.channels;
    case K_FF: return a->ff.channels;
    case K_FFW: return a->ffw.channels;
    }
    return 0;
}

static int af_rate(AFile *a)
{
    switch (a->kind) {
    case K_WAV: return a->wav.rate;
    case K_SND: return a->snd.info.samplerate;
    case K_FF: return a->ff.rate;
    case K_FFW: return a->ffw.enc->sample_rate;
    }
    return 0;
}

static int af_bits(AFile *a)
{
    switch (a->kind) {
    case K_WAV: return a->wav.bits;
    case K_SND: return a->snd.bits;
    case K_FF: return a->ff.bits;
    case K_FFW: return 16;
    }
    return 0;
}

static int64_t af_frames(AFile *a)
{
    switch (a->kind) {
    case K_WAV: return a->wav.frames;
    case K_SND: return a->snd.writing ? a->snd.pos : a->snd.info.frames;
    case K_FF: return a->ff.frames;
    case K_FFW: return a->ffw.frames;
    }
    return 0;
}

static int64_t af_pos(AFile *a)
{
    switch (a->kind) {
    case K_WAV: return a->wav.pos;
    case K_SND: return a->snd.pos;
    case K_FF: return a->ff.pos;
    case K_FFW: return a->ffw.frames;
    }
    return 0;
}

static int af_writing(AFile *a)
{
    return a->kind == K_FFW || (a->kind == K_WAV && a->wav.writing) || (a->kind == K_SND && a->snd.writing);
}

static int64_t af_read(AFile *a, float *out, int64_t frames)
{
    if (frames <= 0 || af_writing(a))
        return 0;
    switch (a->kind) {
    case K_WAV: return wav_read(&a->wav, out, frames);
    case K_SND: return snd_read(&a->snd, out, frames);
    case K_FF: return ff_read(&a->ff, out, frames);
    }
    return -1;
}

static int af_seek(AFile *a, int64_t frame)
{
    if (af_writing(a))
        return -1;
    if (frame < 0)
        frame = 0;
    switch (a->kind) {
    case K_WAV:
        a->wav.pos = frame < a->wav.frames ? frame : a->wav.frames;
        return 0;
    case K_SND: {
        sf_count_t r = sf_seek(a->snd.sf, frame < a->snd.info.frames ? frame : a->snd.info.frames, SEEK_SET);
        if (r < 0)
            return -1;
        a->snd.pos = r;
        return 0;
    }
    case K_FF:
        return ff_seek(&a->ff, frame);
    }
    return -1;
}

static int af_write(AFile *a, const float *in, int64_t frames)
{
    if (frames <= 0)
        return 0;
    switch (a->kind) {
    case K_WAV: return a->wav.writing ? wav_write(&a->wav, in, frames) : -1;
    case K_SND: return a->snd.writing ? snd_write(&a->snd, in, frames) : -1;
    case K_FFW: return ffw_write(&a->ffw, in, frames);
    }
    return -1;
}

static void af_close(AFile *a)
{
    switch (a->kind) {
    case K_WAV: wav_close(&a->wav); break;
    case K_SND: snd_close(&a->snd); break;
    case K_FF: ff_close(&a->ff); break;
    case K_FFW: ffw_close(&a->ffw); break;
    }
    a->kind = K_NONE;
}

static int64_t ms_to_frames(AFile *a, jint ms)
{
    return (int64_t)ms * af_rate(a) / 1000;
}

static jint frames_to_ms(AFile *a, int64_t frames)
{
    int rate = af_rate(a);
    return rate > 0 ? (jint)(frames * 1000 / rate) : 0;
}

static int open_path(JNIEnv *e, jstring path, int flags)
{
    const char *p;
    int fd;
    if (!path)
        return -1;
    p = (*e)->GetStringUTFChars(e, path, NULL);
    fd = open(p, flags | O_CLOEXEC, 0644);
    (*e)->ReleaseStringUTFChars(e, path, p);
    return fd;
}

/* Reads up to count interleaved samples (whole frames) into data[start...]; samples read. */
static jint af_read_java(JNIEnv *e, AFile *a, jfloatArray data, jint start, jint count)
{
    int ch = af_channels(a);
    jsize len;
    int64_t frames, n;
    float *buf;
    if (a->kind == K_NONE || !data || ch <= 0 || af_writing(a))
        return -1;
    len = (*e)->GetArrayLength(e, data);
    if (start < 0 || count <= 0 || start >= len)
        return 0;
    if (count > len - start)
        count = len - start;
    frames = count / ch;
    if (frames == 0)
        return 0;
    buf = malloc(frames * ch * sizeof(float));
    if (!buf)
        return -1;
    n = af_read(a, buf, frames);
    if (n > 0)
        (*e)->SetFloatArrayRegion(e, data, start, (jsize)(n * ch), buf);
    free(buf);
    return n < 0 ? -1 : (jint)(n * ch);
}

static jint af_write_java(JNIEnv *e, AFile *a, jfloatArray data, jint start, jint count)
{
    int ch = af_channels(a);
    jsize len;
    int64_t frames;
    float *buf;
    int r;
    if (!af_writing(a) || !data || ch <= 0)
        return -1;
    len = (*e)->GetArrayLength(e, data);
    if (start < 0 || count <= 0 || start >= len)
        return 0;
    if (count > len - start)
        count = len - start;
    frames = count / ch;
    if (frames == 0)
        return 0;
    buf = malloc(frames * ch * sizeof(float));
    if (!buf)
        return -1;
    (*e)->GetFloatArrayRegion(e, data, start, (jsize)(frames * ch), buf);
    r = af_write(a, buf, frames);
    free(buf);
    return r < 0 ? -1 : (jint)(frames * ch);
}

/* ---------------------------------------------------------------- the built-in device */

typedef struct Device {
    pthread_mutex_t lock;
    int rate, in_ch, out_ch, in_res, out_res, fpb;
    float gain, vol;
    int mute, out_mute;
    int rates[32], n_rates;
    jobject listener;
    Wav input;
    int has_input;
    float *in_buf;
    int64_t in_cap;
} Device;

#define MIN_GAIN 0.0f
#define MAX_GAIN 24.0f
#define MIN_VOL (-60.0f)
#define MAX_VOL 0.0f
static const int IN_RESOLUTIONS[] = {16, 24};
static const int OUT_RESOLUTIONS[] = {16};

static Device *device_new(void)
{
    Device *d = calloc(1, sizeof *d);
    const char *in = getenv("MOTIV_INPUT_WAV");
    int i;
    if (!d)
        return NULL;
    pthread_mutex_init(&d->lock, NULL);
    pthread_mutex_lock(&g_lock);
    for (i = 0; i < g_n_rates; i++)
        d->rates[d->n_rates++] = g_rates[i];
    if (d->n_rates == 0)
        d->rates[d->n_rates++] = g_def_rate;
    d->rate = g_def_rate;
    d->fpb = g_def_fpb;
    pthread_mutex_unlock(&g_lock);
    d->in_ch = 1;
    d->out_ch = 2;
    d->in_res = d->out_res = 16;
    d->gain = 0.0f;
    d->vol = MAX_VOL;
    if (in && *in) {
        int fd = open(in, O_RDONLY | O_CLOEXEC);
        if (fd >= 0 && wav_open_read(&d->input, fd) == 0)
            d->has_input = 1;
        else {
            fprintf(stderr, "usbaudio: cannot read MOTIV_INPUT_WAV %s, the built-in input is silent\n", in);
            if (fd >= 0)
                close(fd);
        }
    }
    return d;
}

/* The next frames of the device's input, in_ch channels at in_res bits after gain and mute;
 * returns the channel count. */
static int device_pull(Device *d, float *out, int frames)
{
    int ch, f, c;
    int64_t n = 0;
    float g;
    pthread_mutex_lock(&d->lock);
    ch = d->in_ch;
    g = d->mute ? 0.0f : powf(10.0f, d->gain / 20.0f);
    if (d->has_input) {
        int ich = d->input.channels;
        if (frames * ich > d->in_cap) {
            float *nb = realloc(d->in_buf, frames * ich * sizeof(float));
            if (nb) {
                d->in_buf = nb;
                d->in_cap = frames * ich;
            }
        }
        if (frames * ich <= d->in_cap)
            n = wav_read(&d->input, d->in_buf, frames);
        if (n < 0)
            n = 0;
        /* A microphone keeps giving sound: at its end the input starts again. */
        while (n < frames && d->input.frames > 0 && frames * ich <= d->in_cap) {
            int64_t more;
            d->input.pos = 0;
            if ((more = wav_read(&d->input, d->in_buf + n * ich, frames - n)) <= 0)
                break;
            n += more;
        }
        for (f = 0; f < n; f++)
            for (c = 0; c < ch; c++)
                out[f * ch + c] = d->in_buf[f * ich + (c < ich ? c : ich - 1)];
    }
    for (f = (int)n; f < frames; f++)
        for (c = 0; c < ch; c++)
            out[f * ch + c] = 0.0f;
    for (f = 0; f < frames * ch; f++)
        out[f] = i2f(f2i(out[f] * g, d->in_res), d->in_res);
    pthread_mutex_unlock(&d->lock);
    return ch;
}

/* ---------------------------------------------------------------- players and recorders */

enum { PS_IDLE, PS_PREPARED, PS_PAUSED, PS_PLAYING };
enum { RS_IDLE, RS_MONITORING, RS_PAUSED, RS_RECORDING };

typedef struct Player {
    pthread_mutex_t lock;
    pthread_cond_t cond;
    pthread_t thread;
    int quit, state, resync, has_file, n_plugins;
    Device *dev;
    jobject listener;
    AFile file;
    float volume, applied;
    jlong plugins[16];
    int64_t pos;
    struct Player *next;
} Player;

typedef struct Recorder {
    pthread_mutex_t lock;
    pthread_t thread;
    int running, quit, state, has_file, kbps, file_rate, file_ch;
    Device *dev;
    AFile file;
    float peak[8];
    int64_t recorded;
    struct Recorder *next;
} Recorder;

static Player *g_players;
static Recorder *g_recorders;

static void add_ms(struct timespec *t, const struct timespec *t0, int64_t frames, int rate)
{
    int64_t ns = frames * 1000000000LL / rate;
    t->tv_sec = t0->tv_sec + ns / 1000000000LL;
    t->tv_nsec = t0->tv_nsec + ns % 1000000000LL;
    if (t->tv_nsec >= 1000000000L) {
        t->tv_sec++;
        t->tv_nsec -= 1000000000L;
    }
}

static void player_close_file(Player *p)
{
    if (p->has_file)
        af_close(&p->file);
    p->has_file = 0;
    p->pos = 0;
}

/* Reads the file block by block at its own rate while playing; at the end of the file it pauses
 * there and tells the Java listener (playbackStopped). */
static void *player_run(void *arg)
{
    Player *p = arg;
    JNIEnv *env = NULL;
    float *buf = NULL;
    int64_t cap = 0, done = 0;
    struct timespec t0, until;
    (*g_vm)->AttachCurrentThreadAsDaemon(g_vm, (void **)&env, NULL);
    pthread_mutex_lock(&p->lock);
    while (!p->quit) {
        int ch, rate, fpb;
        int64_t n;
        if (p->state != PS_PLAYING || !p->has_file) {
            pthread_cond_wait(&p->cond, &p->lock);
            continue;
        }
        if (p->resync) {
            clock_gettime(CLOCK_MONOTONIC, &t0);
            done = 0;
            p->resync = 0;
        }
        ch = af_channels(&p->file);
        rate = af_rate(&p->file);
        fpb = p->dev ? p->dev->fpb : 256;
        if (fpb * ch > cap) {
            float *nb = realloc(buf, fpb * ch * sizeof(float));
            if (!nb)
                break;
            buf = nb;
            cap = fpb * ch;
        }
        n = af_read(&p->file, buf, fpb);
        if (n <= 0) {
            jobject l = p->listener ? (*env)->NewLocalRef(env, p->listener) : NULL;
            p->state = PS_PAUSED;
            pthread_mutex_unlock(&p->lock);
            if (l) {
                jclass k = (*env)->GetObjectClass(env, l);
                jmethodID m = (*env)->GetMethodID(env, k, "playbackStopped", "()V");
                if (m)
                    (*env)->CallVoidMethod(env, l, m);
                if ((*env)->ExceptionCheck(env)) {
                    (*env)->ExceptionDescribe(env);
                    (*env)->ExceptionClear(env);
                }
                (*env)->DeleteLocalRef(env, k);
                (*env)->DeleteLocalRef(env, l);
            }
            pthread_mutex_lock(&p->lock);
            continue;
        }
        /* The plugins pass the block through unchanged and the output goes nowhere. */
        p->pos += n;
        done += n;
        add_ms(&until, &t0, done, rate);
        while (!p->quit && p->state == PS_PLAYING && !p->resync)
            if (pthread_cond_timedwait(&p->cond, &p->lock, &until) == ETIMEDOUT)
                break;
    }
    pthread_mutex_unlock(&p->lock);
    free(buf);
    (*g_vm)->DetachCurrentThread(g_vm);
    return NULL;
}

static void recorder_close_file(Recorder *r)
{
    if (r->has_file)
        af_close(&r->file);
    r->has_file = 0;
    r->recorded = 0;
}

/* Pulls the device's input block by block at the device's rate, keeps the peaks for the meter,
 * and writes the blocks to the file while recording. */
static void *recorder_run(void *arg)
{
    Recorder *r = arg;
    float buf[8 * 4096], out[8 * 4096];
    struct timespec t0, until;
    int64_t done = 0;
    int rate = 0;
    for (;;) {
        Device *d;
        int fpb, ch, f, c;
        pthread_mutex_lock(&r->lock);
        d = r->dev;
        if (r->quit || !d) {
            pthread_mutex_unlock(&r->lock);
            break;
        }
        pthread_mutex_unlock(&r->lock);
        fpb = d->fpb > 4096 ? 4096 : d->fpb;
        if (d->rate != rate) {
            rate = d->rate;
            clock_gettime(CLOCK_MONOTONIC, &t0);
            done = 0;
        }
        ch = device_pull(d, buf, fpb);
        pthread_mutex_lock(&r->lock);
        for (c = 0; c < ch && c < 8; c++)
            for (f = 0; f < fpb; f++) {
                float v = fabsf(buf[f * ch + c]);
                if (v > r->peak[c])
                    r->peak[c] = v;
            }
        if (r->state == RS_RECORDING && r->has_file) {
            int fch = r->file_ch;
            for (f = 0; f < fpb; f++)
                for (c = 0; c < fch; c++)
                    out[f * fch + c] = buf[f * ch + (c < ch ? c : ch - 1)];
            if (af_write(&r->file, out, fpb) == 0)
                r->recorded += fpb;
        }
        pthread_mutex_unlock(&r->lock);
        done += fpb;
        add_ms(&until, &t0, done, rate);
        clock_nanosleep(CLOCK_MONOTONIC, TIMER_ABSTIME, &until, NULL);
    }
    return NULL;
}

static void recorder_stop(Recorder *r)
{
    int running;
    pthread_mutex_lock(&r->lock);
    running = r->running;
    r->quit = 1;
    pthread_mutex_unlock(&r->lock);
    if (running)
        pthread_join(r->thread, NULL);
    pthread_mutex_lock(&r->lock);
    r->running = 0;
    r->quit = 0;
    pthread_mutex_unlock(&r->lock);
}

/* ---------------------------------------------------------------- AudioManager */

#define AM(n) Java_com_galrera_motiv_usbaudiolib_AudioManager_AudioManager_1##n

JNIEXPORT void JNICALL AM(init_1audio_1manager)(JNIEnv *e, jobject o, jint api)
{
    pthread_mutex_lock(&g_lock);
    g_api = api;
    pthread_mutex_unlock(&g_lock);
}

JNIEXPORT jlong JNICALL AM(open_1built_1in_1audio_1device)(JNIEnv *e, jobject o)
{
    return H(device_new());
}

JNIEXPORT void JNICALL AM(reset_1audio_1manager)(JNIEnv *e, jobject o)
{
    pthread_mutex_lock(&g_lock);
    g_def_rate = 48000;
    g_def_fpb = 256;
    g_n_rates = 0;
    pthread_mutex_unlock(&g_lock);
}

JNIEXPORT void JNICALL AM(set_1built_1in_1audio_1device_1defaults)(JNIEnv *e, jobject o, jint rate, jint fpb, jintArray rates)
{
    jsize n = rates ? (*e)->GetArrayLength(e, rates) : 0;
    pthread_mutex_lock(&g_lock);
    if (rate > 0)
        g_def_rate = rate;
    if (fpb > 0)
        g_def_fpb = fpb;
    if (n > 32)
        n = 32;
    if (n > 0)
        (*e)->GetIntArrayRegion(e, rates, 0, n, g_rates);
    g_n_rates = n;
    pthread_mutex_unlock(&g_lock);
}

JNIEXPORT void JNICALL AM(set_1storage_1path)(JNIEnv *e, jobject o, jstring path)
{
    const char *p = path ? (*e)->GetStringUTFChars(e, path, NULL) : NULL;
    pthread_mutex_lock(&g_lock);
    snprintf(g_storage, sizeof g_storage, "%s", p ? p : "");
    pthread_mutex_unlock(&g_lock);
    if (p)
        (*e)->ReleaseStringUTFChars(e, path, p);
}

JNIEXPORT void JNICALL AM(term_1audio_1manager)(JNIEnv *e, jobject o)
{
    AM(reset_1audio_1manager)(e, o);
}

/* ---------------------------------------------------------------- AudioDeviceReal */

#define AD(n) Java_com_galrera_motiv_usbaudiolib_AudioDeviceReal_AudioDevice_1##n
#define DEV P(Device, h)

JNIEXPORT void JNICALL AD(delete)(JNIEnv *e, jobject o, jlong h)
{
    Device *d = DEV;
    Player *p;
    Recorder *r;
    if (!d)
        return;
    pthread_mutex_lock(&g_lock);
    for (p = g_players; p; p = p->next) {
        pthread_mutex_lock(&p->lock);
        if (p->dev == d) {
            player_close_file(p);
            p->dev = NULL;
            p->state = PS_IDLE;
        }
        pthread_mutex_unlock(&p->lock);
    }
    for (r = g_recorders; r; r = r->next)
        if (r->dev == d) {
            recorder_stop(r);
            pthread_mutex_lock(&r->lock);
            recorder_close_file(r);
            r->dev = NULL;
            r->state = RS_IDLE;
            pthread_mutex_unlock(&r->lock);
        }
    pthread_mutex_unlock(&g_lock);
    if (d->listener)
        (*e)->DeleteGlobalRef(e, d->listener);
    if (d->has_input)
        wav_close(&d->input);
    free(d->in_buf);
    pthread_mutex_destroy(&d->lock);
    free(d);
}

static jintArray int_array(JNIEnv *e, const int *v, int n)
{
    jintArray a = (*e)->NewIntArray(e, n);
    if (a)
        (*e)->SetIntArrayRegion(e, a, 0, n, v);
    return a;
}

JNIEXPORT jintArray JNICALL AD(get_1input_1resolutions)(JNIEnv *e, jobject o, jlong h)
{
    return int_array(e, IN_RESOLUTIONS, 2);
}

JNIEXPORT jintArray JNICALL AD(get_1output_1resolutions)(JNIEnv *e, jobject o, jlong h)
{
    return int_array(e, OUT_RESOLUTIONS, 1);
}

JNIEXPORT jintArray JNICALL AD(get_1sample_1rates)(JNIEnv *e, jobject o, jlong h)
{
    Device *d = DEV;
    return d ? int_array(e, d->rates, d->n_rates) : (*e)->NewIntArray(e, 0);
}

JNIEXPORT jfloat JNICALL AD(get_1max_1vol)(JNIEnv *e, jobject o, jlong h) { return MAX_VOL; }
JNIEXPORT jfloat JNICALL AD(get_1min_1vol)(JNIEnv *e, jobject o, jlong h) { return MIN_VOL; }
JNIEXPORT jfloat JNICALL AD(get_1max_1gain)(JNIEnv *e, jobject o, jlong h) { return MAX_GAIN; }
JNIEXPORT jfloat JNICALL AD(get_1min_1gain)(JNIEnv *e, jobject o, jlong h) { return MIN_GAIN; }

JNIEXPORT jfloat JNICALL AD(get_1vol)(JNIEnv *e, jobject o, jlong h)
{
    return DEV ? DEV->vol : 0;
}

JNIEXPORT jboolean JNICALL AD(set_1vol)(JNIEnv *e, jobject o, jlong h, jfloat v)
{
    if (!DEV || v < MIN_VOL || v > MAX_VOL)
        return JNI_FALSE;
    pthread_mutex_lock(&DEV->lock);
    DEV->vol = v;
    pthread_mutex_unlock(&DEV->lock);
    return JNI_TRUE;
}

JNIEXPORT jfloat JNICALL AD(get_1gain)(JNIEnv *e, jobject o, jlong h)
{
    return DEV ? DEV->gain : 0;
}

/* A change of gain is told to the listener set with set_gain_listener (gainChanged). */
JNIEXPORT jboolean JNICALL AD(set_1gain)(JNIEnv *e, jobject o, jlong h, jfloat v)
{
    Device *d = DEV;
    int changed;
    jobject l;
    if (!d || v < MIN_GAIN || v > MAX_GAIN)
        return JNI_FALSE;
    pthread_mutex_lock(&d->lock);
    changed = d->gain != v;
    d->gain = v;
    l = changed && d->listener ? (*e)->NewLocalRef(e, d->listener) : NULL;
    pthread_mutex_unlock(&d->lock);
    if (l) {
        jclass k = (*e)->GetObjectClass(e, l);
        jmethodID m = (*e)->GetMethodID(e, k, "gainChanged", "()V");
        if (m)
            (*e)->CallVoidMethod(e, l, m);
        (*e)->DeleteLocalRef(e, k);
        (*e)->DeleteLocalRef(e, l);
    }
    return JNI_TRUE;
}

static int contains(const int *v, int n, int x)
{
    int i;
    for (i = 0; i < n; i++)
        if (v[i] == x)
            return 1;
    return 0;
}

JNIEXPORT jint JNICALL AD(get_1input_1resolution)(JNIEnv *e, jobject o, jlong h) { return DEV ? DEV->in_res : 0; }
JNIEXPORT jint JNICALL AD(get_1output_1resolution)(JNIEnv *e, jobject o, jlong h) { return DEV ? DEV->out_res : 0; }

JNIEXPORT jboolean JNICALL AD(set_1input_1resolution)(JNIEnv *e, jobject o, jlong h, jint v)
{
    if (!DEV || !contains(IN_RESOLUTIONS, 2, v))
        return JNI_FALSE;
    pthread_mutex_lock(&DEV->lock);
    DEV->in_res = v;
    pthread_mutex_unlock(&DEV->lock);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL AD(set_1output_1resolution)(JNIEnv *e, jobject o, jlong h, jint v)
{
    if (!DEV || !contains(OUT_RESOLUTIONS, 1, v))
        return JNI_FALSE;
    DEV->out_res = v;
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL AD(get_1mute)(JNIEnv *e, jobject o, jlong h) { return DEV && DEV->mute; }

JNIEXPORT void JNICALL AD(set_1mute)(JNIEnv *e, jobject o, jlong h, jboolean v)
{
    if (!DEV)
        return;
    pthread_mutex_lock(&DEV->lock);
    DEV->mute = v;
    pthread_mutex_unlock(&DEV->lock);
}

JNIEXPORT jboolean JNICALL AD(get_1out_1mute)(JNIEnv *e, jobject o, jlong h) { return DEV && DEV->out_mute; }

JNIEXPORT void JNICALL AD(set_1out_1mute)(JNIEnv *e, jobject o, jlong h, jboolean v)
{
    if (DEV)
        DEV->out_mute = v;
}

JNIEXPORT jint JNICALL AD(get_1sample_1rate)(JNIEnv *e, jobject o, jlong h) { return DEV ? DEV->rate : 0; }

JNIEXPORT jboolean JNICALL AD(set_1sample_1rate)(JNIEnv *e, jobject o, jlong h, jint v)
{
    if (!DEV || !contains(DEV->rates, DEV->n_rates, v))
        return JNI_FALSE;
    pthread_mutex_lock(&DEV->lock);
    DEV->rate = v;
    pthread_mutex_unlock(&DEV->lock);
    return JNI_TRUE;
}

JNIEXPORT jint JNICALL AD(get_1input_1n_1channels)(JNIEnv *e, jobject o, jlong h) { return DEV ? DEV->in_ch : 0; }
JNIEXPORT jint JNICALL AD(get_1output_1n_1channels)(JNIEnv *e, jobject o, jlong h) { return DEV ? DEV->out_ch : 0; }

JNIEXPORT jboolean JNICALL AD(set_1input_1n_1channels)(JNIEnv *e, jobject o, jlong h, jint n)
{
    if (!DEV || n < 1 || n > 2)
        return JNI_FALSE;
    pthread_mutex_lock(&DEV->lock);
    DEV->in_ch = n;
    pthread_mutex_unlock(&DEV->lock);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL AD(set_1output_1n_1channels)(JNIEnv *e, jobject o, jlong h, jint n)
{
    if (!DEV || n < 1 || n > 2)
        return JNI_FALSE;
    DEV->out_ch = n;
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL AD(is_1playing)(JNIEnv *e, jobject o, jlong h)
{
    Player *p;
    int r = 0;
    pthread_mutex_lock(&g_lock);
    for (p = g_players; p; p = p->next)
        r |= p->dev == DEV && p->state == PS_PLAYING;
    pthread_mutex_unlock(&g_lock);
    return r ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL AD(is_1recording)(JNIEnv *e, jobject o, jlong h)
{
    Recorder *r;
    int v = 0;
    pthread_mutex_lock(&g_lock);
    for (r = g_recorders; r; r = r->next)
        v |= r->dev == DEV && r->state == RS_RECORDING;
    pthread_mutex_unlock(&g_lock);
    return v ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL AD(set_1gain_1listener)(JNIEnv *e, jobject o, jlong h, jobject l)
{
    Device *d = DEV;
    if (!d)
        return;
    pthread_mutex_lock(&d->lock);
    if (d->listener)
        (*e)->DeleteGlobalRef(e, d->listener);
    d->listener = l ? (*e)->NewGlobalRef(e, l) : NULL;
    pthread_mutex_unlock(&d->lock);
}

JNIEXPORT jstring JNICALL AD(get_1product_1name)(JNIEnv *e, jobject o, jlong h) { return (*e)->NewStringUTF(e, "Built-in"); }
JNIEXPORT jstring JNICALL AD(get_1vendor_1name)(JNIEnv *e, jobject o, jlong h) { return (*e)->NewStringUTF(e, "Android"); }
JNIEXPORT jint JNICALL AD(get_1vendor_1id)(JNIEnv *e, jobject o, jlong h) { return 0; }
JNIEXPORT jint JNICALL AD(get_1product_1id)(JNIEnv *e, jobject o, jlong h) { return 0; }

/* ---------------------------------------------------------------- AudioPlayerReal */

#define APL(n) Java_com_galrera_motiv_usbaudiolib_AudioPlayerReal_AudioPlayer_1##n
#define PL P(Player, l)

JNIEXPORT jlong JNICALL APL(new)(JNIEnv *e, jobject o)
{
    Player *p = calloc(1, sizeof *p);
    pthread_condattr_t ca;
    if (!p)
        return 0;
    pthread_mutex_init(&p->lock, NULL);
    pthread_condattr_init(&ca);
    pthread_condattr_setclock(&ca, CLOCK_MONOTONIC);
    pthread_cond_init(&p->cond, &ca);
    pthread_condattr_destroy(&ca);
    if (pthread_create(&p->thread, NULL, player_run, p)) {
        free(p);
        return 0;
    }
    pthread_mutex_lock(&g_lock);
    p->next = g_players;
    g_players = p;
    pthread_mutex_unlock(&g_lock);
    return H(p);
}

JNIEXPORT void JNICALL APL(delete)(JNIEnv *e, jobject o, jlong l)
{
    Player *p = PL, **pp;
    if (!p)
        return;
    pthread_mutex_lock(&g_lock);
    for (pp = &g_players; *pp; pp = &(*pp)->next)
        if (*pp == p) {
            *pp = p->next;
            break;
        }
    pthread_mutex_unlock(&g_lock);
    pthread_mutex_lock(&p->lock);
    p->quit = 1;
    pthread_cond_broadcast(&p->cond);
    pthread_mutex_unlock(&p->lock);
    pthread_join(p->thread, NULL);
    player_close_file(p);
    if (p->listener)
        (*e)->DeleteGlobalRef(e, p->listener);
    pthread_cond_destroy(&p->cond);
    pthread_mutex_destroy(&p->lock);
    free(p);
}

JNIEXPORT void JNICALL APL(set_1playback_1listener)(JNIEnv *e, jobject o, jlong l, jobject lis)
{
    Player *p = PL;
    pthread_mutex_lock(&p->lock);
    if (p->listener)
        (*e)->DeleteGlobalRef(e, p->listener);
    p->listener = lis ? (*e)->NewGlobalRef(e, lis) : NULL;
    pthread_mutex_unlock(&p->lock);
}

JNIEXPORT jint JNICALL APL(prepare)(JNIEnv *e, jobject o, jlong l, jlong d)
{
    Player *p = PL;
    if (!d)
        return -1;
    pthread_mutex_lock(&p->lock);
    p->dev = P(Device, d);
    if (p->state == PS_IDLE)
        p->state = PS_PREPARED;
    pthread_mutex_unlock(&p->lock);
    return 0;
}

static jint player_open(Player *p, int fd, const char *ext)
{
    int r = -1;
    pthread_mutex_lock(&p->lock);
    if (p->state == PS_PREPARED) {
        player_close_file(p);
        if (af_open_read(&p->file, fd, kind_for_ext(ext)) == 0) {
            p->has_file = 1;
            r = 0;
        }
        fd = -1;
    }
    pthread_mutex_unlock(&p->lock);
    if (fd >= 0)
        close(fd);
    return r;
}

JNIEXPORT jint JNICALL APL(open)(JNIEnv *e, jobject o, jlong l, jstring path)
{
    const char *s;
    char ext[16];
    int fd = open_path(e, path, O_RDONLY);
    if (fd < 0)
        return -1;
    s = (*e)->GetStringUTFChars(e, path, NULL);
    snprintf(ext, sizeof ext, "%s", ext_of(s));
    (*e)->ReleaseStringUTFChars(e, path, s);
    return player_open(PL, fd, ext);
}

JNIEXPORT jint JNICALL APL(openFd)(JNIEnv *e, jobject o, jlong l, jstring ext, jint fd)
{
    char x[16];
    const char *s = ext ? (*e)->GetStringUTFChars(e, ext, NULL) : NULL;
    snprintf(x, sizeof x, "%s", s ? s : "");
    if (s)
        (*e)->ReleaseStringUTFChars(e, ext, s);
    return player_open(PL, fd, x);
}

JNIEXPORT jint JNICALL APL(play)(JNIEnv *e, jobject o, jlong l)
{
    Player *p = PL;
    int r = -1;
    pthread_mutex_lock(&p->lock);
    if (p->has_file && p->dev && p->state != PS_IDLE) {
        if (p->state != PS_PLAYING) {
            if (p->pos >= af_frames(&p->file) && af_seek(&p->file, 0) == 0)
                p->pos = 0;
            p->state = PS_PLAYING;
            p->resync = 1;
            pthread_cond_broadcast(&p->cond);
        }
        r = 0;
    }
    pthread_mutex_unlock(&p->lock);
    return r;
}

JNIEXPORT jint JNICALL APL(pause)(JNIEnv *e, jobject o, jlong l)
{
    Player *p = PL;
    pthread_mutex_lock(&p->lock);
    if (p->state == PS_PLAYING) {
        p->state = PS_PAUSED;
        pthread_cond_broadcast(&p->cond);
    }
    pthread_mutex_unlock(&p->lock);
    return 0;
}

JNIEXPORT jint JNICALL APL(seek)(JNIEnv *e, jobject o, jlong l, jint msec)
{
    Player *p = PL;
    int r = -1;
    pthread_mutex_lock(&p->lock);
    if (p->has_file) {
        int64_t f = ms_to_frames(&p->file, msec < 0 ? 0 : msec), n = af_frames(&p->file);
        if (n > 0 && f > n)
            f = n;
        if (af_seek(&p->file, f) == 0) {
            p->pos = f;
            p->resync = 1;
            pthread_cond_broadcast(&p->cond);
            r = 0;
        }
    }
    pthread_mutex_unlock(&p->lock);
    return r;
}

/* Closes the file; the player stays bound to its device, PREPARED for the next file. */
JNIEXPORT jint JNICALL APL(close)(JNIEnv *e, jobject o, jlong l)
{
    Player *p = PL;
    pthread_mutex_lock(&p->lock);
    player_close_file(p);
    p->state = p->dev ? PS_PREPARED : PS_IDLE;
    pthread_cond_broadcast(&p->cond);
    pthread_mutex_unlock(&p->lock);
    return 0;
}

/* Closes the file and unbinds the device. */
JNIEXPORT jint JNICALL APL(release)(JNIEnv *e, jobject o, jlong l)
{
    Player *p = PL;
    pthread_mutex_lock(&p->lock);
    player_close_file(p);
    p->dev = NULL;
    p->state = PS_IDLE;
    pthread_cond_broadcast(&p->cond);
    pthread_mutex_unlock(&p->lock);
    return 0;
}

JNIEXPORT jint JNICALL APL(position)(JNIEnv *e, jobject o, jlong l)
{
    Player *p = PL;
    jint r;
    pthread_mutex_lock(&p->lock);
    r = p->has_file ? frames_to_ms(&p->file, p->pos) : 0;
    pthread_mutex_unlock(&p->lock);
    return r;
}

JNIEXPORT jint JNICALL APL(length)(JNIEnv *e, jobject o, jlong l)
{
    Player *p = PL;
    jint r;
    pthread_mutex_lock(&p->lock);
    r = p->has_file ? frames_to_ms(&p->file, af_frames(&p->file)) : 0;
    pthread_mutex_unlock(&p->lock);
    return r;
}

JNIEXPORT jint JNICALL APL(state)(JNIEnv *e, jobject o, jlong l)
{
    Player *p = PL;
    jint r;
    pthread_mutex_lock(&p->lock);
    r = p->state;
    pthread_mutex_unlock(&p->lock);
    return r;
}

JNIEXPORT void JNICALL APL(set_1volume)(JNIEnv *e, jobject o, jlong l, jfloat v) { PL->volume = v; }
JNIEXPORT jfloat JNICALL APL(get_1volume)(JNIEnv *e, jobject o, jlong l) { return PL->volume; }
JNIEXPORT void JNICALL APL(apply_1volume)(JNIEnv *e, jobject o, jlong l, jfloat v) { PL->applied = v; }

JNIEXPORT void JNICALL APL(add_1plugin)(JNIEnv *e, jobject o, jlong l, jlong a)
{
    Player *p = PL;
    pthread_mutex_lock(&p->lock);
    if (p->n_plugins < 16)
        p->plugins[p->n_plugins++] = a;
    pthread_mutex_unlock(&p->lock);
}

/* ---------------------------------------------------------------- AudioRecorderReal */

#define ARE(n) Java_com_galrera_motiv_usbaudiolib_AudioRecorderReal_AudioRecorder_1##n
#define REC P(Recorder, h)

JNIEXPORT jlong JNICALL ARE(new)(JNIEnv *e, jobject o)
{
    Recorder *r = calloc(1, sizeof *r);
    if (!r)
        return 0;
    pthread_mutex_init(&r->lock, NULL);
    pthread_mutex_lock(&g_lock);
    r->next = g_recorders;
    g_recorders = r;
    pthread_mutex_unlock(&g_lock);
    return H(r);
}

JNIEXPORT void JNICALL ARE(delete)(JNIEnv *e, jobject o, jlong h)
{
    Recorder *r = REC, **rr;
    if (!r)
        return;
    pthread_mutex_lock(&g_lock);
    for (rr = &g_recorders; *rr; rr = &(*rr)->next)
        if (*rr == r) {
            *rr = r->next;
            break;
        }
    recorder_stop(r);
    pthread_mutex_unlock(&g_lock);
    recorder_close_file(r);
    pthread_mutex_destroy(&r->lock);
    free(r);
}

/* Binds the device and starts monitoring its input. */
JNIEXPORT jint JNICALL ARE(prepare)(JNIEnv *e, jobject o, jlong h, jlong d)
{
    Recorder *r = REC;
    int c;
    if (!d)
        return -1;
    pthread_mutex_lock(&g_lock);
    if (r->dev != P(Device, d))
        recorder_stop(r);
    pthread_mutex_lock(&r->lock);
    r->dev = P(Device, d);
    for (c = 0; c < 8; c++)
        r->peak[c] = 0;
    if (r->state == RS_IDLE)
        r->state = RS_MONITORING;
    if (!r->running && pthread_create(&r->thread, NULL, recorder_run, r) == 0)
        r->running = 1;
    pthread_mutex_unlock(&r->lock);
    pthread_mutex_unlock(&g_lock);
    return r->running ? 0 : -1;
}

/* Opens the file the recording goes to, in the format ext names (wav, flac, m4a or aac), with
 * the device's current rate, input channels and input resolution. */
static jint recorder_open(Recorder *r, int fd, const char *ext)
{
    int res = -1, ch, rate, bits;
    pthread_mutex_lock(&r->lock);
    if (r->dev && fd >= 0) {
        Device *d = r->dev;
        pthread_mutex_lock(&d->lock);
        ch = d->in_ch;
        rate = d->rate;
        bits = d->in_res;
        pthread_mutex_unlock(&d->lock);
        recorder_close_file(r);
        if (!strcasecmp(ext, "wav"))
            res = wav_open_write(&r->file.wav, fd, ch, rate, bits) == 0 ? (r->file.kind = K_WAV, 0) : -1;
        else if (!strcasecmp(ext, "flac"))
            res = snd_open_write_flac(&r->file.snd, fd, ch, rate, bits) == 0 ? (r->file.kind = K_SND, 0) : -1;
        else if (!strcasecmp(ext, "m4a") || !strcasecmp(ext, "mp4"))
            res = ffw_open(&r->file.ffw, fd, "ipod", ch, rate, r->kbps) == 0 ? (r->file.kind = K_FFW, 0) : -1;
        else if (!strcasecmp(ext, "aac"))
            res = ffw_open(&r->file.ffw, fd, "adts", ch, rate, r->kbps) == 0 ? (r->file.kind = K_FFW, 0) : -1;
        if (res == 0) {
            r->has_file = 1;
            r->recorded = 0;
            r->file_rate = rate;
            r->file_ch = ch;
            fd = -1;
        }
    }
    pthread_mutex_unlock(&r->lock);
    if (fd >= 0)
        close(fd);
    return res;
}

JNIEXPORT jint JNICALL ARE(open)(JNIEnv *e, jobject o, jlong h, jstring path)
{
    const char *s;
    char ext[16];
    int fd = open_path(e, path, O_RDWR | O_CREAT | O_TRUNC);
    if (fd < 0)
        return -1;
    s = (*e)->GetStringUTFChars(e, path, NULL);
    snprintf(ext, sizeof ext, "%s", ext_of(s));
    (*e)->ReleaseStringUTFChars(e, path, s);
    return recorder_open(REC, fd, ext);
}

JNIEXPORT jint JNICALL ARE(openFd)(JNIEnv *e, jobject o, jlong h, jint fd, jstring ext)
{
    char x[16];
    const char *s = ext ? (*e)->GetStringUTFChars(e, ext, NULL) : NULL;
    snprintf(x, sizeof x, "%s", s ? s : "");
    if (s)
        (*e)->ReleaseStringUTFChars(e, ext, s);
    return recorder_open(REC, fd, x);
}

JNIEXPORT jint JNICALL ARE(record)(JNIEnv *e, jobject o, jlong h)
{
    Recorder *r = REC;
    int res = -1;
    pthread_mutex_lock(&r->lock);
    if (r->has_file && r->running && (r->state == RS_MONITORING || r->state == RS_PAUSED || r->state == RS_RECORDING)) {
        r->state = RS_RECORDING;
        res = 0;
    }
    pthread_mutex_unlock(&r->lock);
    return res;
}

JNIEXPORT jint JNICALL ARE(pause)(JNIEnv *e, jobject o, jlong h)
{
    Recorder *r = REC;
    pthread_mutex_lock(&r->lock);
    if (r->state == RS_RECORDING)
        r->state = RS_PAUSED;
    pthread_mutex_unlock(&r->lock);
    return 0;
}

/* Finishes the file; monitoring goes on while the device is bound. */
JNIEXPORT jint JNICALL ARE(close)(JNIEnv *e, jobject o, jlong h)
{
    Recorder *r = REC;
    pthread_mutex_lock(&r->lock);
    recorder_close_file(r);
    r->state = r->running ? RS_MONITORING : RS_IDLE;
    pthread_mutex_unlock(&r->lock);
    return 0;
}

/* Stops monitoring, finishes the file and unbinds the device. */
JNIEXPORT jint JNICALL ARE(release)(JNIEnv *e, jobject o, jlong h)
{
    Recorder *r = REC;
    pthread_mutex_lock(&g_lock);
    recorder_stop(r);
    pthread_mutex_lock(&r->lock);
    recorder_close_file(r);
    r->dev = NULL;
    r->state = RS_IDLE;
    pthread_mutex_unlock(&r->lock);
    pthread_mutex_unlock(&g_lock);
    return 0;
}

/* Milliseconds of audio written to the open file. */
JNIEXPORT jint JNICALL ARE(position)(JNIEnv *e, jobject o, jlong h)
{
    Recorder *r = REC;
    jint v;
    pthread_mutex_lock(&r->lock);
    v = r->has_file && r->file_rate > 0 ? (jint)(r->recorded * 1000 / r->file_rate) : 0;
    pthread_mutex_unlock(&r->lock);
    return v;
}

/* The highest absolute sample of a channel since the last call (0 to 1). */
JNIEXPORT jfloat JNICALL ARE(get_1peak_1level)(JNIEnv *e, jobject o, jlong h, jint chan)
{
    Recorder *r = REC;
    float v = 0;
    if (chan < 0 || chan >= 8)
        return 0;
    pthread_mutex_lock(&r->lock);
    v = r->peak[chan];
    r->peak[chan] = 0;
    pthread_mutex_unlock(&r->lock);
    return v;
}

JNIEXPORT void JNICALL ARE(setKbps)(JNIEnv *e, jobject o, jlong h, jint kbps)
{
    pthread_mutex_lock(&REC->lock);
    REC->kbps = kbps;
    pthread_mutex_unlock(&REC->lock);
}

JNIEXPORT jint JNICALL ARE(state)(JNIEnv *e, jobject o, jlong h)
{
    jint v;
    pthread_mutex_lock(&REC->lock);
    v = REC->state;
    pthread_mutex_unlock(&REC->lock);
    return v;
}

/* ---------------------------------------------------------------- files */

static AFile *af_new(void) { return calloc(1, sizeof(AFile)); }

static void af_delete(AFile *a)
{
    if (a) {
        af_close(a);
        free(a);
    }
}

#define AF P(AFile, h)

/* Byte samples are little-endian at the file's bits (8-bit WAV unsigned, others signed). */
static jint af_read_bytes_java(JNIEnv *e, AFile *a, jbyteArray data, jint start, jint count)
{
    int bps, ch;
    jsize len;
    int64_t frames, n;
    uint8_t *buf;
    if (a->kind != K_WAV || a->wav.writing || !data)
        return -1;
    bps = a->wav.bits / 8;
    ch = a->wav.channels;
    len = (*e)->GetArrayLength(e, data);
    if (start < 0 || count <= 0 || (int64_t)start * bps >= len)
        return 0;
    if ((int64_t)(start + count) * bps > len)
        count = len / bps - start;
    frames = count / ch;
    if (frames <= 0)
        return 0;
    buf = malloc(frames * a->wav.block);
    if (!buf)
        return -1;
    n = wav_read_bytes(&a->wav, buf, frames);
    if (n > 0)
        (*e)->SetByteArrayRegion(e, data, start * bps, (jsize)(n * a->wav.block), (jbyte *)buf);
    free(buf);
    return n < 0 ? -1 : (jint)(n * ch);
}

static jint af_write_bytes_java(JNIEnv *e, AFile *a, jbyteArray data, jint start, jint count)
{
    int bps, ch, r = -1;
    jsize len;
    int64_t frames, i;
    uint8_t *buf;
    if (!data || !af_writing(a) || (a->kind != K_WAV && a->kind != K_SND))
        return -1;
    bps = af_bits(a) / 8;
    ch = af_channels(a);
    len = (*e)->GetArrayLength(e, data);
    if (start < 0 || count <= 0 || (int64_t)start * bps >= len)
        return 0;
    if ((int64_t)(start + count) * bps > len)
        count = len / bps - start;
    frames = count / ch;
    if (frames <= 0)
        return 0;
    buf = malloc(frames * ch * bps);
    if (!buf)
        return -1;
    (*e)->GetByteArrayRegion(e, data, start * bps, (jsize)(frames * ch * bps), (jbyte *)buf);
    if (a->kind == K_WAV) {
        r = wav_write_bytes(&a->wav, buf, frames);
    } else {
        int32_t *v = malloc(frames * ch * sizeof(int32_t));
        if (v) {
            for (i = 0; i < frames * ch; i++) {
                const uint8_t *p = buf + i * bps;
                int32_t x = bps == 1 ? (int8_t)p[0] : bps == 2 ? (int16_t)rd16(p) : (int32_t)(p[0] | p[1] << 8 | p[2] << 16);
                if (bps == 3 && (x & 0x800000))
                    x -= 0x1000000;
                v[i] = x;
            }
            r = snd_write_ints(&a->snd, v, frames);
            free(v);
        }
    }
    free(buf);
    return r < 0 ? -1 : (jint)(frames * ch);
}

/* WaveFile */

#define WF(n) Java_com_galrera_motiv_usbaudiolib_WaveFile_WaveFile_1##n

JNIEXPORT jlong JNICALL WF(new)(JNIEnv *e, jobject o) { return H(af_new()); }
JNIEXPORT void JNICALL WF(delete)(JNIEnv *e, jobject o, jlong h) { af_delete(AF); }
JNIEXPORT jlong JNICALL WF(length)(JNIEnv *e, jobject o, jlong h) { return af_frames(AF); }
JNIEXPORT jlong JNICALL WF(position)(JNIEnv *e, jobject o, jlong h) { return af_pos(AF); }
JNIEXPORT jint JNICALL WF(seek)(JNIEnv *e, jobject o, jlong h, jlong pos) { return af_seek(AF, pos); }
JNIEXPORT jint JNICALL WF(bitspersample)(JNIEnv *e, jobject o, jlong h) { return af_bits(AF); }
JNIEXPORT jint JNICALL WF(samplerate)(JNIEnv *e, jobject o, jlong h) { return af_rate(AF); }
JNIEXPORT jint JNICALL WF(channels)(JNIEnv *e, jobject o, jlong h) { return af_channels(AF); }
JNIEXPORT jint JNICALL WF(length_1ms)(JNIEnv *e, jobject o, jlong h) { return frames_to_ms(AF, af_frames(AF)); }
JNIEXPORT jint JNICALL WF(position_1ms)(JNIEnv *e, jobject o, jlong h) { return frames_to_ms(AF, af_pos(AF)); }
JNIEXPORT jint JNICALL WF(seek_1ms)(JNIEnv *e, jobject o, jlong h, jint ms) { return af_seek(AF, ms_to_frames(AF, ms)); }

JNIEXPORT jint JNICALL WF(close)(JNIEnv *e, jobject o, jlong h)
{
    af_close(AF);
    return 0;
}

JNIEXPORT jint JNICALL WF(openreadFd)(JNIEnv *e, jobject o, jlong h, jint fd)
{
    af_close(AF);
    return af_open_read(AF, fd, K_WAV);
}

JNIEXPORT jint JNICALL WF(openread)(JNIEnv *e, jobject o, jlong h, jstring path)
{
    return WF(openreadFd)(e, o, h, open_path(e, path, O_RDONLY));
}

JNIEXPORT jint JNICALL WF(openwriteFd)(JNIEnv *e, jobject o, jlong h, jint fd, jint channels, jint rate, jint bits)
{
    af_close(AF);
    if (fd < 0)
        return -1;
    if (wav_open_write(&AF->wav, fd, channels, rate, bits)) {
        close(fd);
        return -1;
    }
    AF->kind = K_WAV;
    return 0;
}

JNIEXPORT jint JNICALL WF(openwrite)(JNIEnv *e, jobject o, jlong h, jstring path, jint channels, jint rate, jint bits)
{
    return WF(openwriteFd)(e, o, h, open_path(e, path, O_RDWR | O_CREAT | O_TRUNC), channels, rate, bits);
}

JNIEXPORT jint JNICALL WF(readf)(JNIEnv *e, jobject o, jlong h, jfloatArray data, jint start, jint length)
{
    return af_read_java(e, AF, data, start, length);
}

JNIEXPORT jint JNICALL WF(readb)(JNIEnv *e, jobject o, jlong h, jbyteArray data, jint start, jint length)
{
    return af_read_bytes_java(e, AF, data, start, length);
}

/* The length comes before the start offset in the writers. */
JNIEXPORT jint JNICALL WF(writef)(JNIEnv *e, jobject o, jlong h, jfloatArray data, jint length, jint start)
{
    return af_write_java(e, AF, data, start, length);
}

JNIEXPORT jint JNICALL WF(writeb)(JNIEnv *e, jobject o, jlong h, jbyteArray data, jint length, jint start)
{
    return af_write_bytes_java(e, AF, data, start, length);
}

/* FlacFile (openFd and write are overloaded, so they carry their signatures) */

#define FF_(n) Java_com_galrera_motiv_usbaudiolib_FlacFile_FlacFile_1##n

JNIEXPORT jlong JNICALL FF_(new)(JNIEnv *e, jobject o) { return H(af_new()); }
JNIEXPORT void JNICALL FF_(delete)(JNIEnv *e, jobject o, jlong h) { af_delete(AF); }
JNIEXPORT jint JNICALL FF_(getBitsPerSample)(JNIEnv *e, jobject o, jlong h) { return af_bits(AF); }
JNIEXPORT jint JNICALL FF_(getChannels)(JNIEnv *e, jobject o, jlong h) { return af_channels(AF); }
JNIEXPORT jint JNICALL FF_(getSampleRate)(JNIEnv *e, jobject o, jlong h) { return af_rate(AF); }
JNIEXPORT jint JNICALL FF_(lengthMs)(JNIEnv *e, jobject o, jlong h) { return frames_to_ms(AF, af_frames(AF)); }
JNIEXPORT jint JNICALL FF_(positionMs)(JNIEnv *e, jobject o, jlong h) { return frames_to_ms(AF, af_pos(AF)); }
JNIEXPORT jint JNICALL FF_(seekMs)(JNIEnv *e, jobject o, jlong h, jint ms) { return af_seek(AF, ms_to_frames(AF, ms)); }

JNIEXPORT jint JNICALL FF_(close)(JNIEnv *e, jobject o, jlong h)
{
    af_close(AF);
    return 0;
}

JNIEXPORT jint JNICALL FF_(openFd__JI)(JNIEnv *e, jobject o, jlong h, jint fd)
{
    af_close(AF);
    return af_open_read(AF, fd, K_SND);
}

JNIEXPORT jint JNICALL FF_(open)(JNIEnv *e, jobject o, jlong h, jstring path)
{
    return FF_(openFd__JI)(e, o, h, open_path(e, path, O_RDONLY));
}

JNIEXPORT jint JNICALL FF_(openFd__JIIII)(JNIEnv *e, jobject o, jlong h, jint fd, jint channels, jint bits, jint rate)
{
    af_close(AF);
    if (fd < 0)
        return -1;
    if (snd_open_write_flac(&AF->snd, fd, channels, rate, bits)) {
        close(fd);
        return -1;
    }
    AF->kind = K_SND;
    return 0;
}

JNIEXPORT jint JNICALL FF_(read)(JNIEnv *e, jobject o, jlong h, jfloatArray data, jint offset, jint count)
{
    return af_read_java(e, AF, data, offset, count);
}

JNIEXPORT jint JNICALL FF_(write__J_3FII)(JNIEnv *e, jobject o, jlong h, jfloatArray data, jint offset, jint count)
{
    return af_write_java(e, AF, data, offset, count);
}

JNIEXPORT jint JNICALL FF_(write__J_3BII)(JNIEnv *e, jobject o, jlong h, jbyteArray data, jint offset, jint count)
{
    return af_write_bytes_java(e, AF, data, offset, count);
}

/* OggFile */

#define OG(n) Java_com_galrera_motiv_usbaudiolib_OggFile_OggFile_1##n

JNIEXPORT jlong JNICALL OG(new)(JNIEnv *e, jobject o) { return H(af_new()); }
JNIEXPORT void JNICALL OG(delete)(JNIEnv *e, jobject o, jlong h) { af_delete(AF); }
JNIEXPORT jint JNICALL OG(getBitsPerSample)(JNIEnv *e, jobject o, jlong h) { return af_bits(AF); }
JNIEXPORT jint JNICALL OG(getChannels)(JNIEnv *e, jobject o, jlong h) { return af_channels(AF); }
JNIEXPORT jint JNICALL OG(getSampleRate)(JNIEnv *e, jobject o, jlong h) { return af_rate(AF); }
JNIEXPORT jint JNICALL OG(lengthMs)(JNIEnv *e, jobject o, jlong h) { return frames_to_ms(AF, af_frames(AF)); }
JNIEXPORT jint JNICALL OG(positionMs)(JNIEnv *e, jobject o, jlong h) { return frames_to_ms(AF, af_pos(AF)); }
JNIEXPORT jint JNICALL OG(seekMs)(JNIEnv *e, jobject o, jlong h, jint ms) { return af_seek(AF, ms_to_frames(AF, ms)); }

JNIEXPORT jint JNICALL OG(close)(JNIEnv *e, jobject o, jlong h)
{
    af_close(AF);
    return 0;
}

JNIEXPORT jint JNICALL OG(openFd)(JNIEnv *e, jobject o, jlong h, jint fd)
{
    af_close(AF);
    return af_open_read(AF, fd, K_SND);
}

JNIEXPORT jint JNICALL OG(read)(JNIEnv *e, jobject o, jlong h, jfloatArray data, jint offset, jint count)
{
    return af_read_java(e, AF, data, offset, count);
}

/* GenericAudioFile */

#define GA(n) Java_com_galrera_motiv_usbaudiolib_GenericAudioFile_GenericAudioFile_1##n

JNIEXPORT jlong JNICALL GA(new)(JNIEnv *e, jobject o) { return H(af_new()); }
JNIEXPORT void JNICALL GA(delete)(JNIEnv *e, jobject o, jlong h) { af_delete(AF); }
JNIEXPORT jint JNICALL GA(bitspersample)(JNIEnv *e, jobject o, jlong h) { return af_bits(AF); }
JNIEXPORT jint JNICALL GA(channels)(JNIEnv *e, jobject o, jlong h) { return af_channels(AF); }
JNIEXPORT jint JNICALL GA(samplerate)(JNIEnv *e, jobject o, jlong h) { return af_rate(AF); }
JNIEXPORT jint JNICALL GA(lengthMs)(JNIEnv *e, jobject o, jlong h) { return frames_to_ms(AF, af_frames(AF)); }
JNIEXPORT jint JNICALL GA(positionMs)(JNIEnv *e, jobject o, jlong h) { return frames_to_ms(AF, af_pos(AF)); }
JNIEXPORT jint JNICALL GA(seekMs)(JNIEnv *e, jobject o, jlong h, jint ms) { return af_seek(AF, ms_to_frames(AF, ms)); }

JNIEXPORT jint JNICALL GA(close)(JNIEnv *e, jobject o, jlong h)
{
    af_close(AF);
    return 0;
}

JNIEXPORT jint JNICALL GA(openreadFd)(JNIEnv *e, jobject o, jlong h, jint fd)
{
    af_close(AF);
    return af_open_read(AF, fd, K_FF);
}

JNIEXPORT jint JNICALL GA(openread)(JNIEnv *e, jobject o, jlong h, jstring path)
{
    return GA(openreadFd)(e, o, h, open_path(e, path, O_RDONLY));
}

JNIEXPORT jint JNICALL GA(read)(JNIEnv *e, jobject o, jlong h, jfloatArray data, jint offset, jint count)
{
    return af_read_java(e, AF, data, offset, count);
}

/* ---------------------------------------------------------------- plugins: keep parameters, pass audio */

typedef struct {
    float params[64];
    int rate, frames;
} Plugin;

static jlong plugin_new(void) { return H(calloc(1, sizeof(Plugin))); }

static void plugin_set(jlong h, jint id, jfloat v)
{
    if (h && id >= 0 && id < 64)
        P(Plugin, h)->params[id] = v;
}

#define PLUG(c, n) Java_com_galrera_motiv_usbaudiolib_plugins_implementations_##c##_##c##_1##n

JNIEXPORT jlong JNICALL PLUG(ParametricEqualizer, new)(JNIEnv *e, jobject o) { return plugin_new(); }
JNIEXPORT void JNICALL PLUG(ParametricEqualizer, delete)(JNIEnv *e, jobject o, jlong h) { free(P(Plugin, h)); }
JNIEXPORT void JNICALL PLUG(ParametricEqualizer, setParameter)(JNIEnv *e, jobject o, jlong h, jint id, jfloat v) { plugin_set(h, id, v); }

JNIEXPORT jlong JNICALL PLUG(OverflowSaturator, new)(JNIEnv *e, jobject o) { return plugin_new(); }
JNIEXPORT void JNICALL PLUG(OverflowSaturator, delete)(JNIEnv *e, jobject o, jlong h) { free(P(Plugin, h)); }

JNIEXPORT jlong JNICALL PLUG(AudioEnhancer, new)(JNIEnv *e, jobject o) { return plugin_new(); }
JNIEXPORT void JNICALL PLUG(AudioEnhancer, delete)(JNIEnv *e, jobject o, jlong h) { free(P(Plugin, h)); }
JNIEXPORT void JNICALL PLUG(AudioEnhancer, setParameter)(JNIEnv *e, jobject o, jlong h, jint id, jfloat v) { plugin_set(h, id, v); }

JNIEXPORT void JNICALL PLUG(AudioEnhancer, init)(JNIEnv *e, jobject o, jlong h, jint rate, jint frames)
{
    if (h) {
        P(Plugin, h)->rate = rate;
        P(Plugin, h)->frames = frames;
    }
}

/* Enhancement passes the buffer through unchanged. */
JNIEXPORT void JNICALL PLUG(AudioEnhancer, process)(JNIEnv *e, jobject o, jlong h, jfloatArray buffer, jint frames)
{
}
