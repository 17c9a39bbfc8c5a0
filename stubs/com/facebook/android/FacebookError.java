// Stand-in for the Facebook SDK's FacebookError (a failed Graph call or dialog).
package com.facebook.android;

public class FacebookError extends RuntimeException {
	public FacebookError(String message) {super(message);}
}
