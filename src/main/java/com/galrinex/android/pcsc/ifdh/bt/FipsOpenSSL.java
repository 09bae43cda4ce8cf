/*
 * Loads the OpenSSL libraries shipped with the app before the Bluetooth driver libraries. For each
 * of libcrypto.so and libssl.so found in the app's native library directory, the constructor
 * copies it into the files directory with a .1.0.0 suffix. It copies only when that file does not
 * exist yet, then loads the copy with System.load. A missing source library is logged and skipped,
 * while a null context, a null application context or an I/O failure throws RuntimeException.
 */
package com.galrinex.android.pcsc.ifdh.bt;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class FipsOpenSSL {
	private static final String ObjName= "FipsOpenSSL::";
	private static final String TAG = "galriNex";
	/**
	 * Set from the constructor's context and returned by getContext.
	 */
	private Context appContext = null;
	
	public Context getContext(){
		return appContext;
	}
	
	public FipsOpenSSL(Context context){
		String errorText = null;
		if (context != null){
			// Get the application context from the passed in context.
			appContext = context.getApplicationContext();
			if (appContext != null){
				String deviceLibDir = appContext.getFilesDir().getAbsolutePath();
				if (deviceLibDir != null){
					String installedLibDir = appContext.getApplicationInfo().nativeLibraryDir;
					String[] libs = {"libcrypto.so", "libssl.so"};
					for (String lib : libs){
						File cryptoLibSrc =  new File(installedLibDir + "/" +  lib);
						// Example: libcrypto.so in nativeLibraryDir becomes libcrypto.so.1.0.0 in
						// the files directory.
						File cryptoLibDest =  new File(deviceLibDir + "/" +  lib + ".1.0.0");
						if (cryptoLibSrc.exists()){
							// Copy the library from the APK to the files directory only if the destination does not already exist
							try{
								// createNewFile returns false when the file already exists, so an
								// existing copy is reused as it is, even if it differs from the
								// one in the APK.
								if (cryptoLibDest.createNewFile()){
									try (FileOutputStream os = new FileOutputStream(cryptoLibDest);
											FileInputStream is = new FileInputStream(cryptoLibSrc)){
										// Copies in 8192-byte chunks until read returns -1;
										// try-with-resources closes both streams.
										byte[] buffer = new byte[8192];
										int length = is.read(buffer);
										while (length != -1){
											os.write(buffer, 0, length);
											length = is.read(buffer);
										}
										os.flush();
									}
									Log.d(TAG, ObjName + "FipsOpenSSL " + String.format("copied /lib/%s => /files/%s", cryptoLibSrc.getName(), cryptoLibDest.getName()));
								}
								else{
									Log.d(TAG, ObjName + "FipsOpenSSL " + String.format("%s already exists", cryptoLibDest.getAbsolutePath()));
								}
							}
							catch (IOException e){
								Log.e(TAG, ObjName + "FipsOpenSSL " + String.format("Failed to copy and rename OpenSSL library from %s to %s", cryptoLibSrc.getAbsolutePath(), cryptoLibDest.getAbsolutePath()));
								// Any I/O failure stops construction, and only the exception
								// message is kept. A partial copy is removed so that the next
								// start copies again.
								cryptoLibDest.delete();
								throw new RuntimeException(e.getMessage());
							}
							// Runs both after a fresh copy and when the copy already existed.
							System.load(cryptoLibDest.getAbsolutePath());
						}
						else{
							// Not fatal: the loop goes on with the next library.
							Log.i(TAG, ObjName + "FipsOpenSSL " + String.format("%s was not found in the APK", cryptoLibSrc.getAbsolutePath()));
						}
					}
				}
				else{
					errorText = "getAbsolutePath() on the app's files directory returned 'null' !!!";
				}
			}
			else{
				errorText = "getApplicationContext() on provided context returned 'null' !!!";
			}
		}
		else{
			errorText = "FipsOpenSSL received a null 'context'";
		}
		// Errors found before the loop are reported here; I/O errors inside the loop have already
		// thrown.
		if (errorText != null){
			Log.e(TAG, ObjName + "FipsOpenSSL " + String.format("Failed to load OpenSSL libraries: %s", errorText));
			throw new RuntimeException(ObjName + "FipsOpenSSL " + String.format("Failed to load OpenSSL libraries: %s", errorText));
		}
	}
}
