/*
 * Parses and rebuilds the fixed part of an ASF header object: a 16-byte GUID, a little-endian
 * length, an object count and two reserved bytes, followed by a list of header objects. The
 * parsing constructor walks the raw bytes from offset 30. For each object, createHeaderObject
 * picks a class by its GUID, and the objects are kept in headerObjectsArray. The no-argument
 * constructor instead seeds a header for writing. File-level setters and getters all delegate to
 * the first FileProperties in that list, which is found once and cached. When writing, objects are
 * appended and getByteArray recomputes the length from the current list before emitting the
 * 30-byte preamble.
 */
package asf;

import java.util.ArrayList;

class AsfHeader implements AsfConstants{
	private AsfFile asfFile;
	private byte[] header;
	
	private int headerLength;
	private int numberOfHeaderObjects;
	/**
	 * Header objects in file order; both constructors and both create methods keep
	 * numberOfHeaderObjects equal to its size.
	 */
	private ArrayList headerObjectsArray = new ArrayList();
	
	/**
	 * Cache filled by getFileProperties on first use; null until then.
	 */
	private FileProperties fileProperties;
	
	/**
	 * Builds a header for writing with a seekable FileProperties and a HeaderExtension, leaving
	 * asfFile and the raw header null.
	 */
	public AsfHeader(){
		numberOfHeaderObjects = 2;
		FileProperties fileP = new FileProperties();
		fileP.setSeekable(true);
		headerObjectsArray.add(fileP);
		headerObjectsArray.add(new HeaderExtension());
	}
	
	public AsfHeader(AsfFile asfFile, byte[] header){
		this.asfFile = asfFile;
		this.header = header;
		
		// Reads bytes 16 to 19 as a little-endian 32-bit length, so 2C 01 00 00 gives 300; bytes
		// 20 to 23, the upper half of the 64-bit field, are not read.
		headerLength = (header[16]&0xFF)+((header[17]&0xFF)<<8)+((header[18]&0xFF)<<16)+((header[19]&0xFF)<<24);
		
		// The declared object count from bytes 24 to 27 is only an upper bound for the loop below
		// and is then replaced by the number actually parsed.
		numberOfHeaderObjects = (header[24]&0xFF) +((header[25]&0xFF)<<8)+((header[26]&0xFF)<<16)+((header[27]&0xFF)<<24);
		
		int offset = 30;
		// Stops once fewer than 24 bytes remain, the room for a 16-byte GUID and an 8-byte size,
		// so the GUID comparison in createHeaderObject stays inside the array.
		for(int i=0;i<numberOfHeaderObjects && offset<=header.length-24;i++){
			AsfHeaderObject ho = createHeaderObject(offset);
			if(ho==null)break;
			int objectSize = ho.getObjectSize();
			// A size of zero or less would never advance offset, and a size larger than the bytes
			// left would run past the array, so either case ends parsing and drops that object.
			if(objectSize<=0 || objectSize>header.length-offset)break;
			headerObjectsArray.add(ho);
			offset += objectSize;
		}
		numberOfHeaderObjects = headerObjectsArray.size();
		// When the objects do not end exactly at the declared length, a message goes to standard
		// output and the parsed objects are kept.
		if(headerLength != offset){
			System.out.println("AsfHeader  :  header length is wrong value");
		}
	}
	
