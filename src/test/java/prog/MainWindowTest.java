/*
 * Tests the mail list window that the client opens after its first poll, and the POP deletion path
 * on its own. The list's components are read by position: three per row for five rows, then the
 * page count at index 15, so every helper depends on that order. With a one-second delay,
 * refreshes follow new deliveries quickly, and the tests wait until the visible rows change.
 */
package prog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.event.MouseEvent;

import javax.mail.Message;
import javax.swing.JFrame;
import javax.swing.JLabel;

import org.junit.jupiter.api.Test;

class MainWindowTest extends TickerTestSupport {

	/** The mail list's components: per row the subject, the mail icon and the delete icon, then the page number. */
	private static Component[] listParts() {
		return ((Container) ((JFrame) frame("KEAGEN.mail")).getContentPane().getComponent(0)).getComponents();
	}

	private static JLabel subject(int row) {
		return (JLabel) listParts()[3 * row];
	}

	private static JLabel delIcon(int row) {
		return (JLabel) listParts()[3 * row + 2];
	}

	private static String pages() {
		// Index 15 follows the five rows of three components each.
		return ((JLabel) listParts()[15]).getText();
	}

	@Test
	void firstPollOpensTheListOfFiveAndARefreshHidesLeftOverRows() throws Exception {
		MailSettings.putProperty("delay", "1000");
		for (int i = 1; i <= 7; i++)
			deliver("a@x.org", "S" + i);
		new MailClient();
		// The last row's delete icon shows only once all five rows are filled.
		waitFor("the mail list", () -> frame("KEAGEN.mail") != null && delIcon(4).isVisible());
		for (int row = 0; row < 5; row++) {
			assertTrue(subject(row).isVisible() && listParts()[3 * row + 1].isVisible() && delIcon(row).isVisible());
			assertEquals("S" + (row + 1), subject(row).getText());
		}
		// Seven mails at five a page make two pages.
		assertEquals("2", pages());

		Container panel = (Container) ((JFrame) frame("KEAGEN.mail")).getContentPane().getComponent(0);
		// The move at (5, 5) sets the drag's start; dragging to (45, 25) then shifts the frame by
		// (40, 20) from its top-left start.
		mouse(panel, MouseEvent.MOUSE_MOVED);
		panel.dispatchEvent(new MouseEvent(panel, MouseEvent.MOUSE_DRAGGED, 0, 0, 45, 25, 1, false));
		assertEquals(new Point(40, 20), frame("KEAGEN.mail").getLocation());

		greenMail.purgeEmailFromAllMailboxes();
		for (int i = 1; i <= 5; i++)
			deliver("b@x.org", "T" + i);
		// Five new mails replace the old list and fit on one page.
		waitFor("a refresh", () -> subject(4).getText().equals("T5") && subject(4).isVisible());
		assertEquals("T1", subject(0).getText());
		assertEquals("1", pages());

		greenMail.purgeEmailFromAllMailboxes();
		deliver("b@x.org", "U1");
		deliver("b@x.org", "U2");
		// With two mails, rows 2 to 4 are hidden rather than keeping their old texts.
		waitFor("the next refresh", () -> subject(1).getText().equals("U2") && !subject(4).isVisible());
		assertEquals("U1", subject(0).getText());
		assertFalse(subject(2).isVisible() || delIcon(2).isVisible() || delIcon(4).isVisible());
		assertEquals("1", pages());
	}

	@Test
	void deleteIconTogglesItsRowBeforeAndAfterARefresh() throws Exception {
		MailSettings.putProperty("delay", "1000");
		deliver("a@x.org", "S1");
		new MailClient();
		waitFor("the mail list", () -> frame("KEAGEN.mail") != null && delIcon(0).isVisible());
		// Releasing on the delete icon marks the row: grey subject, resolved icon and grey mail
		// icon.
		mouse(delIcon(0), MouseEvent.MOUSE_RELEASED);
		assertEquals(Color.GRAY, subject(0).getForeground());
		assertEquals("state_resolved.gif", iconFile(delIcon(0).getIcon()));
		assertEquals("mail1grey.gif", iconFile(((JLabel) listParts()[1]).getIcon()));

		deliver("a@x.org", "S2");
		waitFor("the refresh", () -> subject(1).isVisible());
		// The refresh drops the marks, so the first row shows unmarked again.
		assertEquals(Color.BLACK, subject(0).getForeground());
		mouse(delIcon(1), MouseEvent.MOUSE_RELEASED);
		assertEquals(Color.GRAY, subject(1).getForeground());
		// A second release unmarks the row and restores both icons.
		mouse(delIcon(1), MouseEvent.MOUSE_RELEASED);
		assertEquals(Color.BLACK, subject(1).getForeground());
		assertEquals("deleteX.gif", iconFile(delIcon(1).getIcon()));
		assertEquals("mail1.gif", iconFile(((JLabel) listParts()[4]).getIcon()));
	}

	@Test
	void deleteMessagesRemovesThatMailFromTheServer() throws Exception {
		deliver("a@x.org", "S1");
		deliver("a@x.org", "S2");
		deliver("a@x.org", "S3");
		// Drives PopClient directly, without any windows.
		PopClient client = new PopClient();
		client.createConnection();
		client.retrieveMessages();
		client.deleteMessages(0);
		// The first delete closed the inbox, so the second one reads it again: S2 is now first.
		client.deleteMessages(0);
		client.closeConnection();
		// An empty errorMessages means every step succeeded.
		assertEquals("", client.errorMessages);
		Message[] left = greenMail.getReceivedMessages();
		assertEquals(1, left.length);
		assertEquals("S3", left[0].getSubject());
	}
}
