// Stand-in for the GCM client's registrar and Google's registration server: makes a
// registration id, keeps it in the app's preferences and tells the app's GCMIntentService.
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import java.util.UUID;

public class GCMRegistrar {
	private static final String PREFS = "gcm_stub";

	public static void checkDevice(Context context) {}

	public static void checkManifest(Context context) {}

	public static String getRegistrationId(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("regId", "");
	}

	public static void register(Context context, String... senderIds) {
		String regId = TextUtils.join("-", senderIds) + ":" + UUID.randomUUID();
		context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("regId", regId).commit();
		context.startService(new Intent(GCMBaseIntentService.ACTION_REGISTRATION)
				.setClassName(context, context.getPackageName() + ".GCMIntentService")
				.putExtra("registration_id", regId));
	}
}
