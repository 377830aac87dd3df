/*
 * Stand-in for the native library "audiotag" that com.galrera.motiv.taglibrary.AudioTag loads:
 * its native methods, working on real files.
 *
 * Tags (title, artist, album, track, comment) are read and written through TagLib's C API,
 * which picks the file type by extension. Artwork, which that API lacks, is done here in plain
 * C: in FLAC as a PICTURE metadata block, in m4a as the covr item of moov/udta/meta/ilst (chunk
 * offsets are moved when moov lies before the media data), in WAV as an APIC frame of the ID3v2
 * tag in an "id3 " chunk. A file is changed by writing a new copy beside it and renaming it over.
 */
// pkg-config: taglib_c

#include <jni.h>
#include <fcntl.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <unistd.h>

#include <tag_c.h>

#define H(p) ((jlong)(intptr_t)(p))

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
    taglib_set_strings_unicode(1);
    taglib_set_string_management_enabled(0);
    return JNI_VERSION_1_6;
}

/* ---------------------------------------------------------------- bytes */

typedef struct {
    uint8_t *p;
    size_t n, cap;
} Buf;

static int put(Buf *b, const void *d, size_t n)
{
    if (b->n + n > b->cap) {
        size_t cap = (b->n + n) * 2 + 256;
        uint8_t *np = realloc(b->p, cap);
        if (!np)
            return -1;
        b->p = np;
        b->cap = cap;
    }
    if (n)
        memcpy(b->p + b->n, d, n);
    b->n += n;
    return 0;
}

static uint32_t be32(const uint8_t *p) { return (uint32_t)p[0] << 24 | p[1] << 16 | p[2] << 8 | p[3]; }
static uint64_t be64(const uint8_t *p) { return (uint64_t)be32(p) << 32 | be32(p + 4); }
static uint32_t le32(const uint8_t *p) { return p[0] | p[1] << 8 | p[2] << 16 | (uint32_t)p[3] << 24; }
static void set_be32(uint8_t *p, uint32_t v) { p[0] = v >> 24; p[1] = v >> 16; p[2] = v >> 8; p[3] = v; }
static void set_le32(uint8_t *p, uint32_t v) { p[0] = v; p[1] = v >> 8; p[2] = v >> 16; p[3] = v >> 24; }
static uint32_t syncsafe(const uint8_t *p) { return (p[0] & 0x7F) << 21 | (p[1] & 0x7F) << 14 | (p[2] & 0x7F) << 7 | (p[3] & 0x7F); }
static void set_syncsafe(uint8_t *p, uint32_t v) { p[0] = (v >> 21) & 0x7F; p[1] = (v >> 14) & 0x7F; p[2] = (v >> 7) & 0x7F; p[3] = v & 0x7F; }

static int put_be32(Buf *b, uint32_t v)
{
    uint8_t x[4];
    set_be32(x, v);
    return put(b, x, 4);
}

static uint8_t *read_file(const char *path, size_t *n)
{
    struct stat st;
    uint8_t *d;
    int fd = open(path, O_RDONLY | O_CLOEXEC);
    size_t done = 0;
    if (fd < 0)
        return NULL;
    if (fstat(fd, &st) || !(d = malloc(st.st_size + 1))) {
        close(fd);
        return NULL;
    }
    while (done < (size_t)st.st_size) {
        ssize_t r = read(fd, d + done, st.st_size - done);
        if (r <= 0)
            break;
        done += r;
    }
    close(fd);
    if (done != (size_t)st.st_size) {
        free(d);
        return NULL;
    }
    *n = done;
    return d;
}

