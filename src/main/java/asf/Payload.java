/*
 * Parses one ASF payload out of a packet byte array and can write it back out, or builds one from
 * a MediaPacket's length types plus values copied from a MediaObject. The parsing constructor
 * walks a cursor through the stream byte, three variable-width fields, the replicated data and the
 * payload length. It then records where the media bytes start and how large the whole payload is.
 * writePayload re-emits the same fields in the same order, so parsing and writing must stay in
 * step. Time setters touch either offsetOrPresentationTime or rep_PresentationTime depending on
 * whether the payload is compressed.
 */
package asf;

import java.util.ArrayList;

public class Payload {

	private int streamNumber;
	private boolean keyFrame;
	private int mediaObjectNumber;
	/**
	 * Holds the offset into the media object for normal payloads, but the presentation time for
	 * compressed ones, as getPresentationTime shows.
	 */
	private long offsetOrPresentationTime;
	private int replicatedLength;

	private boolean compressed;

	//replicated data field
	private int rep_mediaObjectSize;
	private long rep_PresentationTime;
	/**
	 * Replicated bytes beyond the first eight, which are split into rep_mediaObjectSize and
	 * rep_PresentationTime.
	 */
	private byte[] replicatedData;
	private int presentationTimeDelta;

	//media object data field
	private int payloadDataLength;

	//for creating
	private int payloadLengthType;
	private int mediaObjectNumberLengthType;
	private int offsetOrPresentationTimeLengthType;
	private int replicatedDataLengthType;
	
	private int subPayloadCounts;

	/**
	 * Stored by reference, not copied, so writePayload later copies the media bytes from whatever
	 * this array holds at dataOffset.
	 */
	private byte[] dataArrayRef;
	/**
	 * Read cursor during parsing; readLength both reads at it and advances it.
	 */
	private int offset;
	private int dataOffset;
	private boolean multiple;

	/**
	 * Total byte count getByteArray allocates, so it must cover every byte writePayload emits.
	 */
	private int objectSize;

	private MediaPacket mp;

	//モデルから作成するときに使う
	public Payload(MediaPacket np) {
		// replicatedLength is fixed at 8, meaning only media object size and presentation time are
		// written, with no extra replicated bytes.
		this.mediaObjectNumberLengthType = np.getMediaObjectNumberLengthType();
		this.offsetOrPresentationTimeLengthType = np.getOffsetOrPresentationTimeLengthType();
		this.replicatedDataLengthType = np.getReplicatedDataLengthType();
		this.replicatedLength = 8;
		mp = np;
	}
	
