/*
 * Converts a 50-frame AVI through the menu and checks the progress bar, the ASF's validity,
 * duration and packet count. A second conversion of the same AVI must go to clip-1.asf rather than
 * overwrite, with data packets identical to the first.
 */
package cyvator;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.swing.JMenuItem;
import javax.swing.JProgressBar;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import asf.AsfFile;
import avi.SampleAvi;

class ConvertTest {
	@TempDir
	File dir;

	@Test
	void writesAReadableAsfBesideTheAviAndNeverOverwritesOne() throws Exception {
		SampleAvi avi = SampleAvi.write(new File(dir, "clip.avi"), "WMV3", 0x55, 50);
		AppDriver d = new AppDriver();

		File asf = d.convert(avi.file);
		assertEquals(new File(dir, "clip.asf"), asf);
		JProgressBar bar = d.gui("asfCreationBar");
		assertEquals(50, bar.getMaximum());
		assertEquals(50, bar.getValue());
		assertEquals("complete!", bar.getString());

		AsfFile read = new AsfFile(asf);
		assertTrue(read.isValidAsfFile());
		// in 100 ns units: the 3000 ms preroll and 50 frames of 40 ms
		assertEquals((3000 + 50 * 40) * 10000L, read.getPlayDuration());
		int packets = 0;
		while(read.readNextPacket() != -1) packets++;
		assertTrue(packets > 1);
		assertEquals(packets, read.getTotalPacketsCount());

		// Converting the same AVI again reads it again from its first chunk and index entry.
		d.<JMenuItem>gui("convertToAsf").doClick();
		File again = new File(dir, "clip-1.asf");
		int total = packets;
		// The second conversion is polled until the new file reaches the first one's length and
		// its header reports the same packet count.
		AppDriver.waitFor(() -> again.length() == asf.length() && new AsfFile(again).getTotalPacketsCount() == total, "the second conversion");
		// Packets start after the header and the Data Object's 50 fixed bytes: GUID 16, size 8,
		// file ID 16, packet count 8 and 2 reserved.
		int dataStart = read.getHeaderLength() + 50;
		byte[] first = Files.readAllBytes(asf.toPath());
		byte[] second = Files.readAllBytes(again.toPath());
		int dataEnd = dataStart + packets * read.getPacketSize();
		assertArrayEquals(Arrays.copyOfRange(first, dataStart, dataEnd), Arrays.copyOfRange(second, dataStart, dataEnd));
	}
}
