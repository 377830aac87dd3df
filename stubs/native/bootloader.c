/*
 * Stand-in for the native library "bootloader" that
 * com.galrera.motivfwupdater.implementations.MojoFwUpdater loads: its native methods erase,
 * verify, program and cancel. Flashing is a stand-in: each call runs the protocol below over
 * the Java side's callbacks (jni_open, jni_maxBlockSize, jni_write, jni_read, jni_close, which
 * carry HID reports over HidConnection) and reports each step on stderr; jni_write's second
 * argument carries the firmware bytes a report sends, which the Java side adds up as progress.
 *
 * Protocol, one report of jni_maxBlockSize() bytes each way:
 *   request  [command, payload length, payload...]    reply [command, status (0 = done), ...]
 *   0x01 ENTER   the password (entity) bytes
 *   0x02 ERASE   4-byte block size, then the partition name
 *   0x03 WRITE   4-byte offset, then as many bytes of the image as fit
 *   0x04 VERIFY  4-byte offset, 4-byte length, 4-byte CRC-32 of those bytes of the image
 *   0x05 END     nothing: start the new firmware
 * The image is the data of the firmware file's rows: a .cyacd file is a hex header line, then
 * one line per flash row, ':' and hex bytes [array id, row number (2), data length (2), data...,
 * checksum], the checksum making all the row's bytes add up to 0 (mod 256).
 * Numbers are big-endian. A call returns 0 when every step is done, otherwise the code of the
 * step that failed (0x10 + command), 0x20 + command when the device replies with an error,
 * 0x01 when the transport does not open, 0x02 when the file cannot be read or holds a malformed
 * row and 0x03 when cancelled.
 */

#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define CMD_ENTER 0x01
#define CMD_ERASE 0x02
#define CMD_WRITE 0x03
#define CMD_VERIFY 0x04
#define CMD_END 0x05

static volatile int g_cancelled;

typedef struct {
    JNIEnv *e;
    jobject self;
    jmethodID open, close, read, write;
    int size;
    jbyteArray report;
} Link;

static int link_init(JNIEnv *e, jobject self, Link *l)
{
    jclass k = (*e)->GetObjectClass(e, self);
    jmethodID max = (*e)->GetMethodID(e, k, "jni_maxBlockSize", "()I");
    l->e = e;
    l->self = self;
    l->open = (*e)->GetMethodID(e, k, "jni_open", "()I");
    l->close = (*e)->GetMethodID(e, k, "jni_close", "()I");
    l->read = (*e)->GetMethodID(e, k, "jni_read", "([BI)I");
    l->write = (*e)->GetMethodID(e, k, "jni_write", "([BI)I");
    (*e)->DeleteLocalRef(e, k);
    if (!max || !l->open || !l->close || !l->read || !l->write)
        return -1;
    l->size = (*e)->CallIntMethod(e, self, max);
    if ((*e)->ExceptionCheck(e) || l->size < 16)
        return -1;
    if (l->size > 256)
        l->size = 256;
    l->report = (*e)->NewByteArray(e, l->size);
    return l->report ? 0 : -1;
}

static int call_int(Link *l, jmethodID m, int with_report, int arg)
{
    int r = with_report ? (*l->e)->CallIntMethod(l->e, l->self, m, l->report, arg) : (*l->e)->CallIntMethod(l->e, l->self, m);
    if ((*l->e)->ExceptionCheck(l->e)) {
        (*l->e)->ExceptionDescribe(l->e);
        (*l->e)->ExceptionClear(l->e);
        return -1;
    }
    return r;
}

static void put32(uint8_t *p, uint32_t v) { p[0] = v >> 24; p[1] = v >> 16; p[2] = v >> 8; p[3] = v; }

static uint32_t crc32(const uint8_t *d, size_t n)
{
    uint32_t c = 0xFFFFFFFFu;
    size_t i;
    int k;
    for (i = 0; i < n; i++) {
        c ^= d[i];
        for (k = 0; k < 8; k++)
            c = c & 1 ? (c >> 1) ^ 0xEDB88320u : c >> 1;
    }
    return ~c;
}

