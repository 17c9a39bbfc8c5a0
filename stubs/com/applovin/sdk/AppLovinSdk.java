// Stand-in for the AppLovin SDK entry point: one shared instance, nothing to set up.
package com.applovin.sdk;

import android.content.Context;

public class AppLovinSdk {
	private static AppLovinSdk instance;

	public static void initializeSdk(Context context) {getInstance(context);}

	public static synchronized AppLovinSdk getInstance(Context context) {
		if (instance == null) {instance = new AppLovinSdk();}
		return instance;
	}
}
