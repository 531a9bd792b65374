/*
 * Stand-in for the native library `ai-chat` (llama.cpp with GGUF models) under com.belbelio.aichat:
 * only the JNI functions the project declares (NativeHeap.purge and the external funs of
 * internal/InferenceEngineImpl). It runs no model. A load checks the GGUF magic and reads the file
 * through, asking the weight copy before each MiB; a completion is made of the prompt's own words:
 * without a grammar the first sentence of the prompt's last paragraph, with a JSON schema or a GBNF
 * grammar the simplest text the grammar accepts, its free text filled with those words. Prompts are
 * counted in words against the context size.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <fcntl.h>
#include <malloc.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/time.h>
#include <unistd.h>

typedef struct { char *b; size_t n, cap; } buf;

static void put(buf *o, const char *s, size_t n) {
    if (o->n + n + 1 > o->cap) { o->cap = (o->n + n + 1) * 2; o->b = realloc(o->b, o->cap); }
    memcpy(o->b + o->n, s, n); o->n += n; o->b[o->n] = 0;
}
static void puts0(buf *o, const char *s) { put(o, s, strlen(s)); }

typedef struct {
    char *path; int n_ctx; long long copied;
    char *sys;
    char *out; size_t pos; int left;
} model;

static float temp = 0.3f, top_p = 0.95f, min_p = 0.05f, penalty = 1.0f;
static int top_k = 40;

static int words_in(const char *s) {
    int n = 0, in = 0;
    for (; *s; s++) { int sp = (unsigned char)*s <= ' '; if (!sp && !in) n++; in = !sp; }
    return n;
}

/* ---- the words a completion is made of: those of the prompt's last paragraph ---- */
static char **words; static int nwords, cursor;

static void take_words(const char *prompt) {
    const char *p = prompt, *q;
    for (q = prompt; (q = strstr(q, "\n\n")); q += 2) if (words_in(q + 2) > 0) p = q + 2;
    for (int i = 0; i < nwords; i++) free(words[i]);
    free(words); words = NULL; nwords = 0; cursor = 0;
    while (*p) {
        while (*p && (unsigned char)*p <= ' ') p++;
        const char *s = p;
        while (*p && (unsigned char)*p > ' ') p++;
        if (p > s) { words = realloc(words, (nwords + 1) * sizeof *words); words[nwords++] = strndup(s, p - s); }
    }
}
static const char *next_word(void) {
    if (!nwords) return "text";
    const char *w = words[cursor % nwords]; cursor++; return w;
}

/* ---- a small JSON reader, enough for schemas ---- */
typedef struct json { char t; char *s; double num; int n; char **keys; struct json **v; } json;
static const char *jp;

static void ws(void) { while (*jp == ' ' || *jp == '\n' || *jp == '\r' || *jp == '\t') jp++; }
static char *jtext(void) {
    buf o = {0}; jp++;
    puts0(&o, "");
    while (*jp && *jp != '"') {
        char c = *jp++;
        if (c == '\\') {
            c = *jp++;
            if (c == 'n') c = '\n'; else if (c == 't') c = '\t'; else if (c == 'r') c = '\r';
            else if (c == 'b') c = '\b'; else if (c == 'f') c = '\f';
            else if (c == 'u') {
                unsigned u = 0; sscanf(jp, "%4x", &u); jp += 4;
                char e[4]; int k = 0;
                if (u < 0x80) e[k++] = u;
                else if (u < 0x800) { e[k++] = 0xc0 | u >> 6; e[k++] = 0x80 | (u & 63); }
                else { e[k++] = 0xe0 | u >> 12; e[k++] = 0x80 | (u >> 6 & 63); e[k++] = 0x80 | (u & 63); }
                put(&o, e, k); continue;
            }
        }
        put(&o, &c, 1);
    }
    if (*jp) jp++;
    return o.b;
}
static json *jread(void) {
    ws();
    json *j = calloc(1, sizeof *j);
    if (*jp == '{' || *jp == '[') {
        char end = *jp == '{' ? '}' : ']';
        j->t = *jp++; ws();
        while (*jp && *jp != end) {
            j->keys = realloc(j->keys, (j->n + 1) * sizeof *j->keys);
            j->v = realloc(j->v, (j->n + 1) * sizeof *j->v);
            j->keys[j->n] = NULL;
            if (end == '}') { ws(); if (*jp != '"') return NULL; j->keys[j->n] = jtext(); ws(); if (*jp++ != ':') return NULL; }
            if (!(j->v[j->n++] = jread())) return NULL;
            ws(); if (*jp == ',') jp++; ws();
        }
        if (*jp++ != end) return NULL;
    } else if (*jp == '"') { j->t = 's'; j->s = jtext(); }
    else if (!strncmp(jp, "true", 4)) { j->t = 't'; jp += 4; }
    else if (!strncmp(jp, "false", 5)) { j->t = 'f'; jp += 5; }
    else if (!strncmp(jp, "null", 4)) { j->t = '0'; jp += 4; }
    else { char *e; j->t = 'n'; j->num = strtod(jp, &e); if (e == jp) return NULL; jp = e; }
    return j;
}
static json *get(json *o, const char *k) {
    if (o && o->t == '{') for (int i = 0; i < o->n; i++) if (!strcmp(o->keys[i], k)) return o->v[i];
    return NULL;
}
static long num(json *o, const char *k, long d) { json *v = get(o, k); return v && v->t == 'n' ? (long)v->num : d; }
static void jfree(json *j) {
    if (!j) return;
    for (int i = 0; i < j->n; i++) { free(j->keys[i]); jfree(j->v[i]); }
    free(j->keys); free(j->v); free(j->s); free(j);
}

