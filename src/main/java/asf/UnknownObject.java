/*
 * Keeps an ASF header object that this package does not decode as raw bytes, so it can be written
 * back unchanged. The constructor reads the 16-byte GUID and the size, then copies the whole
 * object, header included. getGUIDName matches the GUID against a few AsfConstants values for
 * display only.
 */
package asf;

import java.util.Arrays;

class UnknownObject extends AsfHeaderObject implements AsfConstants {
	
	private  byte[] unknownGUID = new byte[16];
	private  int objectSize;
	private byte[] returnBytes;
	
	public UnknownObject(byte[] b, int offset){
		System.arraycopy(b, offset, unknownGUID, 0,unknownGUID.length);
		// Reads only the low four of the eight size bytes at offsets 16–23; dumpText prints all
		// eight as the size field.
		this.objectSize =(b[offset + 16] & 0xff) + ((b[offset + 17] & 0xff)  << 8)+ ((b[offset + 18] & 0xff)  << 16) 
		                  + ((b[offset + 19] & 0xff)  << 24);
		returnBytes = new byte[objectSize];
		// The copy includes the 24-byte GUID-and-size header, so objectSize counts the whole
		// object.
		System.arraycopy(b, offset, returnBytes, 0, objectSize);
		
	}

	int getObjectSize(){ return objectSize; }
	byte[] getUnknownGUID(){ return unknownGUID;}
	
	String getGUIDName(){
		if(Arrays.equals(unknownGUID, ASF_Content_Encryption_Object)){ 
			return "ASF_Content_Encryption_Object";
		}else if(Arrays.equals(unknownGUID, ASF_Extended_Content_Encryption_Object)){
			return "ASF_Extended_Content_Encryption_Object";
		}else if(Arrays.equals(unknownGUID, ASF_Alt_Extended_Content_Encryption_Object)){
			return "ASF_Alt_Extended_Content_Encryption_Object";
		}else if(Arrays.equals(unknownGUID, ASF_Digital_Signature_Object)){
			return "ASF_Digital_Signature_Object";
		}else if(Arrays.equals(unknownGUID, ASF_Script_Command_Object)){		
			return "ASF_Script_Command_Object";
		}else if(Arrays.equals(unknownGUID, ASF_Marker_Object)){		
			return "ASF_Marker_Object";
		}else return "----------";
	}


	byte[] getByteArray(){
		return returnBytes;
	}
	
	String dumpText(){
		StringBuffer sb = new StringBuffer();
		AsfHeader.appendHexString(sb, this.returnBytes, 0, 16);

		sb.append("\t UnknownObject : " + getGUIDName() + "\n");
		AsfHeader.appendHexString(sb, this.returnBytes, 16, 8);
		sb.append("\t objectSize  :  " + objectSize + " bytes\n");
		// Dumps the payload after the header; a size of 50 prints 26 bytes.
		AsfHeader.appendHexString(sb, this.returnBytes, 24, objectSize - 24);
		sb.append("\n");
		return sb.toString();
	}

}
