/*
 * Tests CacheDirectory.initialize under Robolectric: the files under the app cache subdirectory
 * survive when the stored version bytes match and are deleted otherwise, while the version file
 * remains. The helper seeds a version file and a cached file, then clears the private static
 * alreadyInitialized flag so initialize does its work again as it would in a new process.
 */
package com.galrinex.android.pcsc.type;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class CacheDirectoryTest {

    /** Stores version bytes and a cached file, then runs initialize as a new process would. */
    private File cachedFileAfterInitialize(byte[] storedVersion) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File dir = new File(app.getCacheDir(), "galriNex/cache");
        // The directory may not exist yet in a fresh Robolectric cache, and the files cannot be
        // written without it.
        dir.mkdirs();
        write(new File(dir, "lastVersion.txt"), storedVersion);
        File cached = new File(dir, "cached.bin");
        write(cached, new byte[] {1});
        // The flag is static, so an earlier initialize would otherwise make this call skip the
        // version check.
        Field initialized = CacheDirectory.class.getDeclaredField("alreadyInitialized");
        initialized.setAccessible(true);
        initialized.setBoolean(null, false);
        new CacheDirectory(app).initialize();
        return cached;
    }

    private static void write(File file, byte[] bytes) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
    }

    @Test
    public void sameVersionKeepsTheCache() throws Exception {
        // 60000 is the manifest's versionCode, stored high byte first.
        assertEquals(true, cachedFileAfterInitialize(new byte[] {0, 0, (byte) 0xEA, 0x60}).exists());
    }

    @Test
    public void otherVersionWipesTheCache() throws Exception {
        // Version 1 differs from the app's, which triggers the wipe.
        File cached = cachedFileAfterInitialize(new byte[] {0, 0, 0, 1});
        assertEquals(false, cached.exists());
        // The version file must still exist after the wipe.
        assertEquals(true, new File(cached.getParentFile(), "lastVersion.txt").exists());
    }
}
