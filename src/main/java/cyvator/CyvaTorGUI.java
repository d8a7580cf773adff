/*
 * Builds a Swing window for picking an AVI file, showing its codecs, showing conversion progress
 * and starting or stopping a server, and passes every user command to a CyvaTor controller. The
 * constructor lays the widgets out in rows of a GridBagLayout, embeds the given MP3Player panel
 * below them, adds a File menu and registers a shutdown hook. actionPerformed routes button and
 * menu commands to the controller by their action command strings. Window state (labels, which
 * controls are enabled, the progress bar) changes only through the package-level setters. The
 * Start and Stop buttons and the convert menu item start out disabled, and only those setters can
 * enable them.
 */
package cyvator;

import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

/**
	GUI form of CyvaTor can do following things
		- open AVI
		- convert AVI into Asf
		- create MP3
		- start WMV server
		- play/pause/stop MP3
		- stop WMV server
*/

class CyvaTorGUI  extends JFrame implements ActionListener
{
	/**
	 * Target of every command from actionPerformed; the Shutdown hook also reads it directly to
	 * run the exit tasks.
	 */
	private CyvaTor controll;
	
 	private JLabel fileLabel;
 	private JButton openButton;
 	private JButton createAsfButton;
 	private JButton stopButton;

 	private JMenuItem open;
 	private JMenuItem convertToAsf;


 	private JLabel videoCodec;
 	private JLabel audioCodec;
 	private JProgressBar asfCreationBar;
 	private JLabel messageLabel;

	private Graphics graphics;

	/**
	 * Created once after pack() and reused for each Open command, so the dialog keeps the last
	 * directory the user chose.
	 */
	private FileDialog fd;
	
	private MP3Player mp3Player;