static size_t chars(const char *s, size_t n) { size_t c = 0; for (size_t i = 0; i < n; i++) c += ((unsigned char)s[i] & 0xc0) != 0x80; return c; }

/* Text of min..max characters from the next words, at most six of them. */
static void fill(buf *t, long min, long max) {
    /* the words go round again only while the text is short of its minimum */
    for (int k = 0; (k < 6 && k < nwords) || (chars(t->b, t->n) < (size_t)min && k < 64); k++) {
        const char *w = next_word();
        size_t have = chars(t->b, t->n), len = strlen(w);
        if (have + (t->n > 0) + chars(w, len) > (size_t)max) {
            if (have >= (size_t)min) { cursor--; break; }
            if (t->n) put(t, " ", 1);
            for (size_t i = 0; i < len && chars(t->b, t->n) < (size_t)max; i++) {
                size_t e = i + 1; while (e < len && ((unsigned char)w[e] & 0xc0) == 0x80) e++;
                if (chars(t->b, t->n) + 1 > (size_t)max) break;
                put(t, w + i, e - i); i = e - 1;
            }
            break;
        }
        if (t->n) put(t, " ", 1);
        put(t, w, len);
    }
}
static void quoted(buf *o, const char *s) {
    put(o, "\"", 1);
    for (; *s; s++) {
        if (*s == '"' || *s == '\\') { put(o, "\\", 1); put(o, s, 1); }
        else if ((unsigned char)*s < ' ') { char e[8]; snprintf(e, sizeof e, "\\u%04x", *s); puts0(o, e); }
        else put(o, s, 1);
    }
    put(o, "\"", 1);
}
static void literal(buf *o, json *v) {
    char n[32];
    if (v->t == 's') quoted(o, v->s);
    else if (v->t == 'n') { snprintf(n, sizeof n, "%g", v->num); puts0(o, n); }
    else puts0(o, v->t == 't' ? "true" : v->t == 'f' ? "false" : "null");
}

