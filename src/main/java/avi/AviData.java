/*
 * Walks the chunks of an AVI file's movi list in order over one buffered stream, using the AviFile
 * that supplies the file and the header size. prepareData opens the stream and places it on the
 * first data chunk. Each hasNextChunk then reads one chunk id and size, and the caller consumes
 * that chunk's data with getNextChunkArray or skipChunkData before asking again. chunkType,
 * chunkSize and currentDataOffset describe the chunk just announced and are read through AviFile,
 * which matches currentDataOffset against index entries. aviDataSize is read by AviIndex to find
 * where the index begins.
 */
package avi;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;

/*******************************************************************************
* avi/AviData.java    
********************************************************************************
* ＜処理概略＞	AVIデータ部の操作を行う。
* 
*******************************************************************************/

public class AviData{

  private BufferedInputStream input;  //AVIのInputStream

  private AviFile aviFile;        //Parentクラス

  private int chunkSize;
  /**
   * Set to 0 while hasNextChunk passes over a chunk whose id is none of the known ones; otherwise
   * it holds one of the constants below.
   */
  private int chunkType;
	private long aviDataSize;
	/**
	 * Byte position counted from the 'movi' id, which takes positions 0 to 3. It advances only
	 * when a chunk's data is consumed, so while a chunk is announced it still points at that
	 * chunk's id, which is the value AviFile compares with an index entry's offset.
	 */
	private long currentDataOffset;

  public static final int AUDIO = 1;		//chunkType
  public static final int VIDEO_KEYFRAME = 2;	//chunkType
  public static final int VIDEO_NON_KEY = 3;	//chunkType
  public static final int INDEX = 4;		//chunkType


	/**************************************************************************
	* コンストラクタ
	**************************************************************************/

	public AviData(AviFile parent){

		aviFile = parent;

		// The parent must already hold its file and a parsed header, since prepareData reads both.
		prepareData();

	}



	/**************************************************************************
	* AVIデータ部の読み込みの準備を行う。
	*
	* AviDataのコンストラクタおよびAviFile.prepareData()から使用される。
	**************************************************************************/
	
	void prepareData(){

		try{
			
			// Closing the old stream first lets AviFile.prepareData call this again to restart
			// from the first chunk.
			if(input != null){

    		input.close();
    		input = null;
			}

			input = new BufferedInputStream(new FileInputStream(aviFile.getFile()));

			// The header size covers every byte before the movi list, so skipping it lands on that
			// list's 'LIST' id. For example, 12 plus an hdrl list of size 8000 with its 8-byte
			// header gives 8020.
			int moviOffset = aviFile.getHeaderSize();


			int n = (int)input.skip(moviOffset);

			// skip may move fewer bytes than asked, so the remainder is read one byte at a time.
			if(n != moviOffset){

				for(int i=0; i<(moviOffset - n); i++){

					input.read();

				}
			}

			// Lets a data chunk id met before any movi list be pushed back, so hasNextChunk reads
			// it again.
			input.mark(8);

			// Ids that are neither LIST nor a data chunk id are passed over four bytes at a time
			// until a match or end of stream.
			while(true){

				byte[] buffer4 = new byte[4];

				//ファイル終端に達した場合は終了
				if(input.read(buffer4, 0, 4) == -1){
					break;
				}

				//'LIST'を確認(識別子)
				if(((buffer4[0] & 0xff) == 0x4c) && ((buffer4[1] & 0xff) == 0x49) && ((buffer4[2] & 0xff) == 0x53) && ((buffer4[3] & 0xff) == 0x54)){
					input.read(buffer4, 0, 4);
					// Little-endian list size; adding 8 counts the 'LIST' id and the size field,
					// so a size of 1000 gives 1008. AviIndex adds this span to the header size to
					// find the index.
					aviDataSize = (long)(buffer4[0] & 0xff) + (long)((buffer4[1] & 0xff)<<8) + (long)((buffer4[2] & 0xff)<<16) + (long)((buffer4[3] & 0xff)<<24);
					aviDataSize += 8;

					input.read(buffer4, 0, 4);

					//'movi'を確認(識別子)
					if(((buffer4[0] & 0xff) == 0x6d) && ((buffer4[1] & 0xff) == 0x6f) && ((buffer4[2] & 0xff) == 0x76) && ((buffer4[3] & 0xff) == 0x69)){
						input.mark(8);
						// The first chunk follows the 4-byte 'movi' id, so reading starts at
						// offset 4.
						currentDataOffset = 4;
						break;
					}

				}else{

					//01wb、00db、00dcのいずれかの場合は位置を戻して終了
					if(((buffer4[0] & 0xff) == 0x30) && ((buffer4[1] & 0xff) == 0x31) && ((buffer4[2] & 0xff) == 0x77) && ((buffer4[3] & 0xff) == 0x62)){
						// reset rewinds to the mark, so this id is read again by hasNextChunk.
						input.reset();
						break;
					}
					if(((buffer4[0] & 0xff) == 0x30) && ((buffer4[1] & 0xff) == 0x30) && ((buffer4[2] & 0xff) == 0x64) && ((buffer4[3] & 0xff) == 0x62)){
						input.reset();
						break;
					}
					if(((buffer4[0] & 0xff) == 0x30) && ((buffer4[1] & 0xff) == 0x30) && ((buffer4[2] & 0xff) == 0x64) && ((buffer4[3] & 0xff) == 0x63)){
						input.reset();
						break;
					}
				}

			}
		}catch(IOException e){

			// Errors are printed and not rethrown, so the caller gets no failure signal.
			System.out.println(e);
		}
	}


