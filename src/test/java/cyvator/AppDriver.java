package cyvator;

import java.awt.Frame;
import java.io.File;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.swing.JProgressBar;

/** Starts the program as its main does and reaches into its window for the tests. */
public class AppDriver {
	final CyvaTor app;
	final CyvaTorGUI gui;

	AppDriver() {
		java.util.List<Frame> before = java.util.Arrays.asList(Frame.getFrames());
		CyvaTor.main(new String[0]);
		CyvaTorGUI created = null;
		for(Frame frame : Frame.getFrames()) {
			if(frame instanceof CyvaTorGUI && !before.contains(frame)) created = (CyvaTorGUI)frame;
		}
		gui = created;
		app = field(gui, "controll");
	}

	/** Converts the AVI into <name>.asf beside it through File > Convert video into Asf. */
	public static File convert(File avi) {
		AppDriver driver = new AppDriver();
		File[] before = avi.getParentFile().listFiles();
		driver.app.openAVI(avi);
		driver.<javax.swing.JMenuItem>field(driver.gui, "convertToAsf").doClick();
		JProgressBar bar = driver.field(driver.gui, "asfCreationBar");
		waitFor(bar::isStringPainted, "the conversion to complete");
		for(File f : avi.getParentFile().listFiles()) {
			if(f.getName().endsWith(".asf") && !java.util.Arrays.asList(before).contains(f)) return f;
		}
		throw new AssertionError("no new ASF beside " + avi);
	}

	@SuppressWarnings("unchecked")
	static <T> T field(Object owner, String name) {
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