/* The simplest value the schema accepts: required properties only, one item where none is asked. */
static void from_schema(buf *o, json *s) {
    json *v, *type = get(s, "type");
    if ((v = get(s, "const"))) { literal(o, v); return; }
    if ((v = get(s, "enum")) && v->n) { literal(o, v->v[0]); return; }
    if (((v = get(s, "anyOf")) || (v = get(s, "oneOf"))) && v->n) { from_schema(o, v->v[0]); return; }
    if (type && type->t == '[' && type->n) type = type->v[0];
    const char *t = type && type->t == 's' ? type->s : get(s, "properties") ? "object" : get(s, "items") ? "array" : "string";
    if (!strcmp(t, "object")) {
        json *props = get(s, "properties"), *req = get(s, "required");
        int first = 1;
        put(o, "{", 1);
        for (int i = 0; props && i < props->n; i++) {
            int wanted = 0;
            for (int r = 0; req && r < req->n; r++) wanted |= req->v[r]->t == 's' && !strcmp(req->v[r]->s, props->keys[i]);
            if (!wanted) continue;
            if (!first) puts0(o, ", ");
            first = 0;
            quoted(o, props->keys[i]); puts0(o, ": ");
            from_schema(o, props->v[i]);
        }
        put(o, "}", 1);
    } else if (!strcmp(t, "array")) {
        long n = num(s, "minItems", 0), max = num(s, "maxItems", 1);
        if (n == 0 && max >= 1) n = 1;
        json *items = get(s, "items"), none = { .t = '{' };
        put(o, "[", 1);
        for (long i = 0; i < n; i++) { if (i) puts0(o, ", "); from_schema(o, items ? items : &none); }
        put(o, "]", 1);
    } else if (!strcmp(t, "integer") || !strcmp(t, "number")) {
        char d[32]; snprintf(d, sizeof d, "%ld", num(s, "minimum", 0)); puts0(o, d);
    } else if (!strcmp(t, "boolean")) puts0(o, "false");
    else if (!strcmp(t, "null")) puts0(o, "null");
    else {
        buf text = {0}; puts0(&text, "");
        fill(&text, num(s, "minLength", 1), num(s, "maxLength", 60));
        quoted(o, text.b); free(text.b);
    }
}

/* ---- GBNF: rules of alternatives of sequences of literals, classes, references and groups ---- */
typedef struct node { char k; char *s; int min, max, n; struct node **kid; } node;
static const char *gp;
static char *names[256]; static node *rules[256]; static int nrules;