	public CyvaTorGUI(CyvaTor controll , MP3Player mp3Player)
	{
		this.setBounds( 0 , 0 , 680 , 220);
		// Closing the window ends the JVM, which runs the Shutdown hook registered at the end of
		// this constructor.
		this.setDefaultCloseOperation(this.EXIT_ON_CLOSE);
	 	JPanel contentPane = (JPanel)this.getContentPane();

	 	this.controll = controll;
	 	
	 	this.mp3Player = mp3Player;
	 	
		GridBagLayout layout = new GridBagLayout();
		// This one constraints object is reused for every component, and setConstraints stores a
		// copy of it, so any field not reset carries over to later components.
		GridBagConstraints constraints = new GridBagConstraints();
		contentPane.setLayout(layout);

		// - First Row -------------------------------------------------------

		constraints.fill = GridBagConstraints.NONE;
		constraints.gridx = 0;
		constraints.gridy = 0;
		constraints.gridwidth = 1;
		constraints.gridheight = 1;

		JLabel label = new JLabel("Source AVI");
		layout.setConstraints(label, constraints);
		contentPane.add(label);

		// weightx is never set back to 0, so every later component also shares the extra
		// horizontal space.
		constraints.weightx = 1.0;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.gridx = 1;
		constraints.gridy = 0;
		constraints.gridwidth = 6;
		constraints.gridheight = 1;

		fileLabel = new JLabel();
		// A fixed preferred width keeps the label wide while it is still empty, because pack()
		// sizes the window from preferred sizes.
		fileLabel.setPreferredSize(new Dimension( 350 , 22));
		layout.setConstraints(fileLabel, constraints);
		contentPane.add(fileLabel);

		constraints.fill = GridBagConstraints.NONE;
		constraints.gridx = 7;
		constraints.gridy = 0;
		constraints.gridwidth = 1;
		constraints.gridheight = 1;

		openButton = new JButton("Open");
		openButton.setActionCommand("Open");
		openButton.addActionListener(this);
		layout.setConstraints(openButton, constraints);
		contentPane.add(openButton);

		// - Second Row -------------------------------------------------------

		constraints.fill = GridBagConstraints.NONE;
		constraints.gridx = 0;
		constraints.gridy = 1;
		constraints.gridwidth = 1;
		constraints.gridheight = 1;

		JLabel videoCodecLabel = new JLabel("Video codec");
		layout.setConstraints(videoCodecLabel, constraints);
		contentPane.add(videoCodecLabel);

		constraints.gridx = 1;
		constraints.gridy = 1;
		constraints.gridwidth = 1;
		constraints.gridheight = 1;
		// WEST left-aligns the codec text inside its cell; the next row sets the anchor back to
		// CENTER for its caption.
		constraints.anchor = GridBagConstraints.WEST;

		videoCodec = new JLabel("---");
		layout.setConstraints(videoCodec, constraints);
		contentPane.add(videoCodec);

		// - Third Row -------------------------------------------------------

		constraints.gridx = 0;
		constraints.gridy = 2;
		constraints.gridwidth = 1;
		constraints.gridheight = 1;
		constraints.anchor = GridBagConstraints.CENTER;

		JLabel audioCodecLabel = new JLabel("Audio codec");
		layout.setConstraints(audioCodecLabel, constraints);
		contentPane.add(audioCodecLabel);

		constraints.gridx = 1;
		constraints.gridy = 2;
		constraints.gridwidth = 1;
		constraints.gridheight = 1;
		constraints.anchor = GridBagConstraints.WEST;

		audioCodec = new JLabel("---");
		layout.setConstraints(audioCodec, constraints);
		contentPane.add(audioCodec);

		// - Fourth Row -------------------------------------------------------

		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.gridx = 1;
		constraints.gridy = 3;
		constraints.gridwidth = 6;
		constraints.gridheight = 1;
		constraints.anchor = GridBagConstraints.CENTER;

		asfCreationBar = new JProgressBar();
		// This text appears only after showCompleteTextAsfCreationBar(true) turns on string
		// painting.
		asfCreationBar.setString("complete!");
		layout.setConstraints(asfCreationBar, constraints);
		contentPane.add(asfCreationBar);
		// The maximum stays at the default of 100 until setMaximumForAsfCreationBar is called.
		asfCreationBar.setMinimum(0);
		asfCreationBar.setEnabled(true);
		

		constraints.fill = GridBagConstraints.NONE;
		constraints.gridx = 7;
		constraints.gridy = 3;
		constraints.gridwidth = 1;
		constraints.gridheight = 1;
		constraints.anchor = GridBagConstraints.CENTER;
		
		createAsfButton = new JButton("Start");
		createAsfButton.setActionCommand("Start");
		createAsfButton.setToolTipText("convert AVI to Asf, " + 
			" extract MP3, and start server");
		createAsfButton.addActionListener(this);
		layout.setConstraints(createAsfButton, constraints);
		contentPane.add(createAsfButton);
		// Stays disabled until setCreateAsfButtonEnabled(true) is called.
		createAsfButton.setEnabled(false);

		// - Fifth Row --------------------------------------------------------

		constraints.gridx = 1;
		constraints.gridy = 4;
		constraints.gridwidth = 5;
		constraints.gridheight = 1;
		constraints.anchor = GridBagConstraints.CENTER;

		// Fill is still NONE here, so this run of spaces gives the label its starting width before
		// any message is set.
		messageLabel = new JLabel(
				"                                  ");
		layout.setConstraints(messageLabel, constraints);
		contentPane.add(messageLabel);
		
		constraints.fill = GridBagConstraints.NONE;
		constraints.gridx = 7;
		constraints.gridy = 4;
		constraints.gridwidth = 1;
		constraints.gridheight = 1;

		stopButton = new JButton("Stop");
		stopButton.setActionCommand("Stop");
		stopButton.addActionListener(this);
		layout.setConstraints(stopButton, constraints);
		contentPane.add(stopButton);
		stopButton.setEnabled(false);
		
		// - Sixth Row --------------------------------------------------------
		
		constraints.fill = GridBagConstraints.BOTH;
		constraints.gridx = 0;
		constraints.gridy = 5;
		// REMAINDER stretches the player panel to the end of the row, and gridheight 3 together
		// with fill BOTH gives it the whole bottom area.
		constraints.gridwidth = GridBagConstraints.REMAINDER;
		constraints.gridheight = 3;
		layout.setConstraints(mp3Player, constraints);
		contentPane.add(mp3Player);
		//----------------------------------------------------------------------

		JMenuBar mb = new JMenuBar();
	 	JMenu fileMenu = new JMenu("File");
	 	open = new JMenuItem("Open");
	 	open.setActionCommand("Open");
	 	open.addActionListener(this);
	 	fileMenu.add(open);
	 	fileMenu.addSeparator();
	 	convertToAsf = new JMenuItem("Convert video into Asf");
	 	// The command string differs from the menu text; actionPerformed matches on
	 	// "convertVideo".
	 	convertToAsf.setActionCommand("convertVideo");
	 	convertToAsf.addActionListener(this);
	 	fileMenu.add(convertToAsf);
	 	convertToAsf.setEnabled(false);

	 	this.setJMenuBar(mb);
	 	mb.add(fileMenu);

		// pack() resizes the frame to its preferred layout size, replacing the 680x220 size set
		// above.
		this.pack();
		fd = new FileDialog( this , "Choose ASF" , FileDialog.LOAD);
	 	// Adds shutdown task for GUI
	 	Runtime.getRuntime().addShutdownHook(new Shutdown(this));
	}

