/*
 * Stand-in for the native corelibs engine: the filter list compiler behind
 * com.torlanex.corelibs.proxy.FilterlistProcessor. Lists are fetched through the Java
 * DownloadHelper; "!#include" is inlined (relative to the including list, or to baseUrl for the
 * top list), "!#if / !#else / !#endif" are evaluated for this platform, "!+ PLATFORM(...)" and
 * "!+ NOT_PLATFORM(...)" hints drop the next rule. Line continuations are not supported.
 * The "! Key: value" lines heading the top list and the rule count go into the Result.
 */
#include "standin.h"

#include <ctype.h>
#include <stdlib.h>
#include <string.h>

#define MAX_DEPTH 16
#define MAX_IFS 32

enum error_code { E_NONE = -1, E_URL, E_FETCH, E_INCLUDE_CYCLE, E_HINT, E_EXPRESSION, E_LINE_CONTINUATION,
                  E_UNBALANCED_IF, E_UNBALANCED_ENDIF };
static const char *ERROR_NAMES[] = {"URL", "FETCH", "INCLUDE_CYCLE", "HINT", "EXPRESSION", "LINE_CONTINUATION",
                                    "UNBALANCED_IF", "UNBALANCED_ENDIF"};

typedef struct {
    JNIEnv *env;
    jobject helper;
    jobject exclude;
    jobject metadata;
    strbuf out;
    int rules;
    int header_done;
    const char *stack[MAX_DEPTH];
    int depth;
    enum error_code error;
    char *error_url;
    long error_line;
} compiler;

JNIEXPORT void JNICALL Java_com_torlanex_corelibs_proxy_FilterlistProcessor_processData(JNIEnv *env, jclass cls, jlong cookie, jbyteArray buf, jint off, jint len) {
    jbyte *bytes = (*env)->GetByteArrayElements(env, buf, NULL);
    sb_append((strbuf *) (intptr_t) cookie, (const char *) bytes + off, (size_t) len);
    (*env)->ReleaseByteArrayElements(env, buf, bytes, JNI_ABORT);
}

/* Downloads url through the DownloadHelper into data; 0 when the helper throws. */
static int fetch(compiler *c, const char *url, strbuf *data) {
    JNIEnv *env = c->env;
    jclass stream_cls = (*env)->FindClass(env, "com/torlanex/corelibs/proxy/FilterlistProcessor$DownloadTaskOutputStream");
    jobject stream = (*env)->NewObject(env, stream_cls, (*env)->GetMethodID(env, stream_cls, "<init>", "(J)V"), (jlong) (intptr_t) data);
    jmethodID download = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, c->helper), "download",
                                             "(Ljava/lang/String;Ljava/io/OutputStream;)V");
    (*env)->CallVoidMethod(env, c->helper, download, jstr_new(env, url), stream);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        return 0;
    }
    sb_append(data, "", 0);
    return 1;
}

static int excluded(compiler *c, const char *url) {
    JNIEnv *env = c->env;
    jmethodID contains = (*env)->GetMethodID(env, (*env)->FindClass(env, "java/util/List"), "contains", "(Ljava/lang/Object;)Z");
    return (*env)->CallBooleanMethod(env, c->exclude, contains, jstr_new(env, url));
}

/* ---- "!#if" expressions: identifiers, !, &&, ||, parentheses ---- */

static int expr_or(const char **p, int *ok);

static void skip_ws(const char **p) {
    while (isspace((unsigned char) **p)) (*p)++;
}

static int expr_unary(const char **p, int *ok) {
    skip_ws(p);
    if (**p == '!') {
        (*p)++;
        return !expr_unary(p, ok);
    }
    if (**p == '(') {
        (*p)++;
        int v = expr_or(p, ok);
        skip_ws(p);
        if (**p != ')') *ok = 0; else (*p)++;
        return v;
    }
    const char *start = *p;
    while (isalnum((unsigned char) **p) || **p == '_') (*p)++;
    size_t n = (size_t) (*p - start);
    if (n == 0) { *ok = 0; return 0; }
    return (n == 7 && strncmp(start, "adguard", 7) == 0) || (n == 19 && strncmp(start, "adguard_app_android", 19) == 0);
}

static int expr_and(const char **p, int *ok) {
    int v = expr_unary(p, ok);
    for (skip_ws(p); strncmp(*p, "&&", 2) == 0; skip_ws(p)) {
        *p += 2;
        v = expr_unary(p, ok) && v;
    }
    return v;
}

