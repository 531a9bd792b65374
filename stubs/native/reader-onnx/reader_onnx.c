/*
 * Stand-in for the native library `reader-onnx` (ONNX Runtime running the IndicTrans2 encoder and
 * decoder graphs, and SentencePiece) under com.lansavio.reader.ReaderNative: only the nine JNI
 * functions that ReaderNative declares. It runs no network. The tokenizer reads a SentencePiece
 * model file (the pieces and scores of its ModelProto) and splits text into the pieces of highest
 * total score, spaces marked with U+2581 as SentencePiece does. A load checks that the three graph
 * files are there and counts the decoder layers by their past_key_values inputs. A translation is
 * read from the source ids it is given: each piece between the two language tags and </s> is read
 * as the target id of the same number, one decoder step each, then </s>; fewer than minTokens
 * tokens repeat the source, and maxNewTokens caps the steps. Status codes are ReaderStatus's.
 */
#include <jni.h>
#include <math.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

enum { OK, CANCELLED, BAD_INPUT, BAD_MODEL, LOAD_FAILED, RUN_FAILED, OUT_OF_MEMORY, NOT_LOADED, BUSY, INTERNAL };
/* ReaderOptions.toIntArray's slots. */
enum { O_MAX_SOURCE = 6, O_SOURCE_VOCABULARY = 8, O_END = 10, O_PAD = 11, O_COUNT = 12 };

typedef struct {
    volatile int cancelled;
    char error[512];
    char **pieces;
    float *scores;
    int count;
    float lowest;
    int loaded, layers;
    int options[O_COUNT];
} reader;

static int fail(reader *r, int status, const char *what, const char *path) {
    snprintf(r->error, sizeof r->error, "%s%s%s", what, path ? ": " : "", path ? path : "");
    return status;
}

static char *bytes(JNIEnv *env, jbyteArray a, jsize *len) {
    jsize n = (*env)->GetArrayLength(env, a);
    char *s = malloc(n + 1);
    if (!s) return NULL;
    (*env)->GetByteArrayRegion(env, a, 0, n, (jbyte *) s);
    s[n] = 0;
    if (len) *len = n;
    return s;
}

static unsigned char *slurp(const char *path, long *len) {
    FILE *f = fopen(path, "rb");
    if (!f) return NULL;
    fseek(f, 0, SEEK_END);
    *len = ftell(f);
    fseek(f, 0, SEEK_SET);
    unsigned char *b = malloc(*len + 1);
    if (b && fread(b, 1, *len, f) != (size_t) *len) { free(b); b = NULL; }
    fclose(f);
    return b;
}

static void forget_pieces(reader *r) {
    for (int i = 0; i < r->count; i++) free(r->pieces[i]);
    free(r->pieces); free(r->scores);
    r->pieces = NULL; r->scores = NULL; r->count = 0;
}

JNIEXPORT jlong JNICALL Java_com_lansavio_reader_ReaderNative_create(JNIEnv *env, jclass c) {
    return (jlong) (size_t) calloc(1, sizeof(reader));
}

JNIEXPORT void JNICALL Java_com_lansavio_reader_ReaderNative_release(JNIEnv *env, jclass c, jlong h) {
    reader *r = (reader *) (size_t) h;
    if (!r) return;
    forget_pieces(r);
    free(r);
}

JNIEXPORT jbyteArray JNICALL Java_com_lansavio_reader_ReaderNative_lastError(JNIEnv *env, jclass c, jlong h) {
    reader *r = (reader *) (size_t) h;
    if (!r || !r->error[0]) return NULL;
    jsize n = (jsize) strlen(r->error);
    jbyteArray a = (*env)->NewByteArray(env, n);
    if (a) (*env)->SetByteArrayRegion(env, a, 0, n, (const jbyte *) r->error);
    return a;
}

static int varint(const unsigned char **p, const unsigned char *end, unsigned long long *v) {
    *v = 0;
    for (int shift = 0; *p < end && shift < 64; shift += 7) {
        unsigned char b = *(*p)++;
        *v |= (unsigned long long) (b & 0x7f) << shift;
        if (!(b & 0x80)) return 1;
    }
    return 0;
}

