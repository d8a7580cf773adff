package cyvator;

import java.awt.Component;
import java.awt.Frame;
import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JProgressBar;
import javax.swing.JSlider;
import javax.swing.SwingUtilities;

import avi.SampleAvi;

/** Starts the program as its main does and reaches into its window for the tests. */
public class AppDriver {
	final CyvaTor app;
	final CyvaTorGUI gui;

	AppDriver() {
		List<Frame> before = Arrays.asList(Frame.getFrames());
		CyvaTor.main(new String[0]);
		CyvaTorGUI created = null;
		for(Frame frame : Frame.getFrames()) {
			if(frame instanceof CyvaTorGUI && !before.contains(frame)) created = (CyvaTorGUI)frame;
		}
		gui = created;
		app = field(gui, "controll");
	}

	/** Opens the AVI in a new window and converts it there; gives back the ASF written. */
	public static File convertInNewWindow(File avi) {
		return new AppDriver().convert(avi);
	}

	/** Opens the AVI, converts it through File > Convert video into Asf and gives back the new ASF. */
	File convert(File avi) {
		List<File> before = Arrays.asList(avi.getParentFile().listFiles());
		app.openAVI(avi);
		this.<JMenuItem>gui("convertToAsf").doClick();
		JProgressBar bar = gui("asfCreationBar");
		waitFor(bar::isStringPainted, "the conversion to complete");
		for(File f : avi.getParentFile().listFiles()) {
			if(f.getName().endsWith(".asf") && !before.contains(f)) return f;
		}
		throw new AssertionError("no new ASF beside " + avi);
	}

	/** Points user.home at home, opens a WMV3 + MP3 AVI of that many frames there and presses Start. */
	static AppDriver serving(File home, int frames) throws Exception {
		System.setProperty("user.home", home.getPath());
		AppDriver d = new AppDriver();
		d.app.openAVI(SampleAvi.write(new File(home, "clip.avi"), "WMV3", 0x55, frames).file);
		d.pressStart();
		return d;
	}

	/** Presses Start as a user would and waits until the server listens on port 1755. */
	void pressStart() throws Exception {
		SwingUtilities.invokeAndWait(() -> this.<JButton>gui("createAsfButton").doClick());
		waitFor(() -> "Server started".equals(this.<JLabel>gui("messageLabel").getText()), "the server to start");
	}

	/** The stand-in QuickTime movie that the player has loaded, or null. */
	quicktime.std.movies.Movie movie() {
		return field(gui("mp3Player"), "movie");
	}

	/** The player's volume slider. */
	JSlider slider() {
		for(Component c : this.<MP3Player>gui("mp3Player").getComponents()) {
			if(c instanceof JSlider) return (JSlider)c;
		}
		throw new AssertionError("no volume slider");
	}

	/** True while a thread runs the MMS server's session. */
	static boolean serverRunning() {
		for(StackTraceElement[] trace : Thread.getAllStackTraces().values()) {
			for(StackTraceElement e : trace) {
				if(e.getClassName().equals("asf.MMSServer") && e.getMethodName().equals("run")) return true;
			}
		}
		return false;
	}

	@SuppressWarnings("unchecked")
	public static <T> T field(Object owner, String name) {
		try {
			Field f = owner.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return (T)f.get(owner);
		}
		catch(ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	<T> T gui(String name) {
		return field(gui, name);
	}

	static void waitFor(BooleanSupplier condition, String what) {
		long end = System.currentTimeMillis() + 20000;
		while(!condition.getAsBoolean()) {
			if(System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
			try {
				Thread.sleep(20);
			}
			catch(InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