/* Writes the parts into a new file beside path and renames it over path. */
static int replace_file(const char *path, const uint8_t **parts, const size_t *lens, int count)
{
    char tmp[4096];
    struct stat st;
    int fd, i, ok = 1;
    if (snprintf(tmp, sizeof tmp, "%s.tag-tmp", path) >= (int)sizeof tmp)
        return -1;
    fd = open(tmp, O_WRONLY | O_CREAT | O_TRUNC | O_CLOEXEC, stat(path, &st) ? 0644 : st.st_mode & 0777);
    if (fd < 0)
        return -1;
    for (i = 0; i < count && ok; i++) {
        size_t done = 0;
        while (done < lens[i]) {
            ssize_t r = write(fd, parts[i] + done, lens[i] - done);
            if (r <= 0) {
                ok = 0;
                break;
            }
            done += r;
        }
    }
    if (close(fd) || !ok || rename(tmp, path)) {
        unlink(tmp);
        return -1;
    }
    return 0;
}

static const char *mime_of(const uint8_t *d, size_t n)
{
    if (n >= 3 && d[0] == 0xFF && d[1] == 0xD8 && d[2] == 0xFF)
        return "image/jpeg";
    if (n >= 8 && !memcmp(d, "\x89PNG\r\n\x1a\n", 8))
        return "image/png";
    if (n >= 6 && (!memcmp(d, "GIF87a", 6) || !memcmp(d, "GIF89a", 6)))
        return "image/gif";
    if (n >= 2 && d[0] == 'B' && d[1] == 'M')
        return "image/bmp";
    return "image/jpeg";
}

/* Width, height and bits per pixel of a PNG or JPEG; zeros when unknown. */
static void image_size(const uint8_t *d, size_t n, uint32_t *w, uint32_t *h, uint32_t *depth)
{
    size_t i;
    *w = *h = *depth = 0;
    if (n >= 26 && !memcmp(d, "\x89PNG\r\n\x1a\n", 8) && !memcmp(d + 12, "IHDR", 4)) {
        static const int per_pixel[] = {1, 0, 3, 1, 2, 0, 4};
        *w = be32(d + 16);
        *h = be32(d + 20);
        if (d[25] < 7)
            *depth = d[24] * per_pixel[d[25]];
        return;
    }
    if (n < 4 || d[0] != 0xFF || d[1] != 0xD8)
        return;
    for (i = 2; i + 9 < n;) {
        uint8_t m;
        if (d[i] != 0xFF) {
            i++;
            continue;
        }
        m = d[i + 1];
        if (m == 0xFF || m == 0x01 || (m >= 0xD0 && m <= 0xD9)) {
            i += m == 0xFF ? 1 : 2;
            continue;
        }
        if (m >= 0xC0 && m <= 0xCF && m != 0xC4 && m != 0xC8 && m != 0xCC) {
            *h = d[i + 5] << 8 | d[i + 6];
            *w = d[i + 7] << 8 | d[i + 8];
            *depth = d[i + 4] * d[i + 9];
            return;
        }
        i += 2 + (d[i + 2] << 8 | d[i + 3]);
    }
}

/* ---------------------------------------------------------------- FLAC: PICTURE blocks */

/* Offset of "fLaC" (after a leading ID3v2 tag, if any), or -1. */
static long flac_start(const uint8_t *d, size_t n)
{
    size_t off = 0;
    if (n >= 10 && !memcmp(d, "ID3", 3))
        off = 10 + syncsafe(d + 6) + ((d[5] & 0x10) ? 10 : 0);
    return off + 4 <= n && !memcmp(d + off, "fLaC", 4) ? (long)off : -1;
}

static uint8_t *flac_extract(const uint8_t *d, size_t n, size_t *len)
{
    long s = flac_start(d, n);
    size_t off;
    const uint8_t *best = NULL;
    size_t best_len = 0;
    int last = 0;
    if (s < 0)
        return NULL;
    for (off = s + 4; !last && off + 4 <= n;) {
        int type = d[off] & 0x7F;
        size_t bl = d[off + 1] << 16 | d[off + 2] << 8 | d[off + 3];
        const uint8_t *b = d + off + 4, *end = b + bl;
        last = d[off] & 0x80;
        if (off + 4 + bl > n)
            break;
        if (type == 6 && bl >= 32) {
            uint32_t ptype = be32(b), ml = be32(b + 4), dl, il;
            const uint8_t *q = b + 8;
            if (q + ml + 4 <= end) {
                q += ml;
                dl = be32(q);
                q += 4;
                if (q + dl + 20 <= end) {
                    q += dl + 16;
                    il = be32(q);
                    q += 4;
                    if (q + il <= end && (!best || ptype == 3)) {
                        best = q;
                        best_len = il;
                    }
                }
            }
        }
        off += 4 + bl;
    }
    if (!best)
        return NULL;
    *len = best_len;
    return (uint8_t *)best;
}

