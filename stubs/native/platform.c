/*
 * Stand-in, not the vendor's code: libgalrinex_platform.so, the natives of IPCService. On Android
 * the PC/SC-Lite daemon runs inside the service's process; here Debian's pcscd runs as a child
 * process, started on the reader configuration folder that the reader drivers write.
 */
#include <fcntl.h>
#include <jni.h>
#include <signal.h>
#include <stdio.h>
#include <string.h>
#include <sys/stat.h>
#include <sys/wait.h>
#include <time.h>
#include <unistd.h>

#include <PCSC/pcsclite.h>
#include <PCSC/winscard.h>

static pid_t daemon_pid;
static char daemon_folder[4096];
static struct timespec daemon_folder_time;

static void stop_daemon(void)
{
	if (daemon_pid > 0) {
		kill(daemon_pid, SIGTERM);
		waitpid(daemon_pid, NULL, 0);
		daemon_pid = 0;
	}
}

/* Waits, up to ten seconds, until the daemon takes clients. */
static void wait_for_daemon(void)
{
	struct timespec pause = {0, 50 * 1000 * 1000};
	SCARDCONTEXT context;

	for (int i = 0; i < 200 && waitpid(daemon_pid, NULL, WNOHANG) == 0; i++) {
		if (SCardEstablishContext(SCARD_SCOPE_SYSTEM, NULL, NULL, &context) == SCARD_S_SUCCESS) {
			SCardReleaseContext(context);
			return;
		}
		nanosleep(&pause, NULL);
	}
	fprintf(stderr, "galriNex: pcscd did not start\n");
}

/*
 * The first call starts pcscd on the folder; a later call makes the running daemon re-read it.
 * Debian's pcscd (built with libudev) only logs SIGUSR1 and does not re-read its reader
 * configuration, so a folder whose files changed, or another folder, restarts it.
 */
JNIEXPORT void JNICALL Java_com_galrinex_android_pcsc_IPCService_nativeStartDaemon(
	JNIEnv *env, jclass clazz, jstring readerConfigurationFolder)
{
	(void)clazz;
	const char *folder = (*env)->GetStringUTFChars(env, readerConfigurationFolder, NULL);
	struct stat status = {0};

	stat(folder, &status);
	if (daemon_pid > 0 && waitpid(daemon_pid, NULL, WNOHANG) != 0)
		daemon_pid = 0;
	if (daemon_pid > 0 && strcmp(folder, daemon_folder) == 0
		&& status.st_mtim.tv_sec == daemon_folder_time.tv_sec && status.st_mtim.tv_nsec == daemon_folder_time.tv_nsec) {
		kill(daemon_pid, SIGUSR1);
	} else {
		stop_daemon();
		snprintf(daemon_folder, sizeof daemon_folder, "%s", folder);
		daemon_folder_time = status.st_mtim;
		daemon_pid = fork();
		if (daemon_pid == 0) {
			char log[4200];
			snprintf(log, sizeof log, "%s/../pcscd.log", daemon_folder);
			int fd = open(log, O_WRONLY | O_CREAT | O_TRUNC, 0600);
			dup2(fd, 1);
			dup2(fd, 2);
			execl("/usr/sbin/pcscd", "pcscd", "-f", "-c", daemon_folder, (char *)NULL);
			_exit(127);
		}
		wait_for_daemon();
	}
	(*env)->ReleaseStringUTFChars(env, readerConfigurationFolder, folder);
}

JNIEXPORT void JNICALL Java_com_galrinex_android_pcsc_IPCService_nativeStopDaemon(JNIEnv *env, jclass clazz)
{
	(void)env;
	(void)clazz;
	stop_daemon();
}

JNIEXPORT jstring JNICALL Java_com_galrinex_android_pcsc_IPCService_nativePcscVersion(JNIEnv *env, jclass clazz)
{
	(void)clazz;
	return (*env)->NewStringUTF(env, PCSCLITE_VERSION_NUMBER);
}
