/*
 * Listens for a UDP datagram after sending a server a control request over a socket. A listener
 * thread opens a datagram connection on port 2700 and sets status 2 once ready. The worker then
 * sends the request, starts a timer of listenTimeout ms, and waits until a datagram arrives
 * (status 10) or the timer fires (status 5). Status 99 records a failure. The int status is shared
 * by the listener, timer and worker threads and drives both the waits and reportResult, which
 * turns it into extras and then succeed or fail.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.io.Connector;
import javax.microedition.io.Datagram;
import javax.microedition.io.DatagramConnection;
import javax.microedition.io.SocketConnection;

public final class UdpFirewallTest extends BaseTest {
    private String serverAddress;

    private DatagramConnection datagram;

    /**
     * 0 not started, 2 listener ready, 5 timed out, 10 datagram received, 99 failed. waitForStatus
     * compares numerically, so 5, 10 and 99 all release a wait for 2.
     */
    private int status;
    private Exception error;

    /**
     * setTimeout stores here instead of BaseTest.timeout, so calling it sets the listen wait and
     * not the base watchdog.
     */
    private long listenTimeout;

    /**
     * Own timer pair. cancelTimer overrides the base one, so BaseTest.fail and succeed cancel this
     * timer.
     */
    private Timer timer;
    private TimerTask timerTask;

    public UdpFirewallTest(String serverAddress) {
        super("UDP FW", 4);
        this.serverAddress = serverAddress;
    }

    public final void setTimeout(long timeout) {
        listenTimeout = timeout;
    }

    private long getTimeout() {
        System.out.println("Timeout is " + listenTimeout + " ms");
        return listenTimeout;
    }

    /**
     * runSteps reports the result itself, and the calls after it cover exceptions. A second report
     * finds state above 1 and is ignored by BaseTest.
     */
    public final void run() {
        try {
            System.out.println("execute");
            runSteps();
            System.out.println("AFTER execute");
        } catch (Exception ex) {
            setFailureMessage("Unexpected exception occurred:" + ex.getClass().getName());
            error = ex;

            // ensure reporting
            status = 99;

        }
        closeDatagram();
        cancelTimer();
        reportResult();
    }

    private void runSteps() {
        status = 0;

        startListener();
        setPercent(25);
        // Returns on status 2, or on 99 if the listener could not open its connection.
        waitForStatus(2);

        if (status == 2) {
            // register with the server
            try {
                notifyServer();
                setPercent(50);
            } catch (IOException ex) {
                error = ex;
                status = 99;
            }

            if (status == 2) {
                // The listen timer starts only after registration. When it fires it sets status 5
                // and interrupts the worker.
                startTimeoutTimer(getTimeout());
                // Returns on 5, 10 or 99.
                waitForStatus(5);
            }
        }

        setPercent(75);
        // Closing the datagram connection makes a still-blocked receive throw, and the listener
        // ignores that when status is 5.
        closeDatagram();
        cancelTimer();
        reportResult();
    }

    private void notifyServer() throws IOException {

        SocketConnection con = null;
        InputStream in = null;
        OutputStream out = null;

        // serverAddress is appended as is, so it must carry the port in Connector's host:port
        // form.
        String host = "socket://" + this.serverAddress;
        try {
            System.out.println("Opening socket connection to  " + this.serverAddress);
            setPercent(30);
            con = (SocketConnection) Connector.open(host);

        } catch (IOException cex) {
            cex.printStackTrace();
            putExtra("UDP_FW_STARTUP_ERROR", "Failed to connect to server for startup notification");
            closeQuietly(null, null, null);
            throw new IOException("Failed to connect to server for startup notification");
        }

        setPercent(34);

        try {
            in = con.openInputStream();
            out = con.openOutputStream();

        } catch (IOException cex) {
            cex.printStackTrace();
            putExtra("UDP_FW_STARTUP_ERROR", "Failed to open IO to server for startup notification");
            closeQuietly(con, in, null);
            throw new IOException("Failed to open IO to server for startup notification");
        }

        setPercent(38);

        // Send the firewall control request
        try {
            out.write(buildControlRequest().getBytes());
            out.flush();
        } catch (IOException e) {
            e.printStackTrace();
            putExtra("UDP_FW_STARTUP_ERROR", "Control request failed");
            closeQuietly(con, in, out);
            throw new IOException("Control request failed");
        }

        setPercent(42);


        // read the control response
        StringBuffer buff = new StringBuffer();

        try {
            int b = 0;
            // read until CRLFCRLF or the end of the stream
            while ((b != -1) && (buff.toString().indexOf("\r\n\r\n") == -1)) {
                // Reads one byte at a time. Checking the buffer after each byte stops right at the
                // blank line ending the response headers.
                b = in.read();
                System.out.println("INT=" + b + " char=" + (char) b + " Status=" + statusName(status));
                if (b != -1) {
                    buff.append((char) b);
                }
                // The partial response is shown as the failure message while it arrives.
                setFailureMessage("so far:" + buff.toString() + ":");
            }

            String[] parts = null;
            // The first response line is stored as UDP_FW_CONTROL_RESPONSE.
            if ((parts = AppUtils.splitString(buff.toString(), "\r\n")) != null) {
                if (parts.length > 0) {
                    putExtra("UDP_FW_CONTROL_RESPONSE", parts[0]);
                    setFailureMessage(buff.toString());
                }
            }

            setPercent(45);
        } catch (IOException ex) {
            // socket exception maybe due to force close
            // do not consider this an error
            if (status != 5) {
                ex.printStackTrace();
                putExtra("UDP_FW_STARTUP_ERROR", "Control request failed");
                closeQuietly(con, in, out);
                throw new IOException("Control request failed");
            }
        }

        setPercent(48);
        closeQuietly(con, in, out);


    }

    /**
     * A request line, then one udp-port header naming the listener's port 2700, ended by an empty
     * line.
     */
    private static String buildControlRequest() {
        StringBuffer buff = new StringBuffer();
        // request line
        buff.append("Test firewall-UDP EFT/1.0");
        buff.append("\r\n");

        // headers
        buff.append("udp-port:");
        buff.append(2700);
        buff.append("\r\n");
        buff.append("\r\n");

        return buff.toString();
    }

    /**
     * 5 means no datagram arrived within listenTimeout, giving FW_DETECTED YES and the timeout in
     * ms. 10 means one arrived, giving FW_DETECTED NO. Any other status fails with the stored
     * error or a ProtocolException, so a run ending at status 2 also fails.
     */
    private void reportResult() {
        switch (status) {
            case 5: // timed out
                setPercent(100);
                putExtra("UDP_CONNECTION_TIMEOUT", "" + getTimeout());
                putExtra("FW_DETECTED", "YES");

                succeed();
                break;
            case 10: // completed
                setPercent(100);
                putExtra("UDP_CONNECTION_TIMEOUT", "No Timeout");
                putExtra("FW_DETECTED", "NO");
                succeed();
                break;
            case 99: // test has failed
                if (error == null) {
                    error = new ProtocolException("Unexpected exception");
                }

                fail(error);
                break;

            default: // test has failed
                if (error == null) {
                    error = new ProtocolException("Unexpected exception");
                }
                fail(error);

        }
    }

    private void closeDatagram() {
        try {
            if (datagram != null) {
                datagram.close();
            }
        } catch (Exception ex) {
            System.out.println("Failed to close datagram server connection");
            ex.printStackTrace();
        }
    }

    private static String statusName(int s) {
        String name = null;
        switch (s) {
            case 0:
                name = "NOT STARTED";
                break;
            case 2:
                name = "READY";
                break;
            case 5:
                name = "TIMED OUT";
                break;
            case 10:
                name = "COMPLETED";
                break;
            case 99:
                name = "FAILED";
                break;

            default:
                name = "UNKNOWN";

        }

        return name;
    }

    /**
     * Polls once a second with no limit of its own. It relies on the listener or the timer to
     * raise status.
     */
    private void waitForStatus(int s) {
        // wait until the UDP connetion is ready
        // or suceeded or the waiting has timed out
        while (status < s) {

            try {
                Thread.currentThread().sleep(1000);
            } catch (Exception ex) {
            }
            System.out.println("Waiting until status is at least  " + statusName(s));
            System.out.println("Current status   " + statusName(status));
        }

    }

    /**
     * Runs receive on its own thread so the worker can register with the server while it blocks.
     */
    private Thread startListener() {
        Thread r = new Thread("UDP FW") {
            public final void run() {
                Datagram received = null;

                int port = 2700;

                // establish listening socket
                try {
                    // Port 2700 matches the udp-port header sent by buildControlRequest.
                    datagram = (DatagramConnection) Connector.open("datagram://:" + port);

                    int payloadSize = 600;
                    byte data[] = new byte[payloadSize];

                    System.out.println("buffer length: " + data.length);

                    // newDatagram sizes the receive buffer at 600 bytes.
                    received = datagram.newDatagram(payloadSize);

                } catch (IOException ex) {
                    // this is perhaps forced close from the the client
                    // after the timeout is reached
                    // do not count it against the test if status is Timed Out
                    if (status != 5) {
                        // set test message
                        putExtra("UDP_LISTENING_CONNECTION", "NOK");
                        putExtra("UDP_LISTENING_CONNECTION_ERROR", "Failed to create server socket");

                        // set error
                        error = ex;
                        status = 99;
                    }
                    return;
                }
                // Set only after the connection and datagram exist, which releases
                // waitForStatus(2).
                status = 2;
                int receivedLength = 0;
                putExtra("UDP_LISTENING_CONNECTION", "OK");
                try {
                    System.out.println("rd.receive");
                    datagram.receive(received);
                    receivedLength = received.getLength();

                    System.out.println("rd.received : " + receivedLength);

                    // An empty datagram leaves status at 2, so the wait for 5 goes on until the
                    // timer fires.
                    if (receivedLength > 0) {
                        putExtra("UDP_MESSAGE_RECEIVED", new String(received.getData(), 0, received.getLength()));
                        status = 10;
                    }

                } catch (IOException ex) {
                    // this is perhaps forced close from the the client
                    // after the timeout is reached
                    // do not count it against the test if status is Timed Out
                    if (status != 5) {
                        // set test message
                        putExtra("UDP_READ_ERROR", "Error when receiving server message");

                        // set error
                        error = ex;
                        status = 99;
                    }
                }

            }
        };
        r.start();
        return r;
    }

    /**
     * Same pattern as BaseTest's timer, but the task sets status 5 instead of failing, so a
     * timeout counts as a result.
     */
    private final void startTimeoutTimer(final long millis) {

        if (timerTask == null) {
            timer = new Timer();
            timerTask = new TimerTask() {

                public final void run() {
                    status = 5;
                    System.out.println("Timed Out after :" + millis / 1000 + " seconds");
                    // Interrupting ends the worker's current one-second sleep early, so
                    // waitForStatus sees status 5 sooner.
                    worker.interrupt();
                }
            };
        }
        timer.schedule(timerTask, millis);
    }

    public final void cancelTimer() {
        if (timerTask != null) {
            System.out.println("Cancel Timer Task:" + timerTask.cancel());
            timerTask = null;
        }
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Closes output, then input, then the connection. Nulls are skipped and close errors are only
     * logged.
     */
    private static void closeQuietly(SocketConnection con, InputStream in, OutputStream out) {
        if (out != null) {
            try {
                out.close();
            } catch (Exception ex2) {
                System.out.println("Failed to close output stream");
            }
        }

        if (in != null) {
            try {
                in.close();
            } catch (Exception ex3) {
                System.out.println("Failed to close input stream");
            }
        }

        if (con != null) {
            try {
                con.close();
            } catch (Exception ex4) {
                System.out.println("Failed to socket");

            }
        }
    }
}
