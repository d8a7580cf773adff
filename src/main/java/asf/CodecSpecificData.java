/*
 * Holds the codec-specific data bytes of an audio stream. It keeps the bytes whole and, when
 * formatTag is 0x0161, 0x0162 or 0x0163, also decodes three little-endian fields from the first
 * ten bytes. getByteArray writes those fields back over the kept bytes, and dumpText either labels
 * them or dumps everything as hex.
 */
package asf;

class CodecSpecificData {
	
	private int objectSize;  // actural size of codec specific data
	
	private int dwSamplresPerBlock;
	private int wEncodeOptions;
	private int dwSuperBlockAlign;
	
	private int formatTag;  // used for decide whether WMA or not
	private byte[] refuge;
	
	public CodecSpecificData() {
		
	}
	
	/**
	 * Copies codecSpecificDataSize bytes starting at byteOffset. Shorter data or other tags leave
	 * the three fields at zero and print a notice.
	 */
	public CodecSpecificData(byte[] contents, int byteOffset, int codecSpecificDataSize, int formatTag) {
		objectSize = codecSpecificDataSize;
		this.formatTag = formatTag;
		// All the bytes are kept, so any past the ten WMA fields are written back as read.
		refuge = new byte[objectSize];
		System.arraycopy(contents,byteOffset,refuge,0,codecSpecificDataSize);
		// The same tag and minimum-size test guards getByteArray and dumpText, so the fields are
		// written and labeled only when they were read.
		if((formatTag == 0x0161 || formatTag == 0x0162 || formatTag == 0x0163) && objectSize >= 10) {
			dwSamplresPerBlock = (contents[byteOffset+0]&0xff) + ((contents[byteOffset+1]&0xff)<<8) 
				                    + ((contents[byteOffset+2]&0xff)<<16) + ((contents[byteOffset+3]&0xff)<<24);
			wEncodeOptions     = (contents[byteOffset+4]&0xff) + ((contents[byteOffset+5]&0xff)<<8);
			dwSuperBlockAlign  = (contents[byteOffset+6]&0xff) + ((contents[byteOffset+7]&0xff)<<8) 
				                    + ((contents[byteOffset+8]&0xff)<<16) + ((contents[byteOffset+9]&0xff)<<24);
		} else {
			System.out.println("formatTag is not WMA    formatTag : "+formatTag);
		}
	}
	
	/**
	 * Maps formatTag to a display name; any tag not listed, including the 0 left by the
	 * no-argument constructor, gives "---".
	 */
	String getCodecString() {
		String codec = "---";
		if(formatTag == 0x0161) {
			codec = "Windows Media Audio";
		} else if(formatTag == 0x0162) {
			codec = "Windows Media Audio 9 Professional";
		} else if(formatTag == 0x0163) {
			codec = "Windows Media Audio 9 Lossless";
		} else if(formatTag == 0x0001) {
			codec = "PCM audio";
		}
		return codec;
	}
	
	/**
	 * Starts from the kept bytes, so data past byte 10 (or all of it for other tags) comes out
	 * unchanged. For example, dwSamplresPerBlock 0x00000800 is written as 00 08 00 00.
	 */
	byte[] getByteArray() {
		byte[] contents = new byte[objectSize];
		System.arraycopy(refuge,0,contents,0,objectSize);
		if((formatTag == 0x0161 || formatTag == 0x0162 || formatTag == 0x0163) && objectSize >= 10) {
			contents[0] = (byte)dwSamplresPerBlock;
			contents[1] = (byte)(dwSamplresPerBlock>>8);
			contents[2] = (byte)(dwSamplresPerBlock>>16);
			contents[3] = (byte)(dwSamplresPerBlock>>24);
			contents[4] = (byte)wEncodeOptions;
			contents[5] = (byte)(wEncodeOptions>>8);
			contents[6] = (byte)dwSuperBlockAlign;
			contents[7] = (byte)(dwSuperBlockAlign>>8);
			contents[8] = (byte)(dwSuperBlockAlign>>16);
			contents[9] = (byte)(dwSuperBlockAlign>>24);
		}
		return contents;
	}
	
	String dumpText() {
		StringBuffer buf = new StringBuffer();
		byte[] contents = getByteArray();
		if((formatTag == 0x0161 || formatTag == 0x0162 || formatTag == 0x0163) && objectSize >= 10) {
			AsfHeader.appendHexString(buf,contents,0,4);
			buf.append("\t dwSamplresPerBlock"+"\n");
			AsfHeader.appendHexString(buf,contents,4,2);
			buf.append("\t wEncodeOptions"+"\n");
			AsfHeader.appendHexString(buf,contents,6,4);
			buf.append("\t dwSuperBlockAlign"+"\n");
		} else {
			AsfHeader.appendHexString(buf,contents,0,objectSize);
			buf.append("\t formatTag is not WMA"+"\n");
		}
		return buf.toString();
	}
	
}
