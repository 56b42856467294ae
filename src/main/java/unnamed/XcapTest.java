/*
 * Runs an XCAP round trip against the server in the constructor's URL. It fetches the document,
 * PUTs a fixed clientxml element at the position after the root's last child, fetches that element
 * back and compares it, then DELETEs it and checks that a GET now answers 404 or 409. Fetches go
 * through XmlTreeWriter, while PUT and DELETE are written as raw HTTP/1.0 text over a socket to
 * host:port. Each step records OK or NOK results with putExtra, and percent advances in steps of
 * 20 from 0 to 100.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.SocketConnection;
import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * Test shall:
 *
 * 1. fetch the document
 * 2. PUT <clientxml>inserted after last element</clientxml> after the last element
 * 3. fetch the inserted element and check it
 * 4. DELETE the inserted element and check it can no longer be fetched
 */
public final class XcapTest extends BaseTest {

	/**
	 * Full URL given to the constructor, used for the GET requests.
	 */
	private String url;
	/**
	 * Host name sent in the Host header of the raw requests.
	 */
	private String host;
	/**
	 * host:port target for the raw socket connections.
	 */
	private String hostPort;
	/**
	 * Path placed in the request line of PUT and DELETE.
	 */
	private String resourcePath;

	public XcapTest(final String u) throws Exception {
		super("IM Test", 7);
		// parseUrl result: index 1 is the host, 2 the port, 3 the path, and 4 a further part
		// appended to the path when non-empty.
		String[] returnArray = AppUtils.parseUrl(u);
		this.url = u;
		this.host = returnArray[1];
		this.hostPort = returnArray[1] + ":" + returnArray[2];
		this.resourcePath = returnArray[3];
		if (returnArray[4] != null && returnArray[4].length() > 0) {
			resourcePath = returnArray[3] + "/" + returnArray[4];
		}

	}

	public final void run() {
		try {
			runTests();
			// Success is reported only if every step returned normally; any other exception is
			// reported as a failure.
			succeed();
		} catch (InterruptedException ie) {
			// An interrupt ends the test without calling succeed or fail.
			ie.printStackTrace();
		} catch (Exception e) {
			fail(e);
		}
	}

	private XmlTreeWriter retrieveDocument(String url) throws InterruptedException, IOException {
		System.out.println("XCAP retrieve document from url:" + resourcePath);
		XmlTreeWriter xmlTreeWriter = new XmlTreeWriter();
		int rc = 0;
		try {

			// Any status other than 200 becomes an IOException, so it is recorded on the same NOK
			// connection path as a network error.
			rc = xmlTreeWriter.fetch(url);
			if (rc != HttpConnection.HTTP_OK) {
				throw new IOException("Invalid HTTP Response : " + rc);
			}
		} catch (IOException ioe) {
			putExtra("XCAP_GET_CONNECTION_ESTABLISHED", "NOK");
			putExtra("XCAP_GET_CONNECTION_ERROR", ioe.getMessage());
			System.out.println("XCAP_GET_CONNECTION_ERROR:" + ioe.getMessage());
			ioe.printStackTrace();
			throw ioe;
		} catch (ParserConfigurationException pce) {
			// Parser setup and SAX errors mean the connection worked but parsing failed; both are
			// rethrown as IOException so callers handle a single type.
			putExtra("XCAP_GET_CONNECTION_ESTABLISHED", "OK");
			putExtra("XCAP_GET_DOCUMENT_PARSED", "NOK");
			putExtra("XCAP_GET_PARSER_ERROR", pce.getMessage());
			System.out.println("XCAP_GET_PARSER_ERROR:" + pce.getMessage());
			pce.printStackTrace();
			throw new IOException(pce.getMessage());
		} catch (SAXException saxe) {
			putExtra("XCAP_GET_CONNECTION_ESTABLISHED", "OK");
			putExtra("XCAP_GET_DOCUMENT_PARSED", "NOK");
			putExtra("XCAP_GET_SAX_ERROR", saxe.getMessage());
			System.out.println("XCAP_GET_SAX_ERROR:" + saxe.getMessage());
			saxe.printStackTrace();
			throw new IOException(saxe.getMessage());
		}
		// Reached only when the fetch returned 200 and the document parsed.
		putExtra("XCAP_GET_CONNECTION_ESTABLISHED", "OK");
		putExtra("XCAP_GET_DOCUMENT_PARSED", "OK");

		System.out.println("XCAP DOCUMENT:\n" + xmlTreeWriter.toString());
		return xmlTreeWriter;
	}

