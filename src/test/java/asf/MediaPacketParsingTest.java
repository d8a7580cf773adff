package asf;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;

import org.junit.jupiter.api.Test;

/** Parsing of data packets as other encoders and this program write them. */
class MediaPacketParsingTest {
	private static final int PACKET_SIZE = 120;
	/** Packet header with a one-byte padding length and a single payload's header before its data. */
	private static final int SINGLE_PAYLOAD_DATA_AT = 12 + 15;

	@Test
	void multiplePayloadsTakeTheirLengthFromTheirLengthField() {
		ByteArrayOutputStream p = packetStart(0x09, 0x5d, 0x82);
		payload(p, 0x81, 3, 0, 30, 3100, 30, true);
		payload(p, 0x02, 7, 20, 50, 3140, 25, true);
		byte[] packet = pad(p);

		MediaPacket mp = new MediaPacket();
		assertEquals(PACKET_SIZE, mp.readPacket(packet));
		assertEquals(2, mp.getPayloadList().size());
		Payload first = (Payload)mp.getPayloadList().get(0);
		Payload second = (Payload)mp.getPayloadList().get(1);
		assertEquals(1, first.getStreamNumber());
		assertTrue(first.isKeyFrame());
		assertEquals(30, first.getDataSize());
		assertEquals(2, second.getStreamNumber());
		assertFalse(second.isKeyFrame());
		assertEquals(7, second.getMediaObjectNumber());
		assertEquals(25, second.getDataSize());
		assertEquals(3100, mp.getFirstPresentationTime());
		assertArrayEquals(packet, mp.getByteArray());
	}

	@Test
	void aCompressedPayloadIsWrittenBackAsRead() {
		ByteArrayOutputStream p = packetStart(0x09, 0x5d, 0x82);
		payload(p, 0x81, 3, 0, 30, 3100, 30, true);
		// stream 2, object 8, time 3150, replicated length 1, delta 40, length 7, sub-payloads of 3 and 2 bytes
		p.writeBytes(new byte[] {0x02, 8, 0x4e, 0x0c, 0, 0, 1, 40, 7, 0, 3, 1, 2, 3, 2, 4, 5});
		byte[] packet = pad(p);

		MediaPacket mp = new MediaPacket();
		mp.readPacket(packet);
		assertEquals(2, mp.getPayloadList().size());
		assertArrayEquals(packet, mp.getByteArray());
	}

	@Test
	void aSinglePayloadEndsWithItsMediaObjectOrFillsThePacketUpToThePadding() {
		// The last part of an object: 40 of its 100 bytes, followed by padding.
		ByteArrayOutputStream p = packetStart(0x08, 0x5d, -1);
		payload(p, 0x81, 4, 60, 100, 3200, 40, false);
		byte[] last = pad(p);
		MediaPacket mp = new MediaPacket();
		mp.readPacket(last);
		assertEquals(PACKET_SIZE - SINGLE_PAYLOAD_DATA_AT - 40, mp.getPaddingLength());
		assertEquals(40, ((Payload)mp.getPayloadList().get(0)).getDataSize());
		assertArrayEquals(last, mp.getByteArray());

		// A part of a larger object, filling the packet.
		p = packetStart(0x08, 0x5d, -1);
		payload(p, 0x81, 4, 0, 5000, 3200, PACKET_SIZE - SINGLE_PAYLOAD_DATA_AT, false);
		mp.readPacket(pad(p));
		assertEquals(0, mp.getPaddingLength());
		assertEquals(PACKET_SIZE - SINGLE_PAYLOAD_DATA_AT, ((Payload)mp.getPayloadList().get(0)).getDataSize());
	}

	@Test
	void theSimpleIndexObjectEndsTheData() {
		byte[] index = new byte[PACKET_SIZE];
		System.arraycopy(AsfConstants.ASF_Simple_Index_Object, 0, index, 0, 16);
		assertEquals(-1, new MediaPacket().readPacket(index));
		assertEquals(-1, new MediaPacket().readPacketSimply(index));
	}

	/** Error correction, length type flags, property flags, padding length, send time, duration. */
	private static ByteArrayOutputStream packetStart(int lengthTypeFlags, int propertyFlags, int payloadFlags) {
		ByteArrayOutputStream p = new ByteArrayOutputStream();
		p.writeBytes(new byte[] {(byte)0x82, 0, 0, (byte)lengthTypeFlags, (byte)propertyFlags, 0});
		p.writeBytes(new byte[] {(byte)0xb8, 0x0b, 0, 0, 100, 0});
		if(payloadFlags >= 0) p.write(payloadFlags);
		return p;
	}

	/** One payload: stream, object number, offset, 8 bytes of replicated data, then its data. */
	private static void payload(ByteArrayOutputStream p, int stream, int object, int offset, int objectSize, int time, int length, boolean lengthField) {
		p.write(stream);
		p.write(object);
		p.writeBytes(littleEndian(offset));
		p.write(8);
		p.writeBytes(littleEndian(objectSize));
		p.writeBytes(littleEndian(time));
		if(lengthField) {
			p.write(length);
			p.write(length >> 8);
		}
		for(int i = 0; i < length; i++) p.write(stream + i);
	}

	/** Fills the packet up to its size and writes the padding length at offset 5. */
	private static byte[] pad(ByteArrayOutputStream p) {
		byte[] packet = new byte[PACKET_SIZE];
		byte[] used = p.toByteArray();
		System.arraycopy(used, 0, packet, 0, used.length);
		packet[5] = (byte)(PACKET_SIZE - used.length);
		return packet;
	}

	private static byte[] littleEndian(int v) {
		return new byte[] {(byte)v, (byte)(v >> 8), (byte)(v >> 16), (byte)(v >> 24)};
	}
}
