/*
 * Builds an undecorated 275 × 148 frame over a background image, holding five hidden rows and two
 * page labels in the lower right corner. Each row is a mail icon, a text label and a delete icon.
 * The getters hand out the label arrays so other code can fill, show or hide the rows. The frame
 * is shown as soon as it is built and can be dragged by its background.
 */
package prog;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

public class MainWindow {

	private JFrame mainWindow;

	private JLabel pageNumber = new JLabel("1");
	private JLabel currentPageNumber = new JLabel("1 /");

	/**
	 * The three arrays are parallel: index i holds the text, mail icon and delete icon of the same
	 * row.
	 */
	private JLabel mailLabel[] = new JLabel[5];
	private JLabel mailIcons[] = new JLabel[5];
	private JLabel delIcons[] = new JLabel[5];

	String mailIconURL = "mail1.gif";
	String delIconURL = "deleteX.gif";
	String backgroundUrl = "background.png";
	String recycleUrl = "state_resolved.gif";
	String recycleMailUrl = "mail1grey.gif";

	public JLabel getPageNumberLabel() {
		return pageNumber;
	}

	public JLabel[] getMailLabel() {
		return mailLabel;
	}

	public JLabel[] getDelIcons() {
		return delIcons;
	}

	public JLabel[] getMailIcons() {
		return mailIcons;
	}

	public JFrame getWindow() {
		return mainWindow;
	}

	public MainWindow() {

		int winX = 275;
		int winY = 148;

		// The light background colour is also used as the text colour of both page labels.
		Color mainColor = new Color(238, 243, 250);
		Color foreColor = new Color(0, 0, 0);

		mainWindow = new JFrame("KEAGEN.mail");

		mainWindow.setUndecorated(true);

		mainWindow.setSize(new Dimension(winX, winY));

		mainWindow.getContentPane().setLayout(null);

		mainWindow.getContentPane().setBackground(mainColor);

		int labelheight = 18;
		int labelwidth = 200;
		int iconwidth = 50;
		int iconheight = 14;
		int mailIconX = 0;
		int delIconX = 230;
		// Rows start at y 28 and step 18 px, giving rows at 28, 46, 64, 82 and 100. The icons sit
		// 3 px lower than their text.
		int labely = 28;
		int labelx = 50;

		int sizeXpage = 20;
		int sizeYpage = 25;

		pageNumber.setForeground(mainColor);
		currentPageNumber.setForeground(mainColor);

		ImagePanel mainPanel = new ImagePanel(backgroundUrl);
		mainPanel.setBounds(0, 0, winX, winY);

		// Drag moves the frame, keeping the grab offset recorded by mouseMoved under the pointer.
		mainPanel.addMouseMotionListener(new MouseMotionAdapter() {
			private Point mouseOnClick;

			public void mouseMoved(MouseEvent me) {
				mouseOnClick = me.getPoint();
			}

			public void mouseDragged(MouseEvent me) {
				Point mouseInFrame = me.getPoint();
				// The panel sits at 0,0 of the content pane, so panel and frame coordinates match
				// here.
				SwingUtilities.convertPointToScreen(mouseInFrame, mainPanel);
				mainWindow.setBounds(mouseInFrame.x - mouseOnClick.x,
						mouseInFrame.y - mouseOnClick.y, winX, winY);
			}

		});

		mainWindow.getContentPane().add(mainPanel);

		for (int i = 0; i < mailLabel.length; i++) {
			mailLabel[i] = new JLabel();
			mailLabel[i].setBounds(labelx, labely, labelwidth, labelheight);
			// Every row starts hidden with placeholder text, until other code fills and shows it
			// through the getters.
			mailLabel[i].setVisible(false);
			mailLabel[i].setText("Mail");
			mailLabel[i].setForeground(foreColor);
			mailLabel[i].setOpaque(false);
			mainPanel.add(mailLabel[i]);
			mailIcons[i] = new JLabel(new ImageIcon(mailIconURL));
			mailIcons[i].setBounds(mailIconX, labely + 3, iconwidth, iconheight);
			mailIcons[i].setVisible(false);
			mainPanel.add(mailIcons[i]);
			delIcons[i] = new JLabel(new ImageIcon(delIconURL));
			delIcons[i]
					.setBounds(delIconX, labely + 3, iconwidth, iconheight);
			delIcons[i].setVisible(false);
			mainPanel.add(delIcons[i]);
			labely = labely + labelheight;
		}
		// pageNumber sits at (255,123). currentPageNumber sits 37 px further left at (238,123), so
		// the pair read as "1 / 1".
		pageNumber.setBounds(winX - sizeXpage, winY - sizeYpage, sizeXpage,
				sizeYpage);
		currentPageNumber.setBounds(winX - sizeXpage * 2 + 3, winY - sizeYpage,
				sizeXpage, sizeYpage);

		mainPanel.add(pageNumber);
		mainPanel.add(currentPageNumber);

		mainWindow.setVisible(true);
	}
}
