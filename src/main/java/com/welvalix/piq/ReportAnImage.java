/*
 * A full-screen dialog that shows a web page for reporting the current level's image. The
 * constructor sets up the WebView with JavaScript enabled, and onCreate loads the page with the
 * level and server user id and wires the back button. The back button dismisses the dialog and
 * dims while pressed on platforms whose View has setAlpha.
 */
package com.welvalix.piq;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;

public class ReportAnImage extends Dialog{

	protected final WebView webview;
	private Context parentContext;
	private int level;
	
	// load the report an image site (server/ report site)
	private static String URL = "http://games.example/logoiq_test/reportimage.php?qid";

	/**
	 * requestWindowFeature must come before setContentView, and setContentView before
	 * findViewById, or the window setup fails and the WebView is not found.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	public ReportAnImage(Context context, int alevel) {
		super(context, R.style.Theme_PictureIQ_FullScreenDialog);
		this.level = alevel;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setCancelable(true);
		setContentView(R.layout.report_an_image);
		this.parentContext = context;
		webview = (WebView) findViewById(R.id.webview);

		WebSettings settings = webview.getSettings();
		settings.setJavaScriptEnabled(true); // allow javascript
		webview.setVerticalScrollBarEnabled(false);
		
		// Render the webview with a software layer where layer types are available
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) { 
			webview.setLayerType(View.LAYER_TYPE_SOFTWARE, null); 
		}
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// URL ends with "?qid", so this "=" completes the first parameter: level 12 gives
		// "...?qid=12&user_id=" followed by the server user id.
		String redirectURL = URL + "="+this.level+ "&user_id="+PictureIQActivity.getServerUserId();
		webview.loadUrl(redirectURL);
		Log.d("report an image", redirectURL);

		final ViewGroup centre = (ViewGroup) findViewById(R.id.reportanimage);
		final View back = findViewById(R.id.backfromreportanimage);
		back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ReportAnImage.this.dismiss();
			}
		});
		back.setOnTouchListener(new View.OnTouchListener(){
			public boolean onTouch(View v, MotionEvent event) {
				// setAlpha exists only on platforms from API level 11 up; on older ones the
				// listener gives up at once and skips the dimming.
				try {
					View.class.getMethod("setAlpha", float.class);
				} catch(NoSuchMethodException e) {
					e.printStackTrace();
					return false;
				}
				if(event.getAction() == MotionEvent.ACTION_DOWN) {
					back.setAlpha(0.2f);
				}
				if(event.getAction() == MotionEvent.ACTION_UP) {
					back.setAlpha(1.0f);
				}
				// Returning false leaves the touch to the view's own handling, so the click
				// listener still dismisses the dialog.
				return false;
			}
		});
	}
}
