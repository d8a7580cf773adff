/*
 * Swing panel that plays an MP3 through QuickTime for Java and acts as the MediaPlayer the MMS
 * server drives to start, stop and seek. The constructor opens a QuickTime session, setMP3File
 * loads a movie into it, and the volume slider and two nudge buttons act on that movie. Most
 * control calls do nothing while no movie is loaded, and QuickTime failures while opening, loading
 * or disposing end the process.
 */
package cyvator;

import asf.MediaPlayer;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import quicktime.QTException;
import quicktime.QTSession;
import quicktime.io.OpenMovieFile;
import quicktime.io.QTFile;
import quicktime.std.clocks.TimeRecord;
import quicktime.std.movies.Movie;

class MP3Player extends JPanel implements MediaPlayer,ActionListener, ChangeListener {
	private Movie movie;
	private OpenMovieFile openFile;
	
	private JSlider volumeSlider;

	public MP3Player() {
		
		add(new JLabel("adjust audio"));
		JButton decreButton = new JButton("-");
		decreButton.setActionCommand("decre");
		decreButton.addActionListener(this);
		add(decreButton);
		JButton increButton = new JButton("+");
		increButton.setActionCommand("incre");
		increButton.addActionListener(this);
		add(increButton);
		
		add(new JLabel("             "));//spacer
		add(new JLabel("Volume"));
		volumeSlider = new JSlider();
		volumeSlider.addChangeListener(this);
		add(volumeSlider);
		volumeSlider.setMinimum(0);
		volumeSlider.setMaximum(100);
		// The listener is already attached, but with no movie loaded yet this value change does
		// nothing audible.
		volumeSlider.setValue(80);
	
		try{
			QTSession.open();
		}
		catch(QTException e) {
			e.printStackTrace();
			QTSession.close();
			System.exit(-1);
		}
	}
	
	void setMP3File(File mp3File) {
		try {
			openFile = OpenMovieFile.asRead(new QTFile(mp3File));
			movie = Movie.fromFile(openFile);
		}
		catch(QTException e) {
			e.printStackTrace();
			QTSession.close();
			System.exit(-1);
		}
		// Applies the slider's current level to the newly loaded movie.
		setVolume();
	}
	
	void disposeMovie() {
		try {
			if(openFile != null) {
				// The open file is closed before the movie is released; both are nulled so a
				// second call does nothing.
				openFile.close();
				openFile = null;
			}
			if(movie != null) {
				movie.disposeQTObject();
				movie =null;
			}
		}
		catch(QTException e) {
			e.printStackTrace();
			QTSession.close();
			System.exit(-1);
		}

	}
	
	public void start() {
		try {
			if(movie != null)	movie.start();
		}
		catch(QTException e) {
			e.printStackTrace();
		}
	}

	public void stop() {
		try {
			if(movie != null)	movie.stop();
		}
		catch(QTException e) {
			e.printStackTrace();
		}
		
	}

	public void start(double time) {
		try {
			if(movie != null) {
				final int scale = movie.getTimeScale();
				// Seconds become time-scale units: 2.5 s at a scale of 600 gives 1500.
				movie.setTime(new TimeRecord(scale, (long)(time * scale)));
				movie.start();
			}
		}
		catch(QTException e) {
			e.printStackTrace();
		}
	}

	public void setTime(double time) {
		try {
			if(movie != null) {
				final int scale = movie.getTimeScale();
				movie.setTime(new TimeRecord(scale, (long)(time * scale)));
			}
		}
		catch(QTException e) {
			e.printStackTrace();
		}
		
	}

	public double getTime() {
		double v = 0.0;
		try {
			// Unlike the other methods, this one does not check movie for null.
			v = (double)movie.getTime() / movie.getTimeScale();
		}
		catch(QTException e) {
			e.printStackTrace();
		}
		return v;
	}

	public void adjustTime(int val) {
		try {
			// Steps are in time-scale units, not seconds, so the buttons move the time by +30 or
			// -25 units.
			if(movie != null)	movie.setTimeValue(movie.getTime() + val);
		}
		catch(QTException e) {
			e.printStackTrace();
		}
	}

	public void actionPerformed(ActionEvent e) {
		if(e.getActionCommand() == "incre") {
			adjustTime(30);
		}
		else if(e.getActionCommand() == "decre") {
			adjustTime(-25);
		}
	}

	public void stateChanged(ChangeEvent e) {
		setVolume();
	}
	
	public void setVolume() {
		float volume;
		try {
			// Maps the slider's 0 to 100 onto 0.0 to 1.0, so 80 gives 0.8.
			volume = volumeSlider.getValue()/100.0F;
			if(movie != null)	movie.setVolume(volume);
		}
		catch(QTException e) {
			e.printStackTrace();
		}
	}
	
	public int getVolumeSliderValue() {
		return volumeSlider.getValue();
	}
	
	public void setVolumeSliderValue(int val) {
		// Changing the value fires stateChanged, which passes the new level to any loaded movie.
		volumeSlider.setValue(val);
		
	}
}
