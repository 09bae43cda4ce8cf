/*
 * Carries one command through the T=1 block protocol with a card and collects the card's reply.
 * transT1 copies the command into a new Packed and runs a state machine. The machine may first
 * send an IFS request, then sends the command as I-blocks of at most ifsd bytes, chained with the
 * M bit. It gathers the card's chained I-blocks into a 4096-byte store, sending an R-block after
 * each one. It also answers S-block requests from the card. Every block goes through Card._trans
 * on the static innCard. ifsd and the send sequence counter are static, so they carry over from
 * one call to the next.
 */
package cyraren;

class t1_ApduTransmit {

	/**
	 * Set by transT1 before any exchange, because Apdu_TransRecv reads it.
	 */
	static Card innCard;
	static final int MAX_SEND_BUFFER= 1024;
	static final int MAX_RECEIVE_BUFFER= 4096;
	/**
	 * NAD, PCB and LEN are the indexes of the three prologue bytes, and OFFSET is where the
	 * information field starts.
	 */
	static final int LEN=2;
	static final int PCB=1;
	static final int NAD=0;
	static final int RETURN_SUCCESS=0;
	static final int OFFSET=3;
	static final int isfs = 512;

	/**
	 * Largest information field per outgoing I-block, and the value offered in the IFS request. It
	 * is cast to one byte when sent, so keep it within 0 to 255.
	 */
	static int ifsd = 0x20;
	/**
	 * Only its parity is used, as the N(S) bit of outgoing I-blocks. It lives across calls so the
	 * sequence keeps alternating between commands.
	 */
	static int record_send_time = 0;
	
	public static void setIFSC(int ifsc)
	{
		ifsd = ifsc;
	}
	
	static class Packed{
		byte[]  data;
		int     datalen;
		int     dataAlreadySend;
		/**
		 * Sized from ifsd when the Packed is created: the default 0x20 gives 37 bytes. Call
		 * setIFSC before transT1, or a larger ifsd would overrun this buffer.
		 */
		byte[]  sendBuf= new byte[ifsd+OFFSET+LEN];
		int     sendBufferLen;
		byte[]  receiveBuffer =new byte[isfs] ;
		int     receiveBufferLen;
		int     alreadyStorePos = 0;
		byte[]  dataStore = new byte[MAX_RECEIVE_BUFFER];
		int     record_receive_time = 0;
		
		int     crc_type;
	}
	
	/**
	 * Sends the prepared block and receives into a 1024-byte scratch array. A reply is accepted
	 * only if it fits both that array and the 512-byte receiveBuffer, otherwise the result is -1.
	 * Transport errors are passed back unchanged.
	 */
	private static int sendReceive(Packed pack)
	{
		int ret;
		byte[] buf=new byte[1024];
		int[] recLen=new int[1];
		ret = Apdu_TransRecv(pack.sendBuf, pack.sendBufferLen, buf, recLen);
		if (ret == RETURN_SUCCESS) 
		{
			if (recLen[0] < 0 || recLen[0] > buf.length || recLen[0] > pack.receiveBuffer.length)
				return -1;
			System.arraycopy(buf, 0, pack.receiveBuffer, 0, recLen[0]);
			pack.receiveBufferLen=recLen[0];
		}
		else {
			return ret;
		}
		return 0;
	}
	
	/**
	 * The PCB bits 7 and 6 decide the block type: 10 is an R-block, a clear bit 7 is an I-block,
	 * and 11 is an S-block.
	 */
	private static boolean is_receiveR(Packed pack){
		return  (pack.receiveBuffer[1]&0xC0)==0x80;
	}

	private static boolean is_receiveI(Packed pack){
		return  (pack.receiveBuffer[1]&0x80)==0x00;
	}

	private static boolean is_receiveS(Packed pack){
		return  (pack.receiveBuffer[1]&0xC0)==0xC0;
	}	

	/**
	 * True when the received N(S) bit (bit 6) differs from the parity of record_receive_time.
	 */
	private static boolean is_right_I_SerialNumber(Packed pack){
		return pack.record_receive_time%2 != ((pack.receiveBuffer[1]>>6)&1);
	}