	private boolean verifyDeleted(String url) throws InterruptedException, IOException {
		System.out.println("XCAP retrieve deleted document from url:" + resourcePath);
		XmlTreeWriter xmlTreeWriter = new XmlTreeWriter();
		int rc = 0;
		boolean isDeleted = false;
		try {

			rc = xmlTreeWriter.fetch(url);
			// 404 (the element does not exist) or 409 counts as deleted. Any other status reports
			// the element as still present.
			isDeleted = (rc == HttpConnection.HTTP_NOT_FOUND || rc == HttpConnection.HTTP_CONFLICT); // can not retrieve element after deletion !
			System.out.println("XCAP GET AFTER DELETE:" + isDeleted + " rc=" + rc);
			if (!isDeleted) {
				System.out.println("XCAP DOCUMENT AFTER DELETE:\n" + xmlTreeWriter.toString());
			}
		} catch (IOException ioe) {
			putExtra("XCAP_GET_DELETED_CONNECTION_ESTABLISHED", "NOK");
			putExtra("XCAP_GET_DELETED_CONNECTION_ERROR", ioe.getMessage());
			System.out.println("XCAP_GET_DELETED_CONNECTION_ERROR:" + ioe.getMessage());
			ioe.printStackTrace();
			throw ioe;
		} catch (ParserConfigurationException pce) {

			putExtra("XCAP_GET_DELETED_CONNECTION_ESTABLISHED", "OK");
			putExtra("XCAP_GET_DELETED_DOCUMENT_PARSED", "NOK");
			putExtra("XCAP_GET_DELETED_PARSER_ERROR", pce.getMessage());
			System.out.println("XCAP_GET_DELETED_PARSER_ERROR:" + pce.getMessage());
			pce.printStackTrace();
			throw new IOException(pce.getMessage());
		} catch (SAXException saxe) {
			putExtra("XCAP_GET_DELETED_CONNECTION_ESTABLISHED", "OK");
			putExtra("XCAP_GET_DELETED_DOCUMENT_PARSED", "NOK");
			putExtra("XCAP_GET_DELETED_SAX_ERROR", saxe.getMessage());
			System.out.println("XCAP_GET_DELETED_SAX_ERROR:" + saxe.getMessage());
			saxe.printStackTrace();
			throw new IOException(saxe.getMessage());
		}
		// Reaching here means the GET completed whether or not the element was found; the returned
		// boolean carries the verdict.
		putExtra("XCAP_GET_DELETED_CONNECTION_ESTABLISHED", "OK");
		putExtra("XCAP_GET_DELETED_DOCUMENT_PARSED", "OK");
		return (isDeleted);
	}

	private void runTests() throws InterruptedException, IOException, AppException {

		setPercent(0);

		XmlTreeWriter xmlTreeWriter = retrieveDocument(url);

		String putURL = buildElementUrl(resourcePath, xmlTreeWriter.rootName, xmlTreeWriter.childCount + 1);
		System.out.println("putURL:" + putURL);

		String putHttpRequest = buildHttpRequest(
			"PUT",
			host,
			putURL,
			"<clientxml>inserted after last element</clientxml>");

		// DELETE uses the same element URL as the PUT and carries the same body.
		String deleteHttpRequest = buildHttpRequest(
			"DELETE",
			host,
			putURL,
			"<clientxml>inserted after last element</clientxml>");
		String xcapGetUrl = null;
		setPercent(20);
		// sendPut either returns true or throws, so this branch runs whenever no exception is
		// raised.
		if (sendPut(hostPort, putHttpRequest)) {

			setPercent(40);
			XmlTreeWriter verifyXmlTreeWriter = null;
			// The check GET uses the full URL rather than resourcePath, since it goes through
			// XmlTreeWriter instead of the raw socket.
			xcapGetUrl = buildElementUrl(url, xmlTreeWriter.rootName, xmlTreeWriter.childCount + 1);
			System.out.println("XCAP UPDATED GET URL :" + xcapGetUrl);
			verifyXmlTreeWriter = retrieveDocument(xcapGetUrl);
			System.out.println("UPDATED DOCUMENT " + verifyXmlTreeWriter.toString());
			// The fetched text is trimmed at both ends and then passed through trimLeft before an
			// exact comparison with the PUT body.
			String origXml = verifyXmlTreeWriter.toString().trim();
			String insertedXml = AppUtils.trimLeft(origXml);

			System.out.println("XML INSERTED :" + insertedXml);
			if ("<clientxml>inserted after last element</clientxml>".equals(insertedXml)) {
				putExtra("XCAP_DOCUMENTED_UPDATED", "OK");
			} else {
				putExtra("XCAP_DOCUMENTED_UPDATED", "NOK");
				throw new AppException("XCAP Document not updated successfully");
			}
			setPercent(60);
		}

		if (sendDelete(hostPort, deleteHttpRequest)) {
			setPercent(80);
			// xcapGetUrl is only assigned inside the PUT branch above.
			if (verifyDeleted(xcapGetUrl)) {
				putExtra("XCAP_DELETE_DOCUMENTED_UPDATED", "OK");
			} else {
				putExtra("XCAP_DELETE_DOCUMENTED_UPDATED", "NOK");
				throw new AppException("XCAP DELETE failed to update document");
			}

			setPercent(100);
		}
	}

