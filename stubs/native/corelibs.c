/*
 * Stand-in for the native corelibs / dnslibs engine (TCP/IP stack on the TUN device, HTTPS
 * filtering proxy, DNS proxy). The real engine is not to be had here: this library lets the
 * Java side run under the host, and computes the small answers the app's jobs reach from
 * their input. This file: shared helpers, rule checks (ProxyUtils.isRuleValid, RuleTypes),
 * CoreLibs versions, the rest of ProxyUtils and the ProxyServer natives (no proxy is run).
 */
#include "standin.h"

#include <arpa/inet.h>
#include <ctype.h>
#include <sys/socket.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    return JNI_VERSION_1_6;
}

/* ---- helpers ---- */

void sb_append(strbuf *sb, const char *data, size_t len) {
    if (sb->len + len + 1 > sb->cap) {
        size_t cap = sb->cap ? sb->cap : 256;
        while (cap < sb->len + len + 1) cap *= 2;
        sb->data = realloc(sb->data, cap);
        sb->cap = cap;
    }
    memcpy(sb->data + sb->len, data, len);
    sb->len += len;
    sb->data[sb->len] = 0;
}

void sb_puts(strbuf *sb, const char *text) {
    sb_append(sb, text, strlen(text));
}

void sb_json_string(strbuf *sb, const char *text) {
    sb_puts(sb, "\"");
    for (const unsigned char *p = (const unsigned char *) text; *p; p++) {
        char esc[8];
        if (*p == '"' || *p == '\\') {
            esc[0] = '\\'; esc[1] = (char) *p; esc[2] = 0;
            sb_puts(sb, esc);
        } else if (*p < 0x20) {
            snprintf(esc, sizeof esc, "\\u%04x", *p);
            sb_puts(sb, esc);
        } else {
            sb_append(sb, (const char *) p, 1);
        }
    }
    sb_puts(sb, "\"");
}

void sb_free(strbuf *sb) {
    free(sb->data);
    sb->data = NULL;
    sb->len = sb->cap = 0;
}

char *jstr_dup(JNIEnv *env, jstring s) {
    if (s == NULL) return NULL;
    const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
    char *copy = strdup(chars);
    (*env)->ReleaseStringUTFChars(env, s, chars);
    return copy;
}

jstring jstr_new(JNIEnv *env, const char *text) {
    return text ? (*env)->NewStringUTF(env, text) : NULL;
}

/* ---- rules ---- */

static const char *KNOWN_OPTIONS[] = {
    "1p", "3p", "all", "app", "badfilter", "content", "cookie", "csp", "css", "denyallow", "doc",
    "document", "domain", "ehide", "elemhide", "empty", "extension", "first-party", "font",
    "frame", "generichide", "genericblock", "ghide", "image", "important", "jsinject",
    "match-case", "media", "mp4", "network", "object", "other", "ping", "popup", "redirect",
    "redirect-rule", "removeheader", "removeparam", "replace", "script", "shide", "specifichide",
    "stealth", "stylesheet", "subdocument", "third-party", "urlblock", "websocket",
    "xhr", "xmlhttprequest", NULL
};

int is_comment_line(const char *line) {
    if (line[0] == '!') return 1;
    return line[0] == '#' && strchr("#@$%?", line[1] ? line[1] : ' ') == NULL;
}

/* "a.com,~b.org" (may be empty when allow_empty). */
static int valid_domains(const char *text, size_t len, char sep, int allow_empty) {
    if (len == 0) return allow_empty;
    size_t item = 0;
    for (size_t i = 0; i <= len; i++) {
        if (i == len || text[i] == sep) {
            if (item == 0) return 0;
            item = 0;
            continue;
        }
        char c = text[i];
        if (c == '~' && item == 0) continue;
        if (!isalnum((unsigned char) c) && !strchr(".-_*", c) && !((unsigned char) c & 0x80)) return 0;
        item++;
    }
    return 1;
}

