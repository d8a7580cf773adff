/*
 * Builds the whole AVI in memory from nested RIFF chunks, innermost first, then writes it to the
 * file in one call. write fills movi and idx1 side by side, chunk by chunk, so each index entry's
 * offset matches where its chunk lands, then builds hdrl from the counts gathered and wraps all of
 * it in a RIFF AVI form. The audio chunks' bytes are kept and returned alongside the file.
 */
package avi;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Writes small RIFF AVIs for the tests: hdrl with avih and a video and an audio strl, a movi list
 * of 00db/00dc video and 01wb audio chunks with odd sizes, one empty frame, and idx1 with key flags.
 * 25 frames per second; an audio chunk precedes every fifth frame.
 */
public class SampleAvi {
	/**
	 * 40000 microseconds per frame gives 25 frames per second, matching the video strh rate of 25
	 * over scale 1.
	 */
	private static final int MICROSEC_PER_FRAME = 40000;
	/**
	 * Serves both as the audio strh rate over scale 1 and as the wave format's average bytes per
	 * second.
	 */
	private static final int AUDIO_BYTES_PER_SEC = 2000;

	public final File file;
	/** The audio chunks' data in file order. */
	public final byte[] audio;

	private SampleAvi(File file, byte[] audio) {
		this.file = file;
		this.audio = audio;
	}

	public static SampleAvi write(File file, String videoFourCC, int audioTag, int frames) throws IOException {
		return write(file, videoFourCC, audioTag, frames, null);
	}

	/** As above, with a LIST of the given type, holding 8 zero bytes, between hdrl and movi. */
	public static SampleAvi write(File file, String videoFourCC, int audioTag, int frames, String listBeforeMovi) throws IOException {
		ByteArrayOutputStream movi = new ByteArrayOutputStream();
		ByteArrayOutputStream idx1 = new ByteArrayOutputStream();
		ByteArrayOutputStream audio = new ByteArrayOutputStream();
		movi.write(ascii("movi"));
		// Frames 0, 5, 10 and so on get a 401-byte audio chunk just before them, each flagged 0x10
		// in idx1.
		for(int i = 0; i < frames; i++) {
			if(i % 5 == 0) {
				byte[] data = data(401, 7 * i);
				audio.write(data);
				chunk(movi, idx1, "01wb", 0x10, data);
			}
			// Only frame 0 uses 00db; frames 0, 25, 50 and so on get the 0x10 key flag in idx1
			// whatever their chunk id.
			chunk(movi, idx1, i == 0 ? "00db" : "00dc", (i % 25 == 0) ? 0x10 : 0, data(frameSize(i), i));
		}
		ByteArrayOutputStream avih = new ByteArrayOutputStream();
		// avih fields: microseconds per frame, max bytes per second, padding granularity, flags
		// 0x10, total frames, initial frames, 2 streams, suggested buffer, 320 by 240, then four
		// reserved ints.
		ints(avih, MICROSEC_PER_FRAME, 100000, 0, 0x10, frames, 0, 2, 0, 320, 240, 0, 0, 0, 0);
		ByteArrayOutputStream hdrl = new ByteArrayOutputStream();
		hdrl.write(ascii("hdrl"));
		riff(hdrl, "avih", avih.toByteArray());
		hdrl.write(list("strl", strh("vids", videoFourCC, 1, 25, frames), riffBytes("strf", bitmapInfoHeader(videoFourCC))));
		// The audio stream's length is its total byte count, which is known only after the movi
		// loop.
		hdrl.write(list("strl", strh("auds", "\0\0\0\0", 1, AUDIO_BYTES_PER_SEC, audio.size()), riffBytes("strf", waveFormat(audioTag))));

		ByteArrayOutputStream body = new ByteArrayOutputStream();
		body.write(ascii("AVI "));
		riff(body, "LIST", hdrl.toByteArray());
		// The extra LIST sits between hdrl and movi, so a reader must skip it to find movi and
		// idx1.
		if(listBeforeMovi != null) body.write(list(listBeforeMovi, new byte[8]));
		riff(body, "LIST", movi.toByteArray());
		riff(body, "idx1", idx1.toByteArray());
		try(FileOutputStream out = new FileOutputStream(file)) {
			out.write(riffBytes("RIFF", body.toByteArray()));
		}
		return new SampleAvi(file, audio.toByteArray());
	}

