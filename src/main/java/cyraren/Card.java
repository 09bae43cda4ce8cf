/*
 * Drives one USB smart-card reader over bulk transfers. open() claims interface 0, records its
 * bulk-in, bulk-out and optional interrupt-in endpoints, and reads string descriptors 1 and 2 as
 * the manufacturer and reader names. Each command built here is a 10-byte header plus payload,
 * with header byte 6 taken from the shared wrapping counter bSeq. _Write sends the command, _Read
 * collects the reply, and most replies are judged by their length and byte 7. PowerOn stores the
 * parsed ATR in atrInfo, which getProtocol and therefore transApdu read, so the calls must run in
 * the order open, PowerOn, transApdu.
 */
package cyraren;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

public class Card {

	/**
	 * Static, so it is shared by every Card. While true, PowerOn skips the PPS and IFSC setup, and
	 * transApdu sends each APDU through _trans whatever the protocol is.
	 */
	static boolean isR301UB = true;
	public static final int USB_ENDPOINT_XFER_INT = 3;
	private static final int USB_DIR_IN = 0x80;
	private static final int USB_DIR_OUT = 0;
	private static final int USB_ENDPOINT_XFER_BULK = 2;
	/**
	 * Evaluates to 65546. It caps the payload in Apdu_Transmit and sizes the receive scratch
	 * buffer in _trans.
	 */
	static final int CMD_BUF_SIZE = 65528 + 10 + 8;
	public static final int TRANSAPDU = 1;
	public static final int TRANSOTHER = 2;
	private UsbManager mUsbManager;
	private UsbDevice mUsbDevice = null;
	public UsbDeviceConnection mConnection = null;

	private UsbInterface mIntf;
	private UsbEndpoint mPointOut;
	private UsbEndpoint mPointIn;
	/**
	 * Stays null when interface 0 has no interrupt-in endpoint, and checkCardStatues reads from
	 * it.
	 */
	public UsbEndpoint mIntPointIn;
	private String mReaderName = "";
	private String mManufacturerName = "";
	/**
	 * Null until PowerOn succeeds, and every ATR getter hands it to Catr, so those getters need
	 * PowerOn first.
	 */
	private atr atrInfo;
	/**
	 * Set by PowerOn only when isR301UB is false, then passed to the first T=1 exchange in
	 * transApdu and cleared.
	 */
	private boolean T1cardshouldInit = false;
	private int cardstate = 1;
	private int bSeq = 0;

	public Card(UsbManager mManager, UsbDevice mDev) {
		mUsbManager = mManager;
		mUsbDevice = mDev;
	}

	/**
	 * Returns the current value and then advances, wrapping 255 to 0: a call that returns 255
	 * leaves 0 for the next one. It is synchronized so two commands built at once do not get the
	 * same number.
	 */
	synchronized public int getAndIncSeq() {
		int tmp = bSeq;
		bSeq++;
		if (bSeq >= 256) {
			bSeq = 0;
		}
		return tmp;
	}

	public String getReaderName() {

		return mReaderName;

	}

	public String getObj() {
		return mUsbDevice.getDeviceName();
	}

	/**
	 * Reads up to 16 bytes from the interrupt endpoint. Only a 2-byte message counts: a second
	 * byte of 2 returns 2 and a second byte of 3 returns 0. Any other message, a timeout, or an
	 * exception gives -1.
	 */
	public int checkCardStatues(int timeout) {

        byte buffer[]=new byte[16];
		try {
			int result = mConnection.bulkTransfer(this.mIntPointIn, buffer,
					buffer.length, timeout);
			if (result == 2) {
				if ((0x000000FF & buffer[1]) == 2) {
					return 2;
				} else if ((0x000000FF & buffer[1]) == 3) {
					return 0;
				}
			}
		} catch (Exception e) {
		}

		return -1;
	}

	/**
	 * desc: Close device
	 * @return0 succeed :others fail
	 */
	public int close() {
		// Returns -1 when the device was never opened or is already closed. open calls this first,
		// so reopening releases the earlier claim.
		if (mConnection != null) {
			mConnection.releaseInterface(mIntf);
			mConnection.close();
			mConnection = null;
			return 0;
		}

		return -1;
	}