static void gws(int nl) {
    for (;;) {
        if (*gp == '#') while (*gp && *gp != '\n') gp++;
        else if (*gp == ' ' || *gp == '\t' || *gp == '\r' || (nl && *gp == '\n')) gp++;
        else return;
    }
}
static int namech(char c) { return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '-' || c == '_'; }
static node *mk(char k) { node *n = calloc(1, sizeof *n); n->k = k; n->min = n->max = 1; return n; }
static void add(node *p, node *c) { p->kid = realloc(p->kid, (p->n + 1) * sizeof *p->kid); p->kid[p->n++] = c; }
static char esc(void) {
    char c = *gp++;
    if (c != '\\') return c;
    c = *gp++;
    if (c == 'n') return '\n';
    if (c == 't') return '\t';
    if (c == 'r') return '\r';
    if (c == 'x') { unsigned u = 0; sscanf(gp, "%2x", &u); gp += 2; return (char)u; }
    return c;
}
static node *alts(int nested);
static node *seq(int nested) {
    node *s = mk('S');
    for (;;) {
        gws(nested);
        /* a line that starts a new rule ends this one */
        if (!nested && *gp == '\n') {
            gws(1);
            const char *q = gp; while (namech(*q)) q++;
            while (*q == ' ' || *q == '\t') q++;
            if (!*gp || (q > gp && !strncmp(q, "::=", 3))) return s;
            continue;
        }
        node *e;
        if (*gp == '"') {
            buf o = {0}; puts0(&o, ""); gp++;
            while (*gp && *gp != '"') { char c = esc(); put(&o, &c, 1); }
            if (!*gp) return NULL;
            gp++; e = mk('L'); e->s = o.b;
        } else if (*gp == '[') {
            buf o = {0}; puts0(&o, ""); gp++;
            while (*gp && *gp != ']') {
                char c = esc(); put(&o, &c, 1);
                /* ranges are kept as the three characters a - z */
                if (*gp == '-' && gp[1] != ']') { gp++; put(&o, "-", 1); c = esc(); put(&o, &c, 1); }
            }
            if (!*gp) return NULL;
            gp++; e = mk('C'); e->s = o.b;
        } else if (*gp == '(') {
            gp++; e = alts(1); if (!e || *gp != ')') return NULL; gp++;
        } else if (namech(*gp)) {
            const char *b = gp; while (namech(*gp)) gp++;
            e = mk('R'); e->s = strndup(b, gp - b);
        } else return s;
        if (*gp == '*') { e->min = 0; e->max = -1; gp++; }
        else if (*gp == '+') { e->max = -1; gp++; }
        else if (*gp == '?') { e->min = 0; gp++; }
        else if (*gp == '{') {
            gp++; e->min = e->max = strtol(gp, (char **)&gp, 10);
            if (*gp == ',') { gp++; e->max = *gp == '}' ? -1 : strtol(gp, (char **)&gp, 10); }
            if (*gp++ != '}') return NULL;
        }
        add(s, e);
    }
}
static node *alts(int nested) {
    node *a = mk('A');
    for (;;) {
        node *s = seq(nested);
        if (!s) return NULL;
        add(a, s);
        gws(nested);
        if (*gp != '|') return a;
        gp++;
    }
}
static int parse_gbnf(const char *text) {
    nrules = 0; gp = text;
    for (;;) {
        gws(1);
        if (!*gp) return nrules > 0;
        const char *b = gp; while (namech(*gp)) gp++;
        if (gp == b || nrules == 256) return 0;
        names[nrules] = strndup(b, gp - b);
        gws(0);
        if (strncmp(gp, "::=", 3)) return 0;
        gp += 3;
        if (!(rules[nrules++] = alts(0))) return 0;
    }
}
static int in_class(const char *c, unsigned char ch) {
    int neg = *c == '^', hit = 0;
    for (c += neg; *c; c++) {
        if (c[1] == '-' && c[2]) { hit |= ch >= (unsigned char)c[0] && ch <= (unsigned char)c[2]; c += 2; }
        else hit |= ch == (unsigned char)*c;
    }
    return hit != neg;
}
static int refs(node *n) { int r = n->k == 'R'; for (int i = 0; i < n->n; i++) r += refs(n->kid[i]); return r; }
static int gen(buf *o, node *n, int depth);
static void gen_class(buf *o, node *e) {
    size_t start = o->n;
    long max = e->max < 0 ? 60 : e->max;
    /* words while the class takes them, spaces between them where it takes those too */
    for (int k = 0; k < 6 && (long)(o->n - start) < max && (e->max != 1 || o->n == start); k++) {
        const char *w = next_word();
        if (o->n > start) { if (!in_class(e->s, ' ')) break; put(o, " ", 1); }
        for (; *w && (long)(o->n - start) < max; w++) if (in_class(e->s, (unsigned char)*w)) put(o, w, 1);
        if (e->max == 1) break;
    }
    /* short of the minimum: the first character the class takes, letters and digits first */
    const char *order = "abcdefghijklmnopqrstuvwxyz0123456789 !#$%&'()*+,-./:;<=>?@[]^_`{|}~\"\\";
    const char *c = order;
    while (*c && !in_class(e->s, (unsigned char)*c)) c++;
    while (*c && (long)(o->n - start) < (e->min > 0 ? e->min : 1) && e->min > 0) put(o, c, 1);
}
static int gen(buf *o, node *n, int depth) {
    if (depth > 64) return 0;
    if (n->k == 'A') {
        /* the alternative with the fewest references, so recursion ends */
        node *pick = n->kid[0];
        for (int i = 0; i < n->n; i++) if (refs(n->kid[i]) < refs(pick)) pick = n->kid[i];
        return gen(o, pick, depth);
    }
    for (int i = 0; i < n->n; i++) {
        node *e = n->kid[i];
        if (e->k == 'C') { if (e->min > 0 || e->max != 1) gen_class(o, e); continue; }
        for (int r = 0; r < e->min; r++) {
            if (e->k == 'L') puts0(o, e->s);
            else if (e->k == 'A') { if (!gen(o, e, depth + 1)) return 0; }
            else {
                int j = 0; while (j < nrules && strcmp(names[j], e->s)) j++;
                if (j == nrules || !gen(o, rules[j], depth + 1)) return 0;
            }
        }
    }
    return 1;
}

/* ---- JNI ---- */
#define FN(name) Java_com_belbelio_aichat_internal_InferenceEngineImpl_##name

JNIEXPORT jint JNICALL Java_com_belbelio_aichat_NativeHeap_purge(JNIEnv *env, jclass c) {
    /* 2: everything idle given back (M_PURGE_ALL on the phone); malloc_trim is glibc's */
    malloc_trim(0);
    return 2;
}

JNIEXPORT jstring JNICALL FN(buildTag)(JNIEnv *env, jobject self) { return (*env)->NewStringUTF(env, "ai-chat stand-in 1"); }

JNIEXPORT jboolean JNICALL FN(directIoApplies)(JNIEnv *env, jobject self, jstring jpath) {
    const char *path = (*env)->GetStringUTFChars(env, jpath, 0);
    int fd = open(path, O_RDONLY | O_DIRECT);
    (*env)->ReleaseStringUTFChars(env, jpath, path);
    if (fd < 0) return JNI_FALSE;
    close(fd);
    return JNI_TRUE;
}