/* Skips a field of the given wire type; 0 when the message is broken. */
static int skip(const unsigned char **p, const unsigned char *end, int wire) {
    unsigned long long v;
    switch (wire) {
    case 0: return varint(p, end, &v);
    case 1: *p += 8; return *p <= end;
    case 2: if (!varint(p, end, &v) || v > (unsigned long long) (end - *p)) return 0; *p += v; return 1;
    case 5: *p += 4; return *p <= end;
    default: return 0;
    }
}

/* One SentencePiece message: field 1 the piece, 2 its score, 3 its type (1 normal, 4 user-defined). */
static int add_piece(reader *r, const unsigned char *p, const unsigned char *end) {
    const unsigned char *text = NULL;
    unsigned long long len = 0, tag, type = 1;
    float score = 0;
    while (p < end) {
        if (!varint(&p, end, &tag)) return 0;
        int field = (int) (tag >> 3), wire = (int) (tag & 7);
        if (field == 1 && wire == 2) {
            if (!varint(&p, end, &len) || len > (unsigned long long) (end - p)) return 0;
            text = p; p += len;
        } else if (field == 2 && wire == 5 && end - p >= 4) {
            memcpy(&score, p, 4); p += 4;
        } else if (field == 3 && wire == 0) {
            if (!varint(&p, end, &type)) return 0;
        } else if (!skip(&p, end, wire)) return 0;
    }
    if (!text) return 0;
    if (type != 1 && type != 4) return 1;
    char *s = malloc(len + 1);
    if (!s) return 0;
    memcpy(s, text, len); s[len] = 0;
    r->pieces = realloc(r->pieces, (r->count + 1) * sizeof *r->pieces);
    r->scores = realloc(r->scores, (r->count + 1) * sizeof *r->scores);
    r->pieces[r->count] = s;
    r->scores[r->count++] = score;
    if (score < r->lowest) r->lowest = score;
    return 1;
}

JNIEXPORT jint JNICALL Java_com_lansavio_reader_ReaderNative_loadTokenizer(JNIEnv *env, jclass c, jlong h, jbyteArray model) {
    reader *r = (reader *) (size_t) h;
    char *path = bytes(env, model, NULL);
    long len;
    unsigned char *b = path ? slurp(path, &len) : NULL;
    int status = OK;
    forget_pieces(r);
    r->lowest = 0;
    if (!b) status = fail(r, LOAD_FAILED, "the tokenizer model can't be read", path);
    else {
        const unsigned char *p = b, *end = b + len;
        unsigned long long tag, n;
        while (p < end && status == OK) {
            if (!varint(&p, end, &tag)) status = BAD_MODEL;
            else if (tag == ((1 << 3) | 2)) {
                if (!varint(&p, end, &n) || n > (unsigned long long) (end - p) || !add_piece(r, p, p + n)) status = BAD_MODEL;
                else p += n;
            } else if (!skip(&p, end, (int) (tag & 7))) status = BAD_MODEL;
        }
        if (status == OK && r->count == 0) status = BAD_MODEL;
        if (status != OK) { forget_pieces(r); fail(r, BAD_MODEL, "not a SentencePiece model", path); }
    }
    free(b); free(path);
    return status;
}

static int utf8_len(unsigned char b) { return b < 0x80 ? 1 : b >= 0xf0 ? 4 : b >= 0xe0 ? 3 : b >= 0xc0 ? 2 : 1; }

