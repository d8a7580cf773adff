/*
 * Parses an ASF Stream Bitrate Properties Object that starts at an offset inside a larger byte
 * array and writes it back as a standalone array. After the 24-byte object header come a 16-bit
 * record count and then 6-byte records, each a 2-byte stream-number field and a 32-bit average
 * bitrate, read and written little-endian at the same offsets. dumpText prints the re-serialized
 * bytes as labelled hex.
 */
package asf;

// ----------------------------------------------------------------------------

class StreamBitrateProperties extends AsfHeaderObject {

  // ASF_Stream_Bitrate_Properties_Object
  private int objectSize;
  /**
   * Read from 16 bits, so it is between 0 and 65535.
   */
  private int bitrateRecordsCount;
  private int[] streamNumber;
  private int[] averageBitrate;


  /**
   * Offsets are relative to base, where the object GUID starts; record i sits at base + 26 + 6*i,
   * so a count of 2 uses bytes up to base + 37.
   */
  public StreamBitrateProperties ( byte[] bytes, int base ) {

    // ASF_Stream_Bitrate_Properties_Object GUID
    objectSize = ( bytes [ base + 16 ] & 0xff ) + 
		 ( ( bytes [ base + 17 ] & 0xff )<<8 ) +
		 ( ( bytes [ base + 18 ] & 0xff )<<16 ) +
		 ( ( bytes [ base + 19 ] & 0xff )<<24 );

    bitrateRecordsCount = (bytes[ base + 24 ] & 0xff) + 
			  ( ( bytes[ base + 25 ] & 0xff ) << 8 );


    streamNumber = new int [ bitrateRecordsCount ];
    averageBitrate = new int [ bitrateRecordsCount ];
    for ( int i=0; i<bitrateRecordsCount; i++ ) {
      // The high byte is masked with 0x7f, which drops bit 15 of the field, so the value stays
      // within 0 to 32767.
      streamNumber[ i ] = (bytes[ base + 26 + i*6 ] & 0xff) + 
			  ( ( bytes[ base + 27 + i*6 ] & 0x7f ) << 8 );

      averageBitrate[ i ] = (bytes[ base + 28 + i*6 ] & 0xff) + 
			  ( ( bytes[ base + 29 + i*6 ] & 0xff ) << 8 )
			  + ( ( bytes[ base + 30 + i*6 ] & 0xff ) << 16 )
			  + ( ( bytes[ base + 31 + i*6 ] & 0xff ) << 24 );
    }

  }


  /**
   * The array is sized from the parsed objectSize, which must be at least 26 + 6 * count; bytes 20
   * to 23 are zeroed as the high half of the size.
   */
  byte[] getByteArray() {

    byte[] b = new byte[ objectSize ];

    System.arraycopy ( AsfConstants.ASF_Stream_Bitrate_Properties_Object, 0, b, 0, 16 );

    for ( int j=0; j<4; j++ )
      b[ 16 + j ] = (byte)( objectSize>>(8 * j ) );

    for ( int j=0; j<4; j++ )
      b[ 20 + j ] = (byte)( 0 );

    b[ 24 ] = (byte)( bitrateRecordsCount );
    b[ 25 ] = (byte)( bitrateRecordsCount>>8 );

    for ( int i=0; i<bitrateRecordsCount; i++ ) {
      b[ 26 + i*6 ] = (byte)( streamNumber[ i ] );
      b[ 26 + i*6 + 1 ] = (byte)( streamNumber[ i ]>>8 );

      b[ 26 + i*6 + 2 ] = (byte)( averageBitrate[ i ] );
      b[ 26 + i*6 + 3 ] = (byte)( averageBitrate[ i ]>>8 );
      b[ 26 + i*6 + 4 ] = (byte)( averageBitrate[ i ]>>16 );
      b[ 26 + i*6 + 5 ] = (byte)( averageBitrate[ i ]>>24 );

    }

    return b;

  }


  String dumpText(){
    StringBuffer s = new StringBuffer();
    byte[] b = getByteArray();
    int base =  0;
    AsfHeader.appendHexString ( s, b, base, 16 );
    s.append( "\t ASF_Stream_Bitrate_Properties_Object GUID" + '\n' );

    base = 16;
    AsfHeader.appendHexString ( s, b, base, 8 );
    s.append( "\t objectSize  :  " + objectSize + " bytes" +'\n' );

    base = 24;
    AsfHeader.appendHexString ( s, b, base, 2 );
    s.append( "\t Bitrate Records Count : " + bitrateRecordsCount + '\n' );

    for ( int i = 0; i<bitrateRecordsCount; i++ ) {
      base = 26 + i*6;
      AsfHeader.appendHexString ( s, b, base, 2 );
      s.append( "\t Flags ( Stream Number  7bit   Reserved 1bit ) : " + streamNumber[ i ] + '\n' );

      AsfHeader.appendHexString ( s, b, base+2, 4 );
      s.append( "\t Average Bitrate : " + averageBitrate[ i ] + '\n' );
    }

    s.append( '\n' );
    return s.toString();
  }


  int getObjectSize() { 
    return objectSize; 
  }

  int getBitrateRecordsCount() { 
    return bitrateRecordsCount; 
  }

  int[] getStreamNumber() {
    // Returns the field's own array, so a caller's changes show up in getByteArray.
    return streamNumber; 
  }

  int[] getAverageBitrate() { 
    return averageBitrate; 
  }

}

// ----------------------------------------------------------------------------
