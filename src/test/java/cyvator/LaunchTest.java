package cyvator;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.util.prefs.Preferences;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JSlider;

import org.junit.jupiter.api.Test;

class LaunchTest {
	@Test
	void windowOpensInItsInitialStateWhereTheLastRunLeftIt() throws Exception {
		Preferences prefs = Preferences.userNodeForPackage(CyvaTor.class);
		prefs.clear();
		prefs.flush();

		AppDriver first = new AppDriver();
		assertTrue(first.gui.isShowing());
		assertEquals("---", first.<JLabel>gui("videoCodec").getText());
		assertEquals("---", first.<JLabel>gui("audioCodec").getText());
		assertFalse(first.<JButton>gui("createAsfButton").isEnabled());
		assertFalse(first.<JButton>gui("stopButton").isEnabled());
		assertFalse(first.<javax.swing.JMenuItem>gui("convertToAsf").isEnabled());
		MP3Player player = first.gui("mp3Player");
		assertEquals("-", ((JButton)player.getComponent(1)).getText());
		assertEquals("+", ((JButton)player.getComponent(2)).getText());
		assertEquals(0, first.gui.getX());
		assertEquals(0, first.gui.getY());
		assertEquals(80, sliderOf(player).getValue());

		prefs.putInt("posX", 40);
		prefs.putInt("posY", 30);
		prefs.putInt("vol", 55);
		prefs.flush();
		AppDriver second = new AppDriver();
		assertEquals(40, second.gui.getX());
		assertEquals(30, second.gui.getY());
		assertEquals(55, sliderOf(second.gui("mp3Player")).getValue());
	}

	static JSlider sliderOf(MP3Player player) {
		for(Component c : player.getComponents()) {
			if(c instanceof JSlider) return (JSlider)c;
		}
		throw new AssertionError("no volume slider");
	}
}
