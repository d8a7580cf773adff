/*
 * Holds the fields of a 40- or 44-byte bitmap info header. It is built either from a stream's
 * width, height and codec, or by decoding little-endian bytes from a buffer. getByteArray writes
 * the same fields back in the same little-endian layout. dumpText prints each field's
 * re-serialized bytes next to its decoded value. The codecSpecificData field at bytes 40–43 is
 * read, written and printed only when objectSize is at least 44.
 */
package asf;

public class BitmapInfoHeader {

	private int objectSize;
	private int imageWidth;
	private int imageHeight;
	private int biPlanes;
	private int bitsPerPixelCount;
	private int compressionID;
	private int imageSize;
	private int horizontalPixelsPerMeter;
	private int verticalPixelsPerMeter;
	private int colorsUsedCount;
	private int importantColorsCount;
	private int codecSpecificData;
	
	/**
	 * Fills only the size, the dimensions, a plane count of 1, 24 bits per pixel and the
	 * compression ID. imageSize, the pixels-per-meter values, the color counts and
	 * codecSpecificData keep their default of 0. A codec string other than WMV2 or WMV3 gives
	 * compressionID 0.
	 */
	public BitmapInfoHeader ( AsfStream streamParams, int objectSize ) {
		this.objectSize        = objectSize;
		this.imageWidth        = streamParams.getWidth();
		this.imageHeight       = streamParams.getHeight();
		this.biPlanes          = 1;
		this.bitsPerPixelCount = 24;
		this.compressionID     = setCompressionID(streamParams.getCodec());
	}
	
	/**
	 * Builds each field from unsigned bytes in little-endian order, so bytes 80 02 00 00 at
	 * offset+4 give imageWidth 0x280 = 640. The & 0x00ff mask stops bytes above 0x7F from
	 * sign-extending before they are shifted.
	 */
	public BitmapInfoHeader ( byte[] src, int offset , int matrixSize) {
		
		objectSize = (( src[offset+0 ] & 0x00ff       ) +
		   		  (( src[offset+1 ] & 0x00ff ) << 8  ) +
		   		  (( src[offset+2 ] & 0x00ff ) << 16 ) +
		   		  (( src[offset+3 ] & 0x00ff ) << 24 ));
		// A size that differs from the caller's matrixSize is only logged, and parsing continues
		// with the size read from the data.
		if( objectSize != matrixSize ) System.out.println( "BitmapInfoHeader : objectSize  != dataLength : " + objectSize + "  :  " + matrixSize );
		// Requiring at least 40 bytes, and no more than remain after offset, keeps every read up
		// to offset+39 inside src. A size with the top bit set decodes as negative and is rejected
		// here as well.
		if( objectSize < 40 || objectSize > src.length - offset )
			throw new IllegalArgumentException( "BitmapInfoHeader : invalid objectSize : " + objectSize );

		imageWidth = (( src[offset+4 ] & 0x00ff       ) +
			          (( src[offset+5 ] & 0x00ff ) << 8  ) +
			          (( src[offset+6 ] & 0x00ff ) << 16 ) +
			          (( src[offset+7 ] & 0x00ff ) << 24 ));
		
		imageHeight = (( src[offset+8 ] & 0x00ff       ) +
	          		   (( src[offset+9 ] & 0x00ff ) << 8  ) +
	          		   (( src[offset+10] & 0x00ff ) << 16 ) +
	          		   (( src[offset+11] & 0x00ff ) << 24 ));
		
		// biPlanes and bitsPerPixelCount are two-byte fields, so only two bytes are combined for
		// each.
		biPlanes = (( src[offset+12] & 0x00ff       ) +
       				(( src[offset+13] & 0x00ff ) << 8  ));
		
		bitsPerPixelCount = (( src[offset+14] & 0x00ff       ) +
   		   		 	         (( src[offset+15] & 0x00ff ) << 8  ));
		
		compressionID = (( src[offset+16] & 0x00ff       ) +
                   		 (( src[offset+17] & 0x00ff ) << 8  ) + 
                   		 (( src[offset+18] & 0x00ff ) << 16 ) +
                   		 (( src[offset+19] & 0x00ff ) << 24 ));
		
		imageSize = (( src[offset+20] & 0x00ff       ) +
              		 (( src[offset+21] & 0x00ff ) << 8  ) + 
              		 (( src[offset+22] & 0x00ff ) << 16 ) +
              	   	 (( src[offset+23] & 0x00ff ) << 24 ));
		
		horizontalPixelsPerMeter = (( src[offset+24] & 0x00ff       ) +
            			  			(( src[offset+25] & 0x00ff ) << 8  ) + 
            			  			(( src[offset+26] & 0x00ff ) << 16 ) +
            			  			(( src[offset+27] & 0x00ff ) << 24 ));

		verticalPixelsPerMeter = (( src[offset+28] & 0x00ff       ) +
				 			 	  (( src[offset+29] & 0x00ff ) << 8  ) +
	   		  				      (( src[offset+30] & 0x00ff ) << 16 ) +
	   		  				  	  (( src[offset+31] & 0x00ff ) << 24 ));
		
		colorsUsedCount = (( src[offset+32] & 0x00ff       ) +
	      	   		 	   (( src[offset+33] & 0x00ff ) << 8  ) +
	      	   		       (( src[offset+34] & 0x00ff ) << 16 ) +
	      	   		 	   (( src[offset+35] & 0x00ff ) << 24 ));
		
		importantColorsCount = (( src[offset+36] & 0x00ff       ) +
				   		 	    (( src[offset+37] & 0x00ff ) << 8  ) +
				   		 	    (( src[offset+38] & 0x00ff ) << 16 ) +
				   		 	    (( src[offset+39] & 0x00ff ) << 24 ));
		
		// Bytes 40–43 are read only when the declared size covers them, and because objectSize
		// fits in src, offset+43 is then in range. Otherwise codecSpecificData stays 0.
		if (objectSize >= 44) {
			codecSpecificData = (( src[offset+40] & 0x00ff       ) +
				   		 	     (( src[offset+41] & 0x00ff ) << 8  ) +
				   		 	     (( src[offset+42] & 0x00ff ) << 16 ) +
				   		 	     (( src[offset+43] & 0x00ff ) << 24 ));
		}		   		 				   		        
	} 
	
