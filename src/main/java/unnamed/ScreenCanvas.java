package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Canvas base class for screens that can draw a poll popup on top.
 */
public abstract class ScreenCanvas extends Canvas {
    /** Popup drawn on top of the screen.*/
    public PollPopup renderer;


    /**
     * Paints the popup if one is set and running.
     *
     * @param       g The graphics object to paint on.
     */
    public final void renderFrame(Graphics g) {
        // Draws nothing unless a popup is set and marked running; the screen's own content is not
        // painted here.
        if (renderer != null && renderer.running) {
            renderer.paint(g);
        }
    }
}
