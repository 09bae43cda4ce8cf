/*
 * Stand-in, not the vendor's code: libpcsclite-client-jni.so, the natives of JniPcscLite, made on
 * Debian's PC/SC-Lite client library, and of the two remote connections' initialize.
 * Handles and contexts travel in Java ints as their 32 bits.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

#include <PCSC/winscard.h>

#define CONTEXT(h) ((SCARDCONTEXT)(uint32_t)(h))
#define HANDLE(h) ((SCARDHANDLE)(uint32_t)(h))
#define FN(name) Java_com_galrinex_android_pcsclite_client_JniPcscLite_##name

static void set_dword(JNIEnv *env, jobject lpdword, DWORD value)
{
	if (lpdword != NULL)
		(*env)->SetIntField(env, lpdword, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, lpdword), "dwValue", "I"), (jint)value);
}

static void set_bytes(JNIEnv *env, jobject byteArray, const void *bytes, DWORD length)
{
	if (byteArray == NULL)
		return;
	jbyteArray array = (*env)->NewByteArray(env, length);
	(*env)->SetByteArrayRegion(env, array, 0, length, bytes);
	(*env)->SetObjectField(env, byteArray, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, byteArray), "bytes", "[B"), array);
	(*env)->DeleteLocalRef(env, array);
}

static jbyte *get_bytes(JNIEnv *env, jbyteArray array, DWORD *length)
{
	*length = array == NULL ? 0 : (*env)->GetArrayLength(env, array);
	jbyte *bytes = malloc(*length + 1);
	if (*length > 0)
		(*env)->GetByteArrayRegion(env, array, 0, *length, bytes);
	return bytes;
}

static const SCARD_IO_REQUEST *pci(DWORD protocol)
{
	return protocol == SCARD_PROTOCOL_T1 ? SCARD_PCI_T1 : protocol == SCARD_PROTOCOL_RAW ? SCARD_PCI_RAW : SCARD_PCI_T0;
}

JNIEXPORT jint JNICALL FN(SCardEstablishContext)(JNIEnv *env, jobject self, jint dwScope, jobject phContext)
{
	(void)self;
	SCARDCONTEXT context = 0;
	LONG rv = SCardEstablishContext(dwScope, NULL, NULL, &context);
	if (rv == SCARD_S_SUCCESS)
		set_dword(env, phContext, context);
	return rv;
}

JNIEXPORT jint JNICALL FN(SCardReleaseContext)(JNIEnv *env, jobject self, jint hContext)
{
	(void)env;
	(void)self;
	return SCardReleaseContext(CONTEXT(hContext));
}

JNIEXPORT jint JNICALL FN(SCardIsValidContext)(JNIEnv *env, jobject self, jint hContext)
{
	(void)env;
	(void)self;
	return SCardIsValidContext(CONTEXT(hContext));
}

JNIEXPORT jint JNICALL FN(SCardConnect)(JNIEnv *env, jobject self, jint hContext, jstring szReader,
	jint dwShareMode, jint dwPreferredProtocols, jobject phCard, jobject pdwActiveProtocol)
{
	(void)self;
	SCARDHANDLE card = 0;
	DWORD protocol = 0;
	const char *reader = (*env)->GetStringUTFChars(env, szReader, NULL);
	LONG rv = SCardConnect(CONTEXT(hContext), reader, dwShareMode, dwPreferredProtocols, &card, &protocol);
	(*env)->ReleaseStringUTFChars(env, szReader, reader);
	if (rv == SCARD_S_SUCCESS) {
		set_dword(env, phCard, card);
		set_dword(env, pdwActiveProtocol, protocol);
	}
	return rv;
}

JNIEXPORT jint JNICALL FN(SCardReconnect)(JNIEnv *env, jobject self, jint hCard, jint dwShareMode,
	jint dwPreferredProtocols, jint dwInitialization, jobject pdwActiveProtocol)
{
	(void)self;
	DWORD protocol = 0;
	LONG rv = SCardReconnect(HANDLE(hCard), dwShareMode, dwPreferredProtocols, dwInitialization, &protocol);
	if (rv == SCARD_S_SUCCESS)
		set_dword(env, pdwActiveProtocol, protocol);
	return rv;
}

JNIEXPORT jint JNICALL FN(SCardDisconnect)(JNIEnv *env, jobject self, jint hCard, jint dwDisposition)
{
	(void)env;
	(void)self;
	return SCardDisconnect(HANDLE(hCard), dwDisposition);
}

JNIEXPORT jint JNICALL FN(SCardBeginTransaction)(JNIEnv *env, jobject self, jint hCard)
{
	(void)env;
	(void)self;
	return SCardBeginTransaction(HANDLE(hCard));
}

JNIEXPORT jint JNICALL FN(SCardEndTransaction)(JNIEnv *env, jobject self, jint hCard, jint dwDisposition)
{
	(void)env;
	(void)self;
	return SCardEndTransaction(HANDLE(hCard), dwDisposition);
}

/* The reader name without its NUL, its length with it, the state, protocol and ATR. */
JNIEXPORT jint JNICALL FN(SCardStatus)(JNIEnv *env, jobject self, jint hCard, jobject szReaderName,
	jobject pcchReaderLen, jobject pdwState, jobject pdwProtocol, jobject pbAtr, jobject pcbAtrLen)
{
	(void)self;
	char name[MAX_READERNAME];
	unsigned char atr[MAX_ATR_SIZE];
	DWORD nameLength = sizeof name, state = 0, protocol = 0, atrLength = sizeof atr;
	LONG rv = SCardStatus(HANDLE(hCard), name, &nameLength, &state, &protocol, atr, &atrLength);
	if (rv == SCARD_S_SUCCESS) {
		set_bytes(env, szReaderName, name, strlen(name));
		set_dword(env, pcchReaderLen, strlen(name) + 1);
		set_dword(env, pdwState, state);
		set_dword(env, pdwProtocol, protocol);
		set_bytes(env, pbAtr, atr, atrLength);
		set_dword(env, pcbAtrLen, atrLength);
	}
	return rv;
}

