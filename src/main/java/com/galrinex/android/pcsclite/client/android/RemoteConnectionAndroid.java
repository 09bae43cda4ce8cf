package com.galrinex.android.pcsclite.client.android;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Log;

import com.galrinex.android.pcsc.IRemotePcscService;
import com.galrinex.android.pcsc.IRemotePcscServiceLicense;
import com.galrinex.android.pcsc.type.InterfaceDescription;
import com.galrinex.android.pcsc.type.PcscServiceLicenseFailure;
import com.galrinex.android.pcsc.type.PcscServiceLicenseState;
import com.galrinex.android.pcsclite.client.JniPcscLite;
import com.galrinex.android.pcsclite.client.PcscClientCallback;
import com.galrinex.android.pcsclite.client.PcscReaderCallback;
import com.galrinex.android.pcsclite.client.PcscStatusCallback;
import com.galrinex.android.pcsclite.client.RemoteConnectionInterface;

import java.util.List;

/**
 * Before the service can be contacted, bindPcscService() must be called. If
 * the bound service exports the license interface and no license key is
 * required, a connection to the remote PC/SC interface will be established.
 */
public class RemoteConnectionAndroid implements RemoteConnectionInterface {
    protected static final String TAG = "galriNex"; // tag for logging
    protected static final String ObjName = "RemoteConnectionAndroid::"; // tag for logging
    
    /**
     * Each row holds friendly name, package, AIDL interface name and intent action. Row 0 is
     * filled by bindPcscService with the matched row, and onServiceConnected reads its package
     * when moving from the license interface to PC/SC.
     */
    String[][] serviceInterfaces = { 
            // This array enumerates the remote interfaces we can manage and the values that we need to connect it.
            // the first array item is populated with the elements of the matched interface.
            null,
            {
                    // Array element 1: the Credential Service
                    "Credential Service", // Element 0 - Friendly Name of Service
                    "com.galrinex.android.credential.service", // Element 1 - Package name of Service
                    "IRemotePcscService", // Element 2 - AIDL Interface name
                    "com.galrinex.android.pcsclite.service.ipc.action.BIND_PCSC" // Element 3 - Intent action name
            },
            {
                    // Array element 2: the Credentials for Enterprise service
                    "Credentials for Enterprise", // Element 0 - Friendly Name of Service
                    "com.galrinex.android.enterprise.credential.service", // Element 1 - Package name of Service
                    "IRemotePcscServiceLicense", // Element 2 - Interface name
                    "com.galrinex.android.enterprise.credential.service.ipc.action.BIND_LICENSE" // Element 3 - Intent action name
            },
            {
                    // Array element 3: the Android PC/SC-Lite Service
                    "Android PC/SC-Lite Service", // Element 0 - Friendly Name of Service
                    "com.galrinex.android.pcsclite.service", // Element 1 - Package name of Service
                    "IRemotePcscService", // Element 2 - Interface name
                    "com.galrinex.android.pcsclite.service.ipc.action.BIND_PCSC" // Element 3 - Intent action name
            }
    }; 


    // Possible interface names with intent  actions we need to contact it...
    protected static final String interfaceNameLicense = "IRemotePcscServiceLicense"; // Does the application require a license key?
    protected static final String actionRequestLicenseInterface = "com.galrinex.android.enterprise.credential.service.ipc.action.BIND_LICENSE";
    protected static final String interfaceNamePcsc = "IRemotePcscService"; // PC/SC-Lite
    protected static final String actionRequestPcscInterface = "com.galrinex.android.pcsclite.service.ipc.action.BIND_PCSC";
    protected Context appContext; // we need this handle to contact the remote service
    protected JniPcscLite pcsclite; // the PC/SC-Lite object reported to the status callbacks
    protected IRemotePcscService pcsc; // reference to the actual PC/SC handle, generated from the AIDL, set when the connection between our service/client is established.

    protected boolean pcscServiceInstalled; // true if we were successful in binding to the remote PC/SC service
    
