/*
 * Drives the service's main activity and its status tab (tab 0) through a card's life, checking
 * the USB reader's row at each step. The row reads not present after permission and available
 * after insertion. It reads in exclusive use while a second bound client holds the card, and not
 * present again after removal. Each check polls with idleUntil, because the row changes only after
 * queued work and pcscd's report have run.
 */
package com.galrinex.android.pcsc.ifdh.usb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import com.galrinex.android.pcsc.type.LPDWORD;
import com.galrinex.android.pcsclite.client.PcscLite;
import com.galrinex.android.pcsclite.service.AndroidPcscLiteServiceActivity;
import com.galrinex.android.pcsclite.start.AndroidHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.usb.ShadowPermissionDialogUsbManager;
import standin.usb.UsbReaderStandIn;

@RunWith(RobolectricTestRunner.class)
public class UsbStatusTabTest {
    /**
     * Row text before the card status; each check appends the expected status and looks for the
     * whole row among the rows shown.
     */
    static final String ROW = "galriNex USB Smartcard Reader  (USB) |   Attached |   ";

    @Test
    public void statusRowFollowsTheCard() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AndroidHost.install(app);
        UsbReaderStandIn reader = UsbReaderStandIn.plugIn(app);
        AndroidPcscLiteServiceActivity main = Robolectric.buildActivity(AndroidPcscLiteServiceActivity.class).setup().get();
        ActivityController<? extends Activity> status = AndroidHost.launchTab(main, 0);
        AndroidHost.idle();
        ShadowPermissionDialogUsbManager.grant(app);
        assertTrue(AndroidHost.idleUntil(() -> AndroidHost.statusRows(status.get()).contains(ROW + "Card not present")));
        reader.insertCard();
        assertTrue(AndroidHost.idleUntil(() -> AndroidHost.statusRows(status.get()).contains(ROW + "Card available")));
        // Another application, bound to the service, takes the card for itself (SCARD_SHARE_EXCLUSIVE).
        PcscLite other = new PcscLite(app);
        assertTrue(other.bindPcscService());
        LPDWORD context = new LPDWORD();
        LPDWORD card = new LPDWORD();
        assertEquals(0, other.SCardEstablishContext(2, context));
        // Share mode 1 is SCARD_SHARE_EXCLUSIVE and preferred protocols 3 allow T=0 or T=1; the
        // chosen protocol is not read.
        assertEquals(0, other.SCardConnect(context.dwValue, "galriNex USB Smartcard Reader 00 00", 1, 3, card, new LPDWORD()));
        // The tab goes through stop and restart so it looks at the reader again and picks up the
        // sharing change.
        status.pause().stop().restart().resume(); // pcscd tells of a change in sharing at the next look
        assertTrue(AndroidHost.idleUntil(() -> AndroidHost.statusRows(status.get()).contains(ROW + "Card in exclusive use")));
        other.SCardDisconnect(card.dwValue, 0);
        other.SCardReleaseContext(context.dwValue);
        other.unbindPcscService();
        reader.removeCard();
        assertTrue(AndroidHost.idleUntil(() -> AndroidHost.statusRows(status.get()).contains(ROW + "Card not present")));
        // Ends the tab's lifecycle, pausing and stopping it before destroy.
        status.pause().stop().destroy();
    }
}
