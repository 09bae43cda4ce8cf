package com.galrinex.android.pcsc;

import android.app.Service;
import android.content.Context;

import com.galrinex.android.pcsc.type.CacheDirectory;

/**
 * Base of the services that host the PC/SC daemon. The first initialize in a process starts the
 * daemon on the reader configuration folder, a later one makes it re-read that folder, and the
 * daemon stops with the last service and when the process exits.
 */
public abstract class IPCService extends Service {
	static {
		System.loadLibrary("galrinex_platform");
		Runtime.getRuntime().addShutdownHook(new Thread() {
			@Override
			public void run() {
				nativeStopDaemon();
			}
		});
	}

	private static int runningServices = 0;

	/**
	 * Clears stale cache data, then starts the daemon or has it re-read its readers.
	 */
	protected void initialize(Context context) {
		new CacheDirectory(context).initialize();
		synchronized (IPCService.class) {
			runningServices++;
			nativeStartDaemon(context.getFilesDir().getAbsolutePath() + "/reader.conf.d");
		}
	}

	@Override
	public void onDestroy() {
		synchronized (IPCService.class) {
			if (runningServices > 0 && --runningServices == 0) {
				nativeStopDaemon();
			}
		}
		super.onDestroy();
	}

	/**
	 * The version of the PC/SC-Lite daemon, such as "1.9.9".
	 */
	public static String pcscVersion() {
		return nativePcscVersion();
	}

	private static native void nativeStartDaemon(String readerConfigurationFolder);
	private static native void nativeStopDaemon();
	private static native String nativePcscVersion();
}