/* Rewrites the metadata without PICTURE blocks, adding one front-cover picture when image is
 * given. */
static int flac_rewrite(const char *path, const uint8_t *image, size_t ilen)
{
    size_t n, off;
    uint8_t *d = read_file(path, &n);
    long s;
    Buf m = {0};
    int last = 0, r = -1;
    size_t last_hdr = 0;
    if (!d)
        return -1;
    s = flac_start(d, n);
    if (s < 0)
        goto out;
    put(&m, "fLaC", 4);
    for (off = s + 4; !last && off + 4 <= n;) {
        int type = d[off] & 0x7F;
        size_t bl = d[off + 1] << 16 | d[off + 2] << 8 | d[off + 3];
        last = d[off] & 0x80;
        if (off + 4 + bl > n)
            goto out;
        if (type != 6) {
            last_hdr = m.n;
            put(&m, d + off, 4 + bl);
            m.p[last_hdr] &= 0x7F;
        }
        off += 4 + bl;
    }
    if (!last || m.n <= 4)
        goto out;
    if (image) {
        const char *mime = mime_of(image, ilen);
        uint32_t w, h, depth, bl = 32 + (uint32_t)strlen(mime) + (uint32_t)ilen;
        uint8_t hdr[4] = {6, bl >> 16, bl >> 8, bl};
        if (bl >= 1u << 24)
            goto out;
        image_size(image, ilen, &w, &h, &depth);
        last_hdr = m.n;
        put(&m, hdr, 4);
        put_be32(&m, 3);
        put_be32(&m, (uint32_t)strlen(mime));
        put(&m, mime, strlen(mime));
        put_be32(&m, 0);
        put_be32(&m, w);
        put_be32(&m, h);
        put_be32(&m, depth);
        put_be32(&m, 0);
        put_be32(&m, (uint32_t)ilen);
        put(&m, image, ilen);
    }
    m.p[last_hdr] |= 0x80;
    {
        const uint8_t *parts[3] = {d, m.p, d + off};
        size_t lens[3] = {(size_t)s, m.n, n - off};
        r = replace_file(path, parts, lens, 3);
    }
out:
    free(m.p);
    free(d);
    return r;
}

/* ---------------------------------------------------------------- m4a: covr in moov/udta/meta/ilst */

typedef struct {
    size_t off, hdr, size; /* size includes the header */
    char type[5];
} Atom;

/* The atom at off within [0, end); 0 when there is none. */
static int atom_at(const uint8_t *d, size_t end, size_t off, Atom *a)
{
    uint64_t size;
    if (off + 8 > end)
        return 0;
    size = be32(d + off);
    a->hdr = 8;
    if (size == 1) {
        if (off + 16 > end)
            return 0;
        size = be64(d + off + 8);
        a->hdr = 16;
    } else if (size == 0) {
        size = end - off;
    }
    if (size < a->hdr || off + size > end)
        return 0;
    a->off = off;
    a->size = (size_t)size;
    memcpy(a->type, d + off + 4, 4);
    a->type[4] = 0;
    return 1;
}

static int find_child(const uint8_t *d, size_t from, size_t end, const char *type, Atom *a)
{
    size_t off = from;
    while (atom_at(d, end, off, a)) {
        if (!memcmp(a->type, type, 4))
            return 1;
        off += a->size;
    }
    return 0;
}

