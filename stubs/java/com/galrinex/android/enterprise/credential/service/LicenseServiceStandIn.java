package com.galrinex.android.enterprise.credential.service;

import com.galrinex.android.pcsc.IRemotePcscServiceLicense;
import com.galrinex.android.pcsc.type.PcscServiceLicenseFailure;
import com.galrinex.android.pcsc.type.PcscServiceLicenseState;

/**
 * Stand-in for the "Credentials for Enterprise" licence service, not its code: a key is always
 * required and none is ever valid, so it refuses every client.
 */
public class LicenseServiceStandIn extends IRemotePcscServiceLicense.Stub {
    public static final String NO_KEY = "No valid license key has been entered";

    @Override
    public boolean keyRequired() {
        return true;
    }

    @Override
    public PcscServiceLicenseState state() {
        return new PcscServiceLicenseState(false, NO_KEY, PcscServiceLicenseFailure.CODE_NO_VALID_LICENSE_KEY_ENTERED);
    }
}