	private static boolean is_right_R_SerialNumber(Packed pack){
		return record_send_time%2 == ((pack.receiveBuffer[1]>>4)&1);
	}
	
	/**
	 * Wrapping from 255 to 0 keeps the parity alternating, because 255 is odd and 0 is even.
	 */
	private static void addSendTime(){
		if(++record_send_time == 256)
			record_send_time = 0;
	}
	
	private static void addReceiveTime(Packed pack){
		if(++pack.record_receive_time == 256)
			pack.record_receive_time = 0;
		
	}
	
	/**
	 * Builds the next I-block from data[dataAlreadySend..]. It returns -1 once everything has been
	 * sent. N(S) uses record_send_time before transT1 increments it. Example with 80 bytes and
	 * ifsd 32: the blocks carry 32 bytes (M set), then 32 (M set), then 16.
	 */
	public static int I_Build(Packed pack)
	{
		int pos=OFFSET;
		if(sendAll(pack)){
			return -1;
		}
		else {
			pack.sendBuf[0] = 0x00;
			pack.sendBuf[NAD+1] = 0;
			pack.sendBuf[NAD+1] |= (record_send_time%2)<<6;
			int thisTimeSenLen;
			if(shouldBeSeparation(pack)) {
				// more data follows: set the chaining bit
				pack.sendBuf[NAD+1] |= 0x20;
				thisTimeSenLen= ifsd;
			}
			else
				thisTimeSenLen= pack.datalen - pack.dataAlreadySend;
			pack.sendBuf[NAD+LEN]= (byte) thisTimeSenLen;
			System.arraycopy(pack.data, pack.dataAlreadySend,pack.sendBuf,  pos, thisTimeSenLen);
			// The check byte goes right after the payload. Its length is then added to pos, and
			// pos already includes OFFSET, so sendBufferLen is the prologue plus payload plus
			// check.
			if(pack.crc_type==0){
				Javacrc.csum_lrc_compute(pack.sendBuf,
						thisTimeSenLen+OFFSET, pack.sendBuf, pos+thisTimeSenLen);
				pos+=1;
			}
			else if (pack.crc_type==1) {
				Javacrc.csum_lrc_compute(pack.sendBuf,
						thisTimeSenLen+OFFSET, pack.sendBuf, pos+thisTimeSenLen);
				pos+=2;
			}
			pack.sendBufferLen=pos+thisTimeSenLen;
			pack.dataAlreadySend+=thisTimeSenLen;
			return 0;
		}
	}

	private static boolean shouldBeSeparation(Packed pack){
		return (ifsd<(pack.datalen-pack.dataAlreadySend));
	}

	private static boolean sendAll(Packed pack){
		return pack.datalen == pack.dataAlreadySend;
	}

	/**
	 * A clear M bit (bit 5) marks the last block of the card's chain.
	 */
	private static boolean ReceiveAll(Packed pack){
		return ((pack.receiveBuffer[1]>>5)&1)==0;
	}

	/**
	 * Builds an empty R-block whose N(R) bit 4 is the parity of record_receive_time. With crc_type
	 * 0 it is four bytes long.
	 */
	public static int R_Build(Packed pack){

		int pos=OFFSET;
		pack.sendBuf[0] = 0;

		pack.sendBuf[NAD+1] = (byte) 0x80;
		if(pack.record_receive_time == 256)
			pack.record_receive_time = 0;
		pack.sendBuf[NAD+1] |= (pack.record_receive_time%2)<<4;
		pack.sendBuf[NAD+LEN] = 0;

		if(pack.crc_type==0) {
			Javacrc.csum_lrc_compute(pack.sendBuf,
					(pack.sendBuf[NAD+LEN])+OFFSET, pack.sendBuf,pos);
			pos+=1;
		}
		else if(pack.crc_type==1) {
			Javacrc.csum_lrc_compute(pack.sendBuf,
					(pack.sendBuf[NAD+LEN])+OFFSET, pack.sendBuf,pos);
			pos+=2;
		}
		pack.sendBufferLen = pos;
		
		return 0;
	}

