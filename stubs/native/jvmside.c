/* Stand-in, not the vendor's code: see jvmside.h. */
#define _GNU_SOURCE
#include <dlfcn.h>
#include <libgen.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/stat.h>
#include <sys/un.h>
#include <unistd.h>

#include "bridge.h"
#include "jvmside.h"

static void serve(struct jvmside *side, JNIEnv *env, int fd)
{
	static uint8_t in[BRIDGE_MAX], out[BRIDGE_MAX];
	uint8_t op;
	uint32_t header[2], outLength;
	int rc;

	while (bridge_read_all(fd, &op, 1) == 0 && bridge_read_all(fd, header, sizeof header) == 0
		&& header[1] <= BRIDGE_MAX && bridge_read_all(fd, in, header[1]) == 0) {
		outLength = 0;
		if (op == BRIDGE_OPEN) {
			if (side->opened_by_daemon != NULL)
				side->opened_by_daemon(env);
			side->opened = 1;
			rc = 0;
		} else if (op == BRIDGE_PRESENCE) {
			pthread_mutex_lock(&side->lock);
			rc = side->present;
			pthread_mutex_unlock(&side->lock);
		} else if (op == BRIDGE_POWER && header[0] == 0) {
			pthread_mutex_lock(&side->lock);
			outLength = side->atr_length;
			memcpy(out, side->atr, outLength);
			pthread_mutex_unlock(&side->lock);
			rc = 0;
		} else if (op == BRIDGE_CLOSE) {
			rc = 0;
		} else {
			rc = side->handle(env, op, header[0], in, header[1], out, &outLength);
		}
		if ((*env)->ExceptionCheck(env)) {
			(*env)->ExceptionDescribe(env);
			(*env)->ExceptionClear(env);
		}
		header[0] = (uint32_t)rc;
		header[1] = outLength;
		if (bridge_write_all(fd, header, sizeof header) != 0 || bridge_write_all(fd, out, outLength) != 0)
			break;
	}
	side->opened = 0;
	close(fd);
}

static void *accept_loop(void *argument)
{
	struct jvmside *side = argument;
	JNIEnv *env;
	JavaVMAttachArgs attach = {JNI_VERSION_1_6, "pcscd channel", NULL};

	(*side->vm)->AttachCurrentThreadAsDaemon(side->vm, (void **)&env, &attach);
	for (;;) {
		int fd = accept(side->listener, NULL, NULL);
		if (fd >= 0)
			serve(side, env, fd);
	}
	return NULL;
}

void jvmside_initialize(struct jvmside *side, JNIEnv *env, jobject context)
{
	jobject dir = (*env)->CallObjectMethod(env, context,
		(*env)->GetMethodID(env, (*env)->GetObjectClass(env, context), "getFilesDir", "()Ljava/io/File;"));
	jstring path = (*env)->CallObjectMethod(env, dir,
		(*env)->GetMethodID(env, (*env)->GetObjectClass(env, dir), "getAbsolutePath", "()Ljava/lang/String;"));
	const char *chars = (*env)->GetStringUTFChars(env, path, NULL);

	pthread_mutex_lock(&side->lock);
	snprintf(side->folder, sizeof side->folder, "%s/reader.conf.d", chars);
	(*env)->ReleaseStringUTFChars(env, path, chars);
	if (side->vm == NULL) {
		struct sockaddr_un address;
		unsigned length;
		pthread_t thread;

		(*env)->GetJavaVM(env, &side->vm);
		snprintf(side->socket_name, sizeof side->socket_name, "@galrinex-%sreader-%d", side->kind, (int)getpid());
		side->listener = socket(AF_UNIX, SOCK_STREAM, 0);
		bridge_address(side->socket_name, &address, &length);
		if (bind(side->listener, (struct sockaddr *)&address, length) == 0 && listen(side->listener, 4) == 0)
			pthread_create(&thread, NULL, accept_loop, side);
		else
			perror("galriNex reader socket");
	}
	pthread_mutex_unlock(&side->lock);
}

int jvmside_write_configuration(struct jvmside *side, const char *friendlyName)
{
	Dl_info info;
	char file[4200], library[4096];
	FILE *out;

	/* The IFD library lies beside this JNI library. */
	if (dladdr((void *)jvmside_write_configuration, &info) == 0 || info.dli_fname == NULL)
		return 0;
	snprintf(library, sizeof library, "%s", info.dli_fname);
	mkdir(side->folder, 0700);
	snprintf(file, sizeof file, "%s/%sreader", side->folder, side->kind);
	out = fopen(file, "w");
	if (out == NULL)
		return 0;
	/* pcscd checks that a DEVICENAME without ':' exists as a file. */
	fprintf(out, "FRIENDLYNAME \"%s\"\nDEVICENAME local:%s\nLIBPATH %s/lib%sreaderifd.so\n",
		friendlyName, side->socket_name, dirname(library), side->kind);
	return fclose(out) == 0;
}

void jvmside_set_card(struct jvmside *side, const uint8_t *atr, uint32_t length)
{
	pthread_mutex_lock(&side->lock);
	if (length > sizeof side->atr)
		length = sizeof side->atr;
	memcpy(side->atr, atr, length);
	side->atr_length = length;
	side->present = length > 0;
	pthread_mutex_unlock(&side->lock);
}
