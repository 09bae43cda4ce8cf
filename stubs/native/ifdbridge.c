/*
 * Stand-in, not the vendor's code: the IFD handler that pcscd loads for a reader
 * (libusbreaderifd.so and libbtreaderifd.so are built from this file). Each call goes over the
 * reader's socket, named by DEVICENAME in its reader configuration file, to the JVM side of the
 * driver, which answers it through the Java reader classes.
 */
#include <pthread.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/un.h>
#include <unistd.h>

#include <PCSC/ifdhandler.h>
#include <PCSC/reader.h>

#include "bridge.h"

#define MAX_READERS 16

static int channels[MAX_READERS] = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static int slot(DWORD Lun)
{
	return (Lun >> 16) % MAX_READERS;
}

/* One request and its answer; returns the answer's rc, or -1 when the channel failed. */
static int call(DWORD Lun, uint8_t op, uint32_t arg, const void *in, uint32_t inLength,
	void *out, uint32_t *outLength)
{
	int rc = -1;
	uint32_t header[2], length;
	int fd;

	pthread_mutex_lock(&lock);
	fd = channels[slot(Lun)];
	if (fd >= 0) {
		header[0] = arg;
		header[1] = inLength;
		if (bridge_write_all(fd, &op, 1) == 0 && bridge_write_all(fd, header, sizeof header) == 0
			&& bridge_write_all(fd, in, inLength) == 0 && bridge_read_all(fd, header, sizeof header) == 0) {
			length = header[1];
			char *answer = malloc(length + 1);
			if (answer != NULL && bridge_read_all(fd, answer, length) == 0) {
				rc = (int32_t)header[0];
				if (outLength != NULL) {
					if (length > *outLength)
						length = *outLength;
					memcpy(out, answer, length);
					*outLength = length;
				}
			}
			free(answer);
		}
	}
	pthread_mutex_unlock(&lock);
	return rc;
}

RESPONSECODE IFDHCreateChannelByName(DWORD Lun, LPSTR DeviceName)
{
	struct sockaddr_un address;
	unsigned length;
	const char *name = strchr(DeviceName, ':'); /* local:SOCKET */
	int fd = socket(AF_UNIX, SOCK_STREAM, 0);

	if (fd < 0 || name == NULL || bridge_address(name + 1, &address, &length) != 0
		|| connect(fd, (struct sockaddr *)&address, length) != 0) {
		if (fd >= 0)
			close(fd);
		return IFD_COMMUNICATION_ERROR;
	}
	pthread_mutex_lock(&lock);
	channels[slot(Lun)] = fd;
	pthread_mutex_unlock(&lock);
	return call(Lun, BRIDGE_OPEN, 0, NULL, 0, NULL, NULL) == 0 ? IFD_SUCCESS : IFD_COMMUNICATION_ERROR;
}

RESPONSECODE IFDHCreateChannel(DWORD Lun, DWORD Channel)
{
	(void)Lun;
	(void)Channel;
	return IFD_NO_SUCH_DEVICE;
}

RESPONSECODE IFDHCloseChannel(DWORD Lun)
{
	call(Lun, BRIDGE_CLOSE, 0, NULL, 0, NULL, NULL);
	pthread_mutex_lock(&lock);
	if (channels[slot(Lun)] >= 0)
		close(channels[slot(Lun)]);
	channels[slot(Lun)] = -1;
	pthread_mutex_unlock(&lock);
	return IFD_SUCCESS;
}

static RESPONSECODE text(DWORD Lun, uint32_t id, PDWORD Length, PUCHAR Value)
{
	uint32_t length = *Length;
	if (call(Lun, BRIDGE_DESCRIPTION, id, NULL, 0, Value, &length) < 0)
		return IFD_COMMUNICATION_ERROR;
	*Length = length;
	return IFD_SUCCESS;
}

