/*
 * Holds the fields of a fixed-layout, little-endian binary record that begins with a 16-byte GUID
 * and a size field, and converts between that byte layout and typed fields. One constructor
 * decodes the fields from a byte array at an offset. The other starts an empty 104-byte record
 * that callers fill through the setters before calling getByteArray. getByteArray writes the
 * fields back at the same offsets the decoding constructor reads and zeroes the gaps it skips.
 * dumpText re-serializes through getByteArray and prints each byte range in hex next to its
 * decoded value.
 */
package asf;

class FileProperties extends AsfHeaderObject {
	/**
	 * Total record length in bytes. getByteArray allocates exactly this many bytes and writes
	 * fields up to index 103, so it must be at least 104.
	 */
	private int objectSize;
	/**
	 * Holds 16 raw bytes copied from offset 24. The default constructor leaves it null, so
	 * setFileID must be called before getByteArray, getFileIDString or dumpText.
	 */
	private byte[] fileID;
	private long fileSize;
	private long creationDate;
	/**
	 * Decoded from only the low 4 bytes at 56-59. Bytes 60-63 are ignored on read and written as
	 * zero by getByteArray.
	 */
	private int packetsCount;
	private long playDuration;
	private long sendDuration;
	/**
	 * Decoded from only the low 4 bytes at 80-83. Bytes 84-87 are ignored on read and written as
	 * zero by getByteArray.
	 */
	private int preroll;
	// Flags 4 bytes
	private boolean broadcast; // Flags, 1 bit.
	private boolean seekable; // Flags, 1 bit.
	private int minimumDataPacketSize;
	private int maximumDataPacketSize;
	private int maximumBitrate;

	public FileProperties() {
		// 104 is one past the last field, the 4-byte maximum bitrate at 100-103, so a default
		// record has no trailing bytes.
		objectSize = 104;
	}

	public FileProperties(byte[] source, int offset) {
		
		// Every multi-byte field is little-endian. Byte k of a field is masked with 0xFF to drop
		// Java's sign extension, then shifted left by 8*k. Bytes 20-23, the upper half of the
		// size, are not read.
		objectSize = (source[16 + offset] & 0xFF) + ((source[17 + offset] & 0xFF) << 8)
				+ ((source[18 + offset] & 0xFF) << 16) + ((source[19 + offset] & 0xFF) << 24);

		fileID = new byte[16];
		System.arraycopy(source, 24 + offset, fileID, 0, 16);
		// The long cast must come before the shift: an int shifted by 32 or more shifts only by
		// the count mod 32, which would fold byte 44 into the low bits. Example: bytes 40-47 = 10
		// 27 00 00 00 00 00 00 give 0x2710 = 10000.
		fileSize = (source[40 + offset] & 0xFF) + ((long) (source[41 + offset] & 0xFF) << 8)
				+ ((long) (source[42 + offset] & 0xFF) << 16) + ((long) (source[43 + offset] & 0xFF) << 24)
				+ ((long) (source[44 + offset] & 0xFF) << 32) + ((long) (source[45 + offset] & 0xFF) << 40)
				+ ((long) (source[46 + offset] & 0xFF) << 48) + ((long) (source[47 + offset] & 0xFF) << 56);
		creationDate = (source[48 + offset] & 0xFF) + ((long) (source[49 + offset] & 0xFF) << 8)
				+ ((long) (source[50 + offset] & 0xFF) << 16) + ((long) (source[51 + offset] & 0xFF) << 24)
				+ ((long) (source[52 + offset] & 0xFF) << 32) + ((long) (source[53 + offset] & 0xFF) << 40)
				+ ((long) (source[54 + offset] & 0xFF) << 48) + ((long) (source[55 + offset] & 0xFF) << 56);
		packetsCount = (source[56 + offset] & 0xFF) + ((source[57 + offset] & 0xFF) << 8)
				+ ((source[58 + offset] & 0xFF) << 16) + ((source[59 + offset] & 0xFF) << 24);
		playDuration = (source[64 + offset] & 0xFF) + ((long) (source[65 + offset] & 0xFF) << 8)
				+ ((long) (source[66 + offset] & 0xFF) << 16) + ((long) (source[67 + offset] & 0xFF) << 24)
				+ ((long) (source[68 + offset] & 0xFF) << 32) + ((long) (source[69 + offset] & 0xFF) << 40)
				+ ((long) (source[70 + offset] & 0xFF) << 48) + ((long) (source[71 + offset] & 0xFF) << 56);
		sendDuration = (source[72 + offset] & 0xFF) + ((long) (source[73 + offset] & 0xFF) << 8)
				+ ((long) (source[74 + offset] & 0xFF) << 16) + ((long) (source[75 + offset] & 0xFF) << 24)
				+ ((long) (source[76 + offset] & 0xFF) << 32) + ((long) (source[77 + offset] & 0xFF) << 40)
				+ ((long) (source[78 + offset] & 0xFF) << 48) + ((long) (source[79 + offset] & 0xFF) << 56);
		preroll = (source[80 + offset] & 0xFF) + ((source[81 + offset] & 0xFF) << 8)
				+ ((source[82 + offset] & 0xFF) << 16) + ((source[83 + offset] & 0xFF) << 24);

		// Bit 0 of byte 88 sets broadcast and bit 1 sets seekable, and bytes 89-91 are skipped.
		// Both booleans start false, so only set bits change them; for example, 0x03 sets both.
		if ((source[88 + offset] & 0x01) == 0x01)
			broadcast = true;
		if ((source[88 + offset] & 0x02) == 0x02)
			seekable = true;

		minimumDataPacketSize = (source[92 + offset] & 0xFF) + ((source[93 + offset] & 0xFF) << 8)
				+ ((source[94 + offset] & 0xFF) << 16) + ((source[95 + offset] & 0xFF) << 24);
		maximumDataPacketSize = (source[96 + offset] & 0xFF) + ((source[97 + offset] & 0xFF) << 8)
				+ ((source[98 + offset] & 0xFF) << 16) + ((source[99 + offset] & 0xFF) << 24);
		maximumBitrate = (source[100 + offset] & 0xFF) + ((source[101 + offset] & 0xFF) << 8)
				+ ((source[102 + offset] & 0xFF) << 16) + ((source[103 + offset] & 0xFF) << 24);
	}

