/*
 * Models an ASF padding header object: a 16-byte GUID, a 32-bit little-endian size in bytes 16-19,
 * and zero bytes filling out that size. It can be parsed from a header buffer or serialised, and
 * its dump shows the first 24 bytes as hex.
 */
package asf;

class Padding extends AsfHeaderObject {

    private int objectSize;

    /**
     * 24 is the GUID plus the 8-byte size field, the smallest size the parsing constructor
     * accepts.
     */
    public Padding() {
        // 24bytesが Default Padding のサイズ
        objectSize = 24;
    }

    public Padding(byte src[], int offset) {
        objectSize = (src[offset + 16] & 0xff) + ((src[offset + 17] & 0xff) << 8)
                + ((src[offset + 18] & 0xff) << 16) + ((src[offset + 19] & 0xff) << 24);
        // Rejects sizes below 24 and sizes that run past the buffer end.
        if (objectSize < 24 || objectSize > src.length - offset) {
            throw new IllegalArgumentException("invalid padding object size : " + objectSize);
        }
    }

    int getObjectSize() {
        return objectSize;
    }

    void setObjectSize(int objectSize) {
        this.objectSize = objectSize;
    }

    byte[] getByteArray(){
        // objectSize byte のブランク
        byte byteArray[] = new byte[objectSize];
        System.arraycopy(AsfConstants.ASF_Padding_Object, 0, byteArray, 0, 16);
        for(int i = 0; i < 4; i++){
            // Only the low four size bytes are written; bytes 20-23 keep the zero that new arrays
            // start with.
            byteArray[16 + i] = (byte)(objectSize >> (8 * i));
        }
            
        if(objectSize > 24){
            for(int i= 24; i<objectSize-16-8; i++){
                byteArray[i] = 0;
            }
        }
        return byteArray;
    }
    String dumpText(){
        StringBuffer buf = new StringBuffer();
        byte[] byteArray = getByteArray();
        AsfHeader.appendHexString(buf, byteArray, 0, 16);
        buf.append("\t ASF_Padding_Object  GUID\n");
        AsfHeader.appendHexString(buf, byteArray, 16, 8);
        buf.append("\t objectSize : "+objectSize+"\n");
        buf.append("\n");
        return buf.toString();
    }
}