	/**
	 * Chooses the class by comparing the 16 bytes at offset with each known GUID in turn; anything
	 * unmatched becomes an UnknownObject, so the result is never null. Only StreamProperties also
	 * receives this header.
	 */
	private AsfHeaderObject createHeaderObject(int offset){
		AsfHeaderObject headerObject = null;
		if(checkGUID(ASF_Content_Description_Object, header, offset))
			headerObject = new ContentDescription(header, offset);
		else if(checkGUID(ASF_File_Properties_Object, header, offset))
			headerObject = new FileProperties(header, offset);
		else if(checkGUID(ASF_Stream_Properties_Object, header, offset))
			headerObject = new StreamProperties(this, header, offset);
		else if(checkGUID(ASF_Stream_Bitrate_Properties_Object, header, offset))
			headerObject = new StreamBitrateProperties(header, offset);
		else if(checkGUID(ASF_Header_Extension_Object, header, offset))
			headerObject = new HeaderExtension(header, offset);
		else if(checkGUID(ASF_Extended_Content_Description_Object, header, offset))
			headerObject = new ExtendedContentDescription(header, offset);
		else if(checkGUID(ASF_Codec_List_Object, header, offset))
			headerObject = new CodecList(header, offset);
		else if(checkGUID(ASF_Padding_Object, header, offset))
			headerObject = new Padding(header, offset);
		else if(checkGUID(ASF_Bitrate_Mutual_Exclusion_Object, header, offset))
			headerObject = new BitrateMutualExclusion(header, offset);
		else
			headerObject = new UnknownObject(header, offset);
		
		return headerObject;
	}
	
	/**
	 * Recomputes and stores the length as the 30-byte preamble plus the size of each of the first
	 * numberOfHeaderObjects entries, so objects of 104 and 46 bytes give 180.
	 */
	int getHeaderLength(){
		headerLength = 30;
		for(int i=0;i<numberOfHeaderObjects;i++){
			AsfHeaderObject ho = (AsfHeaderObject)headerObjectsArray.get(i);
			headerLength += ho.getObjectSize();
		}
		return headerLength;
	}
	
	ArrayList getHeaderObjects(){
		return headerObjectsArray;
	}
	
	void setFileID(byte[] fileID){
		getFileProperties().setFileID(fileID);
	}
	
	void setPreroll(int preroll){
		getFileProperties().setPreroll(preroll);
	}
	
	void setFileSize(long fileSize){
		getFileProperties().setFileSize(fileSize);
	}
	
	void setTotalPacketsCount(int totalPacketsCount){
		getFileProperties().setTotalPacketsCount(totalPacketsCount);
	}

	void setPlayDuration(long playDuration){
		getFileProperties().setPlayDuration(playDuration);
	}
	
	void setSendDuration(long sendDuration){
		getFileProperties().setSendDuration(sendDuration);
	}
	
	void setMaximumBitrate(int maximumBitrate){
		getFileProperties().setMaximumBitrate(maximumBitrate);
	}
	
	/**
	 * Writes the same value as both minimum and maximum, giving fixed-size packets; getPacketSize
	 * reads the minimum back.
	 */
	void setPacketSize(int packetSize){
		FileProperties fP = getFileProperties();
		fP.setMinimumDataPacketSize(packetSize);
		fP.setMaximumDataPacketSize(packetSize);
	}
	
	int getPacketSize(){
		return getFileProperties().getMinimumDataPacketSize();
	}
	
	long getPlayDuration(){
		return getFileProperties().getPlayDuration();
	}
	
	int getPreroll(){
		return getFileProperties().getPreroll();
	}
	
	int getTotalPacketsCount(){
		return getFileProperties().getPacketsCount();
	}
	
	int getMaximumBitrate(){
		return getFileProperties().getMaximumBitrate();
	}
	
	/**
	 * Returns the first FileProperties in the list and caches it. With none present it returns
	 * null, so every delegating setter and getter above then throws NullPointerException.
	 */
	private FileProperties getFileProperties(){
		if(fileProperties!=null)return fileProperties;
		FileProperties fP = null;
		for(int i=0;i<headerObjectsArray.size();i++){
			AsfHeaderObject ho = (AsfHeaderObject)headerObjectsArray.get(i);
			if(ho instanceof FileProperties){
				fP = (FileProperties)ho;
				break;
			}
		}
		fileProperties = fP;
		return fP;
	}
	
