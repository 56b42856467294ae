/*
 * Runs the start-up test: it asks for a test label if none is set, builds the start URL with that
 * label, fetches it with an HTTP GET and parses the reply into the test runner's session. run ends
 * in either succeed or fail. On success, the test chosen by configure is run and the session may
 * be started; on failure, the test is marked failed, the menu popup is closed and an XML status
 * text message is sent. The session field carries the parsed reply from run to succeed, so succeed
 * expects run to have set it.
 */
package unnamed;

import com.ericsson.emtv.conntool.ConnClient;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class HttpTestCase extends BaseTest {

    /**
     * Set by run from the parsed server reply and read by succeed to look up the configured test.
     */
    private TestConfigHandler session = null;
    /**
     * The value passed to the constructor is replaced by buildStartUrl when launch runs, so run
     * always opens the built URL.
     */
    public String url;
    /**
     * Id looked up in the parsed session by succeed; set only through configure.
     */
    private String testName = null;
    private TestMenuItem callback = null;
    

    public HttpTestCase(String url) {
        // create a new startup test name
        super("Start up test", 0);
        this.url = url;
    }

    public final void startTest() {

        // If is not set a test title
        if (!ConnClient.getInstance().hasTestTitle()) {

            // Passes this as the popup's callback; launch is not called on this path.
            ConnClient.getInstance().getTestScreen().setScreen("Do you want to input a test label, e.g. 'Running from hotel in Mexico'?".toCharArray(),
                    PollPopup.yesNoLabels, 0, 0, 0, this, null);
        } else {

            launch();

        }
    }

    public final void launch() {
        // The URL must be built before the base test starts, since run opens whatever url holds at
        // that moment.
        buildStartUrl();
        super.startTest();

    }

    /**
     * Build the start url .
     */
    private void buildStartUrl() {

        // Starts from the client's full start URL each time, so repeated launches do not stack
        // labels.
        url = ConnClient.getInstance().getFullStartUrl();

        System.out.println("IndexOf (label) = " + url.indexOf("label"));
        // Matches "label" anywhere in the URL, so a URL that already carries it, even outside a
        // parameter name, gets no label appended; e.g. a title of "Hotel A" is added URL-encoded
        // as "&label=" plus the encoded text.
        if (url.indexOf("label") == -1) {
            String label = UrlEncoder.encode(ConnClient.getInstance().getTestTitle());
            url += ("&label=" + label);
        }
        System.out.println("The URL for start up is :  " + url);
    }

    public final void configure(String testName, TestMenuItem callback) {
        this.testName = testName;
        this.callback = callback;
    }

    public final void run() {
        HttpConnection conn = null;
        InputStream in = null;
        try {
            try {
                conn = (HttpConnection) Connector.open(url);
            } catch (Exception e) {
                // Open failures are reported with code 0 so fail still gets an
                // HttpResponseException with a message.
                throw new HttpResponseException("Unable to open connection to server", 0);
            }

            conn.setRequestMethod(HttpConnection.GET);
            conn.setRequestProperty("Content-Type", "text/plain");
            conn.setRequestProperty("Connection", "close");

            // get the response
            int resCode = conn.getResponseCode();

            System.out.println("Status Line Code: " + resCode);
            System.out.println("Status Line Message: " + conn.getResponseMessage());

            // Only 200 counts as success; other 2xx codes such as 204 fall to the last branch, and
            // a 404 gives "Problem with the server.".
            if (resCode != HttpConnection.HTTP_OK) {
                // Report the problem
                // make a difference between the diff. errors
                if (resCode >= 300 && resCode < 400) {
                    throw new HttpResponseException("Server is running, but problem in accessing URL.", resCode);
                } else if (resCode >= 400 && resCode < 500) {
                    throw new HttpResponseException("Problem with the server.", resCode);
                } else if (resCode >= 500 && resCode < 600) {
                    throw new HttpResponseException("Server is running, but there are some internal errors.", resCode);
                } else {
                    throw new HttpResponseException("Unexpected HTTP error, " + conn.getResponseMessage(), resCode);
                }
            }

            in = conn.openInputStream();
            session = new TestConfigHandler();

            TestSessionRunner testRunner = ConnClient.getInstance().getTestRunner();

            // Old session info is cleared before parsing so the new reply replaces it when a
            // session is already running or failures are ignored.
            if (testRunner.started || testRunner.ignoreFailures) {
                session.clearSessionInfo();
            }

            session.parse(in);

            setPercent(66);
            System.out.println("SessionID =  " + session.getSessionInfo().name);
            for (int i = 0; i < session.getSessionInfo().getCount(); i++) {
                System.out.println("Test name :  " + session.getSessionInfo().getTest(i).name);
            }
            // Hands the parsed session to the runner; it is started here only when failures are
            // not ignored.
            testRunner.session = session.getSessionInfo();

            if (!testRunner.ignoreFailures) {
                testRunner.startSession();
            }

            succeed();

        } catch (Exception e) {
            // Any exception from opening, status checks or parsing ends in fail, which also sends
            // the status text message.
            fail(e);
        } finally {
            try {
                if (in != null) in.close();
                // The stream is closed before the connection; IOExceptions on close are ignored so
                // they cannot override the test result.
                if (conn != null) conn.close();
            } catch (IOException e) {
            }
        }
    }

    public final void succeed() {

        super.succeed();

        // Requires run to have set session; the test is run only when the id from configure is
        // found and a callback was given.
        BaseTest test = session.getSessionInfo().findById(testName);

        if (test != null && callback != null) {
            callback.test = test;
            ConnClient.getInstance().getTestRunner().runTest(test);
        }

        // The session is started again here when the runner has already started.
        if (ConnClient.getInstance().getTestRunner().started) {
            ConnClient.getInstance().getTestRunner().startSession();
        }
    }

    public final void fail(Exception e) {

        // Marks the test as failed; the failure message includes the exception's own message.
        setState(3);
        System.out.println("TEST'S STATUS :  " + state);
        setFailureMessage("Unable to connect to server, " + e.getMessage());


        // On a timeout the worker thread is interrupted if still alive; any other failure only
        // cancels the timer.
        if (e instanceof TestTimeoutException) {
            if ((worker != null) && worker.isAlive()) {
                worker.interrupt();
            }
        } else {
            cancelTimer();
        }
        e.printStackTrace();

        StringBuffer msg = new StringBuffer("The test failed to start up.");
        msg.append("\nUnable to connect to server.");
        // close the poup with no callback
        ConnClient.getInstance().getTestScreen().setMenuOpen(false, null);
        sendStartupSms();


    }

    /**
     * Sending the startUp sms
     */
    private final void sendStartupSms() {

        ConnClient midlet = ConnClient.getInstance();

        StringBuffer sbf = null;
        String imei = ConnClient.getImei();


        // Drops the first five characters of the value returned by getImei.
        imei = imei.substring(5);

        String ip = ConnClient.getIP();
        String version = midlet.getAppProperty("MIDlet-Version");
        sbf = new StringBuffer();

        sbf.append("<?xml version='1.0' encoding='utf-8'?>");

        // Builds one self-closing sms element; only the label value is passed through escapeXml.
        sbf.append("<sms msisdn=\"" + midlet.getMsisdn() + "\" corpID=\"" + midlet.getCorpId() + "\" imei=\""
                + imei + "\" ip=\"" + ip + "\" version=\"" + version + "\"");
        String temp = System.getProperty("com.sonyericsson.net.mcc");
        System.err.println(this.getClass().getName() + ": hmmc " + temp);
        // Each optional device property is added only when the system property exists, so
        // attributes may be absent.
        if (temp != null) {
            sbf.append(" hmcc=\"" + temp + "\"");
        }
        temp = System.getProperty("com.sonyericsson.net.mnc");
        System.err.println(this.getClass().getName() + ": hmnc " + temp);
        if (temp != null) {
            sbf.append(" hmnc=\"" + temp + "\"");
        }
        temp = System.getProperty("com.sonyericsson.net.cmcc");

        System.err.println(this.getClass().getName() + ": cmcc " + temp);
        if (temp != null) {
            sbf.append(" cmcc=\"" + temp + "\"");
        }
        temp = System.getProperty("com.sonyericsson.net.cmnc");
        System.err.println(this.getClass().getName() + ": cmnc " + temp);
        if (temp != null) {
            sbf.append(" cmnc=\"" + temp + "\"");
        }
        temp = System.getProperty("com.sonyericsson.net.rat");
        System.err.println(this.getClass().getName() + ": rat " + temp);
        if (temp != null) {
            sbf.append(" rat=\"" + temp + "\"");
        }
        String label = ConnClient.getInstance().getTestTitle();

        if (label != null) {
            sbf.append(" label=\"" + escapeXml(label) + "\"");
        }

        sbf.append("/>");
        // Try to send the SMS

        System.out.println("Sending SMS ..   ");
        System.out.println("SMS content :  " + sbf.toString());
        String smsURL = "sms://" + ConnClient.getInstance().getAppProperty("SMS");
        MessageConnection messageConnection = null;
        try {
            messageConnection = (MessageConnection) Connector.open(smsURL);
            TextMessage textMessage = (TextMessage) messageConnection.newMessage(MessageConnection.TEXT_MESSAGE);
            textMessage.setPayloadText(sbf.toString());
            System.out.println("SMS content: " + sbf.toString());

            messageConnection.send(textMessage);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                // Closed in finally so the message connection is released even when sending fails.
                if (messageConnection != null) messageConnection.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Escapes the characters that would break an XML attribute value.
     */
    static String escapeXml(String value) {
        // Escapes the five XML special characters. For example, a&"b becomes a&amp;&quot;b.
        StringBuffer escaped = new StringBuffer();
        // value must not be null; each character is examined once, so the & inside entities
        // produced here is never escaped a second time.
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            if (ch == '&') {
                escaped.append("&amp;");
            } else if (ch == '<') {
                escaped.append("&lt;");
            } else if (ch == '>') {
                escaped.append("&gt;");
            } else if (ch == '"') {
                escaped.append("&quot;");
            } else if (ch == '\'') {
                escaped.append("&apos;");
            } else {
                escaped.append(ch);
            }
        }
        return escaped.toString();
    }
}
