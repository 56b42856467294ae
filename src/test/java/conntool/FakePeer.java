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
final class FakePeer {

    private final ServerSocket server;

    private FakePeer(Function<String, String> answer, boolean closeAfterReply) throws IOException {
        server = new ServerSocket(0);
        Thread t = new Thread(() -> {
            while (true) {
                try (Socket s = server.accept()) {
                    InputStream in = s.getInputStream();
                    ByteArrayOutputStream request = new ByteArrayOutputStream();
                    int b;
                    while ((b = in.read()) != -1) {
                        request.write(b);
                        String reply = answer.apply(request.toString(StandardCharsets.ISO_8859_1));
                        if (reply != null) {
                            s.getOutputStream().write(reply.getBytes(StandardCharsets.ISO_8859_1));
                            s.getOutputStream().flush();
                            request.reset();
                            if (closeAfterReply) {
                                break;
                            }
                        }
                    }
                } catch (IOException e) {
                    return;
                }
            }
        });
        t.setDaemon(true);
        t.start();
    }

    static int tcp(Function<String, String> answer, boolean closeAfterReply) throws IOException {
        return new FakePeer(answer, closeAfterReply).server.getLocalPort();
    }

    /** Answers each request whose header block has ended. */
    static int onHeaders(Function<String, String> answer, boolean closeAfterReply) throws IOException {
        return tcp(r -> r.endsWith("\r\n\r\n") ? answer.apply(r) : null, closeAfterReply);
    }
}
