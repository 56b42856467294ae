package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * This class overrides the <code>processResponse</code> method from <code>SIP UDP Test</code> and uses
 * <code>matchAlgHeader</code> to compare the headers.
 */
public final class SipAlgCircumventionTest extends SipUdpTest {

    private static String logPackage = "com.ericsson.emtv.conntool.test.sip";
    private static String logTag = "SIPUDPALGCircumventionTest";

    /**
     * Creates the test
     * 
     * @param address the host and port of the SIP server
     * @param sessionId the id of the test session
     */
    public SipAlgCircumventionTest(String address, String sessionId) {
        super(address, sessionId);
    }

    /**
     * Reads the UDP response headers and compares them with the headers received over TCP,
     * then stores whether the ALG was circumvented.
     * 
     * @param response the request type of the response
     * @param responseLines the lines of the response message
     * @param serverIP the IP of the server
     * @param serverPort the port of the server
     */
    public final void processResponse(String response, Vector responseLines, String serverIP, int serverPort) {
        // Check if we have had a REGISTER question
        if(response.equalsIgnoreCase("register")){
            // A REGISTER response leaves the result unset.
            return;
        }
        
        String result = "YES";
        String headerName = null;
        Hashtable algHeaders = SipRequestBuilder.buildHeaders(serverIP, serverPort, "TCP");
        // Check if ALG circumvention is ok - compare headers from TCP responses from internet
        // to headers from UDP response from internet

        for (int i = 1; i < responseLines.size() && result.equals("YES"); i++) {
            String lineValue = (String) responseLines.elementAt(i);

            Logger.getLogger(logPackage, logTag).info(
                    new StringBuffer("for loop start > responseHeaders.size():").append(
                            responseLines.size()).append(" : ").append(i).append(" value :").append(lineValue).toString());
            // Check if valid line
            if ((lineValue != null) && lineValue.trim().length() > 0 && lineValue.indexOf(":") != -1) {
                // Extract the header attribute name
                headerName = lineValue.substring(0, lineValue.indexOf(":"));
                // Header names are matched case-insensitively; the lookup keys are lower case.
                String headerKey = headerName.trim().toLowerCase();

                // Get the reflected attribute value
                String algHeaderLine = (String) algHeaders.get(headerKey);

                Logger.getLogger(logPackage, logTag).info(new StringBuffer("algHeaderLine:").append(algHeaderLine).append(":").toString());

                // Check if we have a differenc header value
                if ((algHeaderLine != null) && (!algHeaderLine.equals(lineValue) || matchAlgHeader(
                        serverIP, serverPort, headerKey, lineValue))) {
                    result = "NO";
                    // can conclude that NAT ALG is present
                }
            }
            Logger.getLogger(logPackage, logTag).info(
                    new StringBuffer("for loop end > responseHeaders.size():").append(
                            responseLines.size()).append(" : ").append(i).toString());
        }// end for loop

        // Conclusion on ALG Circumvention
        putExtra("ALG_CIRCUMVENTED", result);
    }

    /**
     * Extracts the IP and port from a Via or Contact header value and compares them
     * with the server's IP and port.
     * 
     * @param serverIP the IP of the server
     * @param serverPort the port of the server
     * @param attrName the lower-case name of the header attribute
     * @param attrValue the header line to inspect
     * @return true if the IP and port found in the header equal the server's
     */
    private static boolean matchAlgHeader(String serverIP, int serverPort, String attrName, String attrValue) {

        StringBuffer ipHolder = new StringBuffer();
        StringBuffer portHolder = new StringBuffer();

        boolean found = false;
        String udpConnType = "UDP";
        int portMatch;

        // Get the values
        String serverPortText = Integer.toString(serverPort);

        // Check what are type of header attribute
        // Via header
        if (attrName.equals("via")) {

            // find the UDP ConnType
            int viaStartPos = attrValue.indexOf(udpConnType);
            // If "UDP" is missing, indexOf gives -1 and the scan starts at character 2 of the
            // value.
            String viaUdpStr = attrValue.substring(viaStartPos + 3);

            // from the above subString , calculate the digits and then the port
            portMatch = 0;
            for (int k = 0; k < viaUdpStr.length(); k++) {

                if (viaUdpStr.charAt(k) == ':') {
                    portMatch = 1;
                } else if (viaUdpStr.charAt(k) != ' ') {
                    if (portMatch == 0) {
                        if ((viaUdpStr.charAt(k) == '.') || (Character.isDigit(viaUdpStr.charAt(k)))) {
                            ipHolder.append(viaUdpStr.charAt(k));
                        }
                    } else {
                        if (Character.isDigit(viaUdpStr.charAt(k))) {
                            portHolder.append(viaUdpStr.charAt(k));
                        } else {
                            break;
                        }
                    }
                }
            }

            Logger.getLogger(logPackage, logTag).info(new StringBuffer("ALG Circumvention expected IP:").append(serverIP).toString());
            Logger.getLogger(logPackage, logTag).info(new StringBuffer("ALG Circumvention expected Port:").append(serverPort).toString());
            Logger.getLogger(logPackage, logTag).info(new StringBuffer("ALG Circumvention IP found:").append(ipHolder.toString()).toString());
            Logger.getLogger(logPackage, logTag).info(new StringBuffer("ALG Circumvention Port found:").append(portHolder.toString()).toString());
            Logger.getLogger(logPackage, logTag).info(new StringBuffer("ALG Circumvention VIA Header:").append(attrValue).toString());

            if (ipHolder.toString().equals(serverIP) && portHolder.toString().equals(serverPortText)) {
                found = true;
            }
            return found;
        } // Contact header
        if (attrName.equals("contact")) {

            // Gte the index of '@'
            int viaStartPos = attrValue.indexOf("@");
            // Without an '@', the scan starts from the start of the value.
            String viaUdpStr = attrValue.substring(viaStartPos + 1);

            // from the above subString , calculate the digits and then the port
            portMatch = 0;
            for (int k = 0; k < viaUdpStr.length(); k++) {

                if (viaUdpStr.charAt(k) == ':') {
                    portMatch = 1;
                } else if (viaUdpStr.charAt(k) != ' ') {
                    if (portMatch == 0) {
                        if ((viaUdpStr.charAt(k) == '.') || (Character.isDigit(viaUdpStr.charAt(k)))) {
                            ipHolder.append(viaUdpStr.charAt(k));
                        }
                    } else {
                        if (Character.isDigit(viaUdpStr.charAt(k))) {
                            portHolder.append(viaUdpStr.charAt(k));
                        } else {
                            break;
                        }
                    }
                }
            }

            Logger.getLogger(logPackage, logTag).info(new StringBuffer("ALG Circumvention expected IP:").append(serverIP).toString());
            Logger.getLogger(logPackage, logTag).info(new StringBuffer("ALG Circumvention expected Port:").append(serverPort).toString());
            Logger.getLogger(logPackage, logTag).info(new StringBuffer("ALG Circumvention IP found:").append(ipHolder.toString()).toString());
            Logger.getLogger(logPackage, logTag).info(new StringBuffer("ALG Circumvention Port found:").append(portHolder.toString()).toString());
            Logger.getLogger(logPackage, logTag).info(new StringBuffer("ALG Circumvention Contact Header:").append(attrValue).toString());

            if (ipHolder.toString().equals(serverIP) && portHolder.toString().equals(serverPortText)) {
                found = true;
            }
            return found;
        }

        return found;
    }
}