int net_target_parse(const char *text, net_target *t) {
    char buf[300];
    size_t n = strlen(text);
    if (n == 0 || n >= sizeof buf) return 0;
    strcpy(buf, text);
    memset(t, 0, sizeof *t);
    t->port = -1;
    char *host = buf, *port = NULL;
    if (buf[0] == '[') {
        char *close = strchr(buf, ']');
        if (!close) return 0;
        *close = 0;
        host = buf + 1;
        if (close[1] == ':') port = close + 2;
        else if (close[1]) return 0;
    } else {
        char *colon = strchr(buf, ':');
        if (colon && strchr(colon + 1, ':') == NULL) {
            *colon = 0;
            port = colon + 1;
        }
    }
    if (port) {
        char *end;
        long p = strtol(port, &end, 10);
        if (*port == 0 || *end || p < 0 || p > 65535) return 0;
        t->port = (int) p;
    }
    if (inet_pton(AF_INET, host, t->addr) == 1) {
        t->family = 4;
    } else if (inet_pton(AF_INET6, host, t->addr) == 1) {
        t->family = 6;
    } else {
        if (!*host || strlen(host) >= sizeof t->host || !valid_domains(host, strlen(host), 0, 0)
            || strchr(host, '~') || strchr(host, '*')) {
            return 0;
        }
        for (size_t i = 0; host[i]; i++) t->host[i] = (char) tolower((unsigned char) host[i]);
    }
    return 1;
}

/* Checks the options of a basic rule ("a,b=c,~d"); commas escaped with '\' do not split. */
static int parse_options(const char *opts, rule_info *info) {
    if (!*opts) return 0;
    const char *start = opts;
    for (const char *p = opts;; p++) {
        if (*p && !(*p == ',' && p > opts && p[-1] != '\\')) continue;
        const char *name = start;
        size_t len = (size_t) (p - start);
        if (len > 0 && *name == '~') { name++; len--; }
        const char *eq = memchr(name, '=', len);
        size_t name_len = eq ? (size_t) (eq - name) : len;
        int known = 0;
        for (int i = 0; KNOWN_OPTIONS[i]; i++) {
            if (strlen(KNOWN_OPTIONS[i]) == name_len && strncmp(KNOWN_OPTIONS[i], name, name_len) == 0) {
                known = 1;
                break;
            }
        }
        if (!known) return 0;
        if (name_len == 7 && strncmp(name, "network", 7) == 0) info->network = 1;
        if (name_len == 9 && strncmp(name, "important", 9) == 0) info->important = 1;
        if (eq && eq + 1 == p) return 0;
        if ((name_len == 6 && strncmp(name, "domain", 6) == 0) || (name_len == 3 && strncmp(name, "app", 3) == 0)) {
            if (!eq || !valid_domains(eq + 1, (size_t) (p - eq - 1), '|', 0)) return 0;
        }
        if (!*p) break;
        start = p + 1;
    }
    return 1;
}

static const struct { const char *marker; enum rule_type type; } COSMETIC[] = {
    {"#@%#", RT_SCRIPT}, {"#%#", RT_SCRIPT}, {"#@$#", RT_CSS_INJECTION}, {"#$#", RT_CSS_INJECTION},
    {"#@?#", RT_ELEMENT_HIDING}, {"#?#", RT_ELEMENT_HIDING}, {"#@#", RT_ELEMENT_HIDING},
    {"##", RT_ELEMENT_HIDING}, {"$@$", RT_CONTENT}, {"$$", RT_CONTENT}, {NULL, RT_INVALID}
};

