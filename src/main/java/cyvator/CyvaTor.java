/*
 * Entry point and controller: it builds the player panel and GUI, restores the saved window
 * position and volume, and starts an MMS server on port 1755 that plays through the MP3 player and
 * calls back here. Opening an AVI tears down any earlier session and allows conversion only for
 * WMV3 video. A conversion runs on its own thread and writes either an ASF next to the AVI or
 * temporary ASF and MP3 files in the home directory. When the temporary pair is done,
 * convertFinished hands both files to the server and player and starts listening; stopServer and
 * doShutdownTask undo these steps.
 */
package cyvator;

import asf.AsfCallback;
import asf.AsfFile;
import asf.MMSServer;

import avi.AviFile;

import java.io.File;
import java.io.IOException;
import java.util.StringTokenizer;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

class CyvaTor implements AsfCallback {
	private MMSServer server;
	private MP3Player mp3Player;
	private CyvaTorGUI gui;

	private boolean sourceFileExist;
	private AviFile aviFile;
	private AsfFile asfFile;
	private File mp3File;

	private Preferences pref;
	private static final String posX = "posX";
	private static final String posY = "posY";
	private static final String vol = "vol";

	public CyvaTor() {
		mp3Player = new MP3Player();
		gui = new CyvaTorGUI(this, mp3Player);
		pref = Preferences.userNodeForPackage(this.getClass());
		// Runs before the window is shown, so the window appears at the saved position.
		loadPrefs();
		gui.setVisible(true);
		server = new MMSServer(1755);
		server.setMediaPlayer(mp3Player);
		server.setCallBack(this);
	}

	public static void main(String[] args) {
		new CyvaTor();
	}

	void openAVI(File aviSourceFile) {
		// Stops the old session and releases the old movie before deleting the files they may
		// still be using.
		server.closeSession();
		mp3Player.disposeMovie();
		deleteTempFiles();
		closeAviFile();

		// avi initial pre-setting
		aviFile = new AviFile(aviSourceFile);
		showCompleteTextAsfProgressBar(false);
		if(aviFile.isValidAviFile()) {
			sourceFileExist = true;
			gui.setToolTipTextToFileLabel(aviSourceFile.getAbsolutePath());
			gui.setTextToVideoCodecLabel(aviFile.getVideoCodec());
			gui.setTextToAudioCodecLabel(aviFile.getAudioCodec());
			gui.setMaximumForAsfCreationBar(aviFile.getVideoFrameCount());
			gui.setValueForAsfCreationBar(0);
			// The button needs WMV3 video with MP3 audio; WMV3 with any other audio enables only
			// the menu entry, and other video codecs enable neither.
			if(aviFile.getVideoCodec().equals("WMV3") && aviFile.getAudioCodec().equals("MP3")) {
				gui.setCreateAsfButtonEnabled(true);
				gui.setCreateAsfMenuEnabled(true);
				gui.setTextToMessageLabel("Ready to Start");
			}
			else if(aviFile.getVideoCodec().equals("WMV3")) {
				gui.setCreateAsfButtonEnabled(false);
				gui.setCreateAsfMenuEnabled(true);
				gui.setTextToMessageLabel("WMV3 with MP3 AVI is only available");
			}
			else {
				gui.setCreateAsfButtonEnabled(false);
				gui.setCreateAsfMenuEnabled(false);
				gui.setTextToMessageLabel("WMV3 with MP3 AVI is only available");
			}
		}
		else  {
			if(!aviFile.isValidAviFile()) {
				gui.showAlert("This is not an AVI File!");
				closeAviFile();
				aviSourceFile = null;
				gui.setTextToFileLabel("");
				gui.setToolTipTextToFileLabel("");
				gui.setTextToVideoCodecLabel("---");
				gui.setTextToAudioCodecLabel("---");
				gui.setCreateAsfButtonEnabled(false);
				gui.setCreateAsfMenuEnabled(false);
			}
		}
	}

	void createAsf() {
		AsfFile asfDestFile = new AsfFile();
		asfDestFile.setNewFile(createNewFileToSameDirectory(aviFile.getFile()));
		// A null MP3 file makes the converter write video only, and convertFinished(false) then
		// just clears the message. The ASF is held only in a local, so deleteTempFiles never
		// removes it.
		Avi2AsfMp3Converter converter = new Avi2AsfMp3Converter(aviFile, asfDestFile, null, this);
		Thread converterThread = new Thread(converter);
		converterThread.start();
		gui.setTextToMessageLabel("");
	}

	void createAsfMP3() {
		asfFile = new AsfFile();
		File asfTempFile = createNewFile(".asf");
		asfFile.setNewFile(asfTempFile);

		mp3File = createNewFile(".mp3");

		Avi2AsfMp3Converter converter = new Avi2AsfMp3Converter(aviFile, asfFile, mp3File, this);
		// Open and create stay disabled until stopServer turns the menus back on.
		gui.setOpenButtonEnabled(false);
		gui.setCreateAsfButtonEnabled(false);
		gui.setOpenMenuEnabled(false);
		gui.setCreateAsfMenuEnabled(false);
		Thread converterThread = new Thread(converter);
		converterThread.start();

		gui.setTextToMessageLabel("Creating temp files now ...");
	}

