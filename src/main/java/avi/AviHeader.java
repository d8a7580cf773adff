/*
 * Parses the front of an AVI file: the RIFF and form header, then the lists and JUNK chunks that
 * come before the movi list, recording how many bytes they take. The hdrl list is read into memory
 * whole and walked chunk by chunk. Each strl list inside it goes to a stream parser, which reads
 * the video or audio stream header and the format chunk that follows it. The results are kept in
 * fields that AviFile reads through package getters after parseHeader has run; before that they
 * hold zeros, null or "---". parseHeader opens its own stream and closes it on each return path.
 */
package avi;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/*******************************************************************************
* avi/AviHeader.java    
********************************************************************************
* ＜処理概略＞
*
* AVIのヘッダ処理をするクラス
*
*******************************************************************************/

class AviHeader{

	private File srcFile;

	/**
	 * Value of the size field after the RIFF id, not File.length(); getVideoDataRate uses it.
	 */
	private long fileSize;		//AVIファイルサイズ
	/**
	 * Bytes from the file start up to the movi list's 'LIST' id: 12 for the RIFF id, size and form
	 * id, plus each list or JUNK chunk before movi with its 8-byte header.
	 */
	private int headerSize;

	private int streamCount;	//ストリーム数
	/**
	 * Stays "---" when no video format chunk is parsed.
	 */
	private String videoCodec = "---";	//ビデオコーデック名
	private String audioCodec = "---";	//オーディオコーデック名

	private int videoWidth;

	private int videoHeight;

	/**
	 * Read from the main header; together with videoFrameCount it gives the play time.
	 */
	private long microSecPerFrame;	//１フレームあたりの時間

	private int videoFrameCount;	//動画のフレーム数
	/**
	 * Read from the audio stream header; AviFile multiplies it by the play time to estimate the
	 * audio bytes.
	 */
	private int audioDataRate;	//音声のバイトデータレート

	/**
	 * Copy of the video format chunk's payload without its id and size; null until one is parsed.
	 */
	private byte[] bitmapInfoHeaderArray;


	private BufferedInputStream input;  //AVIのInputStream


  public AviHeader(File src){


		srcFile = src;

	}

	/**************************************************************************
	* AVIファイルのヘッダデータを解析する。
	*
	* @return	解析に成功した場合Trueを、失敗の場合Falseを返す。
	**************************************************************************/

