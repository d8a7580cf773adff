/*
 * Parses and rebuilds an audio format block: an 18-byte little-endian fixed header, then optional
 * codec-specific data whose length is stored in that header. The codec data is parsed by
 * CodecSpecificData, which also receives the format tag. getByteArray writes the fields back in
 * the same order into an objectSize-long buffer. dumpText prints each field's hex next to its
 * value. Setters change single fields but not objectSize or the codec data, so the caller must
 * keep the sizes consistent before serialising.
 */
package asf;

class WaveFormatEX{
		private int formatTag;
		private int numberOfChannels;
		private int samplesPerSecond;
		private int averageNumberOfBytesPerSecond;
		private int blockAlignment;
		private int bitsPerSample;
		private int codecSpecificDataSize;
		private CodecSpecificData codecSpecificData;
		private int objectSize;

		/**
		 * Leaves every field zero and codecSpecificData null; values come only from the setters.
		 */
		public WaveFormatEX(){}

		public WaveFormatEX(byte[] b, int offset, int objectSize){
       this.objectSize = objectSize;
			// 16-bit little-endian; for example, bytes 01 00 give 1.
			this.formatTag =	(b[offset] & 0xff )  + ((b[offset + 1] & 0xff) << 8);
			this.numberOfChannels = (b[offset + 2] & 0xff ) + ((b[offset + 3] & 0xff )<< 8);
			// 32-bit little-endian; for example, bytes 44 AC 00 00 give 0xAC44 = 44100.
			this.samplesPerSecond =(b[offset + 4] & 0xff ) + ((b[offset + 5] & 0xff )<< 8) + ((b[offset + 6] & 0xff ) << 16)+ ((b[offset + 7] & 0xff ) << 24);
			this.averageNumberOfBytesPerSecond = (b[offset + 8] & 0xff ) + ((b[offset + 9] & 0xff ) << 8)+ ((b[offset + 10] & 0xff )<< 16)+ ((b[offset + 11] & 0xff )<< 24);
			this.blockAlignment = (b[offset + 12] & 0xff ) + ((b[offset + 13] & 0xff )<< 8);
			this.bitsPerSample = (b[offset + 14] & 0xff ) + ((b[offset + 15] & 0xff )<< 8);
			this.codecSpecificDataSize = (b[offset + 16] & 0xff ) + ((b[offset + 17] & 0xff )<< 8);
			
			// Codec data starts right after the 18 fixed bytes; a zero size leaves it null, which
			// getByteArray, dumpText and getCodecString each check.
			if(this.codecSpecificDataSize > 0){
				this.codecSpecificData = new CodecSpecificData(b, offset + 18, codecSpecificDataSize, formatTag);
			}

		}

		byte[] getByteArray(){
			// objectSize comes from the enclosing object and must be at least 18 +
			// codecSpecificDataSize, or the copy at offset 18 overruns the buffer.
			byte[] b = new byte[objectSize];
			// Low byte first, the same order the constructor reads.
			b[0] = (byte)formatTag;
			b[1] = (byte)(formatTag >> 8);
			b[2] = (byte)numberOfChannels;
			b[3] = (byte)(numberOfChannels >> 8);
			b[4] = (byte)samplesPerSecond;
			b[5] = (byte)(samplesPerSecond >> 8);
			b[6] = (byte)(samplesPerSecond >> 16);
			b[7] = (byte)(samplesPerSecond >> 24);
			b[8] = (byte)averageNumberOfBytesPerSecond;
			b[9] = (byte)(averageNumberOfBytesPerSecond >> 8);
			b[10] = (byte)(averageNumberOfBytesPerSecond >> 16);
			b[11] = (byte)(averageNumberOfBytesPerSecond >> 24);
			b[12] = (byte)blockAlignment;
			b[13] = (byte)(blockAlignment >> 8);
			b[14] = (byte)bitsPerSample;
			b[15] = (byte)(bitsPerSample >> 8);
			b[16] = (byte)codecSpecificDataSize;
			b[17] = (byte)(codecSpecificDataSize >> 8);
			if(codecSpecificDataSize > 0){
                System.arraycopy(codecSpecificData.getByteArray(), 0, b, 18, codecSpecificDataSize);
			}
			return b;
		}
		
		String dumpText(){
			StringBuffer sb = new StringBuffer();
			// Works from the serialised bytes, so the hex matches what would be written out.
			byte[] b = getByteArray();
			AsfHeader.appendHexString(sb, b, 0, 2);
			sb.append("\t Format Tag\n");
			AsfHeader.appendHexString(sb, b, 2,2);
			sb.append("\t Number of Channels : "+numberOfChannels+"\n");
			AsfHeader.appendHexString(sb, b, 4,4);
			sb.append("\t Samples Per Second : "+samplesPerSecond+"\n");
			AsfHeader.appendHexString(sb, b, 8,4);
			sb.append("\t Average Number of Bytes Per Second : "+averageNumberOfBytesPerSecond+"\n");
			AsfHeader.appendHexString(sb, b, 12,2);
			sb.append("\t Block Alignment : "+blockAlignment+"\n");
			AsfHeader.appendHexString(sb, b, 14,2);
			sb.append("\t Bits Per Sample : "+bitsPerSample+"\n");
			AsfHeader.appendHexString(sb, b, 16,2);
			sb.append("\t Codec Specific Data Size : "+codecSpecificDataSize+"\n");

			if(codecSpecificDataSize > 0){
				sb.append(codecSpecificData.dumpText());
			}
			return sb.toString();
		}


		void setFormatTag(String s){ 
		}
		/**
		 * These setters leave objectSize and codecSpecificData untouched, so a later getByteArray
		 * still uses the old buffer length and codec bytes.
		 */
		void setNumberOfChannels(int numberOfChannels){ this.numberOfChannels = numberOfChannels;}
		void setSamplesPerSecond(int samplesPerSecond){ this.samplesPerSecond = samplesPerSecond;}
		void setAverageNumberOfBytesPerSecond(int averageNumberOfBytesPerSecond){ this.averageNumberOfBytesPerSecond = averageNumberOfBytesPerSecond;}
		void setBlockAlignment(int blockAlignment){ this.blockAlignment = blockAlignment;}
		void setBitsPerSample(int bitsPerSample){ this.bitsPerSample = bitsPerSample;}
		void setCodecSpecificDataSize(int codecSpecificDataSize){ this.codecSpecificDataSize = codecSpecificDataSize;}

		String getCodecString(){
			String ret ="";
			// Gives an empty string when there is no codec-specific data.
			if(codecSpecificData != null){
			ret = codecSpecificData.getCodecString();
			}
			return ret;
		}

		int getObjectSize(){return objectSize;}
		String getFormatTag(){ return "";}
		int getNumberOfChannels(){ return numberOfChannels;}
		int getSamplesPerSecond(){ return samplesPerSecond;}
		int getAverageNumberOfBytesPerSecond(){ return averageNumberOfBytesPerSecond;}
		int getBlockAlignment(){ return blockAlignment ;}
		int getBitsPerSample(){ return bitsPerSample;}
		int getCodecSpecificDataSize(){ return codecSpecificDataSize; }

	}
