/*
 * Holds the type-specific part of a stream description, laid out by the type string: "video",
 * "audio" or anything else. One constructor fills video fields from an AsfStream with fixed sizes,
 * and the other parses them little-endian from a byte array. getByteArray writes the fields back
 * into a buffer objectSize bytes long. dumpText prints that buffer as hex beside the decoded
 * values, so both depend on objectSize matching the layout.
 */
package asf;

class TypeSpecificData{
	private String type;
	private int objectSize;
	private int encodedImageWidth;       //video用
	private int encodedImageHeight;           //video用
	private int reservedFlag;          //video用
	private int formatDataSize;        //video用
	private BitmapInfoHeader bitmapInfoHeader;
	private WaveFormatEX waveFormatEX;
	private byte[] otherData;	// types other than video and audio

	
	public TypeSpecificData(AsfStream stream, int objectSize, String type){
		this.type = type;
		this.objectSize = objectSize;
	
		if(type.equals("video")){
			// A video block is 11 fixed bytes (width 4, height 4, flag 1, size 2) plus the 44-byte
			// format data, giving 55.
			this.objectSize = 55;
			this.encodedImageWidth = stream.getWidth();
			this.encodedImageHeight = stream.getHeight();
			this.reservedFlag = 2;
			this.formatDataSize = 44;
			this.bitmapInfoHeader = new BitmapInfoHeader(stream, formatDataSize);
		}else if(type.equals("audio")){
			
		}
	}

	public TypeSpecificData(byte[] b, int offset, int objectSize, String type){
		this.type = type;
		this.objectSize = objectSize;
	
		if(type.equals("video")){
			// Little-endian 32-bit read; for example, bytes 80 02 00 00 give 0x280 = 640.
			this.encodedImageWidth = (b[offset] & 0xff)+((b[offset+1] & 0xff) << 8) +((b[offset+2] & 0xff) << 16) +((b[offset+3] & 0xff) << 24);
			this.encodedImageHeight = (b[offset+4] & 0xff)+((b[offset+5] & 0xff) << 8) +((b[offset+6] & 0xff) << 16) +((b[offset+7] & 0xff) << 24);
			this.reservedFlag = (b[offset+8] & 0xff);
			// A 16-bit little-endian length of the bitmap header that starts right after these 11
			// bytes.
			this.formatDataSize = (b[offset+9] & 0xff )+((b[offset+10] & 0xff) << 8);
			// A zero size leaves bitmapInfoHeader null; getByteArray and dumpText test the same
			// condition before using it.
			if(formatDataSize > 0){
			    this.bitmapInfoHeader = new BitmapInfoHeader(b, offset+11,formatDataSize);
			}
		
		}else if(type.equals("audio")){
			if(objectSize > 0){
			// Audio data starts at the block's first byte, and objectSize sets the WaveFormatEX
			// length.
			this.waveFormatEX = new WaveFormatEX( b, offset, objectSize);
			}
		}else{
			// Other types are kept as a raw copy, so getByteArray can return them unchanged.
			this.otherData = new byte[objectSize];
			System.arraycopy(b, offset, otherData, 0, objectSize);
		}
	}
	
	String getCodecString(){
		String ret ="";
		if(type.equals("video")){
			// Codec text comes from the nested header; types other than video and audio give "".
			ret = bitmapInfoHeader.getCodecString();
	
		}else 	if(type.equals("audio")){
			ret = 	waveFormatEX.getCodecString();
		}
		
		return ret;
	}

	byte[] getByteArray(){
		// For video, objectSize must be at least 11 + formatDataSize, or the copy into offset 11
		// overruns the buffer.
		byte[] b = new byte[objectSize];
		if(type.equals("video")){
			// Writes the low byte first, mirroring the parse.
			b[0] = (byte)this.encodedImageWidth;
			b[1] = (byte)(this.encodedImageWidth >> 8);
			b[2] = (byte)(this.encodedImageWidth >> 16);
			b[3] = (byte)(this.encodedImageWidth >> 24);
			b[4] = (byte)this.encodedImageHeight;
			b[5] = (byte)(this.encodedImageHeight >> 8);
			b[6] = (byte)(this.encodedImageHeight >> 16);
			b[7] = (byte)(this.encodedImageHeight >> 24);
			b[8] = (byte)this.reservedFlag;
			b[9] = (byte)this.formatDataSize;
			b[10] = (byte)(this.formatDataSize >> 8);
			if(this.formatDataSize > 0){
			    System.arraycopy(bitmapInfoHeader.getByteArray(),0, b, 11, formatDataSize);
			}
		}else if(type.equals("audio")){
			System.arraycopy(waveFormatEX.getByteArray(),0,b,0,objectSize);
		}else if(otherData != null){
			System.arraycopy(otherData,0,b,0,objectSize);
		}
		return b;
	}
	
	String dumpText(){
		StringBuffer sb = new StringBuffer();
		// Serialises first, so the hex shown is exactly what getByteArray would write.
		byte[] b = this.getByteArray();
		if(type.equals("video")){
			AsfHeader.appendHexString(sb, b, 0, 4);
			sb.append("\t\t Encoded Image Width : " + encodedImageWidth + "\n");
			AsfHeader.appendHexString(sb, b, 4, 4);
			sb.append("\t\t Encoded Image Height : " + encodedImageHeight + "\n");
			AsfHeader.appendHexString(sb, b, 8, 1);
			sb.append("\t\t Reserved Flags\n");
			AsfHeader.appendHexString(sb, b, 9, 2);
			sb.append("\t\t Format Data Size : " + formatDataSize + "\n");
			if(formatDataSize > 0){
				sb.append(bitmapInfoHeader.dumpText());
			}
	
		}else if(type.equals("audio")){
			sb.append(waveFormatEX.dumpText());
		}
		return sb.toString();
	}

	void setBitmapInfoHeader(BitmapInfoHeader bitmapInfoHeader){
		this.bitmapInfoHeader = bitmapInfoHeader;
	}

	int getObjectSize(){ return objectSize;}

}