	boolean parseHeader(){

		try{
			input = new BufferedInputStream(new FileInputStream(srcFile));

			input.mark(8);

			//'RIFF'を読み込む(識別子)
			byte[] buffer4 = new byte[4];
			input.read(buffer4, 0, 4);

			if(((buffer4[0] & 0xff) == 0x52) && ((buffer4[1] & 0xff) == 0x49) && ((buffer4[2] & 0xff) == 0x46) && ((buffer4[3] & 0xff) == 0x46)){

				//4バイトを読み込む(ファイルサイズ)
				input.read(buffer4, 0, 4);
				// Little-endian like every size in the file; for example, bytes 00 01 00 00 give
				// 256.
				fileSize = (long)(buffer4[0] & 0xff) + (long)((buffer4[1] & 0xff)<<8) + (long)((buffer4[2] & 0xff)<<16) + (long)((buffer4[3] & 0xff)<<24);

				//4バイトを読み込む（AVIかどうかが判別される）
				input.read(buffer4, 0, 4);

				if(((buffer4[0] & 0xff) == 0x41) && ((buffer4[1] & 0xff) == 0x56) && ((buffer4[2] & 0xff) == 0x49) && ((buffer4[3] & 0xff) == 0x20)){

					// 12 counts the RIFF id, its size field and the form id just read.
					headerSize = 12;

					//LIST or moviが来るまでループ
					while(input.read(buffer4, 0, 4) != -1){		//while文は一応。何かあっても終わるように

						//LISTの場合
						if(((buffer4[0] & 0xff) == 0x4c) && ((buffer4[1] & 0xff) == 0x49) && ((buffer4[2] & 0xff) == 0x53) && ((buffer4[3] & 0xff) == 0x54)){

							//サイズを読み込む
							input.read(buffer4, 0, 4);
							// The size covers the list id that follows plus the list payload, so
							// the payload left to read is the size minus 4.
							int listChunkSize = (buffer4[0] & 0xff) + ((buffer4[1] & 0xff)<<8) + ((buffer4[2] & 0xff)<<16) + ((buffer4[3] & 0xff)<<24);

							//hdrlのチェック
							input.read(buffer4, 0, 4);
							if(((buffer4[0] & 0xff) == 0x68) && ((buffer4[1] & 0xff) == 0x64) && ((buffer4[2] & 0xff) == 0x72) && ((buffer4[3] & 0xff) == 0x6c)){

									// A size below 4 would give a negative array length, and one
									// beyond the file length cannot fit; either one ends parsing
									// as invalid.
									if(listChunkSize < 4 || listChunkSize > srcFile.length()){

										input.close();
										input = null;

										return false;	//hdrlのサイズが不正
									}

									// Holds the hdrl payload after its id, so parseAviHeaderList
									// finds the first subchunk at position 0.
									byte[] bufferList = new byte[listChunkSize-4];

									//読み込む
									input.read(bufferList, 0, listChunkSize-4);

									// Fills the timing, size and codec fields from the buffer; the
									// stream itself is not read again here.
									parseAviHeaderList(bufferList);

									// Adds the list's full span: the 'LIST' id and size field (8)
									// plus the size, so a size of 8000 adds 8008.
									headerSize += listChunkSize + 8;

							}else{
								
								//Headerでなかった場合、（INFOやその他の場合は）、飛ばす
								if(((buffer4[0] & 0xff) == 0x49) && ((buffer4[1] & 0xff) == 0x4e) && ((buffer4[2] & 0xff) == 0x46) && ((buffer4[3] & 0xff) == 0x4f)){
									
									input.skip((long)listChunkSize -4);

									headerSize += listChunkSize + 8;

								}else{
									
									//movi以外は読み飛ばすよ
									if(((buffer4[0] & 0xff) == 0x6d) && ((buffer4[1] & 0xff) == 0x6f) && ((buffer4[2] & 0xff) == 0x76) && ((buffer4[3] & 0xff) == 0x69)){

										//moviの場合はそのまま抜ける。
										input.reset();

										// headerSize is not increased for movi, so it ends at this
										// list's 'LIST' id, where AviData starts reading.
										break;
									}else{

										//moviでない場合はとにかく飛ばして次のループへ
										input.skip(listChunkSize - 4);

										// Like INFO, any other list before movi counts toward the
										// header size.
										headerSize += listChunkSize + 8;
								
									}
								}
							}
						}else{

							//JUNKの場合
							if(((buffer4[0] & 0xff) == 0x4a) && ((buffer4[1] & 0xff) == 0x55) && ((buffer4[2] & 0xff) == 0x4e) && ((buffer4[3] & 0xff) == 0x4b)){

								input.read(buffer4, 0, 4);

								int junkChunkSize = (buffer4[0] & 0xff) + ((buffer4[1] & 0xff)<<8) + ((buffer4[2] & 0xff)<<16) + ((buffer4[3] & 0xff)<<24);

								// Reads the payload byte by byte, stopping early at end of stream.
								for(int i=0; i<junkChunkSize; i++){		//読み飛ばす
									if(input.read() == -1){
										break;
									}
								}

								// Counts the JUNK span with its 8-byte header. An id that is
								// neither LIST nor JUNK is not counted, and the loop reads the
								// next four bytes as a new id.
								headerSize += junkChunkSize + 8;	

							}

						}

					//次のmoviまたはLISTをみるためにmark
					input.mark(8);

					}

					input.close();	//クローズする

					input = null;

					// Reached after movi is found or at end of stream, so true means the form id
					// matched, not that a movi list was seen.
					return true;	//Aviが見つかったので、読み取りに行く

				}else{

					input.close();

					return false;	//aviがみつからなかった
				}	

			}

			input.close();

			return false;	//RIFFが見つからなかった
		}catch(IOException e){
			// Errors are printed, the stream is closed, and false is returned.
			System.out.println("parseHeader() : " + e);
			try{
				if(input != null) input.close();
			}catch(IOException closeError){
			}
		}

		return false;
	}



	/*****************************************************************************
	* AVIHeaderのLISTまで読み込み終えた状態で、LISTチャンクを引数として渡し、先頭4バイトは
	* listIdとして認識されることなく、LISTチャンクをパースする。
	*
	* @param	buffer	LISTチャンクをリストで渡す。LISTのchunkSize部までがカットされたもの。
	******************************************************************************/

