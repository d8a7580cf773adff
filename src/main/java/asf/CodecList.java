/*
 * Builds and parses the codec list object of an ASF header. One constructor fills parallel
 * per-entry arrays from a list of AsfStream objects, using fixed name and information strings per
 * codec; the other reads the same arrays from header bytes at a given offset. Both leave the same
 * state, so getByteArray, dumpText and the name and description getters work the same either way.
 * Names and descriptions are held as UTF-16LE bytes with lengths counted in characters, while
 * information is raw bytes with its length counted in bytes.
 */
package asf;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;

class CodecList extends AsfHeaderObject {
	
	/**
	 * Total object size in bytes, including the 16-byte GUID and 8-byte size field; only the low
	 * 32 bits are read or written.
	 */
	private int objectSize;
	private byte[] reserved;  // ASF_Reserved_2 (ASF_RESERVED_GUID)
	private int codecEntriesCount;
	/**
	 * Index i in each parallel array describes the same codec entry; types are compared with
	 * AsfStream.ASF_VIDEO and AsfStream.ASF_AUDIO.
	 */
	private int[] codecType;
	/**
	 * Counted in UTF-16 characters, so the matching byte array holds twice this many bytes; the
	 * same holds for codecDescriptionLength.
	 */
	private int[] codecNameLength;
	private byte[][] codecNameArray;
	private int[] codecDescriptionLength;
	private byte[][] codecDescriptionArray;
	/**
	 * Counted in bytes, unlike the name and description lengths.
	 */
	private int[] codecInformationLength;
	private byte[][] codecInformationArray;
	
	/**
	 * A one-character string holding U+0000, decoded from two zero bytes, used as the terminator
	 * that is appended to names and stripped from them.
	 */
	private String nullString;
	
	/**
	 * Entries keep the order of streamList; a stream that is neither video nor audio keeps zero
	 * lengths and null arrays.
	 */
	public CodecList(ArrayList streamList) {
		
		reserved = AsfConstants.ASF_Reserved_2;
		
		codecEntriesCount = streamList.size();
		codecType = new int[codecEntriesCount];
		codecNameLength = new int[codecEntriesCount];
		codecNameArray = new byte[codecEntriesCount][];
		codecDescriptionLength = new int[codecEntriesCount];
		codecDescriptionArray = new byte[codecEntriesCount][];
		codecInformationLength = new int[codecEntriesCount];
		codecInformationArray = new byte[codecEntriesCount][];
		
		// Must run before the loop, because the setters append nullString; while it is still null,
		// string concatenation would append the text "null" instead.
		makeNullString();
		
		for(int i=0;i<codecEntriesCount;i++) {
			AsfStream stream = (AsfStream)streamList.get(i);
			codecType[i] = stream.getStreamType();
			String codec = stream.getCodec();
			if(codecType[i] == AsfStream.ASF_VIDEO) {  // video
				setVideoCodecVariables(codec,i);
			} else if(codecType[i] == AsfStream.ASF_AUDIO) {
				setAudioCodecVariables(codec,i);
			}
		}
		// objectSize
		objectSize = 44;
		// The base of 44 is the 16-byte GUID, the 8-byte size, the 16-byte reserved GUID and the
		// 4-byte count. A WMV3 stream's entry adds 8 + 22*2 + 1*2 + 4 = 58 bytes, giving 102 for a
		// list with that one stream.
		for(int i=0;i<codecEntriesCount;i++) {
			objectSize += 16/2;  // codecType, codecNameLength, codecDescriptionLength, codecInformationLength : 2 bytes each
			objectSize += codecNameLength[i]*2;
			objectSize += codecDescriptionLength[i]*2;
			objectSize += codecInformationLength[i];
		}
	}
	
