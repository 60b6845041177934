/*
 * Stand-in for the native corelibs engine: userscript support behind
 * com.torlanex.corelibs.proxy.userscripts. UserscriptParser turns the "// ==UserScript==" header
 * into the meta JSON and compares versions; GmStorage keeps GM_* values in memory. @require and
 * @resource files are listed in the meta, not downloaded.
 */
#include "standin.h"

#include <ctype.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>

/* ---- UserscriptParser ---- */

JNIEXPORT void JNICALL Java_com_torlanex_corelibs_proxy_userscripts_UserscriptParser_init(JNIEnv *env, jclass cls) {
}

JNIEXPORT void JNICALL Java_com_torlanex_corelibs_proxy_userscripts_UserscriptParser_processData(JNIEnv *env, jclass cls, jlong cookie, jbyteArray buf, jint off, jint len) {
    jbyte *bytes = (*env)->GetByteArrayElements(env, buf, NULL);
    sb_append((strbuf *) (intptr_t) cookie, (const char *) bytes + off, (size_t) len);
    (*env)->ReleaseByteArrayElements(env, buf, bytes, JNI_ABORT);
}

/* Header keys kept as JSON arrays, in this order. */
static const char *ARRAY_KEYS[] = {"include", "exclude", "match", "grant", "require", NULL};
/* Header keys kept as JSON strings: header name, JSON name. The first occurrence wins. */
static const char *STRING_KEYS[][2] = {
    {"name", "name"}, {"namespace", "namespace"}, {"description", "description"}, {"version", "version"},
    {"author", "author"}, {"homepage", "homepageUrl"}, {"homepageURL", "homepageUrl"}, {"website", "homepageUrl"},
    {"source", "homepageUrl"}, {"updateURL", "updateUrl"}, {"downloadURL", "downloadUrl"}, {"run-at", "runAt"},
    {NULL, NULL}
};
#define STRING_FIELDS 9
static const char *STRING_FIELD_NAMES[STRING_FIELDS] = {
    "name", "namespace", "description", "version", "author", "homepageUrl", "updateUrl", "downloadUrl", "runAt"
};

static void add_item(strbuf *sb, const char *key, const char *value) {
    if (sb->len) sb_puts(sb, ",");
    if (key) {
        sb_json_string(sb, key);
        sb_puts(sb, ":");
    }
    sb_json_string(sb, value);
}