	//パケットから呼ばれるときはここ
	public Payload(byte[] packet, int offset, MediaPacket np) {
		dataArrayRef = packet;
		this.offset = offset;
		mp = np;
		payloadLengthType = np.getPayloadLengthType();
		mediaObjectNumberLengthType = np.getMediaObjectNumberLengthType();
		offsetOrPresentationTimeLengthType = np.getOffsetOrPresentationTimeLengthType();
		replicatedDataLengthType = np.getReplicatedDataLengthType();
		multiple = np.isMultiple();

		// Low 7 bits are the stream number and the top bit is the key-frame flag, e.g. 0x82 gives
		// stream 2, key frame true.
		streamNumber = dataArrayRef[this.offset] & 0x7f;
		if ((dataArrayRef[this.offset] & 0x80) == 0x80) {
			keyFrame = true;
		}
		this.offset++;

		mediaObjectNumber = readLength(np.getMediaObjectNumberLengthType());
		offsetOrPresentationTime = readLength(np.getOffsetOrPresentationTimeLengthType());
		replicatedLength = readLength(np.getReplicatedDataLengthType());

		// The replicated block is parsed only if it holds at least size and time and fits in the
		// array, otherwise the later branches handle length 1, 0 or invalid values.
		if (replicatedLength >= 8 && replicatedLength <= dataArrayRef.length - this.offset) {
			rep_mediaObjectSize = (dataArrayRef[this.offset] & 0xff) + ((dataArrayRef[this.offset + 1] & 0xff) << 8) + ((dataArrayRef[this.offset + 2] & 0xff) << 16) + ((dataArrayRef[this.offset + 3] & 0xff) << 24);
			rep_PresentationTime = (dataArrayRef[this.offset + 4] & 0xffL) + ((dataArrayRef[this.offset + 5] & 0xffL) << 8) + ((dataArrayRef[this.offset + 6] & 0xffL) << 16) + ((dataArrayRef[this.offset + 7] & 0xffL) << 24);			
			if (replicatedLength > 8) {
				replicatedData = new byte[replicatedLength - 8];
				for (int i = 0; i < replicatedLength - 8; i++) {
					replicatedData[i] = dataArrayRef[this.offset + 8 + i];
				}	
			}
			this.offset += replicatedLength;
			payloadDataLength = readLength(payloadLengthType); 
			// A single payload carries no usable length field, so its size comes from the packet
			// length, from what remains of the media object (size 5000 at offset 3000 gives 2000),
			// or from the array tail minus padding.
			if (multiple == false) {
				if (np.getPacketLengthType() != 0) {
					payloadDataLength = np.getPacketLength() - this.offset;
				} else if (rep_mediaObjectSize - (int) offsetOrPresentationTime  <= dataArrayRef.length - this.offset) {
					payloadDataLength = rep_mediaObjectSize - (int) offsetOrPresentationTime;					
				} else {
					payloadDataLength = dataArrayRef.length - this.offset - np.getPaddingLength();
				}
			}
		} else if (replicatedLength == 1) {// compressed payload
			System.out.println("compressed payload : packet count : " + np.getPacketCounter());
			compressed = true;
			presentationTimeDelta = dataArrayRef[this.offset] & 0xff;	
			this.offset++;
			payloadDataLength = readLength(payloadLengthType); 
			if (multiple == false) {
				if (np.getPacketLengthType() != 0) {
					payloadDataLength = np.getPacketLength() - this.offset;
				} else {
					payloadDataLength = dataArrayRef.length - this.offset - np.getPaddingLength();
				}
			}
			subPayloadCounts = countSubPayload(dataArrayRef, this.offset, payloadDataLength);
		} else if (replicatedLength == 0) {
			payloadDataLength = readLength(payloadLengthType);
			if (multiple == false) {
				if (np.getPacketLengthType() != 0) {
					payloadDataLength = np.getPacketLength() - this.offset;
				} else {
					payloadDataLength = dataArrayRef.length - this.offset - np.getPaddingLength();
				}
			}
		} else {
			System.out.println("Replicated Data Length value is invalid : " + replicatedLength);
		}
		dataOffset = this.offset;		
		// Here offset is the constructor parameter, not the field, so this is header bytes plus
		// body, e.g. stream byte 1, object number 1, offset 4, replicated length 1, replicated 8,
		// payload length 2 gives 17 plus the body length.
		objectSize = dataOffset - offset + payloadDataLength; //payload size
	}

	//no error check
	private int readLength(int lengthType) {
		int length = 0;
		if (lengthType == 0x00) {
		} else if (lengthType == 0x01) {
			length = dataArrayRef[offset] & 0xff;
			offset++;
		} else if (lengthType == 0x02) {
			length =  (dataArrayRef[offset] & 0xff) + ((dataArrayRef[offset+1] & 0xff) << 8);
			offset += 2;
		} else if (lengthType == 0x03) {
			length =  (dataArrayRef[offset] & 0xff) + ((dataArrayRef[offset+1] & 0xff) << 8) + ((dataArrayRef[offset+2] & 0xff) << 16) + ((dataArrayRef[offset+3] & 0xff) << 24);
			offset += 4;
		} else {
			//error
		}
		return length;
	}

	byte[] getByteArray() {
		byte[] bytes = new byte[objectSize]; 
		writePayload(bytes, 0);
		return bytes;
	}

