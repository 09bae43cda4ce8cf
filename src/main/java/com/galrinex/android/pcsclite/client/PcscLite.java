/*
 * Chooses a connection from Build.BRAND at construction and keeps it in remote for the object's
 * whole life. Registration, binding and interface listing always go through remote. Each PC/SC
 * call tests chrome: when it is set, the call goes to RemoteConnectionChromeOS, and otherwise to
 * the native method inherited from JniPcscLite. chrome is set only in the Chrome OS case, where it
 * is the same object as remote.
 */
package com.galrinex.android.pcsclite.client;

import android.app.Activity;
import android.content.Context;
import android.os.Build;

import com.galrinex.android.pcsc.type.BYTE_ARRAY;
import com.galrinex.android.pcsc.type.InterfaceDescription;
import com.galrinex.android.pcsc.type.LPDWORD;
import com.galrinex.android.pcsc.type.SCARD_IO_REQUEST;
import com.galrinex.android.pcsc.type.SCARD_READERSTATE;
import com.galrinex.android.pcsclite.client.android.RemoteConnectionAndroid;
import com.galrinex.android.pcsclite.client.chrome.RemoteConnectionChromeOS;

import java.util.List;

/**
 * The PC/SC-Lite client. bindPcscService() must be called, and onPcscBound received, before the
 * PC/SC calls. On Android the calls go to the PC/SC-Lite daemon of the bound service; on Chrome OS
 * (Build.BRAND "chromium") they go to the Chrome OS "Smart Card Connector".
 */
public class PcscLite extends JniPcscLite {
    /**
     * Never null once the constructor has run.
     */
    private RemoteConnectionInterface remote;
    /**
     * Non-null only on Chrome OS; each SCard override tests it for null to choose its path.
     */
    private RemoteConnectionChromeOS chrome;

    public PcscLite(Context context) {
        super(context);
        // equalsIgnoreCase means "chromium" and "Chromium" both pick Chrome OS, while any other
        // brand picks the Android service connection.
        if (Build.BRAND.equalsIgnoreCase("chromium")) {
            chrome = new RemoteConnectionChromeOS(this);
            remote = chrome;
        } else {
            remote = new RemoteConnectionAndroid(this);
        }
    }

    /**
     * Overloaded on the callback type: a PcscStatusCallback hears bind, unbind and refusal, and a
     * PcscReaderCallback hears attach and detach.
     */
    public boolean register(PcscStatusCallback cb, Activity activity) {
        return remote.register(cb, activity);
    }

    public void unregister(PcscStatusCallback cb) {
        remote.unregister(cb);
    }

    public boolean register(PcscReaderCallback cb, Activity activity) {
        return remote.register(cb, activity);
    }

    public void unregister(PcscReaderCallback cb) {
        remote.unregister(cb);
    }

    /**
     * Returns the chosen connection's result.
     */
    public boolean bindPcscService() {
        return remote.bindPcscService();
    }

    public void unbindPcscService() {
        remote.unbindPcscService();
    }

    /**
     * The list comes from the chosen connection, not from the native PC/SC calls.
     */
    public List<InterfaceDescription> interfaces() {
        return remote.interfaces();
    }

    /**
     * Every SCard override below uses this same test. A new PC/SC method added without it would
     * call the native method on Chrome OS instead of the connector.
     */
    @Override
    public int SCardEstablishContext(int dwScope, LPDWORD phContext) {
        // The path is fixed at construction, so a context handle from one path is always given
        // back to that same path.
        return chrome != null ? chrome.SCardEstablishContext(dwScope, phContext) : super.SCardEstablishContext(dwScope, phContext);
    }

    @Override
    public int SCardReleaseContext(int hContext) {
        return chrome != null ? chrome.SCardReleaseContext(hContext) : super.SCardReleaseContext(hContext);
    }

    @Override
    public int SCardIsValidContext(int hContext) {
        return chrome != null ? chrome.SCardIsValidContext(hContext) : super.SCardIsValidContext(hContext);
    }

    @Override
    public int SCardConnect(int hContext, String szReader, int dwShareMode, int dwPreferredProtocols, LPDWORD phCard, LPDWORD pdwActiveProtocol) {
        // The card handle returned here belongs to the same path as hContext and is used by the
        // later hCard calls.
        return chrome != null ? chrome.SCardConnect(hContext, szReader, dwShareMode, dwPreferredProtocols, phCard, pdwActiveProtocol) : super.SCardConnect(hContext, szReader, dwShareMode, dwPreferredProtocols, phCard, pdwActiveProtocol);
    }

