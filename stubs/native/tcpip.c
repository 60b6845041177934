/*
 * Stand-in for the native corelibs engine: the user-space TCP/IP stack behind
 * com.torlanex.corelibs.tcpip.NativeTcpIpStackImpl. No packets are read from the TUN device; the
 * event loop only waits until the stack is stopped or closed.
 */
#include "standin.h"

#include <pthread.h>
#include <stdlib.h>

typedef struct {
    pthread_mutex_t lock;
    pthread_cond_t cond;
    int stopped;
    int tun_fd;
    int mtu;
} tcpip_stack;

JNIEXPORT jlong JNICALL Java_com_torlanex_corelibs_tcpip_NativeTcpIpStackImpl_create0(JNIEnv *env, jobject self, jobject tun, jint mtu, jstring tcpdump) {
    jint tun_fd = tun ? (*env)->GetIntField(env, tun, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, tun), "fd", "I")) : -1;
    if (tun_fd < 0 || mtu <= 0) return 0;
    tcpip_stack *stack = calloc(1, sizeof *stack);
    pthread_mutex_init(&stack->lock, NULL);
    pthread_cond_init(&stack->cond, NULL);
    stack->tun_fd = tun_fd;
    stack->mtu = mtu;
    return (jlong) (intptr_t) stack;
}

JNIEXPORT void JNICALL Java_com_torlanex_corelibs_tcpip_NativeTcpIpStackImpl_run0(JNIEnv *env, jobject self, jlong handle) {
    tcpip_stack *stack = (tcpip_stack *) (intptr_t) handle;
    pthread_mutex_lock(&stack->lock);
    while (!stack->stopped) pthread_cond_wait(&stack->cond, &stack->lock);
    pthread_mutex_unlock(&stack->lock);
}

JNIEXPORT void JNICALL Java_com_torlanex_corelibs_tcpip_NativeTcpIpStackImpl_stop0(JNIEnv *env, jobject self, jlong handle) {
    tcpip_stack *stack = (tcpip_stack *) (intptr_t) handle;
    pthread_mutex_lock(&stack->lock);
    stack->stopped = 1;
    pthread_cond_broadcast(&stack->cond);
    pthread_mutex_unlock(&stack->lock);
}

JNIEXPORT void JNICALL Java_com_torlanex_corelibs_tcpip_NativeTcpIpStackImpl_free0(JNIEnv *env, jclass cls, jlong handle) {
    tcpip_stack *stack = (tcpip_stack *) (intptr_t) handle;
    pthread_cond_destroy(&stack->cond);
    pthread_mutex_destroy(&stack->lock);
    free(stack);
}
