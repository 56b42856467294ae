/*
 * Runs the application: on start it loads the settings store, resets the corporate ID and MSISDN
 * when the device IMEI changes, and shows either the settings form or the test menu. The
 * constructor stores a static instance that other classes reach through getInstance, and the
 * settings form reads the store through it, so the store must exist before that form is built.
 * Save and Cancel on the form write the values back or discard them and return to the menu. Other
 * methods build the start URL from the settings and device properties, keep the backlight on with
 * a timer, and hand new-client downloads to the platform.
 */
package com.ericsson.emtv.conntool;

import com.nokia.mid.ui.DeviceControl;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.ServerSocketConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import unnamed.Launchable;
import unnamed.PollPopup;
import unnamed.SettingsForm;
import unnamed.SettingsStore;
import unnamed.TestMenuScreen;
import unnamed.TestSessionRunner;
import unnamed.UrlEncoder;

/**
 * This is the main MIDlet.
 * It holds the applications persistent data (in the "settings store").
 * 
 * The IMEI is fetched from the system property "com.sonyericsson.imei" 
 */
public class ConnClient extends MIDlet implements CommandListener {
	
	/**
	 * Created on first use by getTestScreen and reused after that.
	 */
	private TestMenuScreen testScreen;

	public Display m_display;
	/**
	 * Set by the constructor and read through getInstance and repaint.
	 */
	private static ConnClient instance;
	private TestSessionRunner testRunner;
	private String baseUrl;
	private String testTitle = null;
	/**
	 * Shared by all callers; getIP fills it on the first call and keeps "UNKNOWN" after a failure,
	 * so the probe runs only once.
	 */
	private static String cachedIp = null;
	private Timer backlightTimer = null;
	private TimerTask backlightTask = null;
	
	/**
	 * While this is false, startApp never starts the backlight timer.
	 */
	private final boolean backlightOnStart = false;

	// Settings indices: 0 corporate ID, 1 MSISDN, 2 IMEI, 3 test server,
	// 4 TCP timeout run mode, 5 UDP timeout run mode
	private SettingsStore settings;
	/**
	 * Built once on the first showSettingsForm and reused after that.
	 */
	private SettingsForm settingsForm;
	
	/**
	 * commandAction compares commands by identity against these shared instances.
	 */
	private static final Command SAVE_COMMAND = new Command("Save", Command.SCREEN, 1);
	private static final Command CANCEL_COMMAND = new Command("Cancel", Command.CANCEL, 2);
	
	/** Creates a new instance of ConnClient */
	public ConnClient() {
		m_display = Display.getDisplay(this);
		// Must be set before startApp runs, since SettingsForm.loadServers reaches the settings
		// through getInstance.
		instance = this;
	}
	
	/* (non-Javadoc)
	 * @see javax.microedition.midlet.MIDlet#pauseApp()
	 */
	public void pauseApp() {
	}
	
	/* (non-Javadoc)
	 * @see javax.microedition.midlet.MIDlet#startApp()
	 */
	public void startApp() {
		if (backlightOnStart) {
			startBacklight();
		}
		// Created before needsSettings and showSettingsForm, which both read it.
		settings = new SettingsStore();

		if (this.needsSettings()) {
			showSettingsForm();
		} else {
			showMainScreen();
		}
	}

	/**
	 * Does nothing unless the current screen is a Canvas, and needs instance to be set.
	 */
	public static void repaint() {
		Displayable disp = ConnClient.instance.m_display.getCurrent();
		if (disp instanceof Canvas) {
			Canvas canvas = (Canvas) disp;
			canvas.repaint();
		}
	}
	
	public TestSessionRunner getTestRunner() {
		if (testRunner == null) {
			testRunner = new TestSessionRunner();
		}
		return testRunner;
	}

	public String getBaseUrl() {
		// Re-reads setting 3 on each call, then strips again; a value with no comma comes back
		// unchanged.
		baseUrl = settings.getValue(3);
		System.out.println("getBaseurl:"+baseUrl);
		return SettingsForm.stripUrlPrefix(baseUrl);
	}

	public void showMainScreen() {
		this.m_display.setCurrent(this.getTestScreen());
	}

	public TestMenuScreen getTestScreen() {
		if (testScreen == null) {
			testScreen = new TestMenuScreen();
		}
		return testScreen;
	}

	/**
	 * @return IMEI from the system property, or null if not available.
	 */
	public static String getImei() {
		// System.getProperty returns null when the device does not define this key.
		return System.getProperty("com.sonyericsson.imei");
	}
	