	/**
	 * Reads a codec list starting at byteOffset in contents, with all integers little-endian. Only
	 * the low four bytes of the eight-byte size field are used. Entries are walked with a running
	 * pointer, because each entry's length depends on its own three length fields.
	 */
	public CodecList(byte[] contents, int byteOffset) {
		objectSize =            (contents[byteOffset+16+0]&0xff) + ((contents[byteOffset+16+1]&0xff)<<8) 
			                       + ((contents[byteOffset+16+2]&0xff)<<16) + ((contents[byteOffset+16+3]&0xff)<<24);
		reserved = new byte[16];
		System.arraycopy(contents,byteOffset+24,reserved,0,16);
		codecEntriesCount =     (contents[byteOffset+40+0]&0xff) + ((contents[byteOffset+40+1]&0xff)<<8)
		                           + ((contents[byteOffset+40+2]&0xff)<<16) + ((contents[byteOffset+40+3]&0xff)<<24);
		codecType = new int[codecEntriesCount];
		codecNameLength = new int[codecEntriesCount];
		codecNameArray = new byte[codecEntriesCount][];
		codecDescriptionLength = new int[codecEntriesCount];
		codecDescriptionArray = new byte[codecEntriesCount][];
		codecInformationLength = new int[codecEntriesCount];
		codecInformationArray = new byte[codecEntriesCount][];
		int pointer = byteOffset + 44;
		for(int i=0;i<codecEntriesCount;i++) {
			codecType[i] =             (contents[pointer+0]&0xff) + ((contents[pointer+1]&0xff)<<8);   // 1 -> video,   2 -> audio
			codecNameLength[i] =       (contents[pointer+2]&0xff) + ((contents[pointer+3]&0xff)<<8);
			codecNameArray[i] = new byte[codecNameLength[i]*2];
			System.arraycopy(contents,pointer+4,codecNameArray[i],0,codecNameLength[i]*2);
			// The description length sits right after the name bytes, so its offset is pointer+4
			// plus twice the name length.
			codecDescriptionLength[i] =(contents[pointer+4+codecNameLength[i]*2]&0xff) + ((contents[pointer+4+codecNameLength[i]*2+1]&0xff)<<8);
			codecDescriptionArray[i] = new byte[codecDescriptionLength[i]*2];
			System.arraycopy(contents,pointer+4+codecNameLength[i]*2+2,codecDescriptionArray[i],0,codecDescriptionLength[i]*2);
			codecInformationLength[i]=(contents[pointer+4+codecNameLength[i]*2+2+codecDescriptionLength[i]*2]&0xff) + ((contents[pointer+4+codecNameLength[i]*2+2+codecDescriptionLength[i]*2+1]&0xff)<<8);
			codecInformationArray[i] = new byte[codecInformationLength[i]];
			System.arraycopy(contents,pointer+4+codecNameLength[i]*2+2+codecDescriptionLength[i]*2+2,codecInformationArray[i],0,codecInformationLength[i]);
			// Skips the 2-byte type, the three 2-byte lengths and the three variable fields, so
			// the next entry starts right after this one.
			pointer = pointer + 4+codecNameLength[i]*2+2+codecDescriptionLength[i]*2+2+codecInformationLength[i];
		}
		
		// Needed before any getter calls cutNullString.
		makeNullString();
		
	}
	
	/**
	 * If UTF-16LE is not supported, the error is printed and nullString stays null.
	 */
	private void makeNullString() {
		try {
			byte[] nullbytes = {0,0};
			nullString = new String(nullbytes,"UTF-16LE");
		} catch(UnsupportedEncodingException e) {
			System.out.println(e);
		}
	}
	
	/**
	 * Returns an empty string if the charset is unsupported, instead of throwing;
	 * arrayToASCIIString does the same.
	 */
	private String arrayToUTFString(byte[] array) {
		String s = "";
		try {
			s = new String(array,"UTF-16LE");
		} catch(UnsupportedEncodingException e) {
			System.out.println(e);
		}
		return s;
	}
	
	private String arrayToASCIIString(byte[] array) {
		String s = "";
		try {
			s = new String(array,"US-ASCII");
		} catch(UnsupportedEncodingException e) {
			System.out.println(e);
		}
		return s;
	}
	
	/**
	 * Removes at most one trailing U+0000 character, so a stored "Unknown" plus terminator comes
	 * back as "Unknown". An empty string, or one without the terminator, is returned as is.
	 */
	private String cutNullString(String s) {
		if(s.length() > 0) {
			if(s.substring(s.length()-1).equals(nullString)) {
				return s.substring(0,s.length()-1);
			}
		}
		return s;
	}
	
	/**
	 * Fills entry i from the codec code. The name length counts the appended terminator: "Windows
	 * Media Video 9" is 21 characters, plus one gives 22. Every branch uses a one-character empty
	 * description and stores the codec code itself as ASCII bytes for the information.
	 */
	private void setVideoCodecVariables(String codec, int i) {
		try {
			if(codec.equals("WMV3")) {
				codecNameLength[i] = 22;  // WMV 9 (21->22)
				codecNameArray[i] = ("Windows Media Video 9"+nullString).getBytes("UTF-16LE");
				codecDescriptionLength[i] = 1;
				codecDescriptionArray[i] = nullString.getBytes("UTF-16LE");
				codecInformationLength[i] = codec.length();  // "WMV3"
				codecInformationArray[i] = codec.getBytes("US-ASCII");
			} else if(codec.equals("WMV2")) {
				codecNameLength[i] = 23;  // WMV 8
				codecNameArray[i] = ("Windows Media Video V8\0"+nullString).getBytes("UTF-16LE");
				codecDescriptionLength[i] = 1;
				codecDescriptionArray[i] = nullString.getBytes("UTF-16LE");
				codecInformationLength[i] = codec.length();  // "WMV2"
				codecInformationArray[i] = codec.getBytes("US-ASCII");
			} else if(codec.equals("WMV1")) {
				codecNameLength[i] = 23;  // WMV 7
				codecNameArray[i] = ("Windows Media Video V7\0"+nullString).getBytes("UTF-16LE");
				codecDescriptionLength[i] = 1;
				codecDescriptionArray[i] = nullString.getBytes("UTF-16LE");
				codecInformationLength[i] = codec.length();  // "WMV1"
				codecInformationArray[i] = codec.getBytes("US-ASCII");
			} else {
				codecNameLength[i] = 8;  // "Unknown"
				codecNameArray[i] = ("Unknown"+nullString).getBytes("UTF-16LE");
				codecDescriptionLength[i] = 1;
				codecDescriptionArray[i] = nullString.getBytes("UTF-16LE");
				codecInformationLength[i] = codec.length();
				codecInformationArray[i] = codec.getBytes("US-ASCII");
			}
		} catch(UnsupportedEncodingException e) {
			System.out.println(e);
		}
	}
	
