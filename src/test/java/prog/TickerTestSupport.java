/*
 * Gives each test a fresh POP3 server on a free port and a cleared preference node whose settings
 * point at it; afterwards it removes every window and tray icon so the next test finds only its
 * own. The lookup helpers walk live windows and component trees by type, position or icon
 * description. waitFor polls, since the client works on its own threads.
 */
package prog;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.prefs.Preferences;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;

/**
 * Starts GreenMail on loopback with the user bob/secret, stores settings that point at it, and
 * finds the windows that MailClient opens.
 */
abstract class TickerTestSupport {

	GreenMail greenMail;
	GreenMailUser bob;

	@BeforeEach
	void startServer() throws Exception {
		// A dynamic port avoids clashing with any server already bound to the test port.
		greenMail = new GreenMail(ServerSetupTest.POP3.dynamicPort());
		greenMail.start();
		bob = greenMail.setUser("bob@localhost", "bob", "secret");
		// Clearing first drops values left by earlier tests, such as a stored position or lock.
		Preferences.userNodeForPackage(MailSettings.class).clear();
		MailSettings.putProperty("host", "localhost");
		MailSettings.putProperty("port", "" + greenMail.getPop3().getPort());
		MailSettings.putProperty("user", "bob");
		MailSettings.putProperty("password", "secret");
		// A ten-minute delay limits a test to the start-up poll unless it sets a shorter one.
		MailSettings.putProperty("delay", "600000");
	}

	@AfterEach
	void closeAll() {
		greenMail.stop();
		for (Window window : Window.getWindows())
			window.dispose();
		if (SystemTray.isSupported())
			for (TrayIcon icon : SystemTray.getSystemTray().getTrayIcons())
				SystemTray.getSystemTray().remove(icon);
	}

	void deliver(String from, String subject) {
		bob.deliver(GreenMailUtil.createTextEmail("bob@localhost", from, subject, "body",
				greenMail.getPop3().getServerSetup()));
	}

	static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		// Up to 400 checks 100 ms apart, about 40 s, then one final check before failing.
		for (int i = 0; i < 400 && !condition.getAsBoolean(); i++)
			Thread.sleep(100);
		if (!condition.getAsBoolean())
			throw new AssertionError("timed out waiting for " + what);
	}

	/** The newest showing ticker window. */
	static JWindow ticker() {
		JWindow found = null;
		// The last match in getWindows order wins.
		for (Window window : Window.getWindows())
			if (window instanceof JWindow && window.isShowing())
				found = (JWindow) window;
		return found;
	}

	static Container tickerPanel() {
		return (Container) ticker().getContentPane().getComponent(0);
	}

	static JLabel tickerLabel() {
		return (JLabel) tickerPanel().getComponent(0);
	}

	static JButton tickerButton(String imageFile) {
		for (Component c : tickerPanel().getComponents())
			if (c instanceof JButton && imageFile.equals(iconFile(((JButton) c).getIcon())))
				return (JButton) c;
		throw new AssertionError("no button " + imageFile);
	}

	static String iconFile(Icon icon) {
		// Icons are matched by their description, which the tests compare with bare file names; an
		// icon that is not an ImageIcon fails the cast.
		return ((ImageIcon) icon).getDescription();
	}

	/** The newest showing frame with this title. */
	static Frame frame(String title) {
		Frame found = null;
		for (Frame frame : Frame.getFrames())
			if (frame.isShowing() && title.equals(frame.getTitle()))
				found = frame;
		return found;
	}

	/** Records every text the label shows from now on. */
	static List<String> record(JLabel label) {
		// The listener adds on the event thread while the test thread reads, hence a thread-safe
		// list.
		List<String> texts = new CopyOnWriteArrayList<>();
		label.addPropertyChangeListener("text", e -> texts.add((String) e.getNewValue()));
		return texts;
	}

	/** Sends a mouse event to the component on the event thread, as a user's mouse would. */
	static void mouse(Component c, int id) throws Exception {
		// Clicks at (5, 5) with button 1 and a click count of one.
		SwingUtilities.invokeAndWait(() -> c.dispatchEvent(new MouseEvent(c, id,
				System.currentTimeMillis(), 0, 5, 5, 1, false, MouseEvent.BUTTON1)));
	}
}
