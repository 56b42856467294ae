/*
 * Keeps an ordered Vector of ListItem entries with a cursor position that wraps around at both
 * ends. itemCount mirrors the Vector size: add, remove and clear update it so the navigation
 * methods can use it without asking the Vector.
 */
package unnamed;

import java.util.Vector;

/**
 * A selection list.
 */
public final class SelectionList {
    
    private Vector items;
    
    public MenuView listener;
    
    public int itemCount;
    
    public int position;
    
    /**
     * Constructor. 
     */
    public SelectionList(String name) {
        items = new Vector();
        itemCount = 0;
        position = 0;
    }

    /**
     * Moving back from the first entry wraps to the last, e.g. with 3 items position 0 becomes 2.
     */
    public final void previous() {
        if (position > 0) {
            position--;
        }
        else if (position == 0) {
            position = itemCount - 1;
        }
    }
    
    /**
     * Moving forward from the last entry wraps to 0, e.g. with 3 items position 2 becomes 0.
     */
    public final void next() {
        if (position < (itemCount - 1)) {
            position++;
        }
        else if (position == (itemCount - 1)) {
            position = 0;
        }   
    }

    public final void add(ListItem item) {
        items.addElement(item);
        itemCount++;
    }
    
    public final ListItem current() {
        return get(position);
    }
    
    /**
     * Returns null instead of throwing when the index is outside the stored items, such as on an
     * empty list.
     */
    public final ListItem get(int index) {
        try { 
            return (ListItem) items.elementAt(index);
        } catch (ArrayIndexOutOfBoundsException e) {
            //Es wird versucht, etwas aus einer leeren Liste zu bekommen
            return null;
        }
    }
    
    
    /**
     * Removing the first entry shifts every later entry down one place, so a cursor past 0 steps
     * back through previous to keep its entry; removing other entries leaves position as it is.
     */
    public final void remove(ListItem item) {
        if (item == items.elementAt(0)) {
            if (position > 0) {
                previous();
            }
            else {
                position = 0;
            }
        }
        if (items.contains(item)) {
            items.removeElement(item);
            itemCount--;
        }
    }
    
    public final void clear() {
        items.removeAllElements();
        itemCount = 0;
        position = 0;
    }
    
    /**
     * An item that is not in the list leaves the position unchanged.
     */
    public final void select(ListItem item) {
        int itemPos;
        if ((itemPos = items.indexOf(item)) != -1) {
            position = itemPos;
        }
    }
}
