/*
 * Exercises the mail ticker end to end against the server that the support class starts. Each test
 * stores settings, starts a MailClient, and then watches what the client produces: the ticker
 * window, the tray icon, the settings frame and the stored preferences. Polling and scrolling run
 * off the test thread, so results are awaited through the client's message container or through
 * the ticker label's recorded texts. Swing state is changed only inside invokeAndWait, and real
 * pointer drags go through Robot, so the tests need a display. Values stored before the client
 * starts decide its position and poll delay.
 */
package prog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.MenuItem;
import java.awt.Point;
import java.awt.PopupMenu;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.lang.reflect.InvocationTargetException;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JTextField;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class MailTickerTest extends TickerTestSupport {

	@Test
	void startShowsTickerAtStoredPositionWithImagesAndTrayIcon() throws Exception {
		MailSettings.putProperty("xPos", "400");
		MailSettings.putProperty("yPos", "300");
		new MailClient();
		// The ticker opens at the stored xPos/yPos with a size of 350 by 25.
		assertEquals(new Rectangle(400, 300, 350, 25), ticker().getBounds());
		assertEquals(19, tickerButton("close.png").getIcon().getIconWidth());
		Robot robot = new Robot();
		// The point (405, 305) lies 5 px inside the ticker's top-left corner, so it shows the
		// background image once painted; painting is asynchronous, hence the wait.
		waitFor("the background image", () -> new Color(238, 243, 250).equals(robot.getPixelColor(405, 305)));
		// One icon is expected only when the platform offers a tray, otherwise none.
		assertEquals(SystemTray.isSupported() ? 1 : 0, trayIcons().length);
	}

	@Test
	void pollsRightAwayThenEveryDelayAndClosesTheConnection() throws Exception {
		// The first poll must come at start, long before 10 s; the poll after the second delivery
		// must still fall within waitFor's 40 s limit.
		MailSettings.putProperty("delay", "10000");
		deliver("a@x.org", "S1");
		MailClient client = new MailClient();
		waitFor("the first poll", () -> client.getMessageContainer() != null
				&& client.getMessageContainer().length == 1);
		// The client disconnects from the POP server after each poll.
		waitFor("the connection closed", () -> !client.getPopClient().isConnected());
		deliver("b@x.org", "S2");
		waitFor("the next poll", () -> client.getMessageContainer().length == 2);
	}

	@Test
	void tickerScrollsEachMailOneCharacterAtATime() throws Exception {
		deliver("a@x.org", "S1");
		deliver("b@x.org", "S2");
		new MailClient();
		List<String> shown = record(tickerLabel());
		// The text holds 28 blanks, each mail as " +++ n: sender | subject", a closing " +++ ",
		// then 28 more blanks, so the mails scroll in from and out to an empty 28-character
		// window.
		String text = " ".repeat(28) + " +++ 1: a@x.org | S1 +++ 2: b@x.org | S2 +++ " + " ".repeat(28);
		// A slice of 28 characters a step, back to the start at the end; a repeated slice shows no change.
		List<String> slices = new ArrayList<>();
		// Recording starts after the first text is set, so the expected slices begin at offset 1.
		for (int start = 1; start <= text.length() - 28; start++)
			slices.add(text.substring(start, start + 28));
		// After the wrap to offset 0, offset 1 gives the same 28 blanks, because character 28 is
		// the blank before "+++"; the next visible change is therefore offset 2.
		slices.addAll(List.of(text.substring(0, 28), text.substring(2, 30)));
		List<String> expected = new ArrayList<>();
		// JLabel fires a "text" change only when the text differs, so runs of equal slices
		// collapse into one recorded entry.
		for (String slice : slices)
			if (expected.isEmpty() || !expected.get(expected.size() - 1).equals(slice))
				expected.add(slice);
		waitFor("a whole pass", () -> shown.size() >= expected.size());
		// Only the first pass is compared, since scrolling keeps appending.
		assertEquals(expected, shown.subList(0, expected.size()));
	}

	@Test
	void tickerShowsErrorsAndClearsThemAtTheNextPoll() throws Exception {
		MailSettings.putProperty("delay", "1000");
		deliver("a@x.org", "S1");
		MailClient client = new MailClient();
		List<String> shown = record(tickerLabel());
		waitFor("a good poll", () -> client.getMessageContainer() != null);
		// Settings are read again at each poll, so this wrong password makes the following poll
		// fail.
		MailSettings.putProperty("password", "wrong");
		waitFor("an error", () -> shown.stream().anyMatch(t -> t.contains(" +++ Next Error: ")));
		MailSettings.putProperty("password", "secret");
		// Only texts recorded after this point count, so the mail must reappear after the error.
		long errorShown = shown.size();
		waitFor("the mail", () -> shown.stream().skip(errorShown).anyMatch(t -> t.contains(" +++ 1: a@x.org | S1")));
		// A good poll leaves errorMessages empty again.
		assertEquals("", client.getPopClient().errorMessages);
	}

	@Test
	void settingsShowSaveAsBase64AndCancelRestores() throws Exception {
		new MailClient();
		mouse(tickerButton("settings.png"), MouseEvent.MOUSE_CLICKED);
		JFrame settings = (JFrame) frame("ORBITA.mail Settings");
		List<JTextField> fields = new ArrayList<>();
		List<String> shown = new ArrayList<>();
		// The editable fields, in content-pane order, are host, user, password, port and delay.
		for (Component c : settings.getContentPane().getComponents())
			if (c instanceof JTextField && ((JTextField) c).isEditable()) {
				fields.add((JTextField) c);
				shown.add(((JTextField) c).getText());
			}
		assertEquals(List.of("localhost", "bob", "secret", "" + greenMail.getPop3().getPort(), "600000"), shown);
		// 80 characters encode to 108 Base64 characters; getProperty must still return the value
		// unchanged.
		String longPassword = "p".repeat(80);
		SwingUtilities.invokeAndWait(() -> {
			fields.get(0).setText("mail.example.org");
			fields.get(2).setText(longPassword);
			button(settings, "Window always on top!").setSelected(true);
			button(settings, "Save").doClick();
		});
		assertFalse(settings.isShowing());
		// The preference holds Base64 rather than plain text; the MIME decoder also accepts line
		// breaks in the stored value.
		String stored = Preferences.userNodeForPackage(MailSettings.class).get("host", "");
		assertEquals("mail.example.org", new String(Base64.getMimeDecoder().decode(stored)));
		assertEquals(longPassword, MailSettings.getProperty("password"));
		assertTrue(ticker().isAlwaysOnTop());

		// Reopening shows the same frame, so the fields collected earlier are still its fields.
		mouse(tickerButton("settings.png"), MouseEvent.MOUSE_CLICKED);
		SwingUtilities.invokeAndWait(() -> {
			fields.get(0).setText("typo");
			button(settings, "Window always on top!").setSelected(false);
			button(settings, "Cancel").doClick();
		});
		// Cancel restores the saved values into the fields and the check box and leaves the stored
		// settings as they were.
		assertEquals("mail.example.org", fields.get(0).getText());
		assertTrue(button(settings, "Window always on top!").isSelected());
		assertEquals("mail.example.org", MailSettings.getProperty("host"));
	}

	/**
	 * Returns the first content-pane button with this text and fails the test if there is none.
	 */
	private static AbstractButton button(JFrame frame, String text) {
		for (Component c : frame.getContentPane().getComponents())
			if (c instanceof AbstractButton && text.equals(((AbstractButton) c).getText()))
				return (AbstractButton) c;
		throw new AssertionError("no button " + text);
	}

	@Test
	void dragMovesAndDocksTheTickerUnlessLocked() throws Exception {
		// Away from the mail list window, which opens at the screen's top left.
		MailSettings.putProperty("xPos", "400");
		MailSettings.putProperty("yPos", "200");
		new MailClient();
		JWindow ticker = ticker();
		Robot robot = new Robot();
		robot.setAutoDelay(50);
		// The press at (450, 210) lands inside the ticker; moving by (20, 20) takes the ticker
		// from (400, 200) to (420, 220).
		drag(robot, new Point(450, 210), new Point(460, 220), new Point(470, 230));
		waitFor("the move", () -> ticker.getLocation().equals(new Point(420, 220)));
		// Dragged to 20 px below the screen top, it docks at the top.
		drag(robot, new Point(470, 230), new Point(470, 130), new Point(470, 20));
		waitFor("the dock", () -> ticker.getLocation().equals(new Point(420, 0)));

		mouse(tickerButton("settings.png"), MouseEvent.MOUSE_CLICKED);
		JFrame settings = (JFrame) frame("ORBITA.mail Settings");
		SwingUtilities.invokeAndWait(() -> {
			button(settings, "Lock Window Position!").setSelected(true);
			button(settings, "Save").doClick();
		});
		// A locked ticker ignores the drag; the pause gives any move time to happen before the
		// check.
		drag(robot, new Point(470, 10), new Point(530, 200), new Point(600, 400));
		robot.delay(500);
		assertEquals(new Point(420, 0), ticker.getLocation());
	}

	/** Drags with the real pointer along the points, then rests before the release. */
	private static void drag(Robot robot, Point... path) {
		// Stepping in from one pixel to the left makes the pointer really move onto the start
		// point before the press, even if it already rests there.
		robot.mouseMove(path[0].x - 1, path[0].y);
		robot.mouseMove(path[0].x, path[0].y);
		robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
		for (Point p : path)
			robot.mouseMove(p.x, p.y);
		robot.delay(300);
		robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
	}

	@Test
	void closeStoresThePositionForTheNextStartAndTrayExitDoesNot() throws Exception {
		new MailClient();
		SwingUtilities.invokeAndWait(() -> ticker().setLocation(123, 321));
		// This manager allows everything except exit, which it turns into an exception carrying
		// the status, so the client's exit call can be checked without ending the test JVM.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			// The exception is thrown on the event thread and reaches invokeAndWait wrapped in
			// InvocationTargetException.
			InvocationTargetException exit = assertThrows(InvocationTargetException.class,
					() -> mouse(tickerButton("close.png"), MouseEvent.MOUSE_CLICKED));
			assertEquals("exit 0", exit.getCause().getMessage());
			assertEquals(0, trayIcons().length);
			assertEquals("123", MailSettings.getProperty("xPos"));
			assertEquals("321", MailSettings.getProperty("yPos"));
			// Removes the first client's windows and tray icon, so ticker() and trayIcons() find
			// only the second client's.
			closeAll();

			new MailClient();
			assertEquals(new Point(123, 321), ticker().getLocation());
			SwingUtilities.invokeAndWait(() -> ticker().setLocation(5, 5));
			if (SystemTray.isSupported()) {
				exit = assertThrows(InvocationTargetException.class, () -> trayItem("Exit"));
				assertEquals("exit 0", exit.getCause().getMessage());
			}
			// Exit from the tray does not store the (5, 5) position, so 123 remains.
			assertEquals("123", MailSettings.getProperty("xPos"));
		} finally {
			System.setSecurityManager(null);
		}
	}

	@Test
	void trayShowTickerRaisesThenRestoresAlwaysOnTop() throws Exception {
		// Without a tray this test fails instead of being skipped.
		assertTrue(SystemTray.isSupported(), "the tests run with a tray");
		new MailClient();
		List<Object> states = new ArrayList<>();
		ticker().addPropertyChangeListener("alwaysOnTop", e -> states.add(e.getNewValue()));
		trayItem("Show Ticker");
		// Showing the ticker raises it and then puts always-on-top back to its stored value, false
		// here.
		assertEquals(List.of(true, false), states);
		TrayIcon icon = trayIcons()[0];
		SwingUtilities.invokeAndWait(() -> {
			// Activating the tray icon itself runs the same raise and restore.
			for (ActionListener l : icon.getActionListeners())
				l.actionPerformed(new ActionEvent(icon, ActionEvent.ACTION_PERFORMED, null));
		});
		assertEquals(List.of(true, false, true, false), states);
	}

	private static TrayIcon[] trayIcons() {
		return SystemTray.isSupported() ? SystemTray.getSystemTray().getTrayIcons() : new TrayIcon[0];
	}

	/**
	 * Runs, on the event thread, the listeners of every item with this label; an absent label does
	 * nothing.
	 */
	private static void trayItem(String label) throws Exception {
		PopupMenu menu = trayIcons()[0].getPopupMenu();
		for (int i = 0; i < menu.getItemCount(); i++) {
			MenuItem item = menu.getItem(i);
			if (label.equals(item.getLabel()))
				SwingUtilities.invokeAndWait(() -> {
					for (ActionListener l : item.getActionListeners())
						l.actionPerformed(new ActionEvent(item, ActionEvent.ACTION_PERFORMED, label));
				});
		}
	}

	@Test
	void unparsableDelayAndPositionFallBackAndEmptyInboxShowsNoNewMails() throws Exception {
		MailSettings.putProperty("delay", "soon");
		MailSettings.putProperty("xPos", "50");
		MailSettings.putProperty("yPos", "x");
		MailClient client = new MailClient();
		// An unparsable yPos sends the ticker to (0, 0) even though xPos is valid.
		assertEquals(new Point(0, 0), ticker().getLocation());
		// The delay error shows on the label until scrolling replaces it.
		assertEquals("Delay not a number!", tickerLabel().getText());
		waitFor("the poll", () -> client.getMessageContainer() != null);
		waitFor("scrolling", () -> tickerLabel().getText().equals("No new mails!"));
	}

	@Test
	void emptyOrUnparsablePortFallsBackTo110() {
		for (String port : new String[] { "", "pop" }) {
			MailSettings.putProperty("port", port);
			PopClient client = new PopClient();
			client.createConnection();
			assertTrue(client.errorMessages.startsWith(" +++ Next Error: "), client.errorMessages);
			// The error names localhost and 110, the port used when the setting is empty or not a
			// number.
			assertTrue(client.errorMessages.contains("localhost, 110"), client.errorMessages);
		}
	}
}
