/*
 * Runs a SIP-over-TCP check that records under ALG_CIRCUMVENTED whether a response's headers came
 * back unchanged. It is built on the socket test base. processResponse builds the expected header
 * lines for the client's address and port through SipRequestBuilder.buildHeaders. It matches each
 * response header to one of them by its lowercased name. A match counts only if the line is
 * identical and checkAlgHeader, which pulls the IP and port out of a Via or Contact line, finds
 * the client's own values.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

public final class SipTcpAlgTest
    extends SipTcpSocketTest {
  private static String logPackage = "com.ericsson.emtv.conntool.test.sip";
  private static String logName = "SIPTCPALGCircumventionTest";

  public SipTcpAlgTest(String serverAddress, String sessionId) {
    super(serverAddress, sessionId);
  }

  /**
   * Register responses are skipped; for others, ALG_CIRCUMVENTED becomes YES at the first header
   * whose name is in the built header set and whose line comes back as built, carrying the
   * client's address and port.
   */
  public final void processResponse(String method, Vector responseHeaders,
                                    String clientIPAddress,
                                    int clientPortRetrieved) {
    System.out.println("SIPTCPALGCircumvention processResponse");
    if (method.equalsIgnoreCase("register")) {
      return;
    }
    String isALGCircumvented = "NO";
    String responseHeaderLine = null;
    String headerName = null;
    Hashtable sipHeaders = SipRequestBuilder.buildHeaders(clientIPAddress,
        clientPortRetrieved, "TCP");
    // Element 0 is never examined, and the loop exits as soon as one header has set the flag to
    // YES.
    for (int i = 1;
         i < responseHeaders.size() && isALGCircumvented.equals("NO"); i++) {
      responseHeaderLine = (String) responseHeaders.
          elementAt(i);
      Logger.getLogger(logPackage, logName).info(new StringBuffer().append(
          "for loop start > responseHeaders.size():").append(responseHeaders.size()).
                                                 append(" : ").append(i).
                                                 append(" value :").append(
          responseHeaderLine).toString());
      if (responseHeaderLine != null &&
          responseHeaderLine.trim().length() > 0 &&
          responseHeaderLine.indexOf(":") != -1) {
        headerName = responseHeaderLine.substring(0,
            responseHeaderLine.indexOf(":"));
        headerName = headerName.trim().toLowerCase();
        // The lookup finds a line only if the built table is keyed by the lowercased name.
        String algHeaderLine = (String) sipHeaders.get(headerName);
        Logger.getLogger(logPackage, logName).info(new StringBuffer().append(
            "algHeaderLine:").append(algHeaderLine).append(":").toString());
        // The comparison uses the raw, untrimmed response line, so any whitespace change makes it
        // fail. checkAlgHeader returns false for any name other than via or contact.
        if (algHeaderLine != null &&
            (algHeaderLine.equals(responseHeaderLine) &&
             checkAlgHeader(clientIPAddress, clientPortRetrieved, headerName,
                            responseHeaderLine))) {
          isALGCircumvented = "YES";
        }
      }
      Logger.getLogger(logPackage, logName).info(new StringBuffer().append(
          "for loop end > responseHeaders.size():").append(responseHeaders.size()).
                                                 append(" : ").append(i).toString());
    }
    putExtra("ALG_CIRCUMVENTED", isALGCircumvented);
  }

  /**
   * Checks whether the IP address and port in a Via or Contact header line
   * match the client's address and port.
   */
  private static boolean checkAlgHeader(String clientIPAddress,
                                        int clientPortRetrieved,
                                        String headerName,
                                        String responseHeaderLine) {
    boolean returnValue = false;
    StringBuffer tmpIPAddress = new StringBuffer();
    StringBuffer tmpPort = new StringBuffer();
    String tmpValue = null;
    boolean portFound = false;
    String tmpClientPortRetrieved = Integer.toString(clientPortRetrieved);
    // Via parsing starts after the first "TCP". If there is none, indexOf gives -1 and the scan
    // starts at offset 2.
    if (headerName.equals("via")) {
      tmpValue = responseHeaderLine.substring(responseHeaderLine.indexOf("TCP") +
                                              3);
    }
    // Contact parsing starts after the first "@", or at offset 0 when there is no "@".
    if (headerName.equals("contact")) {
      tmpValue = responseHeaderLine.substring(responseHeaderLine.indexOf("@") +
                                              1);
    }
    if (tmpValue != null) {
      int i;
      for (i = 0; i < tmpValue.length(); i++) {
        if (tmpValue.charAt(i) == ':') {
          portFound = true;
        }
        else if (tmpValue.charAt(i) == ' ') {
          // spaces are skipped
        }
        else {
          if (portFound) {
            if (Character.isDigit(tmpValue.charAt(i))) {
              tmpPort.append(tmpValue.charAt(i));
              continue;
            }
            else {
              break;
            }
          }
          if (tmpValue.charAt(i) == '.' || Character.isDigit(tmpValue.charAt(i))) {
            tmpIPAddress.append(tmpValue.charAt(i));
          }
        }
      }
      Logger.getLogger(logPackage, logName).info(
          "ALG Circumvention expected IP:" + clientIPAddress);
      Logger.getLogger(logPackage, logName).info(
          "ALG Circumvention expected Port:" + clientPortRetrieved);
      Logger.getLogger(logPackage, logName).info(
          "ALG Circumvention IP found:" + tmpIPAddress.toString());
      Logger.getLogger(logPackage, logName).info(
          "ALG Circumvention Port found:" + tmpPort.toString());
      if (headerName.equals("via")) {
        Logger.getLogger(logPackage, logName).info(
            "ALG Circumvention VIA Header:" + responseHeaderLine);
      }
      if (headerName.equals("contact")) {
        Logger.getLogger(logPackage, logName).info(
            "ALG Circumvention Contact Header:" + responseHeaderLine);
      }
      // The port is compared as a decimal string, so a value such as "05060" does not match 5060.
      if (tmpIPAddress.toString().equals(clientIPAddress) &&
          tmpPort.toString().equals(tmpClientPortRetrieved)) {
        returnValue = true;
      }
    }
    return returnValue;
  }
}
