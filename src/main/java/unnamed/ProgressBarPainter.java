package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Draws a bar filling percent of the width inside a one pixel border, and restores the previous
 * color.
 */
public final class ProgressBarPainter {

    public static void drawProgressBar(final Graphics g, final int x, int y, int width, int height, int percent) {
        int cc = g.getColor();
        int white = 0xB3B2B1;
        int red = 0xFF4500;
        g.setColor(white);
        g.fillRect(x, y, width, height);
        g.setColor(red);
        g.fillRect(x + 1, y + 1, (percent * (width - 2)) / 100, height - 2);
        g.setColor(cc);
    }
}