JNIEXPORT jlong JNICALL FN(load)(JNIEnv *env, jobject self, jstring jpath, jint threads, jint n_ctx,
                                 jint n_outputs, jboolean mmap, jboolean kv_q8, jobject copy) {
    const char *path = (*env)->GetStringUTFChars(env, jpath, 0);
    FILE *f = fopen(path, "rb");
    char magic[4];
    model *m = NULL;
    if (f && fread(magic, 1, 4, f) == 4 && !memcmp(magic, "GGUF", 4)) {
        jmethodID before = copy ? (*env)->GetMethodID(env, (*env)->GetObjectClass(env, copy), "beforeTensor", "(J)Z") : 0;
        static char chunk[1 << 20];
        long long done = 4;
        size_t got;
        int go = 1;
        do {
            if (before && (!(*env)->CallBooleanMethod(env, copy, before, (jlong)done) || (*env)->ExceptionCheck(env))) { go = 0; break; }
            done += got = fread(chunk, 1, sizeof chunk, f);
        } while (got > 0);
        if (go) { m = calloc(1, sizeof *m); m->path = strdup(path); m->n_ctx = n_ctx; m->copied = done; m->sys = strdup(""); }
    }
    if (f) fclose(f);
    (*env)->ReleaseStringUTFChars(env, jpath, path);
    return (jlong)(intptr_t)m;
}

JNIEXPORT void JNICALL FN(unload)(JNIEnv *env, jobject self, jlong h) {
    model *m = (model *)(intptr_t)h;
    free(m->path); free(m->sys); free(m->out); free(m);
}

static long rss_file_kb(void) {
    FILE *f = fopen("/proc/self/status", "r");
    char line[256]; long kb = -1;
    while (f && fgets(line, sizeof line, f)) if (!strncmp(line, "RssFile:", 8)) kb = atol(line + 8);
    if (f) fclose(f);
    return kb;
}
static int fadvise_out(const char *path) {
    int fd = open(path, O_RDONLY);
    if (fd < 0) return -1;
    int rc = posix_fadvise(fd, 0, 0, POSIX_FADV_DONTNEED);
    close(fd);
    return rc;
}

JNIEXPORT jlongArray JNICALL FN(dropCopied)(JNIEnv *env, jobject self, jlong h) {
    model *m = (model *)(intptr_t)h;
    struct timeval a, b;
    long before = rss_file_kb();
    gettimeofday(&a, 0);
    int rc = fadvise_out(m->path);
    gettimeofday(&b, 0);
    jlong v[9] = { m->copied, rc == 0 ? m->copied : 0, -1, 1, rc < 0 ? 2 : rc, 1, before, rss_file_kb(),
                   (b.tv_sec - a.tv_sec) * 1000000L + (b.tv_usec - a.tv_usec) };
    jlongArray out = (*env)->NewLongArray(env, 9);
    (*env)->SetLongArrayRegion(env, out, 0, 9, v);
    return out;
}

JNIEXPORT jboolean JNICALL FN(dropCached)(JNIEnv *env, jobject self, jstring jpath) {
    const char *path = (*env)->GetStringUTFChars(env, jpath, 0);
    int rc = fadvise_out(path);
    (*env)->ReleaseStringUTFChars(env, jpath, path);
    return rc == 0;
}

static jstring error(JNIEnv *env, const char *what, int tokens, int n_ctx) {
    char e[160];
    snprintf(e, sizeof e, "The %s of %d tokens does not fit the context of %d", what, tokens, n_ctx);
    return (*env)->NewStringUTF(env, e);
}

JNIEXPORT jstring JNICALL FN(systemPrompt)(JNIEnv *env, jobject self, jlong h, jstring jprompt) {
    model *m = (model *)(intptr_t)h;
    const char *p = (*env)->GetStringUTFChars(env, jprompt, 0);
    int n = words_in(p);
    if (n < m->n_ctx) { free(m->sys); m->sys = strdup(p); }
    (*env)->ReleaseStringUTFChars(env, jprompt, p);
    return n < m->n_ctx ? NULL : error(env, "system prompt", n, m->n_ctx);
}

