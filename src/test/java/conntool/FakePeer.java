package conntool;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.function.Function;

/**
 * A TCP peer that answers what the test server does not: each time what arrived makes a whole
 * request (the answer function gives a reply, not null), the reply is sent.
 */
final class FakePeer implements java.io.Closeable {

    private final ServerSocket server;

    /** How many of its connections the client has closed. */
    final java.util.concurrent.atomic.AtomicInteger closedByClient = new java.util.concurrent.atomic.AtomicInteger();

    private FakePeer(int port, Function<String, String> answer, boolean closeAfterReply) throws IOException {
        server = new ServerSocket();
        // Must be set before bind to take effect. It lets a fixed port be bound again right after
        // an earlier peer on it has closed.
        server.setReuseAddress(true);
        server.bind(new java.net.InetSocketAddress(port));
        Thread t = new Thread(() -> {
            while (true) {
                try (Socket s = server.accept()) {
                    InputStream in = s.getInputStream();
                    ByteArrayOutputStream request = new ByteArrayOutputStream();
                    int b;
                    while ((b = in.read()) != -1) {
                        request.write(b);
                        // Called after every byte with everything since the last reply, so it sees
                        // partial requests and must return null until one is whole.
                        String reply = answer.apply(request.toString(StandardCharsets.ISO_8859_1));
                        if (reply != null) {
                            s.getOutputStream().write(reply.getBytes(StandardCharsets.ISO_8859_1));
                            s.getOutputStream().flush();
                            // The next request starts empty.
                            request.reset();
                            if (closeAfterReply) {
                                // After this break b is not -1, so a connection the peer closes
                                // itself is not counted as closed by the client. The try block
                                // closes the socket.
                                break;
                            }
                        }
                    }
                    // Counted only when the client ended the stream.
                    if (b == -1) {
                        closedByClient.incrementAndGet();
                    }
                } catch (IOException e) {
                    // Any IOException ends the peer's thread, including the one accept throws once
                    // close() is called.
                    return;
                }
            }
        });
        // A daemon thread does not keep the JVM alive after the tests.
        t.setDaemon(true);
        t.start();
    }

    static int tcp(Function<String, String> answer, boolean closeAfterReply) throws IOException {
        // Only the port is returned, so such a peer can't be closed and lives until the JVM ends.
        return new FakePeer(0, answer, closeAfterReply).server.getLocalPort();
    }

    int port() {
        return server.getLocalPort();
    }

    /** A peer on a port the test names (0: any free port); close it when done. */
    static FakePeer on(int port, Function<String, String> answer) throws IOException {
        return new FakePeer(port, answer, false);
    }

    public void close() throws IOException {
        server.close();
    }

    /** Answers each request whose header block has ended. */
    static int onHeaders(Function<String, String> answer, boolean closeAfterReply) throws IOException {
        // The blank line ends the header block. A body after it is not waited for.
        return tcp(r -> r.endsWith("\r\n\r\n") ? answer.apply(r) : null, closeAfterReply);
    }
}
