/*
 * Checks whether a TCP connection passes through address or port translation by telling a server
 * the local address and port and comparing them with what the server saw. connect opens the
 * socket, sends a short text request, reads a header block up to the first blank line, and closes
 * the connection before handleResponse parses the header lines. Results are stored with putExtra,
 * and progress moves through 25, 50, 75 and 100. Every failure becomes an exception that run
 * catches and reports through fail. onFinish and each error path close the socket and streams
 * again.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;

/**
 * Detects NAT and PAT by comparing the local address and port with the ones
 * the server reports.
 * 
 */
public final class TcpNatTest extends BaseTest {

    private String host;
    private SocketConnection socket;
    private InputStream input;
    private OutputStream output;
    /**
     * The local address and port are read once the socket is open; they are used both in the
     * request and in the later comparison.
     */
    private String localAddress;
    private int localPort;
    private static String loggerPackage = "com.ericsson.emtv.conntool.test.tcp";
	private static String loggerName = "TCPNATTest";

	public TcpNatTest(String host) {
		super("TCP NAT", 6);
		this.host = host;
		}

	public final void run() {
        
        try {
            connect();			// throws IOException
            setPercent(100);
            succeed();
            }
        catch(Exception e) {
            // signal what went wrong
            closeAll(this.socket, this.input, this.output);
            fail(e);
            return;
        	}
        
    	}

    /**
     * Connects to the server, sends the NAT request and checks the response.
     */
    private void connect() throws IOException {

        try {
            socket = (SocketConnection)Connector.open("socket://" + host);
            }
        catch (IOException e) {		        	// error setting up connection 
            e.printStackTrace();
            putExtra("CLIENT_TCP_PORT_CONNECTED", "NO");
            putExtra("CLIENT_TCP_PORT_CONNECTED_ERROR", "Failed to connect to server at " + this.host);
            // The streams are still null here, so only the socket is closed.
            closeAll(this.socket, this.input, this.output);
            throw new IOException("Failed to connect to server at " + this.host);
        	}

        try {
            // open the input and output streams for the connection
            input = socket.openInputStream();
            output = socket.openOutputStream();
        	}
        catch (IOException e) {		        	// error setting up connection 
            e.printStackTrace();
            putExtra("CLIENT_TCP_PORT_CONNECTED", "NO");
            putExtra("CLIENT_TCP_PORT_CONNECTED_ERROR", "Failed to open IO to server at " + this.host);
            closeAll(this.socket, this.input, this.output);
            throw new IOException("Failed to open IO to server at " + this.host);
        	}
        // Marked YES only after the socket and both streams are open.
        putExtra("CLIENT_TCP_PORT_CONNECTED", "YES");
        setPercent(25);
        
        try {
            // retrieve local address and port
            localAddress = socket.getLocalAddress();
            localPort = socket.getLocalPort();
            
            // build and send request and then wait for response
            String request = buildRequest(localAddress, localPort);
        	// getBytes uses the platform's default encoding.
        	output.write(request.getBytes());
        	output.flush();
        	}
        catch (IOException e) {		        	// error sending request
            e.printStackTrace();
        	putExtra("CLIENT_TCP_PORT_CONNECTED_ERROR", "TCP NAT request failed");
        	closeAll(this.socket, this.input, this.output);
        	throw new IOException("TCP NAT request failed");
       		}

        setPercent(50);
        String[] response = null;
        boolean receivedOk = true;
        String message = null;
        try {
        	StringBuffer buf = new StringBuffer();
        	boolean eofReached = false;
        	int nextReadChar = 0;
        	// Reads one byte at a time, casting each to a char, until the buffer holds an empty
        	// line (CRLF CRLF) or the stream ends. Anything after that empty line is never read.
        	while(!eofReached && (buf.toString().indexOf("\r\n\r\n") == -1)) {
        		nextReadChar = input.read();
        		if(nextReadChar != -1) {
        			buf.append((char)nextReadChar);
        			}
        		else {
        			eofReached = true;
        			}
        		}
            // Splitting on CRLF puts the status line at index 0 and one header per element after
            // it.
            response = AppUtils.splitString(buf.toString(), "\r\n");
            if(response != null && response.length > 0) {
            	putExtra("TCP_DATA_RECEIVED", "YES");
            	// The status counts as good if the line contains "200 OK" anywhere.
            	if(response[0].indexOf("200 OK") == -1) {
            		receivedOk = false;
                    message = "TCP NAT request, invalid response status received:" + response[0];
            		}
            }
            else {
            	receivedOk = false;
            	putExtra("TCP_DATA_RECEIVED", "NO");
                message = "TCP NAT request, invalid response status received";
            	}
     
            }
        catch (IOException e) {		        	// error reading response
            e.printStackTrace();
        	message = "TCP NAT request, invalid response";
        	putExtra("TCP_DATA_RECEIVED_ERROR", message);
        	receivedOk = false;
       		}
        
        // The connection is closed before parsing; from here on only the buffered response is
        // used.
        closeAll(this.socket, this.input, this.output);
        
        if(!receivedOk) {
        	putExtra("TCP_DATA_RECEIVED_ERROR", message);
            throw new IOException(message);
       		}
        
        setPercent(75);
        
        // Reached only when the status line passed, so the recheck inside handleResponse succeeds.
        boolean handledOk = handleResponse(response, localAddress, localPort);
        if(!handledOk) {
            message = "Invalid response:" + response;
            if(message != null && response.length > 0) {
            	message = response[0];
            	}
            else {
            	message = "NULL Response";
            	}
        	putExtra("TCP_DATA_RECEIVED_ERROR", message);
        	throw new IOException(message);
        	}
    }

