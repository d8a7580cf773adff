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
			for(int command : new int[] {0x01, 0x18, 0x02, 0x05, 0x15}) {
				client.send(command);
				client.read();
			}
			client.read();
			client.play(0.0);
			client.read();
			client.read();
		}
		AppDriver.waitFor(() -> !AppDriver.serverRunning(), "the session to end");
	}
}
