/*
 * Builds a Swing window where the user picks a query file and a driver file, runs a translation on
 * them, and shows its progress. Two choose handlers record the chosen paths, and each has a button
 * and a menu item. translate() refuses to start until both paths are set, then runs TranslatorCore
 * on a worker thread and passes this frame as its StatusReport. report() appends each message to
 * the status area on the event thread. When the run ends, the triggers are re-enabled and the
 * outcome is shown.
 */
package mads.querytranslator.visual;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.EtchedBorder;

import mads.querytranslator.translator.StatusReport;
import mads.querytranslator.translator.TranslatorCore;

/**
* Represents a GUI for executing queries
* translation.
*/
public class VisualQueryTranslator extends JFrame implements StatusReport {
    
	private JLabel inputLabel;
	private JLabel driverLabel;
	private JTextField inputTextField;
	private JTextField driverTextField;
	private JButton inputButton;
	private JButton driverButton;
	private JPanel actionPanel;
	private JTextArea statusTextArea;
	private JMenuBar menuBar;
	private JMenu translatorMenu;
	private JSeparator jSeparator1;
	private JMenuItem startItem;
	private JSeparator jSeparator2;
	private JMenuItem prefItem;
	private JSeparator jSeparator3;
	private JMenuItem exitItem;
	private JMenuItem inputItem;
	private JMenuItem driverItem;
	private JMenu helpMenu;
	private JMenuItem aboutItem;
	private JScrollPane statusPane;
	private JButton translateButton;

	/**
	 * Both paths stay null until a file is approved in a chooser, and translate() rejects a run
	 * while either is null.
	 */
	private String m2qFile = null;
	private String driverFile = null;
	/**
	 * Line separator appended after each report; it is read once, after the window is already
	 * shown.
	 */
	private String newLine;
	/**
	 * Shown only in the About dialog text.
	 */
	private static final String version = "1.2";
	/**
	 * Starting folder of the input chooser; null makes JFileChooser open in the user's default
	 * directory.
	 */
	private String currentDir = null;
	/**
	 * Starting folder of the driver chooser, taken from the first command-line argument or the
	 * working directory.
	 */
	private String driverDir = null;
	
	public VisualQueryTranslator(String m2qFile)
	{
		// Delegates with the working directory as the driver chooser's folder, then presets the
		// query path, so only a driver file must be chosen before translating; the input text
		// field keeps its placeholder text.
		this(new String[]{System.getProperty("user.dir")});
		this.m2qFile = m2qFile ; 
	}
	
	/** Creates a new instance of VisualQueryTranslator */
	public VisualQueryTranslator(String[] args) 
	{
		
		// Only the first argument is used, and any further arguments are ignored.
		if (args.length!=0)
			driverDir = args[0];
		else
			driverDir = System.getProperty("user.dir");

		// Components are built and packed before show(), so the frame opens at its packed size.
		initComponents();
		
		show();
		
		newLine = System.getProperty("line.separator");
	}
	
