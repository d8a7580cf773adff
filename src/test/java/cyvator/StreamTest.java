package cyvator;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import asf.AsfFile;

class StreamTest {
	@TempDir
	File home;

	@Test
	void aClientGetsTheHeaderAndEveryPacketAndCanPauseAndSeek() throws Exception {
		AppDriver d = AppDriver.serving(home, 250);
		File tempAsf = new File(home, "temp.asf");
		AsfFile asf = new AsfFile(tempAsf);
		int total = asf.getTotalPacketsCount();
		int packetSize = asf.getPacketSize();
		byte[] file = Files.readAllBytes(tempAsf.toPath());
		int dataStart = asf.getHeaderLength() + 50;

		try(MmsClient client = new MmsClient()) {
			int[][] handshake = {{0x01, 0x01}, {0x18, 0x15}, {0x02, 0x02}, {0x05, 0x06}, {0x15, 0x11}};
			for(int[] step : handshake) {
				client.send(step[0]);
				MmsClient.Message reply = client.read();
				assertEquals(step[1], reply.command);
				if(reply.command == 0x06) {
					// the file's packet size and packet count, after the 24 bytes of the command's head
					assertEquals(packetSize, MmsClient.littleInt(reply.data, 24 + 52));
					assertEquals(total, MmsClient.littleInt(reply.data, 24 + 56));
				}
			}
			MmsClient.Message header = client.read();
			assertEquals(0x0c, header.flag);
			assertArrayEquals(Arrays.copyOf(file, dataStart), header.data);
			// A command whose head arrives in two parts is read whole.
			client.sendSplit(0x33);
			assertEquals(0x21, client.read().command);
			client.play(0.0);
			assertEquals(0x05, client.read().command);

			// Every packet in order, as the file holds it less its padding; a stop half way, then a
			// resume from the pause.
			int next = receive(client, file, dataStart, packetSize, 0, 80);
			assertTrue(next >= 80 && next < total, "stopped at " + next);
			int playerTime = d.movie().getTime();
			assertTrue(playerTime > 0, "the player started");
			Thread.sleep(200);
			assertEquals(playerTime, d.movie().getTime(), "the player stopped");
			client.play(MmsClient.PAUSE);
			assertEquals(0x05, client.read().command);
			assertEquals(total, receive(client, file, dataStart, packetSize, next, -1));

			// One answer for each 0x33 at the end of the stream.
			client.send(0x33);
			assertEquals(0x21, client.read().command);
			assertTrue(client.silentFor(500));

			// A seek resumes after the first packet that starts past the seek point, and moves the
			// player there.
			client.play(8.0);
			assertEquals(0x05, client.read().command);
			int resumed = (int)client.read().packetNumber;
			assertTrue(d.movie().getTime() >= 8 * 600 && d.movie().getTime() < 9 * 600, "player at " + d.movie().getTime());
			assertTrue(firstPresentationTime(asf, resumed - 1) > 8000);
			assertTrue(firstPresentationTime(asf, resumed - 2) <= 8000);
			assertEquals(total, receive(client, file, dataStart, packetSize, resumed + 1, -1));

			// A seek past the last packet resumes with the last packet.
			client.play(20.0);
			assertEquals(0x05, client.read().command);
			assertEquals(total, receive(client, file, dataStart, packetSize, total - 1, -1));
		}
	}

	/** Reads packets from the given number up to the end command 0x1E; sends 0x09 at stopAt. */
	private static int receive(MmsClient client, byte[] file, int dataStart, int packetSize, int next, int stopAt) throws Exception {
		MmsClient.Message m;
		while((m = client.read()).command != 0x1e) {
			assertEquals(next, m.packetNumber);
			assertEquals(MmsClient.PACKET_ID, m.packetId);
			byte[] packet = Arrays.copyOfRange(file, dataStart + next * packetSize, dataStart + (next + 1) * packetSize);
			assertArrayEquals(Arrays.copyOf(packet, m.data.length), m.data);
			assertArrayEquals(new byte[packetSize - m.data.length], Arrays.copyOfRange(packet, m.data.length, packetSize));
			if(++next == stopAt) client.send(0x09);
		}
		return next;
	}

	private static long firstPresentationTime(AsfFile asf, int packet) {
		asf.prepareData();
		asf.seekPacket(packet);
		asf.readNextPacketRA();
		return asf.getMediaPacket().getFirstPresentationTime();
	}
}
