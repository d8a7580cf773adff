/*
 * Reads and writes an ASF Simple Index Object: a 56-byte header (16-byte object GUID, object size,
 * a 16-byte file ID, a 64-bit interval, maximum packet count, entry count) followed by 6-byte
 * entries, each a 32-bit packet number and a 16-bit packet count, all little-endian. The
 * byte-array constructor parses an existing object. For writing, one of the makeSimpleIndex
 * overloads fills the fields, and the list-based one needs the list passed to the one-argument
 * constructor. getByteArray writes the fields back at the same offsets, and dumpText prints that
 * written form as labelled hex.
 */
package asf;

import java.util.ArrayList;

// ----------------------------------------------------------------------------

class SimpleIndex implements AsfConstants {

  // ASF_Simple_Index_Object Object 
  int   objectSize;
  /**
   * Always 16 bytes when parsed; getByteArray copies exactly 16 bytes from it, so a shorter array
   * given to makeSimpleIndex makes serialization throw.
   */
  byte[]  fileID;
  long  interval;
  int   maximumPacketCount;
  int   indexEntriesCount;
  /**
   * One row per entry, and each row has two values: [0] is the 32-bit packet number and [1] the
   * 16-bit packet count.
   */
  int [][] indexEntries;
 
  // byte array of this Object
  byte[]  bytes;
  
  /**
   * Rows are int[] with at least three values and are read only by makeSimpleIndex(byte[], int);
   * the field stays null unless the list constructor was used.
   */
  ArrayList simpleList;

  public SimpleIndex () { }

  public SimpleIndex ( ArrayList simpleList ) {
    this.simpleList = simpleList;
  }

  /**
   * If the first 16 bytes are not the Simple Index GUID, only a message is printed and every field
   * except bytes keeps its default, so objectSize stays 0.
   */
  public SimpleIndex ( byte[] bytes ) {

    this.bytes = bytes;
    int base;

    if ( !checkGUID ( 0, ASF_Simple_Index_Object ) )
      System.out.println ( "This is not Simple Index GUID" );

    else {
      base = 16;
      // Only the low 32 bits of the 64-bit size field are read; bytes 20 to 23 are skipped.
      objectSize = ( bytes [ base ] & 0xff ) + 
		   ( ( bytes [ base+1 ] & 0xff )<<8 ) +
		   ( ( bytes [ base+2 ] & 0xff )<<16 ) +
		   ( ( bytes [ base+3 ] & 0xff )<<24 );

      fileID = new byte[ 16 ];
      System.arraycopy ( bytes, 24, fileID, 0, 16 );

      base = 40;
      // Masking with 0xffL widens each byte to an unsigned long before shifting, so shifts up to
      // 56 bits keep their value.
      interval = (bytes[base] & 0xffL)
		 + ((bytes[base+1]&0xffL)<<8)
		 + ((bytes[base+2]&0xffL)<<16)
		 + ((bytes[base+3]&0xffL)<<24)
		 + ((bytes[base+4]&0xffL)<<32)
		 + ((bytes[base+5]&0xffL)<<40)
		 + ((bytes[base+6]&0xffL)<<48)
		 + ((bytes[base+7]&0xffL)<<56);

      base = 48;
      maximumPacketCount = ( bytes [ base ] & 0xff ) + 
			   ( ( bytes [ base+1 ] & 0xff )<<8 ) +
			   ( ( bytes [ base+2 ] & 0xff )<<16 ) +
			   ( ( bytes [ base+3 ] & 0xff )<<24 );

      base = 52;
      indexEntriesCount = ( bytes [ base ] & 0xff ) + 
			  ( ( bytes [ base+1 ] & 0xff )<<8 ) +
			  ( ( bytes [ base+2 ] & 0xff )<<16 ) +
			  ( ( bytes [ base+3 ] & 0xff )<<24 );
    
      // Each entry needs 6 bytes after the 56-byte header, so the count is capped by the array
      // length: an 80-byte array allows at most (80-56)/6 = 4 entries. A count read as negative
      // comes from the high bit of byte 55.
      if ( indexEntriesCount < 0 || indexEntriesCount > ( bytes.length - 56 ) / 6 )
        throw new IllegalArgumentException ( "Invalid index entries count : " + indexEntriesCount );

      indexEntries = new int [ indexEntriesCount ][ 2 ];
      base = 56;
      int index = 0;
      int i=0;
      // index grows by 6 per entry, so entry i starts at 56 + 6*i.
      while ( i<indexEntriesCount ) {
        indexEntries [ i ][ 0 ] = ( bytes [ base+index ] & 0xff ) +
				  ( ( bytes [ base+index+1 ] & 0xff )<<8 ) +
				  ( ( bytes [ base+index+2 ] & 0xff )<<16 ) +
				  ( ( bytes [ base+index+3 ] & 0xff )<<24 );

	indexEntries [ i ][ 1 ] = ( bytes [ base+index+4 ] & 0xff ) +
				  ( ( bytes [ base+index+5 ] & 0xff )<<8 );
	i +=1 ;
        index += 6;
      }
  
    }

  }
	      

