// Stand-in for the GCM client's base service: hands push and registration intents to the subclass.
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {
	public static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
	public static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";

	protected GCMBaseIntentService() {super("GCMIntentService");}

	protected abstract void onMessage(Context context, Intent intent);
	protected abstract void onError(Context context, String errorId);
	protected abstract void onRegistered(Context context, String registrationId);
	protected abstract void onUnregistered(Context context, String registrationId);
	protected abstract String[] getSenderIds(Context context);

	@Override
	protected void onHandleIntent(Intent intent) {
		String action = intent.getAction();
		// Every RECEIVE intent goes to onMessage here. The GCM client instead sends
		// deleted-message notices to onDeletedMessages.
		if (ACTION_RECEIVE.equals(action)) {
			onMessage(this, intent);
		} else if (ACTION_REGISTRATION.equals(action)) {
			getSenderIds(this);
			if (intent.hasExtra("registration_id")) {
				onRegistered(this, intent.getStringExtra("registration_id"));
			} else if (intent.hasExtra("unregistered")) {
				onUnregistered(this, intent.getStringExtra("unregistered"));
			} else if (intent.hasExtra("error")) {
				onError(this, intent.getStringExtra("error"));
			}
		}
	}
}