	/**
	 * desc: Open device
	 * @return0 succeed :others fail
	 */
	public int open() {
		// Returns 2 for any other vendor ID without touching the device. It returns -1 when either
		// bulk endpoint is missing or openDevice fails, and 0 otherwise.
		if (mUsbDevice.getVendorId() == 2414) { 

			close();
			mIntf = mUsbDevice.getInterface(0);
			int endCnt = mIntf.getEndpointCount();

			// When several endpoints match the same kind, the last one scanned wins. The interrupt
			// endpoint is optional, but both bulk endpoints are required below.
			for (int index = 0; index < endCnt; index++) {
				UsbEndpoint nPoint = mIntf.getEndpoint(index); 
				int nDirection = nPoint.getDirection(); 
				int nType = nPoint.getType(); 
				if (USB_ENDPOINT_XFER_BULK == nType) { 
					if (nDirection == USB_DIR_OUT) { 
						mPointOut = nPoint;
					} else if (USB_DIR_IN == nDirection) { 
						mPointIn = nPoint;
					}
				} else if (USB_ENDPOINT_XFER_INT == nType
						&& USB_DIR_IN == nDirection) {
					mIntPointIn = nPoint;
				}
			}
			if (mPointIn == null || mPointOut == null) { 
				return -1;
			}

			mConnection = mUsbManager.openDevice(mUsbDevice); 

			if (mConnection == null) { 
				return -1;
			}

			// The force flag lets the claim succeed even if a kernel driver holds the interface.
			mConnection.claimInterface(mIntf, true); 

			// GET_DESCRIPTOR requests for the string descriptors 1 and 2
			byte DescriptorType = 3;
			final int req = 6;
			// USB standard GET_DESCRIPTOR (request 6) with a device-to-host, standard,
			// device-recipient request type.
			final int req_type_in = 0x80 | 0x00 | 0x00;
			byte DescriptorIndex = 1;
			byte bytes[] = new byte[256];
			// wValue puts the descriptor type in the high byte, so type 3 with index 1 gives
			// 0x0301. wIndex 0 asks for no particular language.
			int descriptorValue = (DescriptorType << 8) | DescriptorIndex;
			int length = mConnection.controlTransfer(req_type_in, req,
					descriptorValue, 0, bytes, bytes.length, 2000);
			mManufacturerName = "";
			if (length < 2) {
				mManufacturerName = mManufacturerName + "FT CCID Card";
			}

			else {

				// Byte 0 is the descriptor's total length and byte 1 is its type. The UTF-16LE
				// text starts at offset 2, and only the low byte of each character is kept. A
				// length of 8 gives i = 2, 4 and 6, which makes three characters.
				if ((bytes[1] & 0x000000FF) == 0x03) {
					// unicode
					for (int i = 2; i < (0x000000FF & bytes[0]); i += 2) {
						mManufacturerName = mManufacturerName
								+ (char) bytes[i + 0];
					}

				} else { // error
					mManufacturerName = mManufacturerName + "FT CCID Card";
				}

			}

			// Same request for index 2, reusing the same buffer; the result becomes the reader
			// name.
			DescriptorIndex = 2;
			length = mConnection.controlTransfer(req_type_in, req,
					(DescriptorType << 8) | DescriptorIndex, 0,
					bytes, bytes.length, 2000);
			mReaderName = "";
			if (length < 2) {
				mReaderName = mReaderName + "unknown";
			}

			else { 

				if ((bytes[1] & 0x000000FF) == 0x03) {
					for (int i = 2; i < (0x000000FF & bytes[0]); i += 2) {
						mReaderName = mReaderName + (char) bytes[i + 0];
					}

				} else { // error
					mReaderName = mReaderName + "unknown";
				}

			}

			return 0;
		} else {
			return 2;
		}

	}

	public String getManufacturerName() {
		return mManufacturerName;
	}

	public int getProtocol() {
		return Catr.getProtocol(atrInfo);
	}

	public byte[] getAtr() {
		return Catr.getAtr(atrInfo);
	}

	public byte[] getHistory() {

		return Catr.getHistory(atrInfo);
	}