	private void initComponents() {
		statusPane = new JScrollPane();
		statusTextArea = new JTextArea();
		actionPanel = new JPanel();
		inputLabel = new JLabel();
		driverLabel = new JLabel();
		inputTextField = new JTextField();
		inputButton = new JButton();
		driverTextField = new JTextField();
		driverButton = new JButton();
		translateButton = new JButton();
		menuBar = new JMenuBar();
		translatorMenu = new JMenu();
		inputItem = new JMenuItem();
		driverItem = new JMenuItem();
		jSeparator1 = new JSeparator();
		startItem = new JMenuItem();
		jSeparator2 = new JSeparator();
		prefItem = new JMenuItem();
		jSeparator3 = new JSeparator();
		exitItem = new JMenuItem();
		helpMenu = new JMenu();
		aboutItem = new JMenuItem();

		setName("Query Translator");
		// Closing the window goes through exitForm, which ends the whole JVM, just as the Exit
		// menu item does.
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent evt) {
				exitForm(evt);
			}
		});

		// With horizontal scrolling off and line wrap on, long report lines wrap inside the status
		// area instead of widening it.
		statusPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		statusTextArea.setEditable(false);
		statusTextArea.setLineWrap(true);
		statusTextArea.setRows(8);
		statusTextArea.setTabSize(4);
		statusPane.setViewportView(statusTextArea);
		getContentPane().add(statusPane, BorderLayout.CENTER);

		// Labels sit in column 0 and the Choose buttons in column 2, in rows 0 and 2. The text
		// fields take weightx 0.8 and fill horizontally, so they absorb most of the extra width.
		// The translate button sits alone in row 4.
		actionPanel.setLayout(new GridBagLayout());
		actionPanel.setBorder(new EtchedBorder());
		inputLabel.setText("Query File:");
		GridBagConstraints gridBagConstraints1 = new GridBagConstraints();
		gridBagConstraints1.gridx = 0;
		gridBagConstraints1.gridy = 0;
		gridBagConstraints1.anchor = GridBagConstraints.EAST;
		gridBagConstraints1.weightx = 0.1;
		gridBagConstraints1.weighty = 0.2;
		gridBagConstraints1.insets = new Insets(10, 10, 5, 5);
		actionPanel.add(inputLabel, gridBagConstraints1);

		driverLabel.setText("Driver File:");
		GridBagConstraints gridBagConstraints2 = new GridBagConstraints();
		gridBagConstraints2.gridx = 0;
		gridBagConstraints2.gridy = 2;
		gridBagConstraints2.anchor = GridBagConstraints.EAST;
		gridBagConstraints2.weightx = 0.1;
		gridBagConstraints2.weighty = 0.2;
		gridBagConstraints2.insets = new Insets(5, 10, 5, 5);
		actionPanel.add(driverLabel, gridBagConstraints2);

		inputTextField.setEditable(false);
		inputTextField.setText("[Input File]");
		GridBagConstraints gridBagConstraints3 = new GridBagConstraints();
		gridBagConstraints3.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints3.anchor = GridBagConstraints.WEST;
		gridBagConstraints3.weightx = 0.8;
		gridBagConstraints3.weighty = 0.2;
		gridBagConstraints3.insets = new Insets(10, 5, 5, 5);
		actionPanel.add(inputTextField, gridBagConstraints3);

		inputButton.setText("Choose");
		inputButton.setToolTipText("Displays a file chooser for choosing the input file");
		inputButton.addActionListener(new ActionListener() { 
			public void actionPerformed(ActionEvent evt) { 
				chooseInput(evt); 
			}  
		}); 

		GridBagConstraints gridBagConstraints4 = new GridBagConstraints();
		gridBagConstraints4.gridx = 2;
		gridBagConstraints4.gridy = 0;
		gridBagConstraints4.weightx = 0.1;
		gridBagConstraints4.weighty = 0.2;
		gridBagConstraints4.insets = new Insets(10, 5, 5, 10);
		actionPanel.add(inputButton, gridBagConstraints4);

		driverTextField.setEditable(false);
		driverTextField.setText("[Driver File]");
		GridBagConstraints gridBagConstraints5 = new GridBagConstraints();
		gridBagConstraints5.gridx = 1;
		gridBagConstraints5.gridy = 2;
		gridBagConstraints5.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints5.anchor = GridBagConstraints.WEST;
		gridBagConstraints5.weightx = 0.8;
		gridBagConstraints5.weighty = 0.2;
		gridBagConstraints5.insets = new Insets(5, 5, 5, 5);
		actionPanel.add(driverTextField, gridBagConstraints5);

		driverButton.setText("Choose");
		driverButton.setToolTipText("Displays a file chooser for choosing the driver file");
		driverButton.addActionListener(new ActionListener() { 
			public void actionPerformed(ActionEvent evt) { 
				chooseDriver(evt); 
			}  
		}); 

		GridBagConstraints gridBagConstraints6 = new GridBagConstraints();
		gridBagConstraints6.gridx = 2;
		gridBagConstraints6.gridy = 2;
		gridBagConstraints6.weightx = 0.1;
		gridBagConstraints6.weighty = 0.2;
		gridBagConstraints6.insets = new Insets(5, 5, 5, 10);
		actionPanel.add(driverButton, gridBagConstraints6);

		translateButton.setMnemonic('t');
		translateButton.setText("Start Translation");
		translateButton.setToolTipText("Launches translation execution");
		translateButton.addActionListener(new ActionListener() { 
			public void actionPerformed(ActionEvent evt) { 
				translate(evt); 
			}  
		}); 

		GridBagConstraints gridBagConstraints7 = new GridBagConstraints();
		gridBagConstraints7.gridx = 1;
		gridBagConstraints7.gridy = 4;
		gridBagConstraints7.weighty = 0.4;
		gridBagConstraints7.insets = new Insets(10, 10, 10, 10);
		actionPanel.add(translateButton, gridBagConstraints7);

		getContentPane().add(actionPanel, BorderLayout.NORTH);

		translatorMenu.setMnemonic('t');
		translatorMenu.setText("Translator");
		inputItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_I, java.awt.Event.CTRL_MASK));
		inputItem.setMnemonic('i');
		inputItem.setText("Input File");
		inputItem.addActionListener(new ActionListener() { 
			public void actionPerformed(ActionEvent evt) { 
				chooseInput(evt); 
			}  
		}); 

		translatorMenu.add(inputItem);

		driverItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_D, java.awt.Event.CTRL_MASK));
		driverItem.setMnemonic('d');
		driverItem.setText("Driver File");
		driverItem.addActionListener(new ActionListener() { 
			public void actionPerformed(ActionEvent evt) { 
				chooseDriver(evt); 
			}  
		}); 

		translatorMenu.add(driverItem);
		translatorMenu.add(jSeparator1);

		startItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_T, java.awt.Event.CTRL_MASK));
		startItem.setMnemonic('t');
		startItem.setText("Start Translation");
		startItem.addActionListener(new ActionListener() { 
			public void actionPerformed(ActionEvent evt) { 
				translate(evt); 
			}  
		}); 

		translatorMenu.add(startItem);
		translatorMenu.add(jSeparator2);

		prefItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_P, java.awt.Event.CTRL_MASK));
		prefItem.setMnemonic('p');
		prefItem.setText("Preferences");
		translatorMenu.add(prefItem);
		translatorMenu.add(jSeparator3);

		exitItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_X, java.awt.Event.CTRL_MASK));
		exitItem.setMnemonic('x');
		exitItem.setText("Exit");
		exitItem.addActionListener(new ActionListener() { 
			public void actionPerformed(ActionEvent evt) { 
				exit(evt); 
			}  
		}); 

		translatorMenu.add(exitItem);
		menuBar.add(translatorMenu);

		helpMenu.setMnemonic('h');
		helpMenu.setText("Help");
		aboutItem.setMnemonic('a');
		aboutItem.setText("About");
		aboutItem.addActionListener(new ActionListener() { 
			public void actionPerformed(ActionEvent evt) { 
				about(); 
			}  
		}); 

		helpMenu.add(aboutItem);
		menuBar.add(helpMenu);
		setJMenuBar(menuBar);
		// pack() sizes the frame from preferred sizes; the status area's 8 rows set its height.
		pack();
	}


	private void exit(ActionEvent evt) {
		// Passes null because exitForm ignores its event and only ends the program.
		exitForm(null);
	}

	private void chooseDriver(ActionEvent evt) {
	
		// If driverDir names a file, JFileChooser starts in that file's parent folder. Picking
		// /data/drv/x.xml therefore sets driverFile to that path, shows "x.xml", and makes the
		// next driver chooser open in /data/drv. Cancelling changes nothing.
		JFileChooser c = new JFileChooser(driverDir);
		int rVal = c.showOpenDialog(this);
		if (rVal == JFileChooser.APPROVE_OPTION) {
			File f = c.getSelectedFile();
			driverFile = f.toString();
			driverTextField.setText(f.getName());
			driverDir = f.getAbsolutePath();
		}
	
	}

	private void chooseInput(ActionEvent evt) {
	// Works like chooseDriver but keeps its own folder in currentDir, so the query and driver
	// choosers remember separate locations.
	JFileChooser c = new JFileChooser(currentDir);
	int rVal = c.showOpenDialog(this);
	if (rVal == JFileChooser.APPROVE_OPTION) {
		File f = c.getSelectedFile();
		m2qFile = f.toString();
		inputTextField.setText(f.getName());
		currentDir = f.getAbsolutePath();
	}
	
	}

	private void translate(ActionEvent evt) {
		// Either path still null, for example a query chosen but no driver yet, stops the run here
		// with an error dialog.
		if ((m2qFile == null) || (driverFile == null))
		{
			JOptionPane.showMessageDialog(this,"All files need to be specified\n before starting the translation.","Execution Error",JOptionPane.ERROR_MESSAGE);
			return;
		}
		else {
			// Clears the status area so that it shows only the reports from this run.
			statusTextArea.setText("");
			// Both triggers are disabled so a second translation cannot start while one is
			// running; they are re-enabled only in the invokeLater block below.
			translateButton.setEnabled(false);
			startItem.setEnabled(false);
			// translate off the event thread, so the window stays live and shows the reports;
			// the outcome is then shown on the event thread and the next translation allowed
			new Thread() {
				public void run() {
					Exception failure = null;
					try {
						// The constructor itself performs the translation, sending progress back
						// through report() on this worker thread.
						new TranslatorCore(m2qFile,driverFile,VisualQueryTranslator.this);
					}catch (Exception ex){
						failure = ex;
					}
					// Copied into a final local so the anonymous Runnable below can capture the
					// outcome.
					final Exception ex = failure;
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							// Runs on the event thread, so the buttons and dialogs are touched
							// only there.
							translateButton.setEnabled(true);
							startItem.setEnabled(true);
							// A null exception means success. Otherwise the dialog text joins the
							// message and the class, for example "null class
							// java.lang.NullPointerException" when the exception has no message.
							if (ex == null)
								JOptionPane.showMessageDialog(VisualQueryTranslator.this,"Translation successfull","Message",JOptionPane.INFORMATION_MESSAGE);
							else
								ExceptionDialog.show(VisualQueryTranslator.this,ex.getMessage() + " " +  ex.getClass().toString(),ex);
						}
					});
				}
			}.start();
			}	
	}

	/** Exit the Application */
	final void exitForm(WindowEvent evt) {
		// System.exit ends the JVM at once, including any translation thread still running.
		System.exit(0);
	}

	public static void main(String args[]) {
		// Command-line arguments go straight to the constructor, where the first one, if present,
		// becomes the driver chooser's folder.
		new VisualQueryTranslator(args);
	}

	/**
	 * Reports a status message.
	 * @param msg The status message
	 * @see mads.querytranslator.translator.StatusReport#report(String)
	 */
	public void report(final String msg) {
		// the translation reports from its own thread: append on the event thread
		SwingUtilities.invokeLater(new Runnable() {
			// invokeLater queues appends in call order, so messages keep their order, and each one
			// ends with the platform line separator.
			public void run() {
		statusTextArea.append(msg);
		statusTextArea.append(newLine);
			}
		});
	}

	private void about() {
		// The About text is built from the version constant.
		JOptionPane.showMessageDialog(this,"MADS Query Translator \n\nVersion:" +
		version + "\n\nDevelopped by:\nSample Research Institute",
		"About Query Translator",JOptionPane.INFORMATION_MESSAGE);
	}
}
