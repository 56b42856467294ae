/*
 * Runs one UDP round trip as a timed task. run opens a datagram connection to host:port, sends the
 * timeout value as text and waits for a single reply. stopTask and abortTask close the shared
 * connection field once the inherited flags are set, which unblocks run. run then reads the
 * stopped flag to record BINDING_TIMED_OUT or BINDING_SUCCESS through putParameter. Errors set
 * failed and close the connection; the normal path sets completed.
 */
package unnamed;

import java.io.IOException;
import java.io.InterruptedIOException;

import javax.microedition.io.Connector;
import javax.microedition.io.Datagram;
import javax.microedition.io.DatagramConnection;
import javax.microedition.io.UDPDatagramConnection;

public final class UdpProbeTask extends TimedTask {
	
	private String host;
	
	private String intervalText;
	
	private String url;
	
	private UDPDatagramConnection connection;
	
	
	
	public UdpProbeTask(String host, long timeout, int port) {
		super("UDP", timeout);
		this.host = host + ":" + port;		
		this.intervalText = Long.toString(timeout);
		this.url = "datagram://" + this.host;
	}
	
	
	public final void run() {
		try {
			this.connection =
				(UDPDatagramConnection) Connector.open(this.url);		
		} catch (IOException e) {
			e.printStackTrace();
			putParameter("CONNECTION_ERROR","Unable to establish UDP connection");
			closeConnection(connection);
			failed = true;
			return;
		}
	
		
		// generate a message
		byte[] message = intervalText.getBytes();
		
		// send data to server with url
		try {
			Datagram datagram = connection.newDatagram(message, message.length, url);
			connection.send(datagram);
		} catch (IOException e) {
			e.printStackTrace();
			System.out.println("Could not send UDP msg <" + intervalText + ">, " + e.getMessage());
			putParameter("CONNECTION_SEND_ERROR","Could not send UDP msg <" + intervalText + ">");
			closeConnection(connection);
			failed = true;
			return;
		}		
		System.out.println("Packet sent, expecting answer in "+intervalText+" (millis)");
		
		try{
			// The reply buffer holds up to 600 bytes; only the reply's arrival matters, and its
			// content is never inspected.
			Datagram reply = connection.newDatagram(600);
			System.out.println("Before receive run() UDP delay <" + intervalText + ">,");					
			// Blocks until a reply arrives or the connection is closed by stopTask or abortTask.
			connection.receive(reply);
			System.out.println("After receive run() UDP delay <" + intervalText + ">,");
		}catch (InterruptedIOException interruptedIOEx){
			System.out.println("InterruptedIOException:"+interruptedIOEx.getMessage());
			putParameter("BINDING_TIMED_OUT_REASON","InterruptedIOException:"+interruptedIOEx.getMessage());
		} catch (IOException ex) {
			System.out.println("IOException:"+ex.getMessage());
			putParameter("MESSAGE_READ_ERROR","Read failed, " + ex.getMessage());
			closeConnection(this.connection);
			failed = true;
			return;
		} catch (Exception e) {
			// Exceptions other than InterruptedException count as read failures and end the task
			// as failed.
			if (!(e instanceof InterruptedException)) {
				System.out.println("SOME OTHER EXCEPTION:"+e.getMessage());
				e.printStackTrace();
				putParameter("MESSAGE_READ_ERROR","Read failed, " + e.getMessage());
				closeConnection(this.connection);
				failed = true;
				return;
			}
			// an interrupted receive counts as a timeout
			System.out.println("SOME OTHER EXCEPTION(InterruptedException):"+e.getMessage());
			putParameter("BINDING_TIMED_OUT_REASON","InterruptedIOException:"+e.getMessage());
		}
		
		// The outcome depends only on the stopped flag, so a reply that arrives after stopTask has
		// set it is still recorded as a timeout.
		if(stopped){
			System.out.println("task with interval "+intervalText+" HAS TIMED OUT");
			putParameter("BINDING_TIMED_OUT",intervalText);
		} else {
			System.out.println("task with interval "+intervalText+" has NOT timed out");
			putParameter("BINDING_SUCCESS",intervalText);			
		}
		closeConnection(this.connection);
		completed = true;
	}
	
	/**
	 * Closes the connection once the task is stopped.
	 */
	public final void stopTask(){
		super.stopTask();
		if(super.stopped){
			closeConnection(connection);
		}		
	}
	
	/**
	 * super.abortTask runs first, and the connection is closed only if the inherited aborted flag
	 * is set afterwards.
	 */
	public final void abortTask(){
		super.abortTask();
		// Same as stopTask, but keyed on the aborted flag.
		if(aborted){
			closeConnection(connection);
		}
		
	}

	/**
	 * Closes the given connection, if any, and logs a failure.
	 * @param connection the connection to close, may be null
	 */
	private static void closeConnection(final DatagramConnection connection) {
		// Failures are only logged, so callers on both the run and stop paths continue whatever
		// happens.
		try {
			if(connection!=null){
				connection.close();
			}
		} catch (IOException e) {
			System.out.println("Failed to close UDP connection:"+ e.getMessage());
			e.printStackTrace();
		}
		
	}
}