	public byte[] getXrc() {
		return Catr.getXrc(atrInfo);
	}

	public int getIfsc() {

		return Catr.getIfsc(atrInfo);
	}

	public int getVendorId() {
		return (mUsbDevice == null) ? (-1) : (mUsbDevice.getVendorId());
	}

	public int getProductId() {
		return (mUsbDevice == null) ? (-1) : (mUsbDevice.getProductId());
	}

	/**
	 * Sends a bare 10-byte header of type 0x65 and returns the low three bits of reply byte 7, so
	 * a byte 7 of 0x01 returns 1. It returns 612 when the transfer fails, the reply is under 8
	 * bytes, or bit 0x40 of byte 7 is set.
	 */
	synchronized public int getcardStatus() {

		byte[] data = new byte[10];
		byte[] recBuff = new byte[128];
		int[] len = new int[2];
		data[0] = (byte) 0x65;
		data[1] = (byte) 0x00;
		data[2] = (byte) 0x00;
		data[3] = (byte) 0x00;
		data[4] = (byte) 0x00;
		data[5] = (byte) 0x00;
		data[6] = (byte) getAndIncSeq();
		data[7] = (byte) 0x00;
		data[8] = (byte) 0x00;
		data[9] = (byte) 0x00;
		if (_trans(data, data.length, recBuff, len, TRANSOTHER) != 0) {
			return 612;
		}
		if (len[0] < 8) {
			return 612;
		}
		if ((recBuff[7] & 0x40) != 0) {
			return 612;
		}
		return (recBuff[7] & 0x07);

	}

	/**
	 * cmdPowerOn fills pSendBuffer with the reply. The bytes after the 10-byte header are the ATR,
	 * so a 22-byte reply gives a 12-byte ATR. That ATR is parsed into a fresh atrInfo, replacing
	 * the previous one.
	 */
	public int PowerOn() {
		byte[] pSendBuffer = new byte[256];
		int[] pSendBufferLength = new int[2];
		int power = cmdPowerOn(pSendBufferLength, pSendBuffer, 0);
		if (power == 0) {
			byte[] tmp = new byte[pSendBufferLength[0] - 10];
			System.arraycopy(pSendBuffer, 10, tmp, 0, tmp.length);
			atrInfo = new atr();
			Catr.analysis_atr(tmp, tmp.length, atrInfo);
			if (!isR301UB) {
				byte[] pps = Catr.getPpsParam(atrInfo);
				t1_ApduTransmit.setIFSC(Catr.getIfsc(atrInfo));
				setSpps(pps, pps.length);
				T1cardshouldInit = true;
			}
		} else {
			return 612;
		}
		return 0;
	}

	/**
	 * Sends header type 0x61 followed by the pps bytes. Header byte 1 holds only the low 8 bits of
	 * length, and pps must contain at least length bytes.
	 */
	private int setSpps(byte[] pps, int length) {

		byte[] sendBuff = new byte[10 + length];
		int[] retLen = new int[2];
		sendBuff[0] = (byte) 0x61;
		sendBuff[1] = (byte) (length & 0xff);
		sendBuff[2] = (byte) (0x00);
		sendBuff[3] = (byte) (0x00);
		sendBuff[4] = 0;
		sendBuff[5] = 0;
		sendBuff[6] = (byte) getAndIncSeq();
		sendBuff[7] = (byte) 0x00;
		sendBuff[8] = (byte) (0x00);
		sendBuff[9] = (byte) (0x00);
		System.arraycopy(pps, 0, sendBuff, 10, length);

		// This preset is overwritten, because _Read stores the number of bytes actually read.
		retLen[0] = length;
		byte[] recBuff = new byte[256];
		int ret = _trans(sendBuff, sendBuff.length, recBuff, retLen,
				TRANSOTHER);
		if (ret != 0) {
			return 612;
		}
		if (retLen[0] < 8) {
			return 612;
		}
		if ((recBuff[7] & 0x40) != 0) {
			return 612;
		}

		return 0;

	}

