/*
 * Serves a 50-frame AVI so the temp ASF and MP3 exist in the redirected home, then moves the
 * window and sets the volume. It runs the shutdown hook directly and checks that the temp files
 * are gone, the movie and AVI are released, and the position and volume are stored in the
 * preferences.
 */
package cyvator;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.prefs.Preferences;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ExitTest {
	@TempDir
	File home;

	@Test
	void closingReleasesEverythingDeletesTheTempFilesAndSavesThePreferences() throws Exception {
		AppDriver d = AppDriver.serving(home, 50);
		assertTrue(new File(home, "temp.asf").exists());
		assertTrue(new File(home, "temp.mp3").exists());
		d.gui.setLocation(70, 60);
		d.slider().setValue(45);

		// what runs when the window is closed and the JVM exits
		new CyvaTorGUI.Shutdown(d.gui).run();

		assertFalse(new File(home, "temp.asf").exists());
		assertFalse(new File(home, "temp.mp3").exists());
		assertNull(d.movie());
		assertNull(AppDriver.field(d.app, "aviFile"));
		Preferences prefs = Preferences.userNodeForPackage(CyvaTor.class);
		// sync makes the reads below see what the shutdown stored.
		prefs.sync();
		assertEquals(70, prefs.getInt("posX", -1));
		assertEquals(60, prefs.getInt("posY", -1));
		assertEquals(45, prefs.getInt("vol", -1));
	}
}