/* Sends one request and waits for its reply; 0, or the failure code. */
static int step(Link *l, uint8_t cmd, const uint8_t *payload, int len, int progress)
{
    uint8_t buf[256];
    int size = l->size < (int)sizeof buf ? l->size : (int)sizeof buf;
    if (g_cancelled)
        return 0x03;
    memset(buf, 0, sizeof buf);
    buf[0] = cmd;
    buf[1] = (uint8_t)len;
    if (len > 0)
        memcpy(buf + 2, payload, len);
    (*l->e)->SetByteArrayRegion(l->e, l->report, 0, size, (jbyte *)buf);
    if (call_int(l, l->write, 1, progress) != 0)
        return g_cancelled ? 0x03 : 0x10 + cmd;
    if (call_int(l, l->read, 1, 0) != 0)
        return g_cancelled ? 0x03 : 0x10 + cmd;
    (*l->e)->GetByteArrayRegion(l->e, l->report, 0, size, (jbyte *)buf);
    if (buf[0] != cmd || buf[1] != 0) {
        fprintf(stderr, "bootloader: command 0x%02x refused, status 0x%02x\n", cmd, buf[1]);
        return 0x20 + cmd;
    }
    return 0;
}

static int enter(Link *l, JNIEnv *e, jbyteArray entity)
{
    uint8_t pw[256];
    int n = entity ? (*e)->GetArrayLength(e, entity) : 0;
    if (n > l->size - 2)
        n = l->size - 2;
    if (n > 0)
        (*e)->GetByteArrayRegion(e, entity, 0, n, (jbyte *)pw);
    fprintf(stderr, "bootloader: enter (%d password bytes)\n", n);
    return step(l, CMD_ENTER, pw, n, 0);
}

static uint8_t *read_whole(JNIEnv *e, jstring filename, size_t *n)
{
    const char *path;
    FILE *f;
    uint8_t *d = NULL;
    long size;
    if (!filename)
        return NULL;
    path = (*e)->GetStringUTFChars(e, filename, NULL);
    f = fopen(path, "rb");
    (*e)->ReleaseStringUTFChars(e, filename, path);
    if (!f)
        return NULL;
    if (!fseek(f, 0, SEEK_END) && (size = ftell(f)) >= 0 && !fseek(f, 0, SEEK_SET) && (d = malloc(size ? size : 1))) {
        if (fread(d, 1, size, f) != (size_t)size) {
            free(d);
            d = NULL;
        }
        *n = size;
    }
    fclose(f);
    return d;
}

static int hexval(int c)
{
    if (c >= '0' && c <= '9')
        return c - '0';
    if (c >= 'a' && c <= 'f')
        return c - 'a' + 10;
    if (c >= 'A' && c <= 'F')
        return c - 'A' + 10;
    return -1;
}

/* The image that the rows of a .cyacd file hold, or NULL when a row is malformed. */
static uint8_t *read_image(JNIEnv *e, jstring filename, size_t *n)
{
    size_t size = 0, i = 0, out = 0;
    uint8_t *d = read_whole(e, filename, &size), *img;
    if (!d)
        return NULL;
    img = malloc(size ? size : 1);
    while (img && i < size && d[i] != '\n')
        i++;
    while (img && i < size) {
        uint8_t row[512];
        int len = 0, sum = 0, k;
        while (i < size && (d[i] == '\n' || d[i] == '\r'))
            i++;
        if (i >= size)
            break;
        if (d[i++] != ':') {
            free(img);
            img = NULL;
            break;
        }
        while (i + 1 < size && hexval(d[i]) >= 0 && hexval(d[i + 1]) >= 0 && len < (int)sizeof row) {
            row[len++] = (uint8_t)(hexval(d[i]) << 4 | hexval(d[i + 1]));
            i += 2;
        }
        for (k = 0; k < len; k++)
            sum += row[k];
        if (len < 6 || 5 + (row[3] << 8 | row[4]) + 1 != len || (sum & 0xFF) != 0) {
            free(img);
            img = NULL;
            break;
        }
        memcpy(img + out, row + 5, len - 6);
        out += len - 6;
    }
    free(d);
    *n = out;
    return img;
}

/* Opens the transport, runs the body, closes the transport. */
static int session(JNIEnv *e, jobject self, Link *l)
{
    g_cancelled = 0;
    if (link_init(e, self, l))
        return 0x01;
    if (call_int(l, l->open, 0, 0) != 0) {
        fprintf(stderr, "bootloader: transport does not open\n");
        return 0x01;
    }
    fprintf(stderr, "bootloader: transport open, %d-byte reports\n", l->size);
    return 0;
}

