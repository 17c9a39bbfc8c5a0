// Stand-in for AppLovin's interstitial: a plain placeholder dialog with the word "Ad"; a tap closes it.
package com.applovin.adview;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

public class AppLovinInterstitialAd {
	// May be called from any thread; the ad shows on the activity's UI thread.
	public static void show(final Activity activity) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				final Dialog d = new Dialog(activity);
				d.requestWindowFeature(Window.FEATURE_NO_TITLE);
				TextView ad = new TextView(activity);
				ad.setText("Ad");
				ad.setTextSize(48);
				ad.setGravity(Gravity.CENTER);
				ad.setTextColor(Color.WHITE);
				ad.setBackgroundColor(Color.rgb(0x8E, 0x24, 0xAA));
				ad.setMinHeight((int) (300 * activity.getResources().getDisplayMetrics().density));
				ad.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {d.dismiss();}
				});
				d.setContentView(ad);
				d.show();
			}
		});
	}
}
