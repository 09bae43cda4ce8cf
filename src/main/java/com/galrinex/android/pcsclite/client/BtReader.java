package com.galrinex.android.pcsclite.client;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.galrinex.android.pcsc.IRemotePcscServiceBtStatus;
import com.galrinex.android.pcsc.type.BtReaderConstants;

import java.util.Map;

/**
 * Before the service can be contacted, bindBtReader() must be called. This
 * will cause the class to attempt to contact the remote service using the
 * Intent action:
 * com.galrinex.android.pcsclite.service.ipc.action.BIND_BTSTATUS and asks the
 * operating system to bind to the service. This causes the system to call our
 * onServiceConnected method. We can then use a service handle to communicate
 * to/from the PC/SC service as if it was a local service.
 */
public class BtReader implements BtReaderConstants {

    private static final String TAG = "galriNex"; // tag for logging
    private static final String ObjName = "BtReader::"; // tag for logging

    private static final String btStatusServiceName = "com.galrinex.android.pcsclite.service.ipc.action.BIND_BTSTATUS"; // intent name of the remote service we will contact

    /**
     * Slot 0 starts empty and is skipped by bindBtReader; after a successful bind it holds the
     * bound package, so a later bindBtReader call tries that package first.
     */
    protected String[] packages = {null, "com.galrinex.android.credential.service", "com.galrinex.android.enterprise.credential.service", "com.galrinex.android.pcsclite.service"}; // packages that may host the remote service. The first element is populated with the package that was bound.

    protected Context appContext; // we need this handle to contact the remote service
    protected IRemotePcscServiceBtStatus bt; // reference to the actual BT handle, generated from the AIDL, set when the connection between our service/client is established.
    protected int causeOfValidityFailure; // if not a valid BT instance, this is the reason why...

    private boolean btServiceInstalled; // true if we were successful in binding to the remote service
    private boolean btServiceInitialized; // true if the remote service successfully initialized
    private BtClientCallback callback;
    private BtStatusCallback btStatusCallback;

