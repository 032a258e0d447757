/* hkxd: the patch applier behind HKPicker.applyPatch.
 *
 * Rebuilds a target file from source files and a VCDIFF delta (RFC 3284) as xdelta3 writes it
 * without secondary compression (xdelta3 -e -S none -s SOURCE TARGET PATCH). The source is the
 * source files one after another, read where needed with pread. Windows copy from the source
 * (VCD_SOURCE) or from the target written so far (VCD_TARGET); the default code table and address
 * cache are used, and xdelta3's adler32 of each window is checked where it is given.
 */
#include <jni.h>
#include <errno.h>
#include <stdarg.h>
#include <fcntl.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/resource.h>
#include <unistd.h>

#define VCD_DECOMPRESS 0x01
#define VCD_CODETABLE  0x02
#define VCD_APPHEADER  0x04
#define VCD_SOURCE     0x01
#define VCD_TARGET     0x02
#define VCD_ADLER32    0x04
#define MAX_WINDOW     (1LL << 26)

enum { NOOP = 0, ADD = 1, RUN = 2, COPY = 3 };
enum { S_NEAR = 4, S_SAME = 3 };

typedef struct { uint8_t type, size, mode; } Inst;
static Inst table[256][2];

static volatile int64_t progress;
static char error[512];

typedef struct {
    int fd;
    int64_t off;
    uint8_t buf[1 << 16];
    int pos, len;
} Reader;

typedef struct {
    const int *fds;
    const int64_t *lens;
    int count;
    int64_t total;
    int outFd;
} Sources;

static int fail(const char *fmt, ...) __attribute__((format(printf, 1, 2)));
static int fail(const char *fmt, ...) {
    va_list ap;
    va_start(ap, fmt);
    vsnprintf(error, sizeof error, fmt, ap);
    va_end(ap);
    return -1;
}

/* The default code table of RFC 3284 section 5.6. */
static void build_table(void) {
    int i = 0, mode, size, add, copy;
    memset(table, 0, sizeof table);
    table[i++][0] = (Inst){RUN, 0, 0};
    for (size = 0; size <= 17; size++) table[i++][0] = (Inst){ADD, size, 0};
    for (mode = 0; mode < 9; mode++) {
        table[i++][0] = (Inst){COPY, 0, mode};
        for (size = 4; size <= 18; size++) table[i++][0] = (Inst){COPY, size, mode};
    }
    for (mode = 0; mode < 6; mode++)
        for (add = 1; add <= 4; add++)
            for (copy = 4; copy <= 6; copy++) {
                table[i][0] = (Inst){ADD, add, 0};
                table[i++][1] = (Inst){COPY, copy, mode};
            }
    for (mode = 6; mode < 9; mode++)
        for (add = 1; add <= 4; add++) {
            table[i][0] = (Inst){ADD, add, 0};
            table[i++][1] = (Inst){COPY, 4, mode};
        }
    for (mode = 0; mode < 9; mode++) {
        table[i][0] = (Inst){COPY, 4, mode};
        table[i++][1] = (Inst){ADD, 1, 0};
    }
}

static int read_byte(Reader *r) {
    if (r->pos == r->len) {
        ssize_t n = pread(r->fd, r->buf, sizeof r->buf, r->off);
        if (n <= 0) return -1;
        r->off += n; r->pos = 0; r->len = (int) n;
    }
    return r->buf[r->pos++];
}

static int read_bytes(Reader *r, uint8_t *dst, int64_t n) {
    while (n > 0) {
        if (r->pos == r->len) {
            int b = read_byte(r);
            if (b < 0) return fail("the patch ends early");
            *dst++ = (uint8_t) b; n--;
            continue;
        }
        int take = r->len - r->pos < n ? r->len - r->pos : (int) n;
        memcpy(dst, r->buf + r->pos, take);
        r->pos += take; dst += take; n -= take;
    }
    return 0;
}

/* A variable-length integer from the delta file; -1 at its end or when it is too long. */
static int read_varint(Reader *r, int64_t *v) {
    uint64_t x = 0;
    for (int i = 0; i < 9; i++) {
        int b = read_byte(r);
        if (b < 0) return fail("the patch ends early");
        x = (x << 7) | (b & 0x7f);
        if (!(b & 0x80)) { *v = (int64_t) x; return 0; }
    }
    return fail("the patch holds a malformed number");
}

/* The same from a section held in memory. */
static int section_varint(const uint8_t **p, const uint8_t *end, int64_t *v) {
    uint64_t x = 0;
    for (int i = 0; i < 9 && *p < end; i++) {
        uint8_t b = *(*p)++;
        x = (x << 7) | (b & 0x7f);
        if (!(b & 0x80)) { *v = (int64_t) x; return 0; }
    }
    return fail("the patch holds a malformed instruction");
}

/* n bytes of the concatenated source files at off. */
static int read_source(const Sources *s, int64_t off, uint8_t *dst, int64_t n) {
    int64_t start = 0;
    for (int i = 0; i < s->count && n > 0; i++) {
        int64_t end = start + s->lens[i];
        if (off < end) {
            int64_t take = end - off < n ? end - off : n;
            ssize_t got = pread(s->fds[i], dst, (size_t) take, off - start);
            if (got != take) return fail("cannot read source file %d", i + 1);
            dst += take; off += take; n -= take;
        }
        start = end;
    }
    return n > 0 ? fail("the patch reads past the end of the source files") : 0;
}