static int expr_or(const char **p, int *ok) {
    int v = expr_and(p, ok);
    for (skip_ws(p); strncmp(*p, "||", 2) == 0; skip_ws(p)) {
        *p += 2;
        v = expr_and(p, ok) || v;
    }
    return v;
}

/* ---- hints ---- */

/* Returns -1 for a malformed hint line, 1 when the next rule is for another platform, else 0. */
static int hint_skips(const char *p) {
    int skip = 0;
    for (;;) {
        skip_ws(&p);
        if (!*p) return skip;
        const char *name = p;
        while (isalnum((unsigned char) *p) || *p == '_') p++;
        size_t n = (size_t) (p - name);
        if (n == 0) return -1;
        if (*p != '(') continue;
        const char *close = strchr(p, ')');
        if (!close) return -1;
        int android = 0;
        for (const char *a = p + 1; a < close;) {
            while (a < close && (*a == ',' || isspace((unsigned char) *a))) a++;
            const char *e = a;
            while (e < close && *e != ',' && !isspace((unsigned char) *e)) e++;
            if (e - a == 7 && strncmp(a, "android", 7) == 0) android = 1;
            a = e;
        }
        if (n == 8 && strncmp(name, "PLATFORM", 8) == 0 && !android) skip = 1;
        if (n == 12 && strncmp(name, "NOT_PLATFORM", 12) == 0 && android) skip = 1;
        p = close + 1;
    }
}

static void put_metadata(compiler *c, const char *line) {
    const char *p = line + 1;
    skip_ws(&p);
    const char *key = p;
    while (isalpha((unsigned char) *p) || *p == ' ') p++;
    if (*p != ':' || p == key) return;
    char k[64], v[1024];
    size_t kn = (size_t) (p - key);
    while (kn > 0 && key[kn - 1] == ' ') kn--;
    if (kn == 0 || kn >= sizeof k) return;
    memcpy(k, key, kn);
    k[kn] = 0;
    p++;
    skip_ws(&p);
    snprintf(v, sizeof v, "%s", p);
    JNIEnv *env = c->env;
    jclass map = (*env)->FindClass(env, "java/util/Map");
    jmethodID put = (*env)->GetMethodID(env, map, "putIfAbsent", "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;");
    (*env)->CallObjectMethod(env, c->metadata, put, jstr_new(env, k), jstr_new(env, v));
}

static char *resolve(const char *base, const char *ref) {
    if (strstr(ref, "://")) return strdup(ref);
    const char *slash = strrchr(base, '/');
    size_t keep = slash ? (size_t) (slash - base + 1) : 0;
    char *url = malloc(keep + strlen(ref) + 1);
    memcpy(url, base, keep);
    strcpy(url + keep, ref);
    return url;
}

static void fail(compiler *c, enum error_code code, const char *url, long line) {
    c->error = code;
    c->error_url = strdup(url);
    c->error_line = line;
}

