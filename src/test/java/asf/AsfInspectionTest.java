package asf;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;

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
		assertEquals(SampleAvi.frameSize(frames - 1) - last.getOffsetOrPresentationTime(), last.getDataSize());
	}
}
