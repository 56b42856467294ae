/*
 * An abstract entry of a selection list that holds a label, an optional icon, the list that owns
 * it and optional submenu and target lists, and leaves activate to subclasses. paint draws the
 * item's separator lines, selection background, icon, label and, when selected with a submenu, a
 * right arrow. setPosition stores the top-left corner that contains tests against. drawIcon stores
 * the arrow's position that hitIcon tests against, so hitIcon only gives a real answer after a
 * selected item with a submenu has been painted. getHeight sets the vertical size for all of
 * these.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Labelled item of a selection list, with an optional icon and submenu.
 *
 */
public abstract class ListItem {

	public String label;
	public Image icon;
	public boolean selected = false;
	public SelectionList submenu;
	public SelectionList target;
	public SelectionList owner;

	/**
	 * Both stay at -1 until setPosition is called.
	 */
	private int left = -1, top = -1;
	/**
	 * contains uses this as the item's horizontal extent; it starts at 0, so hit testing covers
	 * only the left edge until the owner sets it.
	 */
	public int width = 0;
	/**
	 * iconX and iconY are set only by drawIcon, when the submenu arrow is drawn.
	 */
	private int iconX = -1;
	private int iconY = -1;

	public ListItem(String label, Image icon, SelectionList owner) {
		this.label = label;
		this.icon = icon;
		this.owner = owner;
	}

	public ListItem(String label, SelectionList owner) {
		this(label, null, owner);
	}

	public abstract void activate();

	public final boolean hasTarget() {
		return this.target != null ? true : false;
	}

	public final void setPosition(int xPos, int yPos) {
		this.left = xPos;
		this.top = yPos;
		}
	
	public final boolean contains(int xPos, int yPos) {
		// Both bounds are inclusive: with left 10 and width 100, x values 10 through 110 match.
		if(xPos >= this.left && xPos <= this.left + width) {
			if(yPos >= this.top && yPos <= this.top + getHeight()) {
				return true;
				}
			}
		return false;
		}

	/** Test iff x and y is within bounds of graphical icon representation. */
	public final boolean hitIcon(int xPos, int yPos) {
		Image image = null;
		int h = 0, w = 0;
		// The arrow image gives the hit box size; if it is missing, w and h stay 0 and only the
		// exact stored point matches.
		image = Resources.getImage(Resources.rightArrowIndex);
		if(image != null) {
			h = image.getHeight();
			w = image.getWidth();
			}
		if(xPos >= this.iconX && xPos <= this.iconX + w) {
			System.err.println(this.getClass().getName() + ": " + "inside x");
			if(yPos >= this.iconY && yPos <= this.iconY + h) {
				return true;
				}
			System.err.println(this.getClass().getName() + ": " + "not inside y");
			}
		System.err.println(this.getClass().getName() + ": " + "not inside x");
		return false;
		}
	
	public final boolean hasSubmenu() {
		return (this.submenu != null) ? true : false;
		}

	public Image getIcon() {
		return this.icon;
		}
	
	public final void paint(Graphics g, int xPos, int yPos, boolean selected) {
		MenuView menu = owner.listener;
		final int totWidth = menu.width;
		final int h = getHeight();
		g.setColor(0xaea9a8);
		// The separator lines are inset by one gap on each side of the menu width.
		int bd = 2 * menu.gap;
		g.drawLine(xPos, yPos - 1, xPos + (totWidth - bd), yPos - 1);
		g.drawLine(xPos, yPos + h + 1, xPos + (totWidth - bd), yPos + h + 1);
		final int midY = 1;
		yPos += midY;
		if(selected) {												
			g.setColor(0xd8d7d6);
			g.fillRect(xPos + midY, yPos, (totWidth - menu.gap * 2) - 2, h - midY);
			}
		final int left = 2;
		int offset = left;
		// With a 16-pixel icon the text starts 20 pixels in; without an icon it also starts 2 + 18
		// = 20 pixels in, so labels line up either way.
		if(getIcon() != null) {
			g.drawImage(getIcon(), xPos, yPos + (h - getIcon().getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
			offset = getIcon().getWidth() + 4;
			}
		else offset += 18;
		g.setColor(selected ? 0x000000 : 0x585858);
		final int textYOffset = 0;
		xPos += offset;
		yPos += textYOffset;
		g.setFont(Resources.boldFont);
		drawText(g, this.label, xPos, yPos);
		// The arrow's x is measured from the menu width, not from xPos, so it sits 20 pixels from
		// the right no matter how long the label is.
		drawIcon(g, totWidth - 20, yPos, selected);
		}
	
	/** Override this method to customize text presentation. */
	public void drawText(Graphics g, String text, int xPos, int yPos) {
		final int textHeight = g.getFont().getHeight();
		g.drawString(text, xPos, yPos + (getHeight() - textHeight) / 2, Graphics.TOP | Graphics.LEFT);
		}
	
	public final void drawIcon(Graphics g, int xPos, int yPos, boolean selected) {
		if(hasSubmenu() && selected) {
			Image image = Resources.getImage(Resources.rightArrowIndex);
			this.iconX = xPos;
			// Centres the arrow vertically in the item's height.
			this.iconY = yPos + (getHeight() - image.getHeight()) / 2;
			g.drawImage(image, this.iconX, this.iconY, Graphics.TOP | Graphics.LEFT);
			}
		}

	/** 
	 * Height of item, from the bold font height and the icon height. 
	 */
	public final int getHeight() {
		// With a 14-pixel bold font and a 16-pixel icon the height is 16 + 2 = 18; without an icon
		// it is 14 + 2 = 16.
		return Math.max(Resources.boldFont.getHeight(), (getIcon() != null ? getIcon().getHeight() : 0)) + 2;		
		}
	
	}
