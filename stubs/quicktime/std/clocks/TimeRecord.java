// Stand-in for QuickTime for Java, which cannot be had here: a time value in a time scale.
package quicktime.std.clocks;

public class TimeRecord {
	private int scale;
	private long value;

	public TimeRecord(int scale, long value) {
		this.scale = scale;
		this.value = value;
	}

	public int getScale() {
		return scale;
	}

	public long getValue() {
		return value;
	}
}