JNIEXPORT jint JNICALL FN(SCardGetStatusChange)(JNIEnv *env, jobject self, jint hContext, jint dwTimeout,
	jobjectArray rgReaderStates)
{
	(void)self;
	jsize count = (*env)->GetArrayLength(env, rgReaderStates);
	SCARD_READERSTATE *states = calloc(count + 1, sizeof *states);
	jstring *names = calloc(count + 1, sizeof *names);
	jclass clazz = NULL;
	jfieldID szReader = NULL, current = NULL, event = NULL, atr = NULL;
	LONG rv;

	for (jsize i = 0; i < count; i++) {
		jobject rs = (*env)->GetObjectArrayElement(env, rgReaderStates, i);
		if (clazz == NULL) {
			clazz = (*env)->GetObjectClass(env, rs);
			szReader = (*env)->GetFieldID(env, clazz, "szReader", "Ljava/lang/String;");
			current = (*env)->GetFieldID(env, clazz, "dwCurrentState", "I");
			event = (*env)->GetFieldID(env, clazz, "dwEventState", "I");
			atr = (*env)->GetFieldID(env, clazz, "rgbAtr", "[B");
		}
		names[i] = (*env)->GetObjectField(env, rs, szReader);
		states[i].szReader = (*env)->GetStringUTFChars(env, names[i], NULL);
		states[i].dwCurrentState = (uint32_t)(*env)->GetIntField(env, rs, current);
		(*env)->DeleteLocalRef(env, rs);
	}
	rv = SCardGetStatusChange(CONTEXT(hContext), (uint32_t)dwTimeout, states, count);
	for (jsize i = 0; i < count; i++) {
		jobject rs = (*env)->GetObjectArrayElement(env, rgReaderStates, i);
		if (rv == SCARD_S_SUCCESS) {
			(*env)->SetIntField(env, rs, event, (jint)states[i].dwEventState);
			jbyteArray bytes = (*env)->NewByteArray(env, states[i].cbAtr);
			(*env)->SetByteArrayRegion(env, bytes, 0, states[i].cbAtr, (jbyte *)states[i].rgbAtr);
			(*env)->SetObjectField(env, rs, atr, bytes);
			(*env)->DeleteLocalRef(env, bytes);
		}
		(*env)->ReleaseStringUTFChars(env, names[i], states[i].szReader);
		(*env)->DeleteLocalRef(env, names[i]);
		(*env)->DeleteLocalRef(env, rs);
	}
	free(states);
	free(names);
	return rv;
}

JNIEXPORT jint JNICALL FN(SCardControl)(JNIEnv *env, jobject self, jint hCard, jint dwControlCode,
	jobject pbSendBuffer, jobject pbRecvBuffer)
{
	(void)self;
	unsigned char received[MAX_BUFFER_SIZE_EXTENDED];
	DWORD sendLength, receivedLength = 0;
	jbyteArray sendArray = pbSendBuffer == NULL ? NULL
		: (*env)->GetObjectField(env, pbSendBuffer, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, pbSendBuffer), "bytes", "[B"));
	jbyte *send = get_bytes(env, sendArray, &sendLength);
	LONG rv = SCardControl(HANDLE(hCard), dwControlCode, send, sendLength, received, sizeof received, &receivedLength);
	free(send);
	if (rv == SCARD_S_SUCCESS)
		set_bytes(env, pbRecvBuffer, received, receivedLength);
	return rv;
}

static jint transmit(JNIEnv *env, jint hCard, DWORD protocol, jbyteArray pbSendBuffer, jobject pioRecvPci, jobject pbRecvBuffer)
{
	unsigned char received[MAX_BUFFER_SIZE_EXTENDED];
	DWORD sendLength, receivedLength = sizeof received;
	SCARD_IO_REQUEST recvPci = *pci(protocol);
	jbyte *send = get_bytes(env, pbSendBuffer, &sendLength);
	LONG rv = SCardTransmit(HANDLE(hCard), pci(protocol), (unsigned char *)send, sendLength, &recvPci, received, &receivedLength);
	free(send);
	if (rv == SCARD_S_SUCCESS) {
		set_bytes(env, pbRecvBuffer, received, receivedLength);
		if (pioRecvPci != NULL)
			(*env)->SetIntField(env, pioRecvPci, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, pioRecvPci), "dwProtocol", "I"), (jint)recvPci.dwProtocol);
	}
	return rv;
}

