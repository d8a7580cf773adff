/*
 * Reads, builds and re-serialises one fixed-size ASF data packet. readPacket parses the error
 * correction bytes, two flag bytes, variable-width length fields, send time, duration and Payload
 * objects into fields, while readPacketSimply stops at send time. getByteArray and
 * updatePacketArray write the fields back into newPacket and zero-fill the rest as padding. For
 * building, setMediaPacketSize and reset empty the packet, then addPayload appends payloads and
 * recomputes the multiple flag and padding width, with the first payload setting duration. Width
 * codes 0 to 3 mean fields of 0, 1, 2 and 4 bytes.
 */
package asf;

import java.util.ArrayList;

public class MediaPacket implements AsfConstants {

    /**
     * Total packet size in bytes. It is taken from the input array length when reading, or set by
     * setMediaPacketSize when building, and it is the length of the output array.
     */
    private int objectSize;

    private boolean hasErrorCorrection;
    private int errorCorrectionLengthType;
    private boolean hasOpaqueData;
    private int errorCorrectionDataLength;
    private byte errorCorrectionData[];

    private boolean hasErrorCorrectionInLengthTypeFlags;
    private int packetLengthType;
    private int paddingLengthType;
    private int sequenceLengthType;
    private int streamNumberLengthType;
    private int mediaObjectNumberLengthType;
    private int offsetOrPresentationTimeLengthType;
    private int replicatedDataLengthType;

    private int packetLength;
    private int sequence;
    private int paddingLength;
    private long sendTime;
    private long duration;
    /**
     * Bytes left after the header and payloads in the last serialisation. getByteArray and
     * updatePacketArray recompute it; it is never read from the packet.
     */
    private int caluculatedPaddingLength;

    private boolean multiplePayload;
    private int numberOfPayloads;
    // if Multiple Payloads
    private int payloadLengthType;
    /**
     * Holds Payload objects; it is cleared on each readPacket and on reset.
     */
    private ArrayList payloadArrayList;

    /**
     * The array last passed to a read method, kept by reference.
     */
    private byte[] packet;
    /**
     * Buffer that serialisation writes into. It is allocated by setMediaPacketSize, by
     * makeOrdinarySetting, or lazily in getByteArray.
     */
    private byte[] newPacket;
    private long sendTimeOffset;
    private int packetCounter;
    /**
     * True after reset until addPayload is called; only the first payload added to a vacant packet
     * sets duration.
     */
    private boolean packetIsVacant;
    private long preroll;
    private long diffLimit = 500L;
    /**
     * Duration as last given to setDuration; it is the base that regurateDuration scales.
     */
    private long initialDuration;

    public MediaPacket(){
        payloadArrayList = new ArrayList();
    }

    /**
     * Fills the header fields with a default layout and writes bytes 0-2 and 4 of a fresh
     * newPacket. objectSize must already be set, because the array is sized from it.
     */
    public void makeOrdinarySetting(){
        hasErrorCorrection = true;
        errorCorrectionLengthType = 0;
        hasOpaqueData = false;
        errorCorrectionDataLength = 2;
        errorCorrectionData = new byte[errorCorrectionDataLength];
        errorCorrectionData[0] = 0x00;
        errorCorrectionData[1] = 0x00;

        // 4 is outside the 0-3 codes, so decodeLengthType gives 0 and writeByteWithLengthType
        // writes no bytes for it until reset or addPayload replaces it with a computed type.
        paddingLengthType = 4;
        streamNumberLengthType = 1;
        mediaObjectNumberLengthType = 1;
        offsetOrPresentationTimeLengthType = 3;
        replicatedDataLengthType = 1;

        payloadLengthType = 2;

        newPacket = new byte[objectSize];
        // With the settings above this yields 0x80 + 0x02 = 0x82, the value readPacket treats as
        // the default error correction header.
        newPacket[0] = (byte) (((booleanToInt(hasErrorCorrection) << 7) & 0x80)
                + ((errorCorrectionLengthType << 5) & 0x60)
                + ((booleanToInt(hasOpaqueData) << 4) & 0x10)
                + (errorCorrectionDataLength & 0x0f));
        newPacket[1] = errorCorrectionData[0];
        newPacket[2] = errorCorrectionData[1];

        // Here 0x40 + 0x10 + 0x0C + 0x01 = 0x5D. Byte 3 stays zero until getByteArray or
        // updatePacketArray writes it.
        newPacket[4] = (byte) ((streamNumberLengthType << 6) + (mediaObjectNumberLengthType << 4)
                + (offsetOrPresentationTimeLengthType << 2) + (replicatedDataLengthType & 0x03));
    }