JNIEXPORT jboolean JNICALL FN(saveState)(JNIEnv *env, jobject self, jlong h, jstring jpath) {
    model *m = (model *)(intptr_t)h;
    const char *path = (*env)->GetStringUTFChars(env, jpath, 0);
    FILE *f = fopen(path, "wb");
    int ok = f && fprintf(f, "AICHAT1\n%s", m->sys) >= 0;
    if (f) ok &= fclose(f) == 0;
    (*env)->ReleaseStringUTFChars(env, jpath, path);
    return ok;
}

JNIEXPORT jboolean JNICALL FN(loadState)(JNIEnv *env, jobject self, jlong h, jstring jpath) {
    model *m = (model *)(intptr_t)h;
    const char *path = (*env)->GetStringUTFChars(env, jpath, 0);
    FILE *f = fopen(path, "rb");
    (*env)->ReleaseStringUTFChars(env, jpath, path);
    if (!f) return JNI_FALSE;
    buf o = {0}; char c[4096]; size_t n;
    while ((n = fread(c, 1, sizeof c, f)) > 0) put(&o, c, n);
    fclose(f);
    if (!o.b || strncmp(o.b, "AICHAT1\n", 8)) { free(o.b); return JNI_FALSE; }
    free(m->sys); m->sys = strdup(o.b + 8); free(o.b);
    return JNI_TRUE;
}

JNIEXPORT void JNICALL FN(sampling)(JNIEnv *env, jobject self, jfloat t, jint k, jfloat p, jfloat mp, jfloat pen) {
    /* kept for the completions that follow; the stand-in picks greedily, and only the repeat penalty changes what it writes */
    temp = t; top_k = k; top_p = p; min_p = mp; penalty = pen;
}

JNIEXPORT jstring JNICALL FN(userPrompt)(JNIEnv *env, jobject self, jlong h, jstring jprompt, jint max_tokens,
                                         jstring jgrammar, jboolean schema) {
    model *m = (model *)(intptr_t)h;
    const char *p = (*env)->GetStringUTFChars(env, jprompt, 0);
    int n = words_in(m->sys) + words_in(p);
    buf o = {0}; puts0(&o, "");
    jstring err = NULL;
    if (n >= m->n_ctx) err = error(env, "prompt", n, m->n_ctx);
    else {
        take_words(p);
        if (!jgrammar) {
            /* the first sentence of the last paragraph; with a repeat penalty, no word twice */
            for (int i = 0; i < nwords; i++) {
                int seen = 0;
                for (int j = 0; penalty > 1.0f && j < i; j++) seen |= !strcmp(words[i], words[j]);
                if (seen) continue;
                if (o.n) put(&o, " ", 1);
                puts0(&o, words[i]);
                char last = words[i][strlen(words[i]) - 1];
                if (last == '.' || last == '!' || last == '?') break;
            }
        } else {
            const char *g = (*env)->GetStringUTFChars(env, jgrammar, 0);
            if (schema) {
                jp = g;
                json *s = jread();
                if (s) from_schema(&o, s); else err = (*env)->NewStringUTF(env, "The JSON schema does not parse");
                jfree(s);
            } else {
                int root = -1;
                if (parse_gbnf(g)) for (int i = 0; i < nrules; i++) if (!strcmp(names[i], "root")) root = i;
                if (root < 0 || !gen(&o, rules[root], 0)) err = (*env)->NewStringUTF(env, "The grammar does not parse or has no root");
            }
            (*env)->ReleaseStringUTFChars(env, jgrammar, g);
        }
    }
    (*env)->ReleaseStringUTFChars(env, jprompt, p);
    free(m->out);
    m->out = o.b; m->pos = 0; m->left = err ? 0 : max_tokens;
    return err;
}

/* One token: the spaces before a word and the word; null once the completion or the budget ends. */
JNIEXPORT jstring JNICALL FN(nextToken)(JNIEnv *env, jobject self, jlong h) {
    model *m = (model *)(intptr_t)h;
    if (!m->out || m->left <= 0 || !m->out[m->pos]) return NULL;
    size_t e = m->pos;
    while (m->out[e] == ' ') e++;
    while (m->out[e] && m->out[e] != ' ') e++;
    char *t = strndup(m->out + m->pos, e - m->pos);
    m->pos = e; m->left--;
    jstring s = (*env)->NewStringUTF(env, t);
    free(t);
    return s;
}
