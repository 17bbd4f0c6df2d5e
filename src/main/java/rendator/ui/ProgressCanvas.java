/*
 * Paints a loading screen: a white field, an optional background image at the top-left, and a
 * centred bar whose orange part grows with a percentage. Every setter repaints, and the Отмена
 * command goes to the owner's listener.
 */
package rendator.ui;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Loading screen: the given background with a progress bar over it. Its Отмена (STOP) goes to the
 * owner.
 */
public final class ProgressCanvas extends Canvas {
	private Image background = null;

	private int percent = 0;

	public ProgressCanvas(CommandListener owner) {
		addCommand(new Command("Отмена", Command.STOP, 1));
		setCommandListener(owner);
	}

	public void setBackground(Image image) {
		background = image;
		repaint();
	}

	public void setProgress(int percent) {
		// The value is clamped to 0..100 so the filled width never leaves the bar; 150 becomes 100
		// and -5 becomes 0.
		this.percent = Math.max(0, Math.min(100, percent));
		repaint();
	}

	public void show() {
		setProgress(0);
	}

	/**
	 * Lets go of the background image.
	 */
	public void hide() {
		background = null;
	}

	protected void paint(Graphics g) {
		int w = getWidth();
		int h = getHeight();

		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, w, h);
		if (background != null) {
			g.drawImage(background, 0, 0, Graphics.LEFT | Graphics.TOP);
		}

		// The bar is three quarters of the width, centred. On a 240-pixel-wide screen it is 180
		// wide starting at x 30, and 40 percent fills 72 of it.
		int barWidth = w * 3 / 4;
		int barHeight = 10;
		int x = (w - barWidth) / 2;
		int y = (h - barHeight) / 2;
		g.setColor(0xFFFFFF);
		g.fillRect(x, y, barWidth, barHeight);
		g.setColor(0xFF6600);
		g.fillRect(x, y, barWidth * percent / 100, barHeight);
		g.setColor(0x000000);
		g.drawRect(x, y, barWidth, barHeight);
	}
}
