/*
 * Stand-in for the device's native noise library NetVox: the program calls only configure,
 * which has no settings to make here.
 */
#include <jni.h>

JNIEXPORT jint JNICALL Java_com_motorola_wsm_LibNetVox_configure(JNIEnv *env, jclass cls)
{
	return 0;
}