	byte[] getByteArray() {
		// A new array is all zeros, so any byte not written below stays 0.
		byte[] source = new byte[objectSize];
		// Bytes 0-15 come from the GUID constant rather than a stored field, so whatever GUID the
		// parsed source held is replaced here.
		System.arraycopy(AsfConstants.ASF_File_Properties_Object, 0, source, 0, 16);

		// The size goes in bytes 16-19, little-endian, and bytes 20-23 are written as zero, so
		// sizes are limited to the int range.
		for (int i = 0; i < 4; i++)
			source[16 + i] = (byte) ((objectSize) >> (8 * i));

		for (int i = 0; i < 4; i++)
			source[20 + i] = 0; // reserved

		System.arraycopy(fileID, 0, source, 24, 16);

		// fileSize is written as a low and a high 4-byte half, which gives the same bytes as the
		// single 8-byte loops used below for creationDate.
		for (int i = 0; i < 4; i++)
			source[40 + i] = (byte) (fileSize >> (8 * i));

		for (int i = 0; i < 4; i++)
			source[44 + i] = (byte) (fileSize >> (8 * (i + 4)));

		for (int i = 0; i < 8; i++)
			source[48 + i] = (byte) (creationDate >> (8 * i));

		for (int i = 0; i < 4; i++)
			source[56 + i] = (byte) (packetsCount >> (8 * i));

		for (int i = 0; i < 4; i++)
			source[60 + i] = 0;

		for (int i = 0; i < 8; i++)
			source[64 + i] = (byte) (playDuration >> (8 * i));

		for (int i = 0; i < 8; i++)
			source[72 + i] = (byte) (sendDuration >> (8 * i));

		for (int i = 0; i < 4; i++)
			source[80 + i] = (byte) (preroll >> (8 * i));

		for (int i = 0; i < 4; i++)
			source[84 + i] = 0;

		// Byte 88 gets 2 only when the record is seekable and not broadcast. In every other
		// combination it keeps the 0 from allocation.
		if (broadcast == false && seekable)
			source[88] = 2;

		for (int i = 0; i < 3; i++)
			source[89 + i] = 0; // reserved flag

		for (int i = 0; i < 4; i++)
			source[92 + i] = (byte) (minimumDataPacketSize >> (8 * i));

		for (int i = 0; i < 4; i++)
			source[96 + i] = (byte) (maximumDataPacketSize >> (8 * i));

		for (int i = 0; i < 4; i++)
			source[100 + i] = (byte) (maximumBitrate >> (8 * i));

		return source;
	}

