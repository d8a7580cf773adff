/*
 * Loads a tiny MP3 into the player and reads the QuickTime Movie's private volume field by
 * reflection to check the slider: 80 gives 0.8 and 35 gives 0.35. It then presses the + and -
 * buttons to check how far each moves the movie's time.
 */
package cyvator;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import javax.swing.JButton;
import javax.swing.JSlider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import quicktime.std.movies.Movie;

class AudioControlsTest {
	@TempDir
	File dir;

	@Test
	void sliderSetsTheVolumeAndPlusMinusMoveThePlayer() throws Exception {
		AppDriver d = new AppDriver();
		MP3Player player = d.gui("mp3Player");
		JSlider slider = d.slider();
		// The slider is set before the file loads, so the new movie must take its volume from the
		// slider's value.
		slider.setValue(80);
		File mp3 = new File(dir, "sound.mp3");
		Files.write(mp3.toPath(), new byte[] {(byte)0xff, (byte)0xfb, 0x50, (byte)0xc4});
		d.app.setMP3File(mp3);
		Movie movie = d.movie();
		assertEquals(0.8F, volume(movie), 1e-6);

		slider.setValue(35);
		assertEquals(0.35F, volume(movie), 1e-6);

		// From time 0, + moves to 30 and - then back to 5, so the steps are 30 forward and 25
		// back.
		button(player, "+").doClick();
		assertEquals(30, movie.getTime());
		button(player, "-").doClick();
		assertEquals(5, movie.getTime());
	}

	private static float volume(Movie movie) throws ReflectiveOperationException {
		Field volume = Movie.class.getDeclaredField("volume");
		volume.setAccessible(true);
		return volume.getFloat(movie);
	}

	private static JButton button(MP3Player player, String text) {
		for(Component c : player.getComponents()) {
			if(c instanceof JButton && text.equals(((JButton)c).getText())) return (JButton)c;
		}
		throw new AssertionError("no button " + text);
	}
}
