/*
 * Tests that the PC/SC service answers each client according to the version the client reports.
 * One test binds the service through the AndroidHost.BIND_PCSC action. It then checks the service
 * version, the listed interfaces, the reader-state replies to a 6.x and a 3.x client, and that
 * registering a 3.x callback throws. The other test builds IPCInterfacePcsc directly and puts
 * callbacks into its clients list. It checks which callback methods each version receives on
 * attachment and detachment, including when some callbacks throw.
 */
package com.galrinex.android.pcsclite.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.galrinex.android.pcsc.IRemotePcscClientCallback;
import com.galrinex.android.pcsc.IRemotePcscService;
import com.galrinex.android.pcsc.type.IFDHandlerInitialization;
import com.galrinex.android.pcsc.type.InterfaceDescription;
import com.galrinex.android.pcsc.type.VendorDescription;
import com.galrinex.android.pcsclite.start.AndroidHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class IPCInterfacePcscTest {

    /** Records each call as text. */
    static class Client extends IRemotePcscClientCallback.Stub {
        /**
         * Returned by clientVersion(); the service chooses which callback methods to call from it.
         * In the second test, 0x05000000 gets the plain methods and 0x06000000 the V2 ones.
         */
        final int version;
        /**
         * Entries are added in call order, and the tests compare the list's toString(), so the
         * exact text of each entry matters.
         */
        final List<String> calls = new ArrayList<String>();

        Client(int version) {
            this.version = version;
        }

        @Override
        public int clientVersion() {
            return version;
        }

        @Override
        public void readerAttached(String name, String type) {
            // Only the name is recorded here, unlike readerDetached, so the expected attach
            // strings carry no type.
            calls.add("attached " + name);
        }

        @Override
        public void readerDetached(String name, String type) {
            calls.add("detached " + name + " " + type);
        }

        @Override
        public void readerAttachedV2(InterfaceDescription iface, VendorDescription vendor) throws RemoteException {
            calls.add("attachedV2 " + iface.friendlyName);
        }

        @Override
        public void readerDetachedV2(InterfaceDescription iface) throws RemoteException {
            // Adds interfaceName and isWireless, so the tests can see what the detach notice
            // carried.
            calls.add("detachedV2 " + iface.friendlyName + " " + iface.interfaceName + " " + iface.isWireless);
        }
    }

    @Test
    public void boundBinderAnswersByClientVersion() throws RemoteException {
        Application app = RuntimeEnvironment.getApplication();
        AndroidHost.install(app);
        // A one-element array lets the anonymous connection hand the binder out; it stays null if
        // the service never connects, which assertNotNull catches.
        final IBinder[] binder = new IBinder[1];
        // The "Interface" extra names the interface asked for; the binder that comes back is then
        // read as IRemotePcscService.
        Intent intent = new Intent(AndroidHost.BIND_PCSC).setPackage(app.getPackageName()).putExtra("Interface", "IRemotePcscService");
        app.bindService(intent, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                binder[0] = service;
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // onServiceConnected is delivered asynchronously, so the binder is checked only after
        // AndroidHost.idle().
        AndroidHost.idle();
        assertNotNull(binder[0]);
        IRemotePcscService pcsc = IRemotePcscService.Stub.asInterface(binder[0]);

        assertEquals(60000, pcsc.serviceVersion());
        List<String> interfaces = new ArrayList<String>();
        // Each interface is flattened to friendlyName, interfaceName and isWireless. The expected
        // list has the Bluetooth reader before the USB one, so a change in the order interfaces()
        // returns fails the test.
        for (InterfaceDescription iface : pcsc.interfaces()) {
            interfaces.add(iface.friendlyName + " " + iface.interfaceName + " " + iface.isWireless);
        }
        assertEquals("[galriNex Bluetooth Smartcard Reader 00 00 Bluetooth true, galriNex USB Smartcard Reader 00 00 USB false]",
                interfaces.toString());

        // Both readers come back as detached through readerDetachedV2, with the wireless flag
        // included.
        Client v6 = new Client(0x06000000);
        pcsc.requestStateOfReaders(v6);
        assertEquals("[detachedV2 galriNex Bluetooth Smartcard Reader 00 00 Bluetooth true, "
                + "detachedV2 galriNex USB Smartcard Reader 00 00 USB false]", v6.calls.toString());
        // A client reporting 0x03010000 gets the older readerDetached for the same two readers
        // instead.
        Client v3 = new Client(0x03010000);
        pcsc.requestStateOfReaders(v3);
        assertEquals("[detached galriNex Bluetooth Smartcard Reader 00 00 Bluetooth, "
                + "detached galriNex USB Smartcard Reader 00 00 USB]", v3.calls.toString());

        // Registration is refused for this version: the call must throw RemoteException, and
        // returning normally reaches fail().
        try {
            pcsc.registerServiceCallback(v3);
            fail("a 3.x client was registered");
        } catch (RemoteException expected) {
        }
    }

    @Test
    public void attachAndDetachAreRoutedByClientVersion() {
        // Built with an empty handler list, so the only notifications the clients hear are the two
        // sent below.
        IPCInterfacePcsc ipc = new IPCInterfacePcsc(RuntimeEnvironment.getApplication(), new ArrayList<IFDHandlerInitialization>());
        Client v2 = new Client(0x02000000);
        Client v5 = new Client(0x05000000);
        Client v6 = new Client(0x06000000);
        // Three versions share one clients list: 0x02000000 is expected to get nothing, 0x05000000
        // the older callbacks and 0x06000000 the V2 ones.
        for (Client client : new Client[] {v2, v5, v6}) {
            ipc.clients.register(client);
        }
        InterfaceDescription iface = new InterfaceDescription("R 00 00", "USB", false, false);
        ipc.notifyClientsOfAttachment(iface, new VendorDescription("P", "M", "S"));
        ipc.notifyClientsOfDetachment(iface);
        assertEquals("[]", v2.calls.toString());
        assertEquals("[attached R 00 00, detached R 00 00 USB]", v5.calls.toString());
        assertEquals("[attachedV2 R 00 00, detachedV2 R 00 00 USB false]", v6.calls.toString());

        // Clients whose callbacks fail (a client that died meanwhile) do not keep the others from hearing.
        Client[] dying = {new Dying(), new Dying()};
        // The two throwing clients join the three registered earlier, which stay registered.
        for (Client client : dying) {
            ipc.clients.register(client);
        }
        // Each dying client records the call before it throws. The recorded text therefore shows
        // the service went on to call the second one after the first failed, for detach as well as
        // attach.
        ipc.notifyClientsOfAttachment(iface, new VendorDescription("P", "M", "S"));
        ipc.notifyClientsOfDetachment(iface);
        for (Client client : dying) {
            assertEquals("[attachedV2 R 00 00, detachedV2 R 00 00 USB false]", client.calls.toString());
        }
    }

    /** A 6.x client that records each call and then fails it. */
    static class Dying extends Client {
        Dying() {
            // Reports 0x06000000, so the V2 methods this class overrides are the ones the service
            // calls.
            super(0x06000000);
        }

        @Override
        public void readerAttachedV2(InterfaceDescription iface, VendorDescription vendor) throws RemoteException {
            // Recorded before the throw, so the test can see the call was delivered.
            super.readerAttachedV2(iface, vendor);
            throw new RemoteException("died");
        }

        @Override
        public void readerDetachedV2(InterfaceDescription iface) throws RemoteException {
            super.readerDetachedV2(iface);
            throw new RemoteException("died");
        }
    }
}