RESPONSECODE IFDHGetCapabilities(DWORD Lun, DWORD Tag, PDWORD Length, PUCHAR Value)
{
	uint32_t length;

	switch (Tag) {
	case TAG_IFD_ATR:
	case SCARD_ATTR_ATR_STRING:
		length = *Length;
		if (call(Lun, BRIDGE_POWER, 0, NULL, 0, Value, &length) < 0)
			return IFD_COMMUNICATION_ERROR;
		*Length = length;
		return IFD_SUCCESS;
	case SCARD_ATTR_VENDOR_IFD_TYPE:
		return text(Lun, 1, Length, Value);
	case SCARD_ATTR_VENDOR_NAME:
		return text(Lun, 2, Length, Value);
	case SCARD_ATTR_VENDOR_IFD_SERIAL_NO:
		return text(Lun, 3, Length, Value);
	case TAG_IFD_SLOTS_NUMBER:
	case TAG_IFD_SIMULTANEOUS_ACCESS:
		*Length = 1;
		Value[0] = 1;
		return IFD_SUCCESS;
	case TAG_IFD_THREAD_SAFE:
	case TAG_IFD_SLOT_THREAD_SAFE:
		*Length = 1;
		Value[0] = 0;
		return IFD_SUCCESS;
	default:
		return IFD_ERROR_TAG;
	}
}

RESPONSECODE IFDHSetCapabilities(DWORD Lun, DWORD Tag, DWORD Length, PUCHAR Value)
{
	(void)Lun;
	(void)Tag;
	(void)Length;
	(void)Value;
	return IFD_NOT_SUPPORTED;
}

RESPONSECODE IFDHSetProtocolParameters(DWORD Lun, DWORD Protocol, UCHAR Flags, UCHAR PTS1,
	UCHAR PTS2, UCHAR PTS3)
{
	(void)Flags;
	(void)PTS1;
	(void)PTS2;
	(void)PTS3;
	int rc = call(Lun, BRIDGE_PROTOCOL, Protocol, NULL, 0, NULL, NULL);
	if (rc < 0)
		return IFD_COMMUNICATION_ERROR;
	return rc == 1 ? IFD_SUCCESS : IFD_PROTOCOL_NOT_SUPPORTED;
}

/* A power down answers no ATR; a power up or reset gives the card's ATR, or fails. */
RESPONSECODE IFDHPowerICC(DWORD Lun, DWORD Action, PUCHAR Atr, PDWORD AtrLength)
{
	uint32_t length = MAX_ATR_SIZE;
	int rc = call(Lun, BRIDGE_POWER, Action, NULL, 0, Atr, &length);

	if (rc < 0)
		return IFD_COMMUNICATION_ERROR;
	if (Action == IFD_POWER_DOWN) {
		*AtrLength = 0;
		return IFD_SUCCESS;
	}
	if (length == 0) {
		*AtrLength = 0;
		return IFD_ERROR_POWER_ACTION;
	}
	*AtrLength = length;
	return IFD_SUCCESS;
}

RESPONSECODE IFDHTransmitToICC(DWORD Lun, SCARD_IO_HEADER SendPci, PUCHAR TxBuffer, DWORD TxLength,
	PUCHAR RxBuffer, PDWORD RxLength, PSCARD_IO_HEADER RecvPci)
{
	uint32_t length = *RxLength;
	int rc = call(Lun, BRIDGE_TRANSMIT, 0, TxBuffer, TxLength, RxBuffer, &length);

	if (RecvPci != NULL)
		*RecvPci = SendPci;
	if (rc != 0 || length == 0) {
		*RxLength = 0;
		return IFD_COMMUNICATION_ERROR;
	}
	*RxLength = length;
	return IFD_SUCCESS;
}

RESPONSECODE IFDHControl(DWORD Lun, DWORD dwControlCode, PUCHAR TxBuffer, DWORD TxLength,
	PUCHAR RxBuffer, DWORD RxLength, LPDWORD pdwBytesReturned)
{
	(void)Lun;
	(void)dwControlCode;
	(void)TxBuffer;
	(void)TxLength;
	(void)RxBuffer;
	(void)RxLength;
	*pdwBytesReturned = 0;
	return IFD_ERROR_NOT_SUPPORTED;
}

RESPONSECODE IFDHICCPresence(DWORD Lun)
{
	int rc = call(Lun, BRIDGE_PRESENCE, 0, NULL, 0, NULL, NULL);
	if (rc < 0)
		return IFD_COMMUNICATION_ERROR;
	return rc == 1 ? IFD_ICC_PRESENT : IFD_ICC_NOT_PRESENT;
}