/* Builds the meta JSON, or returns 0 when there is no header or no @name. */
static int make_meta(const char *script, const char *url, int enabled, strbuf *out) {
    strbuf arrays[5] = {{0}}, names = {0}, descriptions = {0}, resources = {0};
    char *strings[STRING_FIELDS] = {0};
    int in_header = 0, done = 0, noframes = 0;
    const char *line = script;
    while (line && *line && !done) {
        const char *end = strchr(line, '\n');
        size_t len = end ? (size_t) (end - line) : strlen(line);
        char buf[4096];
        if (len >= sizeof buf) len = sizeof buf - 1;
        memcpy(buf, line, len);
        buf[len] = 0;
        line = end ? end + 1 : NULL;
        char *p = buf;
        while (isspace((unsigned char) *p)) p++;
        char *q = p + strlen(p);
        while (q > p && isspace((unsigned char) q[-1])) *--q = 0;
        if (strncmp(p, "//", 2) != 0) {
            if (in_header && *p) break;
            continue;
        }
        p += 2;
        while (isspace((unsigned char) *p)) p++;
        if (!in_header) {
            in_header = strcmp(p, "==UserScript==") == 0;
            continue;
        }
        if (strcmp(p, "==/UserScript==") == 0) {
            done = 1;
            break;
        }
        if (*p != '@') continue;
        char *key = p + 1, *value = key;
        while (*value && !isspace((unsigned char) *value)) value++;
        if (*value) *value++ = 0;
        while (isspace((unsigned char) *value)) value++;
        char *colon = strchr(key, ':');
        if (colon && (strncmp(key, "name:", 5) == 0 || strncmp(key, "description:", 12) == 0)) {
            *colon = 0;
            add_item(strcmp(key, "name") == 0 ? &names : &descriptions, colon + 1, value);
            continue;
        }
        if (strcmp(key, "noframes") == 0) { noframes = 1; continue; }
        if (strcmp(key, "resource") == 0) {
            char *res_url = value;
            while (*res_url && !isspace((unsigned char) *res_url)) res_url++;
            if (*res_url) *res_url++ = 0;
            while (isspace((unsigned char) *res_url)) res_url++;
            if (*value && *res_url) add_item(&resources, value, res_url);
            continue;
        }
        for (int i = 0; ARRAY_KEYS[i]; i++) {
            if (strcmp(key, ARRAY_KEYS[i]) == 0 && *value) add_item(&arrays[i], NULL, value);
        }
        for (int i = 0; STRING_KEYS[i][0]; i++) {
            if (strcmp(key, STRING_KEYS[i][0]) != 0) continue;
            for (int f = 0; f < STRING_FIELDS; f++) {
                if (strcmp(STRING_KEYS[i][1], STRING_FIELD_NAMES[f]) == 0 && !strings[f]) strings[f] = strdup(value);
            }
        }
    }
    int ok = done && strings[0] && *strings[0];
    if (ok) {
        sb_puts(out, "{");
        for (int f = 0; f < STRING_FIELDS; f++) {
            if (!strings[f]) continue;
            sb_json_string(out, STRING_FIELD_NAMES[f]);
            sb_puts(out, ":");
            sb_json_string(out, strings[f]);
            sb_puts(out, ",");
        }
        for (int i = 0; ARRAY_KEYS[i]; i++) {
            sb_json_string(out, ARRAY_KEYS[i]);
            sb_puts(out, ":[");
            if (arrays[i].len) sb_append(out, arrays[i].data, arrays[i].len);
            sb_puts(out, "],");
        }
        const char *maps[][2] = {{"localizedNames", names.data}, {"localizedDescriptions", descriptions.data},
                                 {"resources", resources.data}};
        for (int i = 0; i < 3; i++) {
            sb_json_string(out, maps[i][0]);
            sb_puts(out, ":{");
            if (maps[i][1]) sb_puts(out, maps[i][1]);
            sb_puts(out, "},");
        }
        sb_puts(out, "\"noframes\":");
        sb_puts(out, noframes ? "true" : "false");
        if (url) {
            sb_puts(out, ",\"url\":");
            sb_json_string(out, url);
        }
        sb_puts(out, ",\"enabled\":");
        sb_puts(out, enabled ? "true" : "false");
        sb_puts(out, "}");
    }
    for (int i = 0; i < 5; i++) sb_free(&arrays[i]);
    for (int f = 0; f < STRING_FIELDS; f++) free(strings[f]);
    sb_free(&names);
    sb_free(&descriptions);
    sb_free(&resources);
    return ok;
}

JNIEXPORT jstring JNICALL Java_com_torlanex_corelibs_proxy_userscripts_UserscriptParser_makeMetaJson(JNIEnv *env, jobject self, jstring script, jstring url, jboolean enabled) {
    if (script == NULL) return NULL;
    char *text = jstr_dup(env, script);
    char *url_text = jstr_dup(env, url);
    strbuf out = {0};
    jstring result = make_meta(text, url_text, enabled, &out) ? jstr_new(env, out.data) : NULL;
    sb_free(&out);
    free(text);
    free(url_text);
    return result;
}

/* The "version" string of a meta JSON, copied into buf; 0 when absent. */
static int json_version(const char *json, char *buf, size_t size) {
    const char *p = json ? strstr(json, "\"version\"") : NULL;
    if (!p) return 0;
    p += 9;
    while (isspace((unsigned char) *p) || *p == ':') p++;
    if (*p++ != '"') return 0;
    size_t n = 0;
    while (*p && *p != '"' && n + 1 < size) buf[n++] = *p++;
    buf[n] = 0;
    return 1;
}