	/**
	 * Appending and incrementing the count together keeps getHeaderLength and getByteArray in step
	 * with the list.
	 */
	void createStreamProperties(AsfStream asfStream){
		StreamProperties streamProperties = new StreamProperties(asfStream);
		headerObjectsArray.add(streamProperties);
		numberOfHeaderObjects++;
	}
	
	/**
	 * Returns the codec of the first StreamProperties whose type is "video", or an empty string
	 * when there is none; getAudioCodec does the same for "audio".
	 */
	String getVideoCodec(){
		String codec = "";
		for(int i=0;i<headerObjectsArray.size();i++){
			AsfHeaderObject headerObject = (AsfHeaderObject)headerObjectsArray.get(i);
			if(headerObject instanceof StreamProperties){
				StreamProperties streamProperties = (StreamProperties)headerObject;
				if(streamProperties.getStreamType().equals("video")){
					return streamProperties.getCodec();
				}
			}
		}
		return codec;
	}
	
	String getAudioCodec(){
		String codec = "";
		for(int i=0;i<headerObjectsArray.size();i++){
			AsfHeaderObject headerObject = (AsfHeaderObject)headerObjectsArray.get(i);
			if(headerObject instanceof StreamProperties){
				StreamProperties streamProperties = (StreamProperties)headerObject;
				if(streamProperties.getStreamType().equals("audio")){
					return streamProperties.getCodec();
				}
			}
		}
		return codec;
	}
	
	/**
	 * Only the first video StreamProperties receives the bitmap info; with no video stream the
	 * call does nothing.
	 */
	void setBitmapInfoHeader(BitmapInfoHeader bitmapInfoHeader){
		for(int i=0;i<headerObjectsArray.size();i++){
			AsfHeaderObject headerObject = (AsfHeaderObject)headerObjectsArray.get(i);
			if(headerObject instanceof StreamProperties){
				StreamProperties streamProperties = (StreamProperties)headerObject;
				if(streamProperties.getStreamType().equals("video")){
					streamProperties.setBitmapInfoHeader(bitmapInfoHeader);
					return;
				}
			}
		}
	}
	
	void createCodecList(ArrayList codecList){
		CodecList cl = new CodecList(codecList);
		headerObjectsArray.add(cl);
		numberOfHeaderObjects++;
	}
	
	/**
	 * Forwards the stream to the AsfFile given to the parsing constructor.
	 */
	void addAsfStream(AsfStream asfStream){
		asfFile.addAsfStreamFromHeader(asfStream);
	}
	
	/**
	 * Emits only the 30-byte preamble, not the objects; the length is recomputed first so it
	 * matches the current list.
	 */
	byte[] getByteArray(){
		byte[] byteArrayBH = new byte[30];
		System.arraycopy(ASF_Header_Object, 0, byteArrayBH, 0, 16);
		
		headerLength = getHeaderLength();
		// Little-endian split: a length of 300 (0x12C) becomes 2C 01 00 00, and the four zero
		// bytes that follow complete the 64-bit field.
		byteArrayBH[16] = (byte)headerLength;
		byteArrayBH[17] = (byte)(headerLength>>8);
		byteArrayBH[18] = (byte)(headerLength>>16);
		byteArrayBH[19] = (byte)(headerLength>>24);
		byteArrayBH[20] = (byte)0;
		byteArrayBH[21] = (byte)0;
		byteArrayBH[22] = (byte)0;
		byteArrayBH[23] = (byte)0;
		byteArrayBH[24] = (byte)numberOfHeaderObjects;
		byteArrayBH[25] = (byte)(numberOfHeaderObjects>>8);
		byteArrayBH[26] = (byte)(numberOfHeaderObjects>>16);
		byteArrayBH[27] = (byte)(numberOfHeaderObjects>>24);
		// The two reserved bytes are written as the fixed values 1 and 2.
		byteArrayBH[28] = (byte)1;
		byteArrayBH[29] = (byte)2;
		
		return byteArrayBH;
	}
	