	/**
	 * Called on the converter's thread when its run ends.
	 */
	void convertFinished(boolean useMP3) {
		if(!useMP3) {
			gui.setTextToMessageLabel("");
			return;
		}
		// Builds a fresh AsfFile from the file just written, and that object is what the server
		// receives.
		asfFile = new AsfFile(asfFile.getNewFile());

		setAsfFile(asfFile);
		setMP3File(mp3File);

		// The server is prepared only once; later conversions only listen again.
		if(!server.isServerStarted()) server.prepareServer();
		server.listenForConnection();
		
		showCompleteTextAsfProgressBar(false);
		setAsfProgressBarValue(0);
		gui.setStopButtonEnabled(true);
		gui.setTextToMessageLabel("Server started");

	}

	void doShutdownTask() {
		server.closeSession();
		mp3Player.disposeMovie();
		closeAviFile();
		deleteTempFiles();

	}

	void deleteTempFiles() {
		File asfTempFile = null;
		// remove temp file
		if(asfFile != null) {
			asfTempFile = asfFile.getFile();
			if(asfTempFile != null && asfTempFile.exists()) {
				asfTempFile.delete();
			}
			if(mp3File!= null && mp3File.exists()) {
				mp3File.delete();
			}
		}
	}

	public void closeAviFile() {
		try {
			if(aviFile != null) {
				aviFile.closeFile();
				aviFile = null;
			}
		}
		catch (IOException e) {
			gui.showAlert(e);
		}
	}
	
	// create a temp file name in the user's home directory that does not exist yet
	private File createNewFile(String extension) {
		// Tries temp.asf, then temp-1.asf, temp-2.asf and so on, and returns the first path that
		// does not exist; the file itself is not created here.
		File temp = null;
		String userhome = System.getProperty("user.home");
		int count = 1;
		String filename = "temp";
		String filepath = userhome+"/"+filename+extension;
		while(true) {
			temp = new File(filepath);
			if(!temp.exists()) {
				break;
			}
			else {
				filepath = userhome+"/"+filename+"-"+count+extension;
				count++;
			}
		}
		return temp;
	}
	
	private File createNewFileToSameDirectory(File aviFile) {
		File newFile = null;
		// The base name ends at the first dot, so movie.part1.avi yields movie.asf, or movie-1.asf
		// if that already exists.
		StringTokenizer st = new StringTokenizer(aviFile.getName(), ".");
		int count = 1;
		String filename = st.nextToken();
		String filepath = aviFile.getParent()+"/"+filename+".asf";
		while(true) {
			newFile = new File(filepath);
			if(!newFile.exists()) {
				break;
			}
			else {
				filepath = aviFile.getParent()+"/"+filename+"-"+count+".asf";
				count++;
			}
		}
		return newFile;
	}

	void setAsfProgressBarValue(int val) {
		gui.setValueForAsfCreationBar(val);
	}

	void showCompleteTextAsfProgressBar(boolean show) {
		gui.showCompleteTextAsfCreationBar(show);
	}
	
	void setCreateAsfButtonEnabled(boolean enable) {
		gui.setCreateAsfButtonEnabled(enable);
	}
	
	void setAsfFile(AsfFile file) {
		server.setAsfFile(file);
	}
	
	void setMP3File(File aFile) {
		mp3Player.setMP3File(aFile);
	}

	public void startServer() {
		server.stopServer(false);
		// The server's run executes on its own thread, so this call returns at once.
		new Thread(server).start();
	}

	void stopServer() {
		server.stopServer(true);
		mp3Player.stop();
		gui.setTextToMessageLabel("Server stopped");
		gui.setOpenButtonEnabled(true);
		gui.setStopButtonEnabled(false);
		gui.setOpenMenuEnabled(true);
		// Only the create menu entry comes back; the create button stays disabled.
		gui.setCreateAsfMenuEnabled(true);
	}

	public void setDataRate(int dataRate) {
	}
	
	public void savePrefs() {
		try {
			pref.putInt(posX, gui.getX());
			pref.putInt(posY, gui.getY());
			pref.putInt(vol, mp3Player.getVolumeSliderValue());
			// A failure of the preference store is swallowed, leaving the earlier stored values.
			pref.flush();
		}
		catch(BackingStoreException e) {
			return;
		}

	}

	public void loadPrefs() {
		// On first run the defaults apply: the top-left corner and volume 80.
		int posXval = pref.getInt(posX, 0);
		int posYval = pref.getInt(posY, 0);
		gui.setLocation(posXval, posYval);
		int volval = pref.getInt(vol, 80);
		mp3Player.setVolumeSliderValue(volval);
	}
}
