/*
 * Stand-in for the native corelibs engine: the $network rule matcher behind
 * com.torlanex.filter.NativeNetworkFilterImpl. Rules name an IP address (optionally with a port)
 * or a host name; "@@" exceptions win over blocking rules unless a blocking rule is $important.
 */
#include "standin.h"

#include <pthread.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>

typedef struct {
    char *text;
    net_target target;
    int whitelist;
    int important;
    int list_id;
} net_rule;

typedef struct {
    pthread_mutex_t lock;
    net_rule *rules;
    size_t count;
    size_t cap;
} net_filter;

JNIEXPORT jlong JNICALL Java_com_torlanex_filter_NativeNetworkFilterImpl_createNativeNetworkFilter(JNIEnv *env, jobject self) {
    net_filter *filter = calloc(1, sizeof *filter);
    pthread_mutex_init(&filter->lock, NULL);
    return (jlong) (intptr_t) filter;
}

JNIEXPORT jboolean JNICALL Java_com_torlanex_filter_NativeNetworkFilterImpl_addRule(JNIEnv *env, jobject self, jlong handle, jstring rule, jint list_id) {
    net_filter *filter = (net_filter *) (intptr_t) handle;
    char *text = jstr_dup(env, rule);
    rule_info info;
    net_rule r;
    if (!rule_parse(text, &info) || !info.network || !net_target_parse(info.pattern, &r.target)) {
        free(text);
        return JNI_FALSE;
    }
    r.text = text;
    r.whitelist = info.whitelist;
    r.important = info.important;
    r.list_id = list_id;
    pthread_mutex_lock(&filter->lock);
    if (filter->count == filter->cap) {
        filter->cap = filter->cap ? filter->cap * 2 : 16;
        filter->rules = realloc(filter->rules, filter->cap * sizeof *filter->rules);
    }
    filter->rules[filter->count++] = r;
    pthread_mutex_unlock(&filter->lock);
    return JNI_TRUE;
}

/* A host rule matches the host itself and its subdomains. */
static int host_matches(const char *rule_host, const char *host) {
    size_t rl = strlen(rule_host), hl = strlen(host);
    if (hl < rl || strcasecmp(host + hl - rl, rule_host) != 0) return 0;
    return hl == rl || host[hl - rl - 1] == '.';
}

static int rule_matches(const net_rule *r, const net_target *ip, const char *hostname) {
    if (r->target.family == 0) {
        return hostname != NULL && host_matches(r->target.host, hostname);
    }
    if (r->target.family != ip->family) return 0;
    if (memcmp(r->target.addr, ip->addr, r->target.family == 4 ? 4 : 16) != 0) return 0;
    return r->target.port < 0 || r->target.port == ip->port;
}

static jobject new_rule(JNIEnv *env, const net_rule *r) {
    jclass cls = (*env)->FindClass(env, "com/torlanex/filter/NativeFilterRule");
    jobject rule = (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "()V"));
    jclass type_cls = (*env)->FindClass(env, "com/torlanex/filter/NativeFilterRule$RuleType");
    jobject type = (*env)->GetStaticObjectField(env, type_cls,
        (*env)->GetStaticFieldID(env, type_cls, r->whitelist ? "BASIC_EXCEPTIONS" : "BASIC_BLOCKING",
                                 "Lcom/torlanex/filter/NativeFilterRule$RuleType;"));
    (*env)->SetObjectField(env, rule, (*env)->GetFieldID(env, cls, "type", "Lcom/torlanex/filter/NativeFilterRule$RuleType;"), type);
    (*env)->SetObjectField(env, rule, (*env)->GetFieldID(env, cls, "ruleText", "Ljava/lang/String;"), jstr_new(env, r->text));
    (*env)->SetIntField(env, rule, (*env)->GetFieldID(env, cls, "filterListId", "I"), r->list_id);
    (*env)->SetBooleanField(env, rule, (*env)->GetFieldID(env, cls, "isWhitelist", "Z"), (jboolean) r->whitelist);
    (*env)->SetBooleanField(env, rule, (*env)->GetFieldID(env, cls, "isConnectionRule", "Z"), JNI_TRUE);
    return rule;
}

JNIEXPORT jobject JNICALL Java_com_torlanex_filter_NativeNetworkFilterImpl_match(JNIEnv *env, jobject self, jlong handle, jstring ip, jstring hostname) {
    net_filter *filter = (net_filter *) (intptr_t) handle;
    char *ip_text = jstr_dup(env, ip);
    char *host = jstr_dup(env, hostname);
    net_target target;
    int ip_ok = net_target_parse(ip_text, &target) && target.family != 0;
    const net_rule *blocking = NULL, *important = NULL, *exception = NULL;
    pthread_mutex_lock(&filter->lock);
    for (size_t i = 0; i < filter->count; i++) {
        const net_rule *r = &filter->rules[i];
        if (r->target.family != 0 && !ip_ok) continue;
        if (!rule_matches(r, &target, host)) continue;
        if (r->whitelist) { if (!exception) exception = r; }
        else if (r->important) { if (!important) important = r; }
        else if (!blocking) blocking = r;
    }
    const net_rule *best = important ? important : exception ? exception : blocking;
    jobject result = best ? new_rule(env, best) : NULL;
    pthread_mutex_unlock(&filter->lock);
    free(ip_text);
    free(host);
    return result;
}

JNIEXPORT void JNICALL Java_com_torlanex_filter_NativeNetworkFilterImpl_free(JNIEnv *env, jclass cls, jlong handle) {
    net_filter *filter = (net_filter *) (intptr_t) handle;
    if (filter == NULL) return;
    for (size_t i = 0; i < filter->count; i++) free(filter->rules[i].text);
    free(filter->rules);
    pthread_mutex_destroy(&filter->lock);
    free(filter);
}
