// Stand-in for QuickTime for Java, which cannot be had here: a file QuickTime can open.
package quicktime.io;

import java.io.File;

public class QTFile extends File {
	public QTFile(File file) {
		super(file.getPath());
	}
}
