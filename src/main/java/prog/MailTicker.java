/*
 * Shows new mail as a one-line scrolling text in a small borderless window, with a tray icon whose
 * menu can show the window, open the settings or exit. Two java.util.Timer threads share state.
 * One polls the server through the parent client at the configured delay and writes tickerString.
 * The other, every tickerSpeed milliseconds, cuts a charsToDisplay-wide slice from tickerString
 * into the label. Whether the PopClient's errorMessages is empty decides both the text that is
 * built and how it scrolls. The window position is read from the settings at startup and written
 * back in exit().
 */
package prog;

import java.awt.AWTException;
import java.awt.Color;
import java.awt.Font;
import java.awt.HeadlessException;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.Point;
import java.awt.PopupMenu;
import java.awt.Robot;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionAdapter;
import java.util.Timer;
import java.util.TimerTask;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JWindow;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

public class MailTicker {

	private String noMailString = "No new mails!";
	/**
	 * tickerString starts as the no-mail text, so the label stays still until the first poll
	 * builds something else.
	 */
	private String tickerString = noMailString;

	public String iconUrl = "mail1.gif";
	private int winX = 350;
	private int winY = 25;

	/**
	 * Start index of the visible slice of tickerString, advanced by refreshMailLabel.
	 */
	private int charToShow = 0;
	/**
	 * Width of the slice in characters, and also the number of spaces padded before and after the
	 * generated text.
	 */
	private int charsToDisplay = 28;

	/**
	 * Period of the label timer in milliseconds: 100 gives ten scroll steps per second.
	 */
	private int tickerSpeed = 100;

	/**
	 * When true, dragging leaves the window where it is.
	 */
	private boolean lockedPos = false;

	private Color background = Color.BLACK;
	private Color foreground = Color.BLACK;

	private TrayIcon mailTray;

	private Timer labelTimer;

	private MailClient parentClient;

	private JWindow mainFrame = new JWindow();

	private JLabel mailLabel = new JLabel(noMailString);
	/**
	 * Any parse failure, including a null or non-numeric value, puts the window at 0,0. Both
	 * coordinates are reset even if only y fails.
	 */
	public void setPosition(String x, String y) {
		int xParsed = 0;
		int yParsed = 0;
		try {
			xParsed = Integer.parseInt(x);
			yParsed = Integer.parseInt(y);
		} catch (Exception e) {
			xParsed = 0;
			yParsed = 0;
		}
		mainFrame.setLocation(xParsed, yParsed);
	}
	public void setAlwaysOnTop() {
		// Any value other than "true", ignoring case, turns always-on-top off.
		if (MailSettings.getProperty("alwaysontop").equalsIgnoreCase("true"))
			mainFrame.setAlwaysOnTop(true);
		else mainFrame.setAlwaysOnTop(false);
	}
	public void setLockPos(){
		// An empty value leaves lockedPos unchanged. Otherwise parseBoolean gives true only for
		// "true", ignoring case.
		if(!MailSettings.getProperty("lock").equalsIgnoreCase(""))
			lockedPos =  Boolean.parseBoolean(MailSettings.getProperty("lock"));
	}
	public void showTicker() {
		// The window is put on top first and then set back to whatever the setting asks for.
		mainFrame.setAlwaysOnTop(true);
		setAlwaysOnTop();
	}
	public void exit() {
		// The position is stored under the same keys that the constructor passes to setPosition.
		MailSettings.putProperty("xPos", mainFrame.getX()+"");
		MailSettings.putProperty("yPos", mainFrame.getY()+"");

		if (SystemTray.isSupported()) {
			SystemTray tray = SystemTray.getSystemTray();
			tray.remove(mailTray);
		}
		System.exit(0);
	}
	// Scrolls the ticker text one character further on each call
	public void refreshMailLabel() {
		// The poll timer may replace the text meanwhile, so this step reads it once.
		String tickerString = this.tickerString;
		// endOfSequence is the end of the current slice, clipped to the text length. Example with
		// 28 characters and a 60-character text: at index 31 the end is 59 < 60, so the index
		// moves to 32 and shows 32..60. On the next call the end is 60, not below 60, so the index
		// wraps to 0.
		int endOfSequence = charToShow + charsToDisplay;
		if (endOfSequence > tickerString.length())
			endOfSequence = tickerString.length();
		// With errors pending, the text always scrolls, even if it is still the no-mail text.
		// Without errors, only generated mail text scrolls.
		if (parentClient.getPopClient().errorMessages
				.equalsIgnoreCase("")) {
			// The no-mail text is shown still, and the index is reset so the next mail text starts
			// from its beginning.
			if (!tickerString.equalsIgnoreCase(noMailString)) {
				if (endOfSequence < tickerString.length())
					charToShow++;
				else
					charToShow = 0;
				// Math.min keeps the slice inside texts shorter than the window. For the
				// 13-character no-mail text, the end clips to 13, the index stays 0 and the whole
				// text shows.
				mailLabel.setText(tickerString.substring(charToShow,
						Math.min(charToShow + charsToDisplay, tickerString.length())));
			} else {
				charToShow = 0;
				mailLabel.setText(noMailString);
			}
		} else {
			if (endOfSequence < tickerString.length())
				charToShow++;
			else
				charToShow = 0;
			mailLabel.setText(tickerString.substring(charToShow,
					Math.min(charToShow + charsToDisplay, tickerString.length())));
		}

	}

