/*
 * Keeps a version marker under the app cache directory and wipes that subdirectory when the
 * installed version code differs from the stored one. initialize does its work once per process,
 * guarded by a static flag. It first deletes a fixed subdirectory of the files directory, plus a
 * readers directory for two specific package names. It then compares the stored 4-byte marker with
 * the current version code and rewrites the marker. The log methods walk a directory tree and
 * print each file's path and size.
 */
package com.galrinex.android.pcsc.type;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * This class is responsible for managing the cache directory. The host application's version code
 * is stored there, and if it doesn't match the running version, we wipe the whole directory out as
 * it may contain stale data.
 */
public class CacheDirectory {
	private static final String subDirectory = "/galriNex/cache";
	private static final String fileName = "/lastVersion.txt";

	private static final String TAG = "galriNex";
	/**
	 * Static, so the one-time work in initialize is shared by every instance in the process.
	 */
	private static boolean alreadyInitialized = false;

	private Context context;

	private String absDir;

	public CacheDirectory(Context ctx) {
		context = ctx;

		// The marker lives under getCacheDir, while the directory deleted first in initialize
		// lives under getFilesDir.
		absDir = context.getCacheDir().getAbsolutePath() + subDirectory;
	}
	
	public static boolean isInitialized() {
		return alreadyInitialized;
	}

	public void logCacheDirectory() {
		File dir = context.getCacheDir();

		logDirectory(dir);
	}

	public void logFilesDirectory() {
		File dir = context.getFilesDir();

		logDirectory(dir);
	}

	public void logHomeDirectory() {
		File dir = context.getFilesDir();
		File home = dir.getParentFile();

		Log.d(TAG, "Application 'Home' directory: " + home.getAbsolutePath());

		logDirectory(home);
	}

	public void initialize() {
		if (!alreadyInitialized) {
			// Set before any work, so a run that returns early after a failed package lookup is
			// not repeated.
			alreadyInitialized = true;
			String deleteDirBaiCacheDir = context.getFilesDir().getAbsolutePath() + "/galriNex/cache";
			{
				File deleteDir = new File(deleteDirBaiCacheDir);
				if(deleteDir.exists()) {
					deleteRecursive(deleteDir);
				}
			}
			String packageNameForDelete = context.getApplicationContext().getPackageName();
			if (packageNameForDelete.equals("com.galrinex.android.credential.service") || packageNameForDelete.equals("com.galrinex.android.pcsclite.service")) {
				deleteDirBaiCacheDir = context.getFilesDir().getAbsolutePath() + "/readers";
				{
					File deleteDir = new File(deleteDirBaiCacheDir);
					if(deleteDir.exists()) {
						deleteRecursive(deleteDir);
					}
				}
			}

			// What version of the host application are we running?
			PackageInfo pi = null;
			try {
				pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
				return;
			}

			// Construct a 4-byte array to hold the version code, note Java's ints are 32-bits...
			int theVersion = pi.versionCode;
			// Big-endian order: version code 258 becomes 00 00 01 02, the same order the stored
			// bytes are read back in below.
			byte[] theArray = {	
					(byte)(theVersion >> 24),
					(byte)(theVersion >> 16),
					(byte)(theVersion >> 8),
					(byte)(theVersion)
			};

			// Does our stored version match the running one?
			String filePath = absDir + fileName;
			File directory = new File(absDir);

			try {	
				File dir = new File(filePath);
				if (dir.exists()) {
					// A file shorter than 4 bytes makes read return -1, which casts to 0xFF, so
					// the comparison fails and the directory is wiped.
					BufferedInputStream in = new BufferedInputStream(new FileInputStream(dir));

					byte[] lastVersion = { 
							(byte)in.read(),
							(byte)in.read(),
							(byte)in.read(),
							(byte)in.read()
					};

					in.close();

					if (Arrays.equals(theArray, lastVersion)) {
						return;
					} else {
						Log.w(TAG, "Host application update detected.  Wiping cache directory...");

						// The wipe removes the marker file too, so control falls through to
						// recreate the directory and rewrite the current version.
						deleteRecursive(directory);
					}
				}
			} catch (FileNotFoundException e) {
				/* This is okay... */
			} catch (IOException e) {
				e.printStackTrace();
			}

			try {
				// Recreates the path after a wipe or on first run; if it can't be created, opening
				// the stream throws the FileNotFoundException caught below.
				directory.mkdirs();

				BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(filePath));

				try {
					out.write(theArray);
					out.flush();
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Depth-first: children go before their parent, since File.delete does not remove a non-empty
	 * directory.
	 */
	private void deleteRecursive(File fileOrDirectory) {
	    if (fileOrDirectory.isDirectory())
	        for (File child : fileOrDirectory.listFiles()) {
	            deleteRecursive(child);
	        }

	    fileOrDirectory.delete();
	}

	/**
	 * Logs every file at one level before descending into that level's subdirectories.
	 */
	private void logDirectory(File dir) {
		File[] list = dir.listFiles();

		for (File aFile : list) {
			if (aFile.isFile()) {
				String formattedEntry = String.format("%s (%d bytes)", aFile.getAbsolutePath(), aFile.length());

				Log.i(TAG, formattedEntry);
			}
		}

		for (File aDir : list) {
			if (aDir.isDirectory()) {
				logDirectory(aDir);
			}
		}
	}
}
