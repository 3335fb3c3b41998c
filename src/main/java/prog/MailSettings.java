/*
 * Shows a fixed-size settings window for the connection and display options and keeps each option
 * in the user Preferences node for this package, stored Base64 encoded. The text fields take their
 * stored values when the object is built, and refreshFields loads them again. Save writes all
 * seven keys, has the ticker apply always-on-top and lock position, then disposes the window.
 * Cancel reloads the fields from storage, dropping any edits, then disposes. putProperty and
 * getProperty are static, so other classes can read and write the same keys.
 */
package prog;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Base64;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JSeparator;
import javax.swing.JTextField;

public class MailSettings {

	/**
	 * The screen size is read once, when the object is built, and is used only to centre the
	 * window.
	 */
	private int screenWidth = Toolkit.getDefaultToolkit().getScreenSize().width;
	private int screenHeight = Toolkit.getDefaultToolkit().getScreenSize().height;

	private MailTicker currMailTicker;
	
	private JCheckBox lockPos = new JCheckBox("Lock Window Position!");
	private JCheckBox alwaysOnTop = new JCheckBox("Window always on top!");
	private JFrame settingsWindow;
	private JLabel hostLabel = new JLabel("Host:");
	private JLabel userLabel = new JLabel("User:");
	private JLabel passwordLabel = new JLabel("Password:");
	private JLabel portLabel = new JLabel("Port:");
	private JLabel delayLabel = new JLabel("Checking delay:");
	/**
	 * This is a read-only text field that serves as the info banner; its 25 columns are overridden
	 * by the preferred size set later.
	 */
	private JTextField infoLabel = new JFormattedTextField(25);

	/**
	 * Field initializers run before the constructor body, so each field already holds its stored
	 * value when the window is assembled.
	 */
	private JTextField host = new JTextField(getProperty("host"));
	private JTextField user = new JTextField(getProperty("user"));
	private JTextField password = new JPasswordField(getProperty("password"));
	private JTextField port = new JTextField(getProperty("port"));
	private JTextField delay = new JTextField(getProperty("delay"));
	
	private JButton saveSettings = new JButton("Save");
	private JButton cancelSettings = new JButton("Cancel");

	private int width = 300;
	private int height = 450;

	// where to put the window
	private int xPos = screenWidth / 2 - width / 2;
	/**
	 * The window is centred on the screen; on a 1920 by 1080 screen, xPos is 960 - 150 = 810 and
	 * yPos is 540 - 225 = 315.
	 */
	private int yPos = screenHeight / 2 - height / 2;

	// sizes and positions of the elements
	private int preferredX = 284;
	/**
	 * Field rows are 25 high, label and checkbox rows 15, and the info banner 75.
	 */
	private int preferredY = 25;
	private int preferredLabelY = 15;
	private int preferredInfoY = 75;
	
