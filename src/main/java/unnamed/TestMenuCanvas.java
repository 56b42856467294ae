/*
 * Shows a stack of SelectionList menus, routing key and pointer input to navigation and running a
 * background thread that animates slides between menu levels. Going deeper pushes the current menu
 * on menuStack and going back pops it, each time through startTransition(), which hands the change
 * to the animation thread under lock. A second menu can be overlaid with setMenuOpen(), which
 * parks the current list in savedMenu. Popups are PollPopup renderers installed by setScreen();
 * while one is running it receives all keys and pointer presses before the menu does.
 */
package unnamed;

import java.util.Stack;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * <p>Menu canvas with slide transitions between menu levels and popup messages.</p>
 */
public class TestMenuCanvas 
    extends ScreenCanvas 
    implements Runnable
{
    /**
     * pendingMenu is the menu a transition moves to and is what paint() slides in; fromMenu and
     * pendingMenu are written under lock.
     */
    public SelectionList currentMenu;
    public SelectionList pendingMenu;
    public SelectionList fromMenu;
    /**
     * Holds the underlying menu while an overlay menu opened by setMenuOpen() is current.
     */
    public SelectionList savedMenu;

    /** Previous menu levels */
    public Stack menuStack = new Stack();

    /**
     * Both flags are changed only while holding lock; startTransition() waits for
     * transitionRunning to clear before starting another slide.
     */
    public boolean transitionForward = false;
    public boolean transitionRunning = false;

    /** Whether the menu screen is open */
    public boolean menuOpen = false;

    public Object lock = new Object();

    /**
     * animationStep counts from 0 up to animationSteps during a slide and is reset to 0 when it
     * ends; with animationSteps at 0 a transition finishes at once.
     */
    public int animationStep;
    public int animationSteps;

    public long stepDelay;

    /**
     * Static, so all instances share the soft-key area of the last constructed canvas; e.g. a
     * screen height of 320 with a 40-pixel image puts menuTop at 280.
     */
    public static int menuTop;

    public static int screenWidth;

    /** Instantiates a menu canvas */
    public TestMenuCanvas() {

        // set fullscreen mode
        setFullScreenMode(true);

        menuTop = getHeight() - Resources.imageHeight;
        screenWidth = getWidth();

        // initialize slide-in animation
        setAnimation(0, 20);

        // The thread blocks in run() until the first transition starts, so it does nothing before
        // currentMenu is assigned below.
        new Thread(this, "MenuCanvas").start();

        currentMenu = new SelectionList("Menu");
        currentMenu.listener = new MenuView(currentMenu, getWidth(), getHeight());
    }

    /** Update the back menu label */
    public final void updateMenuLabels(SelectionList current) {
        // Applies the "More" label to the menu that is current after a swap; passing null, as
        // closing does, leaves the label unchanged.
        if (current != null) {
            currentMenu.listener.backLabel = "More";
        }
    }

    /** Turns the menu screen on or off */
    public final void setMenuOpen(boolean open, SelectionList current) {

        // Only a change of state swaps lists, so opening twice does not overwrite savedMenu with
        // the overlay itself.
        if (open && !menuOpen) {
            savedMenu = currentMenu;
            currentMenu = current;

        } else if (menuOpen && !open) {
            currentMenu = savedMenu;
        }

        updateMenuLabels(current);
        menuOpen = open;
        repaint();
    }

    /** Handles key presses */
    public void keyPressed(int keyCode) {

        // A running popup consumes the key; the repaint at the end of this method is skipped on
        // that path.
        if (null != renderer && renderer.running) {
            renderer.handleKey(keyCode, getGameAction(keyCode));

        } else {
            switch (keyCode) {
            case -1:
                //up
                currentMenu.previous();
                break;

            case -2:
                //down
                currentMenu.next();
                break;

                // left soft key
                case -6:

                    // The left soft key behaves exactly like the select key.
                    keyPressed(-5);

                    break;

                    // delete key
                    case -8:

                        // Only an item whose selected flag is set is removed.
                        ListItem item = currentMenu.current();
                        if (item.selected) {
                            currentMenu.remove(item);
                        }

                        break;

                        // right soft key
                    case -7:

                        // An item with a target toggles the overlay menu; otherwise the key falls
                        // back to going back a level, or to -11 when the back stack is empty.
                        if (currentMenu.current().hasTarget()) {

                            // toggle the menu
                            setMenuOpen(!menuOpen, currentMenu.current().target);

                        } else {
                            keyPressed(hasBackStack() ? -3 : -11);
                        }

                        break;

                    // Closes an open overlay first, else goes back a level, else calls
                    // onBackAction().
                    case -11:

                        if (menuOpen) {                   
                            // menu is open, close it
                            setMenuOpen(false, null);

                        } else if (hasBackStack()) {
                            // go back one menu level
                            keyPressed(-3);

                        } else {
                            // no back action, let subclass decide
                            onBackAction();
                        }

                        break;


                    // An item with a submenu is entered as if -4 were pressed; otherwise it is
                    // activated.
                    case -5:
                        ListItem chosen = currentMenu.current();
                        if (chosen.hasSubmenu()) {
                            keyPressed(-4);
                        } else {
                            chosen.activate();
                        }
                        break;

                        // back key
                    case -3:

                        // Ignored while a slide is running, so the back stack cannot be popped
                        // more than once per transition.
                        if (hasBackStack() && !transitionRunning) {

                            SelectionList menu = popMenu();

                            startTransition(currentMenu, menu, false);
                            currentMenu = menu;
                        }

                        break;

                        // RIGHT
                    case -4:

                        // The parent is pushed only after the transition is queued, and
                        // currentMenu then already points at the submenu while it slides in.
                        SelectionList sub = currentMenu.current().submenu;
                        if (sub != null && !transitionRunning) {

                            // transition to sub-menu
                            startTransition(currentMenu, sub, true);

                            // store the current parent
                            pushMenu(currentMenu);
                            currentMenu = sub;
                        }
                        break;

                    default:
                        break;

                }

            }

            repaint();
        }

        /**
         * Left soft key area: x from 0 to the image width inclusive, at or below menuTop.
         */
        public static boolean isLeftSoftKeyHit(int x, int y) {
            return (x >= 0 && x <= Resources.imageWidth) && y >= menuTop;
        }

        public static boolean isRightSoftKeyHit(int x, int y) {
            return (x >= screenWidth - Resources.imageWidth && y >= menuTop);
        }

        public static void drawSoftKeys(Graphics g, int width, String leftLabel, String rightLabel) {
            // draw soft keys

            g.setFont(Resources.plainFont);

            if (leftLabel != null) {
                g.drawImage(Resources.getImage(Resources.softkeyLeftIndex), 0, menuTop, Graphics.LEFT | Graphics.TOP);
                g.setColor(0);
                // Labels are centred slightly inward of each icon's middle: 5 pixels left of it on
                // the left key and 5 pixels right of it on the right key.
                g.drawString(leftLabel, Resources.imageWidth/2-5, menuTop, Graphics.HCENTER | Graphics.TOP);
            }

            if (rightLabel != null) {
                Image sk2Icon = Resources.getImage(Resources.softkeyRightIndex); // use different icon
                g.drawImage(sk2Icon, width - Resources.imageWidth, menuTop, Graphics.LEFT | Graphics.TOP);
                g.setColor(0);
                g.drawString(rightLabel, width - sk2Icon.getWidth()/2+5, menuTop, Graphics.HCENTER | Graphics.TOP);
            }
        }

        public void pointerPressed(int x, int y) {        

            // The popup gets the pointer first and the menu ignores the press.
            if (null != renderer && renderer.running) {
                renderer.pointerPressed(x, y);
                repaint();
                return;
            }

            if (isLeftSoftKeyHit(x, y)) {
                keyPressed(-6);
                return;
            }

            if (isRightSoftKeyHit(x, y)) {
                keyPressed(-7);
                return;
            }

            ListItem hit = itemAt(x, y);
            if (hit != null) {
                System.err.println(getClass().getName()+": Item hit "+hit.label);

                // Tapping the highlighted item enters its submenu when the icon is hit and selects
                // it otherwise; tapping any other item only highlights it.
                if (currentMenu.current().equals(hit)) {
                    // select this item           
                    keyPressed(hit.hitIcon(x, y) ? -4 : -5);
                } else {
                    currentMenu.select(hit);                
                }
                repaint();            
            }
        }

        /**
         * Returns the first item in list order whose bounds contain the point, or null when none
         * does.
         */
        public final ListItem itemAt(int x, int y) {
            for (int i = 0, n = currentMenu.itemCount; i < n; ++i) {
                ListItem li = currentMenu.get(i);
                if (li.contains(x, y)) {
                    return li;
                }
            }
            return null;
        }

        /** Moves to the given menu, optionally one level deeper in the menu tree */
        public final void startTransition(SelectionList from, SelectionList to, boolean forward) {

            // If a slide is running its thread is woken and this caller waits until it finishes;
            // only then are the direction and running flag set and the animation thread notified.
            synchronized (lock) {
                fromMenu = from;
                pendingMenu = to;
                if (transitionRunning) {
                    // wake the animation thread
                    lock.notifyAll();
                }
                while (transitionRunning) {
                    try {
                        lock.wait();
                    } catch (InterruptedException ic) {
                    }
                }
                transitionForward = forward;
                transitionRunning = true;
                lock.notifyAll();
            }
        }


        /** Returns whether there is  a parent  menu  in the back stack */
        public final synchronized boolean hasBackStack() {
            return !menuStack.empty();
        }

        /** Pushes a menu on the back stack */
        public final void pushMenu(SelectionList menu) {
            menuStack.push(menu);
        }

        /** Pops the last menu from the back stack */
        public final SelectionList popMenu() {
            // Returns null on an empty stack; keyPressed() checks hasBackStack() first.
            if (!menuStack.empty()) { 
                return (SelectionList)menuStack.pop();
            }
            return null;
        }

        /** Called when the user presses the back button and no menu is active */
        public void onBackAction() {}

        /** Paints this screen */
        public void paint(Graphics g) {

            // During a slide the menu listener draws the incoming menu at the current step; with
            // zero steps the normal menu is drawn.
            if (transitionRunning && animationSteps > 0) {

                // display the incoming menu
                currentMenu.listener.drawSlide(g, pendingMenu, transitionForward, animationStep, animationSteps);

                return;
            }

            // The overlay is drawn over the saved menu and its label is switched to "Back" on
            // every paint.
            if (menuOpen) {
                savedMenu.listener.drawMenu(g, savedMenu);
                currentMenu.listener.backLabel = "Back";
            }

            currentMenu.listener.drawMenu(g, currentMenu);

            renderFrame(g);
        }

        public void keyRepeated(int keyCode) {
            // Only up and down repeat while held.
            if (keyCode == -1 || keyCode == -2) {
                keyPressed(keyCode);
            }
        }

        public final void setAnimation(int steps, long delay) {
            animationSteps = steps;
            stepDelay = delay;
        }

        /** Animation thread */
        public void run() {
            // Waits under lock for transitionRunning, then advances one step per stepDelay with a
            // repaint each time; lock.wait() releases the lock between steps so startTransition()
            // can run. At the end it resets the step, clears the flag, repaints and wakes any
            // caller waiting in startTransition().
            while (true) {

                synchronized (lock) {
                    while (!transitionRunning) {
                        try {
                            lock.wait();
                        } catch (InterruptedException ic) {
                        }
                    }
                    transitionRunning = true;

                    while (animationStep < animationSteps) {
                        try {
                            lock.wait(stepDelay);
                        } catch (InterruptedException ic) {
                            ic.printStackTrace();
                        }
                        repaint();
                        ++animationStep;
                    }

                    animationStep = 0;
                    transitionRunning = false;
                    repaint();

                    lock.notifyAll();
                }
            }
        }

        /** Default implementation for handling event notifications */
        public void onEvent(byte evt, boolean success, Object param1, Object param2) {
        }


	
	/** Shows a message popup */
	public final void showMessage(String message, int type) {
		// Uses the popup's OK labels, default and back index 0, and no completion callback.
		setScreen(message.toCharArray(), PollPopup.okLabels, type, 0, 0, null, null);
	}	
	
    /** Shows a popup, closing the one currently shown */
    public final synchronized PollPopup setScreen(char[] msgStr, char[][] labels, int type, int defaultIndex, int backIndex, Object onDone, Object doneKey) {

        // A running popup is cancelled by reporting its cancel option to onEvent(), disposed, and
        // kept as the cached instance for reuse.
        if (null != renderer && renderer.running) {
            PollPopup oldCanvas = renderer;
            onEvent(oldCanvas.cancelOption, true, null, null);
            oldCanvas.dispose();
            cachedCanvas = oldCanvas;
        }

        PollPopup display = ensureCanvas();
        display.show(msgStr, labels, (byte)type, (byte)defaultIndex, (byte)backIndex, 
                        this, getWidth(), getHeight(), onDone, doneKey);

        renderer = display;
        repaint();
        return display;
    }

    /** Cached extension canvas */
    private PollPopup cachedCanvas;

    /** Returns the cached extension canvas */
    private synchronized PollPopup ensureCanvas() {
        // A single PollPopup is created lazily and reused by every later setScreen() call.
        if (null == cachedCanvas) {
            cachedCanvas = new PollPopup();
        }
        return cachedCanvas;
    }
}
