/*
 * Stand-in, not the vendor's code: the JVM side of the Bluetooth reader driver
 * (libbtreaderifd-jni.so). It talks CCID to the connected reader through
 * NativeAccessToJavaBluetooth.send and receive; with no reader connected, its card is absent.
 */
#include <PCSC/ifdhandler.h>
#include <openssl/crypto.h>
#include <stdio.h>
#include <string.h>

#include "bridge.h"
#include "jvmside.h"

/* This driver's version, 1.0.0. */
#define DRIVER_VERSION 0x010000

static jclass btClass;
static jmethodID getInstance, sendMethod, receiveMethod;
static pthread_mutex_t reader_lock = PTHREAD_MUTEX_INITIALIZER;
static int readerVersion, protocol, sequence;
/* Set by the notifications without the lock: they come in under Java's lock of NativeAccessToJavaBluetooth, which send and receive take. */
static volatile int connected, secured;
static char address[32];

static int handle(JNIEnv *env, uint8_t op, uint32_t arg, const uint8_t *in, uint32_t inLength,
	uint8_t *out, uint32_t *outLength);

static struct jvmside side = {"bt", handle, NULL, .lock = PTHREAD_MUTEX_INITIALIZER};

/* An answer's bStatus without its error bits. */
#define CCID_OK(status) ((status) >= 0 && ((status) & 0xC0) == 0)

/*
 * Sends one PC_to_RDR message and receives its RDR_to_PC answer's payload into out.
 * Returns the answer's bStatus, or -1 when the exchange failed.
 */
static int ccid(JNIEnv *env, uint8_t type, uint8_t parameter, const uint8_t *payload, uint32_t length,
	uint8_t *out, uint32_t *outLength)
{
	uint8_t header[10] = {type, length, length >> 8, length >> 16, length >> 24, 0, sequence++, parameter, 0, 0};
	jobject bt = (*env)->CallStaticObjectMethod(env, btClass, getInstance);
	jbyteArray message = (*env)->NewByteArray(env, 10 + length);
	int status = -1;

	(*env)->SetByteArrayRegion(env, message, 0, 10, (const jbyte *)header);
	(*env)->SetByteArrayRegion(env, message, 10, length, (const jbyte *)payload);
	if ((*env)->CallBooleanMethod(env, bt, sendMethod, message)) {
		jbyteArray answer = (*env)->CallObjectMethod(env, bt, receiveMethod, 10);
		if (answer != NULL) {
			(*env)->GetByteArrayRegion(env, answer, 0, 10, (jbyte *)header);
			uint32_t count = header[1] | header[2] << 8 | header[3] << 16 | (uint32_t)header[4] << 24;
			jbyteArray data = count > 0 && count <= BRIDGE_MAX ? (*env)->CallObjectMethod(env, bt, receiveMethod, (jint)count) : NULL;
			if (count == 0 || data != NULL) {
				if (data != NULL && count <= *outLength)
					(*env)->GetByteArrayRegion(env, data, 0, count, (jbyte *)out);
				*outLength = count <= *outLength ? count : 0;
				status = header[7];
			}
			(*env)->DeleteLocalRef(env, data);
			(*env)->DeleteLocalRef(env, answer);
		}
	}
	(*env)->DeleteLocalRef(env, message);
	(*env)->DeleteLocalRef(env, bt);
	return status;
}

/* Powers the card up: its ATR, or a length of 0. The protocol is the ATR's first offered one. */
static uint32_t power_up(JNIEnv *env, uint8_t *atr)
{
	uint32_t length = 64;
	if (!CCID_OK(ccid(env, 0x62, 0, NULL, 0, atr, &length)) || length < 2)
		return 0;
	protocol = (atr[1] & 0x80) && length > 2 + __builtin_popcount(atr[1] & 0x70) ? atr[2 + __builtin_popcount(atr[1] & 0x70)] & 0x0F : 0;
	return length;
}

static int handle(JNIEnv *env, uint8_t op, uint32_t arg, const uint8_t *in, uint32_t inLength,
	uint8_t *out, uint32_t *outLength)
{
	int rc = 0;
	const char *text[] = {"", "galriNex 3000MP", "Example Reader Vendor", address};

	pthread_mutex_lock(&reader_lock);
	if (op == BRIDGE_DESCRIPTION) {
		*outLength = arg <= 3 ? strlen(text[arg]) + 1 : 0;
		memcpy(out, arg <= 3 ? text[arg] : "", *outLength);
	} else if (!secured) {
		*outLength = 0;
		rc = op == BRIDGE_POWER ? 0 : -1;
	} else if (op == BRIDGE_POWER) {
		if (arg == IFD_POWER_DOWN) {
			*outLength = 0;
			ccid(env, 0x63, 0, NULL, 0, out, outLength);
			*outLength = 0;
		} else {
			*outLength = power_up(env, out);
		}
	} else if (op == BRIDGE_TRANSMIT) {
		*outLength = BRIDGE_MAX;
		rc = CCID_OK(ccid(env, 0x6F, 0, in, inLength, out, outLength)) && *outLength > 0 ? 0 : -1;
	} else if (op == BRIDGE_PROTOCOL) {
		rc = (1u << protocol) == arg;
	} else {
		rc = -1;
	}
	pthread_mutex_unlock(&reader_lock);
	return rc;
}

