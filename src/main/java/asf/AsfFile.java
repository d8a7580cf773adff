/*
 * Reads an existing ASF file's header and packets and writes a new ASF file, acting as the single
 * entry point over one AsfHeader and one AsfData. Reading: the File constructor parses the header,
 * then prepareData, seekPacket and the readNext methods step through packets while packetCounter
 * tracks the position. Writing follows a fixed order: setNewFile, setNewFileID, createNewFile
 * (header, header objects, data header), writeMediaPacketToFile per packet, terminateFile (simple
 * index and close), then rewriteHeader to overwrite the start with the final values. Setters such
 * as setPacketSize, setPreroll and setTotalPacketsCount push the same value into both objects so
 * the two headers agree.
 */
package asf;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * .asfファイルの読み込みと書き出しを行う
 * 
 */
public class AsfFile implements AsfConstants{


	private ArrayList streamList = new ArrayList();


	private java.io.File file;
	private java.io.File newFile;

	private AsfHeader asfHeader;
	private AsfData asfData;
	private byte[] header;
	private byte[] fileID;

	/**
	 * Set from the GUID comparison only; parsing goes on even when it is false.
	 */
	private boolean isValidAsf;

	private int headerLength;

	/**
	 * Reset to 0 by createNewFile, set to loc by seekPacket, and incremented by every packet read
	 * or write.
	 */
	private int packetCounter;

	public AsfFile(){
		asfHeader = new AsfHeader(); 
		asfData = new AsfData();
	}
	//read the header of a raw asf file
	//after this constructor is performed, there is no packet read
	public AsfFile(File file){

		this.file = file;

		try{
			RandomAccessFile ra = new RandomAccessFile(file, "r");

			byte[] guid = new byte[16];
			ra.read(guid);

			if( Arrays.equals( guid, ASF_Header_Object)){
				//has ASF HEADER
				isValidAsf = true;	
			}else{
				isValidAsf = false;
			}

			//header size read
			ra.read(guid);
			headerLength = (guid[0] & 0xFF) + ((guid[1] & 0xFF) << 8)
				+ ((guid[2] & 0xFF) << 16) + ((guid[3] & 0xFF) << 24);
			if(headerLength < 0 || headerLength > ra.length()){
				throw new IOException("invalid header size : " + headerLength);
			}
			header = new byte[headerLength];
			// The header is reread from offset 0 so the array holds the GUID and size fields as
			// well.
			ra.seek(0);
			ra.read(header, 0, headerLength);
			ra.close();
			asfHeader = new AsfHeader(this, header);
			asfData = new AsfData(this, headerLength);
		}catch(IOException e){System.out.println("IOException " + e);}
	}


	public boolean isValidAsfFile(){
		return isValidAsf;
	}

	public File getFile(){
		return file;
	}

	//書き込み先の
	public File getNewFile(){
		return newFile;
	}


	//ファイルサイズ
	public long getFileSize(){
		// Measures the source file, not newFile.
		return file.length();
	}

	public int getPacketSize(){
		return asfHeader.getPacketSize();
	}

	//asfHeaderクラスから
	//値
	public String dumpHeaderText(){
		return asfHeader.dumpText();
	}
	public String dumpHeaderObjectsText(){
		ArrayList headerObjectsList = asfHeader.getHeaderObjects();
		StringBuffer str = new StringBuffer();
		for(int i=0; i<headerObjectsList.size(); i++){
			str.append( ((AsfHeaderObject)(headerObjectsList.get(i))).dumpText() );
		}
		return str.toString();
	}

	public String dumpDataHeaderText(){
		return asfData.dumpText();
	}



	//データ部の１パケットの
	//読み出し
	public String dumpMediaPacketText(){
		return asfData.dumpMediaPacketText();	
	}

	public int getHeaderLength(){
		// Delegates to asfHeader rather than returning the headerLength field parsed in the
		// constructor.
		return asfHeader.getHeaderLength();
	}


