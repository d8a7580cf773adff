package avi;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AviReadingTest {
	@TempDir
	File dir;

	@Test
	void aListBeforeMoviIsPartOfTheHeaderSoTheIndexIsFound() throws Exception {
		AviFile avi = new AviFile(SampleAvi.write(new File(dir, "clip.avi"), "WMV3", 0x55, 50, "Tdat").file);
		int keyFrames = 0;
		while(avi.hasNextChunk()) {
			// frame 0 is a 00db chunk, frame 25 a 00dc chunk that idx1 marks as a key frame
			if(avi.nextChunkType() == AviData.VIDEO_KEYFRAME) keyFrames++;
			avi.skipChunkData();
		}
		assertEquals(2, keyFrames);
	}
}