    /**
     * Reads only the header values up to send time and leaves payloads, duration and property
     * flags unchanged. Returns -1 when the array starts with the Simple Index Object GUID,
     * otherwise the array length.
     */
    int readPacketSimply(byte packet[]){
        /* Simple Error Correction Data のみ読み取る */
        this.packet = packet;

        objectSize = packet.length;
        int offset = 0;

        if(AsfHeader.checkGUID(ASF_Simple_Index_Object, packet, offset)){
            // ファイルの終わり
            return -1;
        }

        // Flags
        packetLengthType = (packet[offset+3] & 0x60) >> 5;
        paddingLengthType = (packet[offset+3] & 0x18) >> 3;
        sequenceLengthType = (packet[offset+3] & 0x06) >> 1;

        // Variable fields start after the flag bytes at 3 and 4, so this fixed layout assumes
        // exactly two error correction data bytes.
        offset = offset + 5;

        // Packet Length
        packetLength = readLength(packet, packetLengthType, offset);
        // Each advance uses decodeLengthType, so a type-3 field moves four bytes, and a type-0
        // field is absent and reads as 0.
        offset = offset + decodeLengthType(packetLengthType);

        // Sequence Length
        sequence = readLength(packet, sequenceLengthType, offset);
        offset = offset + decodeLengthType(sequenceLengthType);

        // readPacketSimplyでは、以下の情報のみ読み取る
        // Padding Length
        paddingLength = readLength(packet, paddingLengthType, offset);
        offset = offset + decodeLengthType(paddingLengthType);

        // Send Time
        sendTime = (packet[offset] & 0xffL) + ((packet[offset+1] & 0xffL) << 8)
                + ((packet[offset+2] & 0xffL) << 16) + ((packet[offset+3] & 0xffL) << 24);
        // The counter is shared with readPacket and grows on every call that does not hit the
        // index object.
        packetCounter ++;

        return objectSize;
    }  
    /**
     * Fully parses a packet into fields and a fresh payload list. Returns -1 on the Simple Index
     * Object GUID, otherwise the array length.
     */
    int readPacket(byte packet[]){

        this.packet = packet;

        objectSize = packet.length;
        int offset = 0;

        if(AsfHeader.checkGUID(ASF_Simple_Index_Object, packet, offset)){
            // ファイルの終わり
            return -1;
        }

        // Error correction flags
        if( (packet[offset] & 0xff) == 0x82){               
            // 0x82 means correction is present with two data bytes; their content is set to zeros
            // rather than copied from the packet.
            hasErrorCorrection = true;
            errorCorrectionLengthType = 0;
            hasOpaqueData = false;
            errorCorrectionDataLength = 2;
            errorCorrectionData = new byte[errorCorrectionDataLength];
            errorCorrectionData[0] = 0x00;
            errorCorrectionData[1] = 0x00;
        } else {
            // Otherwise bit 7 marks correction present, bits 6-5 hold the length type, bit 4 marks
            // opaque data, and the low nibble is the number of data bytes copied from offset 1.
            hasErrorCorrection = ((packet[offset] & 0x80) == 0x80 ) ? true : false;
            errorCorrectionLengthType = (packet[offset] & 0x60) >> 5;
            hasOpaqueData = ((packet[offset] & 0x10) == 0x10) ? true : false;
            errorCorrectionDataLength = (packet[offset] & 0x0f);
            errorCorrectionData = new byte[errorCorrectionDataLength];
            System.arraycopy(packet, offset + 1, errorCorrectionData, 0, errorCorrectionDataLength);
        }

        // Byte 3: bit 7 is a flag, bits 6-5, 4-3 and 2-1 are the packet length, padding and
        // sequence width codes, and bit 0 marks multiple payloads.
        hasErrorCorrectionInLengthTypeFlags = ((packet[offset+3] & 0x80) == 0x80) ? true : false;
        packetLengthType = (packet[offset+3] & 0x60) >> 5;
        paddingLengthType = (packet[offset+3] & 0x18) >> 3;
        sequenceLengthType = (packet[offset+3] & 0x06) >> 1;
        multiplePayload = ((packet[offset+3] & 0x01) == 0x01) ? true : false;

        // Byte 4 packs the two-bit width codes for stream number, media object number, offset or
        // presentation time, and replicated data.
        streamNumberLengthType = (packet[offset+4] & 0xc0) >> 6;
        mediaObjectNumberLengthType = (packet[offset+4] & 0x30) >> 4;
        offsetOrPresentationTimeLengthType = (packet[offset+4] & 0x0c) >> 2;
        replicatedDataLengthType = (packet[offset+4] & 0x03);

        // The fixed offsets 3 and 4 above and this skip to 5 assume exactly two error correction
        // data bytes.
        offset = offset + 5;

        // Packet Length
        packetLength = readLength(packet, packetLengthType, offset);
        offset = offset + decodeLengthType(packetLengthType);

        // Sequence Length
        sequence = readLength(packet, sequenceLengthType, offset);
        offset = offset + decodeLengthType(sequenceLengthType);

        // Padding Length
        paddingLength = readLength(packet, paddingLengthType, offset);
        offset = offset + decodeLengthType(paddingLengthType);

        // Send Time
        sendTime = (packet[offset] & 0xffL) + ((packet[offset+1] & 0xffL) << 8)
                + ((packet[offset+2] & 0xffL) << 16) + ((packet[offset+3] & 0xffL) << 24);
        // Send time is a 32-bit little-endian value; for example, bytes B8 0B 00 00 give 3000.
        offset += 4;

        // Duration
        duration = (packet[offset] & 0xff) + ((packet[offset+1] & 0xff) << 8);
        // Duration is a 16-bit little-endian value.
        offset += 2;

        payloadArrayList.clear();
        if(multiplePayload){  // Multiple Payloads Present
            // Payload Flags
            numberOfPayloads = (packet[offset] & 0x3f);
            // In the payload flags byte, the low six bits count the payloads (at most 63) and the
            // top two bits give the width code of each payload length field.
            payloadLengthType = (packet[offset] & 0xc0) >> 6;
            offset++;

            // j walks the payload starts. Each Payload is built from the shared array at j, with
            // this packet passed in, and its size moves j to the next payload.
            int j = offset;
            for(int i=0; i<numberOfPayloads; i++){
                Payload payload = new Payload(packet, j, this);
                payloadArrayList.add(payload);
                j = j + payload.getObjectSize();
                // If the running offset passes the packet end, parsing stops and the payloads read
                // so far stay in the list; numberOfPayloads keeps the count from the flags byte.
                if(j > objectSize){
                    System.out.println("offset > objectSize");
                    break;
                }
            }
        } else {    // Single Payload
            // A single payload has no flags byte; it starts directly after duration, and length
            // type 0 is recorded.
            numberOfPayloads = 1;
            payloadLengthType = 0;
            Payload payload = new Payload(packet, offset, this);
            payloadArrayList.add(payload);
        }
        packetCounter ++;
        return objectSize;
    }
    /**
     * Serialises all header fields and payloads into newPacket, reusing the buffer if it exists.
     * errorCorrectionData needs at least two bytes, and without multiple payloads the list must
     * hold one payload or get(0) throws.
     */
    byte[] getByteArray(){
        if(newPacket==null)
            newPacket = new byte[objectSize];

        // Error correction flags
        newPacket[0] = (byte) (((booleanToInt(hasErrorCorrection) << 7) & 0x80)
                + ((errorCorrectionLengthType << 5) & 0x60)
                + ((booleanToInt(hasOpaqueData) << 4) & 0x10)
                + (errorCorrectionDataLength & 0x0f));
        newPacket[1] = errorCorrectionData[0];
        newPacket[2] = errorCorrectionData[1];

        // Flags
        newPacket[3] = (byte) ((booleanToInt(hasErrorCorrectionInLengthTypeFlags) << 7)
                + (packetLengthType << 5) + ((paddingLengthType << 3))
                + ((sequenceLengthType << 1)) + (booleanToInt(multiplePayload) & 0x01));

        newPacket[4] =(byte) ((streamNumberLengthType << 6) + (mediaObjectNumberLengthType << 4)
                + (offsetOrPresentationTimeLengthType << 2) + (replicatedDataLengthType & 0x03));

        // From offset 5 on, writeByteWithLengthType skips type-0 fields and returns the next
        // offset, mirroring how readLength and decodeLengthType advance on reading.
        int writeOffset = 5;

        // Packet Length
        writeOffset = writeByteWithLengthType(newPacket, writeOffset, packetLength, packetLengthType);

        // Sequence
        writeOffset = writeByteWithLengthType(newPacket, writeOffset, sequence, sequenceLengthType);

        // Padding Length
        writeOffset = writeByteWithLengthType(newPacket, writeOffset, paddingLength, paddingLengthType);

        // Send Time
        for (int i = 0; i < 4; i++) {
            // Low byte first, matching the read order.
            newPacket[writeOffset + i] = (byte)(sendTime>>(i*8));
        }

        newPacket[writeOffset + 4] = (byte)(duration);
        newPacket[writeOffset + 5] = (byte)(duration>>8);
        writeOffset += 6;

        if (multiplePayload) {  // Multiple Payloads Present
            newPacket[writeOffset] = (byte)((numberOfPayloads) + (payloadLengthType << 6));
            writeOffset++;

            for (int i = 0; i < payloadArrayList.size(); i++) {
                Payload payload = (Payload)payloadArrayList.get(i);
                System.arraycopy(payload.getByteArray(), 0, newPacket, writeOffset, payload.getObjectSize());
                writeOffset += payload.getObjectSize();
            }
        } else {    // Single Payload
            Payload payload = (Payload)payloadArrayList.get(0);
            System.arraycopy(payload.getByteArray(), 0, newPacket, writeOffset, payload.getObjectSize());
            writeOffset += payload.getObjectSize();
        }
        // The bytes the payloads leave are zero-filled and their count is recorded. For example,
        // objectSize 3200 with writing ending at 3150 gives 50. The paddingLength field written
        // above is not changed here.
        caluculatedPaddingLength = newPacket.length - writeOffset;
        for(int i=0; i<caluculatedPaddingLength; i++){
            newPacket[writeOffset + i] = 0;
        }
        return newPacket;
    }

