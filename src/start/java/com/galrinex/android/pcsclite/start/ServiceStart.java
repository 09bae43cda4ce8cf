/*
 * Launches AndroidPcscLiteServiceActivity under Robolectric, embeds its tabs by index through
 * AndroidHost.launchTab and prints their text. The status field holds the Status tab's controller,
 * which printUsbRow reads, so it must be set before any printUsbRow call. The usb system property
 * decides whether a UsbReaderStandIn is plugged in before the activity is built, after the Status
 * tab settles, or not at all.
 */
package com.galrinex.android.pcsclite.start;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.widget.TextView;

import com.galrinex.android.pcsc.ifdh.usb.UsbAttachActivity;
import com.galrinex.android.pcsclite.service.AndroidPcscLiteServiceActivity;
import com.galrinex.android.pcsclite.service.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.usb.ShadowPermissionDialogUsbManager;
import standin.usb.UsbReaderStandIn;

/**
 * Starts the service app as Android would and prints what each tab shows.
 * mvn -q test -Dtest=ServiceStart -Dsurefire.failIfNoSpecifiedTests=false [-Dusb=before|after]
 * With -Dusb the USB reader stand-in is plugged in before the app starts or after it, and then
 * a card is inserted and removed and the reader unplugged.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceStart {
    private ActivityController<? extends Activity> status;

    /**
     * Idles up to thirty seconds until a USB row contains state; the timeout result is ignored, so
     * every USB row is then printed under step, whatever it shows.
     */
    private void printUsbRow(String step, String state) {
        AndroidHost.idleUntil(() -> AndroidHost.statusRows(status.get()).stream().anyMatch(row -> row.contains("(USB)") && row.contains(state)));
        for (String row : AndroidHost.statusRows(status.get())) {
            if (row.contains("(USB)")) {
                System.out.println(step + "\n  " + row);
            }
        }
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AndroidHost.install(app);
        // Any value other than before or after, the empty default included, leaves reader null and
        // skips the USB steps.
        String usb = System.getProperty("usb", "");
        UsbReaderStandIn reader = usb.equals("before") ? UsbReaderStandIn.plugIn(app) : null;
        AndroidPcscLiteServiceActivity main = Robolectric.buildActivity(AndroidPcscLiteServiceActivity.class).setup().get();

        // Status first: its onStart binds the PC/SC service, which starts pcscd.
        status = AndroidHost.launchTab(main, 0);
        // Waits until every row mentions Card; with no rows allMatch is true at once, so an empty
        // table ends the wait immediately.
        AndroidHost.idleUntil(() -> AndroidHost.statusRows(status.get()).stream().allMatch(row -> row.contains("Card")));
        System.out.println("[Status]");
        for (String row : AndroidHost.statusRows(status.get())) {
            System.out.println("  " + row);
        }
        if (usb.equals("after")) {
            reader = UsbReaderStandIn.plugIn(app);
            System.out.println("USB reader plugged in: the system starts the attach activity");
            // Plays the system's part when a device is attached, building UsbAttachActivity with
            // the attach action and the device.
            Robolectric.buildActivity(UsbAttachActivity.class,
                    new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, reader.device())).setup();
            AndroidHost.idle();
        }
        if (reader != null) {
            System.out.println("Permission asked for " + ShadowPermissionDialogUsbManager.askedFor().getProductName() + ": granted");
            ShadowPermissionDialogUsbManager.grant(app);
            // The expected strings carry the " |" that statusRows puts between a reader's lines.
            printUsbRow("Reader attached", "Attached |   Card not present");
            reader.insertCard();
            printUsbRow("Card inserted", "Card available");
            reader.removeCard();
            printUsbRow("Card removed", "Attached |   Card not present");
            reader.unplug(app);
            printUsbRow("Reader unplugged", "Detached");
        }
        Activity about = AndroidHost.launchTab(main, 1).get();
        System.out.println("[About]\n  " + ((TextView) about.findViewById(R.id.mainPcscVersion)).getText());
        Activity license = AndroidHost.launchTab(main, 2).get();
        System.out.println("[License]\n  " + ((TextView) license.findViewById(R.id.licenseTitleOpenSSL)).getText()
                + "\n  " + ((TextView) license.findViewById(R.id.licenseTitlePcsc)).getText());
        // Takes the Status tab through the rest of its lifecycle once the other tabs have been
        // read.
        status.pause().stop().destroy();
    }
}
