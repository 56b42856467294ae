/*
 * Runs a timed test that sends one MSRP SEND request over a raw TCP socket and validates what
 * comes back, repeated for a fixed number of cycles. run() drives runTimedTransactions(), which
 * calls sendMsrpMessage() once per cycle and records each cycle's duration. sendMsrpMessage()
 * opens the shared socket, writes a request built by buildSendRequest(), reads two '$'-terminated
 * replies, and checks them with checkSendResponse() and checkReportRequest(). Each stage records
 * an OK or NOK extra before moving on, and every failure path closes the streams and socket before
 * rethrowing. reportTimings() finally stores the average, minimum and maximum cycle times as
 * extras.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;

public final class MsrpSendTest extends BaseTest {

    static {
        String[] reportStatuses=
        {
            "REPORT_NOT_RECEIVED", "REPORT_RECEIVED", "REPORT_NOT_REQUIRED", "REPORT_RECEIVE_FAILED"
        };
    }

    private String host;
    /**
     * Opened by sendMsrpMessage() and released by closeSocket(); a new connection replaces it on
     * every cycle.
     */
    private SocketConnection sock;
    private int localPort;
    /**
     * Reassigned each cycle; sessionId becomes the request's Message-ID and sessionIdResponse its
     * transaction id.
     */
    private String sessionId;
    private String sessionIdResponse;



    /** Creates a new MSRP send test against the given host */
    public MsrpSendTest(String host) {
        super("IM Test", 7);
        this.host=host;
    }

    /**
     * An InterruptedException ends the test with neither succeed() nor fail() being called; any
     * other exception is handed to fail().
     */
    public final void run() {
        try {
            runTimedTransactions();
            succeed();
        }
        catch (InterruptedException interruptedEx) {
            interruptedEx.printStackTrace();
            return;
        } catch (Exception ex) {
            fail(ex);
        }
    }

    /**
     * Each cycle's duration in milliseconds is boxed into the timings vector, which is then
     * summarised by reportTimings() after progress is forced to 100.
     */
    private void runTimedTransactions() throws InterruptedException, IOException
    {
        long elapsed=0;
        Vector timings=new Vector(10);
        int progress=0;
        setPercent(progress);
        // With 2 cycles and a delta of 50, progress moves 0 to 50 and then 50 to 100.
        int cycles=2;
        int progressDelta=50;
        int progressLocation=0;
        long startTotal=System.currentTimeMillis();
        for(int i=0;i<cycles;i++) {
            long start=System.currentTimeMillis();


            // Ids differ per cycle by the loop index, e.g. "cttsend12340" and "cttclient12340" on
            // the first pass, then a trailing 1.
            sessionId="cttsend1234"+i;
            sessionIdResponse="cttclient1234"+i;

            sendMsrpMessage(sessionId,sessionIdResponse, progress, progressDelta);
            progressLocation=progressDelta+progress;
            progress=progressLocation;
            long end=System.currentTimeMillis();
            elapsed=end-start;
            timings.addElement(new Long(elapsed));
            setPercent(progressLocation);
            System.out.println("Elapsed time millis "+elapsed+" progress "+progressLocation);
            setPercent(progress);
            System.out.println("Elapsed time millis "+elapsed+" progress "+progress);
            restartTimer();
        }
        long endTotal=System.currentTimeMillis();
        System.out.println("Overall Elapsed time millis "+(endTotal-startTotal)+" progress 100%");
        setPercent(100);
        reportTimings(timings);
    }

    /**
     * Computes min, max and integer average in one pass; with timings of 120 and 181 ms the extras
     * become 150, 120 and 181. With an empty vector, max and avg stay 0.
     */
    private void reportTimings(Vector timings) {
        long min=99999999999999L;
        long max=0;
        long elapsed=0;
        long avg=0;
        Long el=null;
        long total=0;
        int size=timings.size();
        for(int i=0; i<size; i++) {
            el=(Long) timings.elementAt(i);
            total+=el.longValue();
            elapsed=el.longValue();
            if(elapsed<min)
                min=elapsed;
            if(elapsed>max)
                max=elapsed;
        }
        // Guards the division so an empty vector does not throw ArithmeticException.
        if(size>0)
            avg=total/size;
         putExtra("MSRP_AVERAGE_TIME",java.lang.Long.toString(avg));
         putExtra("MSRP_MIN_TIME",java.lang.Long.toString(min));
         putExtra("MSRP_MAX_TIME",java.lang.Long.toString(max));
    }

    /**
     * Advances progress in four equal quarter-steps of progressDelta, one per stage, and leaves
     * the socket and streams closed whether it returns or throws.
     */
    private void sendMsrpMessage(String sessionId, String sessionIdResponse,
            int currentProgress, int progressDelta)
            throws InterruptedException, IOException {
        StringBuffer response=new StringBuffer();
        InputStream in=null;
        OutputStream out=null;
        char end='$';
        char data;
        int read;
        int attempts=0;
        try {
            String con="socket://"+host;
            sock=(SocketConnection)Connector.open(con);
            localPort=sock.getLocalPort();
            in=sock.openInputStream();
            out=sock.openOutputStream();
        }
        catch(IOException ioe) {
            ioe.printStackTrace();
            putExtra("MSRP_LOCAL_PORT_CONNECTED", "NOK");
            putExtra("MSRP_LOCAL_PORT_CONNECTED_ERROR", "Unable to open TCP socket");
            // Only in is passed because the output stream is never opened on this path; in may
            // itself still be null here.
            closeStreams(in, null);
            closeSocket();
            throw new IOException("Unable to open TCP connection "+"socket://"+host+", "+
                    ioe.getMessage());
    }

        putExtra("MSRP_LOCAL_PORT_CONNECTED", "OK");
        // The transaction id is sessionIdResponse and the Message-ID is sessionId, which is why
        // each check later receives a different one of them.
        String msgSend=buildSendRequest(sessionIdResponse, sessionId,
                sock.getLocalAddress()+":"+localPort, host);
        System.out.println("MSRP SEND message \n"+msgSend);
        try {
            out.write(msgSend.getBytes());
            out.flush();
        }
        catch(IOException ioex) {
            ioex.printStackTrace();
            putExtra("MSRP_SEND_REQUEST_SENT", "NOK");
            putExtra("MSRP_SEND_REQUEST_SENT_ERROR", "Error sending SEND request");
            closeStreams(in, out);
            closeSocket();
            throw new IOException("Error sending SEND request "+ioex.getMessage());
        }
        putExtra("MSRP_SEND_REQUEST_SENT", "OK");

        // Integer division: a delta of 50 gives 12, so a cycle starting at 0 reports 12, 24, 36
        // and 48 before the caller sets 50.
        progressDelta=progressDelta/4;
        currentProgress=currentProgress+progressDelta;
        setPercent(currentProgress);
        // The available count is only logged; the read below blocks regardless of its value.
        int ava=in.available();
        System.out.println("Available:"+ava);
        try {
            // Reads one byte at a time until '$', which is consumed but not stored; end of stream
            // (-1) before '$' is turned into an IOException.
            while((read=in.read()) !='$' ) {
                if(read==-1) {
                    throw new IOException("Connection closed by remote host");
                }
                data=(char)read;
                response.append(data);
            }
            System.out.println("MSRP SEND response \n"+response.toString());
        }
        catch(IOException ioe) {
            ioe.printStackTrace();
            putExtra("MSRP_SEND_RESPONSE_RECEIVED", "NOK");
            putExtra("MSRP_SEND_RESPONSE_RECEIVED_ERROR", "Response for SEND request not received");
            closeStreams(in, out);
            closeSocket();
            throw new IOException("Response for SEND request not received "+ioe.getMessage());
        }
        try {
            // A failed check has already recorded its own extras, so only cleanup is needed before
            // rethrowing.
            checkSendResponse(response.toString(), sessionIdResponse);
        }
        catch(IOException ioe) {
            closeStreams(in, out);
            closeSocket();
            throw ioe;
        }
        putExtra("MSRP_SEND_RESPONSE_RECEIVED", "OK");
        currentProgress=currentProgress+progressDelta;
        setPercent(currentProgress);

        // the REPORT request is appended to the SEND response already read
        try {
            while((read=in.read()) !='$' ) {
                if(read==-1) {
                    throw new IOException("Connection closed by remote host");
                }
                data=(char)read;
                response.append(data);
            }
            System.out.println("MSRP REPORT request \n"+response.toString());
        }
        catch(IOException ioe) {
            ioe.printStackTrace();
            putExtra("MSRP_REPORT_REQUEST_RECEIVED", "NOK");
            putExtra("MSRP_REPORT_REQUEST_RECEIVED_ERROR", "REPORT request not received");
            closeStreams(in, out);
            closeSocket();
            throw new IOException("REPORT request not received "+ioe.getMessage());
        }
        putExtra("MSRP_REPORT_REQUEST_RECEIVED", "OK");
        currentProgress=currentProgress+progressDelta;
        setPercent(currentProgress);
        try {
            // The text checked holds both the SEND response and the REPORT request, because both
            // reads append to the same buffer.
            checkReportRequest(response.toString(), sessionId);
        }
        catch(IOException ioe) {
            closeStreams(in, out);
            closeSocket();
            throw ioe;
        }
        putExtra("MSRP_REPORT_REQUEST_VALID", "OK");
        setPercent(currentProgress+progressDelta);
        closeStreams(in, out);
        closeSocket();
        System.out.println("MSRP transaction completed");
    }


    /**
     * The body and its Byte-Range are derived from the fixed text "1200", and the request ends
     * with the end-line followed by '$', the same delimiter the reader expects from the peer.
     */
    private static String buildSendRequest(String transactionIdDesired,
            String sessionIdDesired,  String fromHost, String toHost) {
        final String msrpRequest="MSRP ";
        final String sep=": ";
        final String fromPath="From-Path";
        final String toPath="To-Path";
        final String contentType="Content-Type";
        final String plainText="text/plain";
        final String CRLF="\r\n";
        final String msgToBeSent="1200";
        StringBuffer sbuf=new StringBuffer(msrpRequest);
        sbuf.append(transactionIdDesired);
        sbuf.append(" SEND");
        sbuf.append(CRLF);
        sbuf.append(toPath).append(sep).append("msrp://").append(toHost).append("/9di4eae923wzd;tcp");
        sbuf.append(CRLF);
        sbuf.append(fromPath).append(sep).append("msrp://").append(fromHost).append("/iau39soe2843z;tcp");
        sbuf.append(CRLF);
        sbuf.append("Message-ID").append(sep).append(sessionIdDesired);
        sbuf.append(CRLF);
        // With a four-character body this yields "Byte-Range: 1-4/4".
        sbuf.append("Byte-Range").append(sep).append("1-").append(msgToBeSent.length());
        sbuf.append("/").append(msgToBeSent.length()).append("");
        sbuf.append(CRLF);
        sbuf.append("Success-Report: yes");
        sbuf.append(CRLF);
        sbuf.append("Failure-Report: yes");
        sbuf.append(CRLF);
        sbuf.append(contentType).append(sep).append(plainText);
        sbuf.append(CRLF);
        sbuf.append(CRLF);
        sbuf.append(msgToBeSent);
        sbuf.append(CRLF);
        sbuf.append("-------").append(transactionIdDesired).append("$");
        return sbuf.toString();
    }

    /**
     * Checks only the first CRLF-separated line: its second space-separated token must match the
     * transaction id ignoring case, and its third must be "200".
     */
    private void checkSendResponse(String sendResponse,
            String transactionIdDesired) throws IOException {
        String lines[]=AppUtils.splitString(sendResponse,"\r\n");
        String transName=null;
        String statusString=null;
        boolean firstSpaceDetected=false;
        Vector v=new Vector();
        StringBuffer tmpBuff=new StringBuffer();
        // Leading spaces are skipped; each later space closes a token, so a doubled space adds an
        // empty token and shifts the indexes read below.
        char[] chars=lines[0].toCharArray();
        for(int j=0; chars!=null && j<chars.length;j++) {
            if(chars[j]!=' ' ) {
                firstSpaceDetected=true;
                tmpBuff.append(chars[j]);
            }
            else if(chars[j]==' ' && firstSpaceDetected) {
                v.addElement(tmpBuff.toString());
                tmpBuff=new StringBuffer();
            }
        }
        if(tmpBuff.toString().length()>0) {
            v.addElement(tmpBuff.toString()); // last one
        }
        // A status line with fewer than three tokens makes elementAt throw
        // ArrayIndexOutOfBoundsException rather than IOException.
        transName=(String) v.elementAt(1);
        if(!transName.trim().equalsIgnoreCase(transactionIdDesired)) {
            System.out.println("Unexpected transactionid in response, expected "+transactionIdDesired+
                    " but found "+transName);
            throw new IOException("Unexpected transactionid in response, expected "+transactionIdDesired+
                    " but found "+transName);
        }
        statusString=(String) v.elementAt(2);
        statusString=statusString.trim();
        if(!statusString.equalsIgnoreCase("200") ) {
            System.out.println("Failed request , response status returned "+lines[0]);
            putExtra("MSRP_SEND_RESPONSE", "NOK");
            putExtra("MSRP_SEND_RESPONSE_ERROR", "Response status returned "+lines[0]);
            throw new IOException("Failed request , response status returned "+lines[0]);
        }
    }

    /**
     * Scans every line after the first for a Message-ID header, case-insensitively, and throws on
     * the first one whose value differs. If no such line exists the check passes.
     */
    private void checkReportRequest(String report,
            String expectedMessageId) throws IOException {
        // Splitting on "\n" leaves a trailing "\r" on each line; the trim below removes it from
        // the value.
        String lines[]=AppUtils.splitString(report,"\n");
        String messageIdName="Message-ID".toLowerCase();
        String x=null;
        String value=null;
        for(int i=1; lines!=null && i<lines.length; i++) {
            if(lines[i].toLowerCase().startsWith(messageIdName)) {
                x=lines[i].substring(lines[i].indexOf(":")+1);
                x=x.trim();
                value=AppUtils.trimLeft(x);
                if(!value.equals(expectedMessageId) ) {
                    System.out.println("Invalid REPORT request, expected message id "+expectedMessageId+
                            " but found "+value);
                    putExtra("MSRP_REPORT_REQUEST_VALID", "NOK");
                    putExtra("MSRP_REPORT_REQUEST_ERROR", "Invalid REPORT request, expected message id "+expectedMessageId+
                            " but found "+value);
                    throw new IOException("Invalid REPORT request, expected message id "+expectedMessageId+
                            " but found "+value);
                }
            }
        }
    }

    /**
     * Each stream is closed in its own try block, so a failure closing the input still lets the
     * output be closed; null arguments are skipped.
     */
    private static void closeStreams(InputStream in, OutputStream out) {
        try {
            if(in!=null) {
                    in.close();
            }
        }
        catch(Exception ioe) {
            System.err.print("Failed to close input stream:"+ioe.getMessage());
            ioe.printStackTrace();
        }
        try {
            if(out!=null) {
                out.close();
            }
        }
        catch(Exception ioe) {
            System.err.print("Failed to close output stream:"+ioe.getMessage());
            ioe.printStackTrace();
        }
    }
    /**
     * Close failures are logged and swallowed so cleanup on an error path never hides the original
     * exception.
     */
    private void closeSocket() {
        try {
            if(sock!=null) {
                sock.close();
            }
        }
        catch(Exception ioe) {
            System.err.print("Faield to close remote socket connection:"+ioe.getMessage());
            ioe.printStackTrace();
        }
    }

    public final void onFinish() {
        System.out.println("MSRP Test has been timed out ..   ");
    }


}
