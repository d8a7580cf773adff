/*
 * Checks that stopping while a client streams ends the stream, freezes the player and gives the
 * open and convert controls back. The client reads messages until packet 70 so the stream is under
 * way before stop is clicked.
 */
package cyvator;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StopServingTest {
	@TempDir
	File home;

	@Test
	void stopEndsTheStreamAndThePlayerAndFreesTheSource() throws Exception {
		AppDriver d = AppDriver.serving(home, 250);
		try(MmsClient client = new MmsClient()) {
			client.startStream();
			MmsClient.Message m;
			do {
				m = client.read();
			} while(m.packetNumber < 70);

			// Clicks on the Swing event thread and waits, so the click's effects are done before
			// the asserts.
			SwingUtilities.invokeAndWait(() -> d.<JButton>gui("stopButton").doClick());

			assertEquals("Server stopped", d.<JLabel>gui("messageLabel").getText());
			assertFalse(d.<JButton>gui("stopButton").isEnabled());
			assertTrue(d.<JButton>gui("openButton").isEnabled());
			assertTrue(d.<JMenuItem>gui("open").isEnabled());
			assertTrue(d.<JMenuItem>gui("convertToAsf").isEnabled());
			assertTrue(client.closedWithin(3000), "the stream ends");
			// Two readings 300 ms apart must match; a running player would have moved on.
			int time = d.movie().getTime();
			Thread.sleep(300);
			assertEquals(time, d.movie().getTime(), "the player stands still");
		}
	}
}
