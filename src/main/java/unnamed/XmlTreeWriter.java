package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public final class XmlTreeWriter extends XmlLoader {
    public String rootName;
    private Hashtable attributesByDepth = new Hashtable(10);
    private Hashtable textByDepth = new Hashtable(10);
    public Vector childNames = new Vector(10);

    private int depth = -1;

    public XmlTreeWriter() {
        super(false, false);
    }

    public final void startDocument() throws SAXException {
    }

    public final void handleText(String name, String value) throws SAXException {
        if (value != null) {
            textByDepth.put(new Integer(depth), value);
        }
        System.out.println("processText :" + name + ":" + value + ":" + depth);
    }

    public final void handleElement(String name, Attributes attrs) throws SAXException {
        depth++;
        Hashtable attributes = new Hashtable(2);
        for (int i = 0; attrs != null && i < attrs.getLength(); i++) {
            attributes.put(attrs.getQName(i), attrs.getValue(i));
        }
        if (attrs != null) {
            attributesByDepth.put(new Integer(depth), attributes);
        }
        if (rootName == null) {
            rootName = name;
        } else {
            childNames.addElement(name);
        }
    }

    public final String toString() {
        StringBuffer strBuf = new StringBuffer();
        String childName = null;

        // write out the root tags
        strBuf.append(formatOpenTag(rootName, 0));
        for (int i = 0; childNames != null && i < childNames.size(); i++) {
            childName = (String)childNames.elementAt(i);
            strBuf.append(formatOpenTag(childName, (i + 1)));
            strBuf.append(formatCloseTag(childName));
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
            tag.append(text);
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

        for(attrNames = attributes.keys(); attrNames.hasMoreElements();){
            attributesStr.append(" ");
            attrName = (String)attrNames.nextElement();
            attrValue = (String)attributes.get(attrName);
            attributesStr.append(attrName);
            attributesStr.append("=\"");
            attributesStr.append(attrValue);
            attributesStr.append("\"");
        }
        return attributesStr.toString();
    }
}