	/**
	 * The WMA entry stores the two information bytes 0x61, 0x01. Read little-endian they give
	 * 0x0161, the tag that CodecSpecificData names Windows Media Audio. "Windows Media Audio" is
	 * 19 characters, 20 with the terminator. Any other code gets an empty name and two zero bytes.
	 */
	private void setAudioCodecVariables(String codec, int i) {
		try {
			if(codec.equals("WMA")) {
				codecNameLength[i] = 20;
				codecNameArray[i] = ("Windows Media Audio"+nullString).getBytes("UTF-16LE");
				codecDescriptionLength[i] = 1;
				codecDescriptionArray[i] = nullString.getBytes("UTF-16LE");
				codecInformationLength[i] = 2;
				codecInformationArray[i] = new byte[2];
				codecInformationArray[i][0] = 0x61;
				codecInformationArray[i][1] = 0x01;
			} else {
				codecNameLength[i] = 1;
				codecNameArray[i] = nullString.getBytes("UTF-16LE");
				codecDescriptionLength[i] = 1;
				codecDescriptionArray[i] = nullString.getBytes("UTF-16LE");
				codecInformationLength[i] = 2;
				codecInformationArray[i] = new byte[2];
				codecInformationArray[i][0] = 0;
				codecInformationArray[i][1] = 0;
			}
		} catch(UnsupportedEncodingException e) {
			System.out.println(e);
		}
	}
	
	/**
	 * Returns the name of the first video entry with its terminator removed, or "--------" when
	 * there is no video entry; the other three getters work the same way for audio and for
	 * descriptions.
	 */
	public String getVideoCodecName() {
		String s = "--------";
		for(int i=0;i<codecEntriesCount;i++) {
			if(codecType[i] == AsfStream.ASF_VIDEO) {  // video
				s = arrayToUTFString(codecNameArray[i]);
				break;
			}
		}
		s = cutNullString(s);
		return s;
	}
	
	public String getAudioCodecName() {
		String s = "--------";
		for(int i=0;i<codecEntriesCount;i++) {
			if(codecType[i] == AsfStream.ASF_AUDIO) {  // audio
				s = arrayToUTFString(codecNameArray[i]);
				break;
			}
		}
		s = cutNullString(s);
		return s;
	}
	
	public String getVideoCodecDescription() {
		String s = "--------";
		for(int i=0;i<codecEntriesCount;i++) {
			if(codecType[i] == AsfStream.ASF_VIDEO) {  // video
				s = arrayToUTFString(codecDescriptionArray[i]);
				break;
			}
		}
		s = cutNullString(s);
		return s;
	}
	
	public String getAudioCodecDescription() {
		String s = "--------";
		for(int i=0;i<codecEntriesCount;i++) {
			if(codecType[i] == AsfStream.ASF_AUDIO) {  // audio
				s = arrayToUTFString(codecDescriptionArray[i]);
				break;
			}
		}
		s = cutNullString(s);
		return s;
	}
	
	int getObjectSize() {
		return objectSize;
	}
	