	/**
	 * Formats the preamble as hex rows with a label for each field; because it calls getByteArray,
	 * it also refreshes headerLength.
	 */
	String dumpText(){
		StringBuffer sb = new StringBuffer();
		byte[] byteArrayBH = getByteArray();
		int offset = 0;
		appendHexString(sb,byteArrayBH,0,16);
		sb.append("\t ASF_Header_Object  GUID\n");
		appendHexString(sb,byteArrayBH,16,8);
		sb.append("\t headerLength  :  "+headerLength+" bytes\n");
		appendHexString(sb,byteArrayBH,24,4);
		sb.append("\t numberOfHeaderObjects  :  "+numberOfHeaderObjects+"\n");
		appendHexString(sb,byteArrayBH,28,2);
		sb.append("\t Reserved\n");
		sb.append("\n");
		return sb.toString();
	}
	
	/**
	 * Writes each byte as two uppercase hex digits and a space, starting a new line after every 16
	 * bytes; values up to 0xF get a leading zero, so 0x0A becomes "0A ".
	 */
	static void appendHexString(StringBuffer sb, byte[] buf, int offset, int length){
		int n = 1;
		for(int i=offset;i<offset+length;i++){
			if(n==17){
				sb.append("\n");
				n=1;
			}
		    int b = buf[i]&0xFF;
		    if(b<=0xF)sb.append("0"+Integer.toHexString(b).toUpperCase());
		    else	sb.append(Integer.toHexString(b).toUpperCase());
			sb.append(" ");
			n++;
		}
	}
	
	/**
	 * Compares the 16 bytes at offset with the GUID and returns false at the first mismatch; the
	 * caller must leave at least 16 bytes from offset or the array access throws.
	 */
	static boolean checkGUID(byte[] checkGUID, byte[] data, int offset){
		if(data[offset]		  != checkGUID[0])	return false;
		if(data[offset+1]	  != checkGUID[1])	return false;
		if(data[offset+2]	  != checkGUID[2])	return false;
		if(data[offset+3]	  != checkGUID[3])	return false;
		if(data[offset+4]	  != checkGUID[4])	return false;
		if(data[offset+5]	  != checkGUID[5])	return false;
		if(data[offset+6]	  != checkGUID[6])	return false;
		if(data[offset+7]	  != checkGUID[7])	return false;
		if(data[offset+8]	  != checkGUID[8])	return false;
		if(data[offset+9]	  != checkGUID[9])	return false;
		if(data[offset+10]	  != checkGUID[10])	return false;
		if(data[offset+11]	  != checkGUID[11])	return false;
		if(data[offset+12]	  != checkGUID[12])	return false;
		if(data[offset+13]	  != checkGUID[13])	return false;
		if(data[offset+14]	  != checkGUID[14])	return false;
		if(data[offset+15]	  != checkGUID[15])	return false;
		
		return true;
	}
	
	/**
	 * Returns the first start index, among positions 0 to guid.length-1, where all 16 GUID bytes
	 * match header, or 0 when none match.
	 */
	private int searchGUIDAdress(byte[] guid){
		int address = 0;
		for(int i=0;i<guid.length;i++){
			if(header[i]	  != guid[0])	continue;
			if(header[i+1] != guid[1])	continue;
			if(header[i+2] != guid[2])	continue;
			if(header[i+3] != guid[3])	continue;
			if(header[i+4] != guid[4])	continue;
			if(header[i+5] != guid[5])	continue;
			if(header[i+6] != guid[6])	continue;
			if(header[i+7] != guid[7])	continue;
			if(header[i+8] != guid[8])	continue;
			if(header[i+9] != guid[9])	continue;
			if(header[i+10] != guid[10])	continue;
			if(header[i+11] != guid[11])	continue;
			if(header[i+12] != guid[12])	continue;
			if(header[i+13] != guid[13])	continue;
			if(header[i+14] != guid[14])	continue;
			if(header[i+15] != guid[15])	continue;
			address = i;
			break;
		}
		return address;
	}
	
}
