/*
 * Decodes and re-encodes a little-endian binary object. The object holds a GUID, a size, a 16-byte
 * reserved field, a 2-byte reserved value and a length-prefixed data block that starts at byte 46.
 * The default constructor builds an empty 46-byte object with fixed reserved values, while the
 * other constructor fills the fields from a byte array at an offset. getByteArray writes the
 * fields back at the same offsets, and dumpText prints labelled hex ranges of that output.
 */
package asf;

import java.util.Arrays;

class HeaderExtension extends AsfHeaderObject {

	private int objectSize;
	private byte[] reserved1; // 16的byte数组
	private int reserved2;
	private int headerExtensionDataSize;
	private byte[] headerExtensionData;

	public HeaderExtension() {
		// 46 is the fixed prefix (16 GUID + 8 size + 16 reserved1 + 2 reserved2 + 4 data size), so
		// an empty data block needs no further bytes.
		objectSize = 46;
		reserved1 = new byte[16];

		System.arraycopy(AsfConstants.ASF_Reserved_1, 0, reserved1, 0, 16);
		reserved2 = 6;

		headerExtensionDataSize = 0;
		headerExtensionData = new byte[headerExtensionDataSize];
	}

	// parse the given byte[] , populate the HeaderExtension object with
	// the required data.
	public HeaderExtension(byte[] source, int offset) {
		reserved1 = new byte[16];

		// Only the low 4 bytes of the size, at 16-19, are read. Bytes 20-23 are skipped, and
		// getByteArray writes them as zero.
		objectSize = (source[16 + offset] & 0xFF) + ((source[17 + offset] & 0xFF) << 8)
				+ ((source[18 + offset] & 0xFF) << 16) + ((source[19 + offset] & 0xFF) << 24);
		System.arraycopy(source, 24 + offset, reserved1, 0, 16);

		reserved2 = (source[40 + offset] & 0xFF) + ((source[41 + offset] & 0xFF) << 8);
		headerExtensionDataSize = (source[42 + offset] & 0xFF) + ((source[43 + offset] & 0xFF) << 8)
				+ ((source[44 + offset] & 0xFF) << 16) + ((source[45 + offset] & 0xFF) << 24);
		// The data length comes from the stored size field, not from objectSize. A zero size gives
		// an empty array and skips the copy. Example: a size of 10 copies source bytes offset+46
		// through offset+55.
		headerExtensionData = new byte[headerExtensionDataSize];

		if (headerExtensionData.length > 0) {
			System.arraycopy(source, 46 + offset, headerExtensionData, 0, headerExtensionDataSize);
		}
	}

	int getObjectSize() {
		return objectSize;
	}

	// Returns a byte array representing this object.
	byte[] getByteArray() {
		byte[] source = new byte[objectSize];
		System.arraycopy(AsfConstants.ASF_Header_Extension_Object, 0, source, 0, 16);

		for (int i = 0; i < 4; i++)
			source[16 + i] = (byte) ((objectSize) >> (8 * i));

		for (int i = 0; i < 4; i++)
			source[20 + i] = 0; // upper 4 bytes of the object size

		System.arraycopy(reserved1, 0, source, 24, 16);
		source[40] = (byte) (reserved2); // lower byte of reserved2.
		source[41] = (byte) (reserved2 >> 8); // higher byte of
												// reserved2.

		for (int i = 0; i < 4; i++)
			source[42 + i] = (byte) (headerExtensionDataSize >> (8 * i));

		// The data is copied only when it fits after the 46-byte prefix; for example, a size of 10
		// needs an objectSize of at least 56. Otherwise the bytes from 46 on stay zero, while the
		// size field still records the length.
		if (headerExtensionDataSize > 0 && objectSize >= headerExtensionDataSize + 46)
			System.arraycopy(headerExtensionData, 0, source, 46, headerExtensionDataSize);

		return source;
	}

	// Returns the text (information) about this object.
	String dumpText() {
		StringBuffer sb = new StringBuffer();
		byte[] source = getByteArray();
		AsfHeader.appendHexString(sb, source, 0, 16);
		sb.append("\t ASF_Header_Extension_Object  GUID\n");
		AsfHeader.appendHexString(sb, source, 16, 8);
		sb.append("\t objectSize  :  " + objectSize + " bytes\n");
		AsfHeader.appendHexString(sb, source, 24, 16);
		// The label names the reserved constant only when all 16 bytes match it exactly.
		if (Arrays.equals(reserved1, AsfConstants.ASF_Reserved_1))
			sb.append("\t Reserved Field 1 : ASF_Reserved_1\n");
		else
			sb.append("\t Reserved Field 1\n");
		AsfHeader.appendHexString(sb, source, 40, 2);
		sb.append("\t Reserved Field 2\n");
		AsfHeader.appendHexString(sb, source, 42, 4);
		sb.append("\t Header Extension Data Size : " + headerExtensionDataSize + "\n");
		// Uses the same fit check as getByteArray, so data is printed only when it was actually
		// written into the serialized bytes.
		if (headerExtensionDataSize > 0 && objectSize >= headerExtensionDataSize + 46) {
			AsfHeader.appendHexString(sb, source, 46, headerExtensionDataSize);
			sb.append("\t Header Extension Data\n");
		}
		sb.append("\n");
		return sb.toString();
	}
}
