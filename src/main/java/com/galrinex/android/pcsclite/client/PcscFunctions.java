/*
 * Lists the PC/SC-Lite calls, which JniPcscLite implements natively and PcscLite routes to Chrome
 * OS when needed. Handles are plain ints. Out values come back in LPDWORD.dwValue and byte results
 * in BYTE_ARRAY.bytes.
 */
package com.galrinex.android.pcsclite.client;

import com.galrinex.android.pcsc.type.BYTE_ARRAY;
import com.galrinex.android.pcsc.type.LPDWORD;
import com.galrinex.android.pcsc.type.SCARD_IO_REQUEST;
import com.galrinex.android.pcsc.type.SCARD_READERSTATE;

/**
 * The PC/SC-Lite calls. Each returns a PC/SC return code, 0 on success, and fills its out
 * parameters.
 */
public interface PcscFunctions {
    /**
     * The context handle from this call is the hContext of ListReaders, GetStatusChange, Connect
     * and Cancel.
     */
    int SCardEstablishContext(int dwScope, LPDWORD phContext);
    int SCardReleaseContext(int hContext);
    int SCardIsValidContext(int hContext);
    /**
     * phCard receives the card handle used by every hCard call, and pdwActiveProtocol the protocol
     * that was negotiated.
     */
    int SCardConnect(int hContext, String szReader, int dwShareMode, int dwPreferredProtocols, LPDWORD phCard, LPDWORD pdwActiveProtocol);
    int SCardReconnect(int hCard, int dwShareMode, int dwPreferredProtocols, int dwInitialization, LPDWORD pdwActiveProtocol);
    int SCardDisconnect(int hCard, int dwDisposition);
    /**
     * Per PC/SC, each successful begin must be matched by SCardEndTransaction on the same hCard.
     */
    int SCardBeginTransaction(int hCard);
    int SCardEndTransaction(int hCard, int dwDisposition);
    int SCardStatus(int hCard, BYTE_ARRAY szReaderName, LPDWORD pcchReaderLen, LPDWORD pdwState, LPDWORD pdwProtocol, BYTE_ARRAY pbAtr, LPDWORD pcbAtrLen);
    int SCardGetStatusChange(int hContext, int dwTimeout, SCARD_READERSTATE[] rgReaderStates);
    int SCardControl(int hCard, int dwControlCode, BYTE_ARRAY pbSendBuffer, BYTE_ARRAY pbRecvBuffer);
    int SCardTransmit(int hCard, byte[] pbSendBuffer, BYTE_ARRAY pbRecvBuffer);
    int SCardTransmitEx(int hCard, SCARD_IO_REQUEST pioSendPci, byte[] pbSendBuffer, SCARD_IO_REQUEST pioRecvPci, BYTE_ARRAY pbRecvBuffer);
    /**
     * Per PC/SC, the names arrive as one multi-string: each name is null-terminated and an extra
     * null ends the list.
     */
    int SCardListReaders(int hContext, BYTE_ARRAY mszReaders, LPDWORD pcchReaders);
    int SCardListReaderGroups(int hContext, BYTE_ARRAY mszGroups, LPDWORD pcchGroups);
    /**
     * Per PC/SC, this ends a blocking SCardGetStatusChange on the same context, called from
     * another thread.
     */
    int SCardCancel(int hContext);
    int SCardGetAttrib(int hCard, int dwAttrId, BYTE_ARRAY pbAttr);
    int SCardSetAttrib(int hCard, int dwAttrId, byte[] pbAttr);
}