int rule_parse(const char *raw, rule_info *info) {
    memset(info, 0, sizeof *info);
    while (isspace((unsigned char) *raw)) raw++;
    size_t len = strlen(raw);
    while (len > 0 && isspace((unsigned char) raw[len - 1])) len--;
    if (len == 0 || len >= 4096) return 0;
    char text[4096];
    memcpy(text, raw, len);
    text[len] = 0;
    if (is_comment_line(text)) return 0;

    /* Cosmetic and HTML rules: the earliest marker wins, the longest at one position. */
    const char *best = NULL;
    int best_i = -1;
    for (int i = 0; COSMETIC[i].marker; i++) {
        const char *at = strstr(text, COSMETIC[i].marker);
        if (at && (!best || at < best)) { best = at; best_i = i; }
    }
    if (best) {
        const char *body = best + strlen(COSMETIC[best_i].marker);
        while (isspace((unsigned char) *body)) body++;
        if (!*body || !valid_domains(text, (size_t) (best - text), ',', 1)) return 0;
        info->type = COSMETIC[best_i].type;
        if (info->type == RT_ELEMENT_HIDING && strncmp(body, "+js(", 4) == 0) info->type = RT_SCRIPT;
        if (info->type == RT_CSS_INJECTION && (!strchr(body, '{') || !strchr(body, '}'))) {
            info->type = RT_INVALID;
            return 0;
        }
        info->whitelist = strchr(COSMETIC[best_i].marker, '@') != NULL;
        return 1;
    }

    /* Basic rules: [@@]pattern[$options]. */
    char *rest = text;
    if (strncmp(rest, "@@", 2) == 0) { info->whitelist = 1; rest += 2; }
    char *search = rest;
    if (rest[0] == '/') {
        char *close = strrchr(rest + 1, '/');
        if (close) search = close;
    }
    char *dollar = strrchr(search, '$');
    if (dollar) {
        *dollar = 0;
        if (!parse_options(dollar + 1, info)) return 0;
    }
    if (!*rest && !dollar) return 0;
    if (rest[0] != '/' && strpbrk(rest, " \t")) return 0;
    if (info->network) {
        /* A $network rule names an address or host: ||, | and a trailing ^ are allowed. */
        char target[512];
        const char *p = rest;
        if (strncmp(p, "||", 2) == 0) p += 2; else if (*p == '|') p++;
        snprintf(target, sizeof target, "%s", p);
        size_t n = strlen(target);
        if (n > 0 && (target[n - 1] == '^' || target[n - 1] == '|')) target[n - 1] = 0;
        net_target t;
        if (!net_target_parse(target, &t)) return 0;
        snprintf(info->pattern, sizeof info->pattern, "%s", target);
    } else {
        snprintf(info->pattern, sizeof info->pattern, "%s", rest);
    }
    info->type = info->whitelist ? RT_BASIC_EXCEPTIONS : RT_BASIC_BLOCKING;
    return 1;
}

static jstring utf(JNIEnv *env, const char *s) { return (*env)->NewStringUTF(env, s); }

