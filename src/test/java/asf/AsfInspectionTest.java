/*
 * Converts a generated AVI through the program's window and reads the ASF back with AsfFile,
 * checking the text dumps of its header, data header and every packet. A second test splices extra
 * header objects into a converted file, then patches the header size and object count. It checks
 * that each header object and the simple index serialize to exactly the bytes they were read from.
 */
package asf;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import avi.SampleAvi;
import cyvator.AppDriver;

class AsfInspectionTest {
	@TempDir
	File dir;

	@Test
	void dumpsTheHeaderAndEveryPacketOfAnAsfThisProgramWrote() throws Exception {
		int frames = 250;
		File written = AppDriver.convertInNewWindow(SampleAvi.write(new File(dir, "clip.avi"), "WMV3", 0x55, frames).file);
		AsfFile asf = new AsfFile(written);

		assertTrue(asf.dumpHeaderText().contains("ASF_Header_Object"));
		String objects = asf.dumpHeaderObjectsText();
		for(String name : new String[] {"ASF_File_Properties_Object", "ASF_Header_Extension_Object", "ASF_Stream_Properties_Object", "ASF_Codec_List_Object"}) {
			assertTrue(objects.contains(name), name);
		}
		// The packet loop below must reach this same count before readNextPacket gives -1.
		int total = asf.getTotalPacketsCount();
		assertTrue(asf.dumpDataHeaderText().contains("Total Data Packets : " + total));

		int packets = 0;
		while(asf.readNextPacket() != -1) {
			assertTrue(asf.dumpMediaPacketText().contains("Send Time : " + asf.getMediaPacket().getSendTime()));
			packets++;
		}
		assertEquals(total, packets);
		// The last packet holds a single payload, the end of the last frame, then padding.
		MediaPacket lastPacket = asf.getMediaPacket();
		assertEquals(1, lastPacket.getPayloadList().size());
		assertTrue(lastPacket.getPaddingLength() > 0);
		Payload last = (Payload)lastPacket.getPayloadList().get(0);
		// The last payload's offset into its media object plus its data size reach the whole last
		// frame: frame 249 is (1201 + 9213 % 800) | 1 = 1615 bytes, so its data size is 1615 less
		// that offset.
		assertEquals(SampleAvi.frameSize(frames - 1) - last.getOffsetOrPresentationTime(), last.getDataSize());
	}