	/**
	 * Builds an XCAP node selector: the document URL, the "/~~/" separator, the root name, then a
	 * positional step over any child element.
	 */
	private static String buildElementUrl(String url, String rootName, int nextPosition) {

		StringBuffer xcapElementUrl = new StringBuffer(url);
		xcapElementUrl.append("/~~/");
		xcapElementUrl.append(rootName);
		xcapElementUrl.append("/*[");
		xcapElementUrl.append(nextPosition);
		xcapElementUrl.append("]");
		return xcapElementUrl.toString();
	}

	/**
	 * Request is the method line, Host, Content-Type and Content-Length headers, a blank line, the
	 * body and a trailing CRLF; Content-Length is the body's character count.
	 */
	private static String buildHttpRequest(String method, String host, String url, String xml) {
		StringBuffer xcapReq = new StringBuffer();
		xcapReq.append(method.toUpperCase());
		xcapReq.append(" ");
		xcapReq.append(url);
		xcapReq.append(" HTTP/1.0");
		xcapReq.append("\r\n");
		xcapReq.append("Host: ");
		xcapReq.append(host);
		xcapReq.append("\r\n");
		xcapReq.append("Content-Type: application/ctt-tests+xml");
		xcapReq.append("\r\n");
		xcapReq.append("Content-Length:");
		xcapReq.append(xml.length());
		xcapReq.append("\r\n");
		xcapReq.append("\r\n");
		xcapReq.append(xml);
		xcapReq.append("\r\n");
		System.out.println("message:" + xcapReq.toString());
		return xcapReq.toString();
	}

	/**
	 * Called when the test has timed out.
	 */
	public final void onFinish() {

		System.out.println("XCAP Test has been timed out ..   ");

	}

	/**
	 * Connects, writes the whole request, reads the response headers and checks the status line;
	 * each stage records OK or NOK, and a failing stage throws IOException after recording.
	 */
	private boolean sendPut(String host, String message) throws IOException {

		InputConnection connection = null;
		InputStream in = null;
		OutputStream os = null;

		//connect ...
		System.out.println("connect to :" + host);
		try {
			connection = (SocketConnection) Connector.open("socket://" + host);
		} catch (IOException ioe) {
			putExtra("XCAP_PUT_CONNECTION", "NOK");
			putExtra(
				"XCAP_PUT_CONNECTION_ERROR",
				"TCP connection failed to " + host + " for reason " + ioe.getMessage());
			ioe.printStackTrace();
			throw ioe;
		}

		putExtra("XCAP_PUT_CONNECTION", "OK");

		//write
		try {
			os = ((SocketConnection) connection).openOutputStream();
			os.write(message.getBytes());
			os.flush();
		} catch (IOException ioe) {
			System.out.println("write exception thrown:" + ioe.getMessage());
			ioe.printStackTrace();
			closeStreams(null, os);
			putExtra("XCAP_PUT_SENT", "NOK");
			putExtra("XCAP_PUT_SENT_ERROR", ioe.getMessage());
			throw ioe;
		} catch (Exception e) { // other exceptions are ignored

		}
		putExtra("XCAP_PUT_SENT", "OK");
		// init variables ready for reading
		StringBuffer strBuffer = new StringBuffer();
		int c = 0;
		//read
		try {
			in = connection.openInputStream();
			// Reads one byte at a time, only when available() reports data, until the CRLF CRLF
			// header terminator arrives or read returns -1; any body after the headers is not
			// read.
			while (!strBuffer.toString().endsWith("\r\n\r\n") && c != -1) {
				if (in.available() > 0) {
					if ((c = in.read()) != -1) {
						strBuffer.append((char) c);
					}
				}
			}
		} catch (IOException ioe) {
			System.out.println("read exception thrown:" + ioe.getMessage());
			ioe.printStackTrace();
			closeStreams(in, os);
			putExtra("XCAP_PUT_RESPONSE_RECEIVED", "NOK");
			putExtra("XCAP_PUT_RESPONSE_RECEIVED_ERROR", ioe.getMessage());
			throw ioe;
		}
		putExtra("XCAP_PUT_RESPONSE_RECEIVED", "OK");
		closeStreams(in, os);
		System.out.println("response \n>>" + strBuffer.toString() + "<<");
		String[] resultSegment = AppUtils.splitString(strBuffer.toString(), "\r\n");
		// Accepted if the first line contains "200" or "201" anywhere; e.g. "HTTP/1.1 201 Created"
		// passes.
		if (resultSegment == null
			|| resultSegment.length <= 0
			|| (resultSegment[0].indexOf("200") == -1 && resultSegment[0].indexOf("201") == -1)) { //couldn't do a put
			putExtra("XCAP_PUT_RESPONSE", "NOK");
			putExtra(
				"XCAP_PUT_RESPONSE_ERROR",
				"Invalid response for PUT:" + (resultSegment.length > 0 ? resultSegment[0] : ""));
			throw new IOException("Invalid response for XCAP PUT:" + (resultSegment.length > 0 ? resultSegment[0] : ""));
		}

		putExtra("XCAP_PUT_RESPONSE", "OK");
		return (true);
	}