JNIEXPORT jobjectArray JNICALL Java_com_lansavio_reader_ReaderNative_pieces(JNIEnv *env, jclass c, jlong h, jbyteArray text, jintArray status) {
    reader *r = (reader *) (size_t) h;
    jint st = OK;
    jclass bytesClass = (*env)->FindClass(env, "[B");
    if (!r->count) {
        st = fail(r, NOT_LOADED, "no tokenizer model is loaded", NULL);
        (*env)->SetIntArrayRegion(env, status, 0, 1, &st);
        return (*env)->NewObjectArray(env, 0, bytesClass, NULL);
    }
    /* Normalized as SentencePiece does: runs of spaces become one U+2581, with one in front. */
    jsize n;
    char *in = bytes(env, text, &n);
    char *s = malloc(3 * (size_t) n + 4);
    int len = 0, space = 1;
    for (jsize i = 0; i < n; i++) {
        if (in[i] == ' ' || in[i] == '\t' || in[i] == '\n') { space = 1; continue; }
        if (space) { memcpy(s + len, "\xe2\x96\x81", 3); len += 3; space = 0; }
        s[len++] = in[i];
    }
    /* Best split by total score; a character that no piece starts with is a piece alone, scored below all. */
    double *best = malloc((len + 1) * sizeof *best);
    int *from = malloc((len + 1) * sizeof *from);
    best[0] = 0;
    for (int i = 1; i <= len; i++) best[i] = -INFINITY;
    for (int i = 0; i < len; i++) {
        if (best[i] == -INFINITY) continue;
        int one = utf8_len((unsigned char) s[i]);
        if (i + one <= len && best[i] + r->lowest - 10 > best[i + one]) { best[i + one] = best[i] + r->lowest - 10; from[i + one] = i; }
        for (int k = 0; k < r->count; k++) {
            int pl = (int) strlen(r->pieces[k]);
            if (pl && i + pl <= len && !memcmp(s + i, r->pieces[k], pl) && best[i] + r->scores[k] > best[i + pl]) {
                best[i + pl] = best[i] + r->scores[k]; from[i + pl] = i;
            }
        }
    }
    int count = 0;
    for (int i = len; i > 0; i = from[i]) count++;
    jobjectArray out = (*env)->NewObjectArray(env, count, bytesClass, NULL);
    for (int i = len, k = count - 1; out && i > 0; i = from[i], k--) {
        jbyteArray piece = (*env)->NewByteArray(env, i - from[i]);
        if (!piece) { out = NULL; break; }
        (*env)->SetByteArrayRegion(env, piece, 0, i - from[i], (const jbyte *) s + from[i]);
        (*env)->SetObjectArrayElement(env, out, k, piece);
        (*env)->DeleteLocalRef(env, piece);
    }
    free(best); free(from); free(s); free(in);
    (*env)->SetIntArrayRegion(env, status, 0, 1, &st);
    return out;
}

/* The decoder layers, counted by their past_key_values.<n>.decoder.key inputs. */
static int count_layers(const unsigned char *b, long len) {
    static const char key[] = "past_key_values.";
    int layers = 0;
    for (long i = 0; i + (long) sizeof key < len; i++) {
        if (memcmp(b + i, key, sizeof key - 1)) continue;
        const unsigned char *p = b + i + sizeof key - 1;
        while (p < b + len && *p >= '0' && *p <= '9') p++;
        if (b + len - p >= 12 && !memcmp(p, ".decoder.key", 12)) {
            int n = atoi((const char *) b + i + sizeof key - 1) + 1;
            if (n > layers) layers = n;
        }
    }
    return layers;
}

JNIEXPORT jint JNICALL Java_com_lansavio_reader_ReaderNative_load(JNIEnv *env, jclass c, jlong h,
        jbyteArray encoder, jbyteArray decoder, jbyteArray decoderWithPast, jintArray options) {
    reader *r = (reader *) (size_t) h;
    if (r->cancelled) return fail(r, CANCELLED, "the load was cancelled", NULL);
    if ((*env)->GetArrayLength(env, options) != O_COUNT) return fail(r, BAD_INPUT, "options must hold 12 numbers", NULL);
    (*env)->GetIntArrayRegion(env, options, 0, O_COUNT, r->options);
    jbyteArray graphs[] = { encoder, decoder, decoderWithPast };
    int status = OK;
    r->loaded = 0;
    for (int i = 0; i < 3 && status == OK; i++) {
        char *path = bytes(env, graphs[i], NULL);
        long len = 0;
        unsigned char *b = slurp(path, &len);
        if (r->cancelled) status = fail(r, CANCELLED, "the load was cancelled", NULL);
        else if (!b || len == 0) status = fail(r, LOAD_FAILED, "the graph can't be read", path);
        else if (i == 2) r->layers = count_layers(b, len);
        free(b); free(path);
    }
    r->loaded = status == OK;
    return status;
}