static uint32_t adler32(const uint8_t *p, int64_t n) {
    uint32_t a = 1, b = 0;
    for (int64_t i = 0; i < n; i++) { a = (a + p[i]) % 65521; b = (b + a) % 65521; }
    return (b << 16) | a;
}

/* n bytes of the window's segment at off: from the source files, or from the output so far. */
static int read_segment(const Sources *s, int ind, int64_t off, uint8_t *dst, int64_t n) {
    if (ind & VCD_SOURCE) return read_source(s, off, dst, n);
    return pread(s->outFd, dst, (size_t) n, off) == n ? 0 : fail("cannot read back the output");
}

/* Decodes one window's sections into win (targetLen bytes); the segment is segLen bytes at segPos. */
static int decode_window(const Sources *s, int ind, int64_t segPos, int64_t segLen,
                         uint8_t *win, int64_t targetLen,
                         const uint8_t *data, const uint8_t *dataEnd,
                         const uint8_t *inst, const uint8_t *instEnd,
                         const uint8_t *addr, const uint8_t *addrEnd) {
    int64_t near[S_NEAR] = {0}, same[S_SAME * 256] = {0}, t = 0;
    int nextSlot = 0;
    while (inst < instEnd) {
        const Inst *pair = table[*inst++];
        for (int k = 0; k < 2; k++) {
            Inst in = pair[k];
            int64_t size = in.size, a = 0;
            if (in.type == NOOP) continue;
            if (size == 0 && section_varint(&inst, instEnd, &size)) return -1;
            if (size > targetLen - t) return fail("the patch writes past its window");
            if (in.type == ADD) {
                if (size > dataEnd - data) return fail("the patch's data section is short");
                memcpy(win + t, data, (size_t) size); data += size;
            } else if (in.type == RUN) {
                if (data >= dataEnd) return fail("the patch's data section is short");
                memset(win + t, *data++, (size_t) size);
            } else {
                int64_t here = segLen + t;
                if (in.mode < 2 + S_NEAR) {
                    /* mode 0: the address itself, 1: back from here, 2..: past a near slot */
                    if (section_varint(&addr, addrEnd, &a)) return -1;
                    if (in.mode == 1) a = here - a;
                    else if (in.mode > 1) a += near[in.mode - 2];
                } else {
                    if (addr >= addrEnd) return fail("the patch's address section is short");
                    a = same[(in.mode - 2 - S_NEAR) * 256 + *addr++];
                }
                if (a < 0 || a >= here) return fail("the patch copies from a bad address");
                near[nextSlot] = a; nextSlot = (nextSlot + 1) % S_NEAR;
                same[a % (S_SAME * 256)] = a;
                int64_t j = a < segLen ? (segLen - a < size ? segLen - a : size) : 0;
                if (j && read_segment(s, ind, segPos + a, win + t, j)) return -1;
                for (a += j; j < size; j++, a++) win[t + j] = win[a - segLen];
            }
            t += size;
        }
    }
    return t == targetLen ? 0 : fail("a patch window is %lld bytes short", (long long) (targetLen - t));
}

static int write_all(int fd, const uint8_t *p, int64_t n) {
    while (n > 0) {
        ssize_t w = write(fd, p, (size_t) n);
        if (w < 0) { if (errno == EINTR) continue; return fail("cannot write the output: %s", strerror(errno)); }
        p += w; n -= w; progress += w;
    }
    return 0;
}

