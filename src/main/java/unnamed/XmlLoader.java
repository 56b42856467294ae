/*
 * Base SAX handler that parses XML from a stream or an HTTP URL and hands subclasses each element
 * start with its attributes, plus each non-blank run of text with the name of the innermost open
 * element. startElement pushes the element name and endElement pops it, so the stack top is the
 * element whose text is arriving. parse is synchronized, so one instance handles one document at a
 * time, and it closes the given stream whether parsing succeeds or throws.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Stack;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public abstract class XmlLoader extends DefaultHandler {
    public final boolean namespaceAware;
    /**
     * Shared across calls; a parse that throws partway can leave names on it for the next
     * document.
     */
    private Stack elementStack = new Stack();

    public abstract void startDocument() throws SAXException;

    public abstract void handleElement(String element, Attributes attributes)
        throws SAXException;

    public abstract void handleText(String element, String text)
        throws SAXException;

    public XmlLoader(boolean namespaceAware, boolean validating) {
        this.namespaceAware = namespaceAware;
    }

    /**
     * A new SAXParserFactory is built per call, so the namespace setting and entity features apply
     * to this parse only.
     */
    public final synchronized void parse(InputStream input)
        throws IOException, ParserConfigurationException, SAXException {
        SAXParserFactory parserFactory = SAXParserFactory.newInstance();
        parserFactory.setNamespaceAware(this.namespaceAware);
        // Refuse external entities where the parser supports these features
        try {
            parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (Exception e) {
            // parser does not know these features
        }
        try {
            parserFactory.newSAXParser().parse(new InputSource(input), this);
        } finally {
            // Runs after parsing ends or throws; an IOException from close propagates and, if
            // parsing also threw, replaces that exception.
            closeStream(input);
        }
    }

    public static void closeStream(InputStream stream)
        throws IOException {
        if (stream != null) {
            stream.close();
        }

    }

    /**
     * Parses the body only on HTTP 200 and returns the response code either way. The connection is
     * closed on every path.
     */
    public final int fetch(String url)
        throws IOException, ParserConfigurationException, SAXException {
        HttpConnection connection = (HttpConnection) Connector.open(url);
        int responseCode;
        try {
            // For any other code, for example 404, the body is not read and the code is returned
            // for the caller to check.
            if ((responseCode = connection.getResponseCode()) == HttpConnection.HTTP_OK) {
                InputStream input = connection.openInputStream();
                this.parse(input);
            }
        } finally {
            connection.close();
        }

        return responseCode;
    }

    public void startElement(String uri, String localName, String qName,
                             Attributes attributes)
        throws SAXException {
        // The stack holds qName, as handleElement gets it; localName is empty when the parser is
        // not namespace-aware.
        this.elementStack.push(qName);
        this.handleElement(qName, attributes);
    }

    public void characters(char[] ch, int start, int length)
        throws SAXException {
        // SAX may deliver one element's text over several calls, so handleText can receive it in
        // pieces, each trimmed; whitespace-only pieces are dropped.
        String characters = (new String(ch, start, length)).trim();
        if (characters.length() > 0) {
            String element = (String) this.elementStack.peek();
            if (element != null) {
                this.handleText(element, characters);
            }
        }

    }

    public void endElement(String uri, String localName, String qName)
        throws SAXException {
        // Pops without checking the name, relying on the parser reporting properly nested end
        // tags.
        this.elementStack.pop();
    }
}
