package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.Datagram;
import javax.microedition.io.UDPDatagramConnection;

/**
 * Sends each delay as a UDP packet to the server and waits for the
 * matching echo.
 * 
 */
public final class UdpEchoTest extends BaseTest {

	private final String address;
	private final Vector delays;
	private int index = -1;
	public UDPDatagramConnection connection;
	private Receiver receiver;
	private Object lock = new Object();
	private String url;
	
	public UdpEchoTest(String address, Vector delays) {
		super("UDP Echo", 4);
		this.address = address;
		this.delays = delays;
		}

	public final void run() {
		index = -1;
		try {
			open();													// throws ProtocolException, InterruptedException
			succeed();
			}
		catch(InterruptedException ex) {
            ex.printStackTrace();
			}
		catch(Exception ex) {
			fail(ex);
			}
		}
	
	/**
	 * Open connection to UDP server specified in the supplied address.
	 */
	private void open() throws ProtocolException, InterruptedException, TestTimeoutException {
		this.url = "datagram://" + this.address;
		System.err.println(this.getClass().getName() + ": " + "UDP Dest address " + this.url);
		try {
			this.connection = (UDPDatagramConnection)Connector.open(this.url);
			}
		catch(IOException ex) {
            ex.printStackTrace();
			throw new ProtocolException("Unable to open UDP connection " + this.url + ", " + ex.getMessage());
			}
		sendNext();												// throws ProtocolException
		}
	
	/**
	 * Recursive function that iterates through the delays vector
	 * sending next packet.
	 */
	private synchronized void sendNext() throws ProtocolException, InterruptedException, TestTimeoutException {
		this.index++;
		if (this.index < this.delays.size()) {
			final int time = ((Integer) this.delays.elementAt(this.index)).intValue();
			String content = Integer.toString(time);
			// With 4 delays, progress goes 0, 25, 50, 75 before success.
			setPercent(100 * this.index / this.delays.size());
			this.receiver = new Receiver(content);
			this.receiver.start();
			/**
			 * Short pause so the receiver thread is running before the
			 * packet is sent.
			 **/
			try {
				Thread.sleep(100);
				}
			catch(InterruptedException e) {
                e.printStackTrace();
				}
			sendTwice(content);
			synchronized (this.lock) {
				// Waits the delay in seconds plus a 3.5 s margin. For example, a delay of 2 gives
				// 5500 ms. The wait can also end without a notify, so the finished flag decides
				// the outcome.
				this.lock.wait(1000 * time + 3500);
				if (!this.receiver.finished) {
					throw new TestTimeoutException(time * 1000);
					}
				this.receiver = null;
				sendNext();
				}			
			}
		else {
			/**
			 * All delays have been answered.
			 **/
			succeed();
			}
		}
	
	/**
	 * Sends the message twice to the server.
	 * @throws ProtocolException 
	 */
	private void sendTwice(String content) throws ProtocolException {
		if(content == null) {
			throw new ProtocolException("Tried to send <null> message");
			}
		byte[] contents = content.getBytes();
		Datagram dg = null;
		try {
			dg = this.connection.newDatagram(contents, contents.length, this.url);
			// The same datagram is sent twice, so its echo may arrive twice. The receiver stops at
			// the first match.
			for(int i = 0; i < 2; i++) {
				this.connection.send(dg);
				}
			}
		catch(IOException ex) {
            ex.printStackTrace();
			throw new ProtocolException("Could not send UDP msg <" + content + ">, " + ex.getMessage());
			}
		System.err.println(this.getClass().getName() + ": " + "Packet sent, expecting answer in " + content + " (s)");
		String localIP = null;
		try {
			localIP = this.connection.getLocalAddress();
			}
		catch(IOException e) {
            e.printStackTrace();
			}
		System.err.println("Getting IP address, " + localIP);
		}
	
	/**
	 * Thread receiving incoming messages until one matches the outgoing
	 * one (the delay), then wakes the waiting sender.
	 *
	 */
	private final class Receiver extends Thread {
		
		private final String expected;
		public boolean finished = false;
		
		Receiver(String expected) {
			this.expected = expected;
			}
	
		public final void run() {
			
			Datagram dg = null;
			String msg = "";
			while(!this.finished) {	
				try {
					// The receive buffer is 600 bytes, so a longer datagram does not fit whole.
					dg = connection.newDatagram(600);
					connection.receive(dg);	
					}
				catch(IOException ex) {
		            ex.printStackTrace();
					this.finished = true;
					fail(new IOException("Unable to receive UDP data, " + ex.getMessage()));
					dg = null;
					}
				if(dg != null) {
					msg = new String(dg.getData(), 0, dg.getLength());
					System.err.println("Received Message: " + msg + " from: " + dg.getAddress());
					// Packets that do not match the expected delay are ignored, and receiving
					// continues.
					if(this.expected.equals(msg)) {
						System.err.println("Message matches delay!");
						try {
							lock.notify();
							}
						catch(IllegalMonitorStateException ex) {
							// ignored
							}
						this.finished = true;
						}
					}				
				}
			}
		}
	}
