/*
 * Parses an ASF Extended Content Description object into parallel arrays, one entry per
 * descriptor, and can write it back or dump it as text. After the 24-byte GUID and size header and
 * a 16-bit descriptor count, descriptors follow back to back. Each one is a 16-bit name length,
 * the name bytes, a 16-bit value type, a 16-bit value length and the value bytes. The constructor
 * walks them with a running offset, checking each step against objectSize; getByteArray and
 * dumpText walk the arrays in the same order. Names and values are stored as raw bytes and decoded
 * only for display.
 */
package asf;

import java.io.UnsupportedEncodingException;

class ExtendedContentDescription extends AsfHeaderObject {
    // header object
    private int objectSize; // header object size
    // Extended content description object
    private int contentDescriptorsCounts; // number of ContentDescriptor
    /**
     * All five arrays are indexed by descriptor number and sized from contentDescriptorsCounts.
     */
    private int[] descriptorsNameLength; // length of the descriptor name
    private byte[][] descriptorName; // descriptor name
    private int[] descriptorValueDataType; // data type
    private int[] descriptorValueLength; // Descriptor value length
    private byte[][] descriptorValue; // Descriptor byte value

    public ExtendedContentDescription(byte[] data, int pos) {
        // get object size.
        objectSize = ((0xFF & data[pos + 16])) +
                     ((0xFF & data[pos + 17]) << 8) +
                     ((0xFF & data[pos + 18]) << 16) +
                     ((0xFF & data[pos + 19]) << 24);
        // 26 covers the 16-byte GUID, the 8-byte size and the 2-byte count. Because pos +
        // objectSize is bounded by data.length, the later checks, which compare offsets only with
        // objectSize, also keep every read inside data.
        if (objectSize < 26 || (long)pos + objectSize > data.length) {
            throw new IllegalArgumentException("Invalid Extended Content Description object size");
        }
        // the number of content descriptors
        contentDescriptorsCounts = (0xFF & data[pos + 24]) + ((0xFF & data[pos + 25]) << 8);
        // initialize the array
        descriptorsNameLength = new int[contentDescriptorsCounts];
        descriptorName = new byte[contentDescriptorsCounts][];
        descriptorValueDataType = new int[contentDescriptorsCounts];
        descriptorValueLength = new int[contentDescriptorsCounts];
        descriptorValue = new byte[contentDescriptorsCounts][];
        // x is the offset from pos of the next unread byte, starting right after the count.
        int x = 26;
        for (int i = 0; i < contentDescriptorsCounts; ++i) {
            // length of the descriptor name
            if ((long)x + 2 > objectSize) {
                throw new IllegalArgumentException("Content descriptor exceeds object size");
            }
            descriptorsNameLength[i] = (0xFF & data[pos + x]) + ((0xFF & data[pos + x + 1]) << 8);
            // Requires the name and the four bytes of type and value length to fit, so the reads
            // at the advanced x are in range.
            if ((long)x + 2 + descriptorsNameLength[i] + 4 > objectSize) {
                throw new IllegalArgumentException("Content descriptor exceeds object size");
            }
            descriptorName[i] = new byte[descriptorsNameLength[i]];
            // descriptor name
            System.arraycopy(data, pos + x + 2, descriptorName[i], 0, descriptorsNameLength[i]);
            // Example: at x = 26 with a 4-byte name, the name fills bytes 28 to 31 and x becomes
            // 32; the type is at 32, the value length at 34 and the value starts at 36.
            x += (2 + descriptorsNameLength[i]);
            // descriptor value data type
            descriptorValueDataType[i] = (0xFF & data[pos + x]) + ((0xFF & data[pos + x + 1]) << 8);
            descriptorValueLength[i] = (0xFF & data[pos + x + 2])
                                       + ((0xFF & data[pos + x + 3]) << 8);
            // Continuing the example, a 2-byte value needs objectSize of at least 38, after which
            // x becomes 38 for the next descriptor.
            if ((long)x + 4 + descriptorValueLength[i] > objectSize) {
                throw new IllegalArgumentException("Content descriptor exceeds object size");
            }
            descriptorValue[i] = new byte[descriptorValueLength[i]];
            System.arraycopy(data, pos + x + 4, descriptorValue[i], 0, descriptorValueLength[i]);
            x += (4 + descriptorValueLength[i]);
        }
    }

    int getObjectSize() {
        return objectSize;
    }

