/*
 * Ties together the header parser, the movi chunk reader and the idx1 index reader for one AVI
 * file, and is the one object a client holds. The constructor builds them in a fixed order. The
 * header is parsed first, because AviData needs its header size to find the movi list, and
 * AviIndex needs both that size and AviData's data size to find the index. Playback loops over
 * hasNextChunk, nextChunkType, nextChunkSize and then getNextChunkArray or skipChunkData, with
 * nextChunkType also stepping the index so its key-frame flags can raise the chunk type.
 * prepareData rewinds both readers, and closeFile releases their streams.
 */
package avi;

import java.io.File;
import java.io.IOException;

/*******************************************************************************
* avi/AviFile.java    
********************************************************************************
* ＜処理概略＞
*
* 全てのコンポーネントの保持を行うため一つのクライアントが
* 保持するのはこのAviFileクラスだけで良い。保持しているコンポーネントの中から、
* 各メソッドをそれぞれのコンポーネントが包括して、再生を行う。
* 
*******************************************************************************/

public class AviFile{


	/**************************************************************************
	* 必要なフィールド
	**************************************************************************/

	private AviHeader aviHeader;	//AviHeader
	
	/**
	 * Result of parseHeader; the data and index readers are still built when it is false.
	 */
	private boolean isValidAvi;	//有効なAVIか検査する

	private AviData aviData;	//AviData
	
	private AviIndex aviIndex;	//AviIndex

	private File sourceFile;	//接続ソースファイル



	/**************************************************************************
	* コンストラクタ
	*
	* @param	src	参照ファイル
	**************************************************************************/

	public AviFile(File src){

		sourceFile = src;

		//ヘッダを呼び出す
		aviHeader = new AviHeader(sourceFile);
		// Must run before AviData is built, since AviData.prepareData skips getHeaderSize bytes,
		// which parseHeader sets.
		isValidAvi = aviHeader.parseHeader();

		//データを呼び出す
		aviData = new AviData(this);

		// Built after aviData, since AviIndex locates the index at the header size plus
		// getDataSize.
		try{

			//インデックスを呼び出す
			aviIndex = new AviIndex(this);

		}catch(IOException e){

			// On failure, aviIndex stays null and the chunks are read without an index.
			System.out.println(e);

		}

	}

	//ヘッダ情報を返すメソッド-----------------------------------

	/**************************************************************************
	* このAVIファイルが有効か調べる
	*
	* @return	有効だったらtrue
	**************************************************************************/

	public boolean isValidAviFile(){

		return isValidAvi;
	}

	/**************************************************************************
	* AVIのVideoCodecを取得する
	*
	* @return	ビデオコーデック名
	**************************************************************************/

	public String getVideoCodec(){

		return aviHeader.getVideoCodec();
	}

	/**************************************************************************
	* AVIのAudioCodecを取得する
	*
	* @return	オーディオコーデック名
	**************************************************************************/

	public String getAudioCodec(){

		return aviHeader.getAudioCodec();
	}

	/**************************************************************************
	* AVI1フレームのマイクロ秒数を取得する
	*
	* @return	long マイクロ秒数
	**************************************************************************/

	public long getMicroSecPerFrame(){

		return aviHeader.getMicroSecPerFrame();
	}

	/**************************************************************************
	* AVI動画映像の横幅
	*
	* @return	width
	**************************************************************************/

	public int getWidth(){

		return aviHeader.getVideoWidth();
	}

	/**************************************************************************
	* AVI動画映像の高さを取得する
	*
	* @return	height
	**************************************************************************/

	public int getHeight(){

		return aviHeader.getVideoHeight();
	}


	/**************************************************************************
	* AVIのヘッダサイズを取得する（byte数）
	*
	* @return	ヘッダサイズ（byte）
	**************************************************************************/

	public int getHeaderSize(){

		return aviHeader.getHeaderSize();
	}


	/**************************************************************************
	* AVIデータ部のバイトサイズを取得する（byte）
	*
	* @return	データサイズ（byte）
	**************************************************************************/

	public long getDataSize(){

		return aviData.getDataSize();
	}

	/**************************************************************************
	* 読み込むファイルを返す
	*
	* @return	接続されているファイル。
	**************************************************************************/

	public File getFile(){

		return sourceFile;
	}

	/**************************************************************************
	* 読み込むファイルとしないようにクローズする
	*
	**************************************************************************/

	public void closeFile() throws IOException{

		if(sourceFile != null){

			aviData.close();

			// The null check covers an index that failed to open in the constructor.
			if(aviIndex != null) aviIndex.close();

			// A null sourceFile makes a second call do nothing.
			sourceFile = null;

		}
	}




	/**************************************************************************
	* BitmapInfoHeaderを取得する
	*
	* @return	BitmapInfoHeaderのbyte[]				
	**************************************************************************/

	public byte[] getBitmapInfoHeaderArray(){

		return aviHeader.getBitmapInfoHeaderArray();
	}