	/**
	 * nVoltageType goes into header byte 7, and PowerOn passes 0. The reply can fill the whole
	 * pSendBuffer, since _Read uses the buffer's length rather than the 64 preset here.
	 */
	private int cmdPowerOn(int[] pSendBufferLength, byte[] pSendBuffer,
			int nVoltageType) {

		byte[] data = new byte[10];
		data[0] = (byte) 0x62;
		data[1] = 0;
		data[2] = 0;
		data[3] = 0;
		data[4] = 0;
		data[5] = 0;
		data[6] = (byte) getAndIncSeq();

		data[7] = (byte) (nVoltageType & 0xff);
		data[8] = 0;
		data[9] = 0;
		pSendBufferLength[0] = 64;
		int result = _trans(data, data.length, pSendBuffer, pSendBufferLength,
				TRANSOTHER);
		if (result != 0) {
			return 612;
		}
		if (pSendBufferLength[0] < 8) {
			return 612;
		}
		if ((pSendBuffer[7] & 0x40) != 0) {
			return 612;
		}
		return 0;

	}

	public int PowerOff() {
		byte[] data = new byte[10];
		return CmdPowerOff(data);
	}

	/**
	 * cmd doubles as the receive buffer, so the reply overwrites it and at most 10 reply bytes
	 * fit. Those 10 bytes are copied to data, and the status checks read the reply's byte 7.
	 */
	private int CmdPowerOff(byte[] data) {

        byte[] cmd = new byte[10];
        int[] length=new int[2];
		cmd[0] = (byte) 0x63;
		cmd[1] = 0;
		cmd[2] = 0;
		cmd[3] = 0;
		cmd[4] = 0;
		cmd[5] = 0;
		cmd[6] = (byte) getAndIncSeq();

		cmd[7] = 0;
		cmd[8] = 0;
		cmd[9] = 0;
		length[0] = cmd.length;
		int result = _trans(cmd, cmd.length, cmd, length, TRANSOTHER);
		System.arraycopy(cmd, 0, data, 0, 10);
		if (result != 0) {
			return 612;
		}
		if (length[0] < 8) {
			return 612;
		}
		if ((cmd[7] & 0x40) != 0) {
			return 612;
		}
		return 0;

	}

	/**
	 * Builds a type 0x6F header with the payload at offset 10 and wReceiveSize in bytes 8 and 9,
	 * low byte first. It returns 614 when nLen exceeds CMD_BUF_SIZE; otherwise it returns the
	 * _Write result, 0 or -1.
	 */
	public int Apdu_Transmit(int nLen, byte[] pSendBuffer, short wReceiveSize,
			byte nBWI) {

		byte[] lpRecvData = new byte[65556];
		lpRecvData[0] = (byte) 0x6F;
		Tool.i2dw(nLen, lpRecvData, 1);
		lpRecvData[5] = 0;
		lpRecvData[6] = (byte) getAndIncSeq();

		lpRecvData[7] = 0;

		lpRecvData[8] = (byte) ((wReceiveSize) & 0xFF);
		lpRecvData[9] = (byte) (((wReceiveSize) >> 8) & 0xFF);
		if (nLen > CMD_BUF_SIZE) {
			return 614;
		} else {
			System.arraycopy(pSendBuffer, 0, lpRecvData, 10, nLen);
		}
		return _Write(10 + nLen, lpRecvData);

	}