	private void parseAviHeaderList(byte[] buffer){

		int index = 0;
		int chunkSize;

		//bufferの終わりまで読み取るため
		while(buffer.length - index >= 8){

			chunkSize = (buffer[index+4] & 0xff) + ((buffer[index+5] & 0xff)<<8) + ((buffer[index+6] & 0xff)<<16) + ((buffer[index+7] & 0xff)<<24);

			//バッファに収まらないチャンクがあれば終了
			if(chunkSize < 0 || chunkSize > buffer.length - index - 8){
				break;
			}

		
			//'avih'があるか
			if(((buffer[index] & 0xff) == 0x61) && ((buffer[index+1] & 0xff) == 0x76) && ((buffer[index+2] & 0xff) == 0x69) && ((buffer[index+3] & 0xff) == 0x68)){

				// Returns the avih size, already bounded by the check above.
				chunkSize = parseAVIHeader(buffer, index);

				index += 8 + chunkSize;		

			}else if(((buffer[index] & 0xff) == 0x4c) && ((buffer[index+1] & 0xff) == 0x49) && ((buffer[index+2] & 0xff) == 0x53) && ((buffer[index+3] & 0xff) == 0x54)){
				//'LIST'があるか

				chunkSize = (buffer[index+4] & 0xff) + ((buffer[index+5] & 0xff)<<8) + ((buffer[index+6] & 0xff)<<16) + ((buffer[index+7] & 0xff)<<24);

				//'strl'があるか

				if(chunkSize >= 4 && ((buffer[index+8] & 0xff) == 0x73) && ((buffer[index+9] & 0xff) == 0x74) && ((buffer[index+10] & 0xff) == 0x72) && ((buffer[index+11] & 0xff) == 0x6c)){

					// index + 12 skips the 'LIST' id, size and 'strl' id; index + 8 + chunkSize is
					// the end of this list. For example, a list of size 4244 at 64 gives the range
					// 76 to 4316. chunkSize >= 4 keeps the 'strl' id inside the list.
					parseStreamHeaderList(buffer, index + 12, index + 8 + chunkSize);

				}

				// Lists other than strl are skipped whole.
				index += 8 + chunkSize;

			}else if(((buffer[index] & 0xff) == 0x4a) && ((buffer[index+1] & 0xff) == 0x55) && ((buffer[index+2] & 0xff) == 0x4e) && ((buffer[index+3] & 0xff) == 0x4b)){
				//'JUNK'があるか

				chunkSize = (buffer[index+4] & 0xff) + ((buffer[index+5] & 0xff)<<8) + ((buffer[index+6] & 0xff)<<16) + ((buffer[index+7] & 0xff)<<24);

				index += 8 + chunkSize;	

			}else{
				//その他のチャンクは読み飛ばす

				chunkSize = (buffer[index+4] & 0xff) + ((buffer[index+5] & 0xff)<<8) + ((buffer[index+6] & 0xff)<<16) + ((buffer[index+7] & 0xff)<<24);

				index += 8 + chunkSize;

			}

		}
	}



	/*****************************************************************************
	* AVIHeaderのLISTまで読み込み終えた状態で、LISTのstrlチャンクを引数として渡し、一つのstrlをパースする。
	*
	* @param	buffer	LISTチャンクをリストで渡す。
  * @param	startIndex	バッファーの中でstrlの最初のチャンクがある場所
  * @param	endIndex	バッファーの中でstrlのチャンクが終わる場所
	******************************************************************************/
  