	/**************************************************************************
	* AVIファイルのbpsレートを計算して返す。
	*
	* AVIの音声が複数ある場合や特殊なビットレートの場合には対応できそうにない
	* 
	* @return	AVIビデオのlong型のbpsレート			
	**************************************************************************/

	public long getVideoDataRate(){

		// Byte rate times play time in milliseconds over 1000; the cast keeps the product in long.
		long audioByte = (long)aviHeader.getAudioDataRate() * aviHeader.getPlayTimeMilliSec() / 1000;

		// Subtracts the header and audio bytes from the RIFF size field, turns the rest into bits,
		// and divides by the play time in microseconds. Example: size 1,120,000, header 20,000,
		// audio 10,000 bytes/s, and 250 frames of 40,000 µs give 100,000 audio bytes and 1,000,000
		// video bytes. That is 8,000,000 bits over 10,000,000 µs, so the result is 800,000.
		return 1000000 * (aviHeader.getFileSize() - aviHeader.getHeaderSize() - audioByte) * 8 / (aviHeader.getMicroSecPerFrame() * aviHeader.getVideoFrameCount());
	}


	/**************************************************************************
	* AVIファイルの動画フレーム数を返す
	* 
	* @return	AVIファイルの動画フレーム数
	**************************************************************************/

	public int getVideoFrameCount(){

		return aviHeader.getVideoFrameCount();

	}




	//AviDataインスタンスで使用されるメソッド-----------------------------------

	/**************************************************************************
	* データ部への呼び出し機構を準備させるメソッド
	**************************************************************************/

	public void prepareData(){

		// Puts the chunk reader back on the first chunk after the movi id, with its offset at 4
		// again.
		aviData.prepareData();

		// nextChunkType reads one index entry per chunk, so the index starts again at its first
		// entry too.
		try{

			if(aviIndex != null) aviIndex.prepareIndex();

		}catch(IOException e){

			System.out.println(e);

		}
	
	}


	/**************************************************************************
	* 次のchunkが読み取り可能かを調べる
	*
	* nextChunkArray()などが呼び出されてよいか調べ、
	* 呼び出されてよい時はtrueを、そうでない時はfalseを返す 
	**************************************************************************/

	public boolean hasNextChunk(){

		// True only for audio or video chunks. Other ids are skipped inside AviData, and an idx1
		// id or the end of data gives false.
		return aviData.hasNextChunk();
	}



	/**************************************************************************
	* 予定されているchunkSizeを返す
	* @return	chunkSize
	**************************************************************************/

	public int nextChunkSize(){

		return aviData.nextChunkSize();

	}


	/**************************************************************************
	* 予定されているchunkTypeを返す
	*
	* @return	chunkTypeに対応するint
	**************************************************************************/

	public int nextChunkType(){

		// Each call reads one index entry, so it belongs exactly once per chunk announced by
		// hasNextChunk; a second call puts the index one entry ahead of the data. Chunks that
		// hasNextChunk skips internally take no entry.
		int chunkType = aviData.nextChunkType();

		if(aviIndex != null && aviIndex.hasIndex()){

			aviIndex.nextIndex();

			// Audio and idx1 types come back unchanged, but only after the entry is read, so the
			// index still moves one entry per chunk.
			if((chunkType == AviData.AUDIO) || (chunkType == AviData.INDEX)){

				return chunkType;
			}

			// The offsets match only when the entry describes the announced chunk, since AviData's
			// offset still points at that chunk's id. For example, the first chunk sits at 4, and
			// an entry with offset 4 and the key-frame flag turns a 00dc chunk into
			// VIDEO_KEYFRAME. The index can only raise a type to key frame, never lower one.
			if(aviIndex.getDataOffset() == aviData.getCurrentDataOffset()){

				if(aviIndex.isKeyFrame()){

					chunkType = AviData.VIDEO_KEYFRAME;

				}

			}
		}

		return chunkType;
	}



	/**************************************************************************
	* 一つのchunkをbyte[]で返す
	*
	* Chunkの種類別に応じたbyte[]を返す。
	* @return	Chunkデータのbyte[]
	**************************************************************************/

	public byte[] getNextChunkArray(){


		// Valid only after a true hasNextChunk; reads nextChunkSize bytes and moves past the chunk
		// and any pad byte.
		return aviData.getNextChunkArray();
		
  }

	/**************************************************************************
	* 次のchunkを読み飛ばす
	*
	* Chunkの種類別に応じたデータを読み飛ばす。
	**************************************************************************/

	public void skipChunkData(){

		// Valid only after a true hasNextChunk; moves past the chunk and any pad byte without
		// keeping the data.
		aviData.skipChunkData();

	}

	/**************************************************************************
	* インプットストリームから一バイト読み込む
	*
	* @return 読み込んだbyte（ビット）。ストリームの最後ならば-1
	**************************************************************************/

	public int read() throws IOException{

		// A byte read here is not counted in the data offset used for index matching.
		return aviData.read();
	}


}
