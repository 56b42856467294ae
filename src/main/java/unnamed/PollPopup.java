package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Popup with a message and a row of options, drawn over a menu canvas. The option the user picks
 * is reported through the canvas's onEvent(choice, false, onDone, doneKey).
 */
public final class PollPopup {

    public static final char[][] okLabels = {"OK".toCharArray()};
    public static final char[][] yesNoLabels = {"Yes".toCharArray(), "No".toCharArray()};
    public static final char[][] okCancelLabels = {"OK".toCharArray(), "Cancel".toCharArray()};

    /** Whether the popup is shown and takes the keys */
    public boolean running = false;

    /** The option currently chosen */
    public byte selectedOption;

    /** The option reported when the popup is closed without a choice */
    public byte cancelOption;

    private char[][] labels;
    private Vector lines = new Vector();
    private TestMenuCanvas canvas;
    private int width;
    private int height;
    private Object onDone;
    private Object doneKey;

    private static final Font font = Resources.plainFont;
    private static final int MARGIN = 6;

    /**
     * The message is wrapped once, here, for this width. The index arguments are option positions
     * in labels.
     */
    public final void show(char[] message, char[][] labels, byte type, byte defaultIndex, byte backIndex,
            TestMenuCanvas canvas, int width, int height, Object onDone, Object doneKey) {
        this.labels = labels;
        this.selectedOption = defaultIndex;
        this.cancelOption = backIndex;
        this.canvas = canvas;
        this.width = width;
        this.height = height;
        this.onDone = onDone;
        this.doneKey = doneKey;
        // The box starts one margin in and the text two margins in, so the text gets two margins
        // less on each side. A 240-pixel width leaves 216 pixels.
        wrap(new String(message), width - 4 * MARGIN);
        running = true;
    }

    /** Breaks the message into lines at its newlines and where a line would not fit. */
    private void wrap(String text, int maxWidth) {
        lines.removeAllElements();
        String[] paragraphs = AppUtils.splitString(text, "\n");
        for (int p = 0; p < paragraphs.length; p++) {
            String rest = paragraphs[p];
            while (font.stringWidth(rest) > maxWidth) {
                int end = rest.length();
                // End never drops below 1, so a word wider than the line still gives up one char
                // per line and the loop advances.
                while (end > 1 && font.stringWidth(rest.substring(0, end)) > maxWidth) {
                    end--;
                }
                // The line breaks at the last space at or before the cut. A space at index 0 is
                // ignored, because breaking there would give an empty line and no progress.
                int space = rest.lastIndexOf(' ', end);
                if (space > 0) {
                    end = space;
                }
                lines.addElement(rest.substring(0, end));
                // Drops the space at the break, so the next line does not start with it.
                rest = AppUtils.trimLeft(rest.substring(end));
            }
            lines.addElement(rest);
        }
    }

    private int boxHeight() {
        // The message lines plus two rows: a blank row and the options row. Three lines in a
        // 14-pixel font give 5*14+12 = 82.
        return (lines.size() + 2) * font.getHeight() + 2 * MARGIN;
    }

    private int boxTop() {
        // Centred, but never above the top: a box taller than the screen runs off the bottom.
        return Math.max(0, (height - boxHeight()) / 2);
    }

    private int optionsTop() {
        // The options sit in the last row, one margin above the box's bottom edge.
        return boxTop() + boxHeight() - MARGIN - font.getHeight();
    }

    private int optionWidth() {
        // The options share the text width equally. With integer division, 216 split between 2
        // options gives 108 each, and any remainder is left empty at the right.
        return (width - 4 * MARGIN) / labels.length;
    }

    public final void paint(Graphics g) {
        int top = boxTop();
        g.setFont(font);
        g.setColor(0xffffff);
        g.fillRect(MARGIN, top, width - 2 * MARGIN, boxHeight());
        g.setColor(0x000000);
        // drawRect covers width+1 by height+1 pixels, hence the -1, so the border lies on the
        // filled area.
        g.drawRect(MARGIN, top, width - 2 * MARGIN - 1, boxHeight() - 1);
        for (int i = 0; i < lines.size(); i++) {
            g.drawString((String) lines.elementAt(i), 2 * MARGIN, top + MARGIN + i * font.getHeight(),
                    Graphics.TOP | Graphics.LEFT);
        }
        int w = optionWidth();
        for (int i = 0; i < labels.length; i++) {
            int x = 2 * MARGIN + i * w;
            if (i == selectedOption) {
                g.setColor(0xd8d7d6);
                g.fillRect(x, optionsTop(), w, font.getHeight());
            }
            g.setColor(0x000000);
            g.drawString(new String(labels[i]), x + w / 2, optionsTop(), Graphics.TOP | Graphics.HCENTER);
        }
    }

    /** Left and right move between the options, select or the left soft key picks one, the right soft key cancels. */
    public final void handleKey(int keyCode, int gameAction) {
        if (keyCode == -3 || gameAction == Canvas.LEFT) {
            // Adding labels.length before the modulo keeps the index non-negative: with two
            // options, left from 0 goes to 1.
            selectedOption = (byte) ((selectedOption + labels.length - 1) % labels.length);
        } else if (keyCode == -4 || gameAction == Canvas.RIGHT) {
            selectedOption = (byte) ((selectedOption + 1) % labels.length);
        } else if (keyCode == -5 || keyCode == -6 || gameAction == Canvas.FIRE) {
            choose(selectedOption);
        } else if (keyCode == -7 || keyCode == -11) {
            choose(cancelOption);
        }
    }

    public final void pointerPressed(int x, int y) {
        if (y >= optionsTop() && y < optionsTop() + font.getHeight()) {
            // The x >= 2*MARGIN check is needed because division truncates toward zero: a tap a
            // few pixels left of the first cell would also give 0.
            int i = (x - 2 * MARGIN) / optionWidth();
            if (x >= 2 * MARGIN && i < labels.length) {
                choose((byte) i);
            }
        }
    }

    public final void dispose() {
        running = false;
    }

    /** Closes the popup, then reports the choice; the canvas may show the popup again from there. */
    private void choose(byte choice) {
        // Taken before the callback, because a show() from inside it replaces these fields.
        Object source = onDone;
        Object key = doneKey;
        selectedOption = choice;
        // Disposed before the callback, so a popup the callback shows stays running.
        dispose();
        canvas.repaint();
        canvas.onEvent(choice, false, source, key);
    }
}
