package com.galrinex.android.pcsclite.start;

import android.app.Activity;
import android.app.Application;
import android.widget.TextView;

import com.galrinex.android.pcsclite.service.AndroidPcscLiteServiceActivity;
import com.galrinex.android.pcsclite.service.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the service app as Android would and prints what each tab shows.
 * mvn -q test -Dtest=ServiceStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceStart {

    @Test
    public void run() {
        Application app = RuntimeEnvironment.getApplication();
        AndroidHost.install(app);
        AndroidPcscLiteServiceActivity main = Robolectric.buildActivity(AndroidPcscLiteServiceActivity.class).setup().get();

        // Status first: its onStart binds the PC/SC service, which starts pcscd.
        ActivityController<? extends Activity> status = AndroidHost.launchTab(main, 0);
        AndroidHost.idleUntil(() -> AndroidHost.statusRows(status.get()).stream().allMatch(row -> row.contains("Card")));
        System.out.println("[Status]");
        for (String row : AndroidHost.statusRows(status.get())) {
            System.out.println("  " + row);
        }
        Activity about = AndroidHost.launchTab(main, 1).get();
        System.out.println("[About]\n  " + ((TextView) about.findViewById(R.id.mainPcscVersion)).getText());
        Activity license = AndroidHost.launchTab(main, 2).get();
        System.out.println("[License]\n  " + ((TextView) license.findViewById(R.id.licenseTitleOpenSSL)).getText()
                + "\n  " + ((TextView) license.findViewById(R.id.licenseTitlePcsc)).getText());
        status.pause().stop().destroy();
    }
}