	// Snaps the window to the top of the screen when dragged close to it
	public void dockUp(Point mousePosition, Point mouseOnClick) {
		try {
			// Changes the passed point in place into screen coordinates.
			SwingUtilities.convertPointToScreen(mousePosition, mainFrame);
			// When the pointer is within 25 px of the screen top, the pointer is moved to y = grab
			// offset. The next drag event then puts the window at y 0. Example: grabbed at (40,10)
			// and dragged to screen y 20, the pointer jumps to y 10 and the window lands at 10 −
			// 10 = 0.
			if (mousePosition.y < 25) {
				Robot robot = new Robot();
				int posY = 0+mouseOnClick.y;
				robot.mouseMove(mainFrame.getX()+mouseOnClick.x, posY);
			}
		} catch (AWTException e) {
		}
	}

	/**
	 * Error text takes priority over mails. The charsToDisplay spaces before and after let the
	 * text scroll in from blank and out to blank.
	 */
	public String generateTickerString() {
		String buff = "";
		if (!parentClient.getPopClient().errorMessages
				.equalsIgnoreCase("")) {
			for (int i = 0; i < charsToDisplay; i++)
				buff = buff + " ";
			buff = buff + parentClient.getPopClient().errorMessages;
			for (int i = 0; i < charsToDisplay; i++)
				buff = buff + " ";
			return buff;
		} else if (parentClient.getMessageContainer().length >= 1) {
			for (int i = 0; i < charsToDisplay; i++)
				buff = buff + " ";
			// Each mail adds " +++ number: sender | subject", in the container's order.
			for (Message runnerMessage : parentClient.getMessageContainer()) {
				buff = buff + " +++ ";
				buff = buff + runnerMessage.getMessageNumber();
				buff = buff + ": ";
				try {
					// Keeps the part of the first sender before "<", the display name in "Name
					// <address>" forms. An address without "<" is kept whole.
					String fromString = runnerMessage.getFrom()[0].toString().split("<")[0];
					buff = buff + fromString;
					buff = buff + " | ";
					buff = buff + runnerMessage.getSubject();
				} catch (MessagingException e) {
					// On failure the entry keeps only its number, and the loop goes on with the
					// next mail.
					e.printStackTrace();
				}
			}
			buff = buff + " +++ ";
			for (int i = 0; i < charsToDisplay; i++)
				buff = buff + " ";
			return buff;
		} else {
			buff = noMailString;
			return buff;
		}
	}

	private JButton closeButton;
	private JButton settingsButton;