	/**
	 * Tries to get the IP address by opening a local socket.
	 * @return local ip address.
	 */
	public static String getIP() {		
		// Only the first call probes; later calls return the cached value.
		if (cachedIp == null) {
			try {
				// Opens a server socket on local port 1234 only to read the local address from it.
				ServerSocketConnection ssc =
				(ServerSocketConnection) Connector.open("socket://:1234");
				int counter = 0;
				// At most 5 tries 500 ms apart, so about 2.5 seconds at worst before falling back.
				while (cachedIp == null && counter < 5) {
					Thread.sleep(500);
					try {
						cachedIp = ssc.getLocalAddress();
					} catch (IOException ioe) {
						ioe.printStackTrace();
						cachedIp = null;
					}
					System.err.println("Getting IP address, " + cachedIp);
					counter++;
				}
				// Caching "UNKNOWN" stops later calls from probing again.
				if (cachedIp == null) {
					cachedIp = "UNKNOWN";
				}
				ssc.close();
			} catch (Exception e) {
				System.err.println("Error getting IP address, " + e.getMessage());
				cachedIp = "UNKNOWN";
			}
		}
		
		return cachedIp;
	}
	
	/**
	 * 
	 * @return The start URL, that is the base URL with the
	 * client and network parameters appended
	 */
	public String getFullStartUrl() {
		String baseUrl = getBaseUrl();
		
		// skip the first five characters of the IMEI
		String imei = getImei().substring(5);
		
		String ip = getIP();
		String clientVersion = this.getAppProperty("MIDlet-Version");
		// With base "host/app/" this gives
		// "host/app/start?msisdn=…&corpID=…&imei=…&ip=…&version=…"; only msisdn and corpID are
		// URL-encoded, the rest are appended as they are.
		String uri = baseUrl + "start?" + 
		"msisdn=" + UrlEncoder.encode(getMsisdn()) + 
		"&corpID=" + UrlEncoder.encode(getCorpId()) + 
		"&imei="+imei +
		"&ip="+ip + 
		"&version=" + clientVersion;
		
		
		// Each network property is appended only when defined; any exception here is printed and
		// the URL built so far is returned.
		try {
			System.out.println("Before com.sonyericsson.net.mcc");
			String mcc = System.getProperty("com.sonyericsson.net.mcc");
			System.err.println(this.getClass().getName()+ ": hmmc " + mcc);    
			String mnc = System.getProperty("com.sonyericsson.net.mnc");
			System.err.println(this.getClass().getName()+ ": hmnc " + mnc);
			String cmcc = System.getProperty("com.sonyericsson.net.cmcc");
			System.err.println(this.getClass().getName()+ ": cmcc " + cmcc); 
			String cmnc = System.getProperty("com.sonyericsson.net.cmnc");
			System.err.println(this.getClass().getName()+ ": cmnc " + cmnc);
			String rat = System.getProperty("com.sonyericsson.net.rat");
			System.err.println(this.getClass().getName() + ": rat " + rat ); 
			if(mcc != null)
				uri += "&hmcc=" + mcc;
			if(mnc != null)
				uri += "&hmnc=" + mnc;
			if(cmcc != null)
				uri += "&cmcc=" + cmcc;
			if(cmnc != null)
				uri += "&cmnc=" + cmnc;
			if(rat != null)
				uri += "&rat=" + rat;
			String jp = System.getProperty("com.sonyericsson.java.platform");
			if (jp != null ) 
				uri += "&jp=" + jp;
			// "microedition.platform", see if it's available
			String microedition = System.getProperty("microedition.platform");
			// The term parameter is always present, with "UNKNOWN" when the platform property is
			// missing.
			if (microedition == null)
				microedition = "UNKNOWN";
			uri += "&term=" + microedition;
			System.out.println("microedition.platform:" + System.getProperty("microedition.platform") + " handset " + microedition);
		} catch (Exception e) {
				e.printStackTrace();
			}

		System.out.println(this.getClass().getName() + ": URL is " + uri);
		return uri;
	}
	
	public Display getDisplay() {
		return m_display;
	}
	
	/**
	 * Returns true unless both corporate ID and MSISDN are stored; a known IMEI that differs from
	 * the stored one, including when none is stored yet, first clears both and stores the new
	 * IMEI.
	 */
	private boolean needsSettings() {
		String imei = getImei();
	 	String storedImei = settings.getValue(2);
	 	System.out.println("imei:" + imei);
		System.out.println("storedImei:" + storedImei);

		if (imei != null && !imei.equals(storedImei)) {
			System.err.println(this.getClass().getName() + ": New IMEI detected");
			// delete old corp id and msisdn values
			settings.saveValue(0, "");
			settings.saveValue(1, "");
			settings.saveValue(2, imei);
		}
		
		if (settings.hasValue(0) &&
			settings.hasValue(1)) {
			return false;
		}
		
		return true;
	}