	/**
	 * isfirst builds an IFS request: PCB 0xC1 with one byte holding ifsd. Otherwise it echoes the
	 * card's S request as a response by setting bit 5, e.g. C1 01 FE becomes E1 01 FE. It returns
	 * -1 if the declared length exceeds the bytes received or the send buffer.
	 */
	public static int S_Build(Packed pack,boolean isfirst)
	{
		int pos=OFFSET;
		pack.sendBuf[0] = 0;
		if(isfirst){
			pack.sendBuf[1] = (byte)0xc1;
			pack.sendBuf[2] = 1;
			pack.sendBuf[pos] = (byte)ifsd;
			pos+=pack.sendBuf[2];
		}
		else {
			int sLen = pack.receiveBuffer[NAD+LEN] & 0xFF;
			if (OFFSET + sLen > pack.receiveBufferLen
					|| OFFSET + sLen + LEN > pack.sendBuf.length)
				return -1;
			pack.sendBuf[1] = (byte) (pack.receiveBuffer[1] |0x20);
			pack.sendBuf[2] =pack.receiveBuffer[2];
			System.arraycopy(pack.receiveBuffer, pos, pack.sendBuf, pos, sLen);
			pos+=pack.sendBuf[2];
		}
		if(pack.crc_type==0) {
			Javacrc.csum_lrc_compute(pack.sendBuf,
					(pack.sendBuf[NAD+LEN])+OFFSET, pack.sendBuf,pos);
			pos+=1;
		}
		else if(pack.crc_type==1) {
			Javacrc.csum_lrc_compute(pack.sendBuf,
					(pack.sendBuf[NAD+LEN])+OFFSET, pack.sendBuf,pos);
			pos+=2;
		}
		pack.sendBufferLen =pos;
		return 0;
	}

	private enum PackType{
		Rpack,Ipack,Spack,UNKNOW
	}
	private static PackType Judge(Packed pack){
		return (is_receiveR(pack)?PackType.Rpack:
			is_receiveI(pack)?PackType.Ipack:
			is_receiveS(pack)?PackType.Spack:PackType.UNKNOW);
	}
	private enum STAT{
	  ST_SEND_RECEIVE, ST_ANALYSIS, ST_SEND_I, ST_SEND_R, ST_SEND_S, ST_R_SEND_I, ST_R_SEND_R, ST_R_SEND_S,  ST_ERROR, ST_END,ST_BREAK
	}

