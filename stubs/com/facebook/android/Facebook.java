// Stand-in for the Facebook SDK's Facebook class: a session (token + expiry), sign-in and
// the feed / apprequests dialogs, answered locally from their inputs.
package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.UUID;

public class Facebook {
	public interface DialogListener {
		void onComplete(Bundle values);
		void onFacebookError(FacebookError e);
		void onError(DialogError e);
		void onCancel();
	}

	// What the last dialog was asked, for tests.
	public static String lastDialogAction;
	public static Bundle lastDialogParams;

	private String appId;
	private String accessToken = null;
	private long accessExpires = 0;

	public Facebook(String appId) {this.appId = appId;}

	public String getAppId() {return appId;}
	public String getAccessToken() {return accessToken;}
	public void setAccessToken(String token) {accessToken = token;}
	public long getAccessExpires() {return accessExpires;}
	public void setAccessExpires(long time) {accessExpires = time;}

	public boolean isSessionValid() {
		return accessToken != null && (accessExpires == 0 || System.currentTimeMillis() < accessExpires);
	}

	/**
	 * The stub signs in at once, with no login screen, and calls the listener before returning.
	 * The SDK starts a login flow, and its result arrives later through authorizeCallback.
	 */
	public void authorize(Activity activity, String[] permissions, DialogListener listener) {
		long expiresIn = 2 * 60 * 60;
		accessToken = appId + "|" + UUID.randomUUID().toString().replace("-", "");
		accessExpires = System.currentTimeMillis() + expiresIn * 1000;
		Bundle values = new Bundle();
		values.putString("access_token", accessToken);
		values.putString("expires_in", String.valueOf(expiresIn));
		listener.onComplete(values);
	}

	// Sign-in completes inside authorize, so there is no result to take here.
	public void authorizeCallback(int requestCode, int resultCode, Intent data) {}

	/**
	 * No dialog is shown here: the listener gets made-up ids at once. The SDK opens a web dialog
	 * that the user completes.
	 */
	public void dialog(Context context, String action, Bundle params, DialogListener listener) {
		lastDialogAction = action;
		lastDialogParams = new Bundle(params);
		String id = String.valueOf(System.currentTimeMillis() * 1000 + (int) (Math.random() * 1000));
		Bundle values = new Bundle();
		if ("feed".equals(action)) {
			values.putString("post_id", appId + "_" + Math.abs((params.getString("link") + params.getString("name")).hashCode()) + id);
		} else if ("apprequests".equals(action)) {
			values.putString("request", id);
			String[] to = TextUtils.split(params.getString("to", ""), ",");
			for (int i = 0; i < to.length; i++) {values.putString("to[" + i + "]", to[i]);}
		} else {
			listener.onError(new DialogError("Unknown dialog: " + action));
			return;
		}
		listener.onComplete(values);
	}
}
