/*
 * Stand-in, not the vendor's code: the message format between the IFD handler that pcscd loads
 * (ifdbridge.c) and the JVM side of a reader driver (jvmside.c), over a local socket.
 *
 * Request:  uint8 op, uint32 arg, uint32 length, length bytes.
 * Response: int32 rc, uint32 length, length bytes.
 */
#ifndef BRIDGE_H
#define BRIDGE_H

#include <stdint.h>

#define BRIDGE_OPEN        1  /* pcscd opened the channel */
#define BRIDGE_PRESENCE    2  /* rc 1: card present, 0: absent */
#define BRIDGE_POWER       3  /* arg: IFD_POWER_UP, IFD_POWER_DOWN or IFD_RESET; answer: the ATR */
#define BRIDGE_TRANSMIT    4  /* the APDU; answer: the response APDU */
#define BRIDGE_PROTOCOL    5  /* arg: SCARD_PROTOCOL_T0 or _T1; rc 1 when it is the card's */
#define BRIDGE_DESCRIPTION 6  /* arg: 1 product, 2 manufacturer, 3 serial number; answer: the text */
#define BRIDGE_CLOSE       7

#define BRIDGE_MAX 65548

int bridge_read_all(int fd, void *buffer, uint32_t length);
int bridge_write_all(int fd, const void *buffer, uint32_t length);

/* Socket addresses starting with '@' are in the abstract namespace. */
int bridge_address(const char *name, void *sockaddr_un, unsigned *length);

#endif