JNIEXPORT jboolean JNICALL Java_com_torlanex_corelibs_proxy_ProxyUtils_isRuleValid(JNIEnv *env, jclass cls, jstring rule) {
    if (rule == NULL) return JNI_FALSE;
    char *text = jstr_dup(env, rule);
    rule_info info;
    int valid = rule_parse(text, &info);
    free(text);
    return valid ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_torlanex_corelibs_proxy_RuleTypes_isConnectionRule(JNIEnv *env, jclass cls, jstring rule) {
    if (rule == NULL) return JNI_FALSE;
    char *text = jstr_dup(env, rule);
    rule_info info;
    int valid = rule_parse(text, &info);
    free(text);
    return valid && info.network ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jobject JNICALL Java_com_torlanex_corelibs_proxy_RuleTypes_getRuleType(JNIEnv *env, jclass cls, jstring rule) {
    static const char *NAMES[] = {"INVALID_RULE", "BASIC_BLOCKING", "BASIC_EXCEPTIONS", "ELEMENT_HIDING",
                                  "CSS_INJECTION", "SCRIPT", "CONTENT"};
    rule_info info;
    info.type = RT_INVALID;
    if (rule != NULL) {
        char *text = jstr_dup(env, rule);
        rule_parse(text, &info);
        free(text);
    }
    jclass type = (*env)->FindClass(env, "com/torlanex/filter/NativeFilterRule$RuleType");
    jfieldID field = (*env)->GetStaticFieldID(env, type, NAMES[info.type], "Lcom/torlanex/filter/NativeFilterRule$RuleType;");
    return (*env)->GetStaticObjectField(env, type, field);
}

/* ---- CoreLibs ---- */

JNIEXPORT jobject JNICALL Java_com_torlanex_corelibs_CoreLibs_getCoreLibsVersions(JNIEnv *env, jclass cls) {
    static const char *FIELDS[][2] = {
        {"core", "1.0.0-standin"}, {"contentScript", "1.0.0-standin"}, {"stealthScript", "1.0.0-standin"},
        {"userScriptWrapper", "1.0.0-standin"}, {"scriptletsLibrary", "1.0.0-standin"}
    };
    jclass versions = (*env)->FindClass(env, "com/torlanex/corelibs/CoreLibs$Versions");
    jobject result = (*env)->AllocObject(env, versions);
    for (int i = 0; i < 5; i++) {
        jfieldID f = (*env)->GetFieldID(env, versions, FIELDS[i][0], "Ljava/lang/String;");
        (*env)->SetObjectField(env, result, f, utf(env, FIELDS[i][1]));
    }
    return result;
}

/* ---- ProxyUtils: no certificates, proxy or socket table in the stand-in ---- */

JNIEXPORT jobjectArray JNICALL Java_com_torlanex_corelibs_proxy_ProxyUtils_certKeyPairFromPEM(JNIEnv *env, jclass cls, jstring pem) {
    return NULL;
}

JNIEXPORT jstring JNICALL Java_com_torlanex_corelibs_proxy_ProxyUtils_certKeyPairToPEM(JNIEnv *env, jclass cls, jobjectArray pair) {
    return NULL;
}

JNIEXPORT void JNICALL Java_com_torlanex_corelibs_proxy_ProxyUtils_flushReachabilityCache(JNIEnv *env, jclass cls) {
}

JNIEXPORT jobjectArray JNICALL Java_com_torlanex_corelibs_proxy_ProxyUtils_generateCACertKeyPair(JNIEnv *env, jclass cls, jstring subject) {
    return NULL;
}

JNIEXPORT jint JNICALL Java_com_torlanex_corelibs_proxy_ProxyUtils_getConnectionUIDBySourceAddress0(JNIEnv *env, jclass cls, jbyteArray addr, jint port) {
    return -1;
}

JNIEXPORT jobject JNICALL Java_com_torlanex_corelibs_proxy_ProxyUtils_getDefaultFilteringSettings(JNIEnv *env, jclass cls) {
    jclass settings = (*env)->FindClass(env, "com/torlanex/corelibs/proxy/DefaultFilteringSettings");
    jmethodID ctor = (*env)->GetMethodID(env, settings, "<init>",
        "(Ljava/lang/String;IILjava/lang/String;Ljava/lang/String;IILjava/lang/String;Ljava/lang/String;)V");
    return (*env)->NewObject(env, settings, ctor, utf(env, "127.0.0.1"), 4320, 180,
                             utf(env, "local.torlanex.org"), utf(env, "local.torlanex.com"), 3600, 300,
                             utf(env, "sb.torlanex.org"), utf(env, "sb2.torlanex.org"));
}

JNIEXPORT jobjectArray JNICALL Java_com_torlanex_corelibs_proxy_ProxyUtils_getSocketLocalAddress0(JNIEnv *env, jclass cls, jint fd) {
    struct sockaddr_storage ss;
    socklen_t len = sizeof ss;
    if (getsockname(fd, (struct sockaddr *) &ss, &len) != 0) return NULL;
    jbyteArray addr;
    jint port;
    if (ss.ss_family == AF_INET) {
        struct sockaddr_in *in = (struct sockaddr_in *) &ss;
        addr = (*env)->NewByteArray(env, 4);
        (*env)->SetByteArrayRegion(env, addr, 0, 4, (const jbyte *) &in->sin_addr);
        port = ntohs(in->sin_port);
    } else if (ss.ss_family == AF_INET6) {
        struct sockaddr_in6 *in6 = (struct sockaddr_in6 *) &ss;
        addr = (*env)->NewByteArray(env, 16);
        (*env)->SetByteArrayRegion(env, addr, 0, 16, (const jbyte *) &in6->sin6_addr);
        port = ntohs(in6->sin6_port);
    } else {
        return NULL;
    }
    jintArray ports = (*env)->NewIntArray(env, 1);
    (*env)->SetIntArrayRegion(env, ports, 0, 1, &port);
    jobjectArray result = (*env)->NewObjectArray(env, 2, (*env)->FindClass(env, "java/lang/Object"), NULL);
    (*env)->SetObjectArrayElement(env, result, 0, addr);
    (*env)->SetObjectArrayElement(env, result, 1, ports);
    return result;
}

JNIEXPORT jboolean JNICALL Java_com_torlanex_corelibs_proxy_ProxyUtils_setDnsServers(JNIEnv *env, jclass cls, jobjectArray addresses) {
    return addresses != NULL ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_torlanex_corelibs_proxy_ProxyUtils_setHtmlElementInHtmlElementRemovedEvent(JNIEnv *env, jclass cls, jboolean set) {
}

/* No proxy can be reached from the stand-in: the TCP test fails. */
JNIEXPORT jint JNICALL Java_com_torlanex_corelibs_proxy_ProxyUtils_testProxy0(JNIEnv *env, jclass cls, jobject config, jint timeout, jobject protector, jobjectArray roots) {
    return 1;
}

/* Without a crypto library only the PEM framing is checked. */
JNIEXPORT jint JNICALL Java_com_torlanex_corelibs_proxy_ProxyUtils_validateCertKeyPair0(JNIEnv *env, jclass cls, jbyteArray cert, jbyteArray key) {
    if (cert == NULL || (*env)->GetArrayLength(env, cert) < 27) return 1;
    if (key == NULL || (*env)->GetArrayLength(env, key) < 27) return 2;
    return 0;
}

/* ---- ProxyServer: an instance records its API port; no proxy is started ---- */

typedef struct { int api_port; } proxy_server;

JNIEXPORT jlong JNICALL Java_com_torlanex_corelibs_proxy_ProxyServer_init0(JNIEnv *env, jobject self, jint api_port, jobject config, jobjectArray filters, jobjectArray ca) {
    proxy_server *server = calloc(1, sizeof *server);
    server->api_port = api_port;
    return (jlong) (intptr_t) server;
}

JNIEXPORT jint JNICALL Java_com_torlanex_corelibs_proxy_ProxyServer_start(JNIEnv *env, jobject self, jlong ptr) {
    return 0;
}

JNIEXPORT void JNICALL Java_com_torlanex_corelibs_proxy_ProxyServer_prepareForReconfig(JNIEnv *env, jobject self, jlong ptr) {
}

JNIEXPORT void JNICALL Java_com_torlanex_corelibs_proxy_ProxyServer_reconfigFiltering(JNIEnv *env, jobject self, jlong ptr, jobject config, jobjectArray filters, jobjectArray ca) {
}

JNIEXPORT void JNICALL Java_com_torlanex_corelibs_proxy_ProxyServer_close(JNIEnv *env, jobject self, jlong ptr) {
    free((proxy_server *) (intptr_t) ptr);
}

JNIEXPORT void JNICALL Java_com_torlanex_corelibs_proxy_ProxyServer_completeOnNewConnectionWithInfo(JNIEnv *env, jclass cls, jlong ptr, jboolean allowed, jint sock, jbyteArray addr, jint port, jbyteArray orig, jint orig_port, jint uid, jstring app, jint action, jboolean direct) {
}

JNIEXPORT jintArray JNICALL Java_com_torlanex_corelibs_proxy_ProxyServer_getRuntimeProperties(JNIEnv *env, jobject self, jlong ptr) {
    jint props[2] = {0, ((proxy_server *) (intptr_t) ptr)->api_port};
    jintArray result = (*env)->NewIntArray(env, 2);
    (*env)->SetIntArrayRegion(env, result, 0, 2, props);
    return result;
}
