/*
 * Reads and writes the 50-byte ASF Data Object header and steps through the fixed-size media
 * packets that follow it, handing each packet's bytes to one shared MediaPacket. The parsing
 * constructor opens a buffered stream on the parent's file, reads the data object header that
 * starts at headerLength, and leaves the stream at the first packet for readNextPacket and
 * readNextPacketSimply. prepareData opens a separate RandomAccessFile for the RA variants and
 * seek, so the two read paths keep independent positions. The default constructor serves the
 * writing side, where getByteArray serializes the fields set through the setters.
 */
package asf;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * ASF Data Objectを扱う
 * MediaPacketを使用する
 *
 * 
 */
class AsfData implements AsfConstants{

	/**
	 * Copied into bytes 24 to 39 by getByteArray, so it must be set first; with a null fileID that
	 * arraycopy throws NullPointerException.
	 */
	private byte[] fileID;
	private long objectSize;
	private long totalDataPackets;
	private int reserved;

	private MediaPacket mp;
	/**
	 * Left positioned just past the 50-byte data object header by the constructor, so sequential
	 * reads start at packet 0.
	 */
	private BufferedInputStream bis;
	private AsfFile asfFile;
	/**
	 * Read from the parent's header; every read pulls exactly this many bytes into the one reused
	 * packetBuffer.
	 */
	private int packetSize;
	private byte[] packetBuffer;
	private RandomAccessFile ra;

	/**
	 * Packets begin at headerLength + 50, the 50 being this object's own header.
	 */
	private long headerLength;

	
	public AsfData(){
		mp = new MediaPacket();
		// Stored little-endian, so it serializes as bytes 0x01, 0x01.
		reserved = 0x0101; // fixed value shall be 0x0101
	}
	
	public AsfData(AsfFile parent, int headerLength){
		this.asfFile = parent;
		this.headerLength = headerLength;
		try{
			bis = new BufferedInputStream(new FileInputStream(parent.getFile()));
			// Skipping the whole header lands on the data object, whose 50 bytes hold GUID, size,
			// file ID, packet count and reserved.
			bis.skip(headerLength);	
			byte[] array = new byte[50];
			bis.read(array, 0, array.length);
			// Little-endian 64-bit value: bytes 0x32 followed by seven zeros give 50.
			objectSize =  (array[16] & 0xFFL) + ((array[17] & 0xFFL) << 8) + ((array[18] & 0xFFL) << 16) + ((array[19] & 0xFFL) << 24)
				+ ((array[20] & 0xFFL) << 32) + ((array[21] & 0xFFL) << 40) + ((array[22] & 0xFFL) << 48) + ((array[23] & 0xFFL) << 56);
			fileID = new byte[16];
			System.arraycopy(array, 24, fileID, 0, 16);
			totalDataPackets = (array[40] & 0xFFL) + ((array[41] & 0xFFL) << 8) + ((array[42] & 0xFFL) << 16) + ((array[43] & 0xFFL) << 24) 
				+ ((array[44] & 0xFFL) << 32) + ((array[45] & 0xFFL) << 40) + ((array[46] & 0xFFL) << 48) + ((array[47] & 0xFFL) << 56);
			//reserved : 2bytes
			reserved = (array[48] & 0xFF) + ((array[49] & 0xFF) << 8);
			mp = new MediaPacket();
			packetSize = parent.getPacketSize();
			// A size above the file length or below zero cannot fit; the exception is caught
			// below, so packetBuffer stays unallocated.
			if(packetSize < 0 || packetSize > parent.getFileSize()){
				throw new IOException("invalid packet size : " + packetSize);
			}
			packetBuffer = new byte[packetSize];
		}catch(IOException e){System.out.println("IOException " + e);}
	}


	long getObjectSize(){
		return objectSize;
	}

	byte[] getFileID(){
		return fileID;
	}

	long getTotalDataPackets(){
		return totalDataPackets;
	}



	void setObjectSize(long size){
		this.objectSize = size;
	}

	void setFileID(byte[] fileID){
		this.fileID = fileID;
	}

	/**
	 * The int count is widened to the long field.
	 */
	void setTotalDataPackets(int count){
		this.totalDataPackets = count;
	}


	/**
	 * Layout mirrors the parsing constructor: GUID at 0, size at 16, file ID at 24, packet count
	 * at 40, reserved at 48.
	 */
	byte[] getByteArray(){
		byte[] byteArray = new byte[50];
		//ASF Data GUID = 128 bits
		System.arraycopy(ASF_Data_Object,  0, byteArray, 0, 16);
		//ASF Data object size = 8 bytes
		for(int i=0; i < 8; i++){	byteArray[16+i] = (byte)(objectSize>>(8*i));	}
		//file id = 128 bits
		System.arraycopy(fileID, 0, byteArray, 24, 16);
		//Totai Data Packets = 8 bytes
		for(int i=0; i < 8; i++){	byteArray[40+i] = (byte)(totalDataPackets>>(8*i));	}
		//reserved = 2 bytes
		byteArray[48] = (byte)(reserved);
		byteArray[49] = (byte)(reserved>>8);
		return byteArray;
	}


