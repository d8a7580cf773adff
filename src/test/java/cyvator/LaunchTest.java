package cyvator;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Point;
import java.util.prefs.Preferences;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class LaunchTest {
	@Test
	void windowOpensInItsInitialStateWhereTheLastRunLeftIt() throws Exception {
		Preferences prefs = Preferences.userNodeForPackage(CyvaTor.class);
		prefs.putInt("posX", 40);
		prefs.putInt("posY", 30);
		prefs.putInt("vol", 55);
		prefs.flush();

		AppDriver saved = new AppDriver();
		assertTrue(saved.gui.isShowing());
		assertEquals("---", saved.<JLabel>gui("videoCodec").getText());
		assertEquals("---", saved.<JLabel>gui("audioCodec").getText());
		assertFalse(saved.<JButton>gui("createAsfButton").isEnabled());
		assertFalse(saved.<JButton>gui("stopButton").isEnabled());
		assertFalse(saved.<JMenuItem>gui("convertToAsf").isEnabled());
		MP3Player player = saved.gui("mp3Player");
		assertEquals("-", ((JButton)player.getComponent(1)).getText());
		assertEquals("+", ((JButton)player.getComponent(2)).getText());
		assertEquals(55, saved.slider().getValue());
		// With no window manager, as under Xvfb, AWT may still apply a stale configure event from
		// before the window was shown and put it back at 0,0; once it shows, a move holds.
		SwingUtilities.invokeAndWait(saved.app::loadPrefs);
		AppDriver.waitFor(() -> saved.gui.getLocationOnScreen().equals(new Point(40, 30)), "the saved position");

		saved.gui.dispose();
		prefs.clear();
		prefs.flush();
		AppDriver firstRun = new AppDriver();
		assertEquals(new Point(0, 0), firstRun.gui.getLocationOnScreen());
		assertEquals(80, firstRun.slider().getValue());
	}
}
