package com.galrinex.android.pcsclite.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.shadows.ShadowApplication;

/**
 * Sets the Android host, Robolectric, up as the device the app is installed on, for the starts and
 * the tests.
 */
public final class AndroidHost {
    public static final String CREDENTIAL_SERVICE = "com.galrinex.android.credential.service";
    public static final String ENTERPRISE_SERVICE = "com.galrinex.android.enterprise.credential.service";
    public static final String BIND_PCSC = "com.galrinex.android.pcsclite.service.ipc.action.BIND_PCSC";
    public static final String BIND_BTSTATUS = "com.galrinex.android.pcsclite.service.ipc.action.BIND_BTSTATUS";
    public static final String BIND_LICENSE = "com.galrinex.android.enterprise.credential.service.ipc.action.BIND_LICENSE";

    private AndroidHost() {
    }

    /**
     * The app as the package installer leaves it: its native libraries, OpenSSL among them, in its
     * native library folder, and the other packages that the clients try not installed.
     */
    public static void install(Application app) {
        app.getApplicationInfo().nativeLibraryDir = System.getProperty("java.library.path");
        String[][] binds = {{BIND_PCSC, CREDENTIAL_SERVICE}, {BIND_LICENSE, ENTERPRISE_SERVICE},
                {BIND_BTSTATUS, CREDENTIAL_SERVICE}, {BIND_BTSTATUS, ENTERPRISE_SERVICE}};
        for (String[] bind : binds) {
            exportService(app, bind[0], bind[1], null);
        }
    }

    /**
     * Has a bind with this action to this package reach the binder; a null binder means that
     * package is not installed.
     */
    public static void exportService(Application app, String action, String pkg, IBinder binder) {
        ShadowApplication shadow = shadowOf(app);
        ComponentName component = new ComponentName(pkg, pkg + (binder == null ? ".NotInstalled" : ".Service"));
        shadow.setComponentNameAndServiceForBindServiceForIntent(new Intent(action).setPackage(pkg), component, binder);
        if (binder == null) {
            shadow.declareComponentUnbindable(component);
        }
    }

    /** Runs what the main thread has queued, such as service connections. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
