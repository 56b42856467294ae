package unnamed;

import com.ericsson.emtv.conntool.ConnClient;

/**
 * <p>Runs the tests of a test session one after another and posts the results.</p>
 */
public final class TestSessionRunner   {
	
	/** Whether the runner has been activated */
	public boolean started = false;

	/** Whether the whole session is being run, one test after another */
	public boolean runAll = false;

	/** Whether a test was picked to run without fetching the session first */
	public boolean testSelected = false;

	/** Whether the user asked the tests to stop */
	public boolean stopRequested = false;
	
	/** Whether tests that run individually only are run too */
                public boolean ignoreFailures = false;
    
	/** First pass */
	public boolean firstPass = true;
	
	/** The session being run */
	public TestList session;
   
    /**
     * -1 means no test is in progress, and runNextTest moves it to 0 before running anything.
     */
    private int testIndex = -1;
	
	//state
    public boolean restarting = false;
    public BaseTest currentTest = null;
	
	private static String LOGGER_NAME = "com.ericsson.emtv.conntool.test";
    private static String LOGGER_SOURCE = "TestRunner";
    
    
    /**
     * <p>Clears the menu and shows the session when no test is running.</p>
     */
    public final void startSession() {
        if (session == null) {
            System.err.println(getClass().getName()+": No test session defined");
            return;
        }
        
        // clear the menu
        ConnClient.getInstance().getTestScreen().currentMenu.clear();
        
        if (testIndex == -1 ) {
        	ConnClient.getInstance().getTestScreen().populateTests(session);
        }
    }
    
	/**
	 * Resets to before the first test and starts running immediately.
	 */
	public final void restart() {
		
		testIndex=-1;
		restarting=true;
		
		// go ahead and run the next test - if there is one
		runNextTest();
				
	}
	

	/**
	 * Skips launching when state is 3 and returns false, which lets runNextTest move past that
	 * test.
	 */
	public final boolean runTest(BaseTest t) {
    	Logger.getLogger(LOGGER_NAME, LOGGER_SOURCE).info(getClass().getName()+
                ": testRunner.startTest "+t.name+":"+t.description+":"+t.state+", active threads:"+Thread.activeCount());

        currentTest = t;
        if (t.state != 3) {
            t.launch();
            return true;
        }
        return false;
	}
	
	/** Runs every test of the session, one after another */
	public final void runAll() {
		runAll = true;
		restart();
	}

	/** Runs the next test in the session, if there is one */
	public final void runNextTest() {

    	++testIndex;
    	Logger.getLogger(LOGGER_NAME, LOGGER_SOURCE).info("Test Index: " + testIndex );
    	if ( testIndex < session.getCount() )
    		Logger.getLogger(LOGGER_NAME, LOGGER_SOURCE).info("Running Test: " + session.getTest(testIndex) );
    	Logger.getLogger(LOGGER_NAME, LOGGER_SOURCE).info("Number of tests: " + session.getCount() );
    	
	     // Recursion moves past skipped tests, so a long run of skipped tests grows the stack by
	     // one frame per test.
	     if (session.getCount() > testIndex ) {
            
	         BaseTest t = session.getTest(testIndex);
            
             // move on if this test is run individually only, or could not be started
            if (!ignoreFailures && t.runIndividually || !runTest(t)) {
                runNextTest();
            }
            
        } else { // you're done
            
        	Logger.getLogger(LOGGER_NAME, LOGGER_SOURCE).info(getClass().getName()+": All tests performed");
            // send results
            sendAllResults();
            runAll = false;
            restarting = false;
            // reset to beginning for this session
            testIndex = -1;
        }
    	  // Set on the shared runner instance on every call, including the recursive ones.
    	  ConnClient.getInstance().getTestRunner().firstPass = false;
	}
	
        /** Sends results for all tests in the current session */
        public final void sendAllResults() {
            // Only tests with a non-zero state are reported. Results are split into several
            // complete XML documents posted one after another.
            StringBuffer out = new StringBuffer();
            out.append("<?xml version='1.0' encoding='utf-8'?>\n");
            out.append("<testResults sessionID=\"" + session.name + "\">\n");

            String s = null;
            for ( int i = 0; i < session.getCount(); ++i) {
                if ( session.getTest(i).state != 0 ) {
                    s = session.getTest(i).toString();
                    // keep each post below 900 characters
                    if(s.length()+out.toString().length()>900) {
                        // close the XML and post it
                        out.append("</testResults>");
                        postResults(out);
                        out = new StringBuffer();
                        out.append("<?xml version='1.0' encoding='utf-8'?>\n");
                        out.append("<testResults sessionID=\"" + session.name + "\">\n");
                    }
                    out.append(s);
                    Logger.getLogger(LOGGER_NAME, LOGGER_SOURCE).debug("Results for test " + session.getTest(i).resultId);
                    Logger.getLogger(LOGGER_NAME, LOGGER_SOURCE).debug("Results for test " + session.getTest(i).name);
                }
            }
            out.append("</testResults>");
            postResults(out);
            
        }

        /** Posts test results to the server */
        private void postResults(StringBuffer out) {
            Logger.getLogger(LOGGER_NAME, LOGGER_SOURCE).debug("POST" + out );
            String url = ConnClient.getInstance().getBaseUrl() + "report?sessionID=" + session.name;
            Logger.getLogger(LOGGER_NAME, LOGGER_SOURCE).debug("POST URL " + url );
            HttpPostTask post = new HttpPostTask(url, this, out.toString(), "text/xml");
            post.method = "TestRunner";
            post.execute();
        }   
        
        /** Reports completion of posting results to the user */
        public final void onResultsPosted(boolean okay, String desc, String method) {
        	
        	// Posts from other callers share this callback and are filtered out by the method tag.
        	if (!"TestRunner".equals(method)) { return; }
        	
            String msg = null;
            if (okay) {
                msg = "Results have been sent to the server.";
            } else {
                msg = "Error while sending results, " + desc;
            }

            // display this to the user
            ConnClient.getInstance().getTestScreen().showMessage(msg, 0);

            }
}