/* Transmits with the protocol the card is in. */
JNIEXPORT jint JNICALL FN(SCardTransmit)(JNIEnv *env, jobject self, jint hCard, jbyteArray pbSendBuffer, jobject pbRecvBuffer)
{
	(void)self;
	char name[MAX_READERNAME];
	unsigned char atr[MAX_ATR_SIZE];
	DWORD nameLength = sizeof name, state, protocol, atrLength = sizeof atr;
	LONG rv = SCardStatus(HANDLE(hCard), name, &nameLength, &state, &protocol, atr, &atrLength);
	if (rv != SCARD_S_SUCCESS)
		return rv;
	return transmit(env, hCard, protocol, pbSendBuffer, NULL, pbRecvBuffer);
}

JNIEXPORT jint JNICALL FN(SCardTransmitEx)(JNIEnv *env, jobject self, jint hCard, jobject pioSendPci,
	jbyteArray pbSendBuffer, jobject pioRecvPci, jobject pbRecvBuffer)
{
	(void)self;
	DWORD protocol = (uint32_t)(*env)->GetIntField(env, pioSendPci,
		(*env)->GetFieldID(env, (*env)->GetObjectClass(env, pioSendPci), "dwProtocol", "I"));
	return transmit(env, hCard, protocol, pbSendBuffer, pioRecvPci, pbRecvBuffer);
}

/* The names as a multi-string: each name and its NUL, then one more NUL. */
static jint list(JNIEnv *env, LONG (*function)(SCARDCONTEXT, LPSTR, LPDWORD), jint hContext, jobject msz, jobject pcch)
{
	DWORD length = 0;
	LONG rv = function(CONTEXT(hContext), NULL, &length);
	if (rv == SCARD_S_SUCCESS) {
		char *names = calloc(length + 1, 1);
		rv = function(CONTEXT(hContext), names, &length);
		if (rv == SCARD_S_SUCCESS) {
			set_bytes(env, msz, names, length);
			set_dword(env, pcch, length);
		}
		free(names);
	}
	return rv;
}

static LONG list_readers(SCARDCONTEXT context, LPSTR names, LPDWORD length)
{
	return SCardListReaders(context, NULL, names, length);
}

JNIEXPORT jint JNICALL FN(SCardListReaders)(JNIEnv *env, jobject self, jint hContext, jobject mszReaders, jobject pcchReaders)
{
	(void)self;
	return list(env, list_readers, hContext, mszReaders, pcchReaders);
}

JNIEXPORT jint JNICALL FN(SCardListReaderGroups)(JNIEnv *env, jobject self, jint hContext, jobject mszGroups, jobject pcchGroups)
{
	(void)self;
	return list(env, SCardListReaderGroups, hContext, mszGroups, pcchGroups);
}

JNIEXPORT jint JNICALL FN(SCardCancel)(JNIEnv *env, jobject self, jint hContext)
{
	(void)env;
	(void)self;
	return SCardCancel(CONTEXT(hContext));
}

JNIEXPORT jint JNICALL FN(SCardGetAttrib)(JNIEnv *env, jobject self, jint hCard, jint dwAttrId, jobject pbAttr)
{
	(void)self;
	unsigned char attribute[MAX_BUFFER_SIZE];
	DWORD length = sizeof attribute;
	LONG rv = SCardGetAttrib(HANDLE(hCard), (uint32_t)dwAttrId, attribute, &length);
	if (rv == SCARD_S_SUCCESS)
		set_bytes(env, pbAttr, attribute, length);
	return rv;
}

JNIEXPORT jint JNICALL FN(SCardSetAttrib)(JNIEnv *env, jobject self, jint hCard, jint dwAttrId, jbyteArray pbAttr)
{
	(void)self;
	DWORD length;
	jbyte *attribute = get_bytes(env, pbAttr, &length);
	LONG rv = SCardSetAttrib(HANDLE(hCard), (uint32_t)dwAttrId, (unsigned char *)attribute, length);
	free(attribute);
	return rv;
}

/* On Android these point the client library at the bound service's daemon; here pcscd's socket is fixed. */
JNIEXPORT void JNICALL Java_com_galrinex_android_pcsclite_client_android_RemoteConnectionAndroid_initialize(
	JNIEnv *env, jobject self, jobject context, jstring packageName)
{
	(void)env;
	(void)self;
	(void)context;
	(void)packageName;
}

JNIEXPORT void JNICALL Java_com_galrinex_android_pcsclite_client_chrome_RemoteConnectionChromeOS_initialize(
	JNIEnv *env, jobject self, jobject context)
{
	(void)env;
	(void)self;
	(void)context;
}