JNIEXPORT jint JNICALL Java_com_lansavio_reader_ReaderNative_translate(JNIEnv *env, jclass c, jlong h,
        jintArray sourceIds, jint beam, jint maxNewTokens, jint minTokens,
        jintArray outIds, jintArray outCounts, jdoubleArray outScore) {
    reader *r = (reader *) (size_t) h;
    if (!r->loaded) return fail(r, NOT_LOADED, "no graphs are loaded", NULL);
    if (r->cancelled) return fail(r, CANCELLED, "the run was cancelled", NULL);
    jsize n = (*env)->GetArrayLength(env, sourceIds), room = (*env)->GetArrayLength(env, outIds);
    if (beam < 1 || n < 3 || n > r->options[O_MAX_SOURCE] || (*env)->GetArrayLength(env, outCounts) < 3)
        return fail(r, BAD_INPUT, "the source or beam is out of range", NULL);
    jint *src = (*env)->GetIntArrayElements(env, sourceIds, NULL);
    for (jsize i = 0; i < n; i++) {
        if (src[i] < 0 || src[i] >= r->options[O_SOURCE_VOCABULARY]) {
            (*env)->ReleaseIntArrayElements(env, sourceIds, src, JNI_ABORT);
            return fail(r, BAD_INPUT, "a source id is outside the vocabulary", NULL);
        }
    }
    /* The pieces sit between the two language tags and </s>. */
    const jint *words = src + 2;
    int count = n - 3, cap = maxNewTokens > 0 && maxNewTokens < room ? maxNewTokens : room;
    jint *out = calloc(cap + 1, sizeof *out);
    int tokens = 0, steps = 0, capped = 0, status = OK;
    double logProb = 0;
    for (;;) {
        if (r->cancelled) { status = fail(r, CANCELLED, "the run was cancelled", NULL); break; }
        if (steps == cap) { capped = 1; break; }
        steps++;
        if (tokens >= count && (tokens >= minTokens || count == 0)) { logProb -= 0.05; break; }
        out[tokens] = words[tokens % count];
        logProb -= tokens < count ? 0.1 + 0.01 * beam : 1.0;
        tokens++;
    }
    (*env)->ReleaseIntArrayElements(env, sourceIds, src, JNI_ABORT);
    if (status == OK) {
        jint counts[3] = { tokens, steps, capped };
        jdouble mean = steps ? logProb / steps : 0;
        (*env)->SetIntArrayRegion(env, outIds, 0, tokens, out);
        (*env)->SetIntArrayRegion(env, outCounts, 0, 3, counts);
        (*env)->SetDoubleArrayRegion(env, outScore, 0, 1, &mean);
    }
    free(out);
    return status;
}

JNIEXPORT jintArray JNICALL Java_com_lansavio_reader_ReaderNative_dims(JNIEnv *env, jclass c, jlong h) {
    reader *r = (reader *) (size_t) h;
    /* The status first, then layers, heads and the head size of the dist-200M decoder (d_model 512). */
    jint dims[4] = { r->loaded ? OK : NOT_LOADED, r->loaded ? r->layers : 0, r->loaded ? 8 : 0, r->loaded ? 64 : 0 };
    jintArray a = (*env)->NewIntArray(env, 4);
    if (a) (*env)->SetIntArrayRegion(env, a, 0, 4, dims);
    return a;
}

JNIEXPORT void JNICALL Java_com_lansavio_reader_ReaderNative_cancel(JNIEnv *env, jclass c, jlong h) {
    reader *r = (reader *) (size_t) h;
    if (r) r->cancelled = 1;
}
