/*
 * Points the app's native library directory at a temporary one in which libcrypto.so is a
 * directory, so the library is found but cannot be read. It checks that constructing FipsOpenSSL
 * throws a RuntimeException and leaves no libcrypto.so.1.0.0 in the app's files directory.
 */
package com.galrinex.android.pcsc.ifdh.bt;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class FipsOpenSSLTest {

    @Test
    public void aFailedCopyLeavesNoLibraryBehind() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File libDir = Files.createTempDirectory("lib").toFile();
        new File(libDir, "libcrypto.so").mkdir(); // found, but it cannot be read
        app.getApplicationInfo().nativeLibraryDir = libDir.getPath();
        try {
            new FipsOpenSSL(app);
            fail("constructed");
        } catch (RuntimeException expected) {
        }
        assertFalse(new File(app.getFilesDir(), "libcrypto.so.1.0.0").exists());
    }
}
