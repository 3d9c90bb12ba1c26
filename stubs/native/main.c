/*
 * Stand-in for the native game (libmain.so), which is not rebuilt here. It holds only the entry
 * point that MainActivity calls, and prints the base folder that it is handed.
 */
#include <jni.h>
#include <stdio.h>

JNIEXPORT void JNICALL
Java_com_velrolio_thousandarms_MainActivity_nativeSetBaseDir(JNIEnv *env, jclass cls, jstring dir)
{
    const char *path = (*env)->GetStringUTFChars(env, dir, NULL);
    printf("native: base dir %s\n", path);
    fflush(stdout);
    (*env)->ReleaseStringUTFChars(env, dir, path);
}
