/*
 * Decodes client command messages for an MMS server. parseCommand lets MMSCommand parse the
 * message, keeps its command value, and dispatches to a handler named after that value in hex, for
 * example 24 to parse18. The handlers that act read fixed byte offsets from the same message and
 * push a packet ID, seek point or pause state into the shared MMSServer. getCommandValue and
 * getSequenceNumber report the most recently parsed message, so they mean something only after
 * parseCommand.
 */
package asf;

class ClientCommandParser {

	private MMSCommand mms = new MMSCommand();
	private MMSServer  server; 
	private int commandValue;
	
	public ClientCommandParser (MMSServer server) {
		
		this.server  = server;
	}
	
	void parseCommand (byte[] recvData) {
	
		mms.parseCommand(recvData);
		commandValue = mms.getCommandValue();
		
		// Values not listed here call no handler, and the handlers for 1, 24, 5, 51, 27 and 50 do
		// nothing.
		if ( commandValue == 1 )      parse01 (recvData);
		else if (commandValue == 24)  parse18 (recvData);
		else if (commandValue == 2 )  parse02 (recvData); // packet id
		else if (commandValue == 5 )  parse05 (recvData);
		else if (commandValue == 21)  parse15 (recvData); // packet id
		else if (commandValue == 51)  parse33 (recvData);
		else if (commandValue == 7 )  parse07 (recvData); // seekpoint parsing 
		else if (commandValue == 27)  parse1B (recvData);
		else if (commandValue == 50)  parse32 (recvData);
		else if (commandValue == 40)  parse28 (recvData); // seekpoint parsing
	}
	
	void parse01 (byte[] recvData){}
	void parse18 (byte[] recvData){}
	void parse02 (byte[] recvData){server.setPacketID(recvData[56]&0x00ff);}
	void parse05 (byte[] recvData){}
	void parse15 (byte[] recvData){server.setPacketID(recvData[80]&0x00ff);}
	void parse33 (byte[] recvData){}
	/**
	 * Bytes 48–55 hold a little-endian IEEE 754 double. The loop starts at byte 55 so that byte
	 * ends up in the top eight bits, with byte 48 in the lowest. A value above 1.0E308, such as
	 * Double.MAX_VALUE, sets the pause state instead of a seek point. The packet ID at byte 68 is
	 * set in either case.
	 */
	void parse07 (byte[] recvData){
		
		long seekPoint = 0;
		for (int i=55; i>=48; i--) {
			seekPoint = ((seekPoint << 8) | (recvData[i] & 0xFF));
		}
		
		double  ffPoint = Double.longBitsToDouble(seekPoint);
		
		if ( ffPoint > 1.0E308 ) server.setPauseState(true);
		else server.setSeekPoint( ffPoint );
		
		server.setPacketID(recvData[68]&0x00ff);
	}
	void parse1B (byte[] recvData){}
	void parse32 (byte[] recvData){}
	/**
	 * Reads the seek point from bytes 48–55 with the same double layout, and the packet ID from
	 * byte 68. It then decodes a second double from bytes 72–79, which is only printed. Unlike
	 * parse07, it has no pause check.
	 */
	void parse28 (byte[] recvData){
		
		long seekPoint = 0;
		for (int i=55; i>=48; i--) seekPoint = ((seekPoint << 8) | (recvData[i] & 0xFF));
		double  ffPoint = Double.longBitsToDouble(seekPoint);
		
		server.setSeekPoint( ffPoint );
		System.out.println("ffPoint : " + ffPoint);
		
		server.setPacketID(recvData[68]&0x00ff);
		
		seekPoint = 0;
		for (int i=79; i>=72; i--) seekPoint = ((seekPoint << 8) | (recvData[i] & 0xFF));
		double  rwPoint = Double.longBitsToDouble(seekPoint);
		System.out.println("rwPoint : " +rwPoint);
	}
	
	/**
	 * Prints each byte as two uppercase hex digits, sixteen per line, then a final newline. An
	 * empty array prints just the newline.
	 */
	void printHexdump(byte[] arr) {

		int cnt = 0; 
		for (int i = 0; i < arr.length; i++) {

			int b = arr[i] & 0x00ff;
			String hexString = Integer.toHexString(b);
			String temp;

			if (hexString.length() == 1) temp = '0' + hexString.toUpperCase();
			else temp = hexString.toUpperCase();

			System.out.print( temp + " " );
			if (++cnt > 15) { System.out.println(); cnt = 0; } 
		}
		System.out.println();
	}
	
	int getCommandValue(){    return commandValue;     }
	int getSequenceNumber(){  return mms.getSequenceNumber(); }
}