    private PcscClientCallback callback; // Java client callback registered with the remote PC/SC service.
    protected PcscStatusCallback pcscStatusCallback; // Java client callback notified when the remote PC/SC service is bound, unbound or refused.
    protected int serviceVersion; // The version number of the remote PC/SC service.
	/**
     * This is the interface method that is called by the Android Service Manager when
     * a connection to the remote PC/SC service is established.  We can use the "service"
     * object to contact the remote PC/SC service as if it was a local service.
     */
    private ServiceConnection connectionToPcscInterface = new ServiceConnection() {
        final String SubObjName = "ServiceConnection::";
        @Override
        public void onServiceConnected(ComponentName remoteComponent, IBinder remoteBinder) {
            IRemotePcscServiceLicense license = null;
            try {
				final String InterfaceDesc = remoteBinder.getInterfaceDescriptor();
	            // The longer license name is checked, so a plain IRemotePcscService descriptor
	            // does not match here. Testing for the PC/SC name instead would match both
	            // descriptors.
	            if (InterfaceDesc.contains(interfaceNameLicense)) {
		            license = IRemotePcscServiceLicense.Stub.asInterface(remoteBinder);
		            // The license state is polled every 500 ms until the service reports one, with
		            // no retry limit, blocking the thread that delivered onServiceConnected.
		            if (license.keyRequired()) for (;;) { // does the remote service require a key?
		                PcscServiceLicenseState licenseState = license.state();
		                if (licenseState != null) {
		            		if (!licenseState.isValid()) { // does the remote PC/SC/LITE service have a valid license key?
			                    PcscServiceLicenseFailure licenseFail = licenseState.failure();
		                        Log.w(TAG, ObjName + SubObjName + "onServiceConnected License Issue: " + licenseFail.description());
		                        // The refusal unbinds and notifies only when a status callback is
		                        // registered. Without one, the method just returns and the license
		                        // binding remains.
		                        if (pcscStatusCallback != null) { // is anyone in java listening?
		                        	Log.d(TAG, ObjName + SubObjName + "onServiceConnected Disconnecting from remote service...");
		                            appContext.unbindService(connectionToPcscInterface); // request that the OS to unbind us from the remote service
		                            pcscStatusCallback.onPcscRefused(pcsclite, licenseFail.description(), licenseFail.code()); // if so, call them to "let them know"	
		                        }
		                        return;
		            		}
		            		break;
		                }
		                // the license state is not yet available, try again shortly
		                SystemClock.sleep(500);
		            }
		            // The same package is bound again with the PC/SC action through this same
		            // connection, so onServiceConnected runs a second time and takes the else
		            // branch. The license binding is not released here.
		            final Intent theIntent2 = new Intent(actionRequestPcscInterface); // configure the Intent action (service name we will contact)
		            theIntent2.setPackage(serviceInterfaces[0][1]); // configure the service package name
		            theIntent2.putExtra("Interface", interfaceNamePcsc); // configure our interface class name
		            pcscServiceInstalled = appContext.bindService(theIntent2, connectionToPcscInterface, Context.BIND_AUTO_CREATE);
		            if (!pcscServiceInstalled) {
		            	Log.e(TAG, ObjName + SubObjName + "onServiceConnected bindService failed.");	            	
		            }
	            } else {
		            pcsc = IRemotePcscService.Stub.asInterface(remoteBinder);// If we made it here, the remote PC/SC service was found so we can "save" away the handle.  We will need to use this to communicate to the remote service.
		            // Callbacks are registered before onPcscBound, and serviceVersion is read only
		            // after it, so the bound callback still sees the previous serviceVersion
		            // value.
		            pcsc.registerServiceCallback(callback); // register our Java callback hook with the remote PC/SC service
		            if (pcscStatusCallback != null) pcscStatusCallback.onPcscBound(pcsclite); // give our Java caller any internal information about the PC/SC service
		            serviceVersion = pcsc.serviceVersion(); // record the version of the remote PC/SC Lite service we just connected to
		            pcsc.requestStateOfReaders(callback);
	            }
            } catch (RemoteException e) {
				Log.w(TAG, ObjName + SubObjName + "onServiceConnected An unexpected error occured while tryng to communicate with the remote PC/SC service.");
				e.printStackTrace();
				// This unbinds only if the PC/SC handle was already set; a failure during the
				// license phase leaves the binding in place.
				unbindPcscService();
			}
        }
        @Override
        public void onServiceDisconnected(ComponentName remoteComponent) {
        	// we have been disconnected from the remote PC/SC service
            if (pcsc != null && pcscStatusCallback != null) pcscStatusCallback.onPcscUnbound();
            
            pcsc = null; // our handle is no longer valid
        }
    };
    public RemoteConnectionAndroid(JniPcscLite jniPcsc) {
    	this.pcsclite = jniPcsc;
    	this.appContext = this.pcsclite.applicationContext();
    	this.callback = new PcscClientCallback();
    }

    
    /**
     * The register(PcscStatusCallback cb, Activity activity) method can be
     * called by the Java client to register a PcscStatusCallback event that
     * will be called when the remote PC/SC service is bound or unbound.
     */
	@Override
	public boolean register(PcscStatusCallback cb, Activity activity) {
    	// Only one PcscStatusCallback at a time: a second register returns false until unregister.
    	if (pcscStatusCallback != null) {
            Log.e(TAG, ObjName + "Can't register. A PcscStatusCallback is already registered");
            return false;
    	}
    	pcscStatusCallback = cb;
    	
    	return true;
    }


