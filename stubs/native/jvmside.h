/*
 * Stand-in, not the vendor's code: the JVM side of a reader driver. It writes the reader's
 * configuration file for pcscd and serves the reader's socket, answering the IFD handler
 * (ifdbridge.c) from the card state that Java reports and through the driver's handle function.
 */
#ifndef JVMSIDE_H
#define JVMSIDE_H

#include <jni.h>
#include <pthread.h>
#include <stdint.h>

struct jvmside {
	const char *kind;          /* "usb" or "bt": names the socket, the file and the IFD library */
	/* Answers the requests other than presence and the current ATR; returns the rc. */
	int (*handle)(JNIEnv *env, uint8_t op, uint32_t arg, const uint8_t *in, uint32_t inLength,
		uint8_t *out, uint32_t *outLength);
	/* Called when pcscd opens the channel. */
	void (*opened_by_daemon)(JNIEnv *env);

	JavaVM *vm;
	int listener;
	char socket_name[64];
	char folder[4096];
	volatile int opened;
	pthread_mutex_t lock;
	int present;
	uint8_t atr[64];
	uint32_t atr_length;
};

/* Records the configuration folder of this context and starts serving the socket, once. */
void jvmside_initialize(struct jvmside *side, JNIEnv *env, jobject context);
/* Writes FRIENDLYNAME, DEVICENAME and LIBPATH; returns 1 on success. */
int jvmside_write_configuration(struct jvmside *side, const char *friendlyName);
/* A card with this ATR is present; a length of 0 means the card is absent. */
void jvmside_set_card(struct jvmside *side, const uint8_t *atr, uint32_t length);

#endif