	/**
	 * Writes fields in the same order the parsing constructor reads them; each
	 * writeByteWithLengthType call returns the advanced position.
	 */
	void writePayload(byte[] dst, int offset) {
		int off = offset;
		if (keyFrame) {
			dst[off] = (byte) (streamNumber + 128);
		} else {
			dst[off] = (byte) streamNumber;
		}
		off ++;

		off = MediaPacket.writeByteWithLengthType(dst, off, mediaObjectNumber, mediaObjectNumberLengthType);
		off = MediaPacket.writeByteWithLengthType(dst, off, (int) offsetOrPresentationTime, offsetOrPresentationTimeLengthType);
		off = MediaPacket.writeByteWithLengthType(dst, off, replicatedLength, replicatedDataLengthType);

		// Compressed payloads write the one-byte delta where normal ones write the 8-byte
		// replicated size and time.
		if (compressed) {
			dst[off] = (byte)presentationTimeDelta;
			off++;
			off = MediaPacket.writeByteWithLengthType(dst, off, payloadDataLength, payloadLengthType);
			System.arraycopy(dataArrayRef, dataOffset, dst, off, payloadDataLength);
		} else {
			//replicated data
			dst[off] = (byte)rep_mediaObjectSize;
			dst[off+1] = (byte)(rep_mediaObjectSize >> 8);
			dst[off+2] = (byte)(rep_mediaObjectSize >> 16);
			dst[off+3] = (byte)(rep_mediaObjectSize >> 24);
			off += 4;

			dst[off] = (byte) rep_PresentationTime;
			dst[off+1] = (byte) (rep_PresentationTime >> 8);
			dst[off+2] = (byte) (rep_PresentationTime >> 16);
			dst[off+3] = (byte) (rep_PresentationTime >> 24);
			off += 4;

			if (replicatedLength > 8) {
				for (int i = 0; i < replicatedLength - 8; i++) {
					dst[off + i]  = replicatedData[i];
				}
			}
			off += replicatedLength - 8;
			off = MediaPacket.writeByteWithLengthType(dst, off, payloadDataLength, payloadLengthType);
			System.arraycopy(dataArrayRef, dataOffset, dst, off, payloadDataLength);				
		}
	}

	/**
	 * Re-serializes the payload and prints each field's raw hex slice next to its decoded value.
	 * pos advances by the value MediaPacket.decodeLengthType gives for the packet's length types,
	 * so it follows the bytes writePayload produced.
	 */
	String dumpText() {
		StringBuffer buf = new StringBuffer();

		byte[] data = getByteArray();
		int pos = 0;
		buf.append("     ");
		AsfHeader.appendHexString(buf, data, 0, 1);
		buf.append("	      streamNumber : " + streamNumber + "      keyFrame : " + keyFrame + "\n");
		pos += 1;
		buf.append("     ");
		AsfHeader.appendHexString(buf, data, pos, MediaPacket.decodeLengthType(mp.getMediaObjectNumberLengthType()));
		buf.append("	      mediaObjectNumber : " + mediaObjectNumber + "\n");
		pos += MediaPacket.decodeLengthType(mp.getMediaObjectNumberLengthType());
		buf.append("     ");
		AsfHeader.appendHexString(buf, data, pos, MediaPacket.decodeLengthType(mp.getOffsetOrPresentationTimeLengthType()));

		if (compressed) {
			buf.append("     offsetOrPresentationTime : " + offsetOrPresentationTime + " millisec\n");			
		} else {			
			buf.append("     offsetOrPresentationTime : " + offsetOrPresentationTime + "\n");			
		}

		pos += MediaPacket.decodeLengthType(mp.getOffsetOrPresentationTimeLengthType());

		buf.append("     ");
		AsfHeader.appendHexString(buf, data, pos, MediaPacket.decodeLengthType(mp.getReplicatedDataLengthType()));
		buf.append("	      replicatedLength : " + replicatedLength + "\n");
		pos += MediaPacket.decodeLengthType(mp.getReplicatedDataLengthType());

		buf.append("     ");
		AsfHeader.appendHexString(buf, data, pos, replicatedLength);
		if (compressed) {
			buf.append("	      presentationTimeDelta : " + presentationTimeDelta + " millisec\n");
		} else {
			buf.append("	      rep_mediaObjectSize : " + rep_mediaObjectSize + " bytes     rep_PresentationTime : " + rep_PresentationTime + " millisec\n");
		}
		pos += replicatedLength;

		buf.append("     ");
		AsfHeader.appendHexString(buf, data, pos, MediaPacket.decodeLengthType(payloadLengthType));
		buf.append("	      payloadDataLength : " + payloadDataLength + " bytes\n");

		if (compressed) {
			buf.append("     ");
			buf.append("	      compressed payload      subPayloadCounts : " + subPayloadCounts + "\n");
		}

		buf.append("\n");

		return buf.toString();
	}
	//divide compressed payload into sub payloads and count them
	private int countSubPayload(byte[] data, int offset, int dataLen) {
		ArrayList list = new ArrayList();
		int len = 0;
		int listSize = 0;

		while(len < dataLen && offset < data.length) {
			// listSize : for debug
			int size = data[offset] & 0xff;
			if (size > data.length - offset - 1) {
				break;
			}
			byte[] sub = new byte[size];
			System.arraycopy(data, offset+1, sub, 0, size);
			list.add(sub);
			offset += size + 1;
			len += size + 1;
			listSize++;
		}
		return list.size();
	}

