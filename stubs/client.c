/*
 * Stand-in for the app maker's native IM library "Client" (libClient.so, loaded by
 * com.calvivio.zndx.jni). Each native of jni.java that the app calls hands on to
 * standin.ImServer, the stand-in of the IM server, found through the class loader of the jni
 * object, so the callbacks reach the classes of that loader (Robolectric loads the app in its own).
 */
#include <jni.h>

static jclass server(JNIEnv *env, jobject thiz)
{
	jclass cls = (*env)->GetObjectClass(env, thiz);
	jmethodID getLoader = (*env)->GetMethodID(env, (*env)->FindClass(env, "java/lang/Class"),
			"getClassLoader", "()Ljava/lang/ClassLoader;");
	jobject loader = (*env)->CallObjectMethod(env, cls, getLoader);
	jmethodID loadClass = (*env)->GetMethodID(env, (*env)->FindClass(env, "java/lang/ClassLoader"),
			"loadClass", "(Ljava/lang/String;)Ljava/lang/Class;");
	return (jclass) (*env)->CallObjectMethod(env, loader, loadClass,
			(*env)->NewStringUTF(env, "standin.ImServer"));
}

static jmethodID method(JNIEnv *env, jclass c, const char *name, const char *sig)
{
	return (*env)->GetStaticMethodID(env, c, name, sig);
}

JNIEXPORT jint JNICALL Java_com_calvivio_zndx_jni_YourInit(JNIEnv *env, jobject thiz, jstring host,
		jint port, jint queues, jint connects, jint conTimeOut, jint monitorTimeOut, jint sendNum,
		jint sendInterval, jint sendTimeOut, jstring imei, jstring phone, jstring email,
		jstring version, jint channel, jstring model, jstring srn, jstring cmp, jstring prc)
{
	jclass c = server(env, thiz);
	return (*env)->CallStaticIntMethod(env, c, method(env, c, "open",
			"(Ljava/lang/String;ILjava/lang/String;Ljava/lang/String;)I"), host, port, imei, phone);
}

JNIEXPORT void JNICALL Java_com_calvivio_zndx_jni_MySend(JNIEnv *env, jobject thiz, jstring packet, jint flag)
{
	jclass c = server(env, thiz);
	(*env)->CallStaticVoidMethod(env, c, method(env, c, "send", "(Ljava/lang/String;I)V"), packet, flag);
}

JNIEXPORT void JNICALL Java_com_calvivio_zndx_jni_HeartPoint(JNIEnv *env, jobject thiz, jint time)
{
	jclass c = server(env, thiz);
	(*env)->CallStaticVoidMethod(env, c, method(env, c, "heartPoint", "(I)V"), time);
}

JNIEXPORT void JNICALL Java_com_calvivio_zndx_jni_SetNetWork(JNIEnv *env, jobject thiz, jint state)
{
	jclass c = server(env, thiz);
	(*env)->CallStaticVoidMethod(env, c, method(env, c, "setNetWork", "(I)V"), state);
}
