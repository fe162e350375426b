/*
 * Keys of the SDK, handed to SecurityUtil as hex text (MD5Util.hexStringToByte turns them back).
 * getA: the key of the local storage cipher (CipherUtil).
 * getB: the signature digest expected of the companion app com.zaltatro.android.
 */
#include <jni.h>

JNIEXPORT jstring JNICALL
Java_com_zaltatro_sdk_internal_utils_SecurityUtil_getA(JNIEnv *env, jclass clazz)
{
    return (*env)->NewStringUTF(env, "5a73377051326b4c6d39586334566231");
}

JNIEXPORT jstring JNICALL
Java_com_zaltatro_sdk_internal_utils_SecurityUtil_getB(JNIEnv *env, jclass clazz)
{
    return (*env)->NewStringUTF(env,
            "6264383466333062383661376232643135313264333530346633383236613236");
}
