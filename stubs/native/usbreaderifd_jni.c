/*
 * Stand-in, not the vendor's code: the JVM side of the USB reader driver (libusbreaderifd-jni.so).
 * pcscd's requests reach the reader through NativeAccessToJavaUSB; card insertion and removal come
 * from its notifyCardInserted and notifyCardRemoved.
 */
#include <PCSC/ifdhandler.h>
#include <string.h>

#include "bridge.h"
#include "jvmside.h"

static jclass usbClass;
static jmethodID getInstance, reset, transmit, protocol, getDeviceDescription, driverRequestsCurrentCardState;

static int handle(JNIEnv *env, uint8_t op, uint32_t arg, const uint8_t *in, uint32_t inLength,
	uint8_t *out, uint32_t *outLength);
static void opened(JNIEnv *env);

static struct jvmside side = {"usb", handle, opened, .lock = PTHREAD_MUTEX_INITIALIZER};

static jobject usb(JNIEnv *env)
{
	return (*env)->CallStaticObjectMethod(env, usbClass, getInstance);
}

static uint32_t copy_bytes(JNIEnv *env, jbyteArray bytes, uint8_t *out)
{
	if (bytes == NULL)
		return 0;
	uint32_t length = (*env)->GetArrayLength(env, bytes);
	(*env)->GetByteArrayRegion(env, bytes, 0, length, (jbyte *)out);
	(*env)->DeleteLocalRef(env, bytes);
	return length;
}

static void opened(JNIEnv *env)
{
	(*env)->CallVoidMethod(env, usb(env), driverRequestsCurrentCardState);
}

static int handle(JNIEnv *env, uint8_t op, uint32_t arg, const uint8_t *in, uint32_t inLength,
	uint8_t *out, uint32_t *outLength)
{
	jobject reader = usb(env);
	int rc = 0;

	switch (op) {
	case BRIDGE_POWER:
		if (arg != IFD_POWER_DOWN) {
			*outLength = copy_bytes(env, (*env)->CallObjectMethod(env, reader, reset), out);
			if (*outLength > 0)
				jvmside_set_card(&side, out, *outLength);
		}
		break;
	case BRIDGE_TRANSMIT: {
		jbyteArray apdu = (*env)->NewByteArray(env, inLength);
		(*env)->SetByteArrayRegion(env, apdu, 0, inLength, (const jbyte *)in);
		jbyteArray answer = (*env)->CallObjectMethod(env, reader, transmit, apdu);
		rc = answer == NULL ? -1 : 0;
		*outLength = copy_bytes(env, answer, out);
		(*env)->DeleteLocalRef(env, apdu);
		break;
	}
	case BRIDGE_PROTOCOL:
		rc = (1u << (*env)->CallIntMethod(env, reader, protocol)) == arg;
		break;
	case BRIDGE_DESCRIPTION: {
		jstring text = (*env)->CallObjectMethod(env, reader, getDeviceDescription, (jint)arg);
		if (text != NULL) {
			const char *chars = (*env)->GetStringUTFChars(env, text, NULL);
			*outLength = strlen(chars) + 1;
			memcpy(out, chars, *outLength);
			(*env)->ReleaseStringUTFChars(env, text, chars);
			(*env)->DeleteLocalRef(env, text);
		}
		break;
	}
	default:
		rc = -1;
	}
	(*env)->DeleteLocalRef(env, reader);
	return rc;
}

JNIEXPORT void JNICALL Java_com_galrinex_android_pcsc_ifdh_usb_UsbIFDHandlerInitialization_nativeInitialize(
	JNIEnv *env, jobject self, jobject context)
{
	(void)self;
	if (usbClass == NULL) {
		/* Cached on a Java thread: the socket's thread sees only the system class loader. */
		usbClass = (*env)->NewGlobalRef(env, (*env)->FindClass(env, "com/galrinex/android/pcsc/ifdh/usb/NativeAccessToJavaUSB"));
		getInstance = (*env)->GetStaticMethodID(env, usbClass, "getInstance", "()Lcom/galrinex/android/pcsc/ifdh/usb/NativeAccessToJavaUSB;");
		reset = (*env)->GetMethodID(env, usbClass, "reset", "()[B");
		transmit = (*env)->GetMethodID(env, usbClass, "transmit", "([B)[B");
		protocol = (*env)->GetMethodID(env, usbClass, "protocol", "()I");
		getDeviceDescription = (*env)->GetMethodID(env, usbClass, "getDeviceDescription", "(I)Ljava/lang/String;");
		driverRequestsCurrentCardState = (*env)->GetMethodID(env, usbClass, "driverRequestsCurrentCardState", "()V");
	}
	jvmside_initialize(&side, env, context);
}

JNIEXPORT jboolean JNICALL Java_com_galrinex_android_pcsc_ifdh_usb_UsbIFDHandlerInitialization_nativeCreateReaderConfigurationFile(
	JNIEnv *env, jobject self, jstring readerName)
{
	(void)self;
	const char *name = (*env)->GetStringUTFChars(env, readerName, NULL);
	int written = jvmside_write_configuration(&side, name);
	(*env)->ReleaseStringUTFChars(env, readerName, name);
	return written ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_galrinex_android_pcsc_ifdh_usb_UsbIFDHandlerInitialization_nativeIsRunning(
	JNIEnv *env, jobject self)
{
	(void)env;
	(void)self;
	return side.opened ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_galrinex_android_pcsc_ifdh_usb_NativeAccessToJavaUSB_notifyCardInserted(
	JNIEnv *env, jobject self, jbyteArray atr)
{
	(void)self;
	uint8_t bytes[64];
	jsize length = atr == NULL ? 0 : (*env)->GetArrayLength(env, atr);
	if (length > (jsize)sizeof bytes)
		length = sizeof bytes;
	if (length > 0)
		(*env)->GetByteArrayRegion(env, atr, 0, length, (jbyte *)bytes);
	jvmside_set_card(&side, bytes, length);
}

JNIEXPORT void JNICALL Java_com_galrinex_android_pcsc_ifdh_usb_NativeAccessToJavaUSB_notifyCardRemoved(
	JNIEnv *env, jobject self)
{
	(void)env;
	(void)self;
	jvmside_set_card(&side, NULL, 0);
}
