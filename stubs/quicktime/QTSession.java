// Stand-in for QuickTime for Java, which cannot be had here: the session holds no native player
// here, so opening and closing it has nothing to do.
package quicktime;

public class QTSession {
	public static void open() throws QTException {
	}

	public static void close() {
	}
}