    public void actionPerformed(ActionEvent e)
	{
		// The == test works because each command string here and in the constructor is the same
		// compile-time literal, so both refer to one interned String.
		if (e.getActionCommand() == "Open")
		{
			// The dialog is modal, so this call blocks until the user picks a file or cancels.
			fd.show();

			// getFile() returns null when the dialog is cancelled, and then nothing changes.
			if (fd.getFile() != null)
			{

				String aviPath = fd.getDirectory() + fd.getFile();

				File avi = new File(aviPath);
				controll.openAVI(avi);
				// The label shows only the file name; the full path can be shown through
				// setToolTipTextToFileLabel.
				fileLabel.setText(avi.getName());
			}
		}
		else if (e.getActionCommand() == "Start")
			controll.createAsfMP3();
		else if (e.getActionCommand() == "Stop")
			controll.stopServer();
		else if (e.getActionCommand() == "convertVideo")
			controll.createAsf();
	}

	//*******************************************************************************
	// Set values of infoLabels in GUI
	//*******************************************************************************

	void setTextToFileLabel(String text)
	{
		fileLabel.setText(text);
	}

	void setTextToMessageLabel(String text)
	{
		messageLabel.setText(text);
	}

	void setTextToVideoCodecLabel(String text)
	{
		videoCodec.setText(text);
	}

	void setTextToAudioCodecLabel(String text)
	{
		audioCodec.setText(text);
	}
	//*******************************************************************************
	// Show some message in Dialog box
	//*******************************************************************************

	void showAlert(Object message)
	{
		// Opens a modal dialog centred on this frame and waits until the user closes it.
		JOptionPane.showMessageDialog(this , message);
	}

	//*******************************************************************************
	// Set GUI to some state
	//*******************************************************************************

	void setOpenButtonEnabled(boolean state)
	{
		openButton.setEnabled(state);
	}

	void setCreateAsfButtonEnabled(boolean state)
	{
		createAsfButton.setEnabled(state);
	}

	void setStopButtonEnabled(boolean state)
	{
		stopButton.setEnabled(state);
	}

	void setOpenMenuEnabled(boolean state)
	{
		open.setEnabled(state);
	}

	void setCreateAsfMenuEnabled(boolean state)
	{
		convertToAsf.setEnabled(state);
	}
	void setMaximumForAsfCreationBar(int value)
	{
		// Together with setValueForAsfCreationBar, this sets the share of the bar that is filled;
		// for example, value 50 with maximum 200 fills a quarter.
		asfCreationBar.setMaximum(value);
	}
	
	void setValueForAsfCreationBar(int value)
	{
		asfCreationBar.setValue(value);
	}
	
	void showCompleteTextAsfCreationBar(boolean state)
	{
		// Turns the "complete!" text on the bar on or off.
		asfCreationBar.setStringPainted(state);
	}
	void setToolTipTextToFileLabel(String text)
	{
		fileLabel.setToolTipText(text);
	}
	
	// Invoked when shutdown
	
	static class Shutdown extends Thread
	{
		private final CyvaTorGUI gui;
		
		Shutdown(CyvaTorGUI gui)
		{
			this.gui = gui;
		}
		
		public void run()
		{
			// doShutdownTask runs first, then savePrefs saves preferences, in that order.
			gui.controll.doShutdownTask();
			gui.controll.savePrefs();
		}
	}
}