	/**************************************************************************
	* nextChunk呼び出し可否判別を行う
	*
	* 次のチャンクが読み込みが可能かをブール値で返す。
	* @return	次のチャンクが読み込み可能かどうか。可能であればtrue。
	**************************************************************************/

	boolean hasNextChunk(){

		try{

			byte[] buffer4 = new byte[4];	//データ形式バッファ

			// A true return leaves the stream at the first data byte of the announced chunk, so
			// getNextChunkArray or skipChunkData must run before the next call. End of stream or
			// any IOException, including an invalid size from readChunkSize, gives false.
			while(input.read(buffer4, 0, 4) != -1){

				//01wbの場合はAudioのため処理
				if(((buffer4[0] & 0xff) == 0x30) && ((buffer4[1] & 0xff) == 0x31) && ((buffer4[2] & 0xff) == 0x77) && ((buffer4[3] & 0xff) == 0x62)){
					chunkType = AUDIO;
					readChunkSize(buffer4);
					return true;
				}
				//00dbの場合はVideoKeyFrameのため処理
				if(((buffer4[0] & 0xff) == 0x30) && ((buffer4[1] & 0xff) == 0x30) && ((buffer4[2] & 0xff) == 0x64) && ((buffer4[3] & 0xff) == 0x62)){
					chunkType = VIDEO_KEYFRAME;
					readChunkSize(buffer4);
					return true;
				}

				//00dcの場合はVideoNonKeyFrameのため処理
				if(((buffer4[0] & 0xff) == 0x30) && ((buffer4[1] & 0xff) == 0x30) && ((buffer4[2] & 0xff) == 0x64) && ((buffer4[3] & 0xff) == 0x63)){
					chunkType = VIDEO_NON_KEY;
					readChunkSize(buffer4);
					return true;
				}

				//idx1の場合は終了
				if(((buffer4[0] & 0xff) == 0x69) && ((buffer4[1] & 0xff) == 0x64) && ((buffer4[2] & 0xff) == 0x78) && ((buffer4[3] & 0xff) == 0x31)){
					chunkType = INDEX;
					return false;
				}

				// Chunks with other ids are consumed here, data and pad byte included, and are
				// counted into currentDataOffset, so offsets stay in step with the file.
				chunkType = 0;

				readChunkSize(buffer4);

				skipChunkData();

			}

		}catch(IOException e){

			System.out.println(e);
		}

		return false;
	}

