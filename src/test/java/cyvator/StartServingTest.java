/*
 * Checks that starting the server turns the opened AVI into temp.asf and temp.mp3 in the user's
 * home, loads the player and locks the source controls, and that a failing MP3 output still lets
 * the ASF conversion finish. The first test presses start through the driver; the second runs the
 * converter directly.
 */
package cyvator;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenuItem;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import asf.AsfFile;
import avi.SampleAvi;

class StartServingTest {
	@TempDir
	File home;

	@Test
	void startWritesTheTempFilesLoadsThePlayerAndLocksTheSource() throws Exception {
		// Set before the driver is built, so the temp files it writes land in the test's own
		// directory, where the asserts read them.
		System.setProperty("user.home", home.getPath());
		SampleAvi avi = SampleAvi.write(new File(home, "clip.avi"), "WMV3", 0x55, 50);
		AppDriver d = new AppDriver();
		d.app.openAVI(avi.file);

		d.pressStart();

		assertEquals("Server started", d.<JLabel>gui("messageLabel").getText());
		assertTrue(new AsfFile(new File(home, "temp.asf")).isValidAsfFile());
		// The MP3 file must hold exactly the audio bytes written into the sample AVI.
		assertArrayEquals(avi.audio, Files.readAllBytes(new File(home, "temp.mp3").toPath()));
		assertNotNull(d.movie());
		assertTrue(d.<JButton>gui("stopButton").isEnabled());
		assertFalse(d.<JButton>gui("openButton").isEnabled());
		assertFalse(d.<JButton>gui("createAsfButton").isEnabled());
		assertFalse(d.<JMenuItem>gui("open").isEnabled());
		assertFalse(d.<JMenuItem>gui("convertToAsf").isEnabled());
	}

	@Test
	void anMp3ThatCannotBeCreatedLeavesTheVideoConversionToEnd() throws Exception {
		AppDriver d = new AppDriver();
		d.app.openAVI(SampleAvi.write(new File(home, "clip.avi"), "WMV3", 0x55, 50).file);
		AsfFile asf = new AsfFile();
		asf.setNewFile(new File(home, "out.asf"));
		File mp3 = new File(home, "out.mp3");
		// A directory at the MP3 path keeps the MP3 from being written as a file.
		assertTrue(mp3.mkdir());

		// Run on this thread, so the ASF is complete when the next line reads it.
		new Avi2AsfMp3Converter(AppDriver.field(d.app, "aviFile"), asf, mp3, d.app).run();
		assertTrue(new AsfFile(new File(home, "out.asf")).getTotalPacketsCount() > 0);
	}
}