/* Compares dotted versions part by part, numerically where both parts are numbers. */
static int compare_versions(const char *a, const char *b) {
    while (*a || *b) {
        char *ea, *eb;
        long na = strtol(a, &ea, 10), nb = strtol(b, &eb, 10);
        if (na != nb) return na < nb ? -1 : 1;
        size_t la = strcspn(ea, "."), lb = strcspn(eb, ".");
        int c = strncmp(ea, eb, la < lb ? la : lb);
        if (c == 0 && la != lb) c = la < lb ? -1 : 1;
        if (c) return c;
        a = ea + la; b = eb + lb;
        if (*a == '.') a++;
        if (*b == '.') b++;
    }
    return 0;
}

JNIEXPORT jboolean JNICALL Java_com_torlanex_corelibs_proxy_userscripts_UserscriptParser_isUpdateAvailable(JNIEnv *env, jobject self, jstring installed, jstring available) {
    char *a = jstr_dup(env, installed), *b = jstr_dup(env, available);
    char va[128], vb[128];
    int update = json_version(a, va, sizeof va) && json_version(b, vb, sizeof vb) && compare_versions(va, vb) < 0;
    free(a);
    free(b);
    return update ? JNI_TRUE : JNI_FALSE;
}

/* ---- GmStorage: values per script, in memory ---- */

typedef struct gm_value {
    char *script;
    char *key;
    jbyte *data;
    jsize len;
    struct gm_value *next;
} gm_value;

static gm_value *gm_values;
static pthread_mutex_t gm_lock = PTHREAD_MUTEX_INITIALIZER;

static gm_value **gm_find(const char *script, const char *key) {
    gm_value **p = &gm_values;
    while (*p && !(strcmp((*p)->script, script) == 0 && strcmp((*p)->key, key) == 0)) p = &(*p)->next;
    return p;
}

static void gm_free(gm_value *v) {
    free(v->script);
    free(v->key);
    free(v->data);
    free(v);
}

JNIEXPORT jboolean JNICALL Java_com_torlanex_corelibs_proxy_userscripts_GmStorage_setValue(JNIEnv *env, jclass cls, jstring script, jstring key, jbyteArray value) {
    if (script == NULL || key == NULL || value == NULL) return JNI_FALSE;
    char *s = jstr_dup(env, script), *k = jstr_dup(env, key);
    jsize len = (*env)->GetArrayLength(env, value);
    jbyte *data = malloc(len ? (size_t) len : 1);
    (*env)->GetByteArrayRegion(env, value, 0, len, data);
    pthread_mutex_lock(&gm_lock);
    gm_value **slot = gm_find(s, k);
    if (*slot) {
        free((*slot)->data);
        free(s);
        free(k);
    } else {
        *slot = calloc(1, sizeof **slot);
        (*slot)->script = s;
        (*slot)->key = k;
    }
    (*slot)->data = data;
    (*slot)->len = len;
    pthread_mutex_unlock(&gm_lock);
    return JNI_TRUE;
}

JNIEXPORT jbyteArray JNICALL Java_com_torlanex_corelibs_proxy_userscripts_GmStorage_getValue(JNIEnv *env, jclass cls, jstring script, jstring key) {
    if (script == NULL || key == NULL) return NULL;
    char *s = jstr_dup(env, script), *k = jstr_dup(env, key);
    jbyteArray result = NULL;
    pthread_mutex_lock(&gm_lock);
    gm_value *v = *gm_find(s, k);
    if (v) {
        result = (*env)->NewByteArray(env, v->len);
        (*env)->SetByteArrayRegion(env, result, 0, v->len, v->data);
    }
    pthread_mutex_unlock(&gm_lock);
    free(s);
    free(k);
    return result;
}