	/**
	 * Maps the two compression IDs that setCompressionID produces back to lowercase names. Any
	 * other value, including 0, gives "---".
	 */
	String getCodecString(){
		String codecId = "---"; 
		if      (compressionID == 844516695) codecId = "wmv2";
		else if (compressionID == 861293911) codecId = "wmv3";
		return codecId;
	}
	
	// maps a codec name to its little-endian FourCC value
	int setCompressionID(String codecString) {
		int codecId =0;
		     if ( codecString.equals("WMV2")) codecId = 844516695;
		else if ( codecString.equals("WMV3")) codecId = 861293911;
		return codecId;
	}
	
	/**
	 * The array length equals objectSize, so indexes 0–39 are always written and require
	 * objectSize of at least 40. Any bytes past the last written field are left 0 rather than
	 * copied from the parsed source.
	 */
	byte[] getByteArray() {
		
		byte[] dest = new byte[objectSize];

		// Each (byte) cast keeps the low 8 bits, and shifting by 8, 16 and 24 emits the value
		// little-endian, mirroring the parsing constructor. A negative imageHeight such as -480
		// (0xFFFFFE20) is written as 20 FE FF FF and decodes back to -480.
		dest[0]  = (byte)(objectSize              );  
		dest[1]  = (byte)(objectSize       >>   8 );  
		dest[2]  = (byte)(objectSize       >>   16);  
		dest[3]  = (byte)(objectSize       >>   24);  
		dest[4]  = (byte)(imageWidth               );  
		dest[5]  = (byte)(imageWidth       >>   8  );  
		dest[6]  = (byte)(imageWidth       >>   16 );  
		dest[7]  = (byte)(imageWidth       >>   24 );  
		dest[8]  = (byte)(imageHeight              );  
		dest[9]  = (byte)(imageHeight      >>   8  );  
		dest[10] = (byte)(imageHeight      >>   16 );  
		dest[11] = (byte)(imageHeight      >>   24 );  
		dest[12] = (byte)(biPlanes                 );  
		dest[13] = (byte)(biPlanes         >>   8  );  
		dest[14] = (byte)(bitsPerPixelCount        );  
		dest[15] = (byte)(bitsPerPixelCount>>   8  );  
		dest[16] = (byte)(compressionID            );  
		dest[17] = (byte)(compressionID    >>   8  );  
		dest[18] = (byte)(compressionID    >>   16 );  
		dest[19] = (byte)(compressionID    >>   24 );  
		dest[20] = (byte)(imageSize                );  
		dest[21] = (byte)(imageSize        >>   8  );  
		dest[22] = (byte)(imageSize        >>   16 );  
		dest[23] = (byte)(imageSize        >>   24 );  
		dest[24] = (byte)(horizontalPixelsPerMeter                 );  
		dest[25] = (byte)(horizontalPixelsPerMeter         >>   8  );  
		dest[26] = (byte)(horizontalPixelsPerMeter         >>   16 );  
		dest[27] = (byte)(horizontalPixelsPerMeter         >>   24 );  
		dest[28] = (byte)(verticalPixelsPerMeter                 );  
		dest[29] = (byte)(verticalPixelsPerMeter         >>   8  );  
		dest[30] = (byte)(verticalPixelsPerMeter         >>   16 );  
		dest[31] = (byte)(verticalPixelsPerMeter         >>   24 );  
		dest[32] = (byte)(colorsUsedCount          );  
		dest[33] = (byte)(colorsUsedCount  >>   8  );  
		dest[34] = (byte)(colorsUsedCount  >>   16 );  
		dest[35] = (byte)(colorsUsedCount  >>   24 );  
		dest[36] = (byte)(importantColorsCount     );  
		dest[37] = (byte)(importantColorsCount >>   8  );  
		dest[38] = (byte)(importantColorsCount >>   16 );  
		dest[39] = (byte)(importantColorsCount >>   24 );
		 
		if(objectSize >= 44){
			dest[40] = (byte)(codecSpecificData                 );  
			dest[41] = (byte)(codecSpecificData         >>   8  );  
			dest[42] = (byte)(codecSpecificData         >>   16 );  
			dest[43] = (byte)(codecSpecificData         >>   24 );
		}

		return dest;         	     	      
	}

	
	/**
	 * Serializes through getByteArray first, so the hex column shows the bytes this object would
	 * write, not the original input. The offsets passed to appendHexString match the field layout
	 * used by the constructor and getByteArray.
	 */
	String dumpText () {

		StringBuffer dumpText = new StringBuffer();
		byte[] buf = this.getByteArray();
		AsfHeader.appendHexString(dumpText,buf,0,4);dumpText.append("\t\t Format Data Size : " + objectSize+"\n");
		AsfHeader.appendHexString(dumpText,buf,4,4);dumpText.append("\t\t Image Width : " + imageWidth +"\n");
		AsfHeader.appendHexString(dumpText,buf,8,4);dumpText.append("\t\t Image Height : "+ imageHeight +"\n");
		AsfHeader.appendHexString(dumpText,buf,12,2);dumpText.append("\t\t Reserved  ( biPlanes ) : "+ biPlanes +"\n");
		AsfHeader.appendHexString(dumpText,buf,14,2);dumpText.append("\t\t Bits Per Pixel Count : "+ bitsPerPixelCount +"\n");
		AsfHeader.appendHexString(dumpText,buf,16,4);dumpText.append("\t\t Compression ID : " + compressionID +"\n");
		AsfHeader.appendHexString(dumpText,buf,20,4);dumpText.append("\t\t Image Size : "+ imageSize +"\n");
		AsfHeader.appendHexString(dumpText,buf,24,4);dumpText.append("\t\t Horizontal Pixels Per Meter : " + horizontalPixelsPerMeter +"\n");
		AsfHeader.appendHexString(dumpText,buf,28,4);dumpText.append("\t\t Vertical Pixels Per Meter : " + verticalPixelsPerMeter+"\n");
		AsfHeader.appendHexString(dumpText,buf,32,4);dumpText.append("\t\t Colors Used Count : " + colorsUsedCount+"\n");
		AsfHeader.appendHexString(dumpText,buf,36,4);dumpText.append("\t\t Important Colors Count : "+ importantColorsCount+"\n");
		// The codec-specific row is added only when getByteArray has filled bytes 40–43.
		if(objectSize >= 44) {
			AsfHeader.appendHexString(dumpText,buf,40,4);dumpText.append("\t\t Codec Specific Data: "+ codecSpecificData+"\n");
		}

		return dumpText.toString();
	}

}