	/** Bytes of video frame i: a large first key frame, an empty frame 30, odd sizes elsewhere. */
	public static int frameSize(int i) {
		// The | 1 forces odd sizes, so each such chunk needs a pad byte; for example frame 1 is
		// 1201 + 37 = 1238, then 1239, while frame 30 stays 0 and is written as an empty chunk.
		return (i == 0) ? 9001 : (i == 30) ? 0 : (1201 + (i * 37) % 800) | 1;
	}

	/**
	 * The index offset is movi.size() before the chunk is written, counted from the 'movi' type
	 * that opens the buffer, and the size is the unpadded data length.
	 */
	private static void chunk(ByteArrayOutputStream movi, ByteArrayOutputStream idx1, String id, int flags, byte[] data) throws IOException {
		idx1.write(ascii(id));
		ints(idx1, flags, movi.size(), data.length);
		riff(movi, id, data);
	}

	/**
	 * After type and handler come twelve ints: flags, priority and language, initial frames,
	 * scale, rate, start, length, suggested buffer, quality -1, sample size and an all-zero frame
	 * rectangle.
	 */
	private static byte[] strh(String type, String handler, int scale, int rate, int length) throws IOException {
		ByteArrayOutputStream strh = new ByteArrayOutputStream();
		strh.write(ascii(type));
		strh.write(ascii(handler));
		ints(strh, 0, 0, 0, scale, rate, 0, length, 0, -1, 0, 0, 0);
		return riffBytes("strh", strh.toByteArray());
	}

	/**
	 * biSize 44 counts the 40-byte header plus the 4 extra bytes appended at its end; the image
	 * size is 320 x 240 x 3 = 230400.
	 */
	private static byte[] bitmapInfoHeader(String fourCC) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		ints(b, 44, 320, 240);
		shorts(b, 1, 24);
		b.write(ascii(fourCC));
		ints(b, 320 * 240 * 3, 0, 0, 0, 0);
		b.write(new byte[] {0x4f, (byte)0xf1, 0x08, 0x01});
		return b.toByteArray();
	}

	/**
	 * cbSize 12 matches the bytes that follow it: one short, one int and three shorts.
	 */
	private static byte[] waveFormat(int tag) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		shorts(b, tag, 2);
		ints(b, 44100, AUDIO_BYTES_PER_SEC);
		shorts(b, 1, 0, 12, 1);
		ints(b, 2);
		shorts(b, 418, 1, 1393);
		return b.toByteArray();
	}

	private static byte[] list(String type, byte[]... parts) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		b.write(ascii(type));
		for(byte[] part : parts) b.write(part);
		return riffBytes("LIST", b.toByteArray());
	}

	private static byte[] riffBytes(String id, byte[] data) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		riff(b, id, data);
		return b.toByteArray();
	}

	/**
	 * Writes the id, the unpadded size in little-endian order and the data, then a zero byte when
	 * the size is odd, so the next chunk starts on an even offset.
	 */
	private static void riff(ByteArrayOutputStream out, String id, byte[] data) throws IOException {
		out.write(ascii(id));
		ints(out, data.length);
		out.write(data);
		if(data.length % 2 != 0) out.write(0);
	}

	/**
	 * Bytes follow seed * 31 + i * 7 truncated to a byte, so chunks with different seeds differ in
	 * content.
	 */
	private static byte[] data(int size, int seed) {
		byte[] b = new byte[size];
		for(int i = 0; i < size; i++) b[i] = (byte)(seed * 31 + i * 7);
		return b;
	}

	/**
	 * ISO-8859-1 maps each char to one byte, so "\0\0\0\0" yields four zero bytes.
	 */
	private static byte[] ascii(String s) {
		return s.getBytes(StandardCharsets.ISO_8859_1);
	}

	/**
	 * Writes each value low byte first; ByteArrayOutputStream.write keeps only the low 8 bits of
	 * each shifted value.
	 */
	private static void ints(ByteArrayOutputStream out, int... values) {
		for(int v : values) {
			for(int i = 0; i < 4; i++) out.write(v >> (8 * i));
		}
	}

	private static void shorts(ByteArrayOutputStream out, int... values) {
		for(int v : values) {
			out.write(v);
			out.write(v >> 8);
		}
	}
}
