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
		// Every ib slot is built up front, 7 rows by 4, plus 15 history bytes, so callers can set
		// present and value without null checks.
		ib = new _ib[7][];
		for(int i=0;i<7;i++)
		{
			ib[i] = new _ib[4];
			for(int j=0;j<4;j++)
				ib[i][j] = new _ib();
		}
		hb = new byte[15];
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