	/**
	 * Same steps as sendPut, recording results under DELETE keys.
	 */
	private boolean sendDelete(String host, String message) throws IOException {

		InputConnection connection = null;
		InputStream in = null;
		OutputStream os = null;

		//connect ...
		System.out.println("connect to :" + host);
		try {
			connection = (SocketConnection) Connector.open("socket://" + host);
		} catch (IOException ioe) {
			putExtra("XCAP_DELETE_CONNECTION", "NOK");
			putExtra(
				"XCAP_DELETE_CONNECTION_ERROR",
				"TCP connection failed to " + host + " for reason " + ioe.getMessage());
			ioe.printStackTrace();
			throw ioe;
		}

		putExtra("XCAP_DELETE_CONNECTION", "OK");

		//write
		try {
			os = ((SocketConnection) connection).openOutputStream();
			os.write(message.getBytes());
			os.flush();
		} catch (IOException ioe) {
			System.out.println("write exception thrown:" + ioe.getMessage());
			ioe.printStackTrace();
			closeStreams(null, os);
			putExtra("XCAP_DELETE_SENT", "NOK");
			putExtra("XCAP_DELETE_SENT_ERROR", ioe.getMessage());
			throw ioe;
		} catch (Exception e) { // other exceptions are ignored

		}
		putExtra("XCAP_DELETE_SENT", "OK");
		// init variables ready for reading
		StringBuffer strBuffer = new StringBuffer();
		int c = 0;
		//read
		try {
			in = connection.openInputStream();
			while (!strBuffer.toString().endsWith("\r\n\r\n") && c != -1) {
				if (in.available() > 0) {
					if ((c = in.read()) != -1) {
						strBuffer.append((char) c);
					}
				}
			}
		} catch (IOException ioe) {
			System.out.println("read exception thrown:" + ioe.getMessage());
			ioe.printStackTrace();
			closeStreams(in, os);
			putExtra("XCAP_DELETE_RESPONSE_RECEIVED", "NOK");
			putExtra("XCAP_DELETE_RESPONSE_RECEIVED_ERROR", ioe.getMessage());
			throw ioe;
		}
		putExtra("XCAP_DELETE_RESPONSE_RECEIVED", "OK");
		closeStreams(in, os);
		System.out.println("response \n>>" + strBuffer.toString() + "<<");
		String[] resultSegment = AppUtils.splitString(strBuffer.toString(), "\r\n");
		// Only a first line containing "200" counts as a successful DELETE.
		if (resultSegment == null || resultSegment.length <= 0 || (resultSegment[0].indexOf("200") == -1)) { //couldn't do a delete
			putExtra("XCAP_DELETE_RESPONSE", "NOK");
			putExtra(
				"XCAP_DELETE_RESPONSE_ERROR",
				"Invalid response for DELETE:" + (resultSegment.length > 0 ? resultSegment[0] : ""));
			throw new IOException(
				"Invalid response for XCAP DELETE:" + (resultSegment.length > 0 ? resultSegment[0] : ""));
		}

		putExtra("XCAP_DELETE_RESPONSE", "OK");
		return (true);
	}

	/**
	 * Each stream is closed in its own try, so a failure closing the input still lets the output
	 * be closed; close errors are only logged.
	 */
	private static void closeStreams(InputStream is, OutputStream os) {
		try {
			if (is != null) {
				is.close();
			}
		} catch (Exception e) {
			System.err.print("Failed to close input stream:" + e.getMessage());
			e.printStackTrace();
		}

		try {
			if (os != null) {
				os.close();
			}
		} catch (Exception e) {
			System.err.print("Failed to close output stream:" + e.getMessage());
			e.printStackTrace();
		}
	}
}
