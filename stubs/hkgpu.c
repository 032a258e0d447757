/* Stand-in for hkgpu, the game's renderer, which is not rebuilt here. It keeps a global reference
 * to the Surface that HKAux hands it, drops it on clear, and prints one line a call to stderr. */
#include <jni.h>
#include <stdio.h>

static jobject surface;

JNIEXPORT void JNICALL Java_com_lanletec_hkaux_HKAux_nativeSetSurface(JNIEnv *env, jclass cls, jobject s) {
    if (surface) (*env)->DeleteGlobalRef(env, surface);
    surface = s ? (*env)->NewGlobalRef(env, s) : NULL;
    fprintf(stderr, "hkgpu: nativeSetSurface %s\n", s ? "surface kept" : "null surface");
}

JNIEXPORT void JNICALL Java_com_lanletec_hkaux_HKAux_nativeClearSurface(JNIEnv *env, jclass cls) {
    if (surface) (*env)->DeleteGlobalRef(env, surface);
    surface = NULL;
    fprintf(stderr, "hkgpu: nativeClearSurface\n");
}
