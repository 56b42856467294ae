/*
 * Reports a failed HTTP exchange as a ConnectionNotFoundException whose message ends with the
 * stored HTTP response code.
 */
package unnamed;

import javax.microedition.io.ConnectionNotFoundException;

public final class HttpResponseException extends ConnectionNotFoundException {

	private int responseCode;
	
	public HttpResponseException(String msg, int responseCode){
		super(msg);
		this.responseCode = responseCode;
	}
	
	public final String getMessage(){		
		return super.getMessage()+ ". HTTP Response code "+this.responseCode;		 
	}
}
