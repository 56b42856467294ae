package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * String, URL, time and image helpers shared by the tests and the menu.
 */
public final class AppUtils {

    private AppUtils() {
    }

    /**
     * Scales an image to a square two lines of the bold menu font high, so a state icon spans a
     * test's menu row (its name and its state). A null image (one that could not be loaded)
     * stays null.
     */
    public static Image resizeImage(Image source) {
        if (source == null) {
            return null;
        }
        // A 16-pixel bold font gives a 32 by 32 icon, whatever the source size.
        int size = 2 * Resources.boldFont.getHeight();
        int w = source.getWidth();
        int h = source.getHeight();
        int[] in = new int[w * h];
        source.getRGB(in, 0, w, 0, 0, w, h);
        int[] out = new int[size * size];
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                // Nearest-neighbour sampling: y*h/size stays below h and x*w/size below w, so the
                // index stays in range. A 64-wide source at size 32 reads every second column.
                out[y * size + x] = in[(y * h / size) * w + (x * w / size)];
            }
        }
        // The true keeps the alpha channel, so transparent parts of the icon stay transparent.
        return Image.createRGBImage(out, size, size, true);
    }

    /**
     * Splits a string at every occurrence of the separator; empty parts are kept, so a blank
     * line between CRLFs gives an empty string. Returns null for a null string.
     */
    public static String[] splitString(String str, String separator) {
        if (str == null) {
            return null;
        }
        Vector parts = new Vector();
        int start = 0;
        int pos;
        while ((pos = str.indexOf(separator, start)) != -1) {
            parts.addElement(str.substring(start, pos));
            start = pos + separator.length();
        }
        // The part after the last separator is always added: "a\n" gives {"a", ""}, and a string
        // without the separator gives one part.
        parts.addElement(str.substring(start));
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    /** Removes leading white space. */
    public static String trimLeft(String str) {
        int i = 0;
        // Every char up to and including the space counts, so control characters are removed too.
        while (i < str.length() && str.charAt(i) <= ' ') {
            i++;
        }
        return str.substring(i);
    }

    /** Parses a time value given as a whole number; throws NumberFormatException otherwise. */
    public static long parseTime(String str) {
        // The trim lets surrounding blanks and a trailing CR through: " 1500\r" gives 1500.
        return Long.parseLong(str.trim());
    }

    /**
     * Splits "scheme://host:port/first/rest" into {scheme, host, port, "/first", "rest"}. A
     * missing port is empty, and a missing path gives "" for both path parts.
     */
    public static String[] parseUrl(String url) {
        String[] parts = {"", "", "", "", ""};
        int pos = url.indexOf("://");
        if (pos != -1) {
            parts[0] = url.substring(0, pos);
            url = url.substring(pos + 3);
        }
        pos = url.indexOf('/');
        String authority = pos == -1 ? url : url.substring(0, pos);
        String path = pos == -1 ? "" : url.substring(pos + 1);
        pos = authority.indexOf(':');
        parts[1] = pos == -1 ? authority : authority.substring(0, pos);
        parts[2] = pos == -1 ? "" : authority.substring(pos + 1);
        if (path.length() > 0) {
            pos = path.indexOf('/');
            parts[3] = "/" + (pos == -1 ? path : path.substring(0, pos));
            parts[4] = pos == -1 ? "" : path.substring(pos + 1);
        }
        return parts;
    }
}