	private void parseStreamHeaderList(byte[] buffer, int startIndex, int endIndex){

		int index = startIndex;
		int chunkSize;

		//bufferの終わりまで読み取るため
		while(endIndex - index >= 8){

			chunkSize = (buffer[index+4] & 0xff) + ((buffer[index+5] & 0xff)<<8) + ((buffer[index+6] & 0xff)<<16) + ((buffer[index+7] & 0xff)<<24);

			//strlに収まらないチャンクがあれば終了
			if(chunkSize < 0 || chunkSize > endIndex - index - 8){
				break;
			}

			//'strh'があるか
			if(((buffer[index] & 0xff) == 0x73) && ((buffer[index+1] & 0xff) == 0x74) && ((buffer[index+2] & 0xff) == 0x72) && ((buffer[index+3] & 0xff) == 0x68)){

				chunkSize = parseStreamHeader(buffer, index);

				// parseStreamHeader returns the span of strh and of the strf it parsed, with their
				// 8-byte headers, so no 8 is added. A strh of 56 and strf of 40 advance 112.
				index += chunkSize;		

			}else if(((buffer[index] & 0xff) == 0x4a) && ((buffer[index+1] & 0xff) == 0x55) && ((buffer[index+2] & 0xff) == 0x4e) && ((buffer[index+3] & 0xff) == 0x4b)){
				//'JUNK'があるか

				chunkSize = (buffer[index+4] & 0xff) + ((buffer[index+5] & 0xff)<<8) + ((buffer[index+6] & 0xff)<<16) + ((buffer[index+7] & 0xff)<<24);

				index += 8 + chunkSize;	//JUNKを読み飛ばす

			}else{

				chunkSize = (buffer[index+4] & 0xff) + ((buffer[index+5] & 0xff)<<8) + ((buffer[index+6] & 0xff)<<16) + ((buffer[index+7] & 0xff)<<24);

				index += 8 + chunkSize;

				//その他のチャンクはjumpする
		
			}

		}
	}






	/*****************************************************************************
	* AVIのメインヘッダをパースし、フィールドに格納
	*
	* @param	buffer	LISTデータチャンク部まで終わった後に一度読みだしたすべてのデータ
	* @param	index 'avih'があるindex	
	******************************************************************************/

	private int parseAVIHeader(byte[] buffer, int index){

			int chunkSize;
		//チャンクサイズ
			chunkSize = (buffer[4+index] & 0xff) + ((buffer[5+index] & 0xff)<<8) + ((buffer[6+index] & 0xff)<<16) + ((buffer[7+index] & 0xff)<<24);

			// Offsets count from the 'avih' id and the payload starts at index + 8, so
			// microSecPerFrame is the first 4 payload bytes. The length checks are against the
			// whole buffer, not the avih size.
			if(buffer.length - index >= 12){
				microSecPerFrame = (long)(buffer[8+index] & 0xff) + (long)((buffer[9+index] & 0xff)<<8) + (long)((buffer[10+index] & 0xff)<<16) + (long)((buffer[11+index] & 0xff)<<24);
			}

		//ストリームの数
			if(buffer.length - index >= 33){
				// Only the low byte of the 4-byte field at payload offset 24 is kept.
				streamCount = (buffer[32+index] & 0xff);
			}

		// Returned as read; the caller advances by 8 plus this.
		return chunkSize;
	}

	/*****************************************************************************
	* AVIのstreamlistヘッダをパースし、フィールドに格納
	*
	* @param	buffer	strlまで終わった後に一度読みだしたすべてのデータ
	* @param	index 'strh'があるindex	
	******************************************************************************/