	String dumpText() {
		StringBuffer sb = new StringBuffer();
		// Re-serializes first, so the hex shown is what getByteArray produces, which need not
		// equal the bytes originally parsed.
		byte[] source = getByteArray();
		AsfHeader.appendHexString(sb, source, 0, 16);
		sb.append("\t ASF_File_Properties_Object GUID\n");
		AsfHeader.appendHexString(sb, source, 16, 8);
		sb.append("\t objectSize  :  " + objectSize + " bytes\n");
		AsfHeader.appendHexString(sb, source, 24, 16);
		sb.append("\t File ID\n");
		AsfHeader.appendHexString(sb, source, 40, 8);
		sb.append("\t File Size : " + fileSize + "\n");
		AsfHeader.appendHexString(sb, source, 48, 8);
		sb.append("\t Creation Date\n");
		// Packets count and preroll are each dumped as 8 bytes, so the dump includes the zeroed
		// upper halves that the class does not store.
		AsfHeader.appendHexString(sb, source, 56, 8);
		sb.append("\t Packets Count : " + packetsCount + "\n");
		AsfHeader.appendHexString(sb, source, 64, 8);
		sb.append("\t Play Duration : " + playDuration + "\n");
		AsfHeader.appendHexString(sb, source, 72, 8);
		sb.append("\t Send Duration : " + sendDuration + "\n");
		AsfHeader.appendHexString(sb, source, 80, 8);
		sb.append("\t Preroll : " + preroll + "\n");
		AsfHeader.appendHexString(sb, source, 88, 4);
		sb.append("\t Broadcast Flag : " + broadcast + "\t Seekable Flag : " + seekable + "\n");
		AsfHeader.appendHexString(sb, source, 92, 4);
		sb.append("\t Minimum Data Packet Size : " + minimumDataPacketSize + "\n");
		AsfHeader.appendHexString(sb, source, 96, 4);
		sb.append("\t Maximum Data Packet Size : " + maximumDataPacketSize + "\n");
		AsfHeader.appendHexString(sb, source, 100, 4);
		sb.append("\t Maximum Bitrate : " + maximumBitrate + "\n");
		sb.append("\n");
		return sb.toString();
	}

	int getObjectSize() {
		return objectSize;
	}

	byte[] getFileID() {
		return fileID;
	}

	/**
	 * Formats the 16 ID bytes as two-digit hex pairs, each followed by a space, then uppercases
	 * the result. Values up to 0x0F get a leading 0, so byte 0x0A yields "0A " and the whole
	 * string is always 48 characters.
	 */
	String getFileIDString() { // 返回代表字符串来显示
		StringBuffer sb = new StringBuffer();
		int value = 0;
		for (int i = 0; i < 16; i++) {
			value = fileID[i] & 0xFF;
			if (value <= 0x0F)
				sb.append("0" + Integer.toHexString(value));
			else
				sb.append(Integer.toHexString(value));
			sb.append(" ");
		}
		return sb.toString().toUpperCase();
	}

	long getFileSize() {
		return fileSize;
	}

	long getCreationDate() {
		return creationDate;
	}

	int getPacketsCount() {
		return packetsCount;
	}

	long getPlayDuration() {
		return playDuration;
	}

	long getSendDuration() {
		return sendDuration;
	}

	int getPreroll() {
		return preroll;
	}

	boolean isBroadcast() {
		return broadcast;
	}

	boolean isSeekable() {
		return seekable;
	}

	int getMinimumDataPacketSize() {
		return minimumDataPacketSize;
	}

	int getMaximumDataPacketSize() {
		return maximumDataPacketSize;
	}

	int getMaximumBitrate() {
		return maximumBitrate;
	}

	/**
	 * Stores the caller's array reference. getByteArray later copies its first 16 bytes, so the
	 * array needs at least 16 bytes.
	 */
	void setFileID(byte[] fileID) {
		this.fileID = fileID;
	}

	void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}

	void setCreationDate(long creationDate) {
		this.creationDate = creationDate;
	}

	void setTotalPacketsCount(int packetsCount) {
		this.packetsCount = packetsCount;
	}

	void setPlayDuration(long playDuration) {
		this.playDuration = playDuration;
	}

	void setSendDuration(long sendDuration) {
		this.sendDuration = sendDuration;
	}

	void setPreroll(int preroll) {
		this.preroll = preroll;
	}

	void setBroadcast(boolean broadcast) {
		this.broadcast = broadcast;
	}

	void setSeekable(boolean seekable) {
		this.seekable = seekable;
	}

	void setMinimumDataPacketSize(int minimumDataPacketSize) {
		this.minimumDataPacketSize = minimumDataPacketSize;
	}

	void setMaximumDataPacketSize(int maximumDataPacketSize) {
		this.maximumDataPacketSize = maximumDataPacketSize;
	}

	void setMaximumBitrate(int maximumBitrate) {
		this.maximumBitrate = maximumBitrate;
	}
}
