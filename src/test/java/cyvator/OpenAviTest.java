/*
 * Opens generated AVIs through the controller and checks the codec labels and which of Start and
 * Convert are enabled: WMV3 with MP3 enables both, WMV3 with WMA only Convert, DIV3 with MP3
 * neither. A text file and a missing file must each raise a modal alert, closed from another
 * thread, that resets the labels. Refusing the same file again must not change the count of open
 * file descriptors.
 */
package cyvator;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import avi.SampleAvi;

class OpenAviTest {
	@TempDir
	File dir;

	@Test
	void showsTheCodecsAndEnablesWhatTheAviAllows() throws Exception {
		AppDriver d = new AppDriver();

		d.app.openAVI(SampleAvi.write(new File(dir, "wmv3mp3.avi"), "WMV3", 0x55, 50).file);
		assertState(d, "WMV3", "MP3", true, true);
		assertEquals("Ready to Start", d.<JLabel>gui("messageLabel").getText());

		d.app.openAVI(SampleAvi.write(new File(dir, "wmv3wma.avi"), "WMV3", 0x0161, 50).file);
		// An audio tag without a name shows as its hex wFormatTag, here 0x0161.
		assertState(d, "WMV3", "wFormatTag : 0x0161", false, true);

		d.app.openAVI(SampleAvi.write(new File(dir, "div3.avi"), "DIV3", 0x55, 50).file);
		assertState(d, "DIV3", "MP3", false, false);
	}

	@Test
	void aFileThatIsNotAnAviIsRefusedWithAnAlert() throws Exception {
		AppDriver d = new AppDriver();
		d.app.openAVI(SampleAvi.write(new File(dir, "wmv3mp3.avi"), "WMV3", 0x55, 50).file);
		File text = new File(dir, "notes.avi");
		Files.writeString(text.toPath(), "these are notes, not a RIFF file");

		// closeAlert starts on another thread before openAVI, so a modal alert can be found and
		// closed while openAVI waits on it.
		CompletableFuture<Object> alert = CompletableFuture.supplyAsync(OpenAviTest::closeAlert);
		d.app.openAVI(text);
		assertEquals("This is not an AVI File!", alert.get());
		assertState(d, "---", "---", false, false);

		// Refusing it again leaves no more files open.
		long open = openFiles();
		alert = CompletableFuture.supplyAsync(OpenAviTest::closeAlert);
		d.app.openAVI(text);
		assertEquals("This is not an AVI File!", alert.get());
		assertEquals(open, openFiles());

		// A file that cannot be read is refused too.
		alert = CompletableFuture.supplyAsync(OpenAviTest::closeAlert);
		d.app.openAVI(new File(dir, "gone.avi"));
		assertEquals("This is not an AVI File!", alert.get());
	}

	/**
	 * Counts the entries in /proc/self/fd, so this works only where that Linux directory exists.
	 */
	private static long openFiles() throws Exception {
		try(Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
			return fds.count();
		}
	}

	private static void assertState(AppDriver d, String video, String audio, boolean start, boolean convert) {
		assertEquals(video, d.<JLabel>gui("videoCodec").getText());
		assertEquals(audio, d.<JLabel>gui("audioCodec").getText());
		assertEquals(start, d.<JButton>gui("createAsfButton").isEnabled(), "Start enabled");
		assertEquals(convert, d.<JMenuItem>gui("convertToAsf").isEnabled(), "Convert enabled");
	}

	/** Waits for the modal alert, closes it and gives back its message. */
	private static Object closeAlert() {
		// A one-element array lets the lambda hand the found dialog back out.
		JDialog[] alert = new JDialog[1];
		AppDriver.waitFor(() -> {
			for(java.awt.Window w : java.awt.Window.getWindows()) {
				// When several dialogs show, the last one in getWindows order is kept.
				if(w instanceof JDialog && w.isShowing()) alert[0] = (JDialog)w;
			}
			return alert[0] != null;
		}, "the alert");
		// The message is taken from the JOptionPane, which is the first component of the dialog's
		// content pane.
		Object message = ((JOptionPane)alert[0].getContentPane().getComponent(0)).getMessage();
		AppDriver.waitFor(() -> {
			// dispose is queued on the event thread and queued again on each poll until the dialog
			// no longer shows.
			SwingUtilities.invokeLater(alert[0]::dispose);
			return !alert[0].isShowing();
		}, "the alert to close");
		return message;
	}
}
