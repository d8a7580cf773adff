// Stand-in for QuickTime for Java, which cannot be had here. It plays no sound: it keeps the
// movie's position in its time scale, moving on with the clock while started, and its volume.
package quicktime.std.movies;

import quicktime.QTException;
import quicktime.io.OpenMovieFile;
import quicktime.std.clocks.TimeRecord;

public class Movie {
	private static final int TIME_SCALE = 600;

	private long timeValue;
	private long startedAt = -1;
	private float volume = 1.0F;

	public static Movie fromFile(OpenMovieFile file) throws QTException {
		return new Movie();
	}

	public void start() throws QTException {
		if(startedAt < 0) startedAt = System.currentTimeMillis();
	}

	public void stop() throws QTException {
		timeValue = currentTime();
		startedAt = -1;
	}

	public int getTimeScale() throws QTException {
		return TIME_SCALE;
	}

	public int getTime() throws QTException {
		return (int)currentTime();
	}

	public void setTimeValue(int value) throws QTException {
		timeValue = Math.max(0, value);
		if(startedAt >= 0) startedAt = System.currentTimeMillis();
	}

	public void setTime(TimeRecord time) throws QTException {
		setTimeValue((int)(time.getValue() * TIME_SCALE / time.getScale()));
	}

	public void setVolume(float volume) throws QTException {
		this.volume = volume;
	}

	public void disposeQTObject() throws QTException {
		stop();
	}

	private long currentTime() {
		if(startedAt < 0) return timeValue;
		return timeValue + (System.currentTimeMillis() - startedAt) * TIME_SCALE / 1000;
	}
}
