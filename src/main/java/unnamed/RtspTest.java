/*
 * Tests RTSP streaming on the device: it first plays mediaUrl through the JSR-135 Player, and if
 * that does not succeed it drives an RTSP session by hand over a socket. run starts a player
 * thread and polls it once a second; success calls succeed(), and any failure leads to runSession.
 * runSession sends DESCRIBE, two SETUPs, PLAY, PAUSE and TEARDOWN through sendRequest, which
 * writes one request and reads the reply with readLine, while four datagram listener threads count
 * packets on ports 9000–9003. Fields carry state between the steps: the track controls parsed from
 * the SDP, the session ID from the first SETUP, and timedOut, which onFinish sets and every step
 * checks. Any exception ends in run's handler, which tears down a started session, closes
 * connections and reports failure unless the test was finished.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.Datagram;
import javax.microedition.io.DatagramConnection;
import javax.microedition.io.SocketConnection;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class RtspTest extends BaseTest {
	public String host;
	public String path;
	public String mediaUrl;
	/**
	 * Track control values parsed from the SDP by DESCRIBE; they must be set before the two SETUP
	 * requests that append them.
	 */
	public String audioControl;
	public String videoControl;
	/**
	 * Stays empty until the first SETUP parses it from the reply; while empty, sendRequest sends
	 * no Session header and parses one from the next SETUP reply.
	 */
	public String sessionId;
	public ReceiverThread audioRtpThread;
	public ReceiverThread videoRtpThread;
	public ReceiverThread audioRtcpThread;
	public ReceiverThread videoRtcpThread;
	private SocketConnection socket;
	private InputStream inputStream;
	private OutputStream outputStream;
	/**
	 * Set by onFinish and checked between each protocol step and in both wait loops; when set,
	 * run's handler skips fail.
	 */
	private boolean timedOut = false;
	/**
	 * True from just before PLAY until after TEARDOWN, so run's handler knows the server may hold
	 * a session that needs PAUSE and TEARDOWN.
	 */
	private boolean playing = false;
	private boolean useBuiltinPlayer = false;
	/**
	 * Millisecond budget for the traffic wait in runSession, reduced by 1000 per second of
	 * waiting; it is set only in the constructor.
	 */
	private int remainingTimeout;
	public BuiltinPlayerThread builtinPlayerThread;
	/**
	 * Written by the player listener when buffering stops and polled by the player thread to end
	 * its wait.
	 */
	private boolean bufferingDone = false;

	public RtspTest(String url, String aMediaUrl) {
		super("RTSP Test", 2);
		mediaUrl = aMediaUrl;
		sessionId = "";
		remainingTimeout = 10000;
		try {
			// Elements 1 and 2 of the parsed URL form host, and elements 3 and 4 form path.
			String[] urlParts = AppUtils.parseUrl(url);
			host = urlParts[1] + ":" + urlParts[2];
			path = urlParts[3] + "/" + urlParts[4];
		} catch (Exception e) {
			// On a parse error host and path stay null.
			fail(e);
		}
	}

	public final void onFinish() {
		System.out.println("Terminating the RTSP Test ..   ");
		// Only raises the flag; the running step notices it at its next check, and run's handler
		// then closes connections without calling fail.
		timedOut = true;
	}

	/**
	 * Returns one line including its "\n", or whatever arrived before the stream stayed idle or
	 * threw; an empty string means nothing arrived, which callers use as end of data.
	 */
	private String readLine() {
		StringBuffer sb = new StringBuffer();
		int x = 0;
		int index = 0;
		int timeout = 0;
		for (;;) {
			try {
				if (inputStream.available() > 0) {
					x = inputStream.read();
					// Each byte becomes one char, so the reply is read as single-byte text.
					sb.append((char) x);
					if ((index = sb.toString().indexOf("\n")) >= 0) {
						break;
					}
				} else {
					try {
						// The counter adds up 20 ms idle sleeps over the whole call and is not
						// reset when a byte arrives, so a call gives up after about 101 sleeps,
						// roughly 2 s of total waiting.
						if (timeout > 100) {
							break;
						}
						Thread.sleep(20);
						timeout++;
					} catch (Exception e) {
					}
				}
			} catch (IOException e) {
				break;
			}
		}
		return sb.toString();
	}

	private void runSession() throws RtspException, InterruptedException,
			IOException {
		System.out.println("Unable to start jsr player");
		try {
			socket = (SocketConnection) Connector.open("socket://" + host);
			inputStream = socket.openInputStream();
			outputStream = socket.openOutputStream();
		} catch (Exception e) {
			throw new IOException("Unable to open connection to server");
		}
		if (timedOut)
			throw new IOException("Timeout");
		try {
			// DESCRIBE must come first: it fills audioControl and videoControl, which the SETUP
			// requests append.
			sendRequest("DESCRIBE", host + path, 1, "", "", 0);
		} catch (Exception e) {
			throw new IOException("DESCRIBE failed");
		}
		if (timedOut)
			throw new IOException("Timeout");
		try {
			// The listeners start before SETUP so their ports are bound before the server sends;
			// 9000/9001 take audio RTP/RTCP and 9002/9003 video, matching the client_port pairs
			// sent in SETUP.
			audioRtpThread = new ReceiverThread() {
				private int port = 9000;
				// The RTP listeners finish after ten datagrams; the RTCP ones after one.
				private int numPackets = 10;

				private int toUnsigned(byte b) {
					// Masks out sign extension: byte -1 (0xFF) gives 255, so the shifts below
					// build positive field values.
					return b & 0xFF;
				}

				public final void run() {
					try {
						dc = (DatagramConnection) Connector
								.open("datagram://:" + port);
						byte[] buffer = new byte[1400];
						System.out.println("buffer length: " + buffer.length);
						Datagram dg = dc.newDatagram(buffer, buffer.length);
						int count = 0;
						// stopped is both the loop exit and the success signal; it becomes true
						// only after numPackets datagrams arrive, or when closeConnections sets
						// it.
						while (!stopped) {
							if (count == numPackets) {
								stopped = true;
								continue;
							}
							// receive shrinks the datagram length to the packet it got, so the
							// full buffer length is restored before each receive; otherwise a
							// later, longer packet would be cut to the earlier size.
							dg.setLength(buffer.length);
							dc.receive(dg);
							int recievedLength = dg.getLength();
							// Bytes 2–3 and 4–7 are read as in the RTP header; e.g. bytes 0x12
							// 0x34 give sn = 0x12 * 256 + 0x34 = 4660. ts is built in an int, so a
							// timestamp with its top bit set prints negative.
							int sn = (toUnsigned(buffer[2]) << 8)
									+ toUnsigned(buffer[3]);
							int ts = (toUnsigned(buffer[4]) << 24)
									+ (toUnsigned(buffer[5]) << 16)
									+ (toUnsigned(buffer[6]) << 8)
									+ (toUnsigned(buffer[7]));
							System.out.println("Datagram received. SN:" + sn
									+ " TS:" + ts + " Length is "
									+ recievedLength);
							count++;
						}
						dc.close(); // frees the port for the next run
					} catch (Exception ex) {
						System.out.println("Exception: " + ex);
						return;
					}
				}
			};
			audioRtpThread.start();
			audioRtcpThread = new ReceiverThread() {
				private int port = 9001;
				// Same loop as the audio RTP listener, but a single datagram is enough.
				private int numPackets = 1;

				private int toUnsigned(byte b) {
					return b & 0xFF;
				}

				public final void run() {
					try {
						dc = (DatagramConnection) Connector
								.open("datagram://:" + port);
						byte[] buffer = new byte[1400];
						System.out.println("buffer length: " + buffer.length);
						Datagram dg = dc.newDatagram(buffer, buffer.length);
						int count = 0;
						while (!stopped) {
							if (count == numPackets) {
								stopped = true;
								continue;
							}
							dg.setLength(buffer.length);
							dc.receive(dg);
							int recievedLength = dg.getLength();
							int sn = (toUnsigned(buffer[2]) << 8)
									+ toUnsigned(buffer[3]);
							int ts = (toUnsigned(buffer[4]) << 24)
									+ (toUnsigned(buffer[5]) << 16)
									+ (toUnsigned(buffer[6]) << 8)
									+ (toUnsigned(buffer[7]));
							System.out.println("Datagram received. SN:" + sn
									+ " TS:" + ts + " Length is "
									+ recievedLength);
							count++;
						}
						dc.close(); // frees the port for the next run
					} catch (Exception ex) {
						System.out.println("Exception: " + ex);
						return;
					}
				}
			};
			audioRtcpThread.start();
			videoRtpThread = new ReceiverThread() {
				private int port = 9002;
				private int numPackets = 10;

				private int toUnsigned(byte b) {
					return b & 0xFF;
				}

				public final void run() {
					try {
						dc = (DatagramConnection) Connector
								.open("datagram://:" + port);
						byte[] buffer = new byte[1400];
						System.out.println("buffer length: " + buffer.length);
						Datagram dg = dc.newDatagram(buffer, buffer.length);
						int count = 0;
						while (!stopped) {
							if (count == numPackets) {
								stopped = true;
								continue;
							}
							dg.setLength(buffer.length);
							dc.receive(dg);
							int recievedLength = dg.getLength();
							int sn = (toUnsigned(buffer[2]) << 8)
									+ toUnsigned(buffer[3]);
							int ts = (toUnsigned(buffer[4]) << 24)
									+ (toUnsigned(buffer[5]) << 16)
									+ (toUnsigned(buffer[6]) << 8)
									+ (toUnsigned(buffer[7]));
							System.out.println("Datagram received. SN:" + sn
									+ " TS:" + ts + " Length is "
									+ recievedLength);
							count++;
						}
						dc.close(); // frees the port for the next run
					} catch (Exception ex) {
						System.out.println("Exception: " + ex);
						return;
					}
				}
			};
			videoRtpThread.start();
			videoRtcpThread = new ReceiverThread() {
				private int port = 9003;
				private int numPackets = 1;

				private int toUnsigned(byte b) {
					return b & 0xFF;
				}

				public final void run() {
					try {
						dc = (DatagramConnection) Connector
								.open("datagram://:" + port);
						byte[] buffer = new byte[1400];
						System.out.println("buffer length: " + buffer.length);
						Datagram dg = dc.newDatagram(buffer, buffer.length);
						int count = 0;
						while (!stopped) {
							if (count == numPackets) {
								stopped = true;
								continue;
							}
							dg.setLength(buffer.length);
							dc.receive(dg);
							int recievedLength = dg.getLength();
							int sn = (toUnsigned(buffer[2]) << 8)
									+ toUnsigned(buffer[3]);
							int ts = (toUnsigned(buffer[4]) << 24)
									+ (toUnsigned(buffer[5]) << 16)
									+ (toUnsigned(buffer[6]) << 8)
									+ (toUnsigned(buffer[7]));
							System.out.println("Datagram received. SN:" + sn
									+ " TS:" + ts + " Length is "
									+ recievedLength);
							count++;
						}
						dc.close(); // frees the port for the next run
					} catch (Exception ex) {
						System.out.println("Exception: " + ex);
						return;
					}
				}
			};
			videoRtcpThread.start();
			setPercent(30);
		} catch (Exception ex) {
			throw new IOException("Unable to open listner ports");
		}
		if (timedOut)
			throw new IOException("Timeout");
		setPercent(20);
		try {
			// The first SETUP sends an empty session so sendRequest parses sessionId from the
			// reply; the video SETUP then sends it back so both tracks join one session.
			sendRequest("SETUP", host + path, 2, audioControl, "", 9000);
		} catch (Exception e) {
			throw new IOException("Video setup failed");
		}
		if (timedOut)
			throw new IOException("Timeout");
		setPercent(40);
		try {
			sendRequest("SETUP", host + path, 3, videoControl, sessionId, 9002);
		} catch (Exception e) {
			throw new IOException("Video setup failed");
		}
		if (timedOut)
			throw new IOException("Timeout");
		setPercent(40);
		// Set before PLAY is sent, so a failure during PLAY still makes run's handler send PAUSE
		// and TEARDOWN.
		playing = true;
		try {
			sendRequest("PLAY", host + path, 4, "", sessionId, 0);
		} catch (Exception e) {
			throw new IOException("PLAY setup failed");
		}
		if (timedOut)
			throw new IOException("Timeout");
		// Ends when all four listeners have stopped, when timedOut is set, or when the budget is
		// spent; with 10000 ms that is at most ten 1 s sleeps.
		while (remainingTimeout > 0
				&& (timedOut == false)
				&& (audioRtpThread.stopped == false
						|| audioRtcpThread.stopped == false
						|| videoRtpThread.stopped == false || videoRtcpThread.stopped == false)) {
			Thread.sleep(1000);
			remainingTimeout -= 1000;
		}
		if (timedOut)
			throw new IOException("Timeout");
		// The first listener found still running decides the failure message.
		if (audioRtpThread.stopped == false)
			throw new IOException("RTP audio/video traffic not received");
		if (audioRtcpThread.stopped == false)
			throw new IOException("RTCP audio/video traffic not received");
		if (videoRtpThread.stopped == false)
			throw new IOException("RTP video/audio traffic not received");
		if (videoRtcpThread.stopped == false)
			throw new IOException("RTCP video/audio traffic not received");
		setPercent(80);
		try {
			sendRequest("PAUSE", host + path, 5, "", sessionId, 0);
		} catch (Exception e) {
			throw new IOException("PAUSE failed");
		}
		if (timedOut)
			throw new IOException("Timeout");
		setPercent(80);
		try {
			sendRequest("TEARDOWN", host + path, 6, "", sessionId, 0);
		}

		catch (Exception e) {
			throw new IOException("TEARDOWN failed");
		}
		playing = false;
		if (timedOut)
			throw new IOException("Timeout");
		// The server port of the RTSP socket is kept in the base class and stored as the
		// "portNumber" extra.
		super.port = socket.getPort();
		putExtra("portNumber", Integer.toString(super.port));
		throw new IOException("Reason for failure can be bad connectivity, "
				+ "especially for GSM networks, but it can "
				+ "also be due to incorrect streaming settings "
				+ "in the phone.");
	}

	public final void run() {
		sessionId = "";
		timedOut = false;
		// Budget for the built-in player only; it is separate from the remainingTimeout field,
		// which runSession uses.
		int remainingTimeout = 20000;
		System.out.println("In run of rtsp test");
		try {
			// Starts true and is cleared by any exception in the player attempt, which selects the
			// manual session.
			useBuiltinPlayer = true;
			try {
				System.out.println("Calling testBuiltinPlayer");
				builtinPlayerThread = new BuiltinPlayerThread(){

					private void testBuiltinPlayer() throws RtspException, IOException {
						System.err.println("In testBuiltinPlayer");
						try {
							System.err.println(getClass().getName()
									+ ": Starting to test JSR-135 on"
									+ mediaUrl);
							Player p = Manager.createPlayer(mediaUrl);
							System.err.println(getClass().getName()
									+ ": Player created");
							setPercent(10);
							// The listener runs on the player's event thread; only the
							// "bufferingStopped" event, the value of
							// PlayerListener.BUFFERING_STOPPED, ends the wait below.
							p.addPlayerListener(new PlayerListener(){
								public final void playerUpdate(Player p,
										String e, Object o) {
									try {
										if (e.equals("bufferingStarted"))
											System.out
													.println("buffering started");
										if (e.equals("bufferingStopped")) {
											setBufferingDone(true);
											System.out
													.println("buffering stopped");
										}
									} catch (Exception e1) {
										e1.printStackTrace();
									}
								}

							});
							// realize, prefetch and start move the player through the JSR-135
							// states in their required order.
							p.realize();
							System.err.println(getClass().getName()
									+ ": Player realized");
							setPercent(15);
							p.prefetch();
							System.err.println(getClass().getName()
									+ ": Player prefetched");
							setPercent(20);
							p.start();
							System.err.println(getClass().getName()
									+ ": Player started");
							// This wait has no limit of its own; run's 20 s polling loop bounds
							// how long the test waits for it.
							while (!isBufferingDone()) {
								Thread.sleep(1000);
							}
							p.close();
							System.err.println(getClass().getName()
									+ ": Player closed");
							System.gc();
							if (!isBufferingDone()) {
								throw new IOException("buffering not completed!");
							}
						} catch (InterruptedException ie) {
							ie.printStackTrace();
							throw new IOException(
									"Unable to start JSR-135 player.");
						} catch (Exception e) {
							e.printStackTrace();
							throw new IOException(
									"Unable to start JSR-135 player.");
						}
					}
					public final void run() {
						try {
							testBuiltinPlayer();
							// finished is set on both paths so run's polling loop ends early;
							// succeeded is the result run reads.
							finished = true;
							succeeded = true;
						} catch (Exception e) {
							e.printStackTrace();
							finished = true;
							succeeded = false;
						}
					}
				};
				builtinPlayerThread.start();
				// Polls once a second, so at most 20 checks with the 20000 ms budget.
				while ((builtinPlayerThread.finished == false)
						&& (remainingTimeout > 0)) {
					Thread.sleep(1000);
					remainingTimeout -= 1000;
				}
				// Both a failed player and one still buffering when the budget ends throw here,
				// switching to runSession.
				if (builtinPlayerThread.succeeded == false)
					throw new IOException("Built in player failed");
			} catch (Exception e) {
				// Built-in player failed: fall back to a manual RTSP session
				useBuiltinPlayer = false;
			}
			System.out.println("After test of built in player");
			if (useBuiltinPlayer == false) {
				runSession();
			} else {
				succeed();
			}
		} catch (Exception e) {
			System.out.println("Exception caught");
			// playing means PLAY was sent without a completed TEARDOWN, so PAUSE and TEARDOWN are
			// sent with CSeq 5 and 6 as in the normal path.
			if (playing) {
				try {
					sendRequest("PAUSE", host + path, 5, "", sessionId, 0);
					sendRequest("TEARDOWN", host + path, 6, "", sessionId, 0);
				} catch (Exception ex) {
					System.out.println("ERROR: Unable to teardown session");
				}
			}
			// Also ends listener threads still blocked in receive, as described on
			// closeConnections.
			closeConnections();
			// After onFinish no failure is reported.
			if (!timedOut)
				fail(e);
		}
	}

	/**
	 * Closes the RTSP connection and the listeners' ports. Closing a port also ends a receive
	 * that still waits for packets, and a listener not yet in its loop finds itself stopped.
	 */
	private void closeConnections() {
		ReceiverThread[] listeners = { audioRtpThread, audioRtcpThread, videoRtpThread, videoRtcpThread };
		for (int i = 0; i < listeners.length; i++) {
			try {
				// Listeners, streams and the socket are null when the failure came before
				// runSession created them.
				if (listeners[i] != null) {
					listeners[i].stopped = true;
					if (listeners[i].dc != null) listeners[i].dc.close();
				}
			} catch (IOException e) {
			}
		}
		try {
			if (inputStream != null) inputStream.close();
			if (outputStream != null) outputStream.close();
			if (socket != null) socket.close();
		} catch (IOException e) {
		}
	}

	private void sendRequest(String type, String url, int cseq, String trackControl,
			String session, int clientPort) throws RtspException, IOException {
		String data = " ";
		String response = "";
		String sdp = "";
		String request = type + " rtsp://" + url;
		// trackControl, the track control from the SDP, is appended as a sub-path. An empty string
		// means the request targets the whole presentation.
		if (!trackControl.equals("")) {
			request += "/" + trackControl;
		}
		request += " RTSP/1.0\r\nCSeq: " + cseq + "\r\n";
		// An empty session leaves out the Session header. A non-empty one identifies the session the
		// server created at SETUP.
		if (!session.equals("")) {
			request += "Session: " + session + "\r\n";
		}
		if (type.equals("SETUP")) {
			// The ports are given as an RTP/RTCP pair. For example, clientPort = 9000 gives
			// "client_port=9000-9001", which matches the audio RTP and RTCP listeners; 9002
			// matches the video pair.
			request += ("Transport: RTP/AVP;unicast;client_port=" + clientPort + "-" + (clientPort + 1) + "\r\n");
		}
		// The empty line ends the header block, which tells the server the request is complete.
		request += "\r\n";
		System.out.println("sending message: " + request);
		// The inner catch replaces the write error with a "Failed to send message" IOException;
		// the outer one logs it and rethrows it.
		try {
			try {
				outputStream.write(request.getBytes());
			} catch (IOException e) {
				throw new IOException("Failed to send message");
			}
		} catch (IOException e) {
			System.out.println("Failed to send message");
			throw e;
		}
		try {
			// The status line starts response and the headers are appended to it.
			response = readLine();
			// read header lines until the empty line or a read timeout
			while (data.length() > 0 && !data.equals("\r\n")) {
				data = readLine();
				response += data;
			}
		} catch (Exception e) {
			System.out.println("exception caught in reading");
		}
		System.out.println(response);
		if (type.equals("SETUP")) {
			if (sessionId.equals("")) {
				// Keeps everything from "Session:" to the end of the reply.
				sessionId = response.substring(response.indexOf("Session:"));
				try {
					// the session ID ends at ';' (parameters) or at the end of its line
					int lineEnd = sessionId.indexOf("\r\n");
					int paramStart = sessionId.indexOf(";");
					// The check on lineEnd ignores a ';' from a later header. E.g. "Session:
					// 4711;timeout=60\r\n" gives paramStart 13 and lineEnd 24, so substring(9, 13)
					// = "4711"; with neither found, substring(9, -1) throws and becomes the
					// IOException below.
					if (paramStart == -1 || (lineEnd != -1 && lineEnd < paramStart)) {
						sessionId = sessionId.substring(
								"Session: ".length(), lineEnd);
					} else {
						sessionId = sessionId.substring("Session: ".length(),
								paramStart);
					}
				} catch (Exception e) {
					System.out
							.println("Exception caught in parsing of session ID");
					throw new IOException("Error in parsing of session ID");
				}
			}
		}
		if (type.equals("DESCRIBE")) {
			// The SDP body is read until readLine returns empty, i.e. until the connection stays
			// idle.
			while ((data = readLine()).length() > 0) {
				sdp = sdp + data;
			}
			System.out.println("SDP recieved\n" + sdp);
			try {
				// E.g. an SDP holding "m=audio 0 RTP/AVP 0\na=control:a1\n" gives audioControl
				// "a1"; a missing "m=audio" or "a=control:" makes indexOf return -1, and the
				// resulting substring exception becomes an IOException.
				String x = sdp.substring(sdp.indexOf("m=audio"));
				x = x.substring(x.indexOf("a=control:"));
				audioControl = x.substring("a=control:".length(), x.indexOf("\n"));
			} catch (Exception e) {
				System.out.println("Exception caught in audio control");
				throw new IOException("Error in audio control");
			}
			try {
				String x = sdp.substring(sdp.indexOf("m=video"));
				x = x.substring(x.indexOf("a=control:"));
				// Same extraction for the first control line after "m=video".
				videoControl = x.substring("a=control:".length(), x.indexOf("\n"));
			} catch (Exception e) {
				System.out.println("Exception caught in video control");
				throw new IOException("Error in video control");
			}
		}
	}

	/**
	 * Reads the flag the player listener sets; the player thread polls it once a second.
	 */
	private boolean isBufferingDone() {
		return bufferingDone;
	}

	private boolean setBufferingDone(boolean tf) {
		bufferingDone = tf;
		return bufferingDone;
	}
}