JNIEXPORT jboolean JNICALL Java_com_torlanex_corelibs_proxy_userscripts_GmStorage_deleteValue(JNIEnv *env, jclass cls, jstring script, jstring key) {
    if (script == NULL || key == NULL) return JNI_FALSE;
    char *s = jstr_dup(env, script), *k = jstr_dup(env, key);
    pthread_mutex_lock(&gm_lock);
    gm_value **slot = gm_find(s, k), *v = *slot;
    if (v) {
        *slot = v->next;
        gm_free(v);
    }
    pthread_mutex_unlock(&gm_lock);
    free(s);
    free(k);
    return v ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_torlanex_corelibs_proxy_userscripts_GmStorage_deleteValues(JNIEnv *env, jclass cls, jstring script) {
    if (script == NULL) return JNI_FALSE;
    char *s = jstr_dup(env, script);
    int removed = 0;
    pthread_mutex_lock(&gm_lock);
    for (gm_value **p = &gm_values; *p;) {
        if (strcmp((*p)->script, s) == 0) {
            gm_value *v = *p;
            *p = v->next;
            gm_free(v);
            removed = 1;
        } else {
            p = &(*p)->next;
        }
    }
    pthread_mutex_unlock(&gm_lock);
    free(s);
    return removed ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jobjectArray JNICALL Java_com_torlanex_corelibs_proxy_userscripts_GmStorage_getUserscripts0(JNIEnv *env, jclass cls) {
    jclass string = (*env)->FindClass(env, "java/lang/String");
    pthread_mutex_lock(&gm_lock);
    jsize count = 0;
    for (gm_value *v = gm_values; v; v = v->next) {
        gm_value *w = gm_values;
        while (w != v && strcmp(w->script, v->script) != 0) w = w->next;
        if (w == v) count++;
    }
    jobjectArray result = (*env)->NewObjectArray(env, count, string, NULL);
    jsize i = 0;
    for (gm_value *v = gm_values; v; v = v->next) {
        gm_value *w = gm_values;
        while (w != v && strcmp(w->script, v->script) != 0) w = w->next;
        if (w == v) (*env)->SetObjectArrayElement(env, result, i++, jstr_new(env, v->script));
    }
    pthread_mutex_unlock(&gm_lock);
    return result;
}

JNIEXPORT jobjectArray JNICALL Java_com_torlanex_corelibs_proxy_userscripts_GmStorage_getValues0(JNIEnv *env, jclass cls, jstring script) {
    if (script == NULL) return NULL;
    char *s = jstr_dup(env, script);
    jobjectArray result = NULL;
    pthread_mutex_lock(&gm_lock);
    jsize count = 0;
    for (gm_value *v = gm_values; v; v = v->next) count += strcmp(v->script, s) == 0;
    if (count) {
        jobjectArray keys = (*env)->NewObjectArray(env, count, (*env)->FindClass(env, "java/lang/String"), NULL);
        jobjectArray values = (*env)->NewObjectArray(env, count, (*env)->FindClass(env, "[B"), NULL);
        jsize i = 0;
        for (gm_value *v = gm_values; v; v = v->next) {
            if (strcmp(v->script, s) != 0) continue;
            jbyteArray data = (*env)->NewByteArray(env, v->len);
            (*env)->SetByteArrayRegion(env, data, 0, v->len, v->data);
            (*env)->SetObjectArrayElement(env, keys, i, jstr_new(env, v->key));
            (*env)->SetObjectArrayElement(env, values, i++, data);
        }
        result = (*env)->NewObjectArray(env, 2, (*env)->FindClass(env, "java/lang/Object"), NULL);
        (*env)->SetObjectArrayElement(env, result, 0, keys);
        (*env)->SetObjectArrayElement(env, result, 1, values);
    }
    pthread_mutex_unlock(&gm_lock);
    free(s);
    return result;
}