	public void prepareData(){
		asfData.prepareData();
	}


	
	public int readNextPacketRA(){
		packetCounter++;
		return asfData.readNextPacketRA();
	}
	//no decode packet
	public int readNextPacketRASimply(){
		packetCounter++;
		return asfData.readNextPacketRASimply();
	}

	public boolean seekPacket(int loc){
		// Keeps packetCounter equal to the index of the next packet read.
		packetCounter = loc;
		return asfData.seek(loc);
	}

		

	public int readNextPacket(){
		packetCounter++;
		return asfData.readNextPacket();
	}

	//no decode packet
	public int readNextPacketSimply(){
		packetCounter++;
		return asfData.readNextPacketSimply();
	}

	String getVideoCodec(){
		return asfHeader.getVideoCodec();	
	}
	String getAudioCodec(){
		return asfHeader.getAudioCodec();	
	}

	public int getPacketCount(){
		return packetCounter;
	}	


	public void setFileSize(long fileSize){
		asfHeader.setFileSize(fileSize);
	}
	public void setTotalPacketsCount(int totalPackets){
		// Written into both the header and the data object so the two counts match.
		asfHeader.setTotalPacketsCount(totalPackets);
		asfData.setTotalDataPackets(totalPackets);
	}

	//MediaPacketの送信時刻からsendDurationを設定する
	public void setSendDuration(){  
		// Uses the shared MediaPacket's send time, so it is meant to follow the last packet
		// written; a send time of 2500 becomes 25,000,000.
		asfHeader.setSendDuration(getMediaPacket().getSendTime() * 10000L);
    }       

	public void setPlayDuration(long duration){
		asfHeader.setPlayDuration(duration);
	}

	public void setMaximumBitrate(int bitrate){
		asfHeader.setMaximumBitrate(bitrate);
	}

	public void setAsfDataObjectSize(long size){
		asfData.setObjectSize(size);
	}



	public void setNewFile(File file){
		this.newFile = file;
	}


	//ヘッダーを新しいファイルに書いていく
	private BufferedOutputStream bos;
	/**
	 * Needs newFile set, and setNewFileID first if the written IDs should not be null; bos stays
	 * open for writeMediaPacketToFile and terminateFile.
	 */
	public void createNewFile(){
		try{
			FileOutputStream fstream = new FileOutputStream(newFile);
			bos = new BufferedOutputStream(fstream);
			byte[] byteArray = asfHeader.getByteArray();
			bos.write(byteArray, 0, byteArray.length);
			//ヘッダーオブジェクトを書く
			ArrayList list = asfHeader.getHeaderObjects();
			for(int i=0; i<list.size(); i++){
				byteArray = ((AsfHeaderObject)(list.get(i))).getByteArray();
				bos.write(byteArray, 0, byteArray.length);
			}
			//datahedaderを書く
			byteArray = asfData.getByteArray();
			bos.write(byteArray, 0, byteArray.length);
			// From here the counter counts packets written to the new file.
			packetCounter = 0;
		}catch(IOException e){System.out.println(e);}
	}



	void writeMediaPacketToFile(){
		try{
			byte[] byteArray = asfData.getMediaPacketByteArray();
			// Serializes the shared MediaPacket, so its contents must be filled before each call.
			bos.write(byteArray, 0, byteArray.length);
		}catch(IOException e){System.out.println(e);}
		packetCounter++;
	}

	public void terminateFile(){
		try{
			//createSimpleIndex
			SimpleIndex simpleIndex = new SimpleIndex();
			// Uses the ID from setNewFileID; the index goes after the last packet.
			simpleIndex.makeSimpleIndex(fileID);
			byte[] byteArray = simpleIndex.getByteArray();
			bos.write(byteArray, 0, byteArray.length);
			bos.flush();
			bos.close();
		}catch(IOException e){System.out.println(e);}
	}