  public void makeSimpleIndex ( byte[] fileID ) {

    // 56 header bytes plus one 6-byte entry.
    objectSize = 62;

    this.fileID = fileID;
    interval = 10000000;
    maximumPacketCount = 1;
    indexEntriesCount = 1;

    indexEntries = new int [ indexEntriesCount ][ 2 ];
      // The single entry points at packet 0 with a count of 1.
      indexEntries [ 0 ][ 0 ] = 0;
      indexEntries [ 0 ][ 1 ] = 1;

  }
	      

  /**
   * Groups consecutive simpleList rows that share the same s[1] value; each group repeats an entry
   * of its first row's s[0] and its row count. Requires simpleList to be set. maximumPacketCount
   * is raised from its current value, not reset.
   */
  public void makeSimpleIndex ( byte[] fileID, int dataPacketsCount ) {

    this.fileID = fileID;

    interval = 10000000;
    int packet_no = 0;
    int previousKeyframePacketNo = 0;
    int previousKeyframe = 0;
    int previousKeyframePacketCount = 0;

    int packetCount = 0;

    ArrayList entryList = new ArrayList();
    

    for ( int i=0; i<simpleList.size(); i++) {
      int[] s = (int[])simpleList.get ( i );
      int k = s[ 1 ];
      int pn;

      if ( i==0 ) {
        previousKeyframePacketNo = s[ 0 ];
        previousKeyframe = k;
      }
      // Example: rows {0,5,0},{0,5,0},{1,6,2},{1,6,2} with dataPacketsCount 4. At the third row
      // the key changes from 5 to 6 and pn = 2 - 0, so {0,2} is added twice; the new group starts
      // at packet number 1 with its count reset to 0 before the increment below.
      if ( k!=previousKeyframe ) {
        packet_no = s[ 2 ];
        pn = packet_no - previousKeyframePacketCount;
        for ( int j=0; j<pn; j++ ) {
          entryList.add ( new int[] { previousKeyframePacketNo, packetCount } );
        }
	previousKeyframePacketNo = s[ 0 ];
        packetCount = 0;
      }
      packetCount += 1;
      previousKeyframe = k;
      // packet_no changes only at a key change, so this keeps the s[2] of the last change as the
      // start for the next pn.
      previousKeyframePacketCount = packet_no;
    }
    // Emits the last group, which no key change closed, up to dataPacketsCount; in the example 4 -
    // 2 adds {1,2} twice, for 4 entries. With an empty list this adds dataPacketsCount entries of
    // {0,0}.
    for ( int j=0; j<dataPacketsCount-previousKeyframePacketCount; j++ ) {
      entryList.add ( new int[] { previousKeyframePacketNo, packetCount } );
    }
    indexEntriesCount = entryList.size();

    indexEntries = new int [ indexEntriesCount ][ 2 ];
    for ( int i=0; i<indexEntriesCount; i++ ) {
      int[] s = (int[])entryList.get ( i );
      indexEntries [ i ][ 0 ] = s[ 0 ];
      indexEntries [ i ][ 1 ] = s[ 1 ];

      // In the example maximumPacketCount becomes 2 if it started at 0.
      if ( s[ 1 ] > maximumPacketCount )
        maximumPacketCount = s[ 1 ];
    }

    // In the example 56 + 4*6 = 80.
    objectSize = 56 + indexEntriesCount * 6;

  }
	      