JNIEXPORT void JNICALL Java_com_galrinex_android_pcsc_ifdh_bt_BtIFDHandlerInitialization_nativeInitialize(
	JNIEnv *env, jobject self, jobject context)
{
	(void)self;
	if (btClass == NULL) {
		/* Cached on a Java thread: the socket's thread sees only the system class loader. */
		btClass = (*env)->NewGlobalRef(env, (*env)->FindClass(env, "com/galrinex/android/pcsc/ifdh/bt/NativeAccessToJavaBluetooth"));
		getInstance = (*env)->GetStaticMethodID(env, btClass, "getInstance", "()Lcom/galrinex/android/pcsc/ifdh/bt/NativeAccessToJavaBluetooth;");
		sendMethod = (*env)->GetMethodID(env, btClass, "send", "([B)Z");
		receiveMethod = (*env)->GetMethodID(env, btClass, "receive", "(I)[B");
	}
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

JNIEXPORT void JNICALL Java_com_galrinex_android_pcsc_ifdh_bt_NativeAccessToJavaBluetooth_notifyConnection(
	JNIEnv *env, jobject self, jstring macaddr)
{
	(void)self;
	const char *chars = (*env)->GetStringUTFChars(env, macaddr, NULL);
	snprintf(address, sizeof address, "%s", chars);
	secured = 0;
	connected = 1;
	(*env)->ReleaseStringUTFChars(env, macaddr, chars);
}

JNIEXPORT void JNICALL Java_com_galrinex_android_pcsc_ifdh_bt_NativeAccessToJavaBluetooth_notifyDisconnection(
	JNIEnv *env, jobject self)
{
	(void)env;
	(void)self;
	connected = 0;
	secured = 0;
	jvmside_set_card(&side, NULL, 0);
}

/*
 * The driver's first exchange with a newly connected reader: its firmware version (Escape), its
 * slot status, and the card's ATR when one is present. True once the reader has answered.
 */
JNIEXPORT jboolean JNICALL Java_com_galrinex_android_pcsc_ifdh_bt_IPCInterfaceBtStatus_nativeWaitOnSecured(
	JNIEnv *env, jobject self)
{
	(void)self;
	uint8_t answer[64], atr[64];
	uint32_t length = sizeof answer, atrLength = 0;
	const uint8_t firmwareVersion = 0x01;

	pthread_mutex_lock(&reader_lock);
	if (connected && !secured && CCID_OK(ccid(env, 0x6B, 0, &firmwareVersion, 1, answer, &length)) && length == 4) {
		readerVersion = answer[0] << 24 | answer[1] << 16 | answer[2] << 8 | answer[3];
		length = sizeof answer;
		int status = ccid(env, 0x65, 0, NULL, 0, answer, &length);
		if (CCID_OK(status)) {
			secured = 1;
			if ((status & 0x03) != 2)
				atrLength = power_up(env, atr);
		}
	}
	jboolean result = secured ? JNI_TRUE : JNI_FALSE;
	pthread_mutex_unlock(&reader_lock);
	if (atrLength > 0)
		jvmside_set_card(&side, atr, atrLength);
	return result;
}

JNIEXPORT jboolean JNICALL Java_com_galrinex_android_pcsc_ifdh_bt_IPCInterfaceBtStatus_nativeConnectionSecured(
	JNIEnv *env, jobject self)
{
	(void)env;
	(void)self;
	return secured ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jint JNICALL Java_com_galrinex_android_pcsc_ifdh_bt_IPCInterfaceBtStatus_nativeDriverVersion(JNIEnv *env, jobject self)
{
	(void)env;
	(void)self;
	return DRIVER_VERSION;
}

/* The firmware version the reader reported, 0 before it was asked. */
JNIEXPORT jint JNICALL Java_com_galrinex_android_pcsc_ifdh_bt_IPCInterfaceBtStatus_nativeReaderVersion(JNIEnv *env, jobject self)
{
	(void)env;
	(void)self;
	return secured ? readerVersion : 0;
}

/* Debian's OpenSSL's version number. */
JNIEXPORT jint JNICALL Java_com_galrinex_android_pcsc_ifdh_bt_IPCInterfaceBtStatus_nativeCryptoVersion(JNIEnv *env, jobject self)
{
	(void)env;
	(void)self;
	return (jint)OpenSSL_version_num();
}

/* The version text of Debian's OpenSSL, such as "OpenSSL 3.0.17 1 Jul 2025". */
JNIEXPORT jstring JNICALL Java_com_galrinex_android_pcsc_ifdh_bt_IPCInterfaceBtStatus_nativeOpenSslVersion(
	JNIEnv *env, jclass clazz)
{
	(void)clazz;
	return (*env)->NewStringUTF(env, OpenSSL_version(OPENSSL_VERSION));
}