	//end of the create process
	//最後のパケットを送った後に呼び出す
	//シークが前提のメモリー上でのヘッダー操作
	public void rewriteHeader(){
		try{
			//新しいランダムアクセスをつくる
			RandomAccessFile ra = new RandomAccessFile(newFile, "rw");
			//初の書き込み
			ra.write(asfHeader.getByteArray());
			//ヘッダーオブジェクトを書く
			ArrayList list = asfHeader.getHeaderObjects();
			for(int i=0; i<list.size(); i++){
				ra.write(((AsfHeaderObject)(list.get(i))).getByteArray());
			}
			//datahedaderを書く
			ra.write(asfData.getByteArray());
			ra.close();
		}catch(IOException e){System.out.println(e);}
	}



	/**
	 * ファイルID
	 */
	public void setNewFileID(){
		//ランダムな値を生成する
		fileID = generateFileID();
		// Header and data object get the same array so their file IDs match.
		asfHeader.setFileID(fileID);
		asfData.setFileID(fileID);
	}


	private byte[] generateFileID(){
		byte[] id = new byte[16];
		for(int i=0; i<16; i++){	 
			// Math.random() * 256 lies in [0, 256); the cast to byte maps 0..255 onto -128..127.
			id[i] = (byte)(Math.random() * 256);
		}
		return id;
	}



	public void createCodecList(){
		asfHeader.createCodecList(streamList);	
	}

	public MediaPacket getMediaPacket(){
		return asfData.getMediaPacket();
	}



	public void setPacketSize(int size){
		asfHeader.setPacketSize(size);
		asfData.setPacketSize(size);
	}

	public void setPreroll(int preroll){
		asfHeader.setPreroll(preroll);
		asfData.setPreroll(preroll);
	}

	public void setDuration(int duration){
		asfData.setDuration(duration);
	}

	void addAsfStreamFromHeader(AsfStream as){
		// Stores the stream without the number check or stream properties that addAsfStream adds.
		streamList.add(as);
	}

	//to add the stream list element
	//you must make a new stream header 
	public int addAsfStream(AsfStream as){
		//ストリームナンバーのチェック
		if(hasSameStreamNumber(as.getStreamNumber())){
			//同じものが有ったので、新しい番号をつくる
			int newNumber = as.getStreamNumber();
			// Tries successive numbers above the clash until one is free and setStreamNumber
			// accepts it, wrapping from 128 to 1.
			newNumber++;
			while(true){
				if(!hasSameStreamNumber(newNumber) && as.setStreamNumber(newNumber)){
					//文字列のナンバー整えて成功したらループを抜ける 
					break;
				}
				newNumber++;
				//もし128超えたら１からやりなおす
				if(newNumber > 128){
					newNumber = 1;
				}
			}
		}

		// Added only after the number is settled, so createStreamProperties sees the final number
		// that is also returned.
		streamList.add(as);
		asfHeader.createStreamProperties(as);
		return as.getStreamNumber();
	}

	private boolean hasSameStreamNumber(int number){
		for(int i=0; i<streamList.size(); i++){
			if(((AsfStream)streamList.get(i)).getStreamNumber() == number) return true;
		}
		return false; 
	}



	//WMV9 エンコード用インターフェース
	public void setBitmapInfoHeader(BitmapInfoHeader bitmapInfoHeader){
		asfHeader.setBitmapInfoHeader(bitmapInfoHeader);
	}

	public long getPlayDuration(){
		return asfHeader.getPlayDuration();
	}

	public int getPreroll(){
		return asfHeader.getPreroll();
	}

	public int getTotalPacketsCount(){
		return asfHeader.getTotalPacketsCount();
	}

	public int getMaximumBitrate(){
		return asfHeader.getMaximumBitrate();
	}
	//id比較用のバイト配列を
	public byte[] getHeaderByteArray(){
		// The raw header bytes read by the File constructor; null for an AsfFile built with the
		// default constructor.
		return header;
	}
	//id比較用のバイト配列を
	public byte[] getDataHeaderByteArray(){
		// Serialized from current field values, not the bytes originally read.
		return asfData.getByteArray();
	}

}