	private static String buildRequest(String localAddress, int localPort) {
		StringBuffer req = new StringBuffer("Show NAT EFT/1.0");
		req.append("\r\n");
		req.append("IP:");
		req.append(localAddress);
		req.append("\r\n");
		req.append("Port:");
		req.append(localPort);
		req.append("\r\n");
		req.append("\r\n");
		
		return req.toString();
		}
	
	/**
	 * Returns false only when the status check fails. A non-numeric Apparent-Port value makes
	 * Integer.parseInt throw NumberFormatException, which leaves connect and is caught in run.
	 */
	private boolean handleResponse(String[] response, String localAddress, int localPort) {
        // These start as the local values, so if the server sends no Apparent fields, the
        // comparison below reports no translation.
        String sourceIP = localAddress;
        int sourcePort = localPort;

        // check global status code
        if(response == null || response.length == 0 || response[0].indexOf("200 OK") == -1) {
        	return false;
        	}

        // parse response
        putExtra("CLIENT_SOURCE_IP_RETRIEVED", localAddress);
        putExtra("CLIENT_SOURCE_PORT_RETRIEVED", "" + localPort);
        String[] param = null;
        // Starts after the status line; lines without a colon, such as trailing empty ones, are
        // skipped.
        for(int i = 1; i < response.length; i++) {
        	if(response[i].indexOf(":") != -1) {
        		param = AppUtils.splitString(response[i], ":");
        		param[0] = param[0].trim();
        		param[1] = param[1].trim();
        		param[0] = AppUtils.trimLeft(param[0]);
        		param[1] = AppUtils.trimLeft(param[1]);
        		// Header names are matched case-insensitively. The NAT and PAT values stored here
        		// are overwritten by the comparison below.
        		if(param[0].equalsIgnoreCase("NAT")) {
        			putExtra("TCP_NAT_DETECTED", param[1]);
        			}
        		else if(param[0].equalsIgnoreCase("PAT")) {
        			putExtra("TCP_PAT_DETECTED", param[1]);
        			}
        		else if(param[0].equalsIgnoreCase("Apparent-IP")) {
        			putExtra("CLIENT_PUBLIC_IP_RETRIEVED", param[1]);
        			sourceIP = param[1];
        			}
        		else if(param[0].equalsIgnoreCase("Apparent-Port")) {
        			putExtra("CLIENT_PUBLIC_PORT_RETRIEVED", param[1]);
        			sourcePort = Integer.parseInt(param[1]);
        			}
        		}
        	}
        
        System.out.println("localip:" + localAddress + " localport:" + localPort + " sourceIP:" + sourceIP + " sourcePort:" + sourcePort);
        
        if(!localAddress.equals(sourceIP) && (localPort != sourcePort)) {
        	System.out.println("TCP_PAT_DETECTED YES");
        	putExtra("TCP_PAT_DETECTED", "YES");
        	putExtra("TCP_NAT_DETECTED", "YES");
        	}
        else if(!localAddress.equals(sourceIP)) {
        	System.out.println("TCP_NAT_DETECTED YES");
        	putExtra("TCP_NAT_DETECTED", "YES");
        	putExtra("TCP_PAT_DETECTED", "NO");
        	}
        else {
        	System.out.println("TCP_NAT_DETECTED NO");
        	putExtra("TCP_NAT_DETECTED", "NO");
        	putExtra("TCP_PAT_DETECTED", "NO");
        	}

		return true;
		}
	
	public final void onFinish() { 
    	// Closing again is harmless here, since closeAll catches and logs any error from close.
    	closeAll(this.socket, this.input, this.output);
        super.onFinish();
    	}

    /**
     * Each close has its own try, so a failure on one still lets the others close, in the order
     * output, input, socket.
     */
    private static void closeAll(SocketConnection socket, InputStream input, OutputStream output) {
        if(output != null) {
            try {
            	output.close();
            	}
            catch(Exception e) {
            	Logger.getLogger(loggerPackage, loggerName).warn("Failed to close output stream");
            	}        	
        	}

        if(input != null) {
            try {
            	input.close();
            	}
            catch(Exception e) {
            	Logger.getLogger(loggerPackage, loggerName).warn("Failed to close input stream");
            	}
        	}

        if(socket != null) {
            try {
            	socket.close();
            	}
            catch(Exception e) {
            	Logger.getLogger(loggerPackage, loggerName).warn("Failed to close socket");
            	}
        	}
    	}
    
	}