    byte[] getByteArray() {
        // The buffer is sized from the parsed objectSize, so any bytes after the last descriptor
        // stay zero.
        byte[] data = new byte[objectSize];
        System.arraycopy(AsfConstants.ASF_Extended_Content_Description_Object, 0, data, 0, 16);
        // insert Object Size
        for (int i = 0; i < 4; ++i) {
            // Same layout as on input: the size is written low byte first, and bytes 20 to 23 are
            // zeroed.
            data[16 + i] = (byte)(objectSize >> (8 * i));
        }
        // insert' extra_byte
        for (int i = 0; i < 4; ++i) {
            data[20 + i] = 0;
        }
        data[0 + 24] = (byte)contentDescriptorsCounts;
        data[1 + 24] = (byte)(contentDescriptorsCounts >> 8);
        // x follows the same offsets the constructor used, advancing past each name and then past
        // each type, length and value.
        int x = 24 + 2;
        for (int i = 0; i < contentDescriptorsCounts; ++i) {
            // length of the descriptor name
            data[x] = (byte)descriptorsNameLength[i];
            data[x + 1] = (byte)(descriptorsNameLength[i] >> 8);
            // descriptor name
            System.arraycopy(descriptorName[i], 0, data, x + 2, descriptorsNameLength[i]);
            x += (descriptorsNameLength[i] + 2);
            // descriptor value data type
            data[x] = (byte)descriptorValueDataType[i];
            data[x + 1] = (byte)(descriptorValueDataType[i] >> 8);
            data[x + 2] = (byte)descriptorValueLength[i];
            data[x + 3] = (byte)(descriptorValueLength[i] >> 8);
            System.arraycopy(descriptorValue[i], 0, data, x + 4, descriptorValueLength[i]);
            x += (descriptorValueLength[i] + 4);
        }
        return data;
    }

    String dumpText() {
        StringBuffer text = new StringBuffer();
        byte[] m = getByteArray();
        // pos advances by each field's width, so every hex range lines up with the bytes
        // getByteArray wrote for that field.
        int pos = 0;
        // ASF_Extended_Content_Description_Object GUID
        AsfHeader.appendHexString(text, m, pos, 16);
        text.append("\t ASF_Extended_Content_Description_Object  GUID" + "\n");
        pos = pos + 16;
        // Object Size
        AsfHeader.appendHexString(text, m, pos, 8);
        text.append("\t\t\t objectSize" + " : " + objectSize + " bytes" + "\n");
        pos = pos + 8;
        // the number of content descriptors
        AsfHeader.appendHexString(text, m, pos, 2);
        text.append("\t\t\t\t contentDescriptorsCounts :" + " " +
                    contentDescriptorsCounts + "\n");
        pos = pos + 2;
        try {
            for (int i = 0; i < contentDescriptorsCounts; ++i) {
                // descriptorsNameLength
                AsfHeader.appendHexString(text, m, pos, 2);
                text.append("\t\t\t\t Descriptors Name Length :" + " " + descriptorsNameLength[i]
                            + " bytes" + "\n");
                pos = pos + 2;
                // descriptor name
                AsfHeader.appendHexString(text, m, pos, descriptorsNameLength[i]);
                // Names are decoded as UTF-16LE for display only; the stored bytes are left
                // unchanged.
                String s = new String(descriptorName[i], "UTF-16LE");
                text.append("\t\t Descriptor Name :" + " " + s + "\n");
                pos = pos + descriptorsNameLength[i];
                // descriptor value data type
                AsfHeader.appendHexString(text, m, pos, 2);
                text.append("\t\t\t\t Descriptors Value Data Type :" + " " +
                            decodeDescriptorType(descriptorValueDataType[i]) + "\n");
                pos = pos + 2;
                // descriptor value length
                AsfHeader.appendHexString(text, m, pos, 2);
                text.append("\t\t\t\t Descriptors Value Length :" + " " + descriptorValueLength[i]
                            + " bytes" + "\n");
                pos = pos + 2;
                // descriptor value
                AsfHeader.appendHexString(text, m, pos, descriptorValueLength[i]);
                // Only type 0, which decodeDescriptorType labels as a Unicode string, is shown as
                // text; values of other types appear only as hex.
                if (descriptorValueDataType[i] == 0) {
                    String value = new String(descriptorValue[i], "UTF-16LE");
                    text.append("\t\t\t Descriptor Value :" + " " + value + "\n\n");
                } else {
                    text.append("\t\t\t Descriptor Value" + "\n\n");
                }
                pos = pos + descriptorValueLength[i];
            }
        } catch (UnsupportedEncodingException e) {
        }
        text.append("\n\n");
        return text.toString();
    }

    /**
     * Maps value type codes 0 through 5 to readable names for dumpText; any other code gives
     * "Unknown".
     */
    private String decodeDescriptorType(int t) {
        if (t == 0) {
            return "Unicode string";
        } else if (t == 1) {
            return "Byte array";
        } else if (t == 2) {
            return "Bool";
        } else if (t == 3) {
            return "DWORD";
        } else if (t == 4) {
            return "QWORD";
        } else if (t == 5) {
            return "WORD";
        }
        return "Unknown";
    }
}