	/**
	 * Keeps reading while bit 0x80 of byte 7 is set, so only the last reply is returned. The
	 * payload length is the reply length minus the 10 header bytes.
	 */
	public int Apdu_Receive(int[] pReceiveLength, byte[] pReceiveData,
			byte bChain) {
		byte[] lpRecvData = new byte[65556];
		int[] length = new int[2];
		int result = 0;
		for (;;) {
			length[0] = lpRecvData.length;

			if (_Read(length, lpRecvData) != 0) {
				return 612;
			}
			// Set before the length check, so it can be negative for a short reply; the range
			// check after the loop rejects that.
			pReceiveLength[0] = (length[0] - 10);
			if (length[0] < 8) {
				return 612;
			}

			if ((lpRecvData[7] & 0x40) != 0) {
				// the reader reported an error; map its error code
				switch (lpRecvData[8]) {
				// Reader errors 0xEF and 0xF0 are turned into the two-byte responses 64 01 and 64
				// 00 with result 0. This happens only when the reply carried at least 2 bytes past
				// the header; otherwise the break leads to 612.
				case (byte) 0XEF: {

					if (pReceiveLength[0] >= 2) {

						pReceiveData[0] = 0x64;
						pReceiveData[1] = 0x01;
						pReceiveLength[0] = 2;
						return 0;
					}

				}
					break;
				case (byte) 0XF0: {
					if (pReceiveLength[0] >= 2) {

						pReceiveData[0] = 0x64;
						pReceiveData[1] = 0x00;
						pReceiveLength[0] = 2;
						return 0;
					}

				}
					break;
				case (byte) 0XFD: {

					return 699;
				}

				default:
					return 612;
				}
				return 612;
			}

			if ((lpRecvData[7] & 0x80) == 0) {
				break;
			}
		}

		// On a length mismatch the payload is still copied out, but the result is 612.
		if (length[0] - 10 != Tool.dw2i(lpRecvData, 1)) {
			result = 612;
		}
		if (pReceiveLength[0] < 0 || pReceiveLength[0] > pReceiveData.length) {
			return 612;
		}
		System.arraycopy(lpRecvData, 10, pReceiveData, 0, pReceiveLength[0]);
		return result;
	}

	/**
	 * Dispatches on the ATR protocol, so PowerOn must have set atrInfo first. It returns 1 when
	 * isR301UB is false and the protocol is neither 0 nor 1.
	 */
	synchronized public int transApdu(int in, byte[] cmd, int[] outLen, byte[] out) {
		int protocol = getProtocol();
		int iret;
		if ((isR301UB) || (protocol == 0)) {
			iret = _trans(cmd, in, out, outLen, TRANSAPDU);
		} else if (protocol == 1) {
			iret = t1_ApduTransmit.transT1(this, cmd, in, out, outLen, 0,
					T1cardshouldInit);
			// Cleared after the first T=1 exchange, so the init flag is passed once per PowerOn.
			T1cardshouldInit = false;
		} else {
			iret = 1;
		}
		return iret;
	}

	/**
	 * With TRANSAPDU, sendData is a bare APDU that Apdu_Transmit wraps in a header. The unwrapped
	 * reply payload is copied to out, and the method returns -1 if that payload is empty or larger
	 * than out. With any other flag, sendData is already a full command and out receives the raw
	 * reply, header included.
	 */
	synchronized public int _trans(byte[] sendData, int sendLen, byte[] out,
			int[] outLen, int flag) {
		int iret ;
		if (flag == TRANSAPDU) {
			byte[] rx_buf = new byte[CMD_BUF_SIZE];
			iret = Apdu_Transmit(sendLen, sendData, (short) 0, (byte) 0);
			if (iret == 0) {
				iret = Apdu_Receive(outLen, rx_buf, (byte) 0);
				if (iret == 0) {
					if (outLen[0] <= 0 || outLen[0] > out.length) {
						return -1;
					}
					System.arraycopy(rx_buf, 0, out, 0, outLen[0]);
				}
			}
		} else {
			iret = _Write(sendLen, sendData);
			if (iret != 0) {
				return 612;
			}
			// The result is 0 whenever no exception occurs, even if the transfer returned a
			// negative count into outLen[0]. Callers rely on their length-under-8 checks to catch
			// that.
			iret = _Read(outLen, out);

		}
		return iret;
	}

	/**
	 * Uses a 2000 ms timeout and may fill all of data.
	 */
	private int _Read(int[] len, byte[] data) {   
		int  result = 0;
		try {
			len[0] = mConnection.bulkTransfer(mPointIn, data, data.length, 2000);

		} catch (Exception e) {

			result = -1;
		}

		return result;
	
	}

	/**
	 * Returns 0 when bulkTransfer reports a non-negative count. It returns -1 on a negative count
	 * or any exception, such as when open has not been called and mConnection is null.
	 */
	private int _Write(int nLen, byte[] data) {
	
		int result = -1;
		try {
			if (mConnection.bulkTransfer(mPointOut, data, nLen, 2000) >= 0) {
				result = 0;
			}

		} catch (Exception e) {
		}

		return result;
	
	}
}