	/**
     * This is the interface method that is called by the Android Service
     * Manager when a connection to the remote PC/SC service is established.  We
     * can use the "service" object to contact the remote PC/SC service as if it
     * was a local service.
     */
    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName remoteComponent, IBinder theBinder) {
            // Without a binder, bt stays unset, checkValidity keeps failing and onBtStatusBound is
            // never delivered for this connection.
            if (theBinder == null) {
                Log.e(TAG, ObjName + "onServiceConnected Remote service failed to return an interface !!!");
                return;
            }
            // This flag stays true after a disconnect; only bt is cleared, so checkValidity then
            // fails on the bt check.
            if (!btServiceInitialized) {
                // we were successful in binding to the remote service
                btServiceInitialized = true;
            }
            // save the service handle we can use in future calls to communicate to the remote service
            bt = IRemotePcscServiceBtStatus.Stub.asInterface(theBinder);
            // The status callback is registered before onBtStatusBound fires. If registration
            // throws, bt is already set but the client is not told the service is bound.
            try {
	            bt.registerBtStatusCallback(callback);
            } catch (RemoteException e) {
	            e.printStackTrace();
	            return;
            }
            if (btStatusCallback != null) btStatusCallback.onBtStatusBound(BtReader.this);
        }
        @Override
        public void onServiceDisconnected(ComponentName remoteComponent) {
            bt = null;
            if (btStatusCallback != null) btStatusCallback.onBtStatusUnbound();
            else Log.w(TAG, ObjName + "onServiceDisconnected no BtReader client callback");
        }
    };

    public BtReader(Context context) {
    	this.appContext = context.getApplicationContext();
    	this.callback = new BtClientCallback();
    }
    
    /**
     * Only one BtStatusCallback at a time: a second register returns false until unregister clears
     * the first.
     */
    public boolean register(BtStatusCallback cb, Activity activity) {
    	if (this.btStatusCallback != null) {
            Log.e(TAG, ObjName + "register Can't register. A BtStatusCallback is already registered");
            return false;
    	}
    	btStatusCallback = cb;
    	callback.register(btStatusCallback, activity);
    	return true;
    }
    
    /**
     * The argument is not compared; whatever callback is currently registered is removed.
     */
    public void unregister(BtStatusCallback cb) {
    	if (this.btStatusCallback == null) return;
    	this.callback.unregister(btStatusCallback);
    	btStatusCallback = null;
    }
    
    /**
     * Returns true only when the bind succeeded, a binder arrived and bt is still set. Each call
     * resets the cause to 0, and every failure sets it to -1.
     */
    protected boolean checkValidity() {
        causeOfValidityFailure = 0;
        if (!btServiceInstalled) {
            // Our remote PC/SC service could not be found or the Android Service Manager was unable to bind to the remote PC/SC service...
            causeOfValidityFailure = -1;
        } else if (!btServiceInitialized) {
            // Our remote PC/SC service could not be found...
            causeOfValidityFailure = -1;
        } else if (bt == null) {
            // Our handle to the remote PC/SC Lite service is invalid...
            causeOfValidityFailure = -1;
        } else {
            // the PC/SC service is running in the remote service...
            return true;
        }
        return false;
    }
    
    /**
     * Returns null both when not bound and when the remote call fails; the same warning is logged
     * in either case.
     */
    public Map<String, String> getPairedReaders() {
    	if (bt != null) {
    		try {
    			return bt.getPairedReaders();
    		} catch (RemoteException e) {
    			e.printStackTrace();
    		} catch (IllegalArgumentException e) {
                e.printStackTrace();
    		}
    	}
    	Log.w(TAG, ObjName + "getPairedReaders The remote PC/SC service is old and does not support this method and null will be returned.");
    	return null;
    }
    
    /**
     * The address is recorded before the remote call, only when bound, and is kept when the call
     * then fails. Returns -1 if unbound or on remote failure.
     */
    public int connect(String btAddr) {
    	int ret = -1;
    	if (bt != null) {
    		BtClientCallback.setLastBtAddress(btAddr);
    		try {
	            ret = bt.connect(btAddr);
            } catch (RemoteException e) {
	            e.printStackTrace();
            }
    	}
    	return ret;
    }
    
    public int connectionState() {
    	int ret = -1;
    	if (bt != null) {
    		try {
    			ret = bt.connectionState();
    		} catch (RemoteException e) {
    			e.printStackTrace();
    		}
    	}
    	return ret;
    }
    
    /**
     * If the per-address query throws, this falls back to the state of the current connection.
     * Returns -1 when unbound or when both calls fail.
     */
    public int connectionStateOf(String btAddr) {
    	int ret = -1;
    	if (bt != null) {
    		try {
    			ret = bt.connectionStateOf(btAddr);
    		} catch (RemoteException e) {
    			try {
    				ret = bt.connectionState();
    			} catch (RemoteException e1) {
    				e1.printStackTrace();
    			}
    			e.printStackTrace();
    		}

    	}
    	return ret;
    }
    
    public void cancelConnect() {
    	if (bt != null) {
    		try {
    			bt.cancelConnect();
    		} catch (RemoteException e) {
    			e.printStackTrace();
    		}
    	}
    }
    
    public int waitOnStatusChange(int currentState) {
    	int ret = -1;
    	if (bt != null) {
    		try {
    			ret = bt.waitOnStatusChange(currentState);
    		} catch (RemoteException e) {
    			e.printStackTrace();
    		}
    	}
    	return ret;
    }

    /**
     * The version getters return 0, not -1, when unbound or when the remote call fails.
     */
    public int driverVersion() {
    	int ret = 0;
    	if (bt != null) {
    		try {
    			ret = bt.driverVersion();
    		} catch (RemoteException e) {
    			e.printStackTrace();
    		}
    	}
    	return ret;
    }

    public int cryptoVersion() {
    	int ret = 0;
    	if (bt != null) {
    		try {
    			ret = bt.cryptoVersion();
    		} catch (RemoteException e) {
    			e.printStackTrace();
    		}
    	}
    	return ret;
    }
    
    public int readerVersion() {
    	int ret = 0;
    	if (bt != null) {
    		try {
    			ret = bt.readerVersion();
    		} catch (RemoteException e) {
    			e.printStackTrace();
    		}
    	}
    	return ret;
    }

    /**
     * A failed per-address query falls back to driverVersion(), which yields 0 if that call also
     * fails.
     */
    public int driverVersionOf(String btAddress) {
    	int ret = 0;
    	if (bt != null) {
    		try {
    			ret = bt.driverVersionOf(btAddress);
    		} catch (RemoteException e) {
    			ret = driverVersion();
    		}
    	}
    	return ret;
    }

    public int readerVersionOf(String btAddress) {
    	int ret = 0;
    	if (bt != null) {
    		try {
    			ret = bt.readerVersionOf(btAddress);
    		} catch (RemoteException e) {
    			ret = readerVersion();
    		}
    	}
    	return ret;
    }

    public boolean bindBtReader() {
		// On Chrome OS no bind is attempted; false is returned and packages[0] is left unchanged.
		if (Build.BRAND.equalsIgnoreCase("chromium")) {
			Log.w(TAG, "Support for Chrome OS does not currently include support for the galriNex Bluetooth smartcard reader 3000MP (Only USB readers are supported)");
			return false;
		}
		// Candidates are tried in array order and the first package that accepts the bind wins;
		// later ones are not tried.
		for (String pkg: packages) {
			if (pkg == null) continue;
			Intent theIntent = new Intent(btStatusServiceName); // configure the Intent action (service name we will contact)
			theIntent.setPackage(pkg); // configure the service package name
	        theIntent.putExtra("Interface", "IRemotePcscServiceBtStatus"); // configure our interface class name
			 // attempt to contact the remote bt service
			btServiceInstalled = appContext.bindService(theIntent, connection, Context.BIND_AUTO_CREATE);
			if (btServiceInstalled) { // if we where successful...
				packages[0] = pkg; // save the package name in the appropriate parm
				break; // we are done
			}
		}
		// The warning depends on packages[0], which stays set from an earlier success even if this
		// attempt failed.
		if (packages[0] == null) Log.w(TAG, ObjName + "bindBtReader The user has not yet installed any version of our remote service apps so bindPcscService has failed.");
		return btServiceInstalled;
	}

	public void unbindBtReader() {
        // Nothing is unbound unless a binder was received, including when bindService succeeded
        // but onServiceConnected has not yet run.
        if (bt == null) {
            Log.w(TAG, ObjName + "unbindBtReader WARNING: no service connection");
            return;
        }
        try {
	        bt.unregisterBtStatusCallback(callback); // tell the service we are no longer interested in any callbacks.
        } catch (RemoteException e) {
	        e.printStackTrace();
        }
        // Unbinding goes ahead even when unregistering the callback failed.
        appContext.unbindService(connection); // request that the OS to unbind us from the remote service
        bt = null;
	}


}
