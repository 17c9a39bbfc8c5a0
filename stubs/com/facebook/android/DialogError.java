// Stand-in for the Facebook SDK's DialogError (a dialog that could not run).
package com.facebook.android;

public class DialogError extends Exception {
	public DialogError(String message) {super(message);}
}
