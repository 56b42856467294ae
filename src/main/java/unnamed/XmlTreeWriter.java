/*
 * Records the elements, attributes and text of a parsed XML document and writes them back out as a
 * string of tags. handleElement numbers elements in document order and keeps each one's attributes
 * and text under that number. Meanwhile, open tracks nesting, so each non-root element is stored
 * with its level. toString then walks the stored names in order, using the levels and a stack to
 * decide which tags to close before each new one opens.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public final class XmlTreeWriter extends XmlLoader {
    public String rootName;
    /**
     * Keyed by the element's order number (root 0, then 1, 2, ... in document order), not its
     * nesting depth.
     */
    private Hashtable attributesByDepth = new Hashtable(10);
    /**
     * Same keys as attributesByDepth; text goes to the element started most recently, even after a
     * child of it has closed.
     */
    private Hashtable textByDepth = new Hashtable(10);
    public Vector childNames = new Vector(10);
    /** How deep each element of childNames sits: 2 for the root's children, 3 below them. */
    private Vector childLevels = new Vector(10);
    /** The number of the root's own children. */
    public int childCount = 0;

    /**
     * Only ever increases, so it counts elements started; starting at -1 makes the root 0.
     */
    private int depth = -1;
    /**
     * Current nesting level: 1 inside the root, 2 inside its children; endElement lowers it.
     */
    private int open = 0;

    public XmlTreeWriter() {
        super(false, false);
    }

    public final void startDocument() throws SAXException {
    }

    public final void handleText(String name, String value) throws SAXException {
        if (value != null) {
            // Text may arrive in several pieces, e.g. around an entity reference.
            String earlier = (String)textByDepth.get(new Integer(depth));
            textByDepth.put(new Integer(depth), earlier == null ? value : earlier + value);
        }
        System.out.println("processText :" + name + ":" + value + ":" + depth);
    }

    public final void handleElement(String name, Attributes attrs) throws SAXException {
        depth++;
        open++;
        Hashtable attributes = new Hashtable(2);
        for (int i = 0; attrs != null && i < attrs.getLength(); i++) {
            // A repeated qualified name keeps the last value.
            attributes.put(attrs.getQName(i), attrs.getValue(i));
        }
        if (attrs != null) {
            attributesByDepth.put(new Integer(depth), attributes);
        }
        // The first element becomes the root; every later one joins childNames.
        if (rootName == null) {
            rootName = name;
        } else {
            childNames.addElement(name);
            childLevels.addElement(new Integer(open));
            if (open == 2) {
                childCount++;
            }
        }
    }

    public void endElement(String uri, String localName, String qName) throws SAXException {
        // The base handling runs before the level drops.
        super.endElement(uri, localName, qName);
        open--;
    }

    public final String toString() {
        StringBuffer strBuf = new StringBuffer();
        String childName = null;

        Stack openNames = new Stack();

        // write out the root tags
        strBuf.append(formatOpenTag(rootName, 0));
        // Example: children A (level 2), A1 (level 3), B (level 2). A and A1 are pushed with
        // nothing closed. For B, the stack sizes 2 and then 1 are both at least 1, so A1 and A are
        // closed before B opens.
        for (int i = 0; childNames != null && i < childNames.size(); i++) {
            childName = (String)childNames.elementAt(i);
            // closes the open elements that this one does not sit in
            while (openNames.size() >= ((Integer)childLevels.elementAt(i)).intValue() - 1) {
                strBuf.append(formatCloseTag((String)openNames.pop()));
            }
            // i + 1 is the child's order number, matching the keys used while parsing.
            strBuf.append(formatOpenTag(childName, (i + 1)));
            openNames.push(childName);
        }
        while (!openNames.empty()) {
            strBuf.append(formatCloseTag((String)openNames.pop()));
        }
        strBuf.append(formatCloseTag(rootName));

        return strBuf.toString();
    }

    private String formatOpenTag(String name, int depth){
        StringBuffer tag = new StringBuffer();

        tag.append("<");
        tag.append(name);
        tag.append(formatAttributes(depth));

        String text = (String)textByDepth.get(new Integer(depth));

        tag.append(">");
        if (text != null) {
            tag.append(HttpTestCase.escapeXml(text));
        }
        return tag.toString();
    }

    private static String formatCloseTag(String name){
        StringBuffer tag = new StringBuffer();

        tag.append("</");
        tag.append(name);
        tag.append(">");
        return tag.toString();
    }

    private String formatAttributes(int depth){
        StringBuffer attributesStr = new StringBuffer();
        Hashtable attributes = (Hashtable)attributesByDepth.get(new Integer(depth));
        Enumeration attrNames = null;
        String attrName = null;
        String attrValue = null;

        // No element was parsed at this depth when no document was.
        if (attributes == null) {
            return "";
        }
        // Hashtable key order is unspecified, so attributes may come out in a different order than
        // in the parsed document.
        for(attrNames = attributes.keys(); attrNames.hasMoreElements();){
            attributesStr.append(" ");
            attrName = (String)attrNames.nextElement();
            attrValue = (String)attributes.get(attrName);
            attributesStr.append(attrName);
            attributesStr.append("=\"");
            attributesStr.append(HttpTestCase.escapeXml(attrValue));
            attributesStr.append("\"");
        }
        return attributesStr.toString();
    }
}
