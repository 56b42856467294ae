/*
 * Draws a menu as a block of rows pushed up from the bottom of the screen over a translucent
 * orange-red fill, with no button icons. drawMenu and fillBackground both compute the total row
 * height, which is cached once it is nonzero. They then set the inherited rowSpacing to the bottom
 * baseline minus that height, so the content ends just above the image band at the bottom.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Menu view drawing its items over a translucent panel
 * anchored to the bottom of the screen.
 */
public final class ScrollPanel extends MenuView {

	private final int baseY;
	private int contentHeight = 0;

	public ScrollPanel(SelectionList menu, final int width, final int height) {
		super(menu, width, height);
		// Baseline sits 5 pixels above an image-high band at the bottom; e.g. height 320 and
		// imageHeight 40 give 275.
		baseY = height - Resources.imageHeight - 5;
		rowSpacing = baseY;
	}

	private void computeContentHeight() {

		// don't recompute on each redraw
		if (contentHeight != 0) {
			return;
		}
		int temp = 0;
		for (int i = 0; i < items.itemCount; i++) {
			// Each row adds its own height plus the inherited top padding.
			temp += items.get(i).getHeight() + top;
		}
		contentHeight = temp;
	}

	public final void drawMenu(final Graphics graphics, final SelectionList menu) {

		computeContentHeight();
		rowSpacing = baseY - contentHeight;
		super.drawMenu(graphics, menu);
	}

	public final void fillBackground(final Graphics graphics) {
		int translucentColor = 0xCCFF4500;
		computeContentHeight();
		fillBuffer(translucentColor);
		// Blits the 8-row buffer in bands down the content, clipping the last one; e.g. content 20
		// high gives bands of 8, 8 and 4 rows.
		for (int i = this.rowSpacing; i < this.rowSpacing + contentHeight; i += 8) {
			graphics.drawRGB(
				rgbBuffer,
				0,
				width,
				gap,
				i,
				width - 2 * gap + 1,
				Math.min(8, this.rowSpacing + contentHeight - i),
				true);
		}
	}

	private void fillBuffer(final int argb) {

		// The buffer is reused while width is unchanged, and the color argument is then not
		// applied again.
		if (rgbBuffer != null && rgbBuffer.length == width * 8) {
			return; // already done
		}
		rgbBuffer = new int[width * 8];
		for (int i = 0; i < rgbBuffer.length; i++) {
			rgbBuffer[i] = argb;
		}
	}

	public final void drawIcon(final Graphics graphics) {
		// No button icons in ScrollPanel
	}
}
