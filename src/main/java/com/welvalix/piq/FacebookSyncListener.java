/*
 * Receives the Facebook profile request's result and stores the profile. When this response is the
 * first to supply a Facebook id, it asks the server through App.hasFBWebAccount whether a matching
 * web account exists. An "error" reply or a Facebook error invalidates the session. Every callback
 * runs the optional onDone last, so the caller learns that the request ended whatever the outcome.
 */
package com.welvalix.piq;

import android.content.SharedPreferences;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.FacebookError;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

class FacebookSyncListener implements AsyncFacebookRunner.RequestListener {
	private final Runnable onDone;
	FacebookSyncListener(Runnable onDone) {
		this.onDone = onDone;
	}

	public void onComplete(String response, Object state) {
		//Facebook Profile
		JSONObject json = null;
		try {
			// Malformed JSON leaves json null, so nothing is stored and the method goes straight
			// to onDone.
			json = new JSONObject(response);
		} catch(JSONException e) {
			e.printStackTrace();
		}

		if(json != null) {
			if(json.has("error")) {
				//An error occurred (e.g. error validating access token)
				PictureIQActivity.invalidateFBSession();
			} else {
				//OK
				final String oldId = PictureIQActivity.getFacebookId(),
					newId;
				SharedPreferences.Editor editor = PictureIQActivity.getSharedPreferences().edit();
				editor.putString("fbMe",json.toString());
				PictureIQActivity.commitSharedPreferences(editor);
				newId = PictureIQActivity.getFacebookId();

				// Only a change from no id to an id starts the account check; a repeated or
				// changed id does nothing more. The loading indicator turned on here is turned off
				// by FacebookHasWebAccountListener.
				if(oldId == null && newId != null) {
					//Do they have an account?
					HashMap<String,String> params = new HashMap<String,String>();
					params.put("fb_uid", newId);
					
					PictureIQActivity activity = PictureIQActivity.getInstance();
					if(activity != null) {
						activity.setLoading(true);
					}
					PictureIQActivity.homeRequest("App.hasFBWebAccount", params, new FacebookHasWebAccountListener(this));
				}
			}
		}

		// Runs even when the JSON failed to parse or held an error.
		if(onDone != null) onDone.run();
	}

	@Override
	public void onIOException(IOException e, Object state) {
		if(onDone != null) onDone.run();
	}

	@Override
	public void onFileNotFoundException(FileNotFoundException e, Object state) {
		if(onDone != null) onDone.run();
	}

	@Override
	public void onMalformedURLException(MalformedURLException e, Object state) {
		if(onDone != null) onDone.run();
	}

	@Override
	public void onFacebookError(FacebookError e, Object state) {
		PictureIQActivity.invalidateFBSession();
		if(onDone != null) onDone.run();
	}
}
