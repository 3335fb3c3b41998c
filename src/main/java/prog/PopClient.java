/*
 * Wraps a JavaMail POP3 store with its inbox: it connects with the host, user, password and port
 * from the settings, fetches the inbox messages, deletes one by index and closes. Failures are
 * never thrown. They are appended to the public errorMessages string, which callers clear before a
 * poll and test for emptiness afterwards. createConnection must run first, since it creates the
 * store and inbox folder that the other methods use.
 */
package prog;

import java.util.Properties;

import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.NoSuchProviderException;
import javax.mail.Provider;
import javax.mail.Session;
import javax.mail.Store;

public class PopClient {

	/**
	 * Empty means no error. Each failure appends " +++ Next Error: " and the exception message.
	 */
	public String errorMessages = "";

	private Properties properties = new Properties();

	private int port = 110;

	private Session session;

	private Store store = null;

	private Folder folder;

	private Message messages[];

	public Message[] getMessages() {
		return messages;
	}

	public void setMessages(Message intoMessages[]) {
		messages = intoMessages;
	}

	public void saveErrorMessage(Exception e) {
		errorMessages = errorMessages + " +++ Next Error: " + e.getMessage();
	}

	public PopClient() {
		// An empty port setting keeps 110, and an unparseable one also falls back to 110.
		if (!MailSettings.getProperty("port").equalsIgnoreCase(""))
			try {
				port = Integer.parseInt(MailSettings.getProperty("port"));
			} catch (Exception e) {
				port = 110;
			}
		// Uses the process-wide default session, created with these empty properties on the first
		// call.
		session = Session.getDefaultInstance(properties, null);
	}

	public void createConnection() {
		try {
			Provider pop3provider = new Provider(Provider.Type.STORE, "pop3",
					"com.sun.mail.pop3.POP3Store", "Sun Microsystems, Inc", "");
			// The provider is added again on every connection before the store is fetched.
			session.addProvider(pop3provider);
			store = session.getStore("pop3");
			connectStore();
			// Only looks up the inbox. Opening it is left to retrieveMessages or deleteMessages.
			folder = store.getFolder("inbox");
		} catch (NoSuchProviderException e) {
			saveErrorMessage(e);
			e.printStackTrace();
		} catch (MessagingException e) {
			saveErrorMessage(e);
		}
	}

	/**
	 * store stays null until createConnection gets one from the session, so this call needs that
	 * step first.
	 */
	public boolean isConnected() {
		return store.isConnected();
	}

	public void connectStore() {
		try {
			store.connect(MailSettings.getProperty("host"), port,
					MailSettings.getProperty("user"), MailSettings
							.getProperty("password"));
		} catch (MessagingException e) {
			saveErrorMessage(e);
		}

	}

	public void retrieveMessages() {
		try {
			if (folder != null) {
				// Opened read/write so that delete flags can be set on the fetched messages.
				folder.open(Folder.READ_WRITE);
				if (folder.isOpen())
					messages = folder.getMessages();
				else
					saveErrorMessage(new Exception(
							"Folder not open!"));
			} else {
				saveErrorMessage(new Exception(
						"Folder not initalized!"));
			}
		} catch (MessagingException e) {
			saveErrorMessage(e);
		}
	}

	public void deleteMessages(int placeNumber) {
		try {
			// A closed inbox, as an earlier delete leaves it, is opened again and its mails read
			// anew, since the messages of the last opening no longer belong to the server's list.
			if (!folder.isOpen()) {
				folder.open(Folder.READ_WRITE);
				messages = folder.getMessages();
			}
			// placeNumber is a zero-based index into the array, so 0 flags the first message
			// fetched.
			messages[placeNumber].setFlag(Flags.Flag.DELETED, true);
			// Closing with expunge applies the delete now and leaves the folder closed, which the
			// next delete detects above.
			folder.close(true);
		} catch (MessagingException e) {
			saveErrorMessage(e);
		}
	}

	public void closeConnection() {
		if (isConnected()) {
			try {
				// Closing with expunge also removes any messages still flagged deleted.
				if(folder.isOpen())
					folder.close(true);
				store.close();
			} catch (MessagingException e) {
				saveErrorMessage(e);
			}
		}
	}

}
