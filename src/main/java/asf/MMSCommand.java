/*
 * Builds and reads fixed-layout binary command messages, each a 40-byte template header followed
 * by a payload and padded to a multiple of 8 bytes. makeCommand copies the template and fills in
 * direction-dependent bytes, little-endian lengths and block counts, a caller-supplied sequence
 * count and the command code, then appends the data. parseCommand reads the command code and
 * sequence number from a received message into fields that the getters return, so it must be
 * called before them.
 */
package asf;

class MMSCommand {
	
	private byte[] mmsHeader;
	private byte[] commandByte;
	private int commandValue;
	private int commandDirection;
	private int sequenceNumber;
	public static final int TO_SERVER = 3;
	public static final int TO_CLIENT = 4;

	public MMSCommand() {
		
		// Template copied to the start of every message makeCommand builds. Bytes 3, 8-11, 16-23
		// and 32-39, plus 24-31 toward the server, are overwritten only on that copy, never here.
		mmsHeader = new byte[40];
		mmsHeader[0] = (byte) 0x01;
		mmsHeader[1] = 0x00;
		mmsHeader[2] = 0x00;
		mmsHeader[3] = 0x00;
		mmsHeader[4] = (byte) 0xCE;
		mmsHeader[5] = (byte) 0xFA;
		mmsHeader[6] = 0x0B;
		mmsHeader[7] = (byte) 0xB0;
		mmsHeader[8] = 0x00;
		mmsHeader[9] = 0x00;
		mmsHeader[10] = 0x00;
		mmsHeader[11] = 0x00;
		mmsHeader[12] = 0x4D;//"MMS "
		mmsHeader[13] = 0x4D;
		mmsHeader[14] = 0x53;
		mmsHeader[15] = 0x20;
		mmsHeader[16] = 0x00;
		mmsHeader[17] = 0x00;
		mmsHeader[18] = 0x00;
		mmsHeader[19] = 0x00;
		mmsHeader[20] = 0x00;
		mmsHeader[21] = 0x00;
		mmsHeader[22] = 0x00;
		mmsHeader[23] = 0x00;
		mmsHeader[24] = (byte) 0xA1;
		mmsHeader[25] = (byte) 0x97;
		mmsHeader[26] = 0x25;
		mmsHeader[27] = 0x54;
		mmsHeader[28] = (byte) 0xD1;
		mmsHeader[29] = (byte) 0xDB;
		mmsHeader[30] = (byte) 0xD7;
		mmsHeader[31] = (byte) 0xBD;
		mmsHeader[32] = 0x00;
		mmsHeader[33] = 0x00;
		mmsHeader[34] = 0x00;
		mmsHeader[35] = 0x00;
		mmsHeader[36] = 0x00;
		mmsHeader[37] = 0x00;
		mmsHeader[38] = 0x00;
		mmsHeader[39] = 0x00;
	}

	public byte[] makeCommand(int cmd, int direction, int totalCount, byte[] data) 
	{
		// Rounds the 40 header bytes plus the payload up to whole 8-byte blocks. Example: a
		// 20-byte payload gives (40+20+7)/8 = 8 blocks and a length of 64, leaving bytes 60-63 as
		// zero padding. Bytes 8-11 then get 48, bytes 16-19 get 6 and bytes 32-35 get 4.
		int blockCount = (40 + data.length + 7) / 8;
		int length = blockCount * 8;
		commandByte = new byte[length];
		System.arraycopy(mmsHeader, 0, commandByte, 0, 40);
		// Any direction other than the two constants leaves byte 3 and bytes 24-31 as in the
		// template, while byte 38 still records the value passed in.
		switch(direction) {
		case TO_SERVER: //0x03, 发送消息
			commandByte[3] = 0x6E;
			for(int i = 0; i < 8; i++)
				commandByte[24 + i] = 0;
			break;
		case TO_CLIENT: //0x04, 接收消息
			commandByte[3] = 0x57;
			break;			
		}
		//总长度减去16个字节
		commandByte[8] = (byte)(length - 16);
		commandByte[9] = (byte)((length - 16) >> 8);
		commandByte[10] = (byte)((length - 16) >> 16);
		commandByte[11] = (byte)((length - 16) >> 24);
		//以8字节为单位的长度
		commandByte[16] = (byte)(blockCount - 2);
		commandByte[17] = (byte)((blockCount - 2) >> 8);
		commandByte[18] = (byte)((blockCount - 2) >> 16);
		commandByte[19] = (byte)((blockCount - 2) >> 24);
		//存取增序列号
		commandByte[20] = (byte)totalCount;
		commandByte[21] = (byte)(totalCount >> 8);
		commandByte[22] = (byte)(totalCount >> 16);
		commandByte[23] = (byte)(totalCount >> 24);
		//命令部分的长度，以8字节为单位
		commandByte[32] = (byte)(blockCount - 2 - 2);
		commandByte[33] = (byte)((blockCount - 2 - 2) >> 8);
		commandByte[34] = (byte)((blockCount - 2 - 2) >> 16);
		commandByte[35] = (byte)((blockCount - 2 - 2) >> 24);
		//package cmd
		commandByte[36] = (byte)cmd;
		commandByte[37] = (byte)(cmd >> 8);
		commandByte[38] = (byte)direction;
		commandByte[39] = 0;
		// The payload starts right after the header, and the padding bytes past it keep their zero
		// default.
		System.arraycopy(data, 0, commandByte, 40, data.length);
		return commandByte;
	}
	void parseCommand(byte[] data) 
	{	
		// Messages of 40 bytes or fewer only log their length and return, leaving commandValue and
		// sequenceNumber at their previous values, which are 0 before any successful parse.
		if(data.length <= 40)
		{
			System.out.println("parseCommand : com.length : " + data.length);
			return;
		}
		// Reads the 2-byte little-endian command code at 36 and the 4-byte sequence number at 20,
		// the same offsets makeCommand writes.
		commandValue = (data[36] & 0xff) + ((data[37] & 0xff) << 8);
		sequenceNumber = (data[20] & 0xff) + ((data[21] & 0xff) << 8)
				+ ((data[22] & 0xff) << 16) + ((data[23] & 0xff) << 24);
	}
	
	int getCommandValue() {
		return commandValue;
	}

	int getSequenceNumber() {
		return sequenceNumber;
	}
}
