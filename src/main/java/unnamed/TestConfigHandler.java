/*
 * Turns a parsed test-session XML description into a TestList of test objects, or passes an update
 * notice to ConnClient. The parser reports each element to handleElement. A testSession element
 * names the session. Each test element becomes a BaseTest subclass, chosen by its type attribute,
 * and is added to the shared TestList. An update element is handed to ConnClient. The TestList is
 * created on first use and kept across parses until clearSessionInfo drops it.
 */
package unnamed;

import com.ericsson.emtv.conntool.ConnClient;

import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public final class TestConfigHandler extends XmlLoader {
    /**
     * Built lazily by getSessionInfo; every handled element writes into this same instance.
     */
    private TestList sessionInfo;


    public TestConfigHandler() {
        super(false, false);
    }

    /**
     * Does nothing, so tests from an earlier parse stay in the list unless clearSessionInfo is
     * called first.
     */
    public final void startDocument() throws SAXException {
    }

    public final TestList getSessionInfo() {
        // Creating the list on demand lets a test element that comes before any testSession
        // element still be stored.
        if (sessionInfo == null) {
            sessionInfo = new TestList();
        }
        return sessionInfo;
    }

    public final void clearSessionInfo() {
        // The next getSessionInfo call starts an empty TestList.
        sessionInfo = null;
    }

    /**
     * Splits a comma list of integers into Integer objects appended to vector, e.g. "5,10,30" adds
     * 5, 10 and 30. Each piece must be a decimal integer, or Integer.valueOf throws
     * NumberFormatException out of handleElement. Returns the same vector it was given.
     */
    private static Vector parseIntList(String str, Vector vector) {
        int marker = 0;
        // Each pass cuts the text before the first comma and keeps the rest, so the piece after
        // the last comma is left for the step below.
        while ((marker = str.indexOf(",")) != -1) {
            vector.addElement(Integer.valueOf(str.substring(0, marker)));
            str = str.substring(marker + 1);
        }
        // we have one remainder left so add it
        vector.addElement(Integer.valueOf(str));
        return vector;
    }


    /**
     * Appends the comma-separated pieces of str as unparsed strings; a null str leaves vector
     * unchanged.
     */
    private static Vector addStrings(String str, Vector vector) {

        if (str != null) {
            String[] strArray = AppUtils.splitString(str, ",");
            for (int i = 0; strArray != null && i < strArray.length; i++) {
                vector.addElement(strArray[i]);
            }
        }

        return vector;
    }

    public final void handleElement(String name, Attributes attrs) throws SAXException {
        // The session name is read when each test element is handled, so a testSession element has
        // to come first for the tests to receive it.
        if ("testSession".equals(name)) {
            this.getSessionInfo().name = attrs.getValue("sessionID");
            System.out.println("Parser result:  SessionID = " + this.getSessionInfo().name + "  :]");
            return;
        } else if ("test".equals(name)) {
            String str = attrs.getValue("type");
            String refid = attrs.getValue("ref");
            String timeoutStr = attrs.getValue("timeout");
            long timeout;
            BaseTest bt = null;

            // Each recognised type picks the test class and a type code; an unrecognised or
            // missing type leaves bt null, so the element is skipped. Small and big downloads
            // build the same test.
            if ("HTTP_DWNLD_SMALL".equals(str)) {
                bt = new HttpDownloadTest(refid, this.getSessionInfo().name);
                bt.type = 1;
            } else if ("HTTP_DWNLD_BIG".equals(str)) {
                bt = new HttpDownloadTest(refid, this.getSessionInfo().name);
                bt.type = 1;
            } else if ("RTSP".equals(str)) {
                String mmapirefid = attrs.getValue("mmapiref");
                bt = new RtspTest(refid, mmapirefid);
                bt.type = 2;
            } else if ("UDP".equals(str)) {
                Vector inactivityDelays = new Vector();
                String delays = attrs.getValue("delays");
                // The delays attribute becomes a list of Integers for the echo test.
                parseIntList(delays, inactivityDelays);
                bt = new UdpEchoTest(refid, inactivityDelays);
                bt.type = 4;
            } else if ("UDP_NAT".equals(str)) {
                bt = new UdpNatTask(refid);
                bt.type = 4;
            } else if ("UDP_FIREWALL".equals(str)) {
                bt = new UdpFirewallTest(refid);
                bt.type = 4;
            } else if ("TCP_NAT".equals(str)) {
                bt = new TcpNatTest(refid);
                bt.type = 6;
            } else if ("TCP_FIREWALL".equals(str)) {
                bt = new TcpFirewallTest(refid);
                bt.type = 6;
            } else if ("SIP".equals(str)) {
                bt = new SipTcpSocketTest(refid, this.getSessionInfo().name);
                bt.type = 3;
            } else if ("TCP_SIP_SOCKET".equals(str)) {
                bt = new SipTcpSocketTest(refid, this.getSessionInfo().name);
                bt.type = 3;
            } else if ("UDP_SIP_SOCKET".equals(str)) {
                bt = new SipUdpTest(refid, this.getSessionInfo().name);
                bt.type = 3;
            } else if ("TCP_SIP_JSR180".equals(str)) {
                System.out.println("TCP_JSR180");
                // SipTransportTest needs classes the runtime may lack; a NoClassDefFoundError
                // leaves bt null, so this test is dropped and parsing goes on.
                try {
                    bt = new SipTransportTest(refid, this.getSessionInfo().name, "TCP");
                    bt.type = 3;
                } catch (NoClassDefFoundError ex) {
                    System.out.println("SIP not supported, only available on JP8 handsets");
                    bt = null;
                }
            } else if ("UDP_SIP_JSR180".equals(str)) {
                System.out.println("UDP_JSR180");
                try {
                    bt = new SipTransportTest(refid, this.getSessionInfo().name, "UDP");
                    bt.type = 3;
                } catch (NoClassDefFoundError ex) {
                    System.out.println("SIP not supported, only available on JP8 handsets");
                    bt = null;
                }
            } else if ("TCP_SIP_ALG_CIRCUMVENTION".equals(str)) {
                bt = new SipTcpAlgTest(refid, this.getSessionInfo().name);
                bt.type = 3;
            } else if ("UDP_SIP_ALG_CIRCUMVENTION".equals(str)) {
                bt = new SipAlgCircumventionTest(refid, this.getSessionInfo().name);
                bt.type = 3;
            } else if ("MSRP".equals(str)) {
                bt = new MsrpSendTest(refid);
                bt.type = 7;
            } else if ("XCAP".equals(str)) {
                // Any exception from the XcapTest constructor is printed and the test dropped.
                try{
                    bt = new XcapTest(refid);
                    bt.type = 7;
                }catch(Exception e){
                    System.out.println("Error instantiating XCAPTest " + e.getMessage());
                    e.printStackTrace();
                    bt = null;
                }
            } else if ("TCP_TIMEOUT".equals(str)) {

                // Ports and delays are kept as strings here; the test receives both lists as
                // given.
                Vector addresses = new Vector();
                String ports = attrs.getValue("ports");
                addStrings(ports, addresses);
                Vector dly = new Vector();
                String delays = attrs.getValue("delays");
                addStrings(delays, dly);

                // This branch sets no type field; the runIndividually flag comes from the
                // ConnClient settings.
                bt = new ConnectionTimeoutTest("TCP Binding Timeout", 6,
                        refid, addresses, dly, 2, 60, 60000);
                bt.runIndividually = ConnClient.getInstance().getTCPTimeoutRunIndividually();
            } else if ("UDP_TIMEOUT".equals(str)) {

                Vector addresses = new Vector();
                String ports = attrs.getValue("ports");
                addStrings(ports, addresses);
                Vector dly = new Vector();
                String delays = attrs.getValue("delays");
                addStrings(delays, dly);

                bt = new ConnectionTimeoutTest("UDP Binding Timeout", 4,
                        refid, addresses, dly, 100, 5, 1000);
                bt.runIndividually = ConnClient.getInstance().getUDPTimeoutRunIndividually();
            }

            if (bt != null) {
                bt.name = attrs.getValue("name");
                bt.description = attrs.getValue("req");
                bt.resultId = attrs.getValue("id");
                // The timeout is set only when the attribute is present; a value that does not
                // parse as a long sets a timeout of 0.
                if (timeoutStr != null) {
                    try {
                        timeout = Long.parseLong(timeoutStr);
                    }catch (Exception e){
                        timeout = 0;
                    }
                    bt.setTimeout(timeout);
                }
                this.getSessionInfo().addTest(bt);
            }
        } else if ("update".equals(name)) {
            // handle the case where a conn tool update is being attempted
            String details = attrs.getValue("msg");
            String version = attrs.getValue("version");
            String url = attrs.getValue("url");
            // Passes the msg, version and url attributes on unchecked; a missing attribute arrives
            // as null.
            ConnClient.getInstance().downloadNewClient(details, version, url);
        }
        return;
    }

    /**
     * Element text is not used; all data comes from attributes.
     */
    public final void handleText(String name, String value) throws SAXException {
    }
}