	/**
	 * Commands and listener are attached only when the form is first built; the text fields and
	 * run modes are reloaded from the store each time, so edits dropped with Cancel do not
	 * reappear.
	 */
	public void showSettingsForm() {
		if (settingsForm == null) {
			settingsForm = new SettingsForm();
			settingsForm.addCommand(SAVE_COMMAND);
			settingsForm.addCommand(CANCEL_COMMAND);
			settingsForm.setCommandListener(this);
		}
		settingsForm.setMsisdn(getMsisdn());
		settingsForm.setCorpId(getCorpId());
		settingsForm.setTcpMode(getTCPTimeoutRunMode());
		settingsForm.setUdpMode(getUDPTimeoutRunMode());
		m_display.setCurrent(settingsForm);
	}
	
	public String getMsisdn() {
		return settings.getValue(1);
	}

	public String getCorpId() {
		return settings.getValue(0);
	}

	public String getTCPTimeoutRunMode() { 
		return settings.getValue(4);
	}
	
	public boolean getTCPTimeoutRunIndividually() { 	
		// "A" means all tests; any other stored value, such as "I", means individually.
		if (!settings.getValue(4).equals("A")) {
			return true;
		}
		return false;
	}

	public String getUDPTimeoutRunMode() {
		return settings.getValue(5);
	}

	public boolean getUDPTimeoutRunIndividually() {
		if (!settings.getValue(5).equals("A")) {
			return true;
		}
		return false;
	}
	
	/**
	 * Copies the form into store indexes 1, 0, 3, 4, 5, with the server address already stripped
	 * of its label, then returns to the menu.
	 */
	private void saveSettings() {
		settings.saveValue(1, settingsForm.getMsisdn());
		settings.saveValue(0, settingsForm.getCorpId());
		settings.saveValue(3, settingsForm.getServerAddress());
		settings.saveValue(4, settingsForm.getTcpMode());
		settings.saveValue(5, settingsForm.getUdpMode());
		showMainScreen();
	}
	
	private void cancelSettings() {
		showMainScreen();
	}

	/**
	 * Shows the menu and records the title before launch, so the launched test can read it through
	 * getTestTitle.
	 */
	public void handleTitleTextSelected(String titleText, Launchable testToLaunch) {
		showMainScreen();
		this.testTitle = titleText;
		System.err.println(this.getClass().getName() + ": New test title: " + titleText);
		testToLaunch.launch();    	
		
	}

    public String getTestTitle() {
    	if (hasTestTitle()) {
    		return this.testTitle;
    	}
    	// Returns an empty string, not null, when no title has been chosen.
    	return "";
    }

    public boolean hasTestTitle() {
    	if (this.testTitle != null) {
    		return true;
    	}
    	return false;
    }

    public void destroyApp(boolean unconditional) {
    	// Stops the backlight timer before telling the platform the MIDlet is finished.
    	stopBacklight();
		System.err.println(this.getClass().getName() + ": Destroying client");
		notifyDestroyed();
	}

	public static ConnClient getInstance() {
		return instance;
	}

	public SettingsStore getSettings() {
		return settings;
	}

	/**
	 * Only Save and Cancel are handled; other commands are ignored.
	 */
	public void commandAction(Command com, Displayable disp) {
		if (com == SAVE_COMMAND) {
			this.saveSettings();
		} else if (com == CANCEL_COMMAND) {
			this.cancelSettings();
		}
	}

	public void startBacklight() {
		// Timer and task are built only when none exists; the task calls setLights(0, 100) once a
		// second, starting at once.
		if (backlightTimer == null) {
			backlightTimer = new Timer();
			backlightTask = new TimerTask() {
				public final void run() {
					DeviceControl.setLights(0, 100);
				}
			};
		}

		backlightTimer.scheduleAtFixedRate(backlightTask, 0, 1000);
	}

	/**
	 * Set back to default backlight settings
	 */
	public void stopBacklight() {
		// Both are cancelled and set to null, so the next startBacklight builds new ones.
		if (backlightTask != null) {
			backlightTask.cancel();
			backlightTask = null;
		}
		if (backlightTimer != null) {
			backlightTimer.cancel();
			backlightTimer = null;
		}
	}

	public final void downloadNewClient(String name, String version, String url) {
		String msg = name + "\nNew version: " + version + "\n\nStart download?";

		// Shows the question on the test screen with OK and Cancel labels, passing this MIDlet and
		// the download URL along.
		getTestScreen().setScreen(msg.toCharArray(), PollPopup.okCancelLabels, 0, 1, 0, this, url);
	}

	public final void initClientDownload(String jad) {
		System.err.println(this.getClass().getName() + ": Downloading new client from " + jad);

		try {
			// The app destroys itself only if the platform accepts the request;
			// ConnectionNotFoundException is printed and the app keeps running.
			this.platformRequest(jad);
			destroyApp(false);
		} catch (ConnectionNotFoundException e) {
			e.printStackTrace();
		}
	}
	
}