static uint8_t *m4a_extract(const uint8_t *d, size_t n, size_t *len)
{
    Atom moov, udta, meta, ilst, covr, data;
    if (!find_child(d, 0, n, "moov", &moov) ||
        !find_child(d, moov.off + moov.hdr, moov.off + moov.size, "udta", &udta) ||
        !find_child(d, udta.off + udta.hdr, udta.off + udta.size, "meta", &meta) ||
        !find_child(d, meta.off + meta.hdr + 4, meta.off + meta.size, "ilst", &ilst) ||
        !find_child(d, ilst.off + ilst.hdr, ilst.off + ilst.size, "covr", &covr) ||
        !find_child(d, covr.off + covr.hdr, covr.off + covr.size, "data", &data) || data.size < data.hdr + 8)
        return NULL;
    *len = data.size - data.hdr - 8;
    return (uint8_t *)d + data.off + data.hdr + 8;
}

static size_t begin_atom(Buf *b, const char *type)
{
    size_t at = b->n;
    put_be32(b, 0);
    put(b, type, 4);
    return at;
}

static void end_atom(Buf *b, size_t at)
{
    set_be32(b->p + at, (uint32_t)(b->n - at));
}

static void put_covr(Buf *b, const uint8_t *image, size_t ilen)
{
    const char *mime = mime_of(image, ilen);
    size_t c = begin_atom(b, "covr"), dt = begin_atom(b, "data");
    put_be32(b, !strcmp(mime, "image/png") ? 14 : !strcmp(mime, "image/bmp") ? 27 : 13);
    put_be32(b, 0);
    put(b, image, ilen);
    end_atom(b, dt);
    end_atom(b, c);
}

/* Copies the children of [from, end) to b, rebuilding the first one of type next with build (or
 * adding it when it is missing and image is given). */
typedef void (*Builder)(Buf *, const uint8_t *, size_t, size_t, const uint8_t *, size_t);

static void copy_children(Buf *b, const uint8_t *d, size_t from, size_t end, const char *next, Builder build,
                          const uint8_t *image, size_t ilen)
{
    Atom a;
    size_t off = from;
    int seen = 0;
    while (atom_at(d, end, off, &a)) {
        if (next && !memcmp(a.type, next, 4) && !seen) {
            size_t at = begin_atom(b, next);
            build(b, d, a.off + a.hdr, a.off + a.size, image, ilen);
            end_atom(b, at);
            seen = 1;
        } else {
            put(b, d + a.off, a.size);
        }
        off += a.size;
    }
    if (next && !seen && image) {
        size_t at = begin_atom(b, next);
        build(b, d, 0, 0, image, ilen);
        end_atom(b, at);
    }
}

static void build_ilst(Buf *b, const uint8_t *d, size_t from, size_t end, const uint8_t *image, size_t ilen)
{
    Atom a;
    size_t off = from;
    while (atom_at(d, end, off, &a)) {
        if (memcmp(a.type, "covr", 4))
            put(b, d + a.off, a.size);
        off += a.size;
    }
    if (image)
        put_covr(b, image, ilen);
}

static void build_meta(Buf *b, const uint8_t *d, size_t from, size_t end, const uint8_t *image, size_t ilen)
{
    static const uint8_t hdlr[33] = {0, 0, 0, 33, 'h', 'd', 'l', 'r', 0, 0, 0, 0, 0, 0, 0, 0, 'm', 'd', 'i', 'r',
                                     'a', 'p', 'p', 'l', 0, 0, 0, 0, 0, 0, 0, 0, 0};
    if (end > from) {
        put(b, d + from, 4); /* version and flags */
        copy_children(b, d, from + 4, end, "ilst", build_ilst, image, ilen);
    } else {
        put_be32(b, 0);
        put(b, hdlr, sizeof hdlr);
        copy_children(b, d, 0, 0, "ilst", build_ilst, image, ilen);
    }
}

