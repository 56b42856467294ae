/*
 * Sends one SIP request over a TCP socket, reads the reply's header lines and body, and records
 * each stage's outcome with putExtra under keys wrapped in the caller's prefix and suffix. The
 * inherited timedOut flag is checked between stages and inside readLine; every timeout exit first
 * releases whatever is open. The request headers are built from the socket's local address and
 * port. On a 2xx status, processResponse rebuilds the same headers and compares them with the
 * stored reply lines to set ALG_DETECTED. closeQuietly is the single place where the socket and
 * streams are released.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;

public class SipTcpSocketTest extends SipRequestBuilder {
	private static String logSource = "com.ericsson.emtv.conntool.test.sip";
	private static String logTag = "SIPTCPSocketTest"; 
	
	public SipTcpSocketTest(String sipServerAddress, String sessionId) {
		this(sipServerAddress, sessionId, "TCP_SIP_","");
	}
	
	public SipTcpSocketTest(String sipServerAddress, String sessionId, String prefix, String suffix) {
		super(sipServerAddress, sessionId, prefix, suffix);
    }
	
	
    /**
     * The steps run in a fixed order: open the socket, open the streams, write the request, read
     * the reply, close, then judge the status line. The prefix and suffix wrap every result key,
     * e.g. prefix "TCP_SIP_" with an empty suffix gives TCP_SIP_MESSAGE_SENT.
     */
    public final void sendRequest(String method, String prefix, String suffix)throws InterruptedException,IOException {
        SocketConnection tcpSocket=null;
		InputStream is=null;
		OutputStream os=null;
		String fullReadReply = "";
		String responseHeaders = "";
		// Holds every line read in the header loop, status line first; processResponse later scans
		// the entries from index 1 on.
		Vector replyLines = new Vector(20);		
		String responseMessage = "";
		int bodyLength = 0;
		String responseBody = "";
        
        // Checked before anything is opened, so there is nothing to close on this exit.
        if(timedOut){
        	throw new TestTimeoutException(timeout);
        }
		
		try {
			
			//connect to the SIP Server
            Logger.getLogger(logSource,logTag).info("Opening socket connection to  "+ serverAddress);
			tcpSocket = (SocketConnection)Connector.open("socket://"+serverAddress);
		} catch (IOException ex) {
			ex.printStackTrace();
			putExtra(prefix+"MESSAGE_SENT"+suffix,"NO");
			putExtra(prefix+"MESSAGE_SENT_ERROR"+suffix,"Unable to open TCP socket");
			closeQuietly(null,null,null);			
			// The caught exception is rethrown as a new IOException whose message carries the
			// server address and the cause's message.
			throw new IOException("Unable to open TCP connection "+serverAddress+ ", "+ex.getMessage()); 
		}
		
		if(timedOut){        	
			closeQuietly(tcpSocket,null,null);
        	throw new TestTimeoutException(timeout);
        }
		
		try {						
			is = tcpSocket.openInputStream();
			os = tcpSocket.openOutputStream();
		} catch (IOException ex) {
			ex.printStackTrace();
			putExtra(prefix+"MESSAGE_SENT"+suffix,"NO");
			putExtra(prefix+"MESSAGE_SENT_ERROR"+suffix,"Unable to open TCP socket stream");
			closeQuietly(tcpSocket,is,null);
			throw new IOException("Unable to open TCP connection "+serverAddress+ ", "+ex.getMessage()); 
		}
		
		if(timedOut){
			closeQuietly(tcpSocket,is,os);			
        	throw new TestTimeoutException(timeout);
        }
		
        int localPortNum; 
        String localHost;
        //Send the SIP Request
		try {			
			// The local address and port go into the request headers, and processResponse reuses
			// them to rebuild the expected headers for comparison.
			localHost = tcpSocket.getLocalAddress();
			localPortNum = tcpSocket.getLocalPort();
			
			Logger.getLogger(logSource,logTag).info("local port num =  "+tcpSocket.getLocalPort() + " and Sc1 port num =  "+tcpSocket.getPort());
		
			String requestMessage = buildHeaders(method, localHost, localPortNum, "TCP", null);			
			Logger.getLogger(logSource,logTag).info("sending message:"+requestMessage+":");
			// getBytes uses the platform default encoding.
			os.write(requestMessage.getBytes());	//convert the request to bytes		
			os.flush();	//flush any data that may still be buffered
		
		} catch (IOException ex) {
			ex.printStackTrace();		
			putExtra(prefix+"MESSAGE_SENT"+suffix,"NO");
			putExtra(prefix+"MESSAGE_SENT_ERROR"+suffix,"Error when writing to socket");
			closeQuietly(tcpSocket,is,os);
			throw new IOException("Unable to write to socket "+serverAddress+ ", "+ex.getMessage()); 
		}
		
		if(timedOut){
			closeQuietly(tcpSocket,is,os);
			throw new TestTimeoutException(timeout);
        }
		
		// Set only after the write and flush have both succeeded.
		putExtra(prefix+"MESSAGE_SENT"+suffix,"YES");
		// Read the response; its headers are checked for a SIP ALG afterwards.
		try {
			
			// Each pass stores the current line and stops on an empty line, which ends the SIP
			// headers, or on the EOF marker from readLine. Otherwise it reads the next line and
			// checks it for Content-Length before storing it on the following pass. The closing
			// empty line is stored in replyLines too.
			String line = readLine(is);
            int bodyBytesRead=0;
			while (true) {
				replyLines.addElement(line);
				Logger.getLogger(logSource,logTag).info("response line is :"+line);
				fullReadReply += line;

				if (line.equals("") || line.equals("EOF")){
					break;
                }else{
                    responseHeaders += line;
                }

				line=readLine(is);
				// Only the digits after the colon are kept, e.g. "Content-Length: 129" gives 129;
				// a value without digits leaves bodyLength unchanged.
				if(line.toLowerCase().startsWith("content-length")){
					String lengthValue = line.substring(line.indexOf(":"));
					StringBuffer sb = new StringBuffer();
				    for(int i = 0; i < lengthValue.length(); i++){
				       if(Character.isDigit(lengthValue.charAt(i))){
				            sb.append(lengthValue.charAt(i));
				       }
				    }
				    if(sb.length() > 0){
				        bodyLength  = Integer.parseInt(sb.toString());
				    }
				}
			}
			Logger.getLogger(logSource,logTag).info("Body length: "+bodyLength);
            // Reads whole lines until the counted bytes reach bodyLength, e.g. a 10-byte body
            // "abc\r\ndef\r\n" counts 5 after "abc" and 10 after "def", then stops.
            while(bodyBytesRead < bodyLength){
                line = readLine(is);
                responseBody += line; 
                fullReadReply += line;
                // readLine drops the line's CRLF ending, so its two bytes are counted here.
                bodyBytesRead += line.getBytes().length + 2;
            }
            Logger.getLogger(logSource,logTag).info("Response Body length: "+responseBody.getBytes().length);
		} catch (Exception io) {
			putExtra(prefix+"MESSAGE_RECEIVED"+suffix,"NO");
			putExtra(prefix+"MESSAGE_RECEIVED_ERROR"+suffix,"Error when reading from socket");
 			closeQuietly(tcpSocket,is,os);		
			throw new IOException("Unable to read from socket "+serverAddress+ ", "+io.getMessage()); 
		}
		
		if(timedOut){
			closeQuietly(tcpSocket,is,os);
			throw new TestTimeoutException(timeout);
        }
		
		
 		// The socket is closed before the reply is judged, so processResponse works only on the
 		// stored lines.
 		closeQuietly(tcpSocket,is,os);
				
		if (replyLines.size()>0)
			responseMessage = (String) replyLines.firstElement();
		
		Logger.getLogger(logSource,logTag).info("response status received for "+responseMessage); 
		Logger.getLogger(logSource,logTag).info("response received for "+fullReadReply);   
		
		// In case of success(2xx), report MESSAGE_RECEIVED:YES
		if(responseMessage.startsWith("SIP/2.0 2")){      
		    putExtra(prefix+"MESSAGE_RECEIVED"+suffix, "YES");
		    processResponse(method, replyLines, localHost, localPortNum);		    
		}else{		    
		    putExtra(prefix+"MESSAGE_RECEIVED_ERROR"+suffix,"Invalid response from server for SIP method: "+method+", response is "+fullReadReply);
		    throw new IOException("Invalid response from server for SIP method: "+method+", response is "+fullReadReply );
		}
	}
    
    /**
     * Sets ALG_DETECTED to YES when the reply shows the request was altered. For methods other
     * than REGISTER, any Record-Route header counts. For every method, a header counts when its
     * name is a key in the map from buildHeaders and its full line differs from the stored value.
     * The loop starts at 1 to skip the status line and stops at the first detection.
     */
    public void processResponse(String method, Vector replyLines, String hostAddress, int portNumber){
        System.out.println("SIPTCPSOcket processResponse");
        String result = "NO";
        boolean isRegister = method.equalsIgnoreCase("register");
        Hashtable headers = SipRequestBuilder.buildHeaders(hostAddress, portNumber, "TCP");
        for (int i = 1; i < replyLines.size() && result.equals("NO"); i++){
            String line = (String)replyLines.elementAt(i);
            if(!isRegister && line.toLowerCase().startsWith("record-route")){
                Logger.getLogger(logSource,logTag).info("ALG inserted Record-Route header " + line);
                result = "YES";
            }else if(line.indexOf(":") != -1){
                // The header name is trimmed and lowercased, e.g. "Via : x" gives "via", so only
                // lowercase keys in the map can match.
                String header = line.substring(0, line.indexOf(":")).trim().toLowerCase();
                String algHeaderLine = (String)headers.get(header);
                Logger.getLogger(logSource,logTag).info("algHeaderLine:"+algHeaderLine+":");
                // The comparison is exact equality of the whole line, so a spacing or case
                // difference also counts as a change.
                if(algHeaderLine != null && !algHeaderLine.equals(line)){
                    Logger.getLogger(logSource,logTag).info("Request Header changed by ALG" + 
                            " from " + algHeaderLine + " to " + line);                    
                    result = "YES";
                }
            }
        }
        putExtra("ALG_DETECTED",result);
    }
	
	/**
	 * Reads one byte at a time up to a newline and drops CR and LF, so "OK\r\n" gives "OK". Each
	 * byte becomes one char. At end of stream any partial text is discarded and the literal "EOF"
	 * is returned, which the header loop treats as its end marker. timedOut is checked after each
	 * byte, so a timeout is noticed between bytes, not during a blocking read.
	 */
	public final String readLine(InputStream is) throws IOException, TestTimeoutException{		
		StringBuffer sb = new StringBuffer();
		int b;
		  
		  try{
			  b = is.read();
			  Logger.getLogger(logSource,logTag).info("AVAILABLE AFTER :"+is.available()+":");
			  while(b!='\n' && b!= -1) {

			      if ((b != '\n') && (b != '\r')) {
			    	  sb.append((char)b);
			      }
			      
			      if(timedOut){
			    	throw new TestTimeoutException(timeout);  
			      }       
			      b = is.read();
			  }
			  
			  if (b== -1){
				 Logger.getLogger(logSource,logTag).info("EOF AVAILABLE :"+is.available()+":");
				 sb = new StringBuffer("EOF");
			  }
		  }catch (IOException ex){
			  Logger.getLogger(logSource,logTag).info("Exception thrown in readline:"+ex.getMessage());
			  ex.printStackTrace();
			  throw ex;
		  }
		  
		  Logger.getLogger(logSource,logTag).info("Message line received - "+sb.toString());		  
		  return sb.toString();
		}
	
	/**
	 * Closes the output stream, then the input stream, then the socket, each only if it is
	 * non-null. A failed close is only logged, so it neither stops the other closes nor replaces
	 * the exception the caller is about to throw.
	 */
	private static void closeQuietly(SocketConnection aTcpSocket, InputStream aInStream, OutputStream aOutStream){
		Logger.getLogger(logSource,logTag).info("Closing TCP connection");
        if(aOutStream != null){
            try{
            	aOutStream.close();
            }catch(Exception e){
            	System.err.println("executeSIP Request failed to close output stream");
            }
        }
        if(aInStream != null){
            try{
            	aInStream.close();
            }catch(Exception e){
            	System.err.println("executeSIP Request failed to close input stream");
            }       
        }
        if(aTcpSocket != null){
            try{
            	aTcpSocket.close();
            }catch(Exception e){
            	System.err.println("executeSIP Request failed to close socket");
            }
        }        
    } 
	
	
}
