/*
 * Posts a text body over HTTP on a thread of its own and hands the outcome back to the runner. The
 * constructor fixes the URL, body and content type, and execute starts the thread that runs the
 * exchange. After a 200 or a failed exchange the runner's onResultsPosted receives whether the
 * post succeeded, a description and the method tag.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Posts a body to a URL on its own thread and reports the outcome to the runner.
 */
public final class HttpPostTask implements Runnable {

    /** Tag handed back to the runner, which uses it to tell its own posts apart. */
    public String method;

    private final String url;
    private final TestSessionRunner runner;
    private final String body;
    private final String contentType;

    public HttpPostTask(String url, TestSessionRunner runner, String body, String contentType) {
        this.url = url;
        this.runner = runner;
        this.body = body;
        this.contentType = contentType;
    }

    /**
     * Each call starts a new thread on run, so the caller never waits on the network; set method
     * before this call, since run reads it only at its end.
     */
    public final void execute() {
        new Thread(this, "HttpPost").start();
    }

    public final void run() {
        HttpConnection conn = null;
        boolean ok = false;
        String desc;
        try {
            // Encoding first gives the byte count that Content-Length must carry, which for
            // non-ASCII text is larger than body.length().
            byte[] data = body.getBytes("UTF-8");
            conn = (HttpConnection) Connector.open(url);
            conn.setRequestMethod(HttpConnection.POST);
            conn.setRequestProperty("Content-Type", contentType);
            conn.setRequestProperty("Content-Length", Integer.toString(data.length));
            OutputStream out = conn.openOutputStream();
            out.write(data);
            out.close();
            int code = conn.getResponseCode();
            // Only 200 counts as success; any other code, such as 201, leaves ok false.
            ok = code == HttpConnection.HTTP_OK;
            desc = "HTTP " + code + " " + conn.getResponseMessage();
        } catch (IOException e) {
            // desc is then the exception's message, which may be null.
            desc = e.getMessage();
        } finally {
            try {
                if (conn != null) conn.close();
            } catch (IOException e) {
            }
        }
        // Called on the posting thread, after the connection has been closed; a 404 "Not Found"
        // gives (false, "HTTP 404 Not Found", method).
        runner.onResultsPosted(ok, desc, method);
    }
}
