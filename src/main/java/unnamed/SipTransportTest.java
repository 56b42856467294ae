package unnamed;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.sip.SipClientConnection;
import javax.microedition.sip.SipClientConnectionListener;
import javax.microedition.sip.SipConnectionNotifier;

public final class SipTransportTest extends SipTest implements
        SipClientConnectionListener {
    /* Current request status, one of the S_* constants */
    private int status;

    private String transport;

    private int localPort;
    private String localAddress;
    private String method;

    private SipClientConnection client;

    private SipConnectionNotifier notifier;

    private Thread thread = null;

    /* Constants indicating SIP request status */
    private static final int S_WAITING    = 1;
    private static final int S_OK         = 2;
    private static final int S_FAIL       = 3;
    private static final int S_NOT_AVAIL  = 4;

    private static String logPackage = "com.ericsson.emtv.conntool.test.sip";
    private static String logClass = "SIPJSR180Test";

    public SipTransportTest(String address, String sessionId, String transport) {
        super(address, sessionId, "JSR_TCP_SIP_", "");

        this.transport    = "TCP";
        this.status       = 0;

        // Any value other than "UDP", ignoring case, leaves the default: TCP transport with the
        // "JSR_TCP_SIP_" prefix.
        if (transport.equalsIgnoreCase("UDP")) {
            prefix = "JSR_UDP_SIP_";
            suffix = "";
            this.transport = "UDP";
        }

    }

    /**
     * Sends SIP request to the server.
     *
     * @param method SIP REGISTER or SUBSCRIBE methods
     */
    public final void sendRequest(String method, String prefix, String suffix) throws InterruptedException, IOException {
        Thread t;

        t = startListener();

        if (method.equalsIgnoreCase("register")) {
            this.method = "register";
            thread = startRegister(this, t);
        } else if (method.equalsIgnoreCase("subscribe")) {
            this.method = "subscribe";
            thread = startSubscribe(this, t);
        } else {
            Logger.getLogger(logPackage, logClass).info("method :"+method + " not supported");
        }
        try {
            Logger.getLogger(logPackage, logClass).info("Active thread count:"+Thread.activeCount());
            Logger.getLogger(logPackage, logClass).info(Thread.currentThread().getName());
            // thread stays null when the method is not supported, so no join happens and the
            // status check below throws.
            if(thread != null) {
                thread.join();
            }

            // Only a 200 response leads to S_OK. A timeout, a non-200 code, an exception, or a
            // method that never ran all end up here as an IOException.
            if (status != S_OK) {
                throw new IOException("SIP " + transport + " Test failed for " + method.toUpperCase());
            }

        } finally {
            // The connections are closed whether or not the test passed. notifyResponse may
            // already have closed the client.
            if (client != null) client.close();
            if (notifier != null) notifier.close();

            Logger.getLogger(logPackage, logClass).info("Sip client and notifier connections closed");
        }
}

    /**
     * Start a thread that opens a SipConnectionNotifier to retrieve the local
     * address and port on the handset, which are sent to the server in the
     * next request.
     *
     * @return the thread to be monitored
     */
    private Thread startListener() {

      Thread t = new Thread("SIP Listen") {
            public final void run() {
                try {
                    if (notifier != null) notifier.close();
                    // This opens a server connection on local port 9000 over the chosen transport.
                    // Any earlier notifier is closed first so the port is not held twice.
                    notifier = (SipConnectionNotifier) Connector.open("sip:9000;transport=" + transport.toLowerCase());

                    localPort = notifier.getLocalPort();
                    localAddress = notifier.getLocalAddress();

                // A one-second pause before the thread ends. The request threads join on this
                // thread, so it delays every request by that long.
                try {Thread.currentThread().sleep(1000); } catch (Exception e){}
                } catch (IOException t) {
                        t.printStackTrace();
                }
            }
        };
      t.start();
      return t;
    }

    /**
     * Start a thread that opens a SipClientConnection to the server and sends
     * a SIP REGISTER request.
     *
     * @param l the associated SipClientConnectionListener
     * @param prev the associated thread that must finish before this can start
     * @return the thread to be monitored
     */
    private Thread startRegister(final SipClientConnectionListener l, final Thread prev) {

        Thread t = new Thread("SIP REGISTER") {

            public final void run() {
               try {
                   try {
                        // The request must not start until the listener thread has set notifier.
                        // initRequest and the From/Contact headers below read it. An interrupt
                        // here is swallowed and the code goes on anyway.
                        if (prev != null) prev.join();
                   } catch (InterruptedException e) {}

                   if (client != null) client.close();
                   // The server port is taken from the inherited port field. The transport
                   // parameter matches the one the notifier was opened with.
                   client = (SipClientConnection) Connector.open("sip:" + host + ":"+ port + ";transport=" +transport.toLowerCase());
                   client.setListener(l);

                   client.initRequest("REGISTER", notifier);
                   Logger.getLogger(logPackage, logClass).info("Via Header:"+client.getHeader("Via"));
                   String sipHeaderVal = "ctt <sip:ctt.user@"+notifier.getLocalAddress()+":"+notifier.getLocalPort() +">";
                   client.setHeader("From", sipHeaderVal);
                   client.setHeader("Contact", sipHeaderVal);
                   client.setHeader("Content-Length", "0");
                   client.setHeader("Max-Forwards", "70");
                   client.setHeader("Expires", "3600");

                   // Status is set to S_WAITING before send. A response that arrives quickly then
                   // sets S_OK or S_FAIL, and that result is not overwritten afterwards.
                   setStatus(S_WAITING);
                   client.send();
     		       Logger.getLogger(logPackage, logClass).info("SIP REGISTER sent, waiting for response");

                   waitForResponse();

               } catch (Exception e) { // catch all exceptions -> test had some RTE
            	   Logger.getLogger(logPackage, logClass).info("sip REGISTER request exception="+e.getMessage());
            	   e.printStackTrace();
            	   setStatus(S_FAIL);
            	   // Any failure while building or sending the request marks the test failed, and
            	   // that failure reaches sendRequest through status.
            	   fail(e);
                }
            }
        };
        t.start();
         return t;
    }

    /**
     * Start a thread that opens a SipClientConnection to the server and sends
     * a SIP SUBSCRIBE request.
     *
     * @param l the associated SipClientConnectionListener
     * @param prev the associated thread that must finish before this can start
     * @return the thread to be monitored
     */
    private Thread startSubscribe(final SipClientConnectionListener l, final Thread prev) {

        Thread t = new Thread("SIP SUBSCRIBE") {

            public final void run() {
               try {
                   try {
                        // This waits for the listener thread for the same reason as REGISTER:
                        // notifier must be open before initRequest uses it.
                        if (prev != null) prev.join();
                   } catch (InterruptedException e) {}

                   if (client != null) client.close();
                   client = (SipClientConnection) Connector.open("sip:" + host + ":"+ port + ";transport=" +transport.toLowerCase());
                   client.setListener(l);

                   client.initRequest("SUBSCRIBE", notifier);
                   Logger.getLogger(logPackage, logClass).info("Via Header:"+client.getHeader("Via"));
                   String sipHeaderVal = "ctt <sip:ctt.user@"+notifier.getLocalAddress()+":"+notifier.getLocalPort() +">";
                   client.setHeader("From", sipHeaderVal);
                   client.setHeader("Contact", sipHeaderVal);
                   client.setHeader("Content-Length", "0");
                   client.setHeader("Event", "presence");
                   client.setHeader("Max-Forwards", "70");
                   client.setHeader("Expires", "3600");

                   setStatus(S_WAITING);
                   client.send();
     		       Logger.getLogger(logPackage, logClass).info("SIP SUBSCRIBE sent, waiting for response");

                   waitForResponse();

               } catch (Exception e) { // catch all exceptions -> test had some RTE
            	   Logger.getLogger(logPackage, logClass).info("sip SUBSCRIBE request exception="+e.getMessage());
            	   e.printStackTrace();
            	   setStatus(S_FAIL);
            	   fail(e);
                }
            }
        };
        t.start();
         return t;
    }

	/**
	 *   Checks the response headers for a SIP ALG and records the result.
	 */
	private void checkAlg(SipClientConnection conn) {
	        String[] contactHeaders;
	        String[] viaHeaders;
	        String[] callIDHeaders;
	        boolean isRegisterRequest = method.equalsIgnoreCase("register");
	        String expected = new StringBuffer(localAddress).append(":").append(localPort).toString();


	        // REGISTER responses are always judged by their Contact, Via and Call-ID headers. For
	        // other methods a Record-Route header alone marks an ALG, and those header checks run
	        // only when it is absent.
	        if (isRegisterRequest || conn.getHeader("Record-Route") == null) {
		    /* If it's a REGISTER request, or there's no Record-Route header, the ALG can be determined by checking
		       Contact, Via & Call-ID headers in the response */

        		contactHeaders = conn.getHeaders("Contact");

       			// This needs exactly one Contact header. Zero, several, or one without the local
       			// address:port all count as an ALG.
       			if ((contactHeaders == null) || (contactHeaders.length != 1) || (contactHeaders[0].indexOf(expected) == -1)) {
	        		/* If there is no Contact header or more than one, or there is but it doesn't contain the local address and port,
	       			   the ALG is present */
       				putExtra("ALG_DETECTED", "YES");
       			} else {
		        	viaHeaders = conn.getHeaders("Via");

		        	// This applies the same single-header, address:port rule to Via.
		        	if ((viaHeaders == null) || (viaHeaders.length != 1) || (viaHeaders[0].indexOf(expected) == -1)) {
				        /* If there is no Via header or more than one, or there is but it doesn't contain the local address and port,
					           the ALG is present */
    		    		putExtra("ALG_DETECTED", "YES");
        			} else {
						callIDHeaders = conn.getHeaders("Call-ID");

			        	// Call-ID is checked only for the bare address, with no port in the match.
			        	if ((callIDHeaders == null) || (callIDHeaders.length != 1) || (callIDHeaders[0].indexOf(localAddress) == -1)) {
			        		/* If there is no Call-ID header or more than one, or there is but it doesn't contain the local address
			        		   portion, the ALG is present */
            				putExtra("ALG_DETECTED", "YES");
			        	} else {
			        		/* Otherwise, no ALG has been detected */
	    					putExtra("ALG_DETECTED", "NO");
				        }
            		}
       			}
        } else {
			/* A Record-Route header in the response to a non-REGISTER request means an ALG is present */
			putExtra("ALG_DETECTED", "YES");
		}

	}

    /***********************************
     ** Handling of SipClientConnectionListener
     ***********************************/

    /**
     * Examines response received from server.
     */
    public final void notifyResponse(SipClientConnection conn) {
        Logger.getLogger(logPackage, logClass).info("SIP notifyResponse");


        try {
            try {
            	// Waits up to 10000 ms for a response. A false return means nothing arrived in
            	// time and is recorded as S_NOT_AVAIL, which sendRequest also reports as a
            	// failure.
            	if (conn.receive(10000)) {
                    int statusCode = conn.getStatusCode();
                    if (statusCode == 200) {
                        Logger.getLogger(logPackage, logClass).info("OK");
                        checkAlg(conn);
                        setStatus(S_OK);
                    } else {

                        Logger.getLogger(logPackage, logClass).info("Status:"+conn.getStatusCode());
                        Logger.getLogger(logPackage, logClass).info("Reason:"+conn.getReasonPhrase());
                        Logger.getLogger(logPackage, logClass).info("URI:"+conn.getRequestURI());
                        setStatus(S_FAIL);
                    }
            	} else {
                    Logger.getLogger(logPackage, logClass).info("NOT OK");
                    setStatus(S_NOT_AVAIL);
            	}

            } catch (Exception e) {
            	Logger.getLogger(logPackage, logClass).info("Status Exception:"+e.getMessage());
                setStatus(S_FAIL);
                return;
            }
        } finally {

            // Closing errors are logged and ignored, so the waiting thread is still notified
            // below.
            try {
                if (client != null) client.close();
            } catch (Exception e) {
                 Logger.getLogger(logPackage, logClass).info("IGNORED: Failed to close SIP client connection");
                 e.printStackTrace();
            }

            try {
               if (conn != null) conn.close();
            } catch (Exception e) {
                 Logger.getLogger(logPackage, logClass).info("IGNORED: Failed to close SIP connection notifier");
                 e.printStackTrace();
            }

            // This wakes a thread parked in waitForResponse. notifyResponse is not synchronized,
            // so the lock must be taken here before calling notify.
            synchronized (this) {
                notify();
            }
        }
    }

    /**
     * Hangs thread until a response is received from the server.
     */
    public final synchronized void waitForResponse() {
        // Loops until setStatus moves status off S_WAITING or the inherited timedOut flag is set.
        // wait(1000) caps each sleep at one second, so a missed notify or a timeout set elsewhere
        // is seen within a second.
        while (!timedOut && (status == S_WAITING)) {
            try {
                Logger.getLogger(logPackage, logClass).info("waiting another second");
                wait(1000);
            } catch (InterruptedException e) {
            }
        }
        Logger.getLogger(logPackage, logClass).info("Stopped waiting for SIP response , status:"+status+" , is thread dead ? "+timedOut);
    }

    /**
     * Updates status, and notifies anyone that is waiting
     * for a response from the server.
     *
     * @param status the new status
     */
    public final synchronized void setStatus(int status) {
        // notifyAll wakes every waiter, so a waiting request thread sees the new status at once
        // and does not wait out its one-second poll.
        this.status = status;
        notifyAll();
    }
}
