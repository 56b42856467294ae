/*
 * Sends one SIP request over UDP to serverAddress and waits for a single reply datagram. The reply
 * is split into header lines and a body, and processResponse compares the headers with the ones
 * the request carried to detect an in-path ALG rewriting them. Outcomes are stored as extras. The
 * timedOut flag is checked between steps, and once the connection is opened every exit path closes
 * it through closeConnection.
 */
package unnamed;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.Datagram;
import javax.microedition.io.DatagramConnection;
import javax.microedition.io.UDPDatagramConnection;

public class SipUdpTest extends SipRequestBuilder
{
  private static String logCategory = "com.ericsson.emtv.conntool.test.sip";
  private static String logName = "SIPUDPSocketTest";

  /**
   * Constructs the test.
   *
   */
  public SipUdpTest(String address, String sessionId)
  {
    // Default key prefix "UDP_SIP_" and empty suffix go to the superclass; sendRequest builds its
    // extra keys from its own prefix and suffix arguments instead.
    this(address, sessionId, "UDP_SIP_", "");
  }
  public SipUdpTest(String address, String sessionId, String prefix, String suffix)
  {
    super(address, sessionId, prefix, suffix);
  }

  public final void sendRequest(String method, String prefix, String suffix) throws InterruptedException, IOException
  {
    String udpDestAddress = "datagram://"+serverAddress;
    Logger.getLogger(logCategory, logName).info("SIP UDP Dest address "+udpDestAddress);

    UDPDatagramConnection connection = null;
    Datagram datagram;
    Vector<String> headers = new Vector<String>(20);

    // Checked before opening anything, so a test that has already timed out throws without
    // touching the network.
    if (timedOut) throw new TestTimeoutException(timeout);

    int maxDatagramLength;
    try {
      connection = (UDPDatagramConnection)Connector.open(udpDestAddress);
      // Kept to size the receive datagram, so a reply longer than this limit cannot be fully
      // captured.
      maxDatagramLength = connection.getMaximumLength();
      Logger.getLogger(logCategory, logName).info("datagram max length : "+maxDatagramLength);
    }
    catch (IOException ignored)
    {
      ignored.printStackTrace();
      // Could not open UDP.
      putExtra(prefix + "MESSAGE_SENT"+suffix, "NO");
      putExtra(prefix + "MESSAGE_SENT_ERROR" + suffix, "Unable to open UDP connection " + ignored.getMessage());
      // closeConnection accepts null, which covers the case where Connector.open itself failed.
      closeConnection(connection);
      throw new ProtocolException("Unable to open UDP connection " + udpDestAddress + ", " + ignored.getMessage());
    }
    if (timedOut) { closeConnection(connection); throw new TestTimeoutException(timeout); }
    String ipAddress = connection.getLocalAddress();
    int    port      = connection.getLocalPort();
    // Built with the connection's own local address and port; processResponse rebuilds the
    // expected headers from the same two values, so the comparison reflects exactly what was sent.
    String headerText = buildHeaders(method, ipAddress, port, "UDP", method);

    if (timedOut) { closeConnection(connection); throw new TestTimeoutException(timeout); }

    Logger.getLogger(logCategory, logName).info("IP address, "+ ipAddress);
    Logger.getLogger(logCategory, logName).info("Local port, " + port);

    putExtra(prefix + "MESSAGE_IP_INFO"+suffix, ipAddress);
    putExtra(prefix+"MESSAGE_PORT_INFO"+suffix, port+"");


    String reply       = null;

    try {
      sendDatagram(headerText, connection, udpDestAddress);
    } catch (ProtocolException e) {
      closeConnection(connection);
      // Closed before rethrowing; MESSAGE_SENT is never set to YES on this path.
      throw e;
    }

    putExtra(prefix+"MESSAGE_SENT" + suffix, "YES");

    try {

      long startTime = System.currentTimeMillis();

      datagram = connection.newDatagram(maxDatagramLength);
      // Blocks until a datagram arrives; the datagram's length is then the number of bytes
      // actually received.
      connection.receive(datagram);

      // An empty datagram is treated as a timeout, with the elapsed milliseconds since receive
      // started as the value.
      if (datagram.getLength() <= 0)
      {
        throw new TestTimeoutException(System.currentTimeMillis() - startTime);
      }
      Logger.getLogger(logCategory, logName).info("......Response:"+datagram.getLength());
      // Decoded with the platform default charset and cut at the received length, ignoring the
      // rest of the buffer.
      reply = new String(datagram.getData(), 0, datagram.getLength());
      String[] responseHeaderLines = AppUtils.splitString(reply, "\r\n");
      int lineIndex = 0;
      // Collects lines up to the first blank one, with the status line at index 0. For example,
      // "SIP/2.0 200 OK", "Via: x", "", "body" gives two header entries and leaves lineIndex at 2.
      for (lineIndex = 0; responseHeaderLines != null && lineIndex < responseHeaderLines.length; lineIndex++)
      {
        if (responseHeaderLines[lineIndex].trim().length() == 0 ) break;

        Logger.getLogger(logCategory, logName).info("responseHeaderLine::::"+responseHeaderLines[lineIndex]+"@@@@:"+lineIndex);
        headers.addElement(responseHeaderLines[lineIndex]);

      }
      // Save the message body if there is one.
      StringBuffer bodyBuffer = new StringBuffer();
      // Resumes at the blank separator line, so the body is the remaining lines joined without
      // their CRLF separators.
      for (; responseHeaderLines != null && lineIndex < responseHeaderLines.length; lineIndex++)
      {

        bodyBuffer.append(responseHeaderLines[lineIndex]);
      }
      Logger.getLogger(logCategory, logName).info("......BEFORE");

      reply = bodyBuffer.toString();
      processResponse(method, headers, ipAddress, port);

      Logger.getLogger(logCategory, logName).info("......AFTER");

    }
    catch (TestTimeoutException t)
    {
      // Passed on as is, leaving the MESSAGE_RECEIVED extras unset.
      throw t;
    }
    catch (IOException ignored)
    {
      ignored.printStackTrace();
      // Could not receive UDP data.
      putExtra(prefix + "MESSAGE_RECEIVED" + suffix, "NO");
      putExtra(prefix + "MESSAGE_RECEIVED_ERROR" + suffix, "Unable to receive UDP data, " + ignored.getMessage());
      // The receive failure is recorded in the extras first, then rethrown as a new IOException
      // naming the server.
      throw new IOException("Unable to read from socket " + this.serverAddress + ", " + ignored.getMessage());
    }
    finally
    {
      // Runs on success and on every exception, so the socket never outlives this call once
      // opened.
      closeConnection(connection);
    }

  }
  /**
   * Sends a datagram to a remote server.
   */
  private static void sendDatagram(String message, UDPDatagramConnection connection, String udpDestAddress)
      throws ProtocolException
  {
    if (message == null)
    {
      throw new ProtocolException("Tried to send <null> message");
    }
    Logger.getLogger(logCategory, logName).info("sending UDP packet "+message+" TO "+udpDestAddress);
    // Encoded with the platform default charset; the datagram length is the byte count, not the
    // character count.
    byte[] data = message.getBytes();
    try
    {
      // The destination address is attached to the datagram itself.
      connection.send(connection.newDatagram(data, data.length, udpDestAddress));
    }
    catch (IOException e)
    {
      e.printStackTrace();
      Logger.getLogger(logCategory, logName).info("Could not send UDP msg <" + message + ">, " + e.getMessage());
      throw new ProtocolException("Could not send UDP msg <" + message + ">, " + e.getMessage());
    }
    Logger.getLogger(logCategory, logName).info("Packet sent, awaiting answer");
  }