static void build_udta(Buf *b, const uint8_t *d, size_t from, size_t end, const uint8_t *image, size_t ilen)
{
    copy_children(b, d, from, end, "meta", build_meta, image, ilen);
}

static void build_moov(Buf *b, const uint8_t *d, size_t from, size_t end, const uint8_t *image, size_t ilen)
{
    copy_children(b, d, from, end, "udta", build_udta, image, ilen);
}

/* Adds delta to the chunk offsets (stco, co64) inside [from, end) that point at or past limit. */
static void shift_offsets(uint8_t *d, size_t from, size_t end, uint64_t limit, int64_t delta)
{
    Atom a;
    size_t off = from;
    while (atom_at(d, end, off, &a)) {
        if (!strcmp(a.type, "trak") || !strcmp(a.type, "mdia") || !strcmp(a.type, "minf") || !strcmp(a.type, "stbl")) {
            shift_offsets(d, a.off + a.hdr, a.off + a.size, limit, delta);
        } else if ((!strcmp(a.type, "stco") || !strcmp(a.type, "co64")) && a.size >= a.hdr + 8) {
            int wide = a.type[1] == 'o';
            uint8_t *p = d + a.off + a.hdr + 8;
            uint32_t i, count = be32(p - 4);
            for (i = 0; i < count && p + (wide ? 8 : 4) <= d + a.off + a.size; i++, p += wide ? 8 : 4) {
                uint64_t v = wide ? be64(p) : be32(p);
                if (v >= limit) {
                    v += delta;
                    if (wide) {
                        set_be32(p, (uint32_t)(v >> 32));
                        set_be32(p + 4, (uint32_t)v);
                    } else {
                        set_be32(p, (uint32_t)v);
                    }
                }
            }
        }
        off += a.size;
    }
}

static int m4a_rewrite(const char *path, const uint8_t *image, size_t ilen)
{
    size_t n;
    uint8_t *d = read_file(path, &n);
    Atom moov;
    Buf b = {0};
    int r = -1;
    if (!d)
        return -1;
    if (find_child(d, 0, n, "moov", &moov)) {
        size_t at = begin_atom(&b, "moov");
        build_moov(&b, d, moov.off + moov.hdr, moov.off + moov.size, image, ilen);
        end_atom(&b, at);
        if (b.p) {
            const uint8_t *parts[3] = {d, b.p, d + moov.off + moov.size};
            size_t lens[3] = {moov.off, b.n, n - moov.off - moov.size};
            shift_offsets(b.p, 8, b.n, moov.off + moov.size, (int64_t)b.n - (int64_t)moov.size);
            r = replace_file(path, parts, lens, 3);
        }
    }
    free(b.p);
    free(d);
    return r;
}

/* ---------------------------------------------------------------- WAV: APIC in an ID3v2 "id3 " chunk */

/* The ID3v2 frames of a tag, resynchronised when the whole tag is; *ver is 3 or 4. */
static uint8_t *id3_frames(const uint8_t *t, size_t n, size_t *len, int *ver)
{
    size_t size, i, o = 0, start = 0;
    uint8_t *f;
    if (n < 10 || memcmp(t, "ID3", 3) || (t[3] != 3 && t[3] != 4))
        return NULL;
    *ver = t[3];
    size = syncsafe(t + 6);
    if (size > n - 10)
        size = n - 10;
    f = malloc(size + 1);
    if (!f)
        return NULL;
    for (i = 0; i < size; i++) {
        f[o++] = t[10 + i];
        if ((t[5] & 0x80) && *ver == 3 && t[10 + i] == 0xFF && i + 1 < size && t[11 + i] == 0)
            i++;
    }
    if (t[5] & 0x40) /* extended header */
        start = *ver == 3 ? 4 + be32(f) : syncsafe(f);
    if (start > o)
        start = o;
    memmove(f, f + start, o - start);
    *len = o - start;
    return f;
}

