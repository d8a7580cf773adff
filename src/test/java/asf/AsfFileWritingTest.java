/*
 * Checks that adding a stream whose number is already taken gives it a free one: streams numbered
 * 1, 2 and 1 again leave the third renumbered to 3.
 */
package asf;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class AsfFileWritingTest {
	@Test
	void aClashingStreamNumberIsReplacedByAFreeOne() {
		AsfFile asf = new AsfFile();
		AsfStream[] streams = {stream(1), stream(2), stream(1)};
		for(AsfStream s : streams) asf.addAsfStream(s);
		assertEquals(3, streams[2].getStreamNumber());
	}

	private static AsfStream stream(int number) {
		AsfStream s = new AsfStream(AsfStream.ASF_VIDEO);
		s.setStreamNumber(number);
		s.setCodec("WMV3");
		return s;
	}
}
