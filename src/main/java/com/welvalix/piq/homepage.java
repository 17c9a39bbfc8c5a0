/*
 * Shows a full-screen dialog that first shows a web cross-promotion page in a WebView and then
 * switches to an AppLovin banner once that page moves to a blank marker URL. The constructor sets
 * up the WebView and stores the size and package values. onCreate attaches the caller's ad view at
 * the bottom of the "home" layout and installs the WebViewClient that does the switch. loadAdds
 * builds the request URL, shows the WebView with the ad hidden, and starts the load. The client's
 * callbacks then hide the WebView and show the ad when the blank marker URL is reached.
 */
package com.welvalix.piq;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.applovin.adview.AppLovinAdView;

import java.util.ArrayList;

import org.json.JSONObject;

public class homepage extends Dialog {

	/**
	 * Blank marker URLs: a production URL must match the production marker exactly, while a test
	 * URL only needs to end with the test marker.
	 */
	public static String blankaddsprod = "http://ads.example/games/xpromo.php?blank";
	public static String blankaddstest = "http://ads-test.example/games/xpromo.php?blank";
	/**
	 * Both page URLs end in "lang=", so loadAdds appends the language value directly, followed by
	 * the height and width parameters.
	 */
	public static String addsurl = "http://ads.example/games/xpromo.php?store=Android&game=piq&lang=";
	public static String addsurltest = "http://ads-test.example/games/xpromo_test.php?store=Android&game=piq&lang=";

	protected Context parentContext;
	protected ArrayList<JSONObject> friends = null;

	protected String pack;

	protected int H;
	protected int W;
	/**
	 * Set by loadAdds to the last URL it loaded; the WebViewClient callbacks only log it.
	 */
	public String finalurl;
	protected AppLovinAdView adView;
	protected final WebView addsviewer;
	
	@SuppressLint("SetJavaScriptEnabled")
	public homepage(Context context, AppLovinAdView anAdView, int height, int width, String packString) {
		super(context, R.style.Theme_PictureIQ_FullScreenDialog);
		// Must run before setContentView, because Android rejects window features requested after
		// content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setCancelable(true);
		setContentView(R.layout.homepage);
		parentContext = context;
		adView = anAdView;
		// Assigned once here, after setContentView, so findViewById can resolve the WebView from
		// the homepage layout.
		addsviewer = (WebView)findViewById(R.id.addsviewer);

		WebSettings settings = addsviewer.getSettings();
		settings.setJavaScriptEnabled(true);
		addsviewer.setVerticalScrollBarEnabled(false);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) addsviewer.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		
		H = height;
		W = width;
		pack = packString;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final ViewGroup home = (ViewGroup) findViewById(R.id.home);

		//Serve Applovin ad
		adView.setAutoDestroy(false);
		adView.loadNextAd();
		//Add AppLovin add to the view
		home.addView(adView);
		// The cast assumes the "home" container is a RelativeLayout, so addView gave the ad view
		// RelativeLayout params that can take ALIGN_PARENT_BOTTOM.
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) adView.getLayoutParams();
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		adView.setLayoutParams(params);

		final View back = findViewById(R.id.startplaying);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		// Dims the button to 0.2 alpha on press and restores it on release. It returns false so
		// the click listener still fires and dismisses the dialog. If View has no setAlpha(float),
		// it returns early and nothing is dimmed.
		back.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				try {
					View.class.getMethod("setAlpha", new Class[] { float.class });
				} catch (NoSuchMethodException nsme) {
					nsme.printStackTrace();
					return false;
				}

				if (event.getAction()==MotionEvent.ACTION_DOWN) {
					back.setAlpha(0.2f);
				}
				if (event.getAction()==MotionEvent.ACTION_UP) {
					back.setAlpha(1.0f);
				}
				return false;
			}
		});

		//Shows the AppLovin ad once the web view reaches the blank page; other links open in the browser
		addsviewer.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Log.d("so url", url);
				Log.d("so final url", finalurl);
				// Returning false lets the WebView load the blank page itself. Any other link
				// opens through an ACTION_VIEW intent, and returning true stops the WebView from
				// following it.
				if (url.equals(blankaddsprod) || url.endsWith(blankaddstest)) {
					Log.d("shouldOverride: ", "Set applovin visible");
					addsviewer.setVisibility(View.INVISIBLE);
					adView.setVisibility(View.VISIBLE);
					return false;
				}
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				parentContext.startActivity(browserIntent);
				return true;
			}

			@Override
			public void onLoadResource(WebView view, String url) {
				Log.d("ol url", url);
				Log.d("ol final url", finalurl);
				if (url.equals(blankaddsprod) || url.endsWith(blankaddstest)) {
					adView.setVisibility(View.VISIBLE);
					addsviewer.setVisibility(View.INVISIBLE);
				}
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				Log.d("op url", url);
				Log.d("op final url", finalurl);
				if (url.equals(blankaddsprod) || url.endsWith(blankaddstest)) {
					addsviewer.setVisibility(View.INVISIBLE);
					adView.setVisibility(View.VISIBLE);
				}
			}
		});
	}

	public String getURL(){
		// The test package name selects the test page URL; every other package gets the production
		// one.
		if(pack.equals("com.welvalix.piqtest")){
			return addsurltest;
		} else {
			return addsurl;
		}
	}

	/**
	 * If getLanguage returned "en" with H=800 and W=480, the URL would be addsurl +
	 * "en&height=800&width=480". The ad is hidden here and is shown again only by the client
	 * callbacks.
	 */
	public void loadAdds() {
		String lang = PictureIQActivity.getLanguage();
		String h = "&height=" + String.valueOf(H);
		String w = "&width=" + String.valueOf(W);
		String url = getURL() + lang + h + w;
		adView.setVisibility(View.INVISIBLE);
		addsviewer.setVisibility(View.VISIBLE);
		finalurl = url;
		addsviewer.loadUrl(url);
		Log.d("Addurl", url);
	}

	public void setWebView(int w, int h) {
	}

	public void sendWebViewToBack() {
		// The play button is raised first and the logo second, so the logo ends up on top of the
		// stack. All four views are invalidated both before and after the logo is raised.
		findViewById(R.id.startplaying).bringToFront();

		findViewById(R.id.home).invalidate();
		findViewById(R.id.startplaying).invalidate();
		findViewById(R.id.homepagelogo).invalidate();
		findViewById(R.id.addsviewer).invalidate();

		findViewById(R.id.homepagelogo).bringToFront();


		findViewById(R.id.home).invalidate();
		findViewById(R.id.startplaying).invalidate();
		findViewById(R.id.homepagelogo).invalidate();
		findViewById(R.id.addsviewer).invalidate();
	}

}
