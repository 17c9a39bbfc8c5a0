/*
 * Handles the server's reply to the App.hasFBWebAccount request sent by FacebookSyncListener. If
 * an activity exists, the loading indicator is cleared on success and on error. When the reply's
 * "success" flag is true, the user is asked whether to transfer the web balance: SyncRunnable runs
 * on yes and EmptyRunnable on no.
 */
package com.welvalix.piq;

import org.json.JSONObject;

class FacebookHasWebAccountListener extends AsyncHTTP.HttpJSONListener {
	final FacebookSyncListener syncListener;
	FacebookHasWebAccountListener(FacebookSyncListener syncListener) {
		super();
		this.syncListener = syncListener;
	}

	public void onSuccess(JSONObject json) {
		PictureIQActivity activity = PictureIQActivity.getInstance();
		if(activity !=  null) {
			activity.setLoading(false);
		}
		// success stays false when json is null, the key is missing or its value is not true, and
		// each of these ends the method with no alert; only a null reply also reports an error.
		boolean success = false;
		if(json != null) {
			if(json.has("success")) {
				success = json.optBoolean("success",false);
			}
		} else {
			if(activity != null) {
				activity.onErrorOccurred(true);
			}
		}
		if(success == false) return;
		if(activity != null) {
			activity.showAlert(
				PictureIQActivity.translate(R.string.sync_with_facebook),
					PictureIQActivity.translate(R.string.transfer_web_balance),
					true,
					new SyncRunnable(this),
					new EmptyRunnable(this),
					PictureIQActivity.translate(R.string.yes),
					PictureIQActivity.translate(R.string.no),
					false);
		}
	}

	public void onError() {
		PictureIQActivity activity = PictureIQActivity.getInstance();
		if(activity != null) {
			activity.setLoading(false);
			activity.onErrorOccurred();
		}
	}
}