static size_t frame_size(const uint8_t *p, int ver)
{
    return ver == 4 ? syncsafe(p + 4) : be32(p + 4);
}

static uint8_t *apic_image(uint8_t *f, size_t n, int ver, size_t *len)
{
    size_t off = 0;
    uint8_t *best = NULL;
    while (off + 10 <= n && f[off]) {
        size_t fs = frame_size(f + off, ver);
        uint8_t *b = f + off + 10, *end = b + fs;
        if (off + 10 + fs > n)
            break;
        if (!memcmp(f + off, "APIC", 4) && fs > 4 && !(ver == 4 && (f[off + 9] & 0x0F))) {
            int enc = b[0], type;
            uint8_t *q = memchr(b + 1, 0, end - b - 1);
            if (q && q + 2 <= end) {
                type = q[1];
                q += 2;
                if (enc == 1 || enc == 2) {
                    while (q + 1 < end && (q[0] || q[1]))
                        q += 2;
                    q += 2;
                } else {
                    q = memchr(q, 0, end - q);
                    q = q ? q + 1 : end;
                }
                if (q <= end && (!best || type == 3)) {
                    best = q;
                    *len = end - q;
                }
            }
        }
        off += 10 + fs;
    }
    return best;
}

typedef struct {
    size_t off, size; /* the chunk's header offset and payload size */
} Chunk;

static int wav_chunks(const uint8_t *d, size_t n, Chunk *id3)
{
    size_t off = 12;
    int found = 0;
    if (n < 12 || memcmp(d, "RIFF", 4) || memcmp(d + 8, "WAVE", 4))
        return -1;
    while (off + 8 <= n) {
        size_t sz = le32(d + off + 4);
        if (sz > n - off - 8)
            sz = n - off - 8;
        if (!memcmp(d + off, "id3 ", 4) || !memcmp(d + off, "ID3 ", 4)) {
            id3->off = off;
            id3->size = sz;
            found = 1;
        }
        off += 8 + sz + (sz & 1);
    }
    return found;
}

static uint8_t *wav_extract(const uint8_t *d, size_t n, size_t *len)
{
    Chunk c;
    size_t fl, il;
    int ver;
    uint8_t *f, *img, *out = NULL;
    if (wav_chunks(d, n, &c) != 1 || !(f = id3_frames(d + c.off + 8, c.size, &fl, &ver)))
        return NULL;
    img = apic_image(f, fl, ver, &il);
    if (img && (out = malloc(il ? il : 1))) {
        memcpy(out, img, il);
        *len = il;
    }
    free(f);
    return out;
}

/* Rewrites the RIFF without its ID3 chunks and appends one whose tag keeps the other frames and
 * holds the picture, when one is given. */