	/**
	 * receiveBuf must hold up to 4096 bytes, and receiveBuflen[0] receives the stored length. The
	 * result is 0, or 612 after any error.
	 */
	public static int transT1(Card card, 
			byte[] sendBuf, int sendLen,
			byte[] receiveBuf,  int [] receiveBuflen,int opts,boolean needInit)
	{

		innCard=card;

		Packed pack=new Packed();
		pack.data=new byte[sendLen];
		System.arraycopy(sendBuf, 0, pack.data, 0, sendLen);
		pack.datalen = sendLen;
		pack.dataAlreadySend = 0;
		pack.alreadyStorePos = 0;
		pack.receiveBufferLen = 0;
		pack.crc_type=0;

		STAT state = STAT.ST_SEND_S;
		
		// Kind of block last sent, used to check that the card's reply is allowed at this point.
		STAT record_state=STAT.ST_SEND_S;
		int result = 0;
		
		// T=1 block exchange state machine
		while(state!=STAT.ST_BREAK) {
			
			
			switch (state) {
			case ST_SEND_RECEIVE:
					if (sendReceive(pack) != RETURN_SUCCESS){
						state=STAT.ST_ERROR;
					}
					else 
						state = STAT.ST_ANALYSIS;

				break;
			case ST_ANALYSIS:
				switch (Judge(pack)) {
				case Rpack:
					// An R-block acknowledges one chained I-block, so the next chunk is sent, or
					// the exchange ends if nothing is left.
					if(record_state!=STAT.ST_SEND_I&&record_state!=STAT.ST_R_SEND_I){ 
						state=STAT.ST_ERROR;
					}
					else {
						if (sendAll(pack))
							state = STAT.ST_END;
						else {
							state = STAT.ST_SEND_I;
						}
					}
					break;
				case Ipack:
					if(record_state!=STAT.ST_SEND_I&&record_state!=STAT.ST_R_SEND_I
						&&record_state!=STAT.ST_SEND_S
						&&record_state!=STAT.ST_SEND_R
						&&record_state!=STAT.ST_R_SEND_R){
						state=STAT.ST_ERROR;
					}
					else {
						// Each chained information field is added after the previous ones. A
						// length that exceeds the received bytes or the 4096-byte store ends in an
						// error.
						int infLen = pack.receiveBuffer[NAD+LEN] & 0xFF;
						if (OFFSET + infLen > pack.receiveBufferLen
								|| pack.alreadyStorePos + infLen > pack.dataStore.length) {
							state = STAT.ST_ERROR;
							break;
						}
						System.arraycopy(pack.receiveBuffer, OFFSET, pack.dataStore, pack.alreadyStorePos, infLen);	
							pack.alreadyStorePos += infLen;
							if (ReceiveAll(pack))
								state = STAT.ST_END;
							else
								state = STAT.ST_SEND_R;
						}
					break;
				case Spack:				
						state = STAT.ST_SEND_S;				
					break;
				case UNKNOW:
						break;
				}
				break;
			case ST_SEND_I:
				// Its return value is ignored. Afterwards addSendTime flips the parity for the
				// next block.
				I_Build(pack);
				addSendTime();
				state =  STAT.ST_SEND_RECEIVE;
				record_state=STAT.ST_SEND_I;
				break;

			case ST_SEND_R:
				// Keeps the inverse of the received sequence bit, which is the value expected
				// next and so the N(R) of the R-block.
				pack.record_receive_time=((pack.receiveBuffer[1]>>6)&1)^1;
				R_Build(pack);
				state =  STAT.ST_SEND_RECEIVE;
				record_state=STAT.ST_SEND_R;
				break;
			
			case ST_SEND_S:
				// On the first pass with needInit false, receiveBuffer is still all zeros, so
				// S_Request fails and the command goes straight out as I-blocks. After the card's
				// response to the IFS request, S_Request also fails, which starts the I-blocks.
				if (needInit)
				{
					
					S_Build(pack, needInit);
					state = STAT.ST_SEND_RECEIVE;
					record_state=STAT.ST_SEND_S;
					needInit = false;
				}
				else if (S_Request(pack))
				{
					if (S_Build(pack, needInit) != 0)
					{
						state = STAT.ST_ERROR;
						break;
					}
					state = STAT.ST_SEND_RECEIVE;
					record_state=STAT.ST_SEND_S;
				}
				else
				{
					state = STAT.ST_SEND_I;
					record_state=STAT.ST_SEND_S;
				}
				break;
			
			case ST_R_SEND_I:
				state =  STAT.ST_SEND_RECEIVE;
				record_state=STAT.ST_R_SEND_I;
				break;

			case ST_R_SEND_R:
				R_Build(pack);
				state =  STAT.ST_SEND_RECEIVE;
				record_state=STAT.ST_R_SEND_R;
				break;
			case ST_R_SEND_S:
				state = STAT.ST_END;
				break;
			// Errors also pass through ST_END: whatever was stored is copied out, and transT1
			// returns 612.
			case ST_ERROR:
				result = 612;
				state = STAT.ST_END;
				break;
			case ST_END:

				// Falls through into ST_BREAK, so the loop ends on the next check.
				System.arraycopy(pack.dataStore, 0, receiveBuf,  0, pack.alreadyStorePos);
				receiveBuflen[0] = pack.alreadyStorePos;
				state = STAT.ST_BREAK;
			case ST_BREAK:
				break;
			}
		}
		

		return result;
	}

	/**
	 * PCB high nibble 0xE marks an S-block response, and 0xC marks a request.
	 */
	private static boolean S_Response(Packed pack){
		return  (pack.receiveBuffer[1]&0xF0)==0xE0;
	}

	private static boolean S_Request(Packed pack){
		return  (pack.receiveBuffer[1]&0xF0)==0xC0;
	}
	
	protected static int Apdu_TransRecv(byte[] sendBuf,int sendBufLen,
			byte[] receiveBuf,
			int[] receiveBufLen) {

		return innCard._trans(
				sendBuf,
				sendBufLen,
				receiveBuf,
				receiveBufLen,
				Card.TRANSAPDU
		);
	}
	}
