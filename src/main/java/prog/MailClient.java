package prog;

import java.awt.Color;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.swing.ImageIcon;

public class MailClient {
	private PopClient popClient;
	private Message[] messageContainer;
	private boolean[] delMessages;
	private MainWindow mainWindow;
	public boolean errorOccured=false;

	public PopClient getPopClient() {
		return popClient;
	}

	public Message[] getMessageContainer() {
		return messageContainer;
	}

	/**
	 * Reloadet alle Daten des Postfachs. Dazu gehört:
	 * - Lade die neuen Nachrichten Objekte.
	 * - Erzeuge die Container für die zum Löschen markierten Nachrichten entsprechend der Anzahl der neuen Nachrichten.
	 * - Lade neue Seitenzahl.
	 * @param page
	 * Die zu ladende Seite (derzeit nicht verwendet).
	 */
	public void reloadMessages(int page) {
		// Messages are fetched again and the container is replaced, so any index held from before
		// now refers to the new list. The delete flags are then reallocated, one per message and
		// all false, which drops every earlier mark.
		popClient.retrieveMessages();
		messageContainer = popClient.getMessages();

		// Clear delMessages for currently stored messages
		delMessages = new boolean[messageContainer.length];

		// Must come after the container is replaced, since the page number is derived from its
		// length.
		setPageNumber();

		// Reset the message panel and check for the retrieved messages.
		for (int i = 0; i < 5; i++) {

			// The panel has five rows. Each row is hidden first and shown again only if a message
			// exists at that index, so rows left over from a longer earlier list disappear.
			try {

				// ...make the labels and the del buttons invisible again.
				mainWindow.getMailLabel()[i].setVisible(false);
				mainWindow.getDelIcons()[i].setVisible(false);
				mainWindow.getMailIcons()[i].setVisible(false);
				// The marks were dropped, so every row shows unmarked again.
				mainWindow.getMailLabel()[i].setForeground(Color.BLACK);
				mainWindow.getDelIcons()[i].setIcon(new ImageIcon(mainWindow.delIconURL));
				mainWindow.getMailIcons()[i].setIcon(new ImageIcon(mainWindow.mailIconURL));

				// Enable the labels and the del buttons for the retrieved messages.
				if (i < messageContainer.length
						&& messageContainer[i] != null) {
					mainWindow.getMailLabel()[i].setVisible(true);
					mainWindow.getDelIcons()[i].setVisible(true);
					mainWindow.getMailIcons()[i].setVisible(true);
					mainWindow.getMailLabel()[i].setText(messageContainer[i]
							.getSubject());
				}
			} catch (MessagingException e) {
				e.printStackTrace();
			}// END TRY-CATCH
		}// END FOR-LOOP
	}

	/**
	 * Toggle the delete status of the given message.
	 * @param messageNumber
	 * The index of the message whose status is toggled.
	 */
	public void toggleDelMessage(int messageNumber) {
		// Invert status of the message to delete.
		delMessages[messageNumber] = !delMessages[messageNumber];

		// Grey out or restore the label, the mail icon and the del icon.
		if (!delMessages[messageNumber]) {
			// delMessages exists once initMainWindow has run, and messageNumber must index both it
			// and the window's row arrays. Unmarked rows get black text and the normal
			// icons; marked rows get grey text and the recycle icons.
			mainWindow.getMailLabel()[messageNumber].setForeground(Color.BLACK);
			mainWindow.getDelIcons()[messageNumber]
					.setIcon(new ImageIcon(mainWindow.delIconURL));
			mainWindow.getMailIcons()[messageNumber]
					.setIcon(new ImageIcon(mainWindow.mailIconURL));
		} else {
			mainWindow.getMailLabel()[messageNumber].setForeground(Color.GRAY);
			mainWindow.getDelIcons()[messageNumber]
					.setIcon(new ImageIcon(mainWindow.recycleUrl));
			mainWindow.getMailIcons()[messageNumber]
					.setIcon(new ImageIcon(mainWindow.recycleMailUrl));
		}// END IF-ELSE
	}// END TOGGLEDELMESSAGE()

	/**
	 * Aktualisiere die Seitenzahl im Hauptfenster.
	 */
	public void setPageNumber() {
		// Integer division, five messages per page: 0 to 5 messages give "1", 7 give "2", 12 give "3".
		mainWindow.getPageNumberLabel().setText("" + (1+(messageContainer.length - 1) / 5));
	}// END SETPAGENUMBER()

	/**
	 * Intialisiere das Haupt Fenster. Das erfasst die Labels und buttons auf die später die Nachrichten gezeichnet werden.
	 */
	public void initMainWindow() {
		// Builds a new window on each call and reads messageContainer, so firstRetrieveMessage
		// must have filled it first.
		mainWindow = new MainWindow();
		// One mark per message from the start, so a delete icon toggles before the first refresh.
		delMessages = new boolean[messageContainer.length];

		// The panel has five rows, as in reloadMessages.
		for (int i = 0; i < 5; i++) {
			// The listener needs an effectively final copy of i, so each delete icon toggles its
			// own row.
			final int messageNumber = i;
			// Add the mouse listener to the delete icon of every row, so a row that a later
			// refresh fills toggles too.
			mainWindow.getDelIcons()[i].addMouseListener(new MouseListener() {

				@Override
				public void mouseClicked(MouseEvent arg0) {
					// ignore
				}

				@Override
				public void mouseEntered(MouseEvent e) {
					// ignore
				}

				@Override
				public void mouseExited(MouseEvent e) {
					// ignore
				}

				@Override
				public void mousePressed(MouseEvent e) {
					// ignore
				}

				@Override
				public void mouseReleased(MouseEvent e) {
					// Only the release toggles, so one press and release flips the mark
					// exactly once.
					toggleDelMessage(messageNumber);
				}
			});
			try {
				setPageNumber();

				if (i < messageContainer.length && messageContainer[i] != null) {
					String currentSubject = messageContainer[i].getSubject();
					mainWindow.getMailLabel()[i].setVisible(true);
					mainWindow.getDelIcons()[i].setVisible(true);
					mainWindow.getMailIcons()[i].setVisible(true);
					mainWindow.getMailLabel()[i].setText(currentSubject);

				} else {
					mainWindow.getMailLabel()[i].setVisible(false);
					mainWindow.getDelIcons()[i].setVisible(false);
					mainWindow.getMailIcons()[i].setVisible(false);
				}// END IF-ELSE
			} catch (MessagingException e) {
				e.printStackTrace();
			}// END TRY-CATCH
		}// END FOR-LOOP
	}// END INITMAINWINDOW()
	
	public void firstRetrieveMessage(){
		popClient.retrieveMessages();
		messageContainer = popClient.getMessages();
	}

	/**
	 * The ticker receives this client; no reference to it is kept here.
	 */
	public MailClient() {
		popClient = new PopClient();
		new MailTicker(this);
	}

	public static void main(String[] argv) {
		new MailClient();
	}

}
