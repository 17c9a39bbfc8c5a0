/*
 * Runnable run when the user accepts the Facebook sync alert; it requests user info from
 * PictureIQActivity with fb_sync set to "1".
 */
package com.welvalix.piq;

import java.util.HashMap;

class SyncRunnable implements Runnable {
	final FacebookHasWebAccountListener hasWebAccountListener;
	SyncRunnable(FacebookHasWebAccountListener hasWebAccountListener) {
		this.hasWebAccountListener = hasWebAccountListener;
	}

	public void run() {
		HashMap<String,String> params = new HashMap<String,String>();
		params.put("fb_sync", "1");
		PictureIQActivity.getUserInfo(params);
	}
}
