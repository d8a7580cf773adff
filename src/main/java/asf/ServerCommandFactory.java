/*
 * Builds the bodies of server-to-client MMS commands and wraps them through MMSCommand.makeCommand
 * with the caller's sequence number. createCommand picks a builder by command code and returns
 * null for any code it lacks. Builders fill fixed-size arrays with little-endian integers and
 * UTF-16LE strings. Command 0x06 reads from the AsfFile, so setAsfFile must run before it.
 * Commands 0x11, 0x21, 0x05, 0x1e and 0x0a read the server's packet ID.
 */
package asf;

import java.io.UnsupportedEncodingException;

class ServerCommandFactory {
	
	private MMSCommand com;
	private AsfFile asfFile;
	private MMSServer server;
	private String nullString;
	
	public ServerCommandFactory(MMSServer server) {
		this.server = server;
		com = new MMSCommand();
		try {
			byte[] nullChar = {0x00, 0x00};
			// Two zero bytes decode to a single U+0000 character, appended to strings as a
			// terminator.
			nullString = new String(nullChar, "UTF-16LE");
		} catch(UnsupportedEncodingException e) {
			System.out.println(e);
		}
	}
	
	public void setAsfFile(AsfFile asfFile) {
		this.asfFile = asfFile;
	}
	
	byte[] createCommand(int command, int seq) {
		byte[] data = null;
		if (command == 0x01) {
			data = createCom01(seq);
		} else if (command == 0x15) {
			data = createCom15(seq);
		} else if (command == 0x02) {
			data = createCom02(seq);
		} else if (command == 0x06) {
			data = createCom06(seq);
		} else if (command == 0x11) {
			data = createCom11(seq);
		} else if (command == 0x21) {
			data = createCom21(seq);
		} else if (command == 0x05) {
			data = createCom05(seq);
		} else if (command == 0x1b) {
			data = createCom1B(seq);
		} else if (command == 0x1e) {
			data = createCom1E(seq);
		} else if (command == 0x0a) {
			data = createCom0A(seq);
		}
		return data;
	}
	
	byte[] createCom01(int seq) {
		byte[] data = new byte[108];
		data[8] = 0x0b;
		data[10] = 0x04;
		data[12] = 0x1c;
		data[14] = 0x03;
		data[22] = (byte)0xf0;
		data[23] = (byte)0x3f;
		data[24] = 0x01;
		data[28] = 0x01;
		data[32] = (byte)0x80;
		data[38] = (byte)0xa0;
		data[40] = 0x0b;
		data[44] = 0x08;
		data[48] = 0x01;
		data[52] = 0x06;
		
		// 26 characters including the four terminators give 52 UTF-16LE bytes, which exactly fill
		// bytes 56 to 107 of the 108-byte body.
		String str = "4.1.0.3930" + nullString
			+ "5.1.0.0" + nullString
		   + nullString
		   + "BASIC"+ nullString;

		byte[] tmp = getUTFBytes(str);
		System.arraycopy(tmp, 0, data, 56, tmp.length);
		
		return com.makeCommand(0x01, MMSCommand.TO_CLIENT, seq, data);
	}
	
	byte[] createCom02(int seq) {
		byte[] data = new byte[48];
		data[8] = 0x08;
		
		// 15 characters with the terminator become 30 bytes at offset 12, ending at byte 42 within
		// the 48-byte body.
		byte[] tmp = getUTFBytes("Funnel Of The " + nullString);
		System.arraycopy(tmp, 0, data, 12, tmp.length);
		
		return com.makeCommand(0x02, MMSCommand.TO_CLIENT, seq, data);
	}
	