static int apply(const Sources *s, Reader *r) {
    uint8_t magic[4];
    int hdr, ind, del;
    int64_t v;
    if (read_bytes(r, magic, 4)) return -1;
    if (magic[0] != 0xD6 || magic[1] != 0xC3 || magic[2] != 0xC4 || magic[3] != 0)
        return fail("the patch is not a VCDIFF file");
    if ((hdr = read_byte(r)) < 0) return fail("the patch ends early");
    if (hdr & VCD_DECOMPRESS) return fail("the patch uses secondary compression, which is not supported");
    if (hdr & VCD_CODETABLE) return fail("the patch uses its own code table, which is not supported");
    if (hdr & VCD_APPHEADER) {
        if (read_varint(r, &v)) return -1;
        for (int64_t i = 0; i < v; i++) if (read_byte(r) < 0) return fail("the patch ends early");
    }
    while ((ind = read_byte(r)) >= 0) {
        int64_t segLen = 0, segPos = 0, encLen, targetLen, dataLen, instLen, addrLen;
        uint32_t sum = 0;
        uint8_t *win, *sections;
        int rc = -1;
        if (ind & ~(VCD_SOURCE | VCD_TARGET | VCD_ADLER32) || (ind & VCD_SOURCE && ind & VCD_TARGET))
            return fail("the patch holds a bad window");
        if (ind & (VCD_SOURCE | VCD_TARGET))
            if (read_varint(r, &segLen) || read_varint(r, &segPos)) return -1;
        if (read_varint(r, &encLen) || read_varint(r, &targetLen)) return -1;
        if ((del = read_byte(r)) < 0) return fail("the patch ends early");
        if (del) return fail("the patch uses secondary compression, which is not supported");
        if (read_varint(r, &dataLen) || read_varint(r, &instLen) || read_varint(r, &addrLen)) return -1;
        if (ind & VCD_ADLER32) {
            uint8_t b[4];
            if (read_bytes(r, b, 4)) return -1;
            sum = (uint32_t) b[0] << 24 | b[1] << 16 | b[2] << 8 | b[3];
        }
        if (targetLen > MAX_WINDOW || encLen > MAX_WINDOW || dataLen > encLen || instLen > encLen
                || addrLen > encLen || dataLen + instLen + addrLen > encLen)
            return fail("the patch holds a bad window");
        int64_t limit = ind & VCD_TARGET ? progress : s->total;
        if (segLen > limit || segPos > limit - segLen)
            return fail("the patch copies from past the end of its %s", ind & VCD_TARGET ? "output" : "source files");
        win = malloc((size_t) targetLen + 1);
        sections = malloc((size_t) (dataLen + instLen + addrLen) + 1);
        if (!win || !sections) {
            fail("out of memory");
        } else if (!read_bytes(r, sections, dataLen + instLen + addrLen)
                && !decode_window(s, ind, segPos, segLen, win, targetLen,
                                  sections, sections + dataLen,
                                  sections + dataLen, sections + dataLen + instLen,
                                  sections + dataLen + instLen, sections + dataLen + instLen + addrLen)) {
            if (ind & VCD_ADLER32 && adler32(win, targetLen) != sum)
                fail("a patch window fails its checksum: wrong source files or a damaged patch");
            else
                rc = write_all(s->outFd, win, targetLen);
        }
        free(win); free(sections);
        if (rc) return -1;
    }
    return 0;
}

JNIEXPORT jint JNICALL Java_com_lanletec_hkaux_HKPicker_nativeApply(JNIEnv *env, jclass cls,
        jintArray srcFds, jlongArray srcLens, jint deltaFd, jstring targetPath, jlong expectedOut) {
    Sources s;
    Reader *r = calloc(1, sizeof *r);
    const char *path = (*env)->GetStringUTFChars(env, targetPath, NULL);
    jint *fds = (*env)->GetIntArrayElements(env, srcFds, NULL);
    jlong *lens = (*env)->GetLongArrayElements(env, srcLens, NULL);
    int rc = -1;
    progress = 0;
    error[0] = 0;
    build_table();
    s.fds = fds; s.lens = (const int64_t *) lens;
    s.count = (*env)->GetArrayLength(env, srcFds);
    if ((*env)->GetArrayLength(env, srcLens) < s.count) s.count = (*env)->GetArrayLength(env, srcLens);
    s.total = 0;
    for (int i = 0; i < s.count; i++) s.total += lens[i];
    s.outFd = open(path, O_RDWR | O_CREAT | O_TRUNC, 0644);
    if (!r) {
        fail("out of memory");
    } else if (s.outFd < 0) {
        fail("cannot create %s: %s", path, strerror(errno));
    } else {
        r->fd = deltaFd;
        rc = apply(&s, r);
        if (close(s.outFd) && !rc) rc = fail("cannot write the output: %s", strerror(errno));
        if (!rc && progress != expectedOut)
            rc = fail("the patch gives %lld bytes, expected %lld", (long long) progress, (long long) expectedOut);
    }
    free(r);
    (*env)->ReleaseLongArrayElements(env, srcLens, lens, JNI_ABORT);
    (*env)->ReleaseIntArrayElements(env, srcFds, fds, JNI_ABORT);
    (*env)->ReleaseStringUTFChars(env, targetPath, path);
    return rc ? 1 : 0;
}

JNIEXPORT jlong JNICALL Java_com_lanletec_hkaux_HKPicker_nativeProgress(JNIEnv *env, jclass cls) {
    return progress;
}

JNIEXPORT jstring JNICALL Java_com_lanletec_hkaux_HKPicker_nativeError(JNIEnv *env, jclass cls) {
    return (*env)->NewStringUTF(env, error);
}

/* Raises the soft open-file limit toward wanted plus headroom, at most to the hard limit. */
JNIEXPORT jint JNICALL Java_com_lanletec_hkaux_HKPicker_nativeRaiseFdLimit(JNIEnv *env, jclass cls, jint wanted) {
    struct rlimit rl;
    rlim_t want = (rlim_t) wanted + 64;
    if (getrlimit(RLIMIT_NOFILE, &rl)) return -1;
    if (rl.rlim_cur < want) {
        rl.rlim_cur = rl.rlim_max == RLIM_INFINITY || want < rl.rlim_max ? want : rl.rlim_max;
        setrlimit(RLIMIT_NOFILE, &rl);
        getrlimit(RLIMIT_NOFILE, &rl);
    }
    return rl.rlim_cur > 0x7fffffff ? 0x7fffffff : (jint) rl.rlim_cur;
}