    @Override
    public void unregister(PcscStatusCallback cb) {
    	// The argument is not compared; the current callback is always cleared.
    	pcscStatusCallback = null;
    }
    
    @Override
    public boolean register(PcscReaderCallback cb, Activity activity) {
    	// Reader callbacks are handed to PcscClientCallback, which decides whether more than one
    	// may be registered.
    	return this.callback.register(cb, activity);
	}

	@Override
	public void unregister(PcscReaderCallback cb) {
		this.callback.unregister(cb);
	}

    @Override
    public boolean bindPcscService() {
    	// Rows are tried in order, skipping row 0 while it is null. After a success, row 0 holds
    	// the matched row, so a later call tries it first.
    	for (String[] theService: serviceInterfaces) {
    		if (theService == null) continue;
    		Intent theIntent = new Intent(theService[3]); // configure the Intent action (service name we will contact)
    		theIntent.setPackage(theService[1]); // configure the service package name
    		theIntent.putExtra("Interface", theService[2]); // configure our interface class name
    		 // attempt to contact the remote service
    		pcscServiceInstalled = appContext.bindService(theIntent, connectionToPcscInterface, Context.BIND_AUTO_CREATE);
    		if (pcscServiceInstalled) { // if we where successful...
    			serviceInterfaces[0] = theService; // save the matched interface in the first element
    			// Native initialization gets the package of the row that accepted the bind, before
    			// any onServiceConnected has run.
    			initialize(this.appContext, theService[1]);
    			break; // we are done
    		}
    	}
    	if (!pcscServiceInstalled) Log.w(TAG, ObjName + "bindPcscService The user has not installed any version of our remote service apps so bindPcscService has failed.");
    	return pcscServiceInstalled;
    }
    
	@Override
	public void unbindPcscService() {
		// Nothing is unbound until the PC/SC handle is set. A failed callback unregistration is
		// ignored and the unbind still happens.
		if (pcsc != null) {
			try {
	            pcsc.unregisterServiceCallback(callback); // tell the service we are no longer interested in any callbacks.
            } catch (RemoteException e) {
            	// no op
            }
            appContext.unbindService(connectionToPcscInterface); // request that the OS to unbind us from the remote service
		}
	}
    /** List all exported interface in this service.
     * 
     * @return A List of InterfaceDescription Parcels describing each interface exported by this service.
     */
	@Override
	public List<InterfaceDescription> interfaces() {
        // Returns null when unbound, when the remote call fails, or when the service returns null.
        List<InterfaceDescription> remoteInterfaces = null; // so far, we have no collection of interface objects
		if (pcsc == null) {
        	Log.e(TAG, "You must call bindPcscService() before we can query PC/SC for a list of interfaces it supports.");
        } else {
	        try {
	                remoteInterfaces = pcsc.interfaces(); // request that the remote service return the current list of interfaces it exports
	                if (remoteInterfaces == null) { // the service failed to create a collection of interface objects
	                	Log.w(TAG, "The remote PC/SC service is old and does not support this interface.  An empty List<InterfaceDescription> will be returned.");
	                }
	        } catch (RemoteException e) {
	            Log.w(TAG, "The remote PC/SC service is old and does not support this interface.  An empty List<InterfaceDescription> will be returned.");
	        }
		}

        return remoteInterfaces; // return whatever we have to the caller
    }
	
	/**
     * Native initialization with the application context and the package
     * name of the bound remote service.
     */
	private native void initialize(Context context, String packageName);
}
