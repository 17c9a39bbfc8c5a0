// Stand-in for AppLovin's banner view: a plain placeholder banner (solid colour, the word "Ad").
// It sets no LayoutParams of its own; the parent it is added to gives them.
package com.applovin.adview;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

import com.applovin.sdk.AppLovinAdSize;
import com.applovin.sdk.AppLovinSdk;

public class AppLovinAdView extends TextView {
	private AppLovinAdSize size;

	public AppLovinAdView(AppLovinSdk sdk, AppLovinAdSize size, Activity activity) {
		super(activity);
		this.size = size;
	}

	public void setAutoDestroy(boolean autoDestroy) {}

	public void loadNextAd() {
		setText("Ad");
		setGravity(Gravity.CENTER);
		setTextColor(Color.WHITE);
		setBackgroundColor(Color.rgb(0x1E, 0x5A, 0x9C));
		setHeight((int) (size.heightDp * getResources().getDisplayMetrics().density));
	}
}
