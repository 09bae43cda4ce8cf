/*
 * Backs each PcscFunctions call with a native method in the pcsclite-client-jni library. The
 * static initializer loads that library when the class is first initialized, so a missing library
 * fails at that point rather than at the first call. The class keeps only the application context.
 * PcscLite extends it and reaches these natives through super when it is not on Chrome OS. The out
 * parameters are filled by the native side.
 */
package com.galrinex.android.pcsclite.client;

import android.content.Context;

import com.galrinex.android.pcsc.type.BYTE_ARRAY;
import com.galrinex.android.pcsc.type.LPDWORD;
import com.galrinex.android.pcsc.type.SCARD_IO_REQUEST;
import com.galrinex.android.pcsc.type.SCARD_READERSTATE;

/**
 * The PC/SC-Lite calls, made in native code on the PC/SC-Lite client library.
 */
public class JniPcscLite implements PcscFunctions {
    static {
        // Throws UnsatisfiedLinkError when no build of the library matches the device's ABI.
        System.loadLibrary("pcsclite-client-jni");
    }

    /**
     * The application context is stored instead of the one passed in, so holding it does not keep
     * an activity alive.
     */
    private Context appContext;

    public JniPcscLite(Context context) {
        this.appContext = context.getApplicationContext();
    }

    public Context applicationContext() {
        return appContext;
    }

    /**
     * The new context handle comes back in phContext.dwValue and must be released with
     * SCardReleaseContext.
     */
    @Override public native int SCardEstablishContext(int dwScope, LPDWORD phContext);
    @Override public native int SCardReleaseContext(int hContext);
    @Override public native int SCardIsValidContext(int hContext);
    @Override public native int SCardConnect(int hContext, String szReader, int dwShareMode, int dwPreferredProtocols, LPDWORD phCard, LPDWORD pdwActiveProtocol);
    @Override public native int SCardReconnect(int hCard, int dwShareMode, int dwPreferredProtocols, int dwInitialization, LPDWORD pdwActiveProtocol);
    @Override public native int SCardDisconnect(int hCard, int dwDisposition);
    @Override public native int SCardBeginTransaction(int hCard);
    @Override public native int SCardEndTransaction(int hCard, int dwDisposition);
    @Override public native int SCardStatus(int hCard, BYTE_ARRAY szReaderName, LPDWORD pcchReaderLen, LPDWORD pdwState, LPDWORD pdwProtocol, BYTE_ARRAY pbAtr, LPDWORD pcbAtrLen);
    /**
     * Following PC/SC, the native side updates each entry's dwEventState, and rgbAtr when a card
     * is present; dwCurrentState is the caller's last known state.
     */
    @Override public native int SCardGetStatusChange(int hContext, int dwTimeout, SCARD_READERSTATE[] rgReaderStates);
    @Override public native int SCardControl(int hCard, int dwControlCode, BYTE_ARRAY pbSendBuffer, BYTE_ARRAY pbRecvBuffer);
    @Override public native int SCardTransmit(int hCard, byte[] pbSendBuffer, BYTE_ARRAY pbRecvBuffer);
    @Override public native int SCardTransmitEx(int hCard, SCARD_IO_REQUEST pioSendPci, byte[] pbSendBuffer, SCARD_IO_REQUEST pioRecvPci, BYTE_ARRAY pbRecvBuffer);
    @Override public native int SCardListReaders(int hContext, BYTE_ARRAY mszReaders, LPDWORD pcchReaders);
    @Override public native int SCardListReaderGroups(int hContext, BYTE_ARRAY mszGroups, LPDWORD pcchGroups);
    @Override public native int SCardCancel(int hContext);
    @Override public native int SCardGetAttrib(int hCard, int dwAttrId, BYTE_ARRAY pbAttr);
    @Override public native int SCardSetAttrib(int hCard, int dwAttrId, byte[] pbAttr);
}