	private int parseStreamHeader(byte[] buffer, int index){

		// chunkSize is the strh payload size; streamFormatSize stays 0 unless a format chunk is
		// parsed.
		int chunkSize;
		int streamFormatSize = 0;

		chunkSize = (buffer[4+index] & 0xff) + ((buffer[5+index] & 0xff)<<8) + ((buffer[6+index] & 0xff)<<16) + ((buffer[7+index] & 0xff)<<24);

		// A negative size or one running past the buffer is clamped to the bytes left, so the
		// format chunk position computed from it cannot pass the buffer end.
		if(chunkSize < 0 || chunkSize > buffer.length - index - 8){
			chunkSize = buffer.length - index - 8;
		}

      // The first 4 strh payload bytes, at index + 8, name the stream kind. Only video and audio
      // are parsed, and a later stream of the same kind overwrites the fields set by an earlier
      // one.
      if(buffer.length - index >= 12 && ((buffer[8+index] & 0xff) == 0x76) && ((buffer[9+index] & 0xff) == 0x69) && ((buffer[10+index] & 0xff) == 0x64) && ((buffer[11+index] & 0xff) == 0x73)){
				//Video

			if(buffer.length - index >= 44){
				// The 4-byte value at payload offset 32 is taken as the frame count.
				videoFrameCount = (buffer[40 + index] & 0xff) + ((buffer[41 + index] & 0xff)<<8) + ((buffer[42 + index] & 0xff)<<16) + ((buffer[43 + index] & 0xff)<<24);
			}


				// The format chunk is expected right after the strh: its id position plus 8 plus
				// its size. For example, a strh of size 56 at 100 puts it at 164.
				int tmpIndex =  index + chunkSize + 8;

					//'strf'
				if(buffer.length - tmpIndex >= 28 && ((buffer[tmpIndex] & 0xff) == 0x73) && ((buffer[tmpIndex+1] & 0xff) == 0x74) && ((buffer[tmpIndex+2] & 0xff) == 0x72) && ((buffer[tmpIndex+3] & 0xff) == 0x66)){

					// The check above asks for 28 bytes: id, size, and payload through the codec
					// id at payload offsets 16 to 19.
					streamFormatSize = (buffer[4+tmpIndex] & 0xff) + ((buffer[5+tmpIndex] & 0xff)<<8) + ((buffer[6+tmpIndex] & 0xff)<<16) + ((buffer[7+tmpIndex] & 0xff)<<24);

					// Clamping keeps the copy below within the buffer.
					if(streamFormatSize < 0 || streamFormatSize > buffer.length - tmpIndex - 8){
						streamFormatSize = buffer.length - tmpIndex - 8;
					}

					/*****
	          ここに解析を追加するのがよい。
					*****/


					videoWidth = (buffer[12 + tmpIndex] & 0xff) + ((buffer[13 + tmpIndex] & 0xff)<<8) + ((buffer[14 + tmpIndex] & 0xff)<<16) + ((buffer[15 + tmpIndex] & 0xff)<<24);

					// Width and height are the 4-byte values at payload offsets 4 and 8; the codec
					// id is the 4 bytes at payload offset 16.
					videoHeight = (buffer[16 + tmpIndex] & 0xff) + ((buffer[17 + tmpIndex] & 0xff)<<8) + ((buffer[18 + tmpIndex] & 0xff)<<16) + ((buffer[19 + tmpIndex] & 0xff)<<24);

					byte[] codecBuffer = new byte[4];
					System.arraycopy(buffer, 24 + tmpIndex, codecBuffer, 0, 4);

					// The four bytes become a String in the platform's default charset.
					videoCodec = new String(codecBuffer);

					//BitmapInfoheaderの取得
					bitmapInfoHeaderArray = new byte[streamFormatSize];
					// Copies only the payload, skipping the strf id and size, so the array length
					// equals the clamped size.
					System.arraycopy(buffer, 8 + tmpIndex, bitmapInfoHeaderArray, 0, streamFormatSize);

				}

		}else if(((buffer[8+index] & 0xff) == 0x61) && ((buffer[9+index] & 0xff) == 0x75) && ((buffer[10+index] & 0xff) == 0x64) && ((buffer[11+index] & 0xff) == 0x73)){
				//audio

			if(buffer.length - index >= 36){
				// The audio rate is the 4-byte value at payload offset 24.
				audioDataRate = (buffer[32 + index] & 0xff) + ((buffer[33 + index] & 0xff)<<8) + ((buffer[34 + index] & 0xff)<<16) + ((buffer[35 + index] & 0xff)<<24);
			}

				int tmpIndex =  index + chunkSize + 8;

					//'strf'
				if(buffer.length - tmpIndex >= 10 && ((buffer[tmpIndex] & 0xff) == 0x73) && ((buffer[tmpIndex+1] & 0xff) == 0x74) && ((buffer[tmpIndex+2] & 0xff) == 0x72) && ((buffer[tmpIndex+3] & 0xff) == 0x66)){

					// The check above asks for 10 bytes: the id, the size, and the 2-byte tag at
					// payload offset 0, stored low byte first.
					streamFormatSize = (buffer[4+tmpIndex] & 0xff) + ((buffer[5+tmpIndex] & 0xff)<<8) + ((buffer[6+tmpIndex] & 0xff)<<16) + ((buffer[7+tmpIndex] & 0xff)<<24);

					if(streamFormatSize < 0 || streamFormatSize > buffer.length - tmpIndex - 8){
						streamFormatSize = buffer.length - tmpIndex - 8;
					}

					if(((buffer[8 + tmpIndex] & 0xff) == 0x55) && ((buffer[9 + tmpIndex] & 0xff) == 0x00)){

    	  	audioCodec = "MP3";

					}else if(((buffer[8 + tmpIndex] & 0xff) == 0x00) && ((buffer[9 + tmpIndex] & 0xff) == 0x00)){
					
						audioCodec = "PCM";
					}else if(((buffer[8 + tmpIndex] & 0xff) == 0x01) && ((buffer[9 + tmpIndex] & 0xff) == 0x00)){
					
						audioCodec = "PCM";

					}else if(((buffer[8 + tmpIndex] & 0xff) == 0x03) && ((buffer[9 + tmpIndex] & 0xff) == 0x00)){
					
						audioCodec = "PCM";

					}else if(((buffer[8 + tmpIndex] & 0xff) == 0x00) && ((buffer[9 + tmpIndex] & 0xff) == 0x20)){
					
						audioCodec = "AC3";

					}else if(((buffer[8 + tmpIndex] & 0xff) == 0xff) && ((buffer[9 + tmpIndex] & 0xff) == 0x00)){
					
						audioCodec = "AAC";

					}else{

						//例外　その他の場合、とりあえずHex形式のタグとして
						byte[] audioCodecByte = new byte[2];
						//逆順に格納必要
						audioCodecByte[0] = buffer[9 + tmpIndex];
		      	// The swap puts the high byte first so the hex text reads as the tag's value; for
		      	// example, bytes 0x34, 0x12 give "wFormatTag : 0x1234".
		      	audioCodecByte[1] = buffer[8 + tmpIndex];

						audioCodec = getAudioCodecString(audioCodecByte);

					}
				}

			}

		// strh size plus its 8-byte header, plus the parsed strf and its header. An strf that was not
		// parsed is left for the caller to skip as another chunk.
		return chunkSize + 8 + ((streamFormatSize > 0) ? streamFormatSize + 8 : 0);
	}
	

