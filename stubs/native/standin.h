/*
 * Stand-in for the native corelibs / dnslibs engine: shared declarations of the stand-in's C
 * files (see corelibs.c).
 */
#ifndef STANDIN_H
#define STANDIN_H

#include <jni.h>
#include <stddef.h>
#include <stdint.h>

/* A growable byte buffer. */
typedef struct {
    char *data;
    size_t len;
    size_t cap;
} strbuf;

void sb_append(strbuf *sb, const char *data, size_t len);
void sb_puts(strbuf *sb, const char *text);
/* Appends text as a JSON string literal, quotes included. */
void sb_json_string(strbuf *sb, const char *text);
void sb_free(strbuf *sb);

/* A Java string copied into malloc'ed UTF-8 (NULL for a null string). */
char *jstr_dup(JNIEnv *env, jstring s);
jstring jstr_new(JNIEnv *env, const char *text);

/* NativeFilterRule.RuleType constants, in declaration order. */
enum rule_type {
    RT_INVALID, RT_BASIC_BLOCKING, RT_BASIC_EXCEPTIONS, RT_ELEMENT_HIDING, RT_CSS_INJECTION,
    RT_SCRIPT, RT_CONTENT
};

/* What rule_parse finds in one rule line. */
typedef struct {
    enum rule_type type;
    int whitelist;
    int network;   /* has the $network option */
    int important; /* has the $important option */
    char pattern[512]; /* URL pattern of a basic rule, "@@" removed */
} rule_info;

/* Classifies and checks one rule; returns 1 for a valid rule, else 0 (type RT_INVALID). */
int rule_parse(const char *text, rule_info *info);

/* Target of a $network rule: an IP address or a host name, and a port (-1 for any). */
typedef struct {
    int family; /* 4, 6, or 0 for a host name */
    unsigned char addr[16];
    char host[256];
    int port;
} net_target;

/* Parses "1.2.3.4", "1.2.3.4:443", "[::1]:443", "::1" or "host.name" (port allowed); 1 if valid. */
int net_target_parse(const char *text, net_target *target);

/* True for a comment line of a filter list. */
int is_comment_line(const char *line);

#endif