	/**
	 * Rebuilt from getByteArray, so the hex shows the current field values rather than the bytes
	 * originally read.
	 */
	String dumpText(){
		StringBuffer str = new StringBuffer();
		byte[] array = getByteArray();

		AsfHeader.appendHexString(str, array, 0, 16);
		str.append("	 ASF_Data_Object  GUID" + "\n");
		AsfHeader.appendHexString(str, array, 16, 8);
		str.append("	 objectSize : " + objectSize + " bytes" +  "\n");
		AsfHeader.appendHexString(str, array, 24, 16);
		str.append("	 fileID" + "\n");
		AsfHeader.appendHexString(str, array, 40, 8);
		str.append("	 Total Data Packets : " + totalDataPackets + "\n");
		AsfHeader.appendHexString(str, array, 48, 2);
		str.append("	 Reserved : shall  be  0x0101" + "\n\n");

		return str.toString();
	}

	public void prepareData(){
		try{
			ra = new RandomAccessFile(asfFile.getFile(), "r");
			//skip header
			ra.seek(headerLength + 50);
		}catch(IOException e){System.out.println("IOException " + e);}
	}

	int readNextPacketRA(){
		int read = 0;
		try{
			//one packet read
			//if there aren't enough bytes then return -1
			read = ra.read(packetBuffer, 0, packetSize);
			// A short read, such as at end of file, is reported as -1 before the MediaPacket is
			// touched.
			if(read != packetSize) return -1;
			read = mp.readPacket(packetBuffer);
			if(read == -1)	return -1; 
		}catch(IOException e){System.out.println("AsfData.readNextPacket : " + e);}
		return read;
	}

	//no decode packet
	int readNextPacketRASimply(){
		int read = 0;
		try{
			//one packet read
			//if there aren't enough bytes then return -1
			read = ra.read(packetBuffer, 0, packetSize);
			if(read != packetSize) return -1;
			read = mp.readPacketSimply(packetBuffer);
			if(read == -1)	return -1; 
		}catch(IOException e){System.out.println("AsfData.readNextPacket : " + e);}
		return read;
	}

	boolean seek(int loc){
		boolean success = true;
		try{
			// The long cast keeps loc * packetSize from overflowing int; e.g. headerLength 5000,
			// packetSize 3200, loc 2 gives 5000 + 50 + 6400 = 11450.
			ra.seek(headerLength + 50 + ((long)loc * packetSize));
		}catch(IOException e){
			System.out.println("AsfData.seek : " + e);
			success = false;
		}
		return success;
	}


	int readNextPacket(){
		int read = 0;
		try{
			//one packet read
			//if there aren't enough bytes then return -1
			read = bis.read(packetBuffer, 0, packetSize);
			if(read != packetSize) return -1;
			read = mp.readPacket(packetBuffer);
			if(read == -1)	return -1; 
		}catch(IOException e){System.out.println("AsfData.readNextPacket : " + e);}
		return read;
	}

	//no decode packet
	int readNextPacketSimply(){
		int read = 0;
		try{
			//one packet read
			//if there aren't enough bytes then return -1
			read = bis.read(packetBuffer, 0, packetSize);
			if(read != packetSize) return -1;
			read = mp.readPacketSimply(packetBuffer);
			if(read == -1)	return -1; 
		}catch(IOException e){System.out.println("AsfData.readNextPacket : " + e);}
		return read;
	}


	void parseMediaPacket(byte[] mpArray){
		// The result of readPacket is discarded here, unlike in the readNext methods.
		mp.readPacket(mpArray);
	}	

	void setPreroll(int preroll){
		mp.setPreroll(preroll);	
	}

	
	void setDuration(int duration){
		mp.setDuration(duration);	
	}
	
	void setPacketSize(int packetSize){
		mp.setMediaPacketSize(packetSize);	
	}


	MediaPacket getMediaPacket(){
		return mp;
	}

	void disposeMediaPacket(){
		// After this, every method that delegates to mp throws NullPointerException, since nothing
		// here recreates it.
		mp = null;
	}

	byte[] getMediaPacketByteArray(){
		return mp.updatePacketArray();
	}


	String dumpMediaPacketText(){
		return mp.dumpText(); 
	}


	

}