    /**
     * Rewrites newPacket for a packet built with addPayload: flags, padding length, send time,
     * duration, and payloads via writePayload. Bytes 0-2 and 4 are left as makeOrdinarySetting set
     * them, and newPacket must already be allocated.
     */
    byte[] updatePacketArray(){
        // Flags
        newPacket[3] = (byte) ((booleanToInt(hasErrorCorrectionInLengthTypeFlags) << 7)
                + (packetLengthType << 5) + ((paddingLengthType << 3))
                + ((sequenceLengthType << 1)) + (booleanToInt(multiplePayload) & 0x01));
        // Writing starts right after the five flag bytes, so no packet length or sequence field is
        // emitted; this matches byte 3 only when those two types are 0.
        int writeOffset = 5;
        // padding length
        writeOffset = writeByteWithLengthType(newPacket, writeOffset, paddingLength, paddingLengthType);

        // Send Time
        newPacket[writeOffset] = (byte)(sendTime);
        newPacket[writeOffset+1] = (byte)(sendTime>>8);
        newPacket[writeOffset+2] = (byte)(sendTime>>16);
        newPacket[writeOffset+3] = (byte)(sendTime>>24);

        newPacket[writeOffset + 4] = (byte)(duration);
        newPacket[writeOffset + 5] = (byte)(duration>>8);
        writeOffset += 6;

        if (multiplePayload) {  // Multiple Payloads Present
            newPacket[writeOffset] = (byte)((numberOfPayloads) + (payloadLengthType << 6));
            writeOffset++;

            for (int i = 0; i < payloadArrayList.size(); i++) {
                Payload payload = (Payload)payloadArrayList.get(i);
                payload.getPresentationTime();
                payload.writePayload(newPacket, writeOffset);
                writeOffset += payload.getObjectSize();
            }
        }
        else if(payloadArrayList.size()>0){    // Single Payload
            Payload payload = (Payload)payloadArrayList.get(0);
            payload.writePayload(newPacket, writeOffset);
            writeOffset += payload.getObjectSize();
        }

        caluculatedPaddingLength = newPacket.length - writeOffset;
        for(int i=0; i<caluculatedPaddingLength; i++){
            newPacket[writeOffset + i] = 0;
        }

        // overwrite the padding length field with the calculated value
        writeByteWithLengthType(newPacket, 5, caluculatedPaddingLength, paddingLengthType);

        return newPacket;
    }
    /**
     * Builds a hex-and-label dump. It calls getByteArray first so the hex reflects the current
     * fields, which also overwrites newPacket.
     */
    String dumpText(){
        StringBuffer buf = new StringBuffer();

        // newPacket の作成
        getByteArray();

        buf.append("\t -------packetCounter : "+packetCounter+"-----\n");

        // Error correction flags
        AsfHeader.appendHexString(buf, newPacket, 0, 3);
        buf.append("\t Error  Correction\n");

        // Flags
        AsfHeader.appendHexString(buf, newPacket, 3, 1);
        buf.append("\t Length Type Flags          "
                +"multiple : "+multiplePayload+"        paddingLengthType : "+paddingLengthType+"\n");

        // Property Flags
        AsfHeader.appendHexString(buf, newPacket, 4, 1);
        buf.append("\t Property Flags\n");

        int offset = 5;

        // Packet Length Field
        AsfHeader.appendHexString(buf, newPacket, offset, decodeLengthType(packetLengthType));
        buf.append("\t packetLength : "+packetLength+" bytes\n");

        offset += decodeLengthType(packetLengthType);
        // Sequence Length Field
        AsfHeader.appendHexString(buf, newPacket, offset, decodeLengthType(sequenceLengthType));
        buf.append("\t sequence Length : "+sequence+"\n");

        offset += decodeLengthType(sequenceLengthType);
        // Padding Length Field
        AsfHeader.appendHexString(buf, newPacket, offset, decodeLengthType(paddingLengthType));
        buf.append("\t Padding Length : "+paddingLength+" bytes"
                +"     caluculatedPaddingLength : "+caluculatedPaddingLength+" bytes\n");

        offset += decodeLengthType(paddingLengthType);
        // Send Time Field
        AsfHeader.appendHexString(buf, newPacket, offset, 4);
        buf.append("\t Send Time : "+sendTime+" millisec\n");
        offset += 4;

        // Duration Field
        AsfHeader.appendHexString(buf, newPacket, offset, 2);
        buf.append("\t Duration : "+duration+" millisec\n");
        offset += 2;

        if (multiplePayload) {  // Multiple Payloads Present
            // Payload Flags
            AsfHeader.appendHexString(buf, newPacket, offset, 1);
            buf.append("\t Payload Flags    Payload Length Type : "+payloadLengthType
                    +"     Number of Payload : "+numberOfPayloads+"\n");
        }
        buf.append("\n");
        for(int i=0; i<payloadArrayList.size(); i++){
            Payload payload = (Payload) payloadArrayList.get(i);
            // differ is each payload's presentation time minus the packet send time.
            long differ = payload.getPresentationTime() - sendTime;

            buf.append("\tdiffer   "+differ+"\n");
            buf.append(payload.dumpText());

        }
        buf.append("\n");
        return buf.toString();
    }
    /**
     * Order matters: objectSize is set before reset, because reset sizes the padding type from
     * restLength, which depends on objectSize.
     */
    void setMediaPacketSize(int size){
        objectSize = size;
        reset();
        newPacket = new byte[objectSize];
    }
    /**
     * Empties the packet for building and recomputes the padding width for the empty case.
     */
    void reset(){
        payloadArrayList.clear();
        numberOfPayloads = 0;
        packetIsVacant = true;
        multiplePayload = false;
        setPaddingLengthType();
    }
    void setPaddingLengthType(int val){
        paddingLengthType = val;
    }   
    /**
     * Picks the smallest width code for restLength: 0 bytes gives 0, below 255 gives 1, below
     * 65535 gives 2, and anything else gives 3. restLength counts the current padding field, so
     * objectSize 100 with one 80-byte payload and types 0 and 1 leaves 100 - 12 - 80 = 8, which
     * gives type 1.
     */
    private void setPaddingLengthType(){
        int restLength = restLength();
        if(restLength == 0){
            paddingLengthType = 0;
        } else if (restLength < 0xff) {
            paddingLengthType = 1;
        } else if ( (restLength >= 0xff) && (restLength < 0xffff) ) {
            paddingLengthType = 2;
        } else {
            paddingLengthType = 3;
        }
    }   
    /**
     * Propagates the flag to every payload in the list.
     */
    void setMultiple(boolean isMultiple){
        multiplePayload = isMultiple;
        for(int i=0; i<payloadArrayList.size(); i++){
            Payload payload = (Payload)payloadArrayList.get(i);
            payload.setMultiple(isMultiple);
        }
    }
    /**
     * Counts the five flag bytes, 4 bytes of send time plus 2 of duration, one payload flags byte
     * if multiple, and the packet length and padding fields by width. The sequence field width is
     * not added.
     */
    int getHeaderSize(){
        return 5+6+ booleanToInt(multiplePayload) // Payload Flags if multiple
                + decodeLengthType(packetLengthType)
                + decodeLengthType(paddingLengthType);
    }
    public ArrayList getPayloadList(){
        return payloadArrayList;
    }
    /**
     * Requires at least one payload, or get(0) throws.
     */
    public long getFirstPresentationTime(){
        Payload payload = (Payload) payloadArrayList.get(0);
        return payload.getPresentationTime();
    }
    int getAllPayloadsSize(){
        int size = 0;
        for(int i=0; i<payloadArrayList.size(); i++){
            Payload payload = (Payload) payloadArrayList.get(i);
            size = size + payload.getObjectSize(); 
        }
        return size;
    }
    /**
     * Free bytes in the packet; negative when the payloads exceed it.
     */
    int restLength(){
        return objectSize - getHeaderSize() - getAllPayloadsSize();
    }
    /**
     * Each add refreshes the count, the multiple flag (true from the second payload) and the
     * padding width. Duration is scaled only for the first payload after reset.
     */
    void addPayload(Payload payload){
        payloadArrayList.add(payload);
        numberOfPayloads = payloadArrayList.size();
        if(packetIsVacant){
            regurateDuration(payload.getPresentationTime());
        }
        multiplePayload = (numberOfPayloads>1) ? true : false;
        setPaddingLengthType();
        packetIsVacant = false;
    }
    /**
     * Advances send time by the current duration; for example, 3000 + 50 = 3050.
     */
    void updateSendTime(){
        sendTime = sendTime + duration;
    }
    /**
     * Scales initialDuration by how far the payload's presentation time is ahead of send time,
     * relative to preroll. For example, initialDuration 100, preroll 3000, presentation 4500 and
     * send 3000 give 100*1500/3000 = 50. Negative results clamp to 0, and preroll 0 throws
     * ArithmeticException.
     */
    private void regurateDuration(long payloadPresentationTime){
        long differ = payloadPresentationTime - sendTime;
        duration = (initialDuration * differ) / preroll;
        if(duration<0)
            duration = 0;
    }
    public boolean hasCompressedPayload(){
        for(int i=0; i<payloadArrayList.size(); i++){
            Payload payload = (Payload) payloadArrayList.get(i);
            if(payload.isCompressed())
                return true;
        }
        return false;
    }
    public byte[] getPacketBuffer(){
            return packet;
    }
    int getObjectSize(){
        return objectSize;
    }
    boolean isMultiple(){
        return multiplePayload;
    }
    boolean isVacant(){
        return packetIsVacant;
    }
    int getPayloadLengthType(){
        return payloadLengthType;
    }
    int getPacketCounter(){
        return packetCounter;
    }
    /**
     * Moves send time earlier by offset and records the offset.
     */
    void setOffsetTime(long offset){
        this.sendTime = this.sendTime - offset;
        sendTimeOffset = offset;
    }
    void setErrorCorrection(boolean has){
        hasErrorCorrection = has;
    }
    void setErrorCorrectionLengthType(int type){
        errorCorrectionLengthType = type;
    }
    void setOpaqueData(boolean has){
        hasOpaqueData = has;
    }
    void setErrorCorrectionDataLength(int length){
        errorCorrectionDataLength = length;
    }
    void setErrorCorrectionData(byte data[]){
        errorCorrectionData = data;
    }
    void setErrorCorrectionInLengthTypeFlags(boolean has){
        hasErrorCorrectionInLengthTypeFlags = has;
    }
    void setPacketLengthType(int type){
        packetLengthType = type;
    }
    void setSequenceLengthType(int type){
        sequenceLengthType = type;
    }
    int getPacketLengthType(){
        return packetLengthType;
    }
    int getPaddingLengthType(){
        return paddingLengthType;
    }
    int getSequenceLengthType(){
        return sequenceLengthType;
    }
    boolean getMultiple(){
        return multiplePayload;
    }
    void setStreamNumberLengthType(int type){
        streamNumberLengthType = type;
    }
    void setMediaObjectNumberLengthType(int type){
        mediaObjectNumberLengthType = type;
    }
    void setOffsetOrPresentationTimeLengthType(int type){
        offsetOrPresentationTimeLengthType = type;
    }
    void setReplicatedDataLengthType(int type){
        replicatedDataLengthType = type;
    }
    int getStreamNumberLengthType(){
        return streamNumberLengthType;
    }
    int getMediaObjectNumberLengthType(){
        return mediaObjectNumberLengthType;
    }
    int getOffsetOrPresentationTimeLengthType(){
        return offsetOrPresentationTimeLengthType;
    }
    int getReplicatedDataLengthType(){
        return replicatedDataLengthType;
    }
    int getPacketLength(){
        return packetLength;
    }
    int getPaddingLength(){
        return paddingLength;
    }
    public long getSendTime(){
        return sendTime;
    }
    public long getDuration(){
        return duration;
    }
    void setPacketLength(int length){
        packetLength = length;
    }
    void setSequence(int num){
        sequence = num;
    }
    void setPaddingLength(int length){
        paddingLength = length;
    }
    void setSendTime(long time){
        sendTime = time;
    }
    /**
     * Also records the value as the base for regurateDuration.
     */
    void setDuration(int duration){
        this.duration = duration;
        initialDuration = this.duration;
    }
    void setPreroll(int preroll){
        this.preroll = preroll;
    }
    int getNumberOfPayloads(){
        return numberOfPayloads;
    }
    void setNumberOfPayloads(int num){
        numberOfPayloads = num;
    }
    void setPayloadLengthType(int type){
        payloadLengthType = type;
    }
    /**
     * Reads a little-endian field whose width comes from the code. Codes 0 and unknown codes give
     * 0; code 3 reads four bytes, and the top bit can make the int negative.
     */
    private int readLength(byte data[], int lengthType, int offset){
        int  length;
        if(lengthType == 0){
            length = 0;
        } else if (lengthType == 1) {
            length = (data[offset] & 0xff);
        } else if (lengthType == 2) {
            length = (data[offset] & 0xff) + ((data[offset + 1] & 0xff) << 8);
        } else if (lengthType == 3) {
            length = (data[offset] & 0xff) + ((data[offset + 1] & 0xff) << 8)
                    + ((data[offset + 2] & 0xff) << 16) + ((data[offset + 3] & 0xff) << 24);
        } else {
            length = 0;
        }
        return length;
    }

    /**
     * Maps a width code to a byte count: 0, 1 and 2 stay the same, 3 gives 4, and anything else
     * gives 0.
     */
    static int decodeLengthType(int num){

        if(num > 2 || num < 0){
            if(num == 3){
                return 4;
            } else {
                return 0;
            }
        }
        return num;
    }
    private int booleanToInt(boolean flag){
        if(flag){
            return 1;
        } else {
            return 0;
        }
    }

    /**
     * Writes value little-endian in the width given by the code and returns the offset after it.
     * Code 0 or any unknown code writes nothing and returns offset unchanged; bytes of value
     * beyond the width are dropped.
     */
    static int writeByteWithLengthType(byte dst[], int offset, int value, int lengthType){
        if (lengthType == 1) {
            dst[offset] = (byte)value;
            offset++;
        } else if (lengthType == 2) {
            dst[offset] = (byte)value;
            dst[offset + 1] = (byte)(value >> 8);
            offset += 2;
        } else if (lengthType == 3) {
            dst[offset] = (byte)value;
            dst[offset + 1] = (byte)(value >> 8);
            dst[offset + 2] = (byte)(value >> 16);
            dst[offset + 3] = (byte)(value >> 24);

            offset += 4;
        }
        return offset;
    }
}
