/*
 * Times two rounds of SIP-style requests, each round sending "register" then "subscribe" through
 * the abstract sendRequest that subclasses supply. run resets timedOut, runs the sequence and
 * reports success or failure through the base class; onFinish sets timedOut. The constructor takes
 * host and address from the test URL and keeps a prefix and suffix that wrap every result key.
 * After both rounds, the average, minimum and maximum duration per request type are stored with
 * putExtra.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

public abstract class SipTest extends BaseTest {
    public String serverAddress;
    public String host;
    public String prefix = "";
    public String suffix = "";
    public boolean timedOut = false;
    private static String logTag = "com.ericsson.emtv.conntool.test.sip";
    private static String logName = "SIPTest";

    /**
     * prefix and suffix wrap every result key written by recordStats().
     */
    public SipTest(String testURL, String sessionId, String prefix, String suffix) {
        super("SIP Test", 3);

        // A parse failure is caught and ignored, leaving the address fields unset while prefix and
        // suffix are still assigned below.
        try {
            // Index 1 of the parsed URL is used as the host and index 2 as the port.
            String[] components = AppUtils.parseUrl(testURL);
            serverAddress = new StringBuffer().append(components[1]).append(":").append(components[2]).toString();
            host = components[1];
            this.port = Integer.parseInt(components[2]);
            Logger.getLogger(logTag, logName).info(new StringBuffer().append("Port Number:").append(this.port).toString());
            // Whatever port the URL gave, 5060 is the value kept.
            this.port = 5060;
            Logger.getLogger(logTag, logName).info(new StringBuffer().append("AGAIN Port Number:").append(this.port).toString());
        } catch (Exception e) {
        }

        this.prefix = prefix;
        this.suffix = suffix;
    }

    public void run() {
        // Cleared so the flag reflects only this run.
        timedOut = false;
        // succeed runs only after the whole sequence; an InterruptedException is printed with
        // neither succeed nor fail, and any other exception goes to fail.
        try {
            runTestSequence();
            succeed();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (Exception e) {
            fail(e);
        }
    }

    public final void runTestSequence() throws InterruptedException, IOException {
        long start = System.currentTimeMillis();
        int currPercent = 0;
        Vector registerTimes = new Vector(10);
        Vector subscribeTimes = new Vector(10);

        setPercent(currPercent);
        // Four requests at 25 percent each give progress 25, 50, 75, 100 before the final
        // setPercent(100).
        for (int i = 0; i < 2; i++) {
            long origin = System.currentTimeMillis();

            sendRequest("register", prefix, suffix);

            long elapsed = System.currentTimeMillis();

            // Each duration covers only the sendRequest call, not logging or timer restarts.
            registerTimes.addElement(new Long(elapsed - origin));

            currPercent += 25;

            setPercent(currPercent);

            Logger.getLogger(logTag, logName).info(new StringBuffer().append("Elapsed time millis ").append(elapsed - origin).append(" progress ").append(currPercent).toString());

            // Called after every request, before the next request is timed.
            restartTimer();

            origin = System.currentTimeMillis();

            sendRequest("subscribe", prefix, suffix);

            elapsed = System.currentTimeMillis();

            subscribeTimes.addElement(new Long(elapsed - origin));

            currPercent += 25;

            setPercent(currPercent);

            Logger.getLogger(logTag, logName).info(new StringBuffer().append("Elapsed time millis ").append(elapsed - origin).append(" progress ").append(currPercent).toString());

            restartTimer();
        }

        long totalElapsed = System.currentTimeMillis();

        Logger.getLogger(logTag, logName).info(new StringBuffer().append("Overall Elapsed time millis ").append(totalElapsed - start).append(" progress ").append(100).append("%").toString());

        setPercent(100);

        // Keys end up as prefix + "AVERAGE_TIME_REGISTER" + suffix and so on for MIN, MAX and
        // SUBSCRIBE.
        recordStats("register".toUpperCase(), registerTimes);
        recordStats("subscribe".toUpperCase(), subscribeTimes);
    }

    /**
     * For times 120 and 80: total 200, average 100, minimum 80, maximum 120; average uses integer
     * division.
     */
    private void recordStats(String requestType, Vector times) {
        long total = 0L;
        // Starts high so the first sample always becomes the minimum; with no samples this
        // starting value is what gets stored.
        long minTimeSIP = 99999999999999L;
        long maxTimeSIP = 0L;
        long time = 0L;
        long timeInMillis = 0L;
        int iterationPerformed = times.size();

        for (int i = 0; i < iterationPerformed; i++) {
            timeInMillis = ((Long) times.elementAt(i)).longValue();
            total += timeInMillis;

            if (timeInMillis < minTimeSIP) {
                minTimeSIP = timeInMillis;
            }

            if (timeInMillis > maxTimeSIP) {
                maxTimeSIP = timeInMillis;
            }
        }

        // Guards the division: an empty list stores average 0 and maximum 0.
        if (iterationPerformed > 0) {
            time = total / iterationPerformed;
        }

        putExtra(new StringBuffer().append(prefix).append("AVERAGE_TIME_").append(requestType).append(suffix).toString(), Long.toString(time));
        putExtra(new StringBuffer().append(prefix).append("MIN_TIME_").append(requestType).append(suffix).toString(), Long.toString(minTimeSIP));
        putExtra(new StringBuffer().append(prefix).append("MAX_TIME_").append(requestType).append(suffix).toString(), Long.toString(maxTimeSIP));
    }

    public final void onFinish() {
        Logger.getLogger(logTag, logName).info("SIP Test has been timed out ..   ");
        timedOut = true;
    }

    public abstract void sendRequest(String requestType, String requestPrefix, String requestSuffix) throws InterruptedException, IOException;
}
