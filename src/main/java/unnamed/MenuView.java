package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * This class contains methods for drawing the skeleton of the menu screen.
 */
public class MenuView {

    /**
     * Defines the y-coordinate of the top of the area where list items can be shown.
     */
    public int top;
    /**
     * ARGB pixels of one band of rows, which ScrollPanel fills and draws as its translucent
     * background.
     */
    public int[] rgbBuffer;
    /**
     * Vertical gap between menu items, in pixels. For example, if this property equals 15, the vertical space
     * between the bottom of one item and the top of the next is 15 pixels.
     */
    public int gap;
    /**
     * Row spacing.
     */
    public int rowSpacing;
    /**
     * Defines the y-coordinate of the bottomY of the area where list items can be shown.
     */
    public int bottomY;
    public String selectLabel;
    public String backLabel;
    /**
     * Selection list for this menu view.
     */
    public SelectionList items;
    /**
     * Width of the canvas.
     */
    public final int width;
    /**
     * Height of the canvas.
     */
    public final int height;
    public boolean scrollable;
    public int scrollOffset;
    public int scrollIndex;
    public int scrollPosition;
    /**
     * x-position of the icon
     */
    public int iconX;
    /**
     * y-position of the icon
     */
    public int iconY;

    /**
     * Creates a new menu view for a selection list.
     * @param items the selection list
     * @param width width of the ui canvas
     * @param height height of the ui canvas
     */
    public MenuView(SelectionList items, int width, int height) {
        this.scrollable = false;
        this.scrollOffset = 0;
        this.scrollIndex = 0;
        this.scrollPosition = 0;
        this.iconX = 4;
        this.iconY = 3;
        this.top = 2;
        this.gap = 8;
        this.rowSpacing = 60;
        // 12888 is an RGB int, so the background is a dark blue.
        this.backgroundColor = 12888;
        this.items = items;
        this.width = width;
        this.height = height;
        this.selectLabel = "Select";
        this.backLabel = "Back";
        // Leaves 15 pixels at the bottom for the soft key bar drawn by drawButtons.
        bottomY = height - 15;
    }
    public int backgroundColor;

    /**
     * Draws the menu to the graphics context argument.
     * @param g graphics context
     */
    public void drawMenu(Graphics g, SelectionList list) {
        // The arguments fill drawItemList's x, y and padding: gap becomes the x, rowSpacing the
        // starting y, and top the padding between rows.
        drawItems(g, list, gap, rowSpacing, top);
    }

    /**
     * @param g graphics context
     * @param list
     * @param backwards whether we should go back in the hierarchy
     * @param slideFrame which frame we are on
     * @param totalFrames number of total frames
     */
    public final void drawSlide(Graphics g, SelectionList list, boolean backwards, int slideFrame, int totalFrames) {

        // Eases the slide in along a quarter sine wave. With width 240, gap 8, and frame 1 of 2:
        // 224*sin(pi/4) is about 158, so the x is 240-158=82.
        int slideOffset = (int) ((width - 2 * gap)
                * Math.sin(Math.PI / 2 * ((double) slideFrame / totalFrames)));
        // A negative offset slides in from the left when going back in the hierarchy; both
        // directions come to rest at x = 2 * gap.
        int slideDirection = backwards ? -1 : 1;

        drawItems(g, list, slideDirection * (width - 2 * gap - slideOffset) + 2 * gap, rowSpacing, top);
    }

    /**
     * Renders the canvas to the supplied Graphics context
     * @param g graphics context
     * @param list
     * @param gap gap between menu items
     * @param rowSpacing row spacing
     * @param top top padding height
     */
    public final void drawItems(Graphics g, SelectionList list, int gap, int rowSpacing, int top) {
        fillBackground(g);
        drawIcon(g);
        drawItemList(g, list, gap, rowSpacing, top);
        drawButtons(g);
    }

    /**
     * Renders the soft button bar.
     * @param g the graphics context
     */
    public final void drawButtons(Graphics g) {
        TestMenuCanvas.drawSoftKeys(g, width, selectLabel, backLabel);
    }

