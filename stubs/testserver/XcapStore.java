/*
 * Part of the test server stand-in: the XCAP service. It keeps the XML documents it holds and
 * answers GET, PUT and DELETE on a document and on its element selectors
 * ("<document>/~~/<root>/*[n]" or "/~~/<root>/<name>[n]").
 */
package testserver;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

final class XcapStore {

    static final String DOCUMENT = "/xcap/ctt-tests/users/ctt/index.xml";

    private final TestServer server;
    private final Map<String, Document> documents = new ConcurrentHashMap<>();

    XcapStore(TestServer server) {
        this.server = server;
        String initial = server.settings.getProperty("xcap.document");
        if (initial != null) {
            try {
                documents.put(DOCUMENT, parse(initial.getBytes(StandardCharsets.UTF_8)));
            } catch (Exception e) {
                throw new IllegalArgumentException("xcap.document is not well-formed XML", e);
            }
        }
    }

    private static Document parse(byte[] xml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        return factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
    }

    private static String serialize(Node node) {
        try {
            StringWriter out = new StringWriter();
            javax.xml.transform.Transformer t = TransformerFactory.newInstance().newTransformer();
            t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, node instanceof Document ? "no" : "yes");
            t.transform(new DOMSource(node), new StreamResult(out));
            return out.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static List<Element> children(Element parent, String name) {
        List<Element> result = new ArrayList<>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && (name.equals("*") || n.getNodeName().equals(name))) {
                result.add((Element) n);
            }
        }
        return result;
    }

    synchronized void handle(OutputStream out, String method, String path, byte[] body) throws IOException {
        int sep = path.indexOf("/~~/");
        String docPath = sep == -1 ? path : path.substring(0, sep);
        Document doc = documents.get(docPath);
        server.event("XCAP " + method + " " + path);
        if (sep == -1) {
            if (method.equals("GET") && doc != null) {
                TestServer.respond(out, 200, "OK", "application/xcap+xml", serialize(doc).getBytes(StandardCharsets.UTF_8));
            } else if (method.equals("GET")) {
                TestServer.respond(out, 404, "Not Found");
            } else {
                TestServer.respond(out, 405, "Method Not Allowed");
            }
            return;
        }
        if (doc == null) {
            TestServer.respond(out, 404, "Not Found");
            return;
        }
        // selector: <root>/<name>[<position>]
        String[] steps = path.substring(sep + 4).split("/");
        Element root = doc.getDocumentElement();
        if (steps.length != 2 || !steps[0].equals(root.getNodeName())) {
            TestServer.respond(out, 404, "Not Found");
            return;
        }
        String step = steps[1];
        String name = step;
        int position = 1;
        if (step.endsWith("]") && step.indexOf('[') > 0) {
            name = step.substring(0, step.indexOf('['));
            try {
                position = Integer.parseInt(step.substring(step.indexOf('[') + 1, step.length() - 1));
            } catch (NumberFormatException e) {
                TestServer.respond(out, 400, "Bad Request");
                return;
            }
        }
        List<Element> matches = children(root, name);
        Element selected = position >= 1 && position <= matches.size() ? matches.get(position - 1) : null;
        if (method.equals("GET")) {
            if (selected == null) {
                TestServer.respond(out, 404, "Not Found");
            } else {
                TestServer.respond(out, 200, "OK", "application/xcap-el+xml", serialize(selected).getBytes(StandardCharsets.UTF_8));
            }
        } else if (method.equals("DELETE")) {
            if (selected == null) {
                TestServer.respond(out, 404, "Not Found");
            } else {
                root.removeChild(selected);
                TestServer.respond(out, 200, "OK");
            }
        } else if (method.equals("PUT")) {
            Element element;
            try {
                element = (Element) doc.importNode(parse(body).getDocumentElement(), true);
            } catch (Exception e) {
                TestServer.respond(out, 409, "Conflict");
                return;
            }
            if (!name.equals("*") && !name.equals(element.getNodeName())) {
                TestServer.respond(out, 409, "Conflict");
            } else if (selected != null) {
                root.replaceChild(element, selected);
                TestServer.respond(out, 200, "OK");
            } else if (position == matches.size() + 1) {
                root.appendChild(element);
                TestServer.respond(out, 201, "Created");
            } else {
                TestServer.respond(out, 409, "Conflict");
            }
        } else {
            TestServer.respond(out, 405, "Method Not Allowed");
        }
    }
}
