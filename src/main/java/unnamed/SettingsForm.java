/*
 * Builds the settings form for corporate ID, MSISDN, test server and the TCP and UDP run modes,
 * which ConnClient fills from and saves back to its store. At construction, loadServers reads a
 * comma-separated key list from the application property "URLS"; each key names another property
 * whose text before the first comma becomes the label and whose text after it becomes the stored
 * address. It reads stored setting 3 through ConnClient.getInstance to preselect the server, so
 * the client's settings store must exist first. Run modes map choice index 0 to "I" and 1 to "A".
 */
package unnamed;

import com.ericsson.emtv.conntool.ConnClient;

import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class SettingsForm extends Form {

	private TextField corpIdField = null;
	private TextField msisdnField = null;
	private ChoiceGroup serverChoice = null;
	/**
	 * Holds the full property values in the order they were appended to serverChoice, so a
	 * selected index indexes this vector too.
	 */
	private Vector serverUrls = new Vector();
	/**
	 * Always equals the number of elements in serverUrls and serverChoice.
	 */
	private int serverCount;
	private ChoiceGroup tcpModeChoice = null;
	private ChoiceGroup udpModeChoice = null;
	
	/**
	 * Index order matches the order the choices are appended: 0 "Individually Only", 1 "All
	 * Tests".
	 */
	private final static String[] RUN_MODES = {"I", "A"};
	
    public SettingsForm() {
        super("Settings");
        
        corpIdField = new TextField("Corporate ID:", "", 20, TextField.ANY);
        this.append(corpIdField);
        
        msisdnField = new TextField("MSISDN:", "", 44, TextField.PHONENUMBER);
        this.append(msisdnField);
        
        serverChoice = new ChoiceGroup("Choose server", ChoiceGroup.EXCLUSIVE);
        serverChoice.setFitPolicy(ChoiceGroup.TEXT_WRAP_OFF);
        
        loadServers();
        this.append(serverChoice);

        tcpModeChoice = new ChoiceGroup("TCP Timeout Test run mode", ChoiceGroup.EXCLUSIVE);
        tcpModeChoice.setFitPolicy(ChoiceGroup.TEXT_WRAP_OFF);
        tcpModeChoice.append("Individually Only", null);
        tcpModeChoice.append("All Tests", null);
        tcpModeChoice.setSelectedIndex(0, true);
        this.append(tcpModeChoice);
        
        udpModeChoice = new ChoiceGroup("UDP Timeout Test run mode", ChoiceGroup.EXCLUSIVE);
        udpModeChoice.setFitPolicy(ChoiceGroup.TEXT_WRAP_OFF);
        udpModeChoice.append("Individually Only", null);
        udpModeChoice.append("All Tests", null);
        udpModeChoice.setSelectedIndex(0, true);
        this.append(udpModeChoice);

    }
    
    /**
     * Set msisdn
     * @param msisdn
     */
    public final void setMsisdn(String msisdn) {
        msisdnField.setString(msisdn);
    }
    
    /**
     * Get msisdn
     * @return msisdn
     */
    public final String getMsisdn() {
        return msisdnField.getString();
    }
    
    /**
     * Set corporation id
     * @param corpId
     */
    public final void setCorpId(String corpId) {
        corpIdField.setString(corpId);
    }
    
    /**
     * Get corporation id
     * @return corpid
     */
    public final String getCorpId() {
        return corpIdField.getString();
    }
    

    /**
     * Set TCP timeout run mode
     * @param mode run mode
     */
    public final void setTcpMode(String mode) {
    	// A null mode selects index 0 ("I"); a mode matching neither entry leaves the current
    	// selection unchanged.
    	for (int i = 0; i < RUN_MODES.length;  i++) {
    		if (mode == null || mode.equals(RUN_MODES[i])) {
    			tcpModeChoice.setSelectedIndex(i, true);
    			return;
    		}
    	}
    }
    
    /**
     * Get TCP Timeout run mode
     * @return run mode
     */
    public final String getTcpMode() {
        return RUN_MODES[tcpModeChoice.getSelectedIndex()];
    }

    /**
     * Set UDP timeout run mode
     * @param mode run mode
     */
    public final void setUdpMode(String mode) {
    	// Same rule as setTcpMode: null selects "I", an unknown mode changes nothing.
    	for (int i = 0; i < RUN_MODES.length;  i++) {
    		if (mode == null || mode.equals(RUN_MODES[i])) {
    			udpModeChoice.setSelectedIndex(i, true);
    			return;
    		}
    	}
    }
    
    /**
     * Get UDP timeout run mode
     * @return run mode
     */
    public final String getUdpMode() {
        return RUN_MODES[udpModeChoice.getSelectedIndex()];
    }
    
    private void loadServers() {
    	String property = ConnClient.getInstance().getAppProperty("URLS");
    	
    	String key;
    	String value;
    	int cpos;
    	// With "URLS" = "A,B", key "A" is handled in the loop and "B" by the check after it; keys
    	// with no matching property are skipped.
    	while ((cpos = property.indexOf(',')) != -1) {
    		key = property.substring(0, cpos);

    		if ((value = ConnClient.getInstance().getAppProperty(key)) != null) {
    			serverUrls.addElement(value);
    			serverChoice.append(extractLabel(value), null);

    			serverCount++;
    		}

    		property = property.substring(cpos + 1);
    	}
    		
    	// Handles the last key, which has no comma after it; an empty remainder, as after a
    	// trailing comma, adds nothing.
    	if (property.length() > 0 && (value = ConnClient.getInstance().getAppProperty(property)) != null) {
			serverUrls.addElement(value);
			serverChoice.append(extractLabel(value), null);
			
			serverCount++;
		}
    			    
	    // 3 is the stored test server setting
	    String chosenServer = ConnClient.getInstance().getSettings().
	    	getValue(3);
	    
	    // Stops at the first server whose address matches the stored one; with no match the
	    // group's default selection stands.
	    for (int i = 0; i < serverCount; i++) {	    
	    	if (chosenServer.equals(stripUrlPrefix((String)serverUrls.elementAt(i)))) {
	    		serverChoice.setSelectedIndex(i, true);
	    		return;
	    	}
	    }    
    }
    
    /**
     * Returns the address of the selected server, without the Url prefix
     * @return server address
     */
    public final String getServerAddress() {
    	// The index is valid for serverUrls because both lists were filled in the same order.
    	int index = serverChoice.getSelectedIndex();
    	String url = (String)serverUrls.elementAt(index);
    	System.out.println("getServerAddress:"+url+" index: "+index);
        return stripUrlPrefix(url);	
    }
    
    /**
     * Strips the Url prefix, up to and including the first comma,
     * from a Url string
     * @return the rest of the string
     */
    public static String stripUrlPrefix(String url) {
    	int cpos;
    	// For "Label,host/path" this returns "host/path"; text with no comma is returned
    	// unchanged.
    	if ((cpos = url.indexOf(',')) != -1) {
    		url = url.substring(cpos + 1);
    	}
    	return url;
    }
    
    private static String extractLabel(String properties) {
    	System.out.println("URL property:"+properties);
    	// Keeps the text before the first comma, so "Label,host/path" gives "Label"; with no comma
    	// the whole string is the label.
    	int comma = properties.indexOf(',');
    	if (comma != -1) {
    	properties = properties.substring(0, comma);
    	}
        System.out.println("URL :"+properties);
    	return properties;
    }
   
}