	/**
	 * Reads the little-endian size that follows an id; for example, bytes 10 27 00 00 give 10000.
	 * A value with the top bit set is negative as an int, and it is rejected, as is any size above
	 * the file length, with chunkSize reset to 0.
	 */
	private void readChunkSize(byte[] buffer4) throws IOException{


				input.read(buffer4, 0, 4);

				chunkSize = (buffer4[0] & 0xff) + ((buffer4[1] & 0xff)<<8) + ((buffer4[2] & 0xff)<<16) + ((buffer4[3] & 0xff)<<24);

				//ファイルに収まらないサイズは不正なチャンクとして扱う
				if(chunkSize < 0 || chunkSize > aviFile.getFile().length()){
					int invalidSize = chunkSize;
					chunkSize = 0;
					throw new IOException("invalid chunk size : " + invalidSize);
				}

	}



	/**************************************************************************
	* 一つのchunkをbyte[]で返す
	*
	* Chunkの種類別に応じたbyte[]を返す。
	* @return	Chunkデータのbyte[]
	**************************************************************************/

	byte[] getNextChunkArray(){

		byte[] b = new byte[chunkSize];

		try{

			input.read(b, 0, chunkSize);

			// Adds the 8-byte id and size header as well as the data, so the offset moves from one
			// chunk's id to the next.
			currentDataOffset += chunkSize + 8;	//次のChunkの準備

			if(chunkSize % 2 != 0){		//奇数の場合は2byteにするために読み飛ばす

				input.read();				//次のChunkに行くために１バイト読み取る。

				// A 1001-byte chunk moves the offset by 1001 + 8 + 1 = 1010.
				currentDataOffset += 1;
			}

		}catch(IOException e){

			System.out.println(e);
		}

		return b;
  }



	/**************************************************************************
	* 次のchunkを読み飛ばす
	*
	* Chunkの種類別に応じたデータを読み飛ばす。
	**************************************************************************/

	void skipChunkData(){

		try{

			long n = 0;
			long skipByte = chunkSize;	//バイト数

			// skip can move fewer bytes than asked, so it repeats with the remainder.
			while ((n = input.skip(skipByte)) != skipByte && n >= 0) {
			    skipByte -= n;
			}

			currentDataOffset += chunkSize + 8;	//８バイトもスキップするので足す

			if(chunkSize % 2 != 0){		//奇数の場合は2byteにするために読み飛ばす

				input.read();				//次のChunkに行くために１バイト読み取る。

				currentDataOffset += 1;
			}


		}catch(IOException e){

			System.out.println(e);
		}

	}
	
	
	/**************************************************************************
	* @return AVIデータ部のバイトサイズ。LIST+size+moviをトータルでbyte数にして返す
	**************************************************************************/

	long getDataSize(){

		return aviDataSize;
	}

	/**************************************************************************
	* moviリストのデータ部先頭からの現在位置（バイト数）を返す。
	* @return	データ部の現在位置
	**************************************************************************/

	long getCurrentDataOffset(){

		return currentDataOffset;
	}


	/**************************************************************************
	* 予定されているchunkSizeを返す
	* @return	chunkSize
	**************************************************************************/

	int nextChunkSize(){

		return chunkSize;

	}



	/**************************************************************************
	* 予定されているchunkTypeを返す
	*
	* @return	chunkTypeに対応するint
	**************************************************************************/

	int nextChunkType(){

		return chunkType;
	}



	/**************************************************************************
	* インプットストリームから一バイト読み込む
	*
	* @return 読み込んだbyte（ビット）。ストリームの最後ならば-1。また、IOExceptionは投げる。
	**************************************************************************/

	int read() throws IOException{

		// A byte taken here moves the stream but not currentDataOffset.
		return input.read();
	}


	/**************************************************************************
	* インプットストリームを閉じる
	*
	*IOExceptionは投げる。
	**************************************************************************/

	void close() throws IOException{

		if(input != null){

    		// Setting input to null lets close and prepareData run again without closing the same
    		// stream twice.
    		input.close();
    		input = null;
		}
	}









}
