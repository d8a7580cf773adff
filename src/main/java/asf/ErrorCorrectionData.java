/*
 * Holds error correction data made of a one-byte span, then 16-bit little-endian virtual packet,
 * virtual chunk and silence-data lengths, then the silence bytes. It is either parsed from a slice
 * of a buffer or built with defaults. getByteArray writes the same 7-byte fixed layout back, and
 * dumpText hex-prints that output field by field.
 */
package asf;

class ErrorCorrectionData {
    int objectSize;
    int span;
    int virtualPacketLength;
    int virtualChunkLength;
    int silenceDataLength;
    byte[] silenceData;

    public ErrorCorrectionData() {
        // The defaults describe an 8-byte record: the 7-byte fixed part plus one zero silence
        // byte, with span 1 and both virtual lengths set to 960.
        objectSize = 8;
        span = 1;
        virtualPacketLength = 960;
        virtualChunkLength = 960;
        silenceDataLength = 1;
        silenceData = new byte[1];
        silenceData[0] = 0;
    }

    public ErrorCorrectionData(byte[] data, int start, int length) {
        // A start or length outside the buffer, or a length shorter than the 7 fixed bytes, is
        // rejected before anything is read.
        if (start < 0 || length < 7 || (long)start + length > data.length) {
            throw new IllegalArgumentException("Invalid error correction data length");
        }
        // objectSize is the caller's length, not one derived from silenceDataLength, so bytes past
        // the silence data still count toward the size.
        objectSize = length;
        span = data[start] & 0xff;
        virtualPacketLength = (data[start + 1] & 0xff) + ((data[start + 2] & 0xff) << 8);
        virtualChunkLength = (data[start + 3] & 0xff) + ((data[start + 4] & 0xff) << 8);
        silenceDataLength = (data[start + 5] & 0xff) + ((data[start + 6] & 0xff) << 8);
        // Keeps the silence copy inside the given slice: with a length of 10, silenceDataLength
        // may be at most 3.
        if (silenceDataLength > length - 7) {
            throw new IllegalArgumentException("Invalid silence data length");
        }
        silenceData = new byte[silenceDataLength];
        System.arraycopy(data, start + 7, silenceData, 0, silenceDataLength);
    }

    byte[] getByteArray() {
        byte[] data = new byte[objectSize];
        data[0] = (byte)span;
        data[1] = (byte)virtualPacketLength;
        data[2] = (byte)(virtualPacketLength >> 8);
        data[3] = (byte)virtualChunkLength;
        data[4] = (byte)(virtualChunkLength >> 8);
        data[5] = (byte)silenceDataLength;
        data[6] = (byte)(silenceDataLength >> 8);
        // silence data follows the 7 byte fixed part
        int v = objectSize - 7;
        for (int i = 0; i < v && i < silenceData.length; ++i) {
            data[7 + i] = silenceData[i];
        }
        return data;
    }

    String dumpText() {
        StringBuffer text = new StringBuffer();
        byte[] m = getByteArray();
        int location = 0;
        // span
        AsfHeader.appendHexString(text, m, location, 1);
        text.append("\t span" + "\n");
        // virtualPacketLength
        AsfHeader.appendHexString(text, m, 1, 2);
        text.append("\t virtualPacketLength :" + " " + virtualPacketLength + " bytes" + "\n");
        // virtualChunkLength
        AsfHeader.appendHexString(text, m, 3, 2);
        text.append("\t virtualChunkLength :" + " " + virtualChunkLength + " bytes" + "\n");
        // silenceDataLength
        AsfHeader.appendHexString(text, m, 5, 2);
        text.append("\t silenceDataLength :" + " " + silenceDataLength + " bytes" + "\n");
        // silenceData
        AsfHeader.appendHexString(text, m, 7, (objectSize - 7));
        text.append("\t silenceData" + "\n");
        return text.toString();
    }
}
