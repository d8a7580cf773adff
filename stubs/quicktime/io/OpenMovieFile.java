// Stand-in for QuickTime for Java, which cannot be had here: a movie file opened for reading.
package quicktime.io;

import java.io.IOException;
import java.io.RandomAccessFile;

import quicktime.QTException;

public class OpenMovieFile {
	private RandomAccessFile file;

	private OpenMovieFile(RandomAccessFile file) {
		this.file = file;
	}

	public static OpenMovieFile asRead(QTFile qtFile) throws QTException {
		try {
			return new OpenMovieFile(new RandomAccessFile(qtFile, "r"));
		}
		catch(IOException e) {
			throw new QTException("cannot open " + qtFile + " : " + e.getMessage());
		}
	}

	public void close() throws QTException {
		try {
			if(file != null) file.close();
			file = null;
		}
		catch(IOException e) {
			throw new QTException(e.getMessage());
		}
	}
}