	public MailSettings(final MailTicker ticker) {
		currMailTicker = ticker;
		settingsWindow = new JFrame("ORBITA.mail Settings");
		settingsWindow.setLayout(new FlowLayout(FlowLayout.CENTER));
		// The ticker must be non-null here, because its icon URL is read during construction.
		settingsWindow.setIconImage(Toolkit.getDefaultToolkit().getImage(currMailTicker.iconUrl));
		
		// getProperty returns an empty string rather than null, so equalsIgnoreCase is safe even
		// for a key that was never saved.
		if (getProperty("lock").equalsIgnoreCase("true"))
			lockPos.setSelected(true);
		else
			lockPos.setSelected(false);
		
		// FlowLayout places components in the order they are added. Each separator is 300 wide and
		// each field or label is 284 wide in a 300-wide frame, so each one ends up on its own row.
		settingsWindow.getContentPane().add(infoLabel);

		final JSeparator sep3 = new JSeparator(JSeparator.HORIZONTAL);
		sep3.setPreferredSize(new Dimension(width, 1));
		settingsWindow.getContentPane().add(sep3);

		settingsWindow.getContentPane().add(alwaysOnTop);
		settingsWindow.getContentPane().add(lockPos);

		
		final JSeparator sep2 = new JSeparator(JSeparator.HORIZONTAL);
		sep2.setPreferredSize(new Dimension(width, 1));
		settingsWindow.getContentPane().add(sep2);
		
		settingsWindow.getContentPane().add(hostLabel);
		settingsWindow.getContentPane().add(host);

		settingsWindow.getContentPane().add(userLabel);
		settingsWindow.getContentPane().add(user);

		settingsWindow.getContentPane().add(passwordLabel);
		settingsWindow.getContentPane().add(password);

		settingsWindow.getContentPane().add(portLabel);
		settingsWindow.getContentPane().add(port);

		settingsWindow.getContentPane().add(delayLabel);
		settingsWindow.getContentPane().add(delay);

		final JSeparator sep1 = new JSeparator(JSeparator.HORIZONTAL);
		sep1.setPreferredSize(new Dimension(width, 1));
		settingsWindow.getContentPane().add(sep1);

		settingsWindow.getContentPane().add(saveSettings);
		settingsWindow.getContentPane().add(cancelSettings);

		settingsWindow.setResizable(false);

		// sizing the elements
		lockPos.setPreferredSize(new java.awt.Dimension(preferredX,
				preferredLabelY));
		alwaysOnTop.setPreferredSize(new java.awt.Dimension(preferredX, preferredLabelY));
		host.setPreferredSize(new java.awt.Dimension(preferredX, preferredY));
		user.setPreferredSize(new java.awt.Dimension(preferredX, preferredY));
		password.setPreferredSize(new java.awt.Dimension(preferredX,
				preferredY));
		hostLabel.setPreferredSize(new java.awt.Dimension(preferredX,
				preferredLabelY));
		userLabel.setPreferredSize(new java.awt.Dimension(preferredX,
				preferredLabelY));
		passwordLabel.setPreferredSize(new java.awt.Dimension(preferredX,
				preferredLabelY));
		delayLabel.setPreferredSize(new java.awt.Dimension(preferredX,
				preferredLabelY));
		delay.setPreferredSize(new java.awt.Dimension(preferredX, preferredY));
		portLabel.setPreferredSize(new java.awt.Dimension(preferredX,
				preferredLabelY));
		port.setPreferredSize(new java.awt.Dimension(preferredX, preferredY));

		// This repeats the load from storage done by the field initializers and also sets both
		// checkboxes.
		refreshFields();
		
		lockPos.setAlignmentX(JCheckBox.RIGHT_ALIGNMENT);
		infoLabel.setPreferredSize(new Dimension(preferredX, preferredInfoY));
		infoLabel.setEditable(false);
		infoLabel.setFocusable(false);
		infoLabel.setBorder(null);
		infoLabel.setHighlighter(null);
		infoLabel.setMargin(new Insets(3, 3, 3, 3));
		infoLabel
				.setText("ORBITA.mail 1.0 - An Orbita Project 2009\nPOP3 Email Notifier\nFor support visit: http://www.orbita.example\nEnter your settings and save.");
		
		// jframe properties
		settingsWindow.setBounds(xPos, yPos, width, height);

		// Every value is saved exactly as typed, with no check on port or delay.
		saveSettings.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				putProperty("host", host.getText());
				putProperty("user", user.getText());
				putProperty("password", password.getText());
				putProperty("delay", delay.getText());
				putProperty("port", port.getText());
				// Appending an empty string turns the boolean into "true" or "false", which is the
				// text that refreshFields and the constructor compare against.
				putProperty("lock", lockPos.isSelected()+"");
				putProperty("alwaysontop", alwaysOnTop.isSelected()+"");
				
				// The ticker is only told to apply the options after all seven keys have been
				// written.
				currMailTicker.setAlwaysOnTop();
				currMailTicker.setLockPos();
				
				
				// dispose leaves the field contents intact, so calling setVisible(true) later
				// shows the window again with the same values.
				settingsWindow.dispose();
			}
		});

		cancelSettings.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Reloading from storage discards any unsaved edits before the next time the
				// window is shown.
				refreshFields();
				settingsWindow.dispose();
			}
		});

	}

	public JCheckBox getLockPos() {
		return lockPos;
	}
	
	public void setVisible(boolean visibility){
		settingsWindow.setVisible(visibility);
	}
	
	public void refreshFields(){
		host.setText(getProperty("host"));
		user.setText(getProperty("user"));
		password.setText(getProperty("password"));
		delay.setText(getProperty("delay"));
		port.setText(getProperty("port"));
		if (getProperty("alwaysontop").equalsIgnoreCase("true"))
			alwaysOnTop.setSelected(true);
		else
			alwaysOnTop.setSelected(false);
		if (getProperty("lock").equalsIgnoreCase("true"))
			lockPos.setSelected(true);
		else
			lockPos.setSelected(false);
	}
	
	/**
	 * If encoding throws, for example on a null value, an empty string is stored in place of the
	 * previous value. Each call flushes separately, so one Save triggers seven flushes.
	 */
	public static void putProperty(String property, String value) {
		Preferences prefs = Preferences.userNodeForPackage(MailSettings.class);
		String encodedValue = "";
		// encode
		try {
			encodedValue = MailSettings.encode(value);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		// set encoded data
		prefs.put(property, encodedValue);
		try {
			prefs.flush();
		} catch (BackingStoreException e) {
			e.printStackTrace();
		}
	}

	/**
	 * A missing key defaults to an empty string, which decodes to an empty string. If decoding
	 * throws, the exception is printed and an empty string is returned.
	 */
	public static String getProperty(String property) {
		Preferences prefs = Preferences.userNodeForPackage(MailSettings.class);
		String returnString = "";

		try {
			returnString = decode(prefs.get(property, ""));
		} catch (Exception e) {
			e.printStackTrace();
		}

		return returnString;
	}
	
	/**
	 * Encode a setting value before it is stored.
	 * @param x
	 * The value to encode using base64.
	 * @return
	 * x encoded using base64.
	 * @throws Exception
	 * Any exception that may occure.
	 */
	public static String encode(String x) throws Exception {
		// getBytes here and new String in decode both use the platform default charset, so
		// non-ASCII values round-trip only while that charset stays the same.
		return Base64.getMimeEncoder().encodeToString(x.getBytes());
	}

	/**
	 * Decode a stored setting value.
	 * @param x
	 * The value to decode using base64.
	 * @return
	 * The x decoded.
	 * @throws Exception
	 * Any exception that may occure.
	 */
	public static String decode(String x) throws Exception {
		// The MIME decoder skips the line separators that the MIME encoder inserts every 76 output
		// characters, so long values decode intact.
		return new String(Base64.getMimeDecoder().decode(x));
	}

}
