/*
 * Checks whether a firewall blocks incoming TCP by listening on port 2600 in a background thread,
 * asking a remote server to connect back, and waiting for one exact text message on the accepted
 * socket. The run thread, the listener thread and a timer share the volatile status field, which
 * moves from 0 (not started) to 2 (ready) and ends at 10 (message received), 15 (timed out) or 99
 * (failed). run calls execute, then closes sockets, stops the timer and reports. A timeout is
 * reported as a detected firewall, and a received message as none.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.io.Connector;
import javax.microedition.io.ServerSocketConnection;
import javax.microedition.io.SocketConnection;

public final class TcpFirewallTest extends BaseTest {
    private String serverAddress;
    private ServerSocketConnection serverSocket;
    private SocketConnection socket;
    private InputStream input;
    /**
     * Delay in milliseconds handed to Timer.schedule once the server socket is open; it is also
     * reported as TCP_CONNECTION_TIMEOUT when the timer fires, and it must not be negative because
     * Timer.schedule rejects a negative delay.
     */
    public long timeout;
    /**
     * Written by the listener thread and the timer thread and read by the run thread, so it is
     * volatile; the codes rise in order, which lets waitForStatus compare with less-than.
     */
    private volatile int status;
    /**
     * Set alongside status 99 and passed to fail in reportResult; when it is still null there, a
     * generic TestIOException is used.
     */
    private Exception error;
    private Timer timer;
    /**
     * Non-null while a timeout is pending; cancelTimer resets it so the next scheduleTimeout
     * builds a new task.
     */
    private TimerTask timerTask;
    private static String loggerClass = "com.ericsson.emtv.conntool.test.tcp";
    private static String loggerTag = "TCPFWTest";

    public TcpFirewallTest(String serverAddress) {
        super("TCP FW", 6);
        this.serverAddress = serverAddress;
    }

    /**
     * Must be called before run, because the listener reads the value when it schedules the
     * timeout.
     */
    public final void setTimeout(long timeout) {
        this.timeout = timeout;
    }

    /**
     * Any exception escaping execute becomes status 99 with the exception class name as failure
     * message.
     */
    public final void run() {
        try {
            this.execute();
        } catch (Exception e) {
            this.setFailureMessage("Unexpected exception occurred:" + e
                .getClass().getName());
            this.error = e;
            this.status = 99;
        }

        // Runs on success and failure alike, so sockets opened by the listener are released and
        // the timer is stopped before the result is reported.
        this.closeConnections();
        this.cancelTimer();
        this.reportResult();
    }

    /**
     * The listener thread drives status to 2, and later to 10, 15 or 99; this method only waits
     * for it and sends the control request in between.
     */
    private void execute() {
        this.status = 0;
        this.startListener();
        pause(25);
        // Also returns once status is 99, since 99 is above 2; the check below then skips the
        // control request.
        this.waitForStatus(2);
        Logger.getLogger(loggerClass,
                loggerTag
        ).info(
                "STATUS in execute is now : " + statusName(
                    this.status
                )
        );
        // The remote server is only asked to connect back once the local port is actually
        // listening.
        if (this.status == 2) {
            try {
                this.sendControlRequest();
                pause(50);
            } catch (IOException e) {
                this.error = e;
                this.status = 99;
            }
        }

        // Waiting for 10 also ends on 15 or 99, so this returns on any final outcome, at once if
        // the listener has already failed.
        this.waitForStatus(10);
    }

    /**
     * Opens a connection to the remote server, sends the control request and keeps the first line
     * of the reply; each failing stage records TCP_FW_STARTUP_ERROR, closes what it had opened and
     * throws an IOException, which execute turns into status 99.
     */
    private void sendControlRequest() throws IOException {
        SocketConnection scon = null;
        InputStream input = null;
        OutputStream output;
        try {
            Logger.getLogger(loggerClass,
                    loggerTag
            ).info(
                    "Opening socket connection to  " + this.serverAddress
            );
            scon = (SocketConnection) Connector.open(
                "socket://" + this.serverAddress
            );
        } catch (IOException e) {
            e.printStackTrace();
            putExtra("TCP_FW_STARTUP_ERROR",
                    "Failed to connect to server for startup notification"
            );
            closeStreams(null, null, null);
            throw new IOException(
                    "Failed to connect to server for startup notification"
            );
        }

        try {
            input = scon.openInputStream();
            output = scon.openOutputStream();
        } catch (IOException e) {
            e.printStackTrace();
            putExtra("TCP_FW_STARTUP_ERROR",
                    "Failed to open IO to server for startup notification"
            );
            closeStreams(scon, input, null);
            throw new IOException(
                    "Failed to open IO to server for startup notification"
            );
        }

        try {
            output.write(
                buildControlRequest().getBytes()
            );
            output.flush();
        } catch (IOException e) {
            e.printStackTrace();
            putExtra("TCP_FW_STARTUP_ERROR",
                "Control request failed"
            );
            closeStreams(scon, input, output);
            throw new IOException(
                    "Control request failed"
            );
        }

        // Collects the reply character by character so the loop can stop on the blank line that
        // ends the header block.
        StringBuffer buffer = new StringBuffer();
        int ch = 0;
        try {
            // Reads one byte at a time until end of stream or a CRLF CRLF terminator. While no
            // data is available it sleeps about one second per pass; once the listener or the
            // timer has settled the result, a reply that stops without its terminator ends it.
            while (ch != -1 && buffer.toString().indexOf(
                "\r\n\r\n"
            ) == -1 && (status < 10 || input.available() > 0)) {
                if (input.available() > 0) {
                    ch = input.read();
                    Logger.getLogger(loggerClass,
                            loggerTag
                    ).info(
                            "INT=" + ch + " char=" + (char) ch +
                            " Status=" + statusName(status)
                    );
                    if (ch != -1) {
                        buffer.append((char) ch);
                    }
                } else {
                    pause(1000);
                }
            }

            // Printed whatever the outcome of the read loop, including an empty reply.
            System.out.println(
                    "TCP_FW_CONTROL_RESPONSE:" + buffer.toString() +
                    ": ch=" + ch +
                    " Status=" + statusName(status)
            );
            String[] splitString;
            // Keeps the first element AppUtils.splitString returns for the CRLF separator,
            // skipping a null or empty result.
            if((splitString = AppUtils.splitString(buffer.toString(), "\r\n")) !=  null && splitString.length > 0){
                putExtra("TCP_FW_CONTROL_RESPONSE", splitString[0]);
            }
        } catch (IOException e) {
            // A read failure after the timer has set status 15 is ignored here and falls through
            // to the normal close below.
            if (status != 15) {
                e.printStackTrace();
                putExtra("TCP_FW_STARTUP_ERROR",
                    "Control request failed");
                closeStreams(scon, input, output);
                throw new IOException("Control request failed");
            }
        }
        closeStreams(scon, input, output);
    }

    /**
     * Builds the text protocol request: for example it yields "Test firewall-TCP EFT/1.0", CRLF,
     * "tcp-port:2600", CRLF, CRLF, where the trailing blank line ends the request.
     */
    private static String buildControlRequest() {
        StringBuffer request = new StringBuffer("Test firewall-TCP EFT/1.0");
        request.append("\r\n");
        request.append("tcp-port:");
        // Must match the port opened by the listener in startListener, since the server is told to
        // connect to it.
        request.append(2600);
        request.append("\r\n");
        request.append("\r\n");
        return request.toString();
    }

    /**
     * Turns the final status into result extras: 10 gives FW_DETECTED NO and 15 gives FW_DETECTED
     * YES with the timeout value, both as success; 99 and any other code fail the test.
     */
    private void reportResult() {
        switch (this.status) {
        case 10:
            pause(100);
            this.putExtra(
                "TCP_CONNECTION_TIMEOUT", "No Timeout"
            );
            this.putExtra("FW_DETECTED", "NO");
            this.succeed();
            break;
        case 15:
            pause(100);

            this.putExtra(
                "TCP_CONNECTION_TIMEOUT", String.valueOf(this.timeout)
            );
            this.putExtra("FW_DETECTED", "YES");
            this.succeed();
            break;
        case 99:
            if (this.error == null) {
                this.error = new TestIOException(
                    "Unexpected exception"
                );
            }

            this.fail(this.error);
            break;
        // Reached for codes 0 and 2, when execute returned without a final status.
        default:
            if (this.error == null) {
                this.error = new TestIOException(
                    "Unexpected exception"
                );
            }

            this.fail(this.error);
        }

    }

    /**
     * Closes the listener's input stream, the accepted socket and the server socket in that order;
     * each close failure is only logged, so the remaining closes still run.
     */
    private void closeConnections() {
        Logger.getLogger(loggerClass, loggerTag).info(
            "closeConnections"
        );

        try {
            if (this.input != null) {
                this.input.close();
            }
        } catch (Exception e) {
            Logger.getLogger(loggerClass, loggerTag).info(
                "Failed to close input stream"
            );
            e.printStackTrace();
        }

        try {
            if (this.socket != null) {
                this.socket.close();
            }
        } catch (Exception e) {
            Logger.getLogger(loggerClass, loggerTag).info(
                "Failed to close listening socket"
            );
            e.printStackTrace();
        }

        try {
            if (this.serverSocket != null) {
                this.serverSocket.close();
            }
        } catch (Exception e) {
            Logger.getLogger(loggerClass, loggerTag).info(
                "Failed to close server socket connection"
            );
            e.printStackTrace();
        }

    }

    /**
     * Maps status codes to names for log lines only; an unlisted code gives "UNKNOWN".
     */
    private static String statusName(int status) {
        String result = null;
        switch (status) {
        case 0:
            result = "NOT STARTED";
            break;
        case 2:
            result = "READY";
            break;
        case 10:
            result = "COMPLETED";
            break;
        case 15:
            result = "TIMED OUT";
            break;
        case 99:
            result = "FAILED";
            break;
        default:
            result = "UNKNOWN";
        }

        return result;
    }

    /**
     * Returns at once if status is already at least s, otherwise polls with pause until another
     * thread raises it.
     */
    private void waitForStatus(int s) {
        while (this.status < s) {
            pause(1000);
            Logger.getLogger(loggerClass,
                    loggerTag
            ).info(
                    "Waiting until status is at least  " + statusName(s)
            );
            Logger.getLogger(loggerClass,
                    loggerTag
            ).info(
                    "Current status   " + statusName(this.status)
            );
        }

    }

    /**
     * An interrupt is swallowed, so it only cuts the current sleep short and the caller carries
     * on.
     */
    private static void pause(long millis) {
        try {
            Thread.sleep(1000L);
        } catch (InterruptedException e) {
        }

        Logger.getLogger(loggerClass,
                loggerTag
        ).info(
                "Wake up after sleeping for " + millis + "ms"
        );
    }

    /**
     * Starts the background thread that owns the server side: open the port, mark ready, start the
     * timeout, accept one connection and read until the expected message arrives or status leaves
     * the ready range.
     */
    private Thread startListener() {
        Thread thread = new Thread(
            "TCP FW"
        ) {
            public final void run() {
                try {
                    TcpFirewallTest.this.serverSocket = (ServerSocketConnection) Connector.open(
                        "socket://:2600"
                    );
                } catch (IOException e) {
                    TcpFirewallTest.this.putExtra("TCP_LISTENING_CONNECTION",
                        "NOK");
                    TcpFirewallTest.this.putExtra(
                        "TCP_LISTENING_CONNECTION_ERROR",
                        "Failed to create server socket");
                    TcpFirewallTest.this.error = e;
                    TcpFirewallTest.this.status = 99;
                    return;
                }
                // Status becomes ready before the timer is scheduled, so the timeout clock starts
                // only once the port is listening, not when run starts.
                TcpFirewallTest.this.status = 2;
                TcpFirewallTest.this.scheduleTimeout(TcpFirewallTest.this.timeout);
                TcpFirewallTest.this.putExtra("TCP_LISTENING_CONNECTION",
                    "OK");

                try {
                    // Blocks until the remote server connects back; if it never does, only the
                    // timer can move status on.
                    TcpFirewallTest.this.socket = (SocketConnection) TcpFirewallTest.this.serverSocket
                        .acceptAndOpen();
                    // LINGER and KEEPALIVE are set to 0 on the accepted socket before reading.
                    TcpFirewallTest.this.socket.setSocketOption(SocketConnection.LINGER, 0);
                    TcpFirewallTest.this.socket.setSocketOption(SocketConnection.KEEPALIVE, 0);

                    TcpFirewallTest.this.input = TcpFirewallTest.this.socket.openInputStream();

                } catch (IOException e) {
                    // After the timer has set status 15, an accept or open failure is not
                    // recorded, so the outcome stays TIMED OUT.
                    if (TcpFirewallTest.this.status != 15) {
                        TcpFirewallTest.this.putExtra(
                            "TCP_LISTENING_CONNECTION", "NOK");
                        TcpFirewallTest.this.putExtra(
                            "TCP_LISTENING_CONNECTION_ERROR",
                            "Failed to create server socket");
                        TcpFirewallTest.this.error = e;
                        TcpFirewallTest.this.status = 99;
                    }

                    return;
                }

                StringBuffer buffer = new StringBuffer();

                // Keeps polling available() without sleeping while status is at most 2; it ends
                // when the message sets 10, the timer sets 15 or a read error sets 99.
                while (TcpFirewallTest.this.status <= 2) {
                    try {
                        if (TcpFirewallTest.this.input.available() > 0) {
                            buffer.append(
                                (char) TcpFirewallTest.this.input.read());
                            // The whole accumulated buffer is compared, case ignored, so a match
                            // needs exactly this text from the first byte received.
                            if (buffer.toString().equalsIgnoreCase(
                                "If you receive this, no firewall could be detected over the TCP channel.")) {
                                TcpFirewallTest.this.putExtra(
                                    "TCP_MESSAGE_RECEIVED", buffer.toString());
                                TcpFirewallTest.this.status = 10;
                            }
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        TcpFirewallTest.this.putExtra("TCP_READ_ERROR",
                            "Error when receiving server message");
                        TcpFirewallTest.this.error = e;
                        TcpFirewallTest.this.status = 99;
                    }
                }

                Logger.getLogger(loggerClass,
                        loggerTag
                ).info(
                        "listen:" + buffer.toString());
            }
        };
        thread.start();
        return thread;
    }

    /**
     * Schedules a one-shot task that marks the test as timed out after timeoutMillis; a new Timer
     * and task are built when none is pending.
     */
    private void scheduleTimeout(long timeoutMillis) {
        if (this.timerTask == null) {
            this.timer = new Timer();
            this.timerTask = new TimerTask() {
                private final long timeout;
                private final TcpFirewallTest test;

                {
                    // The instance initializer copies the enclosing test and the delay into final
                    // fields; the delay is used only in the log line.
                    test = TcpFirewallTest.this;
                    timeout = timeoutMillis;
                }

                public final void run() {
                    // Only a non-final status is replaced, so a result of 10 or 99 reached first
                    // is not turned into a timeout.
                    if (test.status < 10) {
                        test.status = 15;
                    }

                    Logger.getLogger(loggerClass,
                            loggerTag
                    ).info(
                            "Timed Out after :" + this.timeout / 1000L +
                            " seconds"
                    );

                    TcpFirewallTest.this.worker.interrupt();
                }
            };
        }

        this.timer.schedule(this.timerTask,
                timeoutMillis
        );
    }

    /**
     * Logs whether the task was still pending when cancelled, then drops both the task and the
     * timer so nothing fires after the result is reported.
     */
    public final void cancelTimer() {
        if (this.timerTask != null) {
            Logger.getLogger(loggerClass,
                    loggerTag
            ).info(
                    "Cancel Timer Task:" + this.timerTask.cancel()
            );
            this.timerTask = null;
        }

        if (this.timer != null) {
            this.timer.cancel();
            this.timer = null;
        }

    }

    /**
     * Closes output, then input, then the socket, skipping nulls; each failure is logged and
     * swallowed so a failed close does not stop the next one.
     */
    private static void closeStreams(SocketConnection scon,
                                   InputStream input, OutputStream output) {
        Logger.getLogger(loggerClass, loggerTag).info("closeTCPConnection");
        if (output != null) {
            try {
                output.close();
            } catch (Exception e) {
                Logger.getLogger(loggerClass, loggerTag).info("Failed to close output stream");
            }
        }

        if (input != null) {
            try {
                input.close();
            } catch (Exception e) {
                Logger.getLogger(loggerClass, loggerTag).info("Failed to close input stream");
            }
        }

        if (scon != null) {
            try {
                scon.close();
            } catch (Exception e) {
                Logger.getLogger(loggerClass, loggerTag).info("Failed to socket");
            }
        }

    }
}
