/*
 * Serves a 250-frame AVI and checks that the server's session thread ends both when a client
 * connects and closes before any command, and when it closes mid-stream after the handshake and
 * one data read.
 */
package cyvator;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ClientLeavesTest {
	@TempDir
	File home;

	@Test
	void theSessionEndsWhenTheClientCloses() throws Exception {
		AppDriver d = AppDriver.serving(home, 250);

		// before its first command
		new MmsClient().close();
		AppDriver.waitFor(() -> !AppDriver.serverRunning(), "the session to end");

		// while the packets are sent
		d.app.openAVI(new File(home, "clip.avi"));
		d.pressStart();
		try(MmsClient client = new MmsClient()) {
			client.startStream();
			client.read();
		}
		AppDriver.waitFor(() -> !AppDriver.serverRunning(), "the session to end");
	}
}