static int wav_rewrite(const char *path, const uint8_t *image, size_t ilen)
{
    size_t n, fl = 0, off = 12;
    uint8_t *d = read_file(path, &n), *f = NULL;
    Buf out = {0}, tag = {0};
    Chunk c;
    int ver = 3, r = -1, have = 0;
    if (!d)
        return -1;
    have = wav_chunks(d, n, &c);
    if (have < 0)
        goto done;
    if (have)
        f = id3_frames(d + c.off + 8, c.size, &fl, &ver);
    put(&out, d, 12);
    while (off + 8 <= n) {
        size_t sz = le32(d + off + 4);
        if (sz > n - off - 8)
            sz = n - off - 8;
        if (memcmp(d + off, "id3 ", 4) && memcmp(d + off, "ID3 ", 4)) {
            uint8_t pad = 0;
            put(&out, d + off, 8 + sz);
            if (sz & 1)
                put(&out, &pad, 1);
        }
        off += 8 + sz + (sz & 1);
    }
    {
        uint8_t h[10] = {'I', 'D', '3', (uint8_t)ver, 0, 0, 0, 0, 0, 0};
        size_t fo = 0;
        put(&tag, h, 10);
        while (f && fo + 10 <= fl && f[fo]) {
            size_t fs = frame_size(f + fo, ver);
            if (fo + 10 + fs > fl)
                break;
            if (memcmp(f + fo, "APIC", 4))
                put(&tag, f + fo, 10 + fs);
            fo += 10 + fs;
        }
        if (image) {
            const char *mime = mime_of(image, ilen);
            uint8_t fh[10] = {'A', 'P', 'I', 'C', 0, 0, 0, 0, 0, 0}, x[2] = {0, 3};
            size_t fs = 1 + strlen(mime) + 1 + 1 + 1 + ilen;
            if (ver == 4)
                set_syncsafe(fh + 4, (uint32_t)fs);
            else
                set_be32(fh + 4, (uint32_t)fs);
            put(&tag, fh, 10);
            put(&tag, x, 1);               /* ISO-8859-1 */
            put(&tag, mime, strlen(mime) + 1);
            put(&tag, x + 1, 1);           /* front cover */
            put(&tag, x, 1);               /* no description */
            put(&tag, image, ilen);
        }
        if (tag.n > 10) {
            uint8_t ch[8] = {'i', 'd', '3', ' '}, pad = 0;
            set_syncsafe(tag.p + 6, (uint32_t)(tag.n - 10));
            set_le32(ch + 4, (uint32_t)tag.n);
            put(&out, ch, 8);
            put(&out, tag.p, tag.n);
            if (tag.n & 1)
                put(&out, &pad, 1);
        }
    }
    if (out.p) {
        const uint8_t *parts[1] = {out.p};
        size_t lens[1] = {out.n};
        set_le32(out.p + 4, (uint32_t)(out.n - 8));
        r = replace_file(path, parts, lens, 1);
    }
done:
    free(f);
    free(tag.p);
    free(out.p);
    free(d);
    return r;
}

/* ---------------------------------------------------------------- JNI */

#define AT(n) Java_com_galrera_motiv_taglibrary_AudioTag_AudioTag_1##n

enum { F_NONE, F_FLAC, F_M4A, F_WAV };

static int format_of(JNIEnv *e, jstring format)
{
    const char *s;
    int f = F_NONE;
    if (!format)
        return F_NONE;
    s = (*e)->GetStringUTFChars(e, format, NULL);
    f = !strcmp(s, "flac") ? F_FLAC : !strcmp(s, "m4a") ? F_M4A : !strcmp(s, "wav") ? F_WAV : F_NONE;
    (*e)->ReleaseStringUTFChars(e, format, s);
    return f;
}

static char *utf(JNIEnv *e, jstring s)
{
    const char *c;
    char *r;
    if (!s)
        return NULL;
    c = (*e)->GetStringUTFChars(e, s, NULL);
    r = strdup(c);
    (*e)->ReleaseStringUTFChars(e, s, c);
    return r;
}

/* The object holds nothing; the handle only has to be unique. */
JNIEXPORT jlong JNICALL AT(new)(JNIEnv *e, jobject o) { return H(malloc(1)); }
JNIEXPORT void JNICALL AT(delete)(JNIEnv *e, jobject o, jlong h) { free((void *)(intptr_t)h); }

JNIEXPORT jboolean JNICALL AT(writeImageToFile)(JNIEnv *e, jobject o, jlong h, jstring format, jstring path,
                                               jbyteArray image, jint length)
{
    int f = format_of(e, format), r = -1;
    char *p = utf(e, path);
    uint8_t *img;
    if (!p || !image || length < 0 || length > (*e)->GetArrayLength(e, image) || !(img = malloc(length ? length : 1))) {
        free(p);
        return JNI_FALSE;
    }
    (*e)->GetByteArrayRegion(e, image, 0, length, (jbyte *)img);
    if (f == F_FLAC)
        r = flac_rewrite(p, img, length);
    else if (f == F_M4A)
        r = m4a_rewrite(p, img, length);
    else if (f == F_WAV)
        r = wav_rewrite(p, img, length);
    free(img);
    free(p);
    return r == 0;
}