	@Test
	void readsObjectsAsOtherEncodersStoreThemAndWritesThemBackAsRead() throws Exception {
		File written = AppDriver.convertInNewWindow(SampleAvi.write(new File(dir, "clip.avi"), "WMV3", 0x55, 50).file);
		byte[] converted = Files.readAllBytes(written.toPath());
		// The Header Object opens the file, so after its 16-byte GUID, bytes 16 to 19 hold the low
		// half of its size, the header length.
		int headerLength = littleInt(converted, 16);
		// the upper half of the file size in File Properties, the first object: a file over 4 GiB
		converted[30 + 44] = 1;

		ByteArrayOutputStream added = new ByteArrayOutputStream();
		// encrypted WMA 9 Professional audio with 18 bytes of codec data
		added.writeBytes(streamProperties(AsfConstants.ASF_Audio_Media, 2, waveFormat(0x0162, 18), 0x80));
		// WMA audio with only 4 bytes of codec data
		added.writeBytes(streamProperties(AsfConstants.ASF_Audio_Media, 3, waveFormat(0x0161, 4), 0));
		// An image stream numbered 4, with no error correction data.
		added.writeBytes(streamProperties(AsfConstants.ASF_JFIF_Media, 4, new byte[] {1, 0, 0, 0, 2, 0, 0, 0, 9}, 0));
		// A Padding Object of 40 bytes: its GUID, its 64-bit size and 16 zero bytes.
		added.writeBytes(AsfConstants.ASF_Padding_Object);
		added.writeBytes(new byte[] {40, 0, 0, 0, 0, 0, 0, 0});
		added.writeBytes(new byte[16]);
		ByteBuffer file = ByteBuffer.allocate(converted.length + added.size()).order(ByteOrder.LITTLE_ENDIAN);
		// The added objects go right after the existing header objects, ahead of the Data Object
		// that follows them.
		file.put(converted, 0, headerLength).put(added.toByteArray()).put(converted, headerLength, converted.length - headerLength);
		// The header grows by the added bytes, and its object count at offset 24 grows by the four
		// added objects.
		file.putInt(16, headerLength + added.size()).putInt(24, file.getInt(24) + 4);
		File other = new File(dir, "other.asf");
		Files.write(other.toPath(), file.array());

		AsfFile asf = new AsfFile(other);
		String objects = asf.dumpHeaderObjectsText();
		for(String text : new String[] {"encrypted : true", "dwSuperBlockAlign", "ASF_JFIF_Media", "ASF_Padding_Object  GUID"}) {
			assertTrue(objects.contains(text), text);
		}
		int offset = 30;
		// Header objects are walked in file order from offset 30; their lengths must add up to the
		// patched header length.
		for(Object object : AppDriver.<AsfHeader>field(asf, "asfHeader").getHeaderObjects()) {
			byte[] b = ((AsfHeaderObject)object).getByteArray();
			assertArrayEquals(Arrays.copyOfRange(file.array(), offset, offset + b.length), b, object.getClass().getSimpleName());
			offset += b.length;
		}
		assertEquals(littleInt(file.array(), 16), offset);

		// The Data Object's size at its offset 16 leads past the packets to the Simple Index
		// Object, taken to run to the end of the file.
		int index = offset + littleInt(file.array(), offset + 16);
		byte[] simpleIndex = Arrays.copyOfRange(file.array(), index, file.capacity());
		assertArrayEquals(simpleIndex, new SimpleIndex(simpleIndex).getByteArray());
	}

	/**
	 * Builds a Stream Properties Object: 78 bytes of fixed fields, then the type-specific data,
	 * then for audio 8 bytes of error correction data for audio spread.
	 */
	private static byte[] streamProperties(byte[] type, int number, byte[] typeSpecific, int flags) {
		// Compares references, so only the AsfConstants array itself is taken as audio.
		boolean audio = type == AsfConstants.ASF_Audio_Media;
		ByteBuffer b = ByteBuffer.allocate(78 + typeSpecific.length + (audio ? 8 : 0)).order(ByteOrder.LITTLE_ENDIAN);
		b.put(AsfConstants.ASF_Stream_Properties_Object).putLong(b.capacity()).put(type);
		b.put(audio ? AsfConstants.ASF_Audio_Spread : AsfConstants.ASF_No_Error_Correction).putLong(0);
		// The stream number goes in the low byte of the 16-bit flags and the flags argument in the
		// high byte, where 0x80 sets the encrypted bit.
		b.putInt(typeSpecific.length).putInt(audio ? 8 : 0).put((byte)number).put((byte)flags).putInt(0).put(typeSpecific);
		// span 1, virtual packet and chunk length 960, one byte of silence
		if(audio) b.put(new byte[] {1, (byte)0xc0, 3, (byte)0xc0, 3, 1, 0, 0});
		return b.array();
	}

	/**
	 * Builds a WAVEFORMATEX of 18 + codecDataSize bytes: tag, 2 channels, 44100 Hz, 16000 bytes
	 * per second, block align 2973, 16 bits, then the codec data size and that many bytes counting
	 * up from 1.
	 */
	private static byte[] waveFormat(int tag, int codecDataSize) {
		ByteBuffer b = ByteBuffer.allocate(18 + codecDataSize).order(ByteOrder.LITTLE_ENDIAN);
		b.putShort((short)tag).putShort((short)2).putInt(44100).putInt(16000).putShort((short)2973).putShort((short)16);
		b.putShort((short)codecDataSize);
		for(int i = 0; i < codecDataSize; i++) b.put((byte)(i + 1));
		return b.array();
	}

	private static int littleInt(byte[] b, int at) {
		return ByteBuffer.wrap(b, at, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
	}
}