	//AviFileインスタンスが使用するゲットメソッド

	//AVIのVideoCodecを取得する
	//@return videoCodec

	String getVideoCodec(){

		return videoCodec;
	}


	//AVIのAudioCodecを取得する
	//@return audioCodec

	String getAudioCodec(){

		return audioCodec;
	}


  //// Codec Strまたはタグ番号を取得する。

  private String getAudioCodecString(byte[] tag){

    // Each byte becomes two uppercase hex digits, with a leading 0 for values up to 15, so 0x0A
    // gives "0A".
    StringBuffer strBuf = new StringBuffer();

    int n;

    strBuf.append("wFormatTag : 0x");

    for(int i=0; i<2; i++){

        n = tag[i] & 0xff;

        if(n <= 15){

            strBuf.append("0" + Integer.toHexString(n).toUpperCase());

        }else{

            strBuf.append(Integer.toHexString(n).toUpperCase());

        }

    }

    return strBuf.toString();

  } 


	//BitmapInfoHeaderを取得する
	//@return bitmapInfoHeaderArray


	byte[] getBitmapInfoHeaderArray(){

		return bitmapInfoHeaderArray;
	}




	//AVI1フレームのマイクロ秒数を取得する
	//@return microSecPerFrame

	long getMicroSecPerFrame(){

		return microSecPerFrame;
	}

	//AVIの横幅を取得する
	//@return videoWidth

	int getVideoWidth(){

		return videoWidth;
	}


	//AVIの高さを取得する
	//@return videoHeight

	int getVideoHeight(){

		return videoHeight;
	}


	//AVIのヘッダサイズを取得する
	//@return headerSize

	int getHeaderSize(){

		return headerSize;
	}



	//AVIの再生時間をミリ秒で取得する
	//@return 再生時間（ミリ秒）

	long getPlayTimeMilliSec(){

		// The int times long product is computed in long; for example, 250 frames of 40,000 µs
		// give 10,000 ms.
		return videoFrameCount * microSecPerFrame / 1000;

	}


	//AVIの音声データレートをバイトで取得する
	//@return audioDataRate

	int getAudioDataRate(){

		return audioDataRate;
	}

	//AVIの動画のフレーム数を取得する
	//@return videoFrameCount

	int getVideoFrameCount(){

		return videoFrameCount;
	}


	long getFileSize(){
	
		return fileSize;

	}

}