	/**
	 * Created during field initialisation, so it gets this ticker before the constructor body has
	 * built the window or the timers.
	 */
	private MailSettings generalSettings = new MailSettings(this);

	public MailTicker(MailClient _parentClient) {

		// One image, loaded from a path relative to the working directory, serves as both the tray
		// and the window icon.
		Image image = Toolkit.getDefaultToolkit().getImage(iconUrl);

		// Without tray support no tray icon or menu is made and mailTray stays null.
		if (SystemTray.isSupported()) {
			SystemTray tray = SystemTray.getSystemTray();
			PopupMenu popMenu = new PopupMenu();

			ActionListener showListener = new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					showTicker();
				}
			};
			MenuItem showItem = new MenuItem("Show Ticker");
			showItem.addActionListener(showListener);
			popMenu.add(showItem);

			ActionListener settingsListener = new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					generalSettings.setVisible(true);
				}
			};
			MenuItem settingsItem = new MenuItem("Settings");
			settingsItem.addActionListener(settingsListener);
			popMenu.add(settingsItem);

			ActionListener exitListener = new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					System.exit(0);
				}
			};
			MenuItem exitItem = new MenuItem("Exit");
			exitItem.addActionListener(exitListener);
			popMenu.add(exitItem);

			mailTray = new TrayIcon(image, "KEAGEN.mail", popMenu);

			// The icon's own action event, separate from the popup menu, also shows the ticker.
			mailTray.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent event) {
					showTicker();
				}
			});
			// If the tray rejects the icon, the error is only printed and the ticker window is
			// still built.
			try {
				tray.add(mailTray);
			} catch (HeadlessException e1) {
				e1.printStackTrace();
			} catch (AWTException e1) {
				e1.printStackTrace();
			}
		}
		mainFrame.setIconImage(image);


		parentClient = _parentClient;

		// With no layout manager every child is placed by absolute bounds, which must fit the 350
		// × 25 window.
		mainFrame.setLayout(null);

		// These bounds are temporary: setPosition moves the window once the settings are read.
		mainFrame.setBounds(200, 0, winX, winY);
		mainFrame.setBackground(background);

		String backgroundUrl = "interfaceticker.png";
		String closeUrl = "close.png";
		String settingsUrl = "settings.png";

		settingsButton = new JButton(new ImageIcon(settingsUrl));
		closeButton = new JButton(new ImageIcon(closeUrl));

		ImagePanel mainPanel = new ImagePanel(backgroundUrl);
		mainPanel.setLayout(null);
		mainPanel.setBounds(0, 0, winX, winY);
		mainFrame.getContentPane().add(mainPanel);

		mainFrame.getContentPane().setBackground(background);



		// mouseMoved records where in the window the pointer is. A drag keeps that offset under
		// the pointer. Example: offset (40,10) and pointer at screen (500,300) put the window at
		// (460,290).
		mainFrame.getContentPane().addMouseMotionListener(
				new MouseMotionAdapter() {
					private Point mouseOnClick;

					public void mouseMoved(MouseEvent me) {
						mouseOnClick = me.getPoint();
					}

					public void mouseDragged(MouseEvent me) {
						if(!lockedPos){
						Point mouseInFrame = me.getPoint();
						SwingUtilities.convertPointToScreen(mouseInFrame,
								mainFrame);
						mainFrame.setBounds(
								mouseInFrame.x - mouseOnClick.x,
								mouseInFrame.y - mouseOnClick.y, winX,
								winY);
						dockUp(me.getPoint(), mouseOnClick);
						}
					}

				});

		mailLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		mailLabel.setFont(new Font("Courier New", Font.PLAIN, 12));
		// The label spans x 104 to 301, left of the buttons, and its text is right-aligned in a
		// monospaced font.
		mailLabel.setBounds(104, 2, 197, winY);

		closeButton.setBorder(null);
		settingsButton.setBorder(null);

		// Settings sits at x 308–327 and close at 327–346, both inside the 350-pixel width.
		closeButton.setBounds(327, 1, 19, 23);
		settingsButton.setBounds(308, 1, 19, 23);

		// Borders give press feedback: raised on hover and release, lowered while pressed, none
		// when the pointer leaves.
		settingsButton.addMouseListener(new MouseListener() {
			public void mouseClicked(MouseEvent event) {
				generalSettings.setVisible(true);

			}

			public void mouseEntered(MouseEvent event) {
				settingsButton.setBorder(BorderFactory
						.createRaisedBevelBorder());
			}

			public void mouseExited(MouseEvent event) {
				settingsButton.setBorder(null);
			}

			public void mousePressed(MouseEvent event) {
				settingsButton.setBorder(BorderFactory
						.createLoweredBevelBorder());
			}

			public void mouseReleased(MouseEvent event) {
				settingsButton.setBorder(BorderFactory
						.createRaisedBevelBorder());
			}

		});

		closeButton.addMouseListener(new MouseListener() {
			public void mouseClicked(MouseEvent event) {
				exit();
			}

			public void mouseEntered(MouseEvent event) {
				closeButton.setBorder(BorderFactory.createRaisedBevelBorder());
			}

			public void mouseExited(MouseEvent event) {
				closeButton.setBorder(null);
			}

			public void mousePressed(MouseEvent event) {
				closeButton.setBorder(BorderFactory.createLoweredBevelBorder());
			}

			public void mouseReleased(MouseEvent event) {
				closeButton
						.setBorder(BorderFactory.createRaisedBevelBorder());
			}

		});

		mailLabel.setForeground(foreground);

		mainPanel.add(mailLabel);
		mainPanel.add(closeButton);
		mainPanel.add(settingsButton);

		// Settings are applied after the window is shown. Missing or unparseable xPos and yPos
		// values place it at 0,0.
		mainFrame.setVisible(true);
		setAlwaysOnTop();
		setLockPos();
		setPosition(MailSettings.getProperty("xPos"),MailSettings.getProperty("yPos"));

		// Default poll period is 60 × 1000 ms, one minute. An unparseable "delay" falls back to
		// it, and the warning stays on the label until the first scroll tick replaces it.
		int reloadDelay = 60 * 1000 * 1;
		try {
			reloadDelay = Integer.parseInt(MailSettings
					.getProperty("delay"));
		} catch (Exception e) {
			reloadDelay = 60 * 1000 * 1;
			mailLabel.setText("Delay not a number!");
		}

		// First run at once, then one run every reloadDelay ms. The sleeps add at least 7 s to
		// each run on the timer thread.
		new Timer().schedule(new TimerTask() {
			public void run() {
				try {
					// Errors are cleared so that only this poll's failures decide what the ticker
					// shows.
					parentClient.getPopClient().errorMessages = "";
					parentClient.getPopClient().createConnection();
					Thread.sleep(3000);
					// The first poll that retrieves messages opens the mail window; later polls
					// refresh it, which retrieves them again. A poll that could not connect keeps
					// the last list.
					if (parentClient.getMessageContainer() == null) {
						parentClient.firstRetrieveMessage();
						if (parentClient.getMessageContainer() != null)
							parentClient.initMainWindow();
					} else if (parentClient.getPopClient().errorMessages.equalsIgnoreCase(""))
						parentClient.reloadMessages(1);
					Thread.sleep(3000);
					// The label thread reads the new text on its next tick. If the old index lies
					// past the new text's end, endOfSequence clips and the index wraps to 0.
					tickerString = generateTickerString();
					Thread.sleep(1000);
					parentClient.getPopClient().closeConnection();
				} catch (InterruptedException e) {
					// An interrupt is recorded as an error text, and the remaining steps of this
					// run are skipped.
					parentClient.getPopClient().saveErrorMessage(e);
				}

			}
		}, 0, reloadDelay);

		labelTimer = new Timer();
		// Scrolling starts 15 s after construction, then runs every tickerSpeed ms.
		labelTimer.schedule(new TimerTask() {
			public void run() {
				refreshMailLabel();

			}
		}, 15000, tickerSpeed);

	}
}
