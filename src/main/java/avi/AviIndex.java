/*
 * Reads the idx1 chunk that follows the movi list one 16-byte entry at a time, so AviFile can
 * match entries against the chunks AviData reads. prepareIndex finds the chunk at the header size
 * plus the data size, so both are needed from AviFile first, and it leaves the stream at the first
 * entry. Each nextIndex replaces the key-frame flag and data offset with those of the next entry.
 */
package avi;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/*******************************************************************************
* avi/AviIndex.java    
********************************************************************************
* ＜処理概略＞
*
* AVIのidx1チャンク部を処理する。
*
*******************************************************************************/

class AviIndex{

	private AviFile aviFile;

	private File file;	//読み込みファイル

	private long indexOffset;
	private long indexSize;
	/**
	 * False when the file ends at or before the computed offset, or the id there is not idx1;
	 * AviFile then leaves chunk types as AviData reports them.
	 */
	private boolean hasIndex;

	/**
	 * One entry: id at 0, flags at 4, data offset at 8; bytes 12 to 15 are not read.
	 */
	private byte[] buffer = new byte[16];

	private int chunkType;
	private boolean isKeyFrame;
	private long dataOffset;

	private int chunkSize;

	private BufferedInputStream input;  //aviFileのInputStream			


 	public AviIndex(AviFile parent) throws IOException{

		aviFile = parent;

		prepareIndex();

	}




	/**************************************************************************
	* インデックスの読み込みの準備を行う
	*
	* コンストラクタおよびAviFile.prepareData()から使用される。
	**************************************************************************/
	void prepareIndex() throws IOException{

		long headerSize = aviFile.getHeaderSize();
	  long dataSize = aviFile.getDataSize();

		file = aviFile.getFile();

		long fileSize = file.length();

		// The movi list ends here; for example, a header of 8020 and a data span of 1008 put the
		// index at 9028.
		indexOffset = headerSize + dataSize;

		if(fileSize <= indexOffset){

			hasIndex = false;		//インデックスが見つからない

		}else{

			// The stream of an earlier call is closed before the index is read again.
			close();

			input = new BufferedInputStream(new FileInputStream(file));

			// A single skip call is relied on to place the stream on the index id.
			input.skip(indexOffset);

  		byte[] buffer4 = new byte[4];
  		input.read(buffer4);

  		//'idx1'
			if(((buffer4[0] & 0xff) == 0x69) && ((buffer4[1] & 0xff) == 0x64) && ((buffer4[2] & 0xff) == 0x78) && ((buffer4[3] & 0xff) == 0x31)){
				
				hasIndex = true;

  			input.read(buffer4);
				indexSize = (long)(buffer4[0] & 0xff) + (long)((buffer4[1] & 0xff)<<8) + (long)((buffer4[2] & 0xff)<<16) + (long)((buffer4[3] & 0xff)<<24);
				
			}else{
				
				hasIndex = false;		//インデックスが見つからない

				close();
			}
		}

	}

	/**************************************************************************
	* 次のインデックスを読み込む	
	**************************************************************************/

	void nextIndex(){

		try{

  		// At end of stream the fields keep the previous entry's values, and an IOException is
  		// ignored the same way.
  		if(input.read(buffer) != -1){

				//keyframeの場合
				if((buffer[4] & 0xff) == 0x10){
					isKeyFrame = true;
				}else{
					isKeyFrame = false;
				}

				// AviFile compares this with AviData's offset, which also counts from the 'movi'
				// id.
				dataOffset = (long)(buffer[8] & 0xff) + (long)((buffer[9] & 0xff)<<8) + (long)((buffer[10] & 0xff)<<16) + (long)((buffer[11] & 0xff)<<24);

			}

		}catch(IOException e){

		}
	}



	/**************************************************************************
	* 読み込みストリームを閉じる
	**************************************************************************/

	void close() throws IOException{

		if(input != null){

			input.close();
			input = null;
		}
	}


	/**************************************************************************
	* インデックスがあるかを調べる
	**************************************************************************/

	boolean hasIndex(){
		
		return hasIndex;
	}


	/**************************************************************************
	* keyFrameの有無を調べる
	**************************************************************************/

	boolean isKeyFrame(){

		return isKeyFrame;
	}


	/**************************************************************************
	* データの開始位置を取得する
	**************************************************************************/
	
	long getDataOffset(){

		return dataOffset;
	}

}
