package com.galrinex.android.pcsclite.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.Application;
import android.app.Service;
import android.app.TabActivity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.galrinex.android.pcsclite.service.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowInstrumentation;

import java.lang.reflect.Field;
import java.util.Map;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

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

    /** Idles the main thread until the condition holds, for up to thirty seconds; returns whether it does. */
    public static boolean idleUntil(BooleanSupplier condition) {
        for (int i = 0; i < 600; i++) {
            idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return false;
    }

    /** Launches a tab's activity from its tab spec's intent, as the tab host embeds it. */
    public static ActivityController<? extends Activity> launchTab(TabActivity main, int index) {
        main.getTabHost().setCurrentTab(index);
        Intent intent = shadowOf(shadowOf(main.getTabHost()).getCurrentTabSpec()).getContentAsIntent();
        try {
            Class<? extends Activity> clazz = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(clazz, intent).setup();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The Status tab's rows, one line each: name, interface, interface state and card state. */
    public static List<String> statusRows(Activity status) {
        List<String> rows = new ArrayList<String>();
        TableLayout table = (TableLayout) status.findViewById(R.id.statusTableLayout);
        for (int i = 0; i < table.getChildCount(); i++) {
            TableLayout reader = (TableLayout) ((TableRow) table.getChildAt(i)).getChildAt(0);
            StringBuilder row = new StringBuilder();
            for (int j = 0; j < reader.getChildCount(); j++) {
                TableRow line = (TableRow) reader.getChildAt(j);
                for (int k = 0; k < line.getChildCount(); k++) {
                    row.append(((TextView) line.getChildAt(k)).getText());
                }
                row.append(j < reader.getChildCount() - 1 ? " |" : "");
            }
            rows.add(row.toString());
        }
        return rows;
    }

    /** Bytes as hex, "3B 8A ..." */
    public static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        for (byte b : bytes) {
            text.append(String.format(text.length() == 0 ? "%02X" : " %02X", b));
        }
        return text.toString();
    }

    /**
     * Delivers each started service's intent to the running instance of that service, as Android
     * would; Robolectric only records the start. (Its running services are in a private field.)
     */
    public static void deliverStartedServices(Application app) throws ReflectiveOperationException {
        Object services = field(Shadow.extract(((ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation()), ShadowInstrumentation.class, "realBoundServices");
        Map<?, ?> records = (Map<?, ?>) field(services, services.getClass(), "records");
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Object record = records.get(intent.getComponent());
            if (record != null) {
                ((Service) field(record, record.getClass(), "service")).onStartCommand(intent, 0, 1);
            }
        }
    }

    private static Object field(Object object, Class<?> clazz, String name) throws ReflectiveOperationException {
        Field field = clazz.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(object);
    }
}