/* Compiles one list into c->out; 0 on an error (recorded in c). */
static int compile(compiler *c, const char *url, const char *base) {
    for (int i = 0; i < c->depth; i++) {
        if (strcmp(c->stack[i], url) == 0) { fail(c, E_INCLUDE_CYCLE, url, 0); return 0; }
    }
    if (c->depth == MAX_DEPTH) { fail(c, E_INCLUDE_CYCLE, url, 0); return 0; }
    strbuf data = {0};
    if (!fetch(c, url, &data)) { sb_free(&data); fail(c, E_FETCH, url, 0); return 0; }
    c->stack[c->depth++] = url;
    int ifs[MAX_IFS], nifs = 0, skip_next = 0, ok = 1;
    long lineno = 0;
    char *line = data.data;
    while (ok && line && *line) {
        char *end = strchr(line, '\n');
        if (end) *end = 0;
        lineno++;
        size_t n = strlen(line);
        while (n > 0 && (line[n - 1] == '\r' || isspace((unsigned char) line[n - 1]))) line[--n] = 0;
        char *t = line;
        skip_ws((const char **) &t);
        int active = 1;
        for (int i = 0; i < nifs; i++) active = active && ifs[i];
        if (strncmp(t, "!#if", 4) == 0 && (t[4] == ' ' || t[4] == '(')) {
            const char *p = t + 4;
            int valid = 1, v = expr_or(&p, &valid);
            skip_ws(&p);
            if (!valid || *p) { fail(c, E_EXPRESSION, url, lineno); ok = 0; }
            else if (nifs == MAX_IFS) { fail(c, E_UNBALANCED_IF, url, lineno); ok = 0; }
            else ifs[nifs++] = v;
        } else if (strcmp(t, "!#else") == 0) {
            if (nifs == 0) { fail(c, E_UNBALANCED_ENDIF, url, lineno); ok = 0; }
            else ifs[nifs - 1] = !ifs[nifs - 1];
        } else if (strcmp(t, "!#endif") == 0) {
            if (nifs == 0) { fail(c, E_UNBALANCED_ENDIF, url, lineno); ok = 0; }
            else nifs--;
        } else if (!active) {
            /* inside a false branch */
        } else if (strncmp(t, "!#include", 9) == 0) {
            const char *ref = t + 9;
            skip_ws(&ref);
            if (!*ref) { fail(c, E_URL, url, lineno); ok = 0; }
            else {
                char *inc = resolve(base, ref);
                if (!excluded(c, inc)) ok = compile(c, inc, inc);
                free(inc);
            }
        } else if (strncmp(t, "!+", 2) == 0) {
            int h = hint_skips(t + 2);
            if (h < 0) { fail(c, E_HINT, url, lineno); ok = 0; }
            else skip_next = h;
        } else if (*t && !is_comment_line(t) && skip_next) {
            skip_next = 0;
        } else {
            if (*t && !is_comment_line(t)) {
                c->rules++;
                c->header_done = 1;
            } else if (*t == '!' && c->depth == 1 && !c->header_done) {
                put_metadata(c, t);
            }
            sb_append(&c->out, line, n);
            sb_puts(&c->out, "\n");
        }
        line = end ? end + 1 : NULL;
    }
    if (ok && nifs > 0) { fail(c, E_UNBALANCED_IF, url, lineno); ok = 0; }
    c->depth--;
    sb_free(&data);
    return ok;
}

JNIEXPORT jobject JNICALL Java_com_torlanex_corelibs_proxy_FilterlistProcessor_downloadAndCompile0(JNIEnv *env, jclass cls, jstring url, jobject helper, jobject exclude, jstring base_url) {
    compiler c = {0};
    c.env = env;
    c.helper = helper;
    c.exclude = exclude;
    c.error = E_NONE;
    jclass hash_map = (*env)->FindClass(env, "java/util/LinkedHashMap");
    c.metadata = (*env)->NewObject(env, hash_map, (*env)->GetMethodID(env, hash_map, "<init>", "()V"));
    char *u = jstr_dup(env, url), *b = jstr_dup(env, base_url);
    if (!*u) fail(&c, E_URL, u, 0);
    else compile(&c, u, *b ? b : u);

    jclass result_cls = (*env)->FindClass(env, "com/torlanex/corelibs/proxy/FilterlistProcessor$Result");
    jobject error = NULL;
    if (c.error != E_NONE) {
        jclass code_cls = (*env)->FindClass(env, "com/torlanex/corelibs/proxy/FilterlistProcessor$ErrorCode");
        jobject code = (*env)->GetStaticObjectField(env, code_cls, (*env)->GetStaticFieldID(env, code_cls,
            ERROR_NAMES[c.error], "Lcom/torlanex/corelibs/proxy/FilterlistProcessor$ErrorCode;"));
        jclass error_cls = (*env)->FindClass(env, "com/torlanex/corelibs/proxy/FilterlistProcessor$Error");
        error = (*env)->NewObject(env, error_cls, (*env)->GetMethodID(env, error_cls, "<init>",
            "(Lcom/torlanex/corelibs/proxy/FilterlistProcessor$ErrorCode;Ljava/lang/String;J)V"),
            code, jstr_new(env, c.error_url), (jlong) c.error_line);
    }
    jobject result = (*env)->NewObject(env, result_cls, (*env)->GetMethodID(env, result_cls, "<init>",
        "(Ljava/lang/String;Lcom/torlanex/corelibs/proxy/FilterlistProcessor$Error;Ljava/util/Map;I)V"),
        error ? NULL : jstr_new(env, c.out.data ? c.out.data : ""), error, c.metadata, (jint) c.rules);
    sb_free(&c.out);
    free(c.error_url);
    free(u);
    free(b);
    return result;
}
