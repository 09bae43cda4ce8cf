/*
 * Stand-in, not the vendor's code: the JVM side of the Bluetooth reader driver
 * (libbtreaderifd-jni.so). With no reader connected, its card is absent.
 */
#include <openssl/crypto.h>

#include "bridge.h"
#include "jvmside.h"

static int handle(JNIEnv *env, uint8_t op, uint32_t arg, const uint8_t *in, uint32_t inLength,
	uint8_t *out, uint32_t *outLength)
{
	(void)env;
	(void)arg;
	(void)in;
	(void)inLength;
	(void)out;
	*outLength = 0;
	return op == BRIDGE_POWER || op == BRIDGE_DESCRIPTION ? 0 : -1;
}

static struct jvmside side = {"bt", handle, NULL, .lock = PTHREAD_MUTEX_INITIALIZER};

JNIEXPORT void JNICALL Java_com_galrinex_android_pcsc_ifdh_bt_BtIFDHandlerInitialization_nativeInitialize(
	JNIEnv *env, jobject self, jobject context)
{
	(void)self;
	jvmside_initialize(&side, env, context);
}

JNIEXPORT jboolean JNICALL Java_com_galrinex_android_pcsc_ifdh_bt_BtIFDHandlerInitialization_nativeCreateReaderConfigurationFile(
	JNIEnv *env, jobject self)
{
	(void)env;
	(void)self;
	return jvmside_write_configuration(&side, "galriNex Bluetooth Smartcard Reader") ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_galrinex_android_pcsc_ifdh_bt_BtIFDHandlerInitialization_nativeIsRunning(
	JNIEnv *env, jobject self)
{
	(void)env;
	(void)self;
	return side.opened ? JNI_TRUE : JNI_FALSE;
}

/* The version text of Debian's OpenSSL, such as "OpenSSL 3.0.17 1 Jul 2025". */
JNIEXPORT jstring JNICALL Java_com_galrinex_android_pcsc_ifdh_bt_IPCInterfaceBtStatus_nativeOpenSslVersion(
	JNIEnv *env, jclass clazz)
{
	(void)clazz;
	return (*env)->NewStringUTF(env, OpenSSL_version(OPENSSL_VERSION));
}
