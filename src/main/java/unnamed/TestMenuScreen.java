/*
 * Fills the current test menu with selectable entries and sends popup choices to the application
 * client. The constructor first adds an HTTP test for the client's full start URL. populateTests
 * then appends a "Run all tests" command and one item per test in list order, repainting after
 * each addition. onEvent handles choices coming from the client itself or from an HTTP test's
 * popup.
 */
package unnamed;

import com.ericsson.emtv.conntool.ConnClient;

import javax.microedition.lcdui.Display;

public final class TestMenuScreen extends TestMenuCanvas
{
	public TestMenuScreen(){
		super();
		addStartUrlItem();		
	}
	
	
	private void addStartUrlItem(){
		final String startUrl = ConnClient.getInstance().getFullStartUrl();
		HttpTestCase httpStartUrl = new HttpTestCase(startUrl);
		TestMenuItem theItem = new TestMenuItem(httpStartUrl, currentMenu);
		currentMenu.add(theItem);
		
	}
	
	public final void populateTests(TestList tests){
		
		// A null list adds nothing, not even the "Run all tests" command.
		if(tests==null){
			return;
		}
	    // create the menuchoices
		System.err.println(this.getClass().getName() + ": Creating MenuItems");
		RunAllTestsCommand runAllTestsCmd = new RunAllTestsCommand();
		runAllTestsCmd.name = "Run all tests";
 	    runAllTestsCmd.type = 5;
 	    TestMenuItem menuItem = new TestMenuItem(runAllTestsCmd, currentMenu);
	    currentMenu.add(menuItem);
	    this.repaint();
	    
	    System.out.println("\nListing all tests :");		
		for (int i=0; i<tests.getCount(); i++){
			BaseTest aTest = tests.getTest(i);			
			System.out.println("Test "+i +"  =  "+aTest.name);
			
			menuItem = new TestMenuItem(aTest, currentMenu);
	        currentMenu.add(menuItem);
	        this.repaint();
		}
	}
	
	
	/**
	 * Only the entry at index 0 is checked, so the command is removed only when it sits first in
	 * the menu.
	 */
	public final void removeRunAllItem(){
		ListItem item = currentMenu.get(0);
		if(item.label.equals("Run all tests")){
			currentMenu.remove(item);
		}
	}
	
	public final void onBackAction(){
		System.out.println("Back button pressed");
	}
	
	    
    /**
     * For client events, choice 0 starts a download of the locator string and any other choice
     * calls destroyApp(false). For HttpTestCase events, choice 1 passes an empty string to
     * handleTitleTextSelected, and any other choice shows a TitleInputBox for the test.
     * isLongPress is only logged.
     */
    public final void onEvent(final byte choice, final boolean isLongPress, final Object eventSource, final Object locator) {    	    	
    	System.err.println(this.getClass().getName() + ": choice = " + choice + ", timeout ? " + isLongPress);
    	
    	if(eventSource instanceof ConnClient){
    		if(choice==0){
	    		 ConnClient.getInstance().initClientDownload((String)locator);
	    	}else{
	    		 ConnClient.getInstance().destroyApp(false);
	    	}
    		return;
    	}
    	
    	if(eventSource instanceof HttpTestCase){
			System.err.println(this.getClass().getName() + ": HttpTest popup");
			HttpTestCase httpTest = (HttpTestCase)eventSource;			
    		// request the title and text for the test
			if(choice==1){
	    		 ConnClient.getInstance().handleTitleTextSelected("",httpTest); 	
			}else{
				// let the user add some text to the test
				Display display = ConnClient.getInstance().getDisplay();	
				TitleInputBox theBox = new TitleInputBox(httpTest);
			    display.setCurrent(theBox);
			}
    	}
    }
}