    @Override
    public int SCardReconnect(int hCard, int dwShareMode, int dwPreferredProtocols, int dwInitialization, LPDWORD pdwActiveProtocol) {
        return chrome != null ? chrome.SCardReconnect(hCard, dwShareMode, dwPreferredProtocols, dwInitialization, pdwActiveProtocol) : super.SCardReconnect(hCard, dwShareMode, dwPreferredProtocols, dwInitialization, pdwActiveProtocol);
    }

    @Override
    public int SCardDisconnect(int hCard, int dwDisposition) {
        return chrome != null ? chrome.SCardDisconnect(hCard, dwDisposition) : super.SCardDisconnect(hCard, dwDisposition);
    }

    @Override
    public int SCardBeginTransaction(int hCard) {
        return chrome != null ? chrome.SCardBeginTransaction(hCard) : super.SCardBeginTransaction(hCard);
    }

    @Override
    public int SCardEndTransaction(int hCard, int dwDisposition) {
        return chrome != null ? chrome.SCardEndTransaction(hCard, dwDisposition) : super.SCardEndTransaction(hCard, dwDisposition);
    }

    @Override
    public int SCardStatus(int hCard, BYTE_ARRAY szReaderName, LPDWORD pcchReaderLen, LPDWORD pdwState, LPDWORD pdwProtocol, BYTE_ARRAY pbAtr, LPDWORD pcbAtrLen) {
        return chrome != null ? chrome.SCardStatus(hCard, szReaderName, pcchReaderLen, pdwState, pdwProtocol, pbAtr, pcbAtrLen) : super.SCardStatus(hCard, szReaderName, pcchReaderLen, pdwState, pdwProtocol, pbAtr, pcbAtrLen);
    }

    @Override
    public int SCardGetStatusChange(int hContext, int dwTimeout, SCARD_READERSTATE[] rgReaderStates) {
        // On either path this can block for up to dwTimeout; SCardCancel on the same context ends
        // the wait.
        return chrome != null ? chrome.SCardGetStatusChange(hContext, dwTimeout, rgReaderStates) : super.SCardGetStatusChange(hContext, dwTimeout, rgReaderStates);
    }

    @Override
    public int SCardControl(int hCard, int dwControlCode, BYTE_ARRAY pbSendBuffer, BYTE_ARRAY pbRecvBuffer) {
        return chrome != null ? chrome.SCardControl(hCard, dwControlCode, pbSendBuffer, pbRecvBuffer) : super.SCardControl(hCard, dwControlCode, pbSendBuffer, pbRecvBuffer);
    }

    @Override
    public int SCardTransmit(int hCard, byte[] pbSendBuffer, BYTE_ARRAY pbRecvBuffer) {
        return chrome != null ? chrome.SCardTransmit(hCard, pbSendBuffer, pbRecvBuffer) : super.SCardTransmit(hCard, pbSendBuffer, pbRecvBuffer);
    }

    @Override
    public int SCardTransmitEx(int hCard, SCARD_IO_REQUEST pioSendPci, byte[] pbSendBuffer, SCARD_IO_REQUEST pioRecvPci, BYTE_ARRAY pbRecvBuffer) {
        return chrome != null ? chrome.SCardTransmitEx(hCard, pioSendPci, pbSendBuffer, pioRecvPci, pbRecvBuffer) : super.SCardTransmitEx(hCard, pioSendPci, pbSendBuffer, pioRecvPci, pbRecvBuffer);
    }

    @Override
    public int SCardListReaders(int hContext, BYTE_ARRAY mszReaders, LPDWORD pcchReaders) {
        return chrome != null ? chrome.SCardListReaders(hContext, mszReaders, pcchReaders) : super.SCardListReaders(hContext, mszReaders, pcchReaders);
    }

    @Override
    public int SCardListReaderGroups(int hContext, BYTE_ARRAY mszGroups, LPDWORD pcchGroups) {
        return chrome != null ? chrome.SCardListReaderGroups(hContext, mszGroups, pcchGroups) : super.SCardListReaderGroups(hContext, mszGroups, pcchGroups);
    }

    @Override
    public int SCardCancel(int hContext) {
        return chrome != null ? chrome.SCardCancel(hContext) : super.SCardCancel(hContext);
    }

    @Override
    public int SCardGetAttrib(int hCard, int dwAttrId, BYTE_ARRAY pbAttr) {
        return chrome != null ? chrome.SCardGetAttrib(hCard, dwAttrId, pbAttr) : super.SCardGetAttrib(hCard, dwAttrId, pbAttr);
    }

    @Override
    public int SCardSetAttrib(int hCard, int dwAttrId, byte[] pbAttr) {
        return chrome != null ? chrome.SCardSetAttrib(hCard, dwAttrId, pbAttr) : super.SCardSetAttrib(hCard, dwAttrId, pbAttr);
    }
}
