package com.galrinex.android.pcsc.type;

parcelable PcscServiceLicenseState;
