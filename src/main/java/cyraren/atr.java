package cyraren;

class atr {
	
	private static final int ATR_MAX_PROTOCOLS =   7;
	private static final int ATR_MAX_IB		=      4;
	private static final int ATR_MAX_HISTORICAL =  15;

	class _ib{
		public boolean present;
		public byte    value ;
	}

	public atr(){
		// Every ib slot is built up front, plus the history bytes, so callers can set present and
		// value without null checks.
		ib = new _ib[ATR_MAX_PROTOCOLS][];
		for(int i=0;i<ATR_MAX_PROTOCOLS;i++)
		{
			ib[i] = new _ib[ATR_MAX_IB];
			for(int j=0;j<ATR_MAX_IB;j++)
				ib[i][j] = new _ib();
		}
		hb = new byte[ATR_MAX_HISTORICAL];
	}
	public byte[] atr;
	public int length;
	public  byte TS;

	public int pn;

    public _ib[ ][ ] ib ;
     
     public byte T0;

     public byte[] hb;

     public int hbn;                                                                   

     public byte[] TCK;

     public int proto;

     public int ifsc;

}
