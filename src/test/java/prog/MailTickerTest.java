package prog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.MenuItem;
import java.awt.Point;
import java.awt.PopupMenu;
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
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JTextField;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class MailTickerTest extends TickerTestSupport {

	@Test
	void startShowsTickerAtStoredPositionWithImagesAndTrayIcon() throws Exception {
		MailSettings.putProperty("xPos", "40");
		MailSettings.putProperty("yPos", "60");
		new MailClient();
		JWindow ticker = ticker();
		assertEquals(new Point(40, 60), ticker.getLocation());
		assertEquals(350, ticker.getWidth());
		assertEquals(25, ticker.getHeight());
		assertEquals(19, tickerButton("close.png").getIcon().getIconWidth());
		assertEquals(19, tickerButton("settings.png").getIcon().getIconWidth());
		// The background image is painted: a pixel left of the label has its light colour.
		Robot robot = new Robot();
		waitFor("the background", () -> new Color(238, 243, 250).equals(robot.getPixelColor(45, 65)));
		assertEquals(SystemTray.isSupported() ? 1 : 0, trayIcons().length);
	}

	@Test
	void pollsRightAwayThenEveryDelayAndClosesTheConnection() throws Exception {
		MailSettings.putProperty("delay", "10000");
		deliver("a@x.org", "S1");
		MailClient client = new MailClient();
		waitFor("the first poll", () -> client.getMessageContainer() != null
				&& client.getMessageContainer().length == 1);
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
		String spaces = " ".repeat(28);
		String text = spaces + " +++ 1: a@x.org | S1 +++ 2: b@x.org | S2 +++ " + spaces;
		// One slice of 28 characters a step, back to the start at the end.
		List<String> expected = new ArrayList<>();
		for (int start = 1; start <= text.length() - 28; start++)
			addChanged(expected, text.substring(start, start + 28));
		addChanged(expected, text.substring(0, 28));
		addChanged(expected, text.substring(2, 30));
		waitFor("a whole pass", () -> shown.size() >= expected.size());
		assertEquals(expected, shown.subList(0, expected.size()));
	}

	private static void addChanged(List<String> texts, String text) {
		if (texts.isEmpty() || !texts.get(texts.size() - 1).equals(text))
			texts.add(text);
	}

	@Test
	void tickerShowsErrorsAndClearsThemAtTheNextPoll() throws Exception {
		MailSettings.putProperty("password", "wrong");
		MailSettings.putProperty("delay", "1000");
		deliver("a@x.org", "S1");
		MailClient client = new MailClient();
		List<String> shown = record(tickerLabel());
		waitFor("an error", () -> shown.stream().anyMatch(t -> t.contains(" +++ Next Error: ")));
		assertTrue(client.getPopClient().errorMessages.startsWith(" +++ Next Error: "));
		MailSettings.putProperty("password", "secret");
		waitFor("the mail", () -> shown.stream().anyMatch(t -> t.contains(" +++ 1: a@x.org | S1")));
		assertEquals("", client.getPopClient().errorMessages);
	}

	@Test
	void settingsShowSaveAsBase64AndCancelRestores() throws Exception {
		new MailClient();
		mouse(tickerButton("settings.png"), MouseEvent.MOUSE_CLICKED);
		JFrame settings = (JFrame) frame("ORBITA.mail Settings");
		List<JTextField> fields = textFields(settings.getContentPane());
		assertEquals(List.of("localhost", "bob", "secret", "" + greenMail.getPop3().getPort(), "600000"),
				texts(fields));
		String longPassword = "p".repeat(80);
		SwingUtilities.invokeAndWait(() -> {
			fields.get(0).setText("mail.example.org");
			fields.get(2).setText(longPassword);
			checkBox(settings, "Window always on top!").setSelected(true);
			button(settings, "Save").doClick();
		});
		assertFalse(settings.isShowing());
		String stored = Preferences.userNodeForPackage(MailSettings.class).get("host", "");
		assertEquals("mail.example.org", new String(Base64.getMimeDecoder().decode(stored)));
		assertEquals(longPassword, MailSettings.getProperty("password"));
		assertEquals("true", MailSettings.getProperty("alwaysontop"));
		assertTrue(ticker().isAlwaysOnTop());

		mouse(tickerButton("settings.png"), MouseEvent.MOUSE_CLICKED);
		SwingUtilities.invokeAndWait(() -> {
			fields.get(0).setText("typo");
			checkBox(settings, "Window always on top!").setSelected(false);
			button(settings, "Cancel").doClick();
		});
		assertEquals("mail.example.org", fields.get(0).getText());
		assertTrue(checkBox(settings, "Window always on top!").isSelected());
		assertEquals("mail.example.org", MailSettings.getProperty("host"));
	}

	@Test
	void dragMovesAndDocksTheTickerUnlessLocked() throws Exception {
		MailSettings.putProperty("xPos", "100");
		MailSettings.putProperty("yPos", "200");
		new MailClient();
		JWindow ticker = ticker();
		Robot robot = new Robot();
		robot.setAutoDelay(50);
		drag(robot, new Point(150, 210), new Point(160, 220), new Point(170, 230));
		waitFor("the move", () -> ticker.getLocation().equals(new Point(120, 220)));
		// Dragged to 20 px below the screen top, it docks at the top.
		drag(robot, new Point(170, 230), new Point(170, 130), new Point(170, 20));
		waitFor("the dock", () -> ticker.getLocation().equals(new Point(120, 0)));

		mouse(tickerButton("settings.png"), MouseEvent.MOUSE_CLICKED);
		Frame settings = frame("ORBITA.mail Settings");
		SwingUtilities.invokeAndWait(() -> {
			checkBox(settings, "Lock Window Position!").setSelected(true);
			button(settings, "Save").doClick();
		});
		drag(robot, new Point(170, 10), new Point(230, 200), new Point(300, 400));
		robot.delay(500);
		assertEquals(new Point(120, 0), ticker.getLocation());
	}

	/** Drags with the real pointer along the points, then rests before the release. */
	private static void drag(Robot robot, Point... path) {
		robot.mouseMove(path[0].x - 1, path[0].y);
		robot.mouseMove(path[0].x, path[0].y);
		robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
		for (Point p : path)
			robot.mouseMove(p.x, p.y);
		robot.delay(300);
		robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
		robot.waitForIdle();
	}

	@Test
	void closeStoresThePositionForTheNextStartAndTrayExitDoesNot() throws Exception {
		new MailClient();
		SwingUtilities.invokeAndWait(() -> ticker().setLocation(123, 321));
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
			InvocationTargetException exit = assertThrows(InvocationTargetException.class,
					() -> mouse(tickerButton("close.png"), MouseEvent.MOUSE_CLICKED));
			assertEquals("exit 0", exit.getCause().getMessage());
			assertEquals(0, trayIcons().length);
			assertEquals("123", MailSettings.getProperty("xPos"));
			assertEquals("321", MailSettings.getProperty("yPos"));
			closeAll();

			new MailClient();
			assertEquals(new Point(123, 321), ticker().getLocation());
			SwingUtilities.invokeAndWait(() -> ticker().setLocation(5, 5));
			if (SystemTray.isSupported()) {
				exit = assertThrows(InvocationTargetException.class, () -> trayItem("Exit"));
				assertEquals("exit 0", exit.getCause().getMessage());
			}
			assertEquals("123", MailSettings.getProperty("xPos"));
		} finally {
			System.setSecurityManager(null);
		}
	}

	@Test
	void trayShowTickerRaisesThenRestoresAlwaysOnTop() throws Exception {
		assertTrue(SystemTray.isSupported(), "the tests run with a tray");
		new MailClient();
		List<Object> states = new ArrayList<>();
		ticker().addPropertyChangeListener("alwaysOnTop", e -> states.add(e.getNewValue()));
		trayItem("Show Ticker");
		assertEquals(List.of(true, false), states);
		TrayIcon icon = trayIcons()[0];
		SwingUtilities.invokeAndWait(() -> {
			for (ActionListener l : icon.getActionListeners())
				l.actionPerformed(new ActionEvent(icon, ActionEvent.ACTION_PERFORMED, null));
		});
		assertEquals(List.of(true, false, true, false), states);
		assertFalse(ticker().isAlwaysOnTop());
	}

	@Test
	void delayNotANumberFallsBackAndEmptyInboxShowsNoNewMails() throws Exception {
		MailSettings.putProperty("delay", "soon");
		MailClient client = new MailClient();
		assertEquals("Delay not a number!", tickerLabel().getText());
		waitFor("the poll", () -> client.getMessageContainer() != null);
		waitFor("scrolling", () -> tickerLabel().getText().equals("No new mails!"));
	}

	@Test
	void unparsablePositionPutsTheTickerAtTheOrigin() throws Exception {
		MailSettings.putProperty("xPos", "50");
		MailSettings.putProperty("yPos", "x");
		new MailClient();
		assertEquals(new Point(0, 0), ticker().getLocation());
	}

	@Test
	void emptyOrUnparsablePortFallsBackTo110() {
		for (String port : new String[] { "", "pop" }) {
			MailSettings.putProperty("port", port);
			PopClient client = new PopClient();
			client.createConnection();
			assertTrue(client.errorMessages.startsWith(" +++ Next Error: "), client.errorMessages);
			assertTrue(client.errorMessages.contains("localhost, 110"), client.errorMessages);
		}
	}

	private static TrayIcon[] trayIcons() {
		return SystemTray.isSupported() ? SystemTray.getSystemTray().getTrayIcons() : new TrayIcon[0];
	}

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

	private static List<JTextField> textFields(Container pane) {
		List<JTextField> fields = new ArrayList<>();
		for (Component c : pane.getComponents())
			if (c instanceof JTextField && ((JTextField) c).isEditable())
				fields.add((JTextField) c);
		return fields;
	}

	private static List<String> texts(List<JTextField> fields) {
		List<String> texts = new ArrayList<>();
		for (JTextField field : fields)
			texts.add(field.getText());
		return texts;
	}

	private static JCheckBox checkBox(Frame frame, String text) {
		return (JCheckBox) button(frame, text);
	}

	private static AbstractButton button(Frame frame, String text) {
		for (Component c : ((JFrame) frame).getContentPane().getComponents())
			if (c instanceof AbstractButton && text.equals(((AbstractButton) c).getText()))
				return (AbstractButton) c;
		throw new AssertionError("no button " + text);
	}
}