	byte[] createCom06(int seq) {
		byte[] data = new byte[112];
		data[8] = 0x01;
		data[22] = (byte)0x80;
		data[23] = 0x01;
		
		// Play duration is divided by 10,000,000 and truncated, converting ASF 100-nanosecond
		// units to whole seconds, e.g. 1,234,567,890 gives 123.
		long time = asfFile.getPlayDuration()/10000000l;
		data[32] = (byte)time;
		data[33] = (byte)(time >> 8);
		data[34] = (byte)(time >> 16);
		data[35] = (byte)(time >> 24);
		
		// Each int is written least significant byte first, e.g. packet size 3200 (0x0C80) puts
		// 0x80 at byte 52 and 0x0C at byte 53.
		int packetSize =  asfFile.getPacketSize();
		data[52] = (byte)packetSize;
		data[53] = (byte)(packetSize >> 8);
		data[54] = (byte)(packetSize >> 16);
		data[55] = (byte)(packetSize >> 24);
		
		int totalPacketsCount = asfFile.getTotalPacketsCount();
		data[56] = (byte)totalPacketsCount;
		data[57] = (byte)(totalPacketsCount >> 8);
		data[58] = (byte)(totalPacketsCount >> 16);
		data[59] = (byte)(totalPacketsCount >> 24);
		
		int maxBitrate = asfFile.getMaximumBitrate();
		data[64] = (byte)maxBitrate;
		data[65] = (byte)(maxBitrate >> 8);
		data[66] = (byte)(maxBitrate >> 16);
		data[67] = (byte)(maxBitrate >> 24);
		
		int headerSize = asfFile.getHeaderLength();
		data[68] = (byte)headerSize;
		data[69] = (byte)(headerSize >> 8);
		data[70] = (byte)(headerSize >> 16);
		data[71] = (byte)(headerSize >> 24);
		
		return com.makeCommand(0x06, MMSCommand.TO_CLIENT, seq, data);
	}
	
	byte[] createCom11(int seq) {
		byte[] data = new byte[16];
		// The server's packet ID fills bytes 4 to 7 little-endian; the 0x21, 0x05 and 0x1e
		// builders use the same layout.
		int ID = server.getPacketID();
		data[4] = (byte)ID;
		data[5] = (byte)(ID >> 8);
		data[6] = (byte)(ID >> 16);
		data[7] = (byte)(ID >> 24);
		return com.makeCommand(0x11, MMSCommand.TO_CLIENT, seq, data);
	}
	
	byte[] createCom21(int seq) {
		byte[] data = new byte[8];
		int ID = server.getPacketID();
		data[4] = (byte)ID;
		data[5] = (byte)(ID >> 8);
		data[6] = (byte)(ID >> 16);
		data[7] = (byte)(ID >> 24);
		return com.makeCommand(0x21, MMSCommand.TO_CLIENT, seq, data);
	}
	
	byte[] createCom05(int seq) {
		byte[] data = new byte[32];
		int ID = server.getPacketID();
		data[4] = (byte)ID;
		data[5] = (byte)(ID >> 8);
		data[6] = (byte)(ID >> 16);
		data[7] = (byte)(ID >> 24);
		data[8] = 1;
		return com.makeCommand(0x05, MMSCommand.TO_CLIENT, seq, data);
	}
	
	byte[] createCom15(int seq) {
		// A constant body: only the sequence number varies between calls.
		byte[] data = new byte[40];
		data[4] = (byte)(239);
		data[5] = (byte)(240);
		data[6] = (byte)(240);
		data[7] = (byte)(240);
		data[8] = 8;
		data[12] = 1;
		data[18] = 1;
		data[20] = (byte)(204);
		data[21] = (byte)(184);
		data[22] = 23;
		data[28] = 1;
		return com.makeCommand(0x15, MMSCommand.TO_CLIENT, seq, data);
	}
	
	byte[] createCom1B(int seq) {
		byte[] data = new byte[8];
		data[4] = (byte)(239);
		data[5] = (byte)(240);
		data[6] = (byte)(240);
		data[7] = (byte)(240);
		return com.makeCommand(0x1b, MMSCommand.TO_CLIENT, seq, data);
	}
	
	byte[] createCom1E(int seq) {
		byte[] data = new byte[8];
		int ID = server.getPacketID();
		data[4] = (byte)ID;
		data[5] = (byte)(ID >> 8);
		data[6] = (byte)(ID >> 16);
		data[7] = (byte)(ID >> 24);
		return com.makeCommand(0x1e, MMSCommand.TO_CLIENT, seq, data);
	}
	
	byte[] createCom0A(int seq) {
		byte[] data = new byte[8];
		int ID = server.getPacketID();
		// Only the lowest byte of the packet ID is written, unlike the other ID-bearing commands.
		data[4] = (byte)ID;
		return com.makeCommand(0x0a, MMSCommand.TO_CLIENT, seq, data);
	}
	
	private byte[] getUTFBytes(String data) {
		byte[] tmp = null;
		try {
			// UTF-16LE is a charset every Java platform must support, so the catch branch and null
			// return are not reached in practice.
			tmp = data.getBytes("UTF-16LE");
		} catch (UnsupportedEncodingException e) {
			System.out.println(e);
		}
		return tmp;
	}
}
