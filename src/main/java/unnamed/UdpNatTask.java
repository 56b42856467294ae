/*
 * Checks for NAT and port translation over UDP by asking a server how the client's datagram
 * appeared to it. run calls sendNatRequest, which opens the connection, starts a receiver thread,
 * sends the request, then polls the shared volatile status until the receiver reports. The
 * receiver feeds the reply to parseResponse, which records the addresses and the NAT/PAT verdict
 * as extras. The connection is closed both in run's finally block and in onFinish.
 */
package unnamed;

import java.io.IOException;
import java.io.InterruptedIOException;

import javax.microedition.io.Connector;
import javax.microedition.io.Datagram;
import javax.microedition.io.DatagramConnection;
import javax.microedition.io.UDPDatagramConnection;

public final class UdpNatTask
    extends BaseTest {
  /**
   * Written by the receiver thread and polled by the calling thread. Values are 0 not started, 5
   * receiving, 10 completed and 99 failed.
   */
  private volatile int status;

  private String serverAddress;

  private String localAddress;

  private int localPort;

  private UDPDatagramConnection connection;

  public UdpNatTask(String serverAddress) {
    super("UDP NAT", 4);
    this.serverAddress = serverAddress;
  }

  public final void run() {
    try {
      sendNatRequest();
      setPercent(100);
      succeed();
    }
    catch (Exception e) {
      fail(e);
    }
    finally {
      closeConnection(connection);
    }
  }

  /**
   * Blocks until the receiver thread reports COMPLETED (10); a FAILED status (99) also ends the
   * wait because 99 is above 10, and then fails the request.
   */
  private void sendNatRequest()
      throws IOException {
    String addr = new StringBuffer().append("datagram://").append(serverAddress).
        toString();
    try {
      System.out.println(new StringBuffer().append(
          "Opening socket connection to  ").append(serverAddress).toString());
      // The cast to UDPDatagramConnection provides getLocalAddress and getLocalPort, which are
      // later sent to the server and compared with its answer.
      connection = (UDPDatagramConnection) Connector.open(addr);
      localAddress = connection.getLocalAddress();
      localPort = connection.getLocalPort();
    }
    catch (IOException e) {
      e.printStackTrace();
      putExtra("CLIENT_UDP_PORT_CONNECTED", "NO");
      putExtra("CLIENT_UDP_PORT_CONNECTED_ERROR",
               new StringBuffer().append("Failed to connect to server at ").
               append(serverAddress).toString());
      throw new IOException(new StringBuffer().append(
          "Failed to connect to server at ").append(serverAddress).toString());
    }
    putExtra("CLIENT_UDP_PORT_CONNECTED", "YES");
    // Reset before the receiver starts, so the wait below cannot see a value left from an earlier
    // attempt.
    status = 0;
    setPercent(10);
    Thread receiver = new Thread() {
      public final void run() {
        String natResponse = "";
        String responseLines[] = null;
        boolean processFurther = false;
        try {
          connection.getMaximumLength();
          // The receive buffer holds 200 bytes.
          Datagram response = connection.newDatagram(200);
          status = 5;
          connection.receive(response);
          if (response.getLength() > 0) {
            natResponse = new String(response.getData());
            System.out.println(new StringBuffer().append("RECEIVED DATA:").
                               append(natResponse).toString());
            responseLines = AppUtils.splitString(natResponse, "\r\n");
            putExtra("UDP_DATA_RECEIVED", "YES");
          }
          else {
            putExtra("UDP_DATA_RECEIVED", "NO");
          }
          // A reply is processed further only if its first CRLF-separated line contains "200 OK".
          // Otherwise natResponse carries an error text.
          if ( responseLines != null && responseLines.length > 0) {
            if ( responseLines[0].indexOf("200 OK") != -1) {
              processFurther = true;
            }
            else {
              natResponse = new StringBuffer().append(
                  "UDP NAT request, invalid response status received:")
                  .append(responseLines[0]).toString();
            }
          }
          else {
            natResponse = "UDP NAT request, invalid response status received";
          }
        }
        catch (InterruptedIOException e) {
          e.printStackTrace();
          status = 99;
          processFurther = false;
        }
        catch (IOException e) {
          e.printStackTrace();
          natResponse = "UDP NAT request, invalid response";
          putExtra("UDP_DATA_RECEIVED_ERROR", natResponse);
          processFurther = false;
        }
        if (processFurther) {
          if (parseResponse(responseLines, localAddress,
                                 localPort)) {
            status = 10;
          }
          else {
            if (new StringBuffer().append("Invalid response:").append(
                responseLines).toString() != null &&
                responseLines.length > 0) {
              natResponse = responseLines[0];
            }
            else {
              natResponse = "NULL Response";
            }
            putExtra("UDP_DATA_RECEIVED_ERROR", natResponse);
            status = 99;
          }
        }
        else {
          // An error extra is written only when there is a non-blank message. An interrupted
          // receive can therefore fail with no error text.
          if (natResponse != null && natResponse.trim().length() > 0) {
            putExtra("UDP_DATA_RECEIVED_ERROR", natResponse);
          }
          status = 99;
        }
      }
    };
    receiver.start();
    // The one-second pause gives the receiver time to block in receive before the request goes
    // out.
    pause(1000);
    try {
      String data = buildNatRequest(localAddress, localPort);
      byte message[] = data.getBytes();
      System.out.println(new StringBuffer().append("Sending message  ").append(
          data).toString());
      // The request goes to the same server address the connection was opened on.
      Datagram reply = connection.newDatagram(message,
          message.length,
          addr);
      connection.send(reply);
      setPercent(50);
    }
    catch (IOException e) {
      e.printStackTrace();
      putExtra("CLIENT_UDP_PORT_CONNECTED_ERROR", "UDP NAT request failed");
      throw new IOException("UDP NAT request failed");
    }
    // The loop ends once status reaches 10 or more, so FAILED (99) also releases it and is then
    // turned into an exception.
    waitForStatus(10);
    if (status != 10) {
      throw new IOException("UDP NAT request failed");
    }
  }

  /**
   * Returns true only when the first line contains "200 OK"; publicIP and publicPort start as the
   * local address and port, and the Apparent-IP and Apparent-Port headers override them for
   * comparison.
   */
  private boolean parseResponse(String responseLines[], String localIP,
                               int localPort) {
    boolean result;
    String publicIP = localIP;
    int publicPort = localPort;
    if (responseLines != null && responseLines.length != 0 &&
        responseLines[0].indexOf("200 OK") != -1) {
      result = true;
      putExtra("CLIENT_SOURCE_IP_RETRIEVED", localIP);
      putExtra("CLIENT_SOURCE_PORT_RETRIEVED",
               new StringBuffer().append("").append(localPort).toString());
      // Header lines start at index 1. Each line with a colon is split there and both name and
      // value are trimmed.
      for (int i = 1; i < responseLines.length; i++) {
        System.out.println(new StringBuffer().append("responseLines[").append(i).
                           append("]=").append(responseLines[i]).toString());
        if (responseLines[i].indexOf(":") != -1) {
          String header[] = AppUtils.splitString(responseLines[i], ":");
          header[0] = header[0].trim();
          header[1] = header[1].trim();
          header[0] = AppUtils.trimLeft(header[0]);
          header[1] = AppUtils.trimLeft(header[1]);
          System.out.println(new StringBuffer().append("header[0]=").append(
              header[0]).toString());
          System.out.println(new StringBuffer().append("header[1]=").append(
              header[1]).toString());
          if (header[0].equalsIgnoreCase("NAT")) {
            System.out.println(new StringBuffer().append("NAT_HEADER:").append(
                header[0]).append(":header[1]:").append(header[1]).toString());
            // NAT and PAT values from the server are recorded here, but the comparison at the end
            // always overwrites both extras.
            putExtra("UDP_NAT_DETECTED", header[1]);
          }
          else if (header[0].equalsIgnoreCase("PAT")) {
            System.out.println(new StringBuffer().append("PAT_HEADER:").append(
                header[0]).append(":header[1]:").append(header[1]).toString());
            putExtra("UDP_PAT_DETECTED", header[1]);
          }
          else if (header[0].equalsIgnoreCase("Apparent-IP")) {
            System.out.println(new StringBuffer().append("PUBLIC_IP_HEADER:").
                               append(header[0]).append(":header[1]:").append(
                header[1]).toString());
            putExtra("CLIENT_PUBLIC_IP_RETRIEVED", header[1]);
            publicIP = header[1];
          }
          else if (header[0].equalsIgnoreCase("Apparent-Port")) {
            System.out.println(new StringBuffer().append(
                "PUBLIC_PORT_HEADER:").append(header[0]).append(":header[1]:").
                               append(header[1]).toString());
            putExtra("CLIENT_PUBLIC_PORT_RETRIEVED", header[1]);
            publicPort = Integer.parseInt(header[1]);
          }
        }
      }
      System.out.println(new StringBuffer().append("localip:").append(localIP).
                         append(" localport:").append(localPort).append(
          " publicIP:").append(publicIP).append(" publicPort:").append(publicPort).
                         toString());
      if (!localIP.equals(publicIP) && localPort != publicPort) {
        System.out.println("PAT_DETECTED YES");
        putExtra("UDP_PAT_DETECTED", "YES");
        putExtra("UDP_NAT_DETECTED", "YES");
      }
      else if (!localIP.equals(publicIP)) {
        System.out.println("NAT_DETECTED YES");
        putExtra("UDP_NAT_DETECTED", "YES");
        putExtra("UDP_PAT_DETECTED", "NO");
      }
      else {
        System.out.println("NAT_DETECTED NO");
        putExtra("UDP_NAT_DETECTED", "NO");
        putExtra("UDP_PAT_DETECTED", "NO");
      }
    }
    else {
      result = false;
    }
    return result;
  }

  public final void onFinish() {
    closeConnection(connection);
    super.onFinish();
  }

  /**
   * Accepts null and logs instead of propagating close errors, so calling it from both run and
   * onFinish is harmless.
   */
  private static void closeConnection(DatagramConnection c) {
    try {
      if (c != null) {
        c.close();

      }
    }
    catch (Exception e) {
      System.err.println(new StringBuffer().append(
          "Error closing UDP connection ignored ").append(e.getMessage()).
                         toString());
    }
  }

  private static String buildNatRequest(String ip, int port) {
    StringBuffer natRequest = new StringBuffer("Show NAT EFT/1.0");
    natRequest.append("\r\n");
    natRequest.append("IP:");
    natRequest.append(ip);
    natRequest.append("\r\n");
    natRequest.append("Port:");
    natRequest.append(port);
    natRequest.append("\r\n");
    natRequest.append("\r\n");
    return natRequest.toString();
  }

  private static String statusName(int status) {
    String statusName = null;
    switch (status) {
      case 0:
        statusName = "NOT STARTED";
        break;

      case 5:
        statusName = "STARTED";
        break;

      case 10:
        statusName = "COMPLETED";
        break;

      case 99:
        statusName = "FAILED";
        break;

      default:
        statusName = "UNKNOWN";
    }
    return statusName;
  }

  /**
   * Compares numerically, checking once per second. Any status at or above the target ends the
   * wait.
   */
  private void waitForStatus(int status) {
    while (this.status < status) {
      pause(1000);
      System.out.println(new StringBuffer().append(
          "Waiting until status is at least  ").append(statusName(status)).
                         toString());
      System.out.println(new StringBuffer().append("Current status   ").append(
          statusName(this.status)).toString());
    }
  }

  private static void pause(long timeout) {
    try {
      // The sleep is always 1000 ms whatever the argument. Only the log line reports the argument,
      // and an interrupt is swallowed.
      Thread.sleep(1000L);
    }
    catch (InterruptedException e) {}
    System.out.println(new StringBuffer().append(
        "Wake up after sleeping for ").append(timeout).append("ms").toString());
  }
}