JNIEXPORT jbyteArray JNICALL AT(extractImageFromFile)(JNIEnv *e, jobject o, jlong h, jstring format, jstring path)
{
    int f = format_of(e, format);
    char *p = utf(e, path);
    size_t n = 0, len = 0;
    uint8_t *d = p ? read_file(p, &n) : NULL, *img = NULL, *own = NULL;
    jbyteArray a = NULL;
    if (d) {
        if (f == F_FLAC)
            img = flac_extract(d, n, &len);
        else if (f == F_M4A)
            img = m4a_extract(d, n, &len);
        else if (f == F_WAV)
            img = own = wav_extract(d, n, &len);
        if (img && (a = (*e)->NewByteArray(e, (jsize)len)))
            (*e)->SetByteArrayRegion(e, a, 0, (jsize)len, (jbyte *)img);
    }
    free(own);
    free(d);
    free(p);
    return a;
}

JNIEXPORT jboolean JNICALL AT(deleteImageFromFile)(JNIEnv *e, jobject o, jlong h, jstring format, jstring path)
{
    int f = format_of(e, format), r = -1;
    char *p = utf(e, path);
    if (!p)
        return JNI_FALSE;
    if (f == F_FLAC)
        r = flac_rewrite(p, NULL, 0);
    else if (f == F_M4A)
        r = m4a_rewrite(p, NULL, 0);
    else if (f == F_WAV)
        r = wav_rewrite(p, NULL, 0);
    free(p);
    return r == 0;
}

/* Title, artist, album, track and comment, or null when the file cannot be read. */
JNIEXPORT jobjectArray JNICALL AT(readTag)(JNIEnv *e, jobject o, jlong h, jstring path)
{
    char *p = utf(e, path), *v[5], num[16];
    TagLib_File *file = p ? taglib_file_new(p) : NULL;
    TagLib_Tag *tag;
    jobjectArray a = NULL;
    int i;
    free(p);
    if (!file)
        return NULL;
    if (taglib_file_is_valid(file) && (tag = taglib_file_tag(file))) {
        v[0] = taglib_tag_title(tag);
        v[1] = taglib_tag_artist(tag);
        v[2] = taglib_tag_album(tag);
        snprintf(num, sizeof num, "%u", taglib_tag_track(tag));
        v[3] = num;
        v[4] = taglib_tag_comment(tag);
        a = (*e)->NewObjectArray(e, 5, (*e)->FindClass(e, "java/lang/String"), NULL);
        for (i = 0; i < 5; i++) {
            if (a) {
                jstring s = (*e)->NewStringUTF(e, v[i] ? v[i] : "");
                (*e)->SetObjectArrayElement(e, a, i, s);
                (*e)->DeleteLocalRef(e, s);
            }
            if (i != 3 && v[i])
                taglib_free(v[i]);
        }
    }
    taglib_file_free(file);
    return a;
}

JNIEXPORT void JNICALL AT(writeTag)(JNIEnv *e, jobject o, jlong h, jstring path, jstring title, jstring artist,
                                     jstring album, jint track, jstring comment)
{
    char *p = utf(e, path), *v;
    TagLib_File *file = p ? taglib_file_new(p) : NULL;
    TagLib_Tag *tag;
    free(p);
    if (!file)
        return;
    if (taglib_file_is_valid(file) && (tag = taglib_file_tag(file))) {
        if ((v = utf(e, title))) taglib_tag_set_title(tag, v), free(v);
        if ((v = utf(e, artist))) taglib_tag_set_artist(tag, v), free(v);
        if ((v = utf(e, album))) taglib_tag_set_album(tag, v), free(v);
        if ((v = utf(e, comment))) taglib_tag_set_comment(tag, v), free(v);
        taglib_tag_set_track(tag, track < 0 ? 0 : (unsigned)track);
        taglib_file_save(file);
    }
    taglib_file_free(file);
}
