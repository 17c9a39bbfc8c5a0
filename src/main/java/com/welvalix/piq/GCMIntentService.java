/*
 * Handles Google Cloud Messaging callbacks: it turns incoming messages into notifications and
 * keeps the stored registration id in step with registrations and unregistrations. Every callback
 * except onError first passes its context to PictureIQActivity.setBackupContext, before any other
 * PictureIQActivity call.
 */
package com.welvalix.piq;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gcm.GCMBaseIntentService;

public class GCMIntentService extends GCMBaseIntentService {

	@Override
	protected void onError(Context context, String error) {
		//I don't know if there's anything to do here...
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		// A message is dropped unless it has extras, a "type" and some text. The text comes from
		// "notificationText", then "title", then "content", and the first non-null one wins.
		Bundle extras = intent.getExtras();
		PictureIQActivity.setBackupContext(context);
		if(extras != null) {
			String type = extras.getString("type");
			if(type == null) return;
			
			String notificationText = extras.getString("notificationText");
			if(notificationText == null) {
				notificationText = extras.getString("title");
				if(notificationText == null) {
					notificationText = extras.getString("content");
				}
			}
			if(notificationText == null) return;
			// Class.toString() adds a "class " prefix. So type "reward" gives "class
			// com.welvalix.piq.PictureIQActivity_reward".
			String action = PictureIQActivity.class.toString()+"_"+type;
			// Both the bundle shown with the notification and the intent saved in nextIntent are
			// marked as launched by "gcm"; the intent also records the notification id.
			extras.putString("PictureIQLaunchIntent", "gcm");
			intent.putExtra("PictureIQLaunchIntent", "gcm");
			int notificationID = PictureIQActivity.quickNotification(context, notificationText, action, extras);
			intent.putExtra("notificationId", notificationID);
			PictureIQActivity.nextIntent = intent;
		}
	}

	@Override
	protected void onRegistered(Context context, String registrationId) {
		PictureIQActivity.setBackupContext(context);
		PictureIQActivity.setGCMRegistrationId(registrationId);
		PictureIQActivity.updateGCMRegistrationId();
	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {
		PictureIQActivity.setBackupContext(context);
		String existingId = PictureIQActivity.getGCMRegistrationId();
		// The stored id is cleared only when it matches the id being unregistered, but the update
		// is sent with that id either way.
		if(existingId != null && existingId.equals(registrationId)) PictureIQActivity.setGCMRegistrationId(null);
		PictureIQActivity.updateGCMRegistrationId(registrationId);
	}

	@Override
	protected String[] getSenderIds(Context context) {
		PictureIQActivity.setBackupContext(context);
		// Exactly one sender id, read from the app config.
		return new String[] { PictureIQActivity.getConfig().GCMSenderId() };
	}

}