static int finish(Link *l, int r)
{
    call_int(l, l->close, 0, 0);
    fprintf(stderr, "bootloader: transport closed, result 0x%x\n", r);
    return r;
}

static int verify_blocks(Link *l, const uint8_t *d, size_t n, int block)
{
    size_t off;
    int r = 0;
    if (block <= 0)
        block = 4096;
    for (off = 0; off < n && !r; off += block) {
        uint8_t p[12];
        size_t len = n - off < (size_t)block ? n - off : (size_t)block;
        put32(p, (uint32_t)off);
        put32(p + 4, (uint32_t)len);
        put32(p + 8, crc32(d + off, len));
        r = step(l, CMD_VERIFY, p, 12, 0);
    }
    if (!r)
        fprintf(stderr, "bootloader: verified %zu bytes\n", n);
    return r;
}

#define MF(n) Java_com_galrera_motivfwupdater_implementations_MojoFwUpdater_MojoFwUpdater_1##n

JNIEXPORT jint JNICALL MF(erase)(JNIEnv *e, jobject self, jstring partname, jint blockSize, jbyteArray entity)
{
    Link l;
    uint8_t p[256];
    const char *name;
    int n, r = session(e, self, &l);
    if (r)
        return r;
    r = enter(&l, e, entity);
    if (!r) {
        put32(p, (uint32_t)blockSize);
        name = partname ? (*e)->GetStringUTFChars(e, partname, NULL) : "";
        n = (int)strlen(name);
        if (n > l.size - 6)
            n = l.size - 6;
        if (n > 0)
            memcpy(p + 4, name, n);
        fprintf(stderr, "bootloader: erase %.*s, %d-byte blocks\n", n, name, blockSize);
        if (partname)
            (*e)->ReleaseStringUTFChars(e, partname, name);
        r = step(&l, CMD_ERASE, p, 4 + n, 0);
    }
    return finish(&l, r);
}

JNIEXPORT jint JNICALL MF(verify)(JNIEnv *e, jobject self, jstring filename, jint blockSize, jbyteArray entity)
{
    Link l;
    size_t n = 0;
    uint8_t *d = read_image(e, filename, &n);
    int r;
    if (!d)
        return 0x02;
    r = session(e, self, &l);
    if (!r) {
        r = enter(&l, e, entity);
        if (!r)
            r = verify_blocks(&l, d, n, blockSize);
        r = finish(&l, r);
    }
    free(d);
    return r;
}

/* Enters with the password, writes the image report by report, verifies it and starts it. */
JNIEXPORT jint JNICALL MF(program)(JNIEnv *e, jobject self, jstring filename, jbyteArray entity)
{
    Link l;
    size_t n = 0, off;
    uint8_t *d = read_image(e, filename, &n);
    int r;
    if (!d)
        return 0x02;
    r = session(e, self, &l);
    if (!r) {
        int chunk = l.size - 6;
        r = enter(&l, e, entity);
        for (off = 0; off < n && !r; off += chunk) {
            uint8_t p[256];
            int len = n - off < (size_t)chunk ? (int)(n - off) : chunk;
            put32(p, (uint32_t)off);
            memcpy(p + 4, d + off, len);
            r = step(&l, CMD_WRITE, p, 4 + len, len);
        }
        if (!r)
            fprintf(stderr, "bootloader: wrote %zu bytes\n", n);
        if (!r)
            r = verify_blocks(&l, d, n, 4096);
        if (!r) {
            fprintf(stderr, "bootloader: start new firmware\n");
            r = step(&l, CMD_END, NULL, 0, 0);
        }
        r = finish(&l, r);
    }
    free(d);
    return r;
}

/* Stops a running call at its next step; closing the transport ends a read that waits. */
JNIEXPORT jint JNICALL MF(cancel)(JNIEnv *e, jobject self)
{
    jclass k = (*e)->GetObjectClass(e, self);
    jmethodID close = (*e)->GetMethodID(e, k, "jni_close", "()I");
    g_cancelled = 1;
    fprintf(stderr, "bootloader: cancel\n");
    if (close)
        (*e)->CallIntMethod(e, self, close);
    if ((*e)->ExceptionCheck(e))
        (*e)->ExceptionClear(e);
    (*e)->DeleteLocalRef(e, k);
    return 0;
}