  /**
   * Requires objectSize of at least 56 + 6 * indexEntriesCount and a 16-byte fileID, or an array
   * index goes out of bounds; bytes 20 to 23 stay zero as the high half of the size.
   */
  public byte[] getByteArray () {

    byte[] b = new byte[ objectSize ];


    System.arraycopy ( ASF_Simple_Index_Object, 0, b, 0, 16 );
 
    b[ 16 ] = (byte)( objectSize );
    b[ 17 ] = (byte)( objectSize>>8 );
    b[ 18 ] = (byte)( objectSize>>16 );
    b[ 19 ] = (byte)( objectSize>>24 );

    System.arraycopy ( fileID, 0, b, 24, 16 );

    b[ 40 ] = (byte)( interval );
    b[ 41 ] = (byte)( interval>>8 );
    b[ 42 ] = (byte)( interval>>16 );
    b[ 43 ] = (byte)( interval>>24 );
    b[ 44 ] = (byte)( interval>>32 );
    b[ 45 ] = (byte)( interval>>40 );
    b[ 46 ] = (byte)( interval>>48 );
    b[ 47 ] = (byte)( interval>>56 );

    b[ 48 ] = (byte)( maximumPacketCount );
    b[ 49 ] = (byte)( maximumPacketCount>>8 );
    b[ 50 ] = (byte)( maximumPacketCount>>16 );
    b[ 51 ] = (byte)( maximumPacketCount>>24 );

    b[ 52 ] = (byte)( indexEntriesCount );
    b[ 53 ] = (byte)( indexEntriesCount>>8 );
    b[ 54 ] = (byte)( indexEntriesCount>>16 );
    b[ 55 ] = (byte)( indexEntriesCount>>24 );
    
    int base = 56;
    int index = 0;
    int i=0;
    while ( i<indexEntriesCount ) {
      b[ base+index ] = (byte)( indexEntries [ i ][ 0 ] );
      b[ base+index+1 ] = (byte)( indexEntries [ i ][ 0 ]>>8 );
      b[ base+index+2 ] = (byte)( indexEntries [ i ][ 0 ]>>16 );
      b[ base+index+3 ] = (byte)( indexEntries [ i ][ 0 ]>>24 );
      
      // The packet count is written as 2 bytes, so only its low 16 bits are kept.
      b[ base+index+4 ] = (byte)( indexEntries [ i ][ 1 ] );
      b[ base+index+5 ] = (byte)( indexEntries [ i ][ 1 ]>>8 );

      i +=1 ;
      index += 6;
    }

    return b;

  }
  
  /**
   * Serializes first and prints hex slices of that result, so the output shows what getByteArray
   * writes, not the parsed input bytes.
   */
  String dumpText(){
    StringBuffer s = new StringBuffer();
    byte[] b = getByteArray();
    int base =  0;
    AsfHeader.appendHexString ( s, b, base, 16 );
 	s.append( "\t ASF_Simple_Index_Object  GUID" + '\n' );


	base = 16;
        AsfHeader.appendHexString ( s, b, base, 8 );
	s.append( "\t objectSize : " + objectSize + '\n' );

	base = 24;
        AsfHeader.appendHexString ( s, b, base, 16 );
	s.append( "\t File ID" + '\n' );


	base = 40;
        AsfHeader.appendHexString ( s, b, base, 8 );
	s.append( "\t interval : " + interval + '\n' );

	base = 48;
        AsfHeader.appendHexString ( s, b, base, 4 );
	s.append( "\t interval : " + maximumPacketCount + '\n' );

	base = 52;
        AsfHeader.appendHexString ( s, b, base, 4 );
	s.append( "\t interval : " + indexEntriesCount + '\n' );


	base = 56;
        int index = 0;
	int i=0;
	while ( i<indexEntriesCount ) {
	  AsfHeader.appendHexString ( s, b, base+index, 6 );
	  s.append( "\t Packet Number : " + indexEntries [ i ][ 0 ] + "   " );
	  s.append( " Packet Count : " + indexEntries [ i ][ 1 ] + '\n' );

	  i +=1 ;
	  index += 6;
        }

    return s.toString();
  }
  
  public int getObjectSize() { 
    return objectSize; 
  }

  public long getInterval() { 
    return interval; 
  }

  public int getMaximumPacketCount() { 
    return maximumPacketCount; 
  }

  public int getIndexEntriesCount() { 
    return indexEntriesCount; 
  }

  public int[][] getIndexEntries() { 
    return indexEntries; 
  }


  /**
   * Compares the 16 bytes at base in the parsed array with GUID; bytes needs at least base + 16
   * values, or an ArrayIndexOutOfBoundsException is thrown.
   */
  boolean checkGUID (  int base, byte[] GUID ) {

    if ( bytes [ base ] == GUID[ 0 ]
      && bytes [ base + 1 ] == GUID[ 1 ] 
      && bytes [ base + 2 ] == GUID[ 2 ] 
      && bytes [ base + 3 ] == GUID[ 3 ] 
      && bytes [ base + 4 ] == GUID[ 4 ] 
      && bytes [ base + 5 ] == GUID[ 5 ] 
      && bytes [ base + 6 ] == GUID[ 6 ] 
      && bytes [ base + 7 ] == GUID[ 7 ]
      && bytes [ base + 8 ] == GUID[ 8 ] 
      && bytes [ base + 9 ] == GUID[ 9 ] 
      && bytes [ base + 10 ] == GUID[ 10 ] 
      && bytes [ base + 11 ] == GUID[ 11 ] 
      && bytes [ base + 12 ] == GUID[ 12 ] 
      && bytes [ base + 13 ] == GUID[ 13 ] 
      && bytes [ base + 14 ] == GUID[ 14 ] 
      && bytes [ base + 15 ] == GUID[ 15 ]
      ) 
      return true;

    else
      return false;
  }



}

// ----------------------------------------------------------------------------