  /**
   * Processes a SIP response comparing the headers received with
   * those sent to spot differences.
   *
   * @param  method     The method used in the request
   * @param  headers    Vector of headers, first header being status line
   * @param  ipAddress  The IP address used
   * @param  port       The port used
   */
  public void processResponse(String method, Vector headers, String ipAddress, int port)
  {
    // Kept as the string "YES" or "NO" because it is stored directly as an extra; once it is "YES"
    // the loop condition stops further checks.
    String algDetected = "NO";
    boolean isRegister = method.equalsIgnoreCase("register");
    Logger.getLogger(logCategory, logName).info("......processResponse........A:"+headers.size());
    // Expected headers are looked up by trimmed lowercase name, so the map has to use that key
    // form for any match to occur.
    Hashtable originalHeadersMap = SipRequestBuilder.buildHeaders(ipAddress, port, "UDP");
    Logger.getLogger(logCategory, logName).info("......processResponse........B:"+originalHeadersMap.size());
    // Start with 1 as status line is 0
    for (int i = 1; i < headers.size() && algDetected.equals("NO"); i++)
    {
      Logger.getLogger(logCategory, logName).info("......processResponse........C");
      String header = (String)headers.elementAt(i);

      Logger.getLogger(logCategory, logName).info("......processResponse........C2:"+header);
      // The Record-Route check only applies to requests other than REGISTER
      if (!isRegister && header.toLowerCase().startsWith("record-route"))
      {
        Logger.getLogger(logCategory, logName).info("ALG inserted Record-Route header " + header);
        algDetected = "YES";
        break;
      }
      Logger.getLogger(logCategory, logName).info("......processResponse........D");
      // A line without a colon, such as a folded continuation line, names no header.
      if (header.indexOf(":") == -1) continue;
      String headerName = header.substring(0, header.indexOf(":"));
      Logger.getLogger(logCategory, logName).info("......processResponse........E:"+headerName);
      headerName = headerName.trim().toLowerCase();
      Logger.getLogger(logCategory, logName).info("......processResponse........F");
      String originalHeader = (String)originalHeadersMap.get(headerName);
      Logger.getLogger(logCategory, logName).info("......processResponse........G:"+originalHeader);
      if (originalHeader != null)
      {
        // Exact string comparison of the whole line, so even a change in spacing or letter case of
        // a header that was sent counts as ALG tampering; response headers not in the map are
        // ignored.
        if (!originalHeader.equals(header))
        {
          Logger.getLogger(logCategory, logName).info("Request Header changed by ALG from " + originalHeader + " to " + header);
          algDetected = "YES";
        }
      }
      Logger.getLogger(logCategory, logName).info("......processResponse........H");
    }
    // Written on every call without the prefix or suffix, so a later call overwrites an earlier
    // result.
    putExtra("ALG_DETECTED", algDetected);
  }

  /**
   * Accepts null and swallows close errors, so callers can use it on any exit path before
   * rethrowing their own exception.
   */
  private static void closeConnection(DatagramConnection conn)
  {
    try
    {
      if (conn != null)
      {
        conn.close();
      }
    }
    catch (Exception e)
    {
      System.err.println("Error closing UDP connection ignored " +e.getMessage());
    }
  }

}