	int getObjectSize() {
		return getHeaderSize() + payloadDataLength;
	}

	int getHeaderSize() {
		// Fixed byte counts stand in for the leading fields here rather than the stored length
		// types, plus the width of the payload length field.
		if (compressed) {
			return 8 + MediaPacket.decodeLengthType(payloadLengthType);
		} else {
			return 7 + replicatedLength + MediaPacket.decodeLengthType(payloadLengthType);
		}
	}
	
	int getDataSize() {
		return payloadDataLength;
	}

	int getStreamNumber() {
		return streamNumber;
	}

	boolean isKeyFrame() {
		return keyFrame;
	}

	int getMediaObjectNumber() {
		return mediaObjectNumber;
	}

	boolean isCompressed() {
		return compressed;
	}

	public long getPresentationTime() {
		if (compressed) {
			return offsetOrPresentationTime;
		} else {
			return rep_PresentationTime;			
		}
	}

	long getOffsetOrPresentationTime() {
		return offsetOrPresentationTime;
	}

	long getRep_PresentationTime() {
		return rep_PresentationTime;
	}

	int getPresentationTimeDelta() {
		return presentationTimeDelta;
	}

	int getSubPayloadCounts() {
		return subPayloadCounts;
	}
	
	void setStreamNumber(int i) {
		this.streamNumber = i;
	}

	void setKeyFrame(boolean b) {
		keyFrame = b;
	}
	
	void setMediaObjectNumber(int i) {
		mediaObjectNumber = i;
	}

	/**
	 * Subtracts rather than assigns, shifting the time earlier, e.g. 5000 with offsetTime 3000
	 * becomes 2000.
	 */
	void setOffsetTime(long offsetTime) {
		if (compressed) {
			offsetOrPresentationTime -= offsetTime;
		} else {
			rep_PresentationTime -= offsetTime;
		}
	}

	void setPresentationTime(long presentationTime) {
		if (compressed) {
			offsetOrPresentationTime = presentationTime;
		} else {
			rep_PresentationTime = presentationTime;			
		}
	}

	/**
	 * Points the body at another buffer and recomputes objectSize with a fixed 15-byte header
	 * allowance.
	 */
	void setDataArray(byte[] data, int off, int len) {
		dataArrayRef = data;
		dataOffset = off;
		payloadDataLength = len;
		objectSize = 15 + MediaPacket.decodeLengthType(payloadLengthType) + payloadDataLength;
	}
	
	/**
	 * Multiple payloads get a 2-byte length field and a single one gets none. objectSize is
	 * recomputed here, but setPayloadLengthType does not recompute it.
	 */
	void setMultiple(boolean multiple) {
		this.multiple = multiple;
		if (multiple) {
			payloadLengthType = 2;
		} else {
			payloadLengthType = 0;
		}
		objectSize = 15 + MediaPacket.decodeLengthType(payloadLengthType) + payloadDataLength;
	}
	
	void setPayloadLengthType(int i) {
		payloadLengthType = i;
	}

	/**
	 * The media object's current data address becomes the offset field, so successive payloads of
	 * one object carry their position within it.
	 */
	void setValueFromMediaObject(MediaObject mo) {
		streamNumber = mo.getStreamNumber();
		keyFrame = mo.isKeyFrame();
		mediaObjectNumber 	= mo.getMediaObjectNumber();
		offsetOrPresentationTime = mo.getCurrentDataAddress();
		rep_mediaObjectSize  = mo.getDataSize();
		rep_PresentationTime = mo.getPresentationTime();
	}
}