    /**
     * Renders the button icon.
     * @param g the graphics context
     */
    public void drawIcon(Graphics g) {
        // (iconX, iconY) is the image's top left corner; wider screens get a different image.
        g.drawImage(Resources.getImage(width > 220 ? Resources.menuBackgroundIndex : Resources.menuHeaderIndex), iconX, iconY, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Renders the list.
     * @param g the graphics context
     * @param list
     * @param x
     * @param y
     * @param padding
     */
    public final void drawItemList(Graphics g, SelectionList list, int x, int y, int padding) {

        int nrItems = list.itemCount;
        int currentSelected = list.position;
        int yPosition = y;
        // An empty list returns here, before averageItemHeight would divide by zero.
        if (nrItems < 1) {
            return;
        }
        int averageHeight = averageItemHeight(list);
        final int bottomY = this.bottomY;
        // For example, bottomY 305, y 60, padding 2 and average height 33 give 245/35 = 7 visible
        // rows.
        int nrVisibleItems = (bottomY - yPosition) / (padding + averageHeight); // Calculates the max number of items that fit inside the visible area
        // Calculate how large portion of the full list is shown, from 0.0 (empty) to 1.0 (full).
        double visible = Math.min((double) nrVisibleItems / (double) nrItems, 1.0);

        // Now setup limits of the list, ie: which elements to render.
        int[] range = computeVisibleRange(currentSelected, nrItems, nrVisibleItems);

        int i = range[0];

        // Note that if there are too many lines to render, we stop rendering before we get down this far.

        for (; (i <= range[1] || yPosition < bottomY - averageHeight) && i <= nrItems - 1; i++) {

            ListItem currentItem = list.get(i);
            currentItem.setPosition(x, yPosition);
            currentItem.width = width;
            currentItem.paint(g, x, yPosition, i == currentSelected);
            // From here on, the item just painted stands in for the average height in the space
            // check.
            averageHeight = currentItem.getHeight();

            yPosition += padding + averageHeight;
        }

        // Render scroll bar
        if (scrollable && (visible < 1.0)) {
            // The scroll fields are passed as the bar's x, top and bottom.
            drawScrollBar(g, visible, range[0], nrItems, scrollOffset, scrollIndex, scrollPosition);
        }
    }

    /**
     * Computes the average height of all items in the list.
     * @param list the list
     * @return average item height
     */
    private static int averageItemHeight(SelectionList list) {
        int meanHeight = 0;
        int itemCount = list.itemCount;
        for (int i = 0; i < itemCount; i++) {
            ListItem listItem = list.get(i);
            meanHeight += listItem.getHeight();
        }
        // Integer division; the caller makes sure there is at least one item.
        meanHeight = (meanHeight / itemCount);
        return meanHeight;
    }
    public static int barColorBack = 0;
    public static int barColorFront = 0;

    /**
     * Renders the scroll bar of a menu.
     * @param g the graphics context
     * @param visible fraction of the list that is visible
     * @param firstVisibleIndex index of the first visible item
     * @param itemCount number of items
     * @param x x-coordinate of the bar
     * @param top y-coordinate of the top of the bar
     * @param bottom y-coordinate of the bottom of the bar
     */
    public static void drawScrollBar(Graphics g, double visible, int firstVisibleIndex, int itemCount, int x, int top, int bottom) {
        int barHeight = bottom - top;

        // For example, first index 5 of 20 items puts the thumb a quarter of the way down; 50%
        // visible makes it half the bar tall.
        double pos = (double) firstVisibleIndex / (double) itemCount; // What part of the list is shown, from 0 to 1.

        int pbarHeight = (int) (visible * barHeight); // Convert the fraction of the list that's visible to pixels.
        int pbarY = (int) (pos * barHeight) + top; // Convert top position to pixels.

        // Start by drawing a border around the progress bar.
        g.setColor(barColorBack);
        // Note that width is 5, not 4, to acknowledge for the fill shifting.
        // Background
        g.fillRect(x - 1, top - 1, 5, barHeight + 2);

        // Draw the outer circumference.
        g.setColor(barColorFront);
        g.fillRect(x, top, 3, barHeight + 1);

        // Then draw the progress bar showing which part of the list is shown.
        g.setColor(barColorBack);
        g.fillRect(x, pbarY, 3, pbarHeight);
    }

    /**
     * Computes the range of which items to render.
     * @param currentSelected current selected item
     * @param nrItems number of items
     * @param maxListHeight maximum number of visible items
     * @return range of item indices
     */
    private static int[] computeVisibleRange(int currentSelected, int nrItems, int maxListHeight) {

        int firstListObject;
        int lastListObject;

        // maxListHeight is a number of rows, not pixels.
        if (nrItems > maxListHeight) { // Too many lines to fit, only render as many as possible, centered on the selected object if possible.
            if (currentSelected + 1 < maxListHeight) { // The selected object is near the start. Display the first maxListHeight objects.
                firstListObject = 0; // Start with obj. 0
                lastListObject = maxListHeight - 1;
            } else if (currentSelected < maxListHeight - 1 || currentSelected >= (nrItems - maxListHeight)) { // The selected object is near the end. Just display the last maxListHeight objects.
                firstListObject = nrItems - maxListHeight;
                lastListObject = firstListObject + maxListHeight - 1;
            } else { // Render area starting just above the selected object.
                // Shows one item above the selection so it is not pinned to the top edge, unless
                // only one row fits and the selection takes it.
                firstListObject = currentSelected - (maxListHeight > 1 ? 1 : 0);
                lastListObject = firstListObject + maxListHeight - 1;
            }
        } else { // We have few lines, so just display all of them.
            firstListObject = 0;
            lastListObject = nrItems - 1;
        }
        // And return the results
        int[] toReturn = new int[2];
        toReturn[0] = firstListObject;
        toReturn[1] = lastListObject;
        return toReturn;
    }

    /**
     * Fills background.
     * @param g the graphics context
     */
    public void fillBackground(Graphics g) {
        g.setColor(backgroundColor);
        g.fillRect(0, 0, width, height);
    }
}
