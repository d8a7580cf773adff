/*
 * Parses one bitrate mutual exclusion header object from a byte buffer. It keeps the
 * exclusion-type GUID, a one-byte stream count, the trailing stream number bytes and a copy of the
 * whole object's bytes. getByteArray and getObjectSize return that copy and its length as read.
 * dumpText names the exclusion type by comparing its GUID with three AsfConstants mutex GUIDs.
 */
package asf;

import java.util.Arrays;

/*
typedef struct {
    GUID            guidHeaderObjectType; 스트림 동시 전송 여부 및 전송 대역폭 정보
    QWORD           qwObjectSize;        
    GUID            guidExclusionType;   두 개 이상의 전송 스트림이 동시 전송 가능한지 유무 -- ASF_Mutex_Language, ASF_Mutex_Bitrate, ASF_Mutex_Unknown
    WORD            wStreamNumbersCount; 
    WORD *          pwStreamNumber;     
}ASF_Bitrate_Mutual_Exclusion_Object;
*/
public class BitrateMutualExclusion extends AsfHeaderObject {
	
	private int    objectSize;
	private byte[] exclusionType = new byte[16];
	private int    streamNumbersCount;
	private byte[] streamNumbers;
	private byte[] returnBytes;
	
	/**
	 * offset points at the object's first byte, and the size comes from the low four bytes of the
	 * 8-byte size field at 16–23. The minimum of 41 covers the 16-byte object GUID, the 8-byte
	 * size, the 16-byte exclusion GUID and the count byte at 40. So objectSize 45 leaves 4 stream
	 * number bytes starting at offset+41. The upper bound keeps every copy inside arr.
	 */
	public BitrateMutualExclusion(byte[] arr, int offset){
				
		objectSize= (( arr[offset+16] & 0x00ff      ) + 
				     (( arr[offset+17] & 0x00ff)<<8 ) +
				   	 (( arr[offset+18] & 0x00ff)<<16) +
				     (( arr[offset+19] & 0x00ff)<<24));
		if ( objectSize < 41 || objectSize > arr.length - offset )
			throw new IllegalArgumentException( "BitrateMutualExclusion : invalid objectSize : " + objectSize );
		
				
		System.arraycopy( arr, offset+24,exclusionType,0,16 );
				
		streamNumbersCount = arr[offset+40] & 0x00FF;
		streamNumbers = new byte[objectSize-41];
		System.arraycopy( arr, offset+41,streamNumbers,0,objectSize-41 );
		
		// The whole object, GUID and size included, is kept so getByteArray returns exactly the
		// bytes that were read.
		returnBytes = new byte[objectSize];
		System.arraycopy( arr, offset,returnBytes,0,objectSize );
	}
	
	int getObjectSize() {
		return objectSize; 
	}
	
	byte[] getByteArray() {
		return returnBytes;
	}
	
	String dumpText () {
		
		StringBuffer dumpText = new StringBuffer();
		
		AsfHeader.appendHexString(dumpText,returnBytes,0,16);dumpText.append("\t ASF_Bitrate_Mutual_Exclusion_Object  GUID" + "\n");
		AsfHeader.appendHexString(dumpText,returnBytes,16,8);dumpText.append("\t objectSize" + "\n");
		AsfHeader.appendHexString(dumpText,returnBytes,24,16);dumpText.append("\t Exclusion Type  GUID : ");
		// An exclusion GUID that matches none of the three constants gets no name and no newline
		// on its row.
		if(Arrays.equals(exclusionType, AsfConstants.ASF_Mutex_Language)) dumpText.append("ASF_Mutex_Language" + "\n");				
		else if(Arrays.equals(exclusionType, AsfConstants.ASF_Mutex_Bitrate)) dumpText.append("ASF_Mutex_Bitrate" + "\n");
		else if(Arrays.equals(exclusionType, AsfConstants.ASF_Mutex_Unknown)) dumpText.append("ASF_Mutex_Unknown" + "\n");
		AsfHeader.appendHexString(dumpText,returnBytes,40,1);dumpText.append("\t\t\t streamNumbersCount : " +streamNumbersCount + "\n");
		AsfHeader.appendHexString(dumpText,returnBytes,41,streamNumbers.length);dumpText.append("\t\t streamNumbers" + "\n");
		dumpText.append("\n");

		return dumpText.toString();
	}
}
