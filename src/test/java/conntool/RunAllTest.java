/*
 * Opens a six-test session from a local test server and chooses "Run all tests". It checks that no
 * new session start is requested and that every test but TCP binding timeout runs and passes. The
 * results must reach the server split into several documents, each shorter than 900 characters
 * plus the closing tag.
 */
package conntool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import com.ericsson.emtv.conntool.ConnClient;

import testserver.TestServer;
import unnamed.TestList;

public class RunAllTest {

    @Test
    public void runAllRunsEveryTestButTheIndividualBindingTestAndPostsResultsInPiecesBelow900() throws Exception {
        TestServer server = Phone.server("tests", "HTTP_DWNLD_SMALL,TCP_NAT,TCP_TIMEOUT,MSRP,XCAP,UDP_NAT");
        try {
            Phone.openSession();
            TestList session = ConnClient.getInstance().getTestRunner().session;
            // Counted before Run all, because Run all must reuse the open session rather than
            // fetch a new one.
            int starts = server.startRequests.size();
            Phone.select("Run all tests");
            Phone.waitFor("the results", () -> Phone.popupShown(), 60000);

            assertEquals("HTTP download small", Phone.item(0).label);
            assertEquals(6, Phone.menu().currentMenu.itemCount);
            assertEquals(starts, server.startRequests.size());
            for (String name : new String[] {"HTTP download small", "TCP NAT", "MSRP", "XCAP", "UDP NAT"}) {
                assertEquals(name, 2, Phone.test(name).state);
            }
            assertEquals(0, Phone.test("TCP binding timeout").state);

            // Reports arrive in pieces, so the wait lasts until the joined pieces hold five result
            // elements. Splitting on "<result " gives one part more than there are elements, hence
            // 6.
            Phone.waitFor("every result", () -> server.reports.containsKey(session.name)
                    && String.join("", server.reports.get(session.name)).split("<result ").length == 6);
            List<String> documents = server.reports.get(session.name);
            assertTrue(documents.size() > 1);
            String all = String.join("", documents);
            for (String document : documents) {
                // The limit allows for the closing tag's length on top of the 900-character bound
                // of each piece.
                assertTrue(document.length() < 900 + "</testResults>".length());
            }
            for (int id : new int[] {1, 2, 4, 5, 6}) {
                assertTrue(all.contains("<result id=\"" + id + "\""));
            }
            // In this session, result ids follow the list order, so id 3 is TCP binding timeout,
            // which Run all leaves unstarted.
            assertTrue(!all.contains("<result id=\"3\""));
            assertEquals("Results have been sent to the server.", Phone.popupText());
        } finally {
            server.stop();
        }
    }
}
