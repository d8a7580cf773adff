/*
 * Holds an ASF Stream Properties Object, either built from an AsfStream for writing or parsed from
 * bytes at an offset. The parsing constructor also creates an AsfStream with the detected type and
 * stream number and registers it on the given AsfHeader. A 78-byte fixed part (two GUIDs, time
 * offset, two data lengths, stream-number and flag bytes, 4 reserved bytes) is followed by
 * type-specific data and then error correction data, which TypeSpecificData and
 * ErrorCorrectionData handle. getByteArray writes the fields back at the parsed offsets, and
 * dumpText prints them as labelled hex followed by the nested objects' dumps.
 */
package asf;

import java.util.Arrays;

// ----------------------------------------------------------------------------

class StreamProperties extends AsfHeaderObject 
  implements AsfConstants {

  // ASF_Stream_Properties_Object
  private int     objectSize;
  /**
   * Both GUID arrays start zero-filled; setStreamType replaces them with the constant arrays,
   * while parsing copies bytes into them.
   */
  private byte[]  streamTypeGUID = new byte[ 16 ];
  private byte[]  errorCorrectionTypeGUID = new byte[ 16 ];
  private long    timeOffset;
  private int     typeSpecificDataLength;
  private int     errorCorrectionDataLength;
  private int     streamNumber;
  private boolean encrypted;	//  1 bit
  /**
   * Copied as read and written back unchanged.
   */
  private byte[]  reserved = new byte[ 4 ];

  // Video Stream or Audio Stream
  String streamType;

  // Type specific data of the stream
  TypeSpecificData typeSpecificData;

  // Audio Stream 
  ErrorCorrectionData errorCorrectionData;


  /**
   * The stream type fixes the lengths: video gets 55 bytes of type-specific data, no error
   * correction data and objectSize 78 + 55 = 133; audio gets 36 and 8. For any other type the name
   * is empty and both GUIDs stay zero-filled.
   */
  public StreamProperties ( AsfStream asfStream ) {

      int   streamType = asfStream.getStreamType();
      String streamTypeName = "";

      if ( streamType == AsfStream.ASF_AUDIO ) {
	streamTypeName = "audio";
	typeSpecificDataLength = 36;
	errorCorrectionDataLength = 8;
      }
      else if ( streamType == AsfStream.ASF_VIDEO ) {
	streamTypeName = "video";
	typeSpecificDataLength = 55;
	errorCorrectionDataLength = 0;
	objectSize = 78 + typeSpecificDataLength;
      }

      setStreamType ( streamTypeName );

      streamNumber = asfStream.getStreamNumber();

      typeSpecificData = new TypeSpecificData ( asfStream, typeSpecificDataLength, streamTypeName );
  }
  

  /**
   * base is the offset of this object's GUID in bytes, and every field is read at base plus a
   * fixed offset. The AsfStream is added to asfHeader only at the end, after its type and number
   * are set.
   */
  public StreamProperties ( AsfHeader asfHeader, byte[] bytes, int base ) {

    AsfStream asfStream = new AsfStream ();

    // ASF_Stream_Properties_Object GUID
    objectSize = ( bytes [ base + 16 ] & 0xff ) + 
		 ( ( bytes [ base + 17 ] & 0xff )<<8 ) +
		 ( ( bytes [ base + 18 ] & 0xff )<<16 ) +
		 ( ( bytes [ base + 19 ] & 0xff )<<24 );

    System.arraycopy ( bytes, base+24, streamTypeGUID, 0, 16 );

    System.arraycopy ( bytes, base+40, errorCorrectionTypeGUID, 0, 16 );

    // A GUID matching neither media type leaves streamType null and the AsfStream type unset; its
    // type-specific data is still kept below under an empty type name.
    if ( Arrays.equals ( streamTypeGUID, ASF_Video_Media ) ) {
      streamType = "video";
      asfStream.setStreamType ( AsfStream.ASF_VIDEO );
    }
    else if ( Arrays.equals ( streamTypeGUID, ASF_Audio_Media ) ) {
      streamType = "audio";
      asfStream.setStreamType ( AsfStream.ASF_AUDIO );
    }


    timeOffset = ( bytes [ base + 56 ] & 0xffL ) + 
		 ( ( bytes [ base + 57 ] & 0xffL )<<8 ) +
		 ( ( bytes [ base + 58 ] & 0xffL )<<16 ) +
		 ( ( bytes [ base + 59 ] & 0xffL )<<24 ) +
		 ( ( bytes [ base + 60 ] & 0xffL )<<32 ) +
		 ( ( bytes [ base + 61 ] & 0xffL )<<40 ) +
		 ( ( bytes [ base + 62 ] & 0xffL )<<48 ) +
		 ( ( bytes [ base + 63 ] & 0xffL )<<56 );



    typeSpecificDataLength = ( bytes [ base + 64 ] & 0xff ) + 
			     ( ( bytes [ base + 65 ] & 0xff )<<8 ) +
			     ( ( bytes [ base + 66 ] & 0xff )<<16 ) +
			     ( ( bytes [ base + 67 ] & 0xff )<<24 );

    errorCorrectionDataLength = ( bytes [ base + 68 ] & 0xff ) + 
				( ( bytes [ base + 69 ] & 0xff )<<8 ) +
				( ( bytes [ base + 70 ] & 0xff )<<16 ) +
				( ( bytes [ base + 71 ] & 0xff )<<24 );

    // Only the low 7 bits of byte 72 form the stream number, so it lies in 0 to 127.
    streamNumber = ( bytes [ base + 72 ] & 0x7f );

    asfStream.setStreamNumber ( streamNumber );

    // The encrypted flag is the top bit of the flags word.
    if ( ( bytes [ base + 73 ] & 0x80) == 0x80 )
      encrypted = true;
    else
      encrypted = false;


    System.arraycopy ( bytes, base+74, reserved, 0, 4 );

    // Type-specific data starts right after the 78-byte fixed part, and error correction data
    // follows it; with 55 bytes of type-specific data it starts at base + 133.
    if ( typeSpecificDataLength > 0 ) {

      if ( "video".equals ( streamType ) ) {
          typeSpecificData = new TypeSpecificData ( bytes, base+78, typeSpecificDataLength, "video" );
      }
      else if ( "audio".equals ( streamType ) ) {
          typeSpecificData = new TypeSpecificData ( bytes, base+78, typeSpecificDataLength, "audio" );
      }
      else {
          // Other stream types, such as JFIF, keep their data as read.
          typeSpecificData = new TypeSpecificData ( bytes, base+78, typeSpecificDataLength, "" );
      }
    }

    // Error correction data is parsed only for the audio spread GUID; for any other GUID
    // errorCorrectionData stays null even when a length is given.
    if ( errorCorrectionDataLength > 0 ) {

      if ( !Arrays.equals ( errorCorrectionTypeGUID, ASF_No_Error_Correction ) ) {

        if ( Arrays.equals ( errorCorrectionTypeGUID, ASF_Audio_Spread ) ) {
          errorCorrectionData = new ErrorCorrectionData ( bytes, base+78+typeSpecificDataLength, errorCorrectionDataLength );
	}
      }
    }

    asfHeader.addAsfStream ( asfStream );
  }


  int getObjectSize() { 
    return objectSize; 
  }

  /**
   * Assigns the constant GUID arrays themselves, not copies; an unknown name changes only
   * streamType.
   */
  void setStreamType ( String streamType ) {
      this.streamType = streamType;
      if ( streamType.equals ( "video" ) ) {
        streamTypeGUID = ASF_Video_Media;
        errorCorrectionTypeGUID = ASF_No_Error_Correction;
        
      }
      else if ( streamType.equals ( "audio" ) ) {
        streamTypeGUID = ASF_Audio_Media;
        errorCorrectionTypeGUID = ASF_Audio_Spread;
      }
  }

  void setStreamNumber ( int streamNumber ) {
    this.streamNumber = streamNumber;
  }

  void setCodec ( String codec ) { } 

  /**
   * On the parsing path typeSpecificData is null when its length was 0, and this call then throws.
   */
  void setBitmapInfoHeader ( BitmapInfoHeader b ) {
    typeSpecificData.setBitmapInfoHeader ( b );
  }


  String getStreamType() { 
    return streamType; 
  }

  int getStreamNumber() { 
    return streamNumber;
  }

  String getCodec() { 
      String codec = "";
	return codec;
  }


  /**
   * objectSize must cover 78 plus both data lengths, and typeSpecificData must yield at least
   * typeSpecificDataLength bytes, or the copies throw; bytes 20 to 23 are zeroed as the high half
   * of the size.
   */
  byte[] getByteArray () {

    byte[] b = new byte[ objectSize ];


    System.arraycopy ( ASF_Stream_Properties_Object, 0, b, 0, 16 );

    b[ 16 ] = (byte)( objectSize );
    b[ 17 ] = (byte)( objectSize>>8 );
    b[ 18 ] = (byte)( objectSize>>16 );
    b[ 19 ] = (byte)( objectSize>>24 );

    b[ 20 ] = (byte)( 0 );
    b[ 21 ] = (byte)( 0 );
    b[ 22 ] = (byte)( 0 );
    b[ 23 ] = (byte)( 0 );


    System.arraycopy ( streamTypeGUID, 0, b, 24, 16 );

    System.arraycopy ( errorCorrectionTypeGUID, 0, b, 40, 16 );

    for ( int j=0; j<8; j++ )
      b[ 56 + j ] = (byte)( timeOffset>>(8*j) );

    for ( int j=0; j<4; j++ )
      b[ 64 + j ] = (byte)( typeSpecificDataLength>>(8*j) );

    for ( int j=0; j<4; j++ )
      b[ 68 + j ] = (byte)( errorCorrectionDataLength>>(8*j) );

    // After parsing, streamNumber fits in 7 bits, so bit 7 of byte 72 is written as zero; byte 73
    // carries only the encrypted flag, and its other bits are written as zero whatever was read.
    b[ 72 ] = (byte)( streamNumber );


    if ( encrypted )
      b[ 73 ] = (byte)( 0x80 );
    else 
      b[ 73 ] = (byte)( 0x00 );

    for ( int j=0; j<4; j++ )
      b[ 74 + j ] = reserved[ j ];


    if ( typeSpecificDataLength > 0 )
      System.arraycopy ( typeSpecificData.getByteArray(), 0, b, 78, typeSpecificDataLength );

    // Only audio spread data is parsed, so other error correction data is written as zeros.
    if ( errorCorrectionDataLength > 0 && errorCorrectionData != null )
      System.arraycopy ( errorCorrectionData.getByteArray(), 0, b, 78+typeSpecificDataLength, errorCorrectionDataLength );


    return b;

  }
  

  /**
   * Prints from the re-serialized array, so the hex shows the written form; an error correction
   * GUID that is neither known value gets no name after its label.
   */
  String dumpText(){

    StringBuffer s = new StringBuffer();
    byte[] b = getByteArray();
    int base =  0;
    AsfHeader.appendHexString ( s, b, base, 16 );
    s.append( "\t ASF_Stream_Properties_Object  GUID" + '\n' );

    base = 16;
    AsfHeader.appendHexString ( s, b, base, 8 );
    s.append( "\t\t objectSize  :  " + objectSize + " bytes" +'\n' );

    base = 24;
    AsfHeader.appendHexString ( s, b, base, 16 );
    s.append( "\t Stream Type  GUID : " );
    if ( Arrays.equals ( streamTypeGUID, ASF_Video_Media ) )
      s.append( "ASF_Video_Media" + '\n' );
    else if ( Arrays.equals ( streamTypeGUID, ASF_Audio_Media ) )
      s.append( "ASF_Audio_Media" +'\n' );
    else if ( Arrays.equals ( streamTypeGUID, ASF_JFIF_Media ) )
      s.append( "ASF_JFIF_Media" + '\n' );
    else
      s.append( "Unknown" + '\n' );


    base = 40;
    AsfHeader.appendHexString ( s, b, base, 16 );
    s.append( "\t Error Correction Type  GUID : " );
    if ( Arrays.equals ( errorCorrectionTypeGUID, ASF_No_Error_Correction ) )
      s.append( "ASF_No_Error_Correction" + '\n' );
    else if ( Arrays.equals ( errorCorrectionTypeGUID, ASF_Audio_Spread ) )
      s.append( "ASF_Audio_Spread" + '\n' );


    base = 56;
    AsfHeader.appendHexString ( s, b, base, 8 );
    s.append( "\t Time Offset : " + timeOffset + '\n' );

    base = 64;
    AsfHeader.appendHexString ( s, b, base, 4 );
    s.append( "\t\t Type Spesific Data Length : " + typeSpecificDataLength + '\n' );

    base = 68;
    AsfHeader.appendHexString ( s, b, base, 4 );
    s.append( "\t\t Error Correction Data Length : " + errorCorrectionDataLength + '\n' );

    base = 72;
    AsfHeader.appendHexString ( s, b, base, 2 );
    s.append( "\t\t streamNumber : " + streamNumber + "\t encrypted : " + encrypted + "\n" );

    base = 74;
    AsfHeader.appendHexString ( s, b, base, 4 );
    s.append( "\t\t reserved   ( may be 00 00 00 00 ) " + '\n' + '\n' );

    // The nested dumps follow the fixed part in the same order as their bytes.
    if ( typeSpecificDataLength > 0 ) {
      s.append( typeSpecificData.dumpText() );
    }

    if ( errorCorrectionDataLength > 0 && errorCorrectionData != null ) {
      s.append( errorCorrectionData.dumpText() );
    }

    s.append( '\n' );

    return s.toString();
  }


}

// ----------------------------------------------------------------------------
