package com.galrinex.android.pcsc;

import com.galrinex.android.pcsc.type.PcscServiceLicenseState;

/** The licence interface of the "Credentials for Enterprise" service. */
interface IRemotePcscServiceLicense {
	boolean keyRequired();
	PcscServiceLicenseState state();
}
