package conntool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.BaseTest;
import unnamed.MsrpSendTest;
import unnamed.RtspTest;
import unnamed.TcpNatTest;
import unnamed.UdpFirewallTest;
import unnamed.XcapTest;

/** How the network tests read answers that the test server does not give. */
public class ProtocolRulesTest {

    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.startWithSettings();
    }

    @Test
    public void natAnswersWithoutTheirHeadersMeanNoNatAndAnErrorStatusFails() throws Exception {
        int bare = FakePeer.onHeaders(r -> "EFT/1.0 200 OK\r\n\r\n", true);
        BaseTest test = Phone.runDirect(Phone.named(new TcpNatTest("localhost:" + bare), 10000), 15000);
        assertEquals(2, test.state);
        assertEquals("NO", Phone.extra(test, "TCP_NAT_DETECTED"));
        assertNull(Phone.extra(test, "CLIENT_PUBLIC_IP_RETRIEVED"));

        int refusing = FakePeer.onHeaders(r -> "EFT/1.0 400 Bad Request\r\n\r\n", true);
        test = Phone.runDirect(Phone.named(new TcpNatTest("localhost:" + refusing), 10000), 15000);
        assertEquals(3, test.state);
        assertEquals("TCP NAT request, invalid response status received:EFT/1.0 400 Bad Request", test.failureMessage);
    }

    @Test
    public void firewallMessageThatNeverArrivesMeansAFirewall() throws Exception {
        int silent = FakePeer.onHeaders(r -> "EFT/1.0 200 OK\r\n\r\n", true);
        BaseTest test = Phone.runDirect(Phone.named(new UdpFirewallTest("localhost:" + silent), 3000), 20000);
        assertEquals(2, test.state);
        assertEquals("YES", Phone.extra(test, "FW_DETECTED"));
        assertEquals("3000", Phone.extra(test, "UDP_CONNECTION_TIMEOUT"));
    }

    @Test
    public void xcapConflictOnPutFails() throws Exception {
        int port = FakePeer.onHeaders(r -> r.startsWith("GET /xcap/doc.xml ")
                ? "HTTP/1.1 200 OK\r\nContent-Length: 19\r\nConnection: close\r\n\r\n<doc><a/><b/></doc>"
                : "HTTP/1.1 409 Conflict\r\nContent-Length: 0\r\n\r\n", true);
        BaseTest test = Phone.runDirect(Phone.named(new XcapTest("http://localhost:" + port + "/xcap/doc.xml"), 10000), 15000);
        assertEquals(3, test.state);
        assertEquals("Invalid response for XCAP PUT:HTTP/1.1 409 Conflict", test.failureMessage);
        assertEquals("NOK", Phone.extra(test, "XCAP_PUT_RESPONSE"));
    }

    @Test
    public void msrpErrorStatusFails() throws Exception {
        int port = FakePeer.tcp(r -> r.endsWith("$") ? "MSRP " + r.split(" ")[1] + " 403 Forbidden\r\n-------x$" : null, false);
        BaseTest test = Phone.runDirect(Phone.named(new MsrpSendTest("localhost:" + port), 10000), 15000);
        assertEquals(3, test.state);
        assertEquals("Failed request , response status returned MSRP cttclient12340 403 Forbidden", test.failureMessage);
        assertEquals("NOK", Phone.extra(test, "MSRP_SEND_RESPONSE"));
    }

    @Test
    public void rtspErrorStatusFailsTheDescribe() throws Exception {
        int port = FakePeer.onHeaders(r -> "RTSP/1.0 404 Not Found\r\nCSeq: 1\r\n\r\n", false);
        String url = "rtsp://localhost:" + port + "/media/clip.3gp";
        BaseTest test = Phone.runDirect(Phone.named(new RtspTest(url, url), 30000), 40000);
        assertEquals(3, test.state);
        assertEquals("DESCRIBE failed", test.failureMessage);
    }
}