	/**
	 * Serializes the object into exactly objectSize bytes, so objectSize must match the stored
	 * lengths. Writing follows the same order and little-endian layout that the parsing
	 * constructor reads, and each array is copied only up to its stored length.
	 */
	byte[] getByteArray() {
		byte[] contents = new byte[objectSize];
		// Obgect Guid  16
		System.arraycopy(AsfConstants.ASF_Codec_List_Object,0,contents,0,16);
		// Obgect Size  8
		for(int i=0;i<4;i++) contents[16+i] = (byte)(objectSize>>(8*i));
		contents[20]=0;contents[21]=0;contents[22]=0;contents[23]=0;  // up to 4GB
		// Reserved GUID 16
		System.arraycopy(reserved,0,contents,24,16);
		// The entry count takes four little-endian bytes at offset 40, which is where the parsing
		// constructor reads it.
		for(int i=0;i<4;i++) contents[40+i] = (byte)(codecEntriesCount>>(8*i));
		int pointer = 44;
		for(int i=0;i<codecEntriesCount;i++) {
			contents[pointer] = (byte)codecType[i];
			contents[pointer+1] = (byte)(codecType[i]>>8);
			contents[pointer+2] = (byte)codecNameLength[i];
			contents[pointer+3] = (byte)(codecNameLength[i]>>8);
			pointer += 4;
			for(int k=0;k<codecNameLength[i]*2;k++) {
				contents[pointer+k] = codecNameArray[i][k];
			}
			pointer += codecNameLength[i]*2;
			contents[pointer] = (byte)codecDescriptionLength[i];
			contents[pointer+1] = (byte)(codecDescriptionLength[i]>>8);
			pointer += 2;
			for(int k=0;k<codecDescriptionLength[i]*2;k++) {
				contents[pointer+k] = codecDescriptionArray[i][k];
			}
			pointer += codecDescriptionLength[i]*2;
			contents[pointer] = (byte)codecInformationLength[i];
			contents[pointer+1] = (byte)(codecInformationLength[i]>>8);
			pointer += 2;
			for(int k=0;k<codecInformationLength[i];k++) {
				contents[pointer+k] = codecInformationArray[i][k];
			}
			pointer += codecInformationLength[i];
		}
		return contents;
	}
	
	/**
	 * Renders the serialized bytes as hex, each field followed by a label and its decoded value.
	 * pointer counts bytes past offset 44, so it must advance by exactly what getByteArray wrote
	 * for each field, or later hex ranges drift.
	 */
	String dumpText() {
		StringBuffer buf = new StringBuffer();
		byte[] contents = getByteArray();
		int pointer;
		// Obgect Guid  16
		AsfHeader.appendHexString(buf,contents,0,16);
		buf.append("\t ASF_Codec_List_Object  GUID\n");
		// Obgect Size  8
		AsfHeader.appendHexString(buf,contents,16,8);
		buf.append("\t objectSize  :  "+objectSize+" bytes"+"\n");
		// Reserved GUID 16
		AsfHeader.appendHexString(buf,contents,24,16);
		buf.append("\t reserved  GUID : ");
		// The reserved GUID is labeled by name only when it equals ASF_Reserved_2.
		if(Arrays.equals(reserved,AsfConstants.ASF_Reserved_2)) {
			buf.append("ASF_Reserved_2"+"\n");
		} else {
			buf.append("???"+"\n");
		}
		AsfHeader.appendHexString(buf,contents,40,4);
		buf.append("\t\t\t Codec Entries Count : "+codecEntriesCount+"\n\n");
		pointer=0;
		for(int i=0;i<codecEntriesCount;i++) {
			AsfHeader.appendHexString(buf,contents,44+pointer,2);
			buf.append("\t\t\t Codec Type : ");
			if(codecType[i] == AsfStream.ASF_VIDEO) {
				buf.append("video"+"\n");
			} else if(codecType[i] == AsfStream.ASF_AUDIO) {
				buf.append("audio"+"\n");
			} else {
				buf.append("unknown"+"\n");
			}
			pointer += 2;
			AsfHeader.appendHexString(buf,contents,44+pointer,2);
			buf.append("\t\t\t Codec Name Length : "+codecNameLength[i]+"\n");
			pointer += 2;
			AsfHeader.appendHexString(buf,contents,44+pointer,codecNameLength[i]*2);
			buf.append("\t Codec Name : "+arrayToUTFString(codecNameArray[i])+"\n");
			pointer += codecNameLength[i]*2;
			AsfHeader.appendHexString(buf,contents,44+pointer,2);
			buf.append("\t\t\t Codec Description Length : "+codecDescriptionLength[i]+"\n");
			pointer += 2;
			AsfHeader.appendHexString(buf,contents,44+pointer,codecDescriptionLength[i]*2);
			buf.append("\t Codec Description : "+arrayToUTFString(codecDescriptionArray[i])+"\n");
			pointer += codecDescriptionLength[i]*2;
			AsfHeader.appendHexString(buf,contents,44+pointer,2);
			buf.append("\t\t\t Codec Information Length : "+codecInformationLength[i]+"\n");
			pointer += 2;
			AsfHeader.appendHexString(buf,contents,44+pointer,codecInformationLength[i]);
			buf.append("\t\t\t Codec Information : "+arrayToASCIIString(codecInformationArray[i])+"\n");
			buf.append("\n");
			pointer += codecInformationLength[i];
		}
		return buf.toString();
	}
	
}
