package prog;

import java.awt.Graphics;
import java.awt.Image;

import javax.swing.ImageIcon;
import javax.swing.JPanel;

/**
 * A panel that paints the image file named by its argument, resolved from the working directory,
 * as its background. It has no layout, so its children stay where their bounds put them.
 */
public class ImagePanel extends JPanel {

	private Image image;

	public ImagePanel(String imageUrl) {
		image = new ImageIcon(imageUrl).getImage();
		setLayout(null);
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		g.drawImage(image, 0, 0, this);
	}
}
