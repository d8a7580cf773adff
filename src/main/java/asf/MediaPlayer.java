/*
 * Playback control: start or stop, optionally from a seconds offset, and read, set or adjust time.
 */
package asf;

public interface MediaPlayer {
    public void start();

    public void stop();

    public void start(double startTimeInSecond);

    public void setTime(double startTimeInSecond);

    public double getTime();

    public void adjustTime(int timeScaleUnits);
}
