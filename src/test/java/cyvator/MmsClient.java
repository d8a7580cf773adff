package cyvator;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.concurrent.locks.LockSupport;

/** The test's side of an MMS session over TCP on 127.0.0.1:1755, playing a media player's part. */
class MmsClient implements AutoCloseable {
	static final int PACKET_ID = 5;
	static final double PAUSE = Double.MAX_VALUE;

	/** A command or a data block (command -1) sent by the server. */
	static class Message {
		int command = -1;
		/** A command's bytes after its first 16, or a data block's bytes after its 8-byte pre-header. */
		byte[] data;
		long packetNumber;
		int packetId;
		int flag;
	}

	private final Socket socket;
	private final DataInputStream in;
	private final OutputStream out;
	private int sequence;

	MmsClient() throws IOException {
		socket = new Socket("127.0.0.1", 1755);
		socket.setSoTimeout(10000);
		in = new DataInputStream(socket.getInputStream());
		out = socket.getOutputStream();
	}

	void send(int command) throws IOException {
		send(command, 0, 88);
	}

	/** Sends the command in two writes, the first ending inside its 16-byte head. */
	void sendSplit(int command) throws IOException {
		send(command, 0, 8);
	}

	/** The handshake and 0x07 from the start, reading the replies and the header unchecked. */
	void startStream() throws IOException {
		for(int command : new int[] {0x01, 0x18, 0x02, 0x05, 0x15}) {
			send(command);
			read();
		}
		read();
		play(0.0);
		read();
	}

	/** 0x07: start playing from the point in seconds, or resume with PAUSE. */
	void play(double seekPoint) throws IOException {
		send(7, Double.doubleToLongBits(seekPoint), 88);
	}

	private void send(int command, long seekBits, int firstWrite) throws IOException {
		byte[] b = new byte[88];
		little(b, 0, 1);
		little(b, 4, 0xb00bface);
		little(b, 8, b.length - 16);
		b[12] = 'M'; b[13] = 'M'; b[14] = 'S'; b[15] = ' ';
		little(b, 16, b.length / 8 - 2);
		little(b, 20, sequence++);
		little(b, 32, b.length / 8 - 4);
		b[36] = (byte)command;
		b[38] = 3;
		little(b, 48, (int)seekBits);
		little(b, 52, (int)(seekBits >>> 32));
		b[56] = PACKET_ID;
		b[68] = PACKET_ID;
		b[80] = PACKET_ID;
		out.write(b, 0, firstWrite);
		out.flush();
		if(firstWrite < b.length) {
			LockSupport.parkNanos(200_000_000L);
			out.write(b, firstWrite, b.length - firstWrite);
			out.flush();
		}
	}

	Message read() throws IOException {
		byte[] head = new byte[8];
		in.readFully(head);
		Message m = new Message();
		if(littleInt(head, 4) == 0xb00bface) {
			byte[] rest = new byte[8];
			in.readFully(rest);
			m.data = new byte[littleInt(rest, 0)];
			in.readFully(m.data);
			m.command = (m.data[20] & 0xff) + ((m.data[21] & 0xff) << 8);
			return m;
		}
		m.packetNumber = littleInt(head, 0) & 0xffffffffL;
		m.packetId = head[4] & 0xff;
		m.flag = head[5] & 0xff;
		m.data = new byte[(head[6] & 0xff) + ((head[7] & 0xff) << 8) - 8];
		in.readFully(m.data);
		return m;
	}

	/** True when the server closes the connection before timeoutMillis. */
	boolean closedWithin(int timeoutMillis) throws IOException {
		socket.setSoTimeout(timeoutMillis);
		try {
			while(true) read();
		}
		catch(java.io.EOFException | java.net.SocketException e) {
			return true;
		}
		catch(java.net.SocketTimeoutException e) {
			return false;
		}
	}

	/** True when nothing at all arrives within timeoutMillis. */
	boolean silentFor(int timeoutMillis) throws IOException {
		socket.setSoTimeout(timeoutMillis);
		try {
			in.readByte();
			return false;
		}
		catch(java.net.SocketTimeoutException e) {
			return true;
		}
		finally {
			socket.setSoTimeout(10000);
		}
	}

	public void close() throws IOException {
		socket.close();
	}

	private static void little(byte[] b, int at, int v) {
		for(int i = 0; i < 4; i++) b[at + i] = (byte)(v >> (8 * i));
	}

	static int littleInt(byte[] b, int at) {
		return (b[at] & 0xff) + ((b[at + 1] & 0xff) << 8) + ((b[at + 2] & 0xff) << 16) + ((b[at + 3] & 0xff) << 24);
	}
}
