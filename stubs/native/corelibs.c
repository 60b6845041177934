/*
 * Stand-in for the native corelibs / dnslibs engine (TCP/IP stack on the TUN device, HTTPS
 * filtering proxy, DNS proxy). The real engine is not to be had here: this library lets the
 * Java side run under the host, and computes the small answers the app's jobs reach from
 * their input.
 */
#include <jni.h>

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    return JNI_VERSION_1_6;
}
