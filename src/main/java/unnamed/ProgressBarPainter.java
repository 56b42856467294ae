/*
 * Draws a progress bar as a grey box with a one-pixel-inset orange fill, restoring the caller's
 * color afterwards.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ProgressBarPainter {

    public static void drawProgressBar(final Graphics g, final int x, int y, int width, int height, int percent) {
        int previousColor = g.getColor();
        int grey = 0xB3B2B1;
        int orange = 0xFF4500;
        g.setColor(grey);
        g.fillRect(x, y, width, height);
        g.setColor(orange);
        // At 50 percent and width 102, the fill is 50 pixels wide.
        g.fillRect(x + 1, y + 1, (percent * (width - 2)) / 100, height - 2);
        g.setColor(previousColor);
    }
}
