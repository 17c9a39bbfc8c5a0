/*
 * The main screen of a picture word-guessing game: up to four images, a row of answer blanks and a
 * grid of letter tiles, with each move sent to a home server. Server calls pass through two static
 * FIFO queues. homeRequest stores an action as a HomeRequest, _homeRequest adds signed device and
 * user fields and turns it into a ServerRequest, and serverRequest posts it as a multipart form;
 * each queue runs one request at a time. Static fields, a private SharedPreferences file (ids,
 * coins, level, points, Facebook token and cached profile and friends) and a Config parsed from a
 * stored JSON file hold the shared state. The activity also binds the Play in-app billing service
 * for coin purchases, drives Facebook login, feed and request dialogs, shows AppLovin ads and
 * registers for GCM push; onResume reloads config and user info and then picks one prompt or the
 * home page.
 */
package com.welvalix.piq;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.android.vending.billing.IInAppBillingService;
import com.applovin.adview.AppLovinAdView;
import com.applovin.adview.AppLovinInterstitialAd;
import com.applovin.sdk.AppLovinAdSize;
import com.applovin.sdk.AppLovinSdk;
import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.AsyncFacebookRunner.RequestListener;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.Facebook.DialogListener;
import com.facebook.android.FacebookError;
import com.google.android.gcm.GCMRegistrar;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PictureIQActivity extends SherlockFragmentActivity implements ServiceConnection {
	/**
	 * Question image views from setPictures; position i shows the server image stored under key
	 * String.valueOf(i + 1), so index 0 reads key "1".
	 */
	protected ArrayList<ImageLoaderView> pictures;
	/**
	 * Ten answer slots in answer order; setQuestion shows only the first numLetters of them and
	 * hides the rest.
	 */
	protected ArrayList<TextView> blanks;
	/**
	 * Twelve letter choices; tile i shows possibleLetters[i], and clickBlank uses that same index
	 * to restore a tile's text.
	 */
	protected ArrayList<TextView> tiles;
	/**
	 * Null while the splash is shown; every tile, blank and bomb handler checks it before acting.
	 */
	protected Question activeQuestion = null;
	/**
	 * Maps a blank position to the index of the tile placed there. Its size is the number of
	 * filled positions, and addTile sends the answer for checking when it reaches numLetters.
	 */
	protected HashMap<Integer, Integer> selectedTiles = new HashMap<Integer, Integer>();
	/**
	 * The most recent hint animation, kept so recolorAllTiles and endTileAnimate can stop it and
	 * play the reverse animation.
	 */
	protected AnimatorSet tileSet;
	/**
	 * The delayed pulse on the bomb button, ended by onResume and by setQuestion before a new one
	 * starts.
	 */
	protected AnimatorSet tileBombSet;
	protected AppLovinAdView adView;
	protected IInAppBillingService mService;
	protected homepage homepageView;
	/**
	 * Counts answered questions since the last interstitial ad; setQuestionSuccess compares it
	 * with the question's frequency and resets it to 0 when an ad is shown.
	 */
	protected int lastinterstitial = 0;
	protected String friendInviterTag = "friendInviterTag";
	/**
	 * Kept so importFacebook does not open a second inviter while one is still showing.
	 */
	protected FacebookInviterDialog friendInviter = null;
	/**
	 * Alerts opened through showAlert that are still on screen; each dismiss listener removes its
	 * own entry, and onResume opens prompts only when the list is empty.
	 */
	protected ArrayList<Dialog> showingDialogs = new ArrayList<Dialog>();

	public static Pattern emailPattern = null;
	/**
	 * Low-level HTTP posts waiting to run; checkRequestQueue takes them from the front one at a
	 * time.
	 */
	private static ArrayList<ServerRequest> requestQueue = new ArrayList<ServerRequest>();
	/**
	 * The post in flight, or null when that queue is idle; checkRequestQueue starts nothing while
	 * it is set.
	 */
	private static ServerRequest activeRequest = null;
	/**
	 * Server actions waiting to be sent; each one becomes a ServerRequest only when it reaches the
	 * front.
	 */
	private static ArrayList<HomeRequest> homeRequestQueue = new ArrayList<HomeRequest>();
	/**
	 * The server action in flight, cleared by the wrapper listener in checkHomeRequestQueue once
	 * the caller's listener returns.
	 */
	private static HomeRequest activeHomeRequest = null;
	public static final String INTENT_LAUNCH_TYPE = "PictureIQLaunchIntent";
	public static final String INTENT_LAUNCH_NOTIFICATION = "notification";
	public static final String INTENT_LAUNCH_DIALOG = "dialog";
	public static final String INTENT_LAUNCH_GCM = "gcm";
	public static final String PREFS_USER_ID = "user_id";
	public static final String PREFS_ACCOUNT_ID = "account_id";
	public static final String PREFS_POINTS = "points";
	public static final String PREFS_COINS = "coins";
	public static final String PREFS_LEVEL = "level";
	public static final String PREFS_USES_POINTS = "uses_points";
	public static final String PREFS_FB_STEP_COMPLETED = "fbStepCompleted";
	public static final String PREFS_FB_APP_ID = "fbAppId";
	public static final String PREFS_FB_ACCESS_TOKEN = "fbAccessToken";
	public static final String PREFS_FB_ACCESS_EXPIRES = "fbAccessExpires";
	public static final String PREFS_FB_SESSION_INVALID = "fbSessionInvalid";
	public static final String PREFS_FB_ME = "fbMe";
	public static final String PREFS_FB_FRIENDS = "fbFriends";
	public static final String PREFS_FB_FRIENDS_PLAYING = "fbFriendsPlaying";
	public static final String PREFS_IS_FBVIEWEROPEN = "isFBViewerOpen";
	public static final String PREFS_LAST_RATE_PROMPT = "lastRatePrompt";
	public static final String PREFS_LAST_FB_INVITER = "lastFBInviter";
	public static final String PREFS_RATED = "rated";
	/**
	 * One day in milliseconds: 24 * 60 * 60 * 1000 = 86,400,000, the least gap between two rating
	 * prompts.
	 */
	public static final long PROMPT_RATING_INTERVAL = 24 * 60 * 60 * 1000;
	public static final String FILE_GCM_ID = "gcmRegId";
	public static final String FILE_CONFIG = "config";
	public static final String ACCOUNT_TYPE_GOOGLE = "com.google";
	public static final String ACCOUNT_TYPE_FACEBOOK = "com.facebook.auth.login";
	public static final int TEST_BUTTON_TAG = 1001;
	public static final int ZOOM_TAG = 1002;
	public static final boolean DEBUG = false;
	public static final String EMAIL_REGEX = "^([^\\@]+)\\@([^\\.]+\\.[^\\.].*)$";
	public static Intent nextIntent = null;
	/**
	 * Launch source from a notification extra or a data URI; addServerParams sends it as
	 * last_source until getUserInfo gets a reply and clears it.
	 */
	public static String lastSource = null;
	/**
	 * Used by getContext when no activity instance is alive, so the static preference, file and
	 * config helpers still find a Context.
	 */
	protected static Context backupContext = null;
	protected static SharedPreferences prefs = null;
	/**
	 * Set first thing in onCreate; static callbacks use it to reach views, and they skip UI work
	 * when it is null.
	 */
	protected static PictureIQActivity _instance = null;
	/**
	 * Loaded on demand by getConfig from the stored config file and replaced by setConfig when the
	 * server sends new values.
	 */
	protected static Config config = null;
	private static String GCMRegId = null;
	protected static String ownerEmail = null;
	protected static String ownerEmailType = null;
	/**
	 * True while a Facebook authorize flow is running. onActivityResult then forwards the next
	 * result to that Facebook object, and onResume opens no prompts meanwhile.
	 */
	private static boolean runFacebookAuthorize = false;
	/**
	 * App id of the Facebook object that began the running authorize flow, so onActivityResult
	 * forwards the result to the same instance.
	 */
	private static String runFacebookAuthorizeAppId = null;
	/**
	 * One Facebook object per app id, built on demand by getFacebook.
	 */
	private static HashMap<String, Facebook> mFacebooks;
	/**
	 * The async runner made for each Facebook object at the same time as the object, looked up by
	 * getFacebookRunner.
	 */
	private static HashMap<Facebook, AsyncFacebookRunner> mAsyncRunners;
	
	/**
	 * Only OK and ITEM_ALREADY_OWNED change the flow below; every other billing code leaves the
	 * purchase or SKU list unhandled.
	 */
	public static final int BILLING_RESPONSE_RESULT_OK = 0;                   // Success(No Error) 
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;        // User pressed back or canceled a dialog 
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;  // Billing API version is not supported for the type requested 
    public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;     // Requested product is not available for purchase 
    public static final int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5;      // Invalid arguments provided to the API 
    public static final int BILLING_RESPONSE_RESULT_ERROR = 6;                // Fatal error during the API action 
    public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;   // Failure to purchase since item is already owned 
    public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;       // Failure to consume since item is not owned 
    
    
    @Override
    public void onServiceDisconnected(ComponentName name) {
        // With mService null, clickAddCoins skips the SKU query and shows its error alert, and
        // onDestroy skips unbinding.
        mService = null;
    }

    @Override
    public void onServiceConnected(ComponentName name, 
       IBinder service) {
        // The bind in onCreate completes later, so mService stays null until this callback runs
        // and billing calls made before then find no service.
        mService = IInAppBillingService.Stub.asInterface(service);
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Set before anything else so the static helpers called during setup (getConfig,
		// preferences, translate) have a Context.
		_instance = this;
		super.onCreate(savedInstanceState);
        // Window features must be requested before the content view is set, so this call has to
        // stay above setContentForView.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// setContentForView and setPictures are override points; both must run before the
		// findViewById calls and the picture loop below, or the lookups fail.
		setContentForView();

		// Annexing AppLovin stuff
		AppLovinSdk.initializeSdk(this);
		AppLovinSdk sdk = AppLovinSdk.getInstance(this.getContext());

		// Banner ad used by the home page
		adView = new AppLovinAdView(sdk, AppLovinAdSize.BANNER, this);

		Display display = getWindowManager().getDefaultDisplay();
		int width = display.getWidth();
		int height = display.getHeight();
		// The home page gets the raw display size and the package name, which getHomeUrl and
		// getLanguage also use to pick the server and language.
		homepageView = new homepage(this,adView, height, width, this.getCurrentPackageName());
		homepageView.show();

		// Default setting of buttons
		setOtherButtons();
		//Load images 
		setPictures();

		// List order defines answer positions: blank1 is position 0, which selectedTiles keys and
		// revealedLetters index use.
		blanks = new ArrayList<TextView>(Arrays.asList(
			(TextView) findViewById(R.id.blank1), (TextView) findViewById(R.id.blank2),
			(TextView) findViewById(R.id.blank3), (TextView) findViewById(R.id.blank4),
			(TextView) findViewById(R.id.blank5), (TextView) findViewById(R.id.blank6),
			(TextView) findViewById(R.id.blank7), (TextView) findViewById(R.id.blank8),
			(TextView) findViewById(R.id.blank9), (TextView) findViewById(R.id.blank10)
		));
		// List order defines tile indexes: tile1 is index 0 and shows possibleLetters[0].
		tiles = new ArrayList<TextView>(Arrays.asList(
			(TextView) findViewById(R.id.tile1), (TextView) findViewById(R.id.tile2),
			(TextView) findViewById(R.id.tile3), (TextView) findViewById(R.id.tile4),
			(TextView) findViewById(R.id.tile5), (TextView) findViewById(R.id.tile6),
			(TextView) findViewById(R.id.tile7), (TextView) findViewById(R.id.tile8),
			(TextView) findViewById(R.id.tile9), (TextView) findViewById(R.id.tile10),
			(TextView) findViewById(R.id.tile11), (TextView) findViewById(R.id.tile12)
		));

		final View leaders = findViewById(R.id.leaders);
		View addcoins = findViewById(R.id.add_coins);
		View tileBomb = findViewById(R.id.tilebomb);
		View tileFB = findViewById(R.id.tilefb);
		View info = findViewById(R.id.infobutton);
		final View back = findViewById(R.id.backtohomescreen);

		back.setOnClickListener(new OnClickListener() { 
			public void onClick(View v) {
				showHomePage();
			}
		});
		
		// The touch listener dims the button while pressed. The reflective lookup of setAlpha
		// returns early on platforms that lack it, and returning false leaves the event to the
		// click listener; the same pattern repeats for the other buttons below.
		back.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				try { View.class.getMethod("setAlpha", float.class); }
				catch (NoSuchMethodException exception) { exception.printStackTrace(); return false; }
				if(event.getAction() == MotionEvent.ACTION_DOWN){
					back.setAlpha(0.2f);
				}
				if(event.getAction() == MotionEvent.ACTION_UP){
					back.setAlpha(1.0f);
				}
				return false;
			}
		});

		int i;
		// Each picture is sized to fit the screen, and any frame animation set as its background,
		// such as a loading placeholder, is started.
		for (i=0; i < pictures.size(); i++) {
			ImageLoaderView image = pictures.get(i);
			setImageSizes(image);

			if (image.getBackground() instanceof AnimationDrawable) {
				AnimationDrawable drawable = (AnimationDrawable) image.getBackground();
				drawable.start();
			}
		}
		
		for (i=0; i < tiles.size(); i++) {
			TextView tile = tiles.get(i);
			// The click handler finds its position with indexOf on the clicked view rather than
			// capturing the loop variable; -1 only happens for a view that is not in the list.
			tile.setOnClickListener(new OnClickListener() { 
		        public void onClick(View v) {
		        	int index = tiles.indexOf(v);
		        	if (index != -1) {clickTile(index);}
		        }
			});
		}
		
		for (i=0; i < blanks.size(); i++) {
			TextView tile = blanks.get(i);
			tile.setOnClickListener(new OnClickListener() { 
		        public void onClick(View v) {
		        	int index = blanks.indexOf(v);
		        	if (index != -1) {clickBlank(index);}
		        }
			});
		}

		// Coins and level stored from the last session are shown at once; setQuestion(null) shows
		// the splash until getUserInfo delivers a question.
		setCoins(getCoins());
		setLevel(getLevel());
		setQuestion(null);

		leaders.setOnClickListener(new OnClickListener() { 
	        public void onClick(View v) {
	            onClickLeaders();
	        }
		});
		
		leaders.setOnTouchListener(new OnTouchListener() {
		    @Override
		    public boolean onTouch(View v, MotionEvent event) {
		        try { View.class.getMethod("setAlpha", float.class); }
		        catch (NoSuchMethodException exception) { exception.printStackTrace(); return false; }

		        if(event.getAction() == MotionEvent.ACTION_DOWN){
		            leaders.setAlpha(0.2f);
		        }

		        if(event.getAction() == MotionEvent.ACTION_UP){
		        	leaders.setAlpha(1.0f);
		        }
		        return false;
		    }
		});	
		
	
		info.setOnClickListener(new OnClickListener() { 
	        public void onClick(View v) {
	            // The info button first asks for confirmation; only the positive button goes on to
	            // onInfoButton and the mail app.
	            showAlert(translate(R.string.report_a_problem), null, true, new Runnable() {
					@Override
					public void run() {
						onInfoButton();
					}
	            }, null, translate(R.string.report_a_problem), translate(R.string.dismiss), true);
	        }
		});
		
		info.setOnTouchListener(new OnTouchListener() {
		    @Override
		    public boolean onTouch(View v, MotionEvent event) {
		        try { View.class.getMethod("setAlpha", float.class); }
		        catch (NoSuchMethodException exception) { exception.printStackTrace(); return false; }

		        if (event.getAction() == MotionEvent.ACTION_DOWN){
		        	info.setAlpha(0.2f);
		        }

		        if (event.getAction() == MotionEvent.ACTION_UP){
		        	info.setAlpha(1.0f);
		          
		        }
		        return false;
		    }
		});
		
		findViewById(R.id.add_coins).setOnClickListener(new OnClickListener() { 
	        public void onClick(View v) {
	            clickAddCoins();
	        }
		});
		
		findViewById(R.id.add_coins).setOnTouchListener(new OnTouchListener() {
		    @Override
		    public boolean onTouch(View v, MotionEvent event) {
		        try { View.class.getMethod("setAlpha", float.class); }
		        catch (NoSuchMethodException exception) { exception.printStackTrace(); return false; }

		        if(event.getAction() == MotionEvent.ACTION_DOWN){
		        	addcoins.setAlpha(0.2f);
		        }

		        if(event.getAction() == MotionEvent.ACTION_UP){
		        	addcoins.setAlpha(1.0f);
		          
		        }
		        return false;
		    }
		});

	    setTileBombAction(tileBomb);
	    
		findViewById(R.id.tilefb).setOnClickListener(new OnClickListener() { 
	        public void onClick(View v) {
	            clickFB(activeQuestion);
	        }
		});
		findViewById(R.id.tilefb).setOnTouchListener(new OnTouchListener() {
		    @Override
		    public boolean onTouch(View v, MotionEvent event) {
		        try { View.class.getMethod("setAlpha", float.class); }
		        catch (NoSuchMethodException exception) { exception.printStackTrace(); return false; }

		        if(event.getAction() == MotionEvent.ACTION_DOWN){
		        	tileFB.setAlpha(0.2f);
		        }

		        if(event.getAction() == MotionEvent.ACTION_UP){
		        	tileFB.setAlpha(1.0f);
		          
		        }
		        return false;
		    }
		});
		
		
		
		// GCMSenderId falls back to a built-in value when the config has none, so registration is
		// attempted either way.
		String senderID = getConfig().GCMSenderId();
		if (senderID != null) {
			try {
				// checkDevice throws UnsupportedOperationException on devices without GCM; the
				// exception is logged and the code goes on to read the stored registration id.
				GCMRegistrar.checkDevice(this);
				GCMRegistrar.checkManifest(this);
			} catch (UnsupportedOperationException ex) {
				ex.printStackTrace();
				// Device doesn't support GCM
			}
			String registrationID = GCMRegistrar.getRegistrationId(this);

			// An empty or null id means the device is not registered yet and registration is
			// started; an existing id is stored through setGCMRegistrationId so addServerParams
			// can send it as push_key.
			if (registrationID == null || registrationID.equals("")) {
				GCMRegistrar.register(this, senderID);
			} else {
				this.setGCMRegistrationId(registrationID);
			}
		}
		
		
		// The intent names the Play Store package explicitly; onServiceConnected fills mService
		// when the bind completes.
		bindService(new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                this, Context.BIND_AUTO_CREATE);
		
		
		Intent intent = this.getIntent();
		// The launch intent goes through the same handling that onNewIntent uses for later
		// intents.
		if (intent != null) {processIntent(intent);}
	}
	
	/**
	 * Empty hook that onCreate calls once the home page is shown; a subclass can override it to
	 * wire extra buttons.
	 */
	public void setOtherButtons() {
		
	}
	
	/**
	 * Override point for the layout; the layout must hold every id that onCreate looks up, or the
	 * casts and listener calls fail.
	 */
	public void setContentForView() {
		setContentView(R.layout.main);
	}

	/**
	 * Must run before the sizing loop in onCreate, which reads pictures.size(); the list holds
	 * four views, and hidePicturesNotUsed relies on that count.
	 */
	public void setPictures() {

		pictures = new ArrayList<ImageLoaderView>(Arrays.asList(
			(ImageLoaderView) findViewById(R.id.picture1), (ImageLoaderView) findViewById(R.id.picture2),
			(ImageLoaderView) findViewById(R.id.picture3), (ImageLoaderView) findViewById(R.id.picture4)
		));
	}
	
	/**
	 * The bomb button opens the combined remove/reveal dialog and gets the same press-dimming
	 * touch handler as the other buttons.
	 */
	public void setTileBombAction(final View tileBomb) {
		tileBomb.setOnClickListener(new OnClickListener() { 
	        public void onClick(View v) {
	           clickBombWithRevealLetter();
	        }
		});

		tileBomb.setOnTouchListener(new OnTouchListener() {
		    @Override
		    public boolean onTouch(View v, MotionEvent event) {
		        try { View.class.getMethod("setAlpha", float.class); }
		        catch (NoSuchMethodException exception) { exception.printStackTrace(); return false; }

		        if(event.getAction() == MotionEvent.ACTION_DOWN){
		        	tileBomb.setAlpha(0.2f);
		        }

		        if(event.getAction() == MotionEvent.ACTION_UP){
		        	tileBomb.setAlpha(1.0f);
		          
		        }
		        return false;
		    }
		});
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// mService is set only after onServiceConnected, so unbinding waits on that callback
		// having run.
		if (mService != null) {
			unbindService(this);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		 super.onNewIntent(intent);
		 // Intents delivered to the running activity set lastSource or show a push dialog the same
		 // way the launch intent does.
		 processIntent(intent);
	}
	
	protected void processIntent(Intent intent) {
		try {
			if (intent != null) {
				Bundle extras = intent.getExtras();
				if (extras != null && extras.containsKey(PictureIQActivity.INTENT_LAUNCH_TYPE)) {
					String launchType = extras.getString(PictureIQActivity.INTENT_LAUNCH_TYPE);
					if (launchType != null) {
						lastSource = launchType;
						if (launchType.equals(INTENT_LAUNCH_GCM)) {
							handleDialog(extras);
						}
						// Returning here means a launch-type extra takes priority and the data URI
						// is not read.
						return;
					}
				}
				Uri target = intent.getData();
				if (target != null) {
					String[] items = target.toString().split("[?]");
					if (items.length > 1) {
						lastSource = items[1];
					}
				}
			}
		} catch (Exception e) {}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Every resume shows the splash again; setQuestion brings the question back when
		// getUserInfo answers.
		findViewById(R.id.question).setVisibility(View.GONE);
		findViewById(R.id.splash).setVisibility(View.VISIBLE);
		findViewById(R.id.loading).setVisibility(View.GONE);
		// Config and user info go through the home queue in that order, so the config request
		// reaches the server first; the two Facebook refreshes use the Facebook runner and only
		// run with a valid session.
		getAppConfig();
		getUserInfo();
		updateFBFriends();
		updateFBMe();

		findViewById(R.id.loading).setVisibility(View.GONE);
		// Clears any red hint tile and the pending bomb pulse left from before the pause.
		recolorAllTiles();
		View tileBomb = findViewById(R.id.tilebomb);
		endTileAnimate(tileBomb, tileBombSet);
		getIntent();
		getIntent().getData();
		
		// Check to see if the user has been prompted to rate the app
		if (!hasPreference(PREFS_LAST_RATE_PROMPT)) {
			SharedPreferences.Editor editor = getSharedPreferences().edit();
			editor.putLong(PREFS_LAST_RATE_PROMPT, new Date().getTime());
			commitSharedPreferences(editor);
		}

		// Only one branch runs, in priority order. Facebook onboarding runs until that step is
		// done; next the friend inviter, when requests are enabled and more than the configured
		// interval has passed since the last inviter (3600 s in config is 3,600,000 ms here) with
		// a valid session; then the rating prompt after a day without a rating; otherwise the home
		// page. The first three need no open alert and no running Facebook authorize flow.
		if (!isFBViewerOpen() && showingDialogs.size() == 0 && !runFacebookAuthorize && !isFacebookStepCompleted()) {
			showAlert(translate(R.string.welcome_to_app), translate(R.string.begin_by_facebook), true, new Runnable () {
				@Override
				public void run() {
					importFacebook();
				}
            }, new Runnable() {
				@Override
				public void run() {
					showFacebookSkipBlocker();
				}
            }, translate(R.string.ok), translate(R.string.cancel), false);
		} else if (!isFBViewerOpen() && showingDialogs.size() == 0 && !runFacebookAuthorize && getConfig().areRequestsEnabled() && getConfig().getRequestsRepeatInterval() > 0 && 
			new Date().getTime() - getPreferenceLong(PREFS_LAST_FB_INVITER, 0) > getConfig().getRequestsRepeatInterval() && hasFBSession()) {
				(friendInviter = new FacebookInviterDialog(this)).show();
		} else if (showingDialogs.size() == 0 && !runFacebookAuthorize && !getPreferenceBoolean(PREFS_RATED, false) && 
			new Date().getTime() - getPreferenceLong(PREFS_LAST_RATE_PROMPT, 0) > PROMPT_RATING_INTERVAL) {
			showRatingPrompt();
		} else {
			showHomePage();
		}
		isFacebookStepCompleted();
	}
	
	public void showHomePage() {
		// The home page is shown only if hidden, and its ads reload in both cases.
		if (homepageView.isShowing()) {
			homepageView.loadAdds();
		}
		else{
			homepageView.show();
			homepageView.loadAdds();
		}
	}
	
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
       
        // The flag is cleared before forwarding so a Facebook result is handed on only once;
        // exceptions from the callback are swallowed so the billing check below still runs.
        if (runFacebookAuthorize) {
        	runFacebookAuthorize = false;
        	try {
        		getFacebook(runFacebookAuthorizeAppId).authorizeCallback(requestCode, resultCode, data);
        	} catch (Exception e) {}
        }
        
        // The billing check needs result data; a null result has nothing more to read.
        if (data == null) {return;}
        
        // A purchase result carries RESPONSE_CODE and INAPP_PURCHASE_DATA. Only OK is handled: the
        // JSON is parsed for productId, and the raw data and signature go to the server through
        // verifyPurchase. Cancelled or failed purchases are ignored.
        if (data.hasExtra("RESPONSE_CODE") && data.hasExtra("INAPP_PURCHASE_DATA")) {
        	int response = data.getIntExtra("RESPONSE_CODE", -1);
	        if (response == BILLING_RESPONSE_RESULT_OK) {
		        String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
		        String purchaseSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
		        if (purchaseData != null) {
		        	JSONObject purchase = null;
					try {
						purchase = new JSONObject(purchaseData);
					} catch (JSONException e) {e.printStackTrace();}
					if (purchase != null) {String productId = purchase.optString("productId", null);
						verifyPurchase(productId, purchaseData, purchaseSignature);
					}
		        }
	        }
        }
    }

	/**
	 * The image side starts at 3/8 of the screen width and is capped so four sides fit in the
	 * height left above the tiles and blanks. Example: width 480 gives 180; with height 800, tile
	 * height 60, blank height 50 and each padding 5, the room is 800-10-120-10-50-10 = 600, and
	 * since 4*180 = 720 > 600 the side becomes 150.
	 */
	public void setImageSizes(ImageLoaderView image) {
		Display display = getWindowManager().getDefaultDisplay();
		int width = display.getWidth();
		int height = display.getHeight();
		int dimension = (width * 3) / 8;

		RelativeLayout tiles = (RelativeLayout) findViewById(R.id.tiles);
		LinearLayout blanks = (LinearLayout) findViewById(R.id.blanks);
		
		View tile = findViewById(R.id.tile1);
		View blank = findViewById(R.id.blank1);

		// tile1 and blank1 must have fixed heights in the layout, because their
		// LayoutParams.height values go straight into this sum.
		int topOfBlanks = height - 10 - (tile.getLayoutParams().height * 2) - tiles.getPaddingTop() - tiles.getPaddingBottom() - blank.getLayoutParams().height - blanks.getPaddingBottom() - blanks.getPaddingTop();
		if ((dimension * 4) > topOfBlanks) {
			dimension = topOfBlanks / 4;
		}

		image.setImageSizeSquare(dimension);
	}
	
	/**
	 * A second chance after the welcome prompt is refused: Connect restarts login, while Skip
	 * marks the Facebook step done so onResume stops asking.
	 */
	public void showFacebookSkipBlocker() {
		PictureIQActivity.this.showAlert(translate(R.string.are_you_sure), translate(R.string.why_complete_facebook), true, new Runnable() {
			@Override
			public void run() {
				importFacebook();
			}
		}, new Runnable() {
			@Override
			public void run() {
				setFacebookStepCompleted(true);
			}
		}, translate(R.string.connect), translate(R.string.skip), false);
	}
	
    /**
     * After a login the step is marked done and the friend inviter opens when requests are enabled
     * and none is showing. Cancel leads back to showFacebookSkipBlocker, so this loop ends only
     * with a login or Skip. Errors do nothing, which leaves the step open for the next onResume.
     */
    public void importFacebook() {
		requireFBLogin(new DialogListener() {
			@Override
			public void onFacebookError(FacebookError e) {}
			@Override
			public void onError(DialogError e) {}
			@Override
			public void onComplete(Bundle values) {
				setFacebookStepCompleted(true);
				
				if (getConfig().areRequestsEnabled()) {
					if (friendInviter == null || !friendInviter.isShowing()) {(friendInviter = new FacebookInviterDialog(PictureIQActivity.this)).show();}
				}
			}
			
			@Override
			public void onCancel() {showFacebookSkipBlocker();}
		});
    }
    
    /**
     * The string id is looked up by resource name in the app's own package; an unknown name gives
     * id 0, for which getString throws. Returns null when no Context is available.
     */
    public static String translate(String resource_name) {
	    Context ctxt = getContext();
	    return (ctxt != null ? translate(ctxt.getResources().getIdentifier(resource_name, "string", ctxt.getPackageName())) : null);
    }

    /**
     * Static so Config and the static server callbacks can build texts; returns null when neither
     * the activity nor the backup context exists.
     */
    public static String translate(int resource_id) {
	    Context ctxt = getContext();
	    return (ctxt != null ? ctxt.getResources().getString(resource_id) : null);
    }

    /**
     * The dialog is built in runOnUiThread, so background listeners can call this. Null button
     * texts fall back to the "okay" and "cancel" strings. The positive button dismisses the dialog
     * and then runs callback; the negative button is added only when isChoice and runs oncancel.
     */
    public void showAlert(String title, String message, boolean isChoice, Runnable callback, Runnable oncancel, String okayText, String cancelText, boolean cancelable) {
	    final String okayLabel = (okayText == null ? translate(R.string.okay) : okayText);
	    final String cancelLabel = (cancelText == null ? translate(R.string.cancel) : cancelText);
	    runOnUiThread(new Runnable() {
	        public void run() {
	            AlertDialog.Builder builder = new AlertDialog.Builder(PictureIQActivity.this);
	            builder.setCancelable(cancelable);
	            builder.setTitle(title);
	            builder.setMessage(message);
	            builder.setInverseBackgroundForced(true);
	            builder.setPositiveButton(okayLabel, new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int which) {
	                    dialog.dismiss();
	                    if (callback != null) {callback.run();}
	                }
	            });
				if (isChoice) {
					builder.setNegativeButton(cancelLabel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface arg0, int arg1) {
							if (oncancel != null) {oncancel.run();}
						}
					});
				}
				AlertDialog alert = builder.create();
                // Nothing is shown on a finishing activity, and such an alert is never added to
                // showingDialogs, so onResume's count stays accurate.
                if (!isFinishing()) {
    				alert.show();
    				showingDialogs.add(alert);
    				// Each alert removes only itself on dismiss, so showingDialogs holds exactly
    				// the alerts still on screen.
    				alert.setOnDismissListener(new OnDismissListener() {
    					@Override
    					public void onDismiss(DialogInterface dialog) {
    						showingDialogs.remove(alert);
    					}
    				});
                }
	        }
	    });
    }
    
    /**
     * Same as showAlert plus a neutral button that is added only when neutralText is given and has
     * no default label. clickBombWithRevealLetter uses it with Remove as positive, Reveal as
     * neutral and Cancel as negative.
     */
    public void showAlertWith3Buttons(String title, String message, boolean isChoice, Runnable callback, Runnable oncancel, Runnable onneutral, String okayText, String cancelText, String neutralText, boolean cancelable) {
	    final String okayLabel = (okayText == null ? translate(R.string.okay) : okayText);
	    final String cancelLabel = (cancelText == null ? translate(R.string.cancel) : cancelText);
	    runOnUiThread(new Runnable() {
	        public void run() {
	            AlertDialog.Builder builder = new AlertDialog.Builder(PictureIQActivity.this);
	            builder.setCancelable(cancelable);
	            builder.setTitle(title);
	            builder.setMessage(message);
	            builder.setInverseBackgroundForced(true);
	            builder.setPositiveButton(okayLabel, new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int which) {
	                    dialog.dismiss();
	                    if (callback != null) {callback.run();}
	                }
	            });
	            if (neutralText != null) {
	            	builder.setNeutralButton(neutralText, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							if (onneutral != null) {onneutral.run();}
						}
					});
	            }
				if (isChoice) {
					builder.setNegativeButton(cancelLabel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface arg0, int arg1) {
							if (oncancel != null) {oncancel.run();}
						}
					});
				}
				AlertDialog alert = builder.create();
                if (!isFinishing()) {
    				alert.show();
    				showingDialogs.add(alert);
    				alert.setOnDismissListener(new OnDismissListener() {
    					@Override
    					public void onDismiss(DialogInterface dialog) {
    						showingDialogs.remove(alert);
    					}
    				});
                }
	        }
	    });
    }
    
    /**
     * Counts characters other than "#", which marks a hidden letter; "C#T" gives 2, and spaces
     * count as revealed.
     */
    public int countRevealedLetters(String revealedLetters) {
        int num = 0;
        for (int i=0; i < revealedLetters.length(); i++) {
        	if (!(revealedLetters.substring(i, i+1)).equals("#")) {
        		num++;
        	}
        }
        return num;
    }
    
    /**
     * A click opens the zoom dialog with the view's current bitmap at 6/8 of the screen width (480
     * px gives 360). The view's drawable has to be a BitmapDrawable by then, or the cast fails.
     */
    public void setPictureZoom(final ImageLoaderView picture) {
    	picture.setOnClickListener(new OnClickListener() { 
            public void onClick(View v) {
            	final zoom zoomedImage= new zoom(PictureIQActivity.this);
            	zoomedImage.show();
            	BitmapDrawable drawable = (BitmapDrawable) picture.getDrawable();
            	Bitmap bm = drawable.getBitmap();
            	Display display = getWindowManager().getDefaultDisplay();
        		int width = display.getWidth();
        	    int size = (width * 6)/8;
            	zoomedImage.setImage(bm, size);
            }
        });
    }
    /**
     * A hint exists when question.hint is non-empty; the field is expected to be non-null.
     */
    public boolean hasHint(Question question) {
    	boolean hasHint = false;
    		if(question.hint.length()>0){
    			hasHint = true;
    		}
			
    		return hasHint;
	}
    
    /**
     * Returns the index of the first tile whose current text equals text, or -1. clickTile clears
     * a used tile's text, so only unused tiles match; with tiles "A", "C", "C", the text "C" gives
     * 1.
     */
    public int findTileWithText(String text) {
    	int i;
    	int index = -1;
    	for (i=0; i < tiles.size(); i++) {
			TextView tile = tiles.get(i);
			String value = tile.getText().toString();
			if (text.equals(value)) {
				index = i;
				break;
			}
		}
    	return index;
    }
    
    public ViewGroup.LayoutParams getLayoutParamsOfTile(View tile) {
    	return tile.getLayoutParams();
    }
    
    public void setArrowLocation(ViewGroup.LayoutParams params){	
    }
    
    /**
     * Returns the first of all ten blanks with empty text, or -1 when all are filled. Revealed
     * letters count as filled, and hidden blanks past numLetters are empty: with 4 letters all
     * filled, the result is 4. Callers check the result against numLetters.
     */
    public int findBlankTile() {
    	int i;
    	for (i=0; i < blanks.size(); i++) {
			TextView tile = blanks.get(i);
			String value = tile.getText().toString();
			if (value == null || value.equals("")) {
				return i;
			}
		}
    	// The loop only runs to the end when no blank is empty, so i equal to the list size means
    	// none was found.
    	if (i == blanks.size()) {i = -1;}
    	return i;
    }

    /**
     * Hides pictures from numOfImages up to index 3, so 2 hides the third and fourth; it expects
     * all four picture views to exist.
     */
    public void hidePicturesNotUsed(int numOfImages) {
    	int i;
    	for (i=numOfImages; i < 4; i++) {
			ImageLoaderView picture = pictures.get(i);
			picture.setVisibility(View.GONE);
		}
    }

	/**
	 * Rebuilds the whole board on the UI thread and clears the current selection. A null question
	 * shows the splash. Otherwise pictures, blanks and tiles are filled from the question, one
	 * hint tile or the bomb is animated, and the next level's images are preloaded.
	 */
	public void setQuestion(final Question question) {
		runOnUiThread(new Runnable() {
			public void run() {
				activeQuestion = question;
				selectedTiles.clear();
				recolorAllTiles();
				setLoading(false);

				if (question != null) {
					findViewById(R.id.question).setVisibility(View.VISIBLE);
					findViewById(R.id.splash).setVisibility(View.GONE);

					int i;
					for (i=0; i < pictures.size(); i++) {
						ImageLoaderView image = pictures.get(i);
						if (image != null) {
							// A missing image key hides that view; setImage is still called, with
							// null in that case.
							String imageUrl = question.images.get(String.valueOf(i + 1));
							if (imageUrl == null) {
								image.setVisibility(View.GONE);
							} else {
								image.setVisibility(View.VISIBLE);
							}
							image.setImage(imageUrl);
							setPictureZoom(image);
						}
					}
					
					for (i=0; i < blanks.size(); i++) {
						String revealedLetter = null;
						try {
							// Positions past the end of revealedLetters count as hidden; the try
							// also guards a null revealedLetters.
							boolean moreletters = (i+1 <= question.revealedLetters.length());
							if (moreletters) {
								revealedLetter = question.revealedLetters.substring(i, i+1);
							}
						} catch (Exception e) {}
						TextView blank = blanks.get(i);
						// Each blank starts disabled, so clickBlank ignores it until addTile puts
						// a user letter there.
						blank.setText(null);
						blank.setEnabled(false);
						blank.setTag(null);
						
						boolean setRevealToNull = false;
						if (revealedLetter != null) {
							// If revealedLetter is a character (or space), reveal it.
							// If it's a "#", don't reveal it.
							if (!revealedLetter.equals("#")) {
								blank.setText(revealedLetter);
								blank.setTextColor(Color.WHITE);
							} else {
								setRevealToNull = true;
							}
						} else {setRevealToNull = true;}
						if (setRevealToNull) {
							blank.setText(null);
							blank.setTextColor(Color.BLACK);
						}
						// Blanks past numLetters are hidden but keep their place in the list.
						if (i < question.numLetters) {
							blank.setVisibility(View.VISIBLE);
						} else {
							blank.setVisibility(View.GONE);
						}
					}
					
					// A copy is taken so removing entries here leaves question.removedLetters
					// unchanged.
					ArrayList<String> removedLetters = new ArrayList<String>();
					removedLetters.addAll(question.removedLetters);
					for (i=0; i < tiles.size(); i++) {
						TextView tile = tiles.get(i);
						tile.setTextColor(Color.BLACK);
						tile.setText(null);
						tile.setEnabled(true);
						
						if (i < question.possibleLetters.size()) {
							String letter = question.possibleLetters.get(i);
							tile.setText(letter);
							tile.setVisibility(View.VISIBLE);
							
							// Each removed letter disables only the first tile with that letter:
							// with possible letters "A", "B", "A" and removed "A", tile 0 is
							// disabled and tile 2 stays usable.
							if (removedLetters.remove(letter)) {tile.setEnabled(false);}
						} else {
							tile.setVisibility(View.GONE);
						}
					}
					// With a hint, the tile for the first answer letter turns red and pulses;
					// without one, the bomb button pulses after its 5 s delay to suggest help.
					if (hasHint(question) ) {
						String hintLetter = question.hint.substring(0, 1);
						int index = findTileWithText(hintLetter);
						
						if (index >= 0) {
							TextView tile = tiles.get(index);
							tile.setTextColor(Color.RED);
							animateTile(tile);
						}
					}else{
						View tileBomb = findViewById(R.id.tilebomb);
						endTileAnimate(tileBomb, tileBombSet);
						animateBomb(tileBomb);
					}
					
					// Asks for the images of the next level (level + 1) and caches each URL so the
					// next question shows without waiting.
					HashMap<String, String> preloadParams = new HashMap<String, String>();
					preloadParams.put("question_level", String.valueOf(question.level + 1));
					homeRequest("App.getQuestionImages", preloadParams, new AsyncHTTP.HttpJSONListener() {
						@Override
						public void onSuccess(JSONObject json) {
							if (json != null) {
								JSONObject images = json.optJSONObject("images");
								// A response without an images object makes this line throw;
								// checkHomeRequestQueue catches exceptions from listeners, so the
								// queue still moves on.
								Iterator<String> it = images.keys();
								while (it.hasNext()) {
									String key = it.next();
									String imageUrl = images.optString(key, null);
									if (imageUrl != null) {ImageLoaderView.cacheUrl(PictureIQActivity.this, imageUrl);}
								}
							}
						}
						@Override public void onError() {}
					});
				} else {
					findViewById(R.id.question).setVisibility(View.GONE);
					findViewById(R.id.splash).setVisibility(View.VISIBLE);
					findViewById(R.id.loading).setVisibility(View.GONE);
				}
				
				// Test accounts get an extra "Info" button with diagnostic details
				if (getFacebookId() != null && findViewById(PictureIQActivity.TEST_BUTTON_TAG) == null 
						&& (getFacebookId().equals("100000000001") || getFacebookId().equals("100000000002") || getFacebookId().equals("100000000003")) 
						& (findViewById(PictureIQActivity.TEST_BUTTON_TAG) == null)){
					// For a few fixed Facebook ids a diagnostic Info button is added once; the
					// TEST_BUTTON_TAG id lookup stops repeated setQuestion calls from adding more.
					LinearLayout layout =(LinearLayout) findViewById(R.id.testButtons);
						Button btnTag = new Button(PictureIQActivity.this);
					btnTag.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
					btnTag.setText("Info");
					btnTag.setId(PictureIQActivity.TEST_BUTTON_TAG);
					layout.addView(btnTag);

					btnTag.setOnClickListener(new OnClickListener() {
						 public void onClick(View v) {
						  	String accountID = getAccountId();
						  	String fbuid = getFacebookId();
						  	String userID = getServerUserId();
						  	String homeurl = getHomeUrl();
						  	String version = "na";
						  	String packageid = getPackageName();
						  	try {
								PackageInfo pInfo = getPackageManager().getPackageInfo(
										getPackageName(), 0);
								version = pInfo.versionName;
							} catch (PackageManager.NameNotFoundException e) {
								e.printStackTrace();
							}
						  	String message = "Fbuid: "+ fbuid + "\nAccount ID: " + accountID + "\nUser ID: " + userID + "\nHome url: " + homeurl + "\nVersion: " + version + "\nPackage: "+ packageid;
						  	
						  	
						  	showAlert("Message: ", message, false, null, null, null, null, true);
						 }
					});
				}
			}
		});
    }

	/**
	 * Opens a mail app with the app name and the server user id in the subject; when no app can
	 * handle it, ActivityNotFoundException is swallowed.
	 */
	public void onInfoButton() {
		try {
			String userid = getServerUserId();
			String subject = translate(R.string.app_name) + " for Android [userid: " + userid + "]";
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("mailto:reports@mail.example?subject=" + subject + "&body="));
			startActivity(intent);
		} catch (ActivityNotFoundException anfe) {}
	}
	
    /**
     * Acts only while a question is active and positions are free. The tile is disabled and its
     * text cleared, which is how findTileWithText skips used tiles; clickBlank restores the text
     * from possibleLetters.
     */
    public void clickTile(int index) {
    	if (activeQuestion != null && selectedTiles.size() < activeQuestion.numLetters) {
    		TextView tile = tiles.get(index);
    		if (tile != null && tile.isEnabled()) {
    			tile.setEnabled(false);
        		tile.setText(null);
    			addTile(index);
    		}
    	}
    }
	/**
	 * Runs only on API 11 and later, after a reflective check for AnimatorSet.start. The tile and
	 * its parent are brought to front so the scaling draws over its neighbours, and the set is
	 * kept in tileSet so recolorAllTiles can end it.
	 */
	public void animateTile(View Tile){
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
		{try{
			AnimatorSet.class.getMethod("start");
			invalidateAllTiles();
			Tile.bringToFront();
			((View) Tile.getParent()).bringToFront();
			tileSet = (AnimatorSet) AnimatorInflater.loadAnimator(this, R.animator.tile_animate);
			tileSet.setTarget(Tile);   
			tileSet.start();
		}	catch (Exception e){
			e.printStackTrace();
		}
		}
	}

		
	/**
	 * Same as animateTile but on the bomb button with a 5000 ms start delay; stored in tileBombSet
	 * so onResume and setQuestion can end it before starting another.
	 */
	public void animateBomb(View Tile){
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB){
			try{
			invalidateAllTiles();
			Tile.bringToFront();
			((View) Tile.getParent()).bringToFront();
			AnimatorSet.class.getMethod("start");
			tileBombSet = (AnimatorSet) AnimatorInflater.loadAnimator(this, R.animator.bomb_animate);
			tileBombSet.setTarget(Tile);   
			tileBombSet.setStartDelay(5000);
			tileBombSet.start();
			}	catch (Exception e){
				e.printStackTrace();
			}
		}
	
	}
	

	/**
	 * Delayed variant that neither redraws the tile containers nor raises the parent; it also
	 * replaces tileSet.
	 */
	public void animateTile(View Tile, int delay){
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
		{try{
			AnimatorSet.class.getMethod("start");
			Tile.bringToFront();
			tileSet = (AnimatorSet) AnimatorInflater.loadAnimator(this, R.animator.tile_animate);
			tileSet.setTarget(Tile);
			tileSet.setStartDelay(delay);
			tileSet.start();
		}catch(Exception e){
			e.printStackTrace();
		}
		}	
	}
	
	/**
	 * Each call inflates its own animator set and keeps no reference to it, so endTileAnimate has
	 * no handle on the result.
	 */
	public void animateTile(View Tile, int delay, AnimatorSet set) {
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			try {
				Tile.bringToFront();
				AnimatorSet.class.getMethod("start");
				AnimatorSet copiedSet = (AnimatorSet) AnimatorInflater.loadAnimator(this, R.animator.tile_animate);
				copiedSet.setTarget(Tile);
				copiedSet.setStartDelay(delay);
				copiedSet.start();
			} catch (Exception e){
				e.printStackTrace();
			}
		}
	}

	/**
	 * Does nothing before API 11 or without a set. Otherwise end() jumps the set to its final
	 * values and tile_animate_back plays on the given view. recolorAllTiles passes the same
	 * tileSet with each tile, so every tile plays the back animation.
	 */
	public void endTileAnimate(View Tile, AnimatorSet set){
		boolean hasSet = (set != null);
		
		boolean passAll = true;
		passAll &= (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB);
		passAll &= hasSet;
		
		if (!passAll) {return;}
		if (set != null) {set.end();}

		AnimatorSet tileSetBack = (AnimatorSet) AnimatorInflater.loadAnimator(this, R.animator.tile_animate_back);
		tileSetBack.setTarget(Tile);
		tileSetBack.start();
	}
	
	/**
	 * Clears any red hint colour and hint animation before a new tile is highlighted.
	 */
	public void recolorAllTiles() {
		for (int i = 0; i < tiles.size(); i++) {
			TextView tile = tiles.get(i);
			tile.setTextColor(Color.BLACK);
			endTileAnimate(tile,tileSet);
		}
	}
	/**
	 * bringToFront changes drawing order; invalidating the question area, both tile rows, the
	 * extra buttons and each tile makes them redraw in the new order.
	 */
	public void invalidateAllTiles(){
		for (int i = 0; i < tiles.size(); i++) {
			findViewById(R.id.question).invalidate();
			findViewById(R.id.tiles).invalidate();
			findViewById(R.id.tiles_1).invalidate();
			findViewById(R.id.tiles_2).invalidate();
			findViewById(R.id.tilefb).invalidate();
			findViewById(R.id.tilebomb).invalidate();
			TextView tile = tiles.get(i);
			tile.invalidate();
		}
		
	}
	
	/**
	 * Fills the lowest free position below numLetters, so with positions {0,2,3} taken and 4
	 * letters the tile goes to position 1. Positions holding revealed letters are filled too,
	 * since only selectedTiles is checked. The hint then moves to the next empty blank, and a full
	 * selection is sent for checking.
	 */
	public void addTile(int index) {
		if (activeQuestion == null || selectedTiles.size() >= activeQuestion.numLetters) {return;}
		
		int availablePosition = -1;
		int i;
		for (i=0; i < activeQuestion.numLetters; i++) {
			if (!selectedTiles.containsKey(i)) {
				availablePosition = i;
				break;
			}
		}
		recolorAllTiles();
		
		TextView blank = blanks.get(availablePosition);
		
		selectedTiles.put(availablePosition, index);
		blank.setText(activeQuestion.possibleLetters.get(index));
		blank.setTextColor(Color.BLACK);
		blank.setEnabled(true);
		int blankTile = findBlankTile();
		boolean passAll = true;
		// A result of 0 is excluded because setQuestion already highlights the first letter, -1
		// means nothing is empty, and values at or above numLetters point at hidden blanks.
		passAll = (blankTile > 0);
		passAll &= hasHint(activeQuestion);
		passAll &= (blankTile < activeQuestion.numLetters);
		if(passAll){
			
			// The hint letter at the empty position is highlighted: hint "CAT" with blank 1 empty
			// picks "A".
			String hintLetter = activeQuestion.hint.substring(blankTile, blankTile+1);
			int indexofletter = findTileWithText(hintLetter);
			
			if (indexofletter >= 0) {
				TextView tile = tiles.get(indexofletter);
				tile.setTextColor(Color.RED);
				animateTile(tile);
			}
		}
		if (selectedTiles.size() == activeQuestion.numLetters) {
			checkQuestionResult();
		}
	}
	
	/**
	 * Only enabled blanks (ones holding a user letter) react. The blank goes back to its revealed
	 * letter or to empty, the tile's letter and enabled state return, and the hint moves to the
	 * first empty blank.
	 */
	public void clickBlank(int index) {
		if (activeQuestion != null) {
			TextView blank = blanks.get(index);
			if (blank != null && blank.isEnabled()) {
				blank.setEnabled(false);
				recolorAllTiles();
				
				// revealedLetters shorter than the position means nothing was revealed there;
				// "C#T" at position 2 gives "T", at position 1 gives "#" and an empty blank.
				boolean hasRevealedLetter = (index+1 <= activeQuestion.revealedLetters.length());
				String revealedLetter = null;
				if (hasRevealedLetter) {revealedLetter = activeQuestion.revealedLetters.substring(index, index+1);}
				if (revealedLetter != null) {
					if (!revealedLetter.equals("#")) {blank.setText(revealedLetter);blank.setTextColor(Color.WHITE);
					} else {blank.setText(null);}
				} else {
					blank.setText(null);
				}
				
				if (selectedTiles.containsKey(index)) {
					int tileIndex = selectedTiles.get(index);
					selectedTiles.remove(index);
					TextView tile = tiles.get(tileIndex);
					tile.setText(activeQuestion.possibleLetters.get(tileIndex));
					tile.setEnabled(true);
				}
				
				int blankTile = findBlankTile();
				boolean passAll = true;
				passAll = (blankTile >= 0);
				passAll &= hasHint(activeQuestion);
				if(passAll){
					String hintLetter = activeQuestion.hint.substring(blankTile, blankTile+1);
					int indexofletter = findTileWithText(hintLetter);
					
					if (indexofletter >= 0) {
						TextView tile = tiles.get(indexofletter);
						tile.setTextColor(Color.RED);
						animateTile(tile);
					}
				}
			}
		}
	}
	
	/**
	 * Shares a solved question after Facebook login. The profile is loaded first if the id is
	 * unknown; with sending coins enabled the friends list is loaded and the server picks
	 * recipients for an app request, otherwise a feed post is offered. The login and dialog
	 * outcomes end by running onDone, which hides the result panel in setQuestionSuccess.
	 */
	public void shareQuestionSuccess(final Question question, final Runnable onDone) {
		requireFBLogin(new DialogListener() {
			@Override
			public void onFacebookError(FacebookError e) {if (onDone != null) {onDone.run();}}

			@Override
			public void onError(DialogError e) {if (onDone != null) {onDone.run();}}

			@Override
			public void onComplete(Bundle values) {
				// Builds the feed link as feedUrl + "?target=sharewin&src=a_feed_share_" + level +
				// "&uid=" + Facebook id; level 12 gives "...src=a_feed_share_12&uid=...". The
				// caption is the question caption, two spaces and the tag line.
				final Runnable feedPrompt = new Runnable() {
					public void run() {
						String feedTitle = getConfig().getSuccessFeedTitle();
						String feedUrl = getConfig().getFeedUrl();
						String src = "a_feed_share_";

						if (feedTitle != null && feedUrl != null && question != null) {
							String url = feedUrl + "?target=sharewin&src=" + src + String.valueOf(question.level);
							
							String fb_uid = PictureIQActivity.getFacebookId();
							if (fb_uid != null) url += "&uid=" + fb_uid;
						
							Bundle params = new Bundle();
							JSONObject actions = new JSONObject();
							try {
								actions.put("name", getConfig().getSuccessFeedAction());
								actions.put("link", url);
							} catch (JSONException e) {}
							params.putString("actions", actions.toString());
							params.putString("name", feedTitle);
							params.putString("link", url);
							
							String tagLine = getConfig().getTagLine();
							String caption = question.getFeedCaption();
							if (tagLine != null) {
								caption += "  " + tagLine;
							}
							
							params.putString("caption", caption);
							String image = question.getFeedImageUrl();
							if (image != null) {
								params.putString("picture", image);
						 	}
							getFacebook().dialog(PictureIQActivity.this, "feed", params, new DialogListener() {
								@Override
								public void onFacebookError(FacebookError e) {if (onDone != null) {onDone.run();}}

								@Override
								public void onError(DialogError e) {if (onDone != null) {onDone.run();}}

								@Override
								public void onComplete(Bundle values) {if (onDone != null) {onDone.run();}}

								@Override
								public void onCancel() {if (onDone != null) {onDone.run();}}
							});
						} else {if (onDone != null) {onDone.run();}}
					}
				};
				
				// Sends the ids of all cached friends, comma-joined, as recipients; the server
				// returns the ones allowed today. An empty reply shows "check back tomorrow".
				final Runnable sendCoins = new Runnable() {
					@Override
					public void run() {
						HashMap<String, String> params = new HashMap<String, String>();
						ArrayList<JSONObject> fbFriends = PictureIQActivity.getFBFriends();
						if (fbFriends != null) {
							ArrayList<String> friends = new ArrayList<String>();
							for (int i=0; i < fbFriends.size(); i++) {
								JSONObject friend = fbFriends.get(i);
								if (friend != null) {
									String uid = friend.optString("id", null);
									if (uid != null) {friends.add(uid);}
								}
							}
							params.put("recipients", TextUtils.join(",", friends));
						}
						
						setLoadingTop(true);
						homeRequest("CoinRequest.coins_recipients", params, new AsyncHTTP.HttpJSONListener() {
							@Override
							public void onSuccess(JSONObject json) {
								setLoadingTop(false);
								if (json != null) {
									JSONArray uids = json.optJSONArray("recipients");
									if (uids != null) {
										ArrayList<String> recipients = new ArrayList<String>();
										for (int i=0; i < uids.length(); i++) {
											String uid = uids.optString(i, null);
											if (uid != null) {recipients.add(uid);}
										}

										if (recipients.size() > 0) {
											Bundle params = new Bundle();
											JSONObject data = new JSONObject();
											try {data.putOpt("type", "coins");} catch (JSONException e1) {e1.printStackTrace();}
											params.putString("new_style_message", "true");
											String message = getConfig().getSendCoinsText();
											params.putString("message", message);
											params.putString("data", data.toString());
											params.putString("to", TextUtils.join(",", recipients));
											
											runOnUiThread(new Runnable() {
												@Override
												public void run() {
													// The request dialog runs on the UI thread because
													// this listener is called from the home queue's
													// callback.
													getFacebook().dialog(PictureIQActivity.this, "apprequests", params, new DialogListener() {
														@Override
														public void onFacebookError(FacebookError e) {if (onDone != null) {onDone.run();}}

														@Override
														public void onError(DialogError e) {if (onDone != null) {onDone.run();}}

														@Override
														public void onComplete(Bundle values) {
															// The dialog returns a "request" id and recipients
															// as to[0], to[1] and so on. Each pair becomes
															// "request_recipient", so request 123 to 7 and 9
															// gives "123_7,123_9", reported to
															// CoinRequest.coins_sent with no listener.
															String request = null;
															ArrayList<String> to_ids = new ArrayList<String>();
															if (values != null && values.containsKey("request")) {
																request = values.getString("request");
																int i = 0;
																String key;
																while (values.containsKey(key = "to[" + i + "]")) {
																	String to_id = values.getString(key);
																	if (to_id != null) {to_ids.add(to_id);}
																	i++;
																}
															}
															if (request != null && to_ids.size() > 0) {
																ArrayList<String> request_ids = new ArrayList<String>();
																for (int i=0; i < to_ids.size(); i++) {
																	request_ids.add(request + "_" + to_ids.get(i));
																}
																HashMap<String, String> coinsSentParams = new HashMap<String, String>();
																coinsSentParams.put("request_ids", TextUtils.join(",", request_ids));
																homeRequest("CoinRequest.coins_sent", coinsSentParams, null);
															}
															
															if (onDone != null) {onDone.run();}
														}

														@Override
														public void onCancel() {if (onDone != null) {onDone.run();}}
													});
												}
											});
										} else {
											showAlert(translate(R.string.check_back_tomorrow), translate(R.string.no_more_coins_today), false, null, null, translate(R.string.okay), null, false);
											if (onDone != null) {onDone.run();}
										}
									} else {if (onDone != null) {onDone.run();}}
								} else {if (onDone != null) {onDone.run();}}
							}

							@Override
							public void onError() {
								setLoadingTop(false);
								if (onDone != null) {onDone.run();}
							}
						});
					}
				};
				
				// Runs once the Facebook id is known, since both sending coins and the feed link
				// need it.
				final Runnable uidReady = new Runnable() {
					@Override
					public void run() {
						if (getConfig().isSendCoinsEnabled()) {
							if (PictureIQActivity.getFBFriends() != null) {
								sendCoins.run();
							} else {
								setLoadingTop(true);
								PictureIQActivity.updateFBFriends(new Runnable() {
									@Override
									public void run() {
										setLoadingTop(false);
										runOnUiThread(sendCoins);
									}
								});
							}
						} else {
							feedPrompt.run();
						}
					}
				};
				
				// A missing id is fetched first; updateFBMe calls back only when a session exists.
				if (PictureIQActivity.getFacebookId() != null) {
					runOnUiThread(uidReady);
				} else {
					setLoadingTop(true);
					PictureIQActivity.updateFBMe(new Runnable() {
						@Override
						public void run() {
							setLoadingTop(false);
							runOnUiThread(uidReady);
						}
					});
				}
			}

			@Override
			public void onCancel() {if (onDone != null) {onDone.run();}}
		});
	}
    
    /**
     * The leaderboard needs a Facebook login; failures and cancels just leave the screen as it is.
     */
    public void onClickLeaders() {
    	requireFBLogin(new DialogListener() {
			@Override
			public void onFacebookError(FacebookError e) {}

			@Override
			public void onError(DialogError e) {}

			@Override
			public void onComplete(Bundle values) {clickLeaders();}

			@Override
			public void onCancel() {}
		});
    }
    
    /**
     * The leaderboard dialog opens at once and fills in later. Friends who have an "installed"
     * field are joined into a comma list that starts with the player's own id, with an id-to-name
     * map where the player's own id maps to the "me" string. Own id 1, friend 2 with the field and
     * friend 3 without give "1,2".
     */
    public void clickLeaders() {
    	final leaderBoardDialog ldbr = new leaderBoardDialog(this);
    	
    		ldbr.show();
    		Bundle params = new Bundle();
    		params.putString("fields", "id,name,installed");
    		getFacebookRunner().request("me/friends", params, new RequestListener() {
    			@Override public void onComplete(String response, Object State) {
    			String fbuid = getFacebookId();
    			final HashMap<String, String> namesanduids = new HashMap<String, String>();
    			namesanduids.put(fbuid, translate(R.string.me));
    			try {
    			String friends_list = fbuid;
				JSONObject friends;
				friends = new JSONObject(response);
    			
    			JSONArray array = friends.getJSONArray("data");
    		
    			for (int i=0; i < array.length(); i++) {
    						
    				JSONObject friend = array.getJSONObject(i);
    				
					// Only the presence of the field is tested, not its value.
					if (friend.has("installed")) {
						friends_list = friends_list +"," +  friend.getString("id");
						String name = friend.getString("name");
						namesanduids.put(friend.getString("id"), name);
					}
    			}
				HashMap<String, String> params = new HashMap<String, String>();
				String accountID = getAccountId();
				String userID = getServerUserId();
				String level = String.valueOf(getLevel());
				params.put("user_id", userID);
				params.put("account_id", accountID);
				params.put("level", level);
				params.put("friend_list", friends_list);
				// The server returns friend_list_sorted, which the dialog shows using the names
				// map built above.
				homeRequest("App.getFriendScores", params, new AsyncHTTP.HttpJSONListener() {
					@Override public void onSuccess(final JSONObject json) { 
		    			PictureIQActivity activity = PictureIQActivity.getInstance();
		    			if (activity != null) {activity.setLoading(false);}
		    			if (json != null) {
						
	    					PictureIQActivity.this.runOnUiThread(new Runnable() {
	    						@Override
	    						public void run() {
	    							try {
										JSONArray jsonarray = json.getJSONArray("friend_list_sorted");
		    							ldbr.setFriends(jsonarray, namesanduids);
									} catch (JSONException e) {
										e.printStackTrace();
									}
	    						}
	    					});
	    				}
	    				else {
					if (activity != null) {
						activity.onErrorOccurred();
					}
		    			}
					}

				@Override
				public void onError() {
					PictureIQActivity activity = PictureIQActivity.getInstance(); //home activity
					if (activity != null) {
						activity.setLoading(false);
						activity.onErrorOccurred();
					}
				}
				});
			} catch (JSONException e1) {e1.printStackTrace();}
	    		
    		}

			@Override public void onIOException(IOException e, Object state) {onErrorOccurred();}
			@Override public void onFileNotFoundException(FileNotFoundException e, Object state) {}
			@Override public void onMalformedURLException(MalformedURLException e, Object state) {}
			@Override
			public void onFacebookError(FacebookError e, Object state) {
				// A Facebook error marks the session invalid, so the next requireFBLogin runs a
				// fresh authorize.
				invalidateFBSession();
			}
		});
    }
    
    /**
     * Shares the question as a feed post with the default source prefix and no completion
     * callback.
     */
    public void clickFB(Question question) {clickFB(question, null, null);}
    /**
     * The link is feedUrl + "?src=" + prefix + level; the default prefix "a_feed_" with level 5
     * gives "?src=a_feed_5", and the failure panel passes "a_feed_w_". Every login and dialog
     * outcome, and a missing feed config, ends by running onDone.
     */
    public void clickFB(final Question question, final String feedSrcPrefix, final Runnable onDone) {
    	requireFBLogin(new DialogListener() {
			@Override
			public void onFacebookError(FacebookError e) {if (onDone != null) {onDone.run();}}

			@Override
			public void onError(DialogError e) {if (onDone != null) {onDone.run();}}

			@Override
			public void onComplete(Bundle values) {
				String feedTitle = getConfig().getFeedTitle();
				String feedUrl = getConfig().getFeedUrl();
				String src = feedSrcPrefix;
				if (src == null) {src = "a_feed_";}

				if (feedTitle != null && feedUrl != null && question != null) {
					String url = feedUrl + "?src=" + src + String.valueOf(question.level);
					
					Bundle params = new Bundle();
					JSONObject actions = new JSONObject();
					try {
						actions.put("name", getConfig().getFeedAction());
						actions.put("link", url);
					} catch (JSONException e) {}
					params.putString("actions", actions.toString());
					params.putString("name", feedTitle);
					params.putString("link", url);
					
					String tagLine = getConfig().getTagLine();
					String caption = question.getFeedCaption();
					if (tagLine != null) {caption += "  " + tagLine;}
					params.putString("caption",caption);

					String myCaption = translate(R.string.feed_description1) + "?" + "  " +translate(R.string.feed_description2) + "!";
					params.putString("description",myCaption);
				
					String image = question.getFeedImageUrl();
					if (image != null) {params.putString("picture", image);}
					
					getFacebook().dialog(PictureIQActivity.this, "feed", params, new DialogListener() {
						@Override
						public void onFacebookError(FacebookError e) {if (onDone != null) {onDone.run();}}

						@Override
						public void onError(DialogError e) {if (onDone != null) {onDone.run();}}

						@Override
						public void onComplete(Bundle values) {if (onDone != null) {onDone.run();}}

						@Override
						public void onCancel() {if (onDone != null) {onDone.run();}}
					});
				} else {if (onDone != null) {onDone.run();}}
			}
			
			@Override
			public void onCancel() {if (onDone != null) {onDone.run();}}
		});
    }

    /**
     * Checked on the client first: enough coins, and more letters left than answer letters, so 12
     * possible with 2 removed and 8 needed passes (10 > 8). The server picks the letter and sends
     * the new coin and level values. Redrawing with setQuestion clears the player's current
     * selection.
     */
    public void removeLetter(int removeCoins) {
    	if (getCoins() >= removeCoins) {

        	if (activeQuestion != null) {
            	if (activeQuestion.possibleLetters.size() - activeQuestion.removedLetters.size() > activeQuestion.numLetters) {
	            	setLoading(true);
	            	homeRequest("App.removeLetter", null, new AsyncHTTP.HttpJSONListener() { 
	            		@Override
	            		public void onSuccess(JSONObject json) {
	            			setLoading(false);
	            			
	            			if (json != null) {
	            				// A missing success field counts as success; an explicit false
	            				// changes nothing and shows no message.
	            				if (json.optBoolean("success", true)) {
	            					String removed_letter = json.optString("removed_letter", null);
	            					if (removed_letter != null) {
	            						activeQuestion.removedLetters.add(removed_letter);
	            						setQuestion(activeQuestion);
	            					}
	            					
	            					if (json.has("coins")) {setCoins(json.optInt("coins"));}
	            					if (json.has("level")) {setLevel(json.optInt("level"));}
		            			}
	            			} else {
								// true means the server answered but the reply could not be
								// parsed, which reloads user info along with the error alert.
								onErrorOccurred(true);
	            			}
	            		}
	
						@Override
						public void onError() {
							setLoading(false);
							onErrorOccurred();
						}
	            	});
            	} else {
            		showAlert(translate(R.string.no_more_letters), translate(R.string.no_more_to_remove) + "!", false, null, null, translate(R.string.okay), null, false);
            	}
        	}
    	} else {
    		showAlert(translate(R.string.not_enough_coins), translate(R.string.sorry_not_enough_coins) + "!", false, new Runnable() {
				@Override
				public void run() {
					clickAddCoins();
				}
    		}, null, translate(R.string.add_coins), null, false);
    	}
    }
    
    /**
     * Allowed while fewer letters are revealed than the answer holds: "C#T" with 3 letters gives 2
     * < 3. The server's "hint" field holds the full revealed pattern and replaces revealedLetters
     * whole, then the board is redrawn.
     */
    public void revealLetter(int revealCoins) {
    	if (getCoins() >= revealCoins) {
    		if (activeQuestion != null) {
            	if (countRevealedLetters(activeQuestion.revealedLetters) < activeQuestion.numLetters) {
		    		setLoading(true);
		    		homeRequest("App.revealLetter", null, new AsyncHTTP.HttpJSONListener() {
		        		@Override
		        		public void onSuccess(JSONObject json) {
		        			setLoading(false);
		        			if (json != null) {
		        				if (json.optBoolean("success", true)) {
			            			String revealed_letter = json.optString("hint", null);
			            			if (revealed_letter != null) {
			            				activeQuestion.revealedLetters = revealed_letter;
			            				setQuestion(activeQuestion);
			            			}
				        			
				        			if (json.has("coins")) {setCoins(json.optInt("coins"));}
				        			if (json.has("level")) {setLevel(json.optInt("level"));}
		        				}
		        			} else {onErrorOccurred(true);}
		        		}
					
						@Override
						public void onError() {
							setLoading(false);
							onErrorOccurred();
		        		}
		        	});
            	} else {
            		showAlert(translate(R.string.no_more_letters), translate(R.string.no_more_to_reveal) + "!", false, null, null, translate(R.string.okay), null, false);
            	}
    		}
    	} else {
    		showAlert(translate(R.string.not_enough_coins), translate(R.string.sorry_not_enough_coins) + "!", false, new Runnable() {
				@Override
				public void run() {
					clickAddCoins();
				}
    		}, null, translate(R.string.add_coins), null, false);
    	}
    }
    
    /**
     * Shown only when at least one of the two costs is positive. The caption has one line per
     * option built from the format strings, such as costs 80 and 120 on two lines. Remove is the
     * positive button, Reveal the neutral one, and Cancel does nothing.
     */
    public void clickBombWithRevealLetter() {
    	final int removeCoins = getConfig().getRemoveLetterCost();
    	final int revealCoins = getConfig().getRevealLetterCost();
    	if (removeCoins > 0 || revealCoins > 0) {
    		String captionText = String.format(translate(R.string.remove_letter_for), removeCoins);
    		captionText += "\n";
    		captionText += String.format(translate(R.string.reveal_letter_for), revealCoins);
            showAlertWith3Buttons(translate(R.string.need_help), captionText, true, new Runnable() {
				@Override
				public void run() {
					removeLetter(removeCoins);
				}
			}, null, new Runnable() {
				@Override
				public void run() {
					revealLetter(revealCoins);
				}
			}, translate(R.string.remove), translate(R.string.cancel), translate(R.string.reveal), false);
    	}
    }
    
    /**
     * Single-option version offering only letter removal, with the same checks as removeLetter
     * done inside the confirm callback.
     */
    public void clickBomb() {
    	final int removeCoins = getConfig().getRemoveLetterCost();
    	if (removeCoins > 0) {
            showAlert(translate(R.string.need_help), String.format(translate(R.string.remove_letter_for), removeCoins), true, new Runnable() {
				@Override
				public void run() {
					if (getCoins() >= removeCoins) {
			        	if (activeQuestion != null) {
			            	if (activeQuestion.possibleLetters.size() - activeQuestion.removedLetters.size() > activeQuestion.numLetters) {
				            	setLoading(true);
				            	homeRequest("App.removeLetter", null, new AsyncHTTP.HttpJSONListener() { 
				            		@Override
				            		public void onSuccess(JSONObject json) {
				            			setLoading(false);
				            			
				            			if (json != null) {
				            				if (json.optBoolean("success", true)) {
				            					String removed_letter = json.optString("removed_letter", null);
				            					if (removed_letter != null) {
				            						activeQuestion.removedLetters.add(removed_letter);
				            						setQuestion(activeQuestion);
				            					}
				            					
				            					if (json.has("coins")) {setCoins(json.optInt("coins"));}
				            					if (json.has("level")) {setLevel(json.optInt("level"));}
					            			}
				            			} else {
											onErrorOccurred(true);
				            			}
				            		}
				
									@Override
									public void onError() {
										setLoading(false);
										onErrorOccurred();
									}
				            	});
			            	} else {
			            		showAlert(translate(R.string.no_more_letters), translate(R.string.no_more_to_remove) + "!", false, null, null, translate(R.string.okay), null, false);
			            	}
			        	}
					} else {
			    		showAlert(translate(R.string.not_enough_coins), translate(R.string.sorry_not_enough_coins) + "!", false, new Runnable() {
							@Override
							public void run() {
								clickAddCoins();
							}
			    		}, null, translate(R.string.add_coins), null, false);
			    	}
				}
    		}, null, translate(R.string.ok), translate(R.string.cancel), false);
    	}
    }
    
    /**
     * Opens a full-screen coin store, then looks up prices for the configured coin product ids in
     * the background through billing API version 3. Rows keep the order of the config list, and
     * ids the store did not return are dropped. Tapping a row's button starts purchaseItem and
     * closes the store; when nothing is found, an error alert closes it.
     */
    public void clickAddCoins() {
		runOnUiThread(new Runnable() {
			public void run() {
				final Dialog d = new Dialog(PictureIQActivity.this, R.style.Theme_PictureIQ_FullScreenDialog);
				d.requestWindowFeature(Window.FEATURE_NO_TITLE);
				d.setContentView(R.layout.add_coins);
				d.setCancelable(true);

				View back = d.findViewById(R.id.back);
				
				back.setOnClickListener(new OnClickListener() { 
			        public void onClick(View v) {
						runOnUiThread(new Runnable() {
							public void run() {d.dismiss();}
						});
			        }
				});
				d.show();
				
                // getSkuDetails is a blocking service call, so it runs off the UI thread, and list
                // updates are posted back with runOnUiThread.
                new AsyncTask<Void, Void, Void>() {
					@Override protected Void doInBackground(Void... arg0) {
						
						ArrayList<String> responseList = null;
						ArrayList<String> skuList = new ArrayList<String> (Arrays.asList(getConfig().getCoinPackages()));
						Bundle querySkus = new Bundle();
						querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
						if (mService != null) {
							try {
    							 Bundle skuDetails = mService.getSkuDetails(3, getPackageName(), "inapp", querySkus);
    							 int response = skuDetails.getInt("RESPONSE_CODE");
    							 if (response == BILLING_RESPONSE_RESULT_OK) {responseList = skuDetails.getStringArrayList("DETAILS_LIST");}
							} catch (RemoteException e) {e.printStackTrace();}
						}
						
						ArrayList<JSONObject> items = new ArrayList<JSONObject>();
						HashMap<String, JSONObject> products = new HashMap<String, JSONObject>();
						
						int i;
						if (responseList != null) {
							for (i=0; i < responseList.size(); i++) {
								String response = responseList.get(i);
								if (response != null) {
                                   JSONObject item = null;
									try {item = new JSONObject(response);} catch (JSONException e) {e.printStackTrace();}
									if (item != null) {
										String productId = item.optString("productId");
										if (productId != null) {
											products.put(productId, item);
										}
									}
								}
							}
						}
						
						// Rebuilding from skuList keeps the config's order instead of the order
						// the store returned.
						for (i=0; i < skuList.size(); i++) {
							String productId = skuList.get(i);
							if (products.containsKey(productId)) {items.add(products.get(productId));}
						}
						
						if (items.size() > 0) {
							final ArrayList<HashMap<String, Object>> adapterData = new ArrayList<HashMap<String,Object>>();
							for (i=0; i < items.size(); i++) {
								JSONObject item = items.get(i);
								HashMap<String, Object> props = new HashMap<String, Object>();
								props.put("title", item.optString("title"));
								props.put("price", item.optString("price"));
								props.put("productId", item.optString("productId"));
								adapterData.add(props);
							}
							
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									d.findViewById(R.id.loading).setVisibility(View.GONE);
									ListView list = (ListView) d.findViewById(R.id.list);
									list.setVisibility(View.VISIBLE);
									SimpleAdapter mAdapter = new SimpleAdapter(
								        PictureIQActivity.this,
								        adapterData,
								        R.layout.add_coins_list_item,
								        new String[] {"title", "price", "productId"},
								        new int[] {android.R.id.text1, android.R.id.text2, android.R.id.button1}
									);
									// Buttons get the productId as their tag instead of as text,
									// so the click handler knows what to buy; text views get the
									// title and price.
									mAdapter.setViewBinder(new SimpleAdapter.ViewBinder() {
										@Override
										public boolean setViewValue(View view, Object data, String textRepresentation) {
											boolean handled = true;
											if (view instanceof Button) {
												view.setTag(data);
												view.setOnClickListener(new OnClickListener(){
													@Override
													public void onClick(View v) {
														String sku = (String) v.getTag();
														if (sku != null) {purchaseItem(sku); d.dismiss();}
													}
												});
											}
											else if (view instanceof TextView) {
												 ((TextView) view).setText(textRepresentation);
											} else {handled = false;}
											return handled;
										}
									});
									list.setAdapter(mAdapter);
								}
							});
						} else {
							showAlert(translate(R.string.error), translate(R.string.an_error_occurred), false, new Runnable() {
								@Override
								public void run() {
									d.dismiss();
								}
							}, null, translate(R.string.dismiss), null, false);
						}
						return null;
					}
                }.execute();
			}
		});
	}
	
	/**
	 * Posts to the UI thread, so server callbacks on any thread can toggle the loading view.
	 */
	public void setLoading(final boolean loading) {
		runOnUiThread(new Runnable() {
			public void run() {
				if (loading) {
					findViewById(R.id.loading).setVisibility(View.VISIBLE);
				} else {
					findViewById(R.id.loading).setVisibility(View.GONE);
				}
			}
		});
	}

	/**
	 * Same for the smaller top indicator used while Facebook data loads.
	 */
	public void setLoadingTop(final boolean loading) {
		runOnUiThread(new Runnable() {
			public void run() {
				if (loading) {
					findViewById(R.id.loading_top).setVisibility(View.VISIBLE);
				} else {
					findViewById(R.id.loading_top).setVisibility(View.GONE);
				}
			}
		});
	}
	
	/**
	 * Not cancelable and with no cancel button, so the only choice opens the store: the Play Store
	 * app when something handles market links, else the web store page.
	 */
	public void showUpdatePrompt() {
		showAlert(translate(R.string.new_version_available), translate(R.string.please_update), false, new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setData(Uri.parse("market://details?id=" + getApplicationContext().getPackageName()));
				
				if (getPackageManager().resolveActivity(intent, 0) != null) {
					getBaseContext().startActivity(intent);
				} else {
					Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + getApplicationContext().getPackageName()));
					browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					getBaseContext().startActivity(browserIntent);
				}
			}
		}, null, translate(R.string.okay), null, false);
	}
	
	/**
	 * The time is saved before the prompt appears, so the next one waits a day whatever the
	 * answer; Rate marks the app rated, which stops the prompt for good.
	 */
	public void showRatingPrompt() {
		SharedPreferences.Editor editor = getSharedPreferences().edit();
		editor.putLong(PREFS_LAST_RATE_PROMPT, new Date().getTime());
		commitSharedPreferences(editor);

		showAlert(translate(R.string.like_this_game), translate(R.string.rate_us), true, new Runnable() {
			@Override
			public void run() {
				SharedPreferences.Editor editor = getSharedPreferences().edit();
				editor.putBoolean(PREFS_RATED, true);
				commitSharedPreferences(editor);
				
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setData(Uri.parse("market://details?id=" + getApplicationContext().getPackageName()));

				if (getPackageManager().resolveActivity(intent, 0) != null) {
					getBaseContext().startActivity(intent);
				} else {
					Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + getApplicationContext().getPackageName()));
					browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					getBaseContext().startActivity(browserIntent);
				}
			}
		}, null, translate(R.string.rate_5_stars), translate(R.string.no), false);
	}
	
	/**
	 * Copies every extra into a JSON object (putOpt skips null values) so push payloads and server
	 * dialogs share one handler.
	 */
	public void handleDialog(Bundle dialog) {
		JSONObject json = new JSONObject();
		Iterator<String> keys = dialog.keySet().iterator();
		while (keys.hasNext()) {
			String key = keys.next();
			try {
				json.putOpt(key, dialog.get(key));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		handleDialog(json);
	}
	
	public void handleDialog(JSONObject dialog) {handleDialog(dialog, null);}
	
	public void handleDialog(JSONObject dialog, Runnable onShown) {handleDialog(dialog, onShown, null);}
	
	/**
	 * A content_id means the dialog is fetched from Dialogs.info and handled again; onError runs
	 * when that fails or holds no dialog. Otherwise the alert is built from title, content and
	 * button texts, a related notification with a positive id is cancelled, and closeButton true
	 * leaves a single button.
	 */
	public void handleDialog(JSONObject dialog, final Runnable onShown, final Runnable onError) {
		String content_id = dialog.optString("content_id", null);
		if (content_id != null) {
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("content_id", content_id);
			homeRequest("Dialogs.info", params, new AsyncHTTP.HttpJSONListener() {
				@Override public void onSuccess(JSONObject json) { 
	    			JSONObject newDialog = null;
					if (json != null) {
	    				newDialog = json.optJSONObject("dialog");
					}
					if (newDialog != null) {
						handleDialog(newDialog, onShown, onError);
					} else if (onError != null) {
						onError.run();
					}
				}
				
				@Override public void onError() {
					if (onError != null) {onError.run();}
				}
			});
		} else {
			final String type = dialog.optString("type", null);
			String title = dialog.optString("title", null);
			String content = dialog.optString("content", null);
			String okayText = dialog.optString("okay", null);
			String cancelText = dialog.optString("cancel", null);
			boolean useCloseButton = dialog.optBoolean("closeButton", false);
			
			int notificationId = dialog.optInt("notificationId", 0);
			if (notificationId > 0) {
				NotificationManager nm = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
				nm.cancel(notificationId);
			}
			
			showAlert(title, content, !useCloseButton, new Runnable() {
				@Override
				public void run() {
					// The positive action depends on type: "update" opens this app's store page,
					// "earn_coins" the coin store, "app_store" the page of the given package,
					// "web_link" the given url, and "dialog" a nested dialog. Any other type only
					// closes the alert.
					if (type != null) {
						if (type.equals("update")) {
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							intent.setData(Uri.parse("market://details?id=" + getApplicationContext().getPackageName()));
							
							if (getPackageManager().resolveActivity(intent, 0) != null) {
								getBaseContext().startActivity(intent);
							} else {
								Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + getApplicationContext().getPackageName()));
								browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								getBaseContext().startActivity(browserIntent);
							}
						} else if (type.equals("earn_coins")) {
							clickAddCoins();
						} else if (type.equals("app_store")) {
							String packageName = dialog.optString("package", null);
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							intent.setData(Uri.parse("market://details?id=" + packageName));
							
							if (getPackageManager().resolveActivity(intent, 0) != null) {
								getBaseContext().startActivity(intent);
							} else {
								Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + packageName));
								browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								getBaseContext().startActivity(browserIntent);
							}
						} else if (type.equals("web_link")) {
							String url = dialog.optString("url");
							Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
							browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							getBaseContext().startActivity(browserIntent);
						} else if (type.equals("dialog")) {
							JSONObject newDialog = dialog.optJSONObject("dialog");
							if (newDialog != null) {handleDialog(newDialog);}
						}
					}
				}
			}, null, okayText, cancelText, false);
			// Runs right after showAlert returns; when called off the UI thread the alert may not
			// be on screen yet.
			if (onShown != null) {onShown.run();}
		}
	}

	public static void setBackupContext(Context ctxt) {backupContext = ctxt;}
	
	/**
	 * Prefers the live activity and falls back to the context set with setBackupContext; null when
	 * neither exists.
	 */
	public static Context getContext() {return (getInstance() != null ? getInstance() : backupContext);}
	
	public static PictureIQActivity getInstance() {return _instance;}
	
	public void setFileContents(String path, String contents) {setFileContents(getApplicationContext(), path, contents);}
	
	/**
	 * Overwrites the named private file in the app's files directory with the string's bytes; IO
	 * errors are only logged.
	 */
	public static void setFileContents(Context context, String path, String contents) {
		try {
    		FileOutputStream fos = context.openFileOutput(path, Context.MODE_PRIVATE);
    		fos.write(contents.getBytes());
    		fos.close();
    	} catch (IOException e) {
    		e.printStackTrace();
    	}
	}
	
	public String getFileContents(String path) {return getFileContents(this.getApplicationContext(), path);}
	
	/**
	 * Reads the whole file in 1 KB chunks into memory; returns null when the file is missing or a
	 * read fails.
	 */
	public static byte[] getFileByteArray(File file) {
		if (file.exists()) {
			InputStream is;
			try {
		        FileInputStream fis = new FileInputStream(file);
		        is = new BufferedInputStream(fis, 1024);
		        if (is != null) {
		    		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		    		int bytesRead;
		    		byte[] dataArray = new byte[1024];
		    		while((bytesRead = is.read(dataArray, 0, 1024)) != -1) {
		    			bos.write(dataArray, 0, bytesRead);
		    		}
		    		byte[] contents = bos.toByteArray();
		            fis.close();
		            return contents;
		        }
	    	} catch (FileNotFoundException e) {
	    	} catch (IOException e) {}
		}
		return null;
	}
	
	/**
	 * Decodes the bytes as UTF-8; null when the file could not be read.
	 */
	public static String getFileContents(File file) {
		String contents = null;
		byte[] bytes = getFileByteArray(file);
		if (bytes != null) {
			try {
				contents = new String(bytes, "UTF-8");
			} catch (IOException e) {}
		}
		return contents;
	}
	
	/**
	 * The path is relative to the app's private files directory, the same place openFileOutput
	 * writes.
	 */
	public static String getFileContents(Context context, String path) {
		File file = context.getFileStreamPath(path);
		return getFileContents(file);
	}
	
	protected static void commitSharedPreferences(SharedPreferences.Editor editor) {
		// commit writes synchronously, so a value is on disk before the next line runs.
		editor.commit();
	}
	
	/**
	 * Created on first use from a file named "class " + package + ".PictureIQActivity", so package
	 * "a.b" gives "class a.b.PictureIQActivity". It stays null while no Context exists, and
	 * callers that call edit() then fail.
	 */
	protected static SharedPreferences getSharedPreferences() {
		if (prefs == null) {
			Context ctxt = getContext();
			if (ctxt != null) {
				String loc = "class " + getContext().getPackageName() + ".PictureIQActivity";
				prefs = ctxt.getSharedPreferences(loc, Context.MODE_PRIVATE);
			}
		}
		return prefs;
	}
	
	/**
	 * Returns the same preferences for every key.
	 */
	protected static SharedPreferences getSharedPreferencesReader(String forKey) {
		return getSharedPreferences();
	}
	
	/**
	 * Unlike the typed getters below, this one has no null check and needs preferences to exist.
	 */
	public static boolean hasPreference(String key) {
		SharedPreferences sprefs = getSharedPreferencesReader(key);
		return sprefs.contains(key);
	}
	
	public static boolean getPreferenceBoolean(String key, boolean defValue) {
		SharedPreferences sprefs = getSharedPreferencesReader(key);
		return (sprefs != null ? sprefs.getBoolean(key, defValue) : defValue);
	}
	
	public static float getPreferenceFloat(String key, float defValue) {
		SharedPreferences sprefs = getSharedPreferencesReader(key);
		return (sprefs != null ? sprefs.getFloat(key, defValue) : defValue);
	}
	
	public static int getPreferenceInt(String key, int defValue) {
		SharedPreferences sprefs = getSharedPreferencesReader(key);
		return (sprefs != null ? sprefs.getInt(key, defValue) : defValue);
	}
	
	/**
	 * A value stored under another type throws ClassCastException, which is caught, and the
	 * default is returned.
	 */
	public static long getPreferenceLong(String key, long defValue) {
		SharedPreferences sprefs = getSharedPreferencesReader(key);
		if (sprefs != null) {
			try {
				defValue = sprefs.getLong(key, defValue);
			} catch (ClassCastException e) {
				e.printStackTrace();
			}
		}
		return defValue;
	}
	
	public static String getPreferenceString(String key, String defValue) {
		SharedPreferences sprefs = getSharedPreferencesReader(key);
		return (sprefs != null ? sprefs.getString(key, defValue) : defValue);
	}
	
	/**
	 * Server-assigned id saved by processHomeResponse and sent back as user_id with every home
	 * request.
	 */
	public static String getServerUserId() {
		return getPreferenceString(PREFS_USER_ID, null);
	}
	
	protected static void setUserId(String user_id) {
		SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putString(PREFS_USER_ID, user_id);
		commitSharedPreferences(editor);
	}
	
	/**
	 * Server-assigned account id, saved and sent back the same way as the user id.
	 */
	public static String getAccountId() {
		return getPreferenceString(PREFS_ACCOUNT_ID, null);
	}
	
	protected static void setAccountId(String account_id) {
		SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putString(PREFS_ACCOUNT_ID, account_id);
		commitSharedPreferences(editor);
	}
	
	public static int getCoins() {
		return getPreferenceInt(PREFS_COINS, 0);
	}
	
	/**
	 * Stores the balance, then updates the coin label on the UI thread when the activity and label
	 * exist. Static so server callbacks can call it without an activity reference.
	 */
	protected static void setCoins(final int coinAmount) {
		SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putInt(PREFS_COINS, coinAmount);
		commitSharedPreferences(editor);
		
		final PictureIQActivity activity = PictureIQActivity.getInstance();
		if (activity != null) {
			final TextView coinBalance = (TextView) activity.findViewById(R.id.coin_balance); 
			if (coinBalance != null)
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {coinBalance.setText(String.valueOf(coinAmount));}
				});
		}
	}
	
	public static int getUserPoints() {
		return getPreferenceInt(PREFS_POINTS, 0);
	}
	
	/**
	 * Points share the level label: a non-zero value replaces the label text, and zero leaves it
	 * alone.
	 */
	protected static void setUserPoints(final int points) {
		SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putInt(PREFS_POINTS, points);
		commitSharedPreferences(editor);
		
		final PictureIQActivity activity = PictureIQActivity.getInstance();
		if (activity != null) {
			final TextView levelText = (TextView) activity.findViewById(R.id.level); 
			if (points != 0 & levelText != null) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() { levelText.setText(String.valueOf(points)); }
				});
			}
		}
	}
	
	public static int getLevel() {
		return getPreferenceInt(PREFS_LEVEL, 0);
	}
	
	/**
	 * The level is always stored but only shown while stored points are zero; with points 0 and
	 * level 7 the label reads "7", and with points 350 it keeps showing the points.
	 */
	protected static void setLevel(final int levelAmount) {
		SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putInt(PREFS_LEVEL, levelAmount);
		commitSharedPreferences(editor);
		
		final PictureIQActivity activity = PictureIQActivity.getInstance();
		int usesPoints = getUserPoints();
		if (usesPoints == 0 & activity != null) {
			final TextView levelText = (TextView) activity.findViewById(R.id.level); 
			if (levelText != null)
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {levelText.setText(String.valueOf(levelAmount));}
				});
		}
	}
	
	/**
	 * False until a login succeeds or the player picks Skip; onResume keeps showing the welcome
	 * prompt while it is false.
	 */
	public static boolean isFacebookStepCompleted() {
		return getPreferenceBoolean(PREFS_FB_STEP_COMPLETED, false);
	}

	public static void setFacebookStepCompleted(boolean completed) {
		SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putBoolean(PREFS_FB_STEP_COMPLETED, completed);
        commitSharedPreferences(editor);
	}
	/**
	 * Persisted flag that onResume reads to hold back its prompts while it is set.
	 */
	public static boolean isFBViewerOpen() {		
		return getPreferenceBoolean(PREFS_IS_FBVIEWEROPEN, false);
	}

	public static void setFBViewerOpen( boolean completed) {		
			SharedPreferences.Editor editor = getSharedPreferences().edit();
	        editor.putBoolean(PREFS_IS_FBVIEWEROPEN, completed);
	        commitSharedPreferences(editor);
	}
	
	/**
	 * Built on first use from the stored config file; a missing or unreadable file leaves data
	 * null, so every getter returns its default.
	 */
	public static Config getConfig() {
		if (config == null) {
			config = new Config();
			String configData = getFileContents(getContext(), FILE_CONFIG);
			if (configData != null) {
				try {
					JSONObject json = new JSONObject(configData);
					config.update(json);
				} catch (JSONException e) {
					e.printStackTrace();
					// Bad JSON, do nothing.
				}
			}
		}
		return config;
	}
	
	/**
	 * A config object is written to the file and a null one deletes it; either way the in-memory
	 * config then takes the new data, and null brings back all defaults.
	 */
	public static void setConfig(JSONObject configData) {
		if (configData != null) {
			try {
				FileOutputStream fos = getContext().openFileOutput(FILE_CONFIG, Context.MODE_PRIVATE);
				fos.write(configData.toString().getBytes());
				fos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			File f = getContext().getFileStreamPath(FILE_CONFIG);
            if (f.exists()) {
            	f.delete();
            }
		}
		
		getConfig().update(configData);
	}

	/**
	 * Maps the installed package name to its server base URL; a package not in the list yields
	 * null.
	 */
	public static String getHomeUrl() {
		String pack = getCurrentPackageName();
		String url = null;
		if(pack.equals("com.welvalix.liq")){
        	url = "/";
		} else if(pack.equals("com.welvalix.logoiq")){
			url = "http://live.example/logoiq/";
		} else if(pack.equals("com.welvalix.liqtest")){
			url = "http://staging.example/logoiq_test/";
		}else if(pack.equals("com.welvalix.piqtest")){
			url = "http://staging.example/guesstheword_lang_test";
		}else if(pack.equals("com.welvalix.fotosci")){
			url = "http://live.example/guesstheword_es";
		}else if(pack.equals("com.welvalix.photosqi")){
			url = "http://live.example/guesstheword_fr";
		}else if(pack.equals("com.welvalix.pictureiq")){
			url = "http://live.example/guesstheword";
		}else if(pack.equals("com.welvalix.jppictureiq")){
			url = "http://live.example/guesstheword_jp";
		}else if(pack.equals("com.welvalix.ptpictureiq")){
			url = "http://live.example/guesstheword_port";
		}else if(pack.equals("com.welvalix.itpictureiq")){
			url = "http://live.example/guesstheword_it";
		} else {
			url = null;
		}
		return url;
	}
	/**
	 * The API endpoint is the base URL with "/api.php" added.
	 */
	public static String getHomeRequestUrl() {return getHomeUrl() + "/api.php";}
	
	public static AsyncFacebookRunner getFacebookRunner() {return getFacebookRunner(null);}
	/**
	 * The runner is created together with its Facebook object in getFacebook, so this only returns
	 * it; null when no runner map exists.
	 */
	public static AsyncFacebookRunner getFacebookRunner(String fbAppId) {
		Facebook fb = getFacebook(fbAppId);
		return (fb != null && mAsyncRunners != null ? mAsyncRunners.get(fb) : null);
	}
	
	public static Facebook getFacebook() {return getFacebook(null);}
	/**
	 * Keeps one Facebook object per app id, with a null id meaning the configured APPID. While its
	 * session is not valid, the saved token and expiry are put back on it, but only when they were
	 * saved for the same app id.
	 */
	public static Facebook getFacebook(String fbAppId) {
		if (fbAppId == null) {fbAppId = getConfig().getFBAppId();}
		
		if (mFacebooks == null) {mFacebooks = new HashMap<String, Facebook>();}
		
		Facebook fb = mFacebooks.get(fbAppId);
		if (fb == null) {
			fb = new Facebook(fbAppId);
			mFacebooks.put(fbAppId, fb);
			if (mAsyncRunners == null) {mAsyncRunners = new HashMap<Facebook, AsyncFacebookRunner>();}
			mAsyncRunners.put(fb, new AsyncFacebookRunner(fb));
		}

		if (!fb.isSessionValid()) {
			String savedAppId = getPreferenceString(PREFS_FB_APP_ID, null);
			String access_token = getPreferenceString(PREFS_FB_ACCESS_TOKEN, null);
			long expires = getPreferenceLong(PREFS_FB_ACCESS_EXPIRES, 0);

			if (savedAppId != null && savedAppId.equals(fbAppId)) {
				if (access_token != null) fb.setAccessToken(access_token);
				if (expires != 0) fb.setAccessExpires(expires);
			}
		}
		return fb;
	}
	/**
	 * The flag makes hasFBSession report false until the next successful login clears it.
	 */
	public static void invalidateFBSession() {
		SharedPreferences.Editor editor = getSharedPreferences().edit();
		editor.putBoolean(PREFS_FB_SESSION_INVALID, true);
        commitSharedPreferences(editor);
	}

	public static boolean hasFBSession() {return hasFBSession(null);}
	/**
	 * False while the invalid flag is set, even if the stored token has not expired.
	 */
	public static boolean hasFBSession(String fbAppId) {
		boolean hasSession = false;
		if (!getPreferenceBoolean(PREFS_FB_SESSION_INVALID, false)) {
			Facebook fb = getFacebook(fbAppId);
			if (fb != null) {hasSession = fb.isSessionValid();}
		}
		return hasSession;
	}
	
	public void requireFBLogin(final Facebook.DialogListener listener) {requireFBLogin(null, listener);}
	/**
	 * With a valid session the listener gets onComplete(null) on the UI thread, so listeners must
	 * accept null values. Otherwise the flag is set before authorize so onActivityResult forwards
	 * the result. A successful login saves the app id, token and expiry, clears the invalid flag,
	 * calls the listener and refreshes the cached profile and friends.
	 */
	public void requireFBLogin(String fbAppId, final Facebook.DialogListener listener) {
		final Facebook fb = getFacebook(fbAppId);
		if (PictureIQActivity.hasFBSession(fbAppId)) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					listener.onComplete(null);
				}
			});
		} else {
			final DialogListener fullListener = new DialogListener(){
				@Override 
				public void onComplete(Bundle values) {
					runFacebookAuthorize = false;
					
					SharedPreferences.Editor editor = getSharedPreferences().edit();
					editor.putString(PREFS_FB_APP_ID, fb.getAppId());
					editor.putString(PREFS_FB_ACCESS_TOKEN, fb.getAccessToken());
			        editor.putLong(PREFS_FB_ACCESS_EXPIRES, fb.getAccessExpires());
			        editor.putBoolean(PREFS_FB_SESSION_INVALID, false);
			        commitSharedPreferences(editor);
					if (listener != null) {listener.onComplete(values);}
					PictureIQActivity.updateFBMe();
					PictureIQActivity.updateFBFriends();
				}
				
			    @Override 
			    public void onFacebookError(FacebookError e) {
			    	runFacebookAuthorize = false;
			    	if (listener != null) {listener.onFacebookError(e);}
			    }
			    
			    @Override 
			    public void onError(DialogError e) {
			    	runFacebookAuthorize = false;
			    	if (listener != null) {listener.onError(e);}
			    }
			    
			    @Override 
			    public void onCancel() {
			    	runFacebookAuthorize = false;
			    	if (listener != null) {listener.onCancel();}
			    }
			};
			runFacebookAuthorize = true;
        	runFacebookAuthorizeAppId = fb.getAppId();
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					fb.authorize(PictureIQActivity.this, PictureIQActivity.getConfig().getFBPermissions(), fullListener);
				}
			});
	    }
	}
	
	/**
	 * Read from the cached profile; null until updateFBMe has stored one.
	 */
	public static String getFacebookId() {
		String id = null;
		JSONObject fbme = getFBMe();
		if (fbme != null) {
			id = fbme.optString("id", null);
		}
		return id;
	}

	/**
	 * Parses the profile JSON cached in preferences; null when nothing is stored or the text does
	 * not parse.
	 */
	public static JSONObject getFBMe() {
		String jsonRaw = getPreferenceString(PREFS_FB_ME, null);
		JSONObject json = null;
		if (jsonRaw != null) {
			try {
				json = new JSONObject(jsonRaw);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return json;
	}

	public static void updateFBMe() {updateFBMe(null);}
	/**
	 * Asks Facebook for the player's profile and hands the reply to FacebookSyncListener. With no
	 * session nothing is requested and onDone never runs.
	 */
	public static void updateFBMe(final Runnable onDone) {
		if (PictureIQActivity.hasFBSession()) {
			Bundle params = new Bundle();
    		getFacebookRunner().request("me", params, new FacebookSyncListener(onDone));
    	}
	}
	
	/**
	 * Turns the cached friends reply into a list of friend objects; null when nothing is cached or
	 * it has no data array, and possibly an empty list.
	 */
	public static ArrayList<JSONObject> getFBFriends() {
		ArrayList<JSONObject> friends = null;
		String jsonRaw = getPreferenceString(PREFS_FB_FRIENDS, null);
		JSONObject json = null;
		if (jsonRaw != null) {
			try {
				json = new JSONObject(jsonRaw);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		if (json != null) {
			JSONArray data = json.optJSONArray("data");
			if (data != null) {
				friends = new ArrayList<JSONObject>();
				for (int i=0; i < data.length(); i++) {
					JSONObject friend = data.optJSONObject(i);
					if (friend != null) {friends.add(friend);}
				}
			}
		}
		return friends;
	}

	public static void updateFBFriends() {updateFBFriends(null);}
	/**
	 * Caches the whole friends reply with names, install flag and devices. A reply with an "error"
	 * key or a Facebook error marks the session invalid instead. Every callback runs onDone, but
	 * with no session nothing is requested and onDone never runs.
	 */
	public static void updateFBFriends(final Runnable onDone) {
		if (PictureIQActivity.hasFBSession()) {
			Bundle params = new Bundle();
			params.putString("fields", "name,first_name,last_name,installed,devices");
    		getFacebookRunner().request("me/friends", params, new AsyncFacebookRunner.RequestListener() {
    			@Override
    			public void onComplete(String response, Object state) {
    				JSONObject json = null;
    				try {
    					json = new JSONObject(response);
    				} catch (JSONException e) {e.printStackTrace();}
    	    		if (json != null) {
    	    			boolean hasError = json.has("error");
    	    			if (hasError) {
    		    			PictureIQActivity.invalidateFBSession();
    		    		} else {
	    		    		SharedPreferences.Editor editor = getSharedPreferences().edit();
							editor.putString(PREFS_FB_FRIENDS, json.toString());
					        commitSharedPreferences(editor);
    		    		}
    	    		}
    	    		
    	    		if (onDone != null) {onDone.run();}
    			}

				@Override
				public void onIOException(IOException e, Object state) {
					if (onDone != null) {onDone.run();}
				}

				@Override
				public void onFileNotFoundException(FileNotFoundException e, Object state) {
					if (onDone != null) {onDone.run();}
				}

				@Override
				public void onMalformedURLException(MalformedURLException e, Object state) {
					if (onDone != null) {onDone.run();}
				}
				
				@Override
				public void onFacebookError(FacebookError e, Object state) {
	    			PictureIQActivity.invalidateFBSession();
					if (onDone != null) {onDone.run();}
				}
    		});
    	}
	}
	
	/**
	 * The versionName of the installed package, or null when it cannot be read.
	 */
	public static String getAppVersion() {
		try {
			PackageInfo pInfo = getContext().getPackageManager().getPackageInfo(
					getContext().getPackageName(), 0);
			String versionName = pInfo.versionName;
			if (versionName != null) return versionName;
		} catch (PackageManager.NameNotFoundException e) {}
		return null;
	}
	
	/**
	 * Null when there is no Context or the lookup throws.
	 */
	public static String getCurrentPackageName() {
		try {
			 String packageName= getContext().getPackageName();
			    if (packageName != null) return packageName;
			    } catch (Exception e) {}
			    return null;
	}
	
	/**
	 * Compiled once on first use and reused.
	 */
	public static Pattern getEmailPattern() {
		if (PictureIQActivity.emailPattern == null) {PictureIQActivity.emailPattern = Pattern.compile(PictureIQActivity.EMAIL_REGEX);}
		return PictureIQActivity.emailPattern;
	}
	
	/**
	 * Null counts as not valid.
	 */
	public static boolean isEmailValid(String email) {
        return (email != null ? PictureIQActivity.getEmailPattern().matcher(email).find() : false);
	}
	
	/**
	 * A null type uses the cached default address; otherwise the first account of that type, or
	 * null when there is none.
	 */
	public static String getOwnerEmail(String limitType) {
		String ownerEmail;
		if (limitType == null) {
			ownerEmail = getOwnerEmail();
		} else {
			ArrayList<String> emails = getOwnerEmails(limitType);
			ownerEmail = (emails.size() > 0 ? emails.get(0) : null);
		}
		return ownerEmail;
	}
	
	/**
	 * Caches the name and type of the best-ranked account in static fields; with no matching
	 * accounts both stay null and the lookup runs again on the next call.
	 */
	public static String getOwnerEmail() {
		if (ownerEmail == null) {
			ArrayList<Account> accounts = getOwnerEmailAccounts();
			if (accounts.size() > 0) {
				Account account = accounts.get(0);
				ownerEmail = account.name;
				ownerEmailType = account.type;
			}
		}
		return ownerEmail;
	}
	
	public static String getOwnerEmailType() {
		// Called for its side effect of filling ownerEmailType.
		getOwnerEmail();
		return ownerEmailType;
	}
	
	public static ArrayList<String> getOwnerEmails() {return getOwnerEmails(null);}
	/**
	 * Keeps the names of accounts whose type equals accountType, or all of them when the type is
	 * null, in ranked order.
	 */
	public static ArrayList<String> getOwnerEmails(String accountType) {
		ArrayList<String> emails = new ArrayList<String>();
		ArrayList<Account> accounts = getOwnerEmailAccounts();
		for (int i=0; i < accounts.size(); i++) {
			Account account = accounts.get(i);
			if (account != null) {
				boolean passAll = true;
				if (accountType != null) {
					passAll &= (account.type != null && account.type.equals(accountType));
				}
				
				if (passAll) {emails.add(account.name);}
			}
		}
		return emails;
	}
	
	public static ArrayList<Account> getOwnerEmailAccounts() {return getOwnerEmailAccounts(new String[] {PictureIQActivity.ACCOUNT_TYPE_GOOGLE});}
	/**
	 * Keeps device accounts whose name matches the email pattern, then sorts them so preferred
	 * account types come first.
	 */
	public static ArrayList<Account> getOwnerEmailAccounts(final String[] typePriorities) {
		AccountManager am = AccountManager.get(getContext());
		Account[] accounts = am.getAccounts();
		ArrayList<Account> emailAccounts = new ArrayList<Account>();
		for (int i=0; i < accounts.length; i++) {
			String email = accounts[i].name;
			Pattern pattern = PictureIQActivity.getEmailPattern();
			Matcher matcher = pattern.matcher(email);
			if (matcher.find()) {emailAccounts.add(accounts[i]);}
		}
		sortAccountTypes(emailAccounts, typePriorities);
		return emailAccounts;
	}
	
	/**
	 * Each account ranks as the list length minus the index of its first matching type, and
	 * unlisted types rank -1; higher ranks sort first. With priorities {google, facebook}, google
	 * ranks 2, facebook 1 and others -1. Collections.sort is stable, so equal ranks keep their
	 * AccountManager order.
	 */
	protected static void sortAccountTypes(List<Account> accounts, final String[] typePriorities) {
		Collections.sort(accounts, new Comparator<Account>() {
	        @Override
	        public int compare(Account account1, Account account2) {
	        	Integer account1EffectiveType = -1;
	        	Integer account2EffectiveType = -1;
	        	
	        	for (int i = 0; i < typePriorities.length; i++) {
	        		String type = typePriorities[i];
	        		if (account1EffectiveType < 0 && account1.type != null && account1.type.equals(type)) {
	        			account1EffectiveType = (typePriorities.length - i);
	        		}
	        		if (account2EffectiveType < 0 && account2.type != null && account2.type.equals(type)) {
	        			account2EffectiveType = (typePriorities.length - i);
	        		}
	        	}
	        	
	        	return account2EffectiveType.compareTo(account1EffectiveType);
	        }
		});
	}
	
	/**
	 * Read from the private file on first use and cached; null until an id has been saved.
	 */
	public static String getGCMRegistrationId() {
		if (GCMRegId == null) GCMRegId = getFileContents(getContext(), FILE_GCM_ID);
		return GCMRegId;
	}

	public static void setGCMRegistrationId(String id) {
		// Does nothing when the id is unchanged; a new id is written to the file and null deletes
		// the file.
		if (GCMRegId == null || id == null || !id.equals(GCMRegId)) {
			GCMRegId = id;

			if (GCMRegId != null) {
				try {
            		FileOutputStream fos = getContext().openFileOutput(FILE_GCM_ID, Context.MODE_PRIVATE);
            		fos.write(GCMRegId.getBytes());
            		fos.close();
            	} catch (IOException e) {
            		e.printStackTrace();
            	}
			} else {
				File f = getContext().getFileStreamPath(FILE_GCM_ID);
				if (f.exists()) f.delete();
			}
		}
	}
	
	public static void updateGCMRegistrationId() {updateGCMRegistrationId(null);}
	/**
	 * Sends App.updatePushKey; the current key goes out as push_key through addServerParams, and
	 * an old key to drop can be named with unregisterId.
	 */
	public static void updateGCMRegistrationId(String unregisterId) {
		HashMap<String, String> params = new HashMap<String, String>();
		if (unregisterId != null) {params.put("unregister_push_key", unregisterId);}
		homeRequest("App.updatePushKey", params, null);
	}
	
	/**
	 * Gets a buy intent from billing API version 3 and starts it with request code 1001, so the
	 * result arrives in onActivityResult. When the item is already owned, owned purchases are read
	 * page by page and the matching one is verified again, which consumes it afterwards.
	 */
	public void purchaseItem(String productId) {
		Bundle buyIntentBundle = null;
		try {buyIntentBundle = mService.getBuyIntent(3, getPackageName(), productId, "inapp", "");}
		catch (RemoteException e) {e.printStackTrace();}
		if (buyIntentBundle != null) {
			int response = buyIntentBundle.getInt("RESPONSE_CODE");
			if (response == BILLING_RESPONSE_RESULT_OK) {
				PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
				if (pendingIntent != null) {
					try {
						startIntentSenderForResult(pendingIntent.getIntentSender(), 1001, new Intent(), Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0));
					} catch (IntentSender.SendIntentException e) {e.printStackTrace();}
				}
			} else if (response == BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED) {
				ArrayList<String> purchaseItems = new ArrayList<String>();
				ArrayList<String> purchaseDatas = new ArrayList<String>();
				ArrayList<String> purchaseSignatures = new ArrayList<String>();
				Bundle purchases;
				String continuationToken = null;
				// Pages are read until the service returns no continuation token; the three lists
				// stay index-aligned, so one index finds the item, its data and its signature.
				do {
					purchases = null;
					try {purchases = mService.getPurchases(3, getPackageName(), "inapp", continuationToken);}
					catch (RemoteException e) {e.printStackTrace();}
					if (purchases != null) {
						if (purchases.getInt("RESPONSE_CODE", -1) == BILLING_RESPONSE_RESULT_OK) {
							purchaseItems.addAll(purchases.getStringArrayList("INAPP_PURCHASE_ITEM_LIST"));
							purchaseDatas.addAll(purchases.getStringArrayList("INAPP_PURCHASE_DATA_LIST"));
							purchaseSignatures.addAll(purchases.getStringArrayList("INAPP_DATA_SIGNATURE_LIST"));
							continuationToken = purchases.getString("INAPP_CONTINUATION_TOKEN");
						}
					}
				} while (continuationToken != null);
				
				int index = purchaseItems.indexOf(productId);
				if (index >= 0) {
					verifyPurchase(productId, purchaseDatas.get(index), purchaseSignatures.get(index));
				}
			}
		}
	}
	
	/**
	 * Sends the product id, the raw purchase JSON and its signature to App.purchase, and the
	 * server's reply sets coins and level. The purchase is consumed after any reply so it can be
	 * bought again; on a request error it stays owned, and purchaseItem's already-owned path
	 * verifies it later.
	 */
	public void verifyPurchase(String productId, String purchaseData, String purchaseSignature) {
		HashMap<String, String> params = new HashMap<String, String>();
		if (productId != null) {
			params.put("product_id", productId);
			JSONObject purchase = null;
			if (purchaseData != null) {
				params.put("android_purchase_data", purchaseData);
				try {purchase = new JSONObject(purchaseData);} catch (JSONException e) {e.printStackTrace();}
			}
			if (purchaseSignature != null) {
				params.put("android_data_signature", purchaseSignature);
			}
			setLoading(true);
			
			String s = null;
			if (purchase != null) {
				s = purchase.optString("purchaseToken", null);
			}
			Log.i("Purchase: ", String.valueOf(productId));
			final String purchaseToken = s;
			homeRequest("App.purchase", params, new AsyncHTTP.HttpJSONListener() {
				@Override
				public void onSuccess(JSONObject json) {
					Log.i("Purchase: ", String.valueOf(json));
					setLoading(false);
					if (json != null) {
						if (json.has("coins")) {setCoins(json.optInt("coins"));}
						if (json.has("level")) {setLevel(json.optInt("level"));}
					} else {onErrorOccurred(true);}
					
					if (purchaseToken != null) {
						try {mService.consumePurchase(3, getPackageName(), purchaseToken);}
						catch (RemoteException e) {e.printStackTrace();}
					}
				}

				@Override
				public void onError() {
					setLoading(false);
					onErrorOccurred();
				}
			});
		}
	}
	
	/**
	 * Saves whatever config the server returns; a force_update flag also shows the update prompt,
	 * which cannot be dismissed.
	 */
	public static void getAppConfig() {
		homeRequest("App.config", null, new AsyncHTTP.HttpJSONListener() {
			@Override
			public void onSuccess(JSONObject json) {
				if (json != null) {
					setConfig(json);
					
					if (json.optBoolean("force_update", false)) {
						PictureIQActivity activity = PictureIQActivity.getInstance();
				    	if (activity != null) {activity.showUpdatePrompt();}
					}
				}
			}

			@Override public void onError() {}
		});
	}

	public static void getUserInfo() {getUserInfo(null);}
	/**
	 * Loads coins, level, points and the current question. lastSource is cleared on either
	 * outcome, after it has gone out with the requests queued so far. A reply without a question
	 * shows the "more puzzles coming" alert.
	 */
	public static void getUserInfo(HashMap<String, String> params) {
		final PictureIQActivity activity = PictureIQActivity.getInstance();
		if (activity != null) {activity.setLoading(true);}
    	homeRequest("App.getUserInfo", params, new AsyncHTTP.HttpJSONListener() { 
    		@Override
    		public void onSuccess(JSONObject json) {
    			lastSource = null;
    			Log.d("UserInfo:",String.valueOf(json));
    			PictureIQActivity activity = PictureIQActivity.getInstance();
    			if (activity != null) {activity.setLoading(false);}

    			if (json != null) {
        			if (json.has("coins")) {setCoins(json.optInt("coins"));}
        			if (json.has("level")) {setLevel(json.optInt("level"));}
        			if (json.has("points")) {setUserPoints(json.optInt("points"));}

					JSONObject question = json.optJSONObject("question");
					Question q = Question.createFromJSON(question,null);
					if (activity != null) {
						activity.setQuestion(q);

						if (q == null) {
							activity.showAlert(translate(R.string.more_puzzles_coming), translate(R.string.please_check_back), false, null, null, translate(R.string.dismiss), null, false);
						}
					}
				} else if (activity != null) {activity.onErrorOccurred();}
    		}

			@Override
			public void onError() {
				lastSource = null;
				PictureIQActivity activity = PictureIQActivity.getInstance();
				if (activity != null) {
					activity.setLoading(false);
					activity.onErrorOccurred();
				}
			}
    	});
	}
	
	/**
	 * Builds the answer from positions 0 upward. It is called only once all numLetters positions
	 * are filled, so the keys are exactly 0 to numLetters-1; tiles "C", "A", "T" at positions 0,
	 * 1, 2 give "CAT". The reply updates points, coins and level and says whether the answer was
	 * right.
	 */
	public void checkQuestionResult() {
    	if (activeQuestion != null) {
	    	HashMap<String, String> params = new HashMap<String, String>();
	    	String answer = "";
	    	for (int i=0; i < selectedTiles.size(); i++) {
	    		if (selectedTiles.containsKey(i)) {
	    			int tileIndex = selectedTiles.get(i);
	    			String tileText = activeQuestion.possibleLetters.get(tileIndex);
	    			if (tileText != null) {answer += tileText;}
	    		}
	    	}
	    	params.put("answer", answer);
	    	
			setLoading(true);
	    	homeRequest("App.checkResult", params, new AsyncHTTP.HttpJSONListener() {
				@Override
				public void onSuccess(JSONObject json) {
					setLoading(false);
					if (json != null) {
	        			if (json.has("points")) {setUserPoints(json.optInt("points"));}
	        			if (json.has("coins")) {setCoins(json.optInt("coins"));}
	        			if (json.has("level")) {setLevel(json.optInt("level"));}
	
	        			boolean success = false;
	        			if (json.has("success")) {success = json.optBoolean("success", false);}
	        			setQuestionSuccess(success);
					} else {onErrorOccurred(true);}
				}
	
				@Override
				public void onError() {
					setLoading(false);
					onErrorOccurred();
				}
			});
    	}
	}
	
	/**
	 * The reply can hold interstitial settings, which createFromJSON stores on the question for
	 * setQuestionSuccess.
	 */
	public void getQuestion() {
		homeRequest("App.getQuestion", null, new AsyncHTTP.HttpJSONListener() {
			@Override
			public void onSuccess(JSONObject json) {
				setLoading(false);
				if (json != null) {
					JSONObject question = json.optJSONObject("question");
					Log.d("getQuesiton:",String.valueOf(question));
					JSONObject interstitial = json.optJSONObject("interstitial");
					Question q = Question.createFromJSON(question,interstitial);
					setQuestion(q);
				} else {onErrorOccurred(true);}
			}
		
			@Override
			public void onError() {
				setLoading(false);
				onErrorOccurred();
			}
		});
	}
	
	/**
	 * Needs a non-null activeQuestion, which checkQuestionResult guarantees. The counter grows on
	 * every answer, but an ad shows only on a correct one when the counter has reached the
	 * frequency and ads are on: with frequency 3, wrong, wrong, right shows the ad and resets the
	 * counter.
	 */
	protected void setQuestionSuccess(final boolean success) {
		
		int frequency = activeQuestion.frequency;
		boolean interstitial_on = activeQuestion.interstital_on;
		
		lastinterstitial++;
		if (success & (lastinterstitial>=frequency) & interstitial_on) {
			lastinterstitial = 0;

			AppLovinInterstitialAd.show(this);
			Log.d("Show ads", "Show ads!!!!!!!!!!!!!");
		}
		
		
		Double rand = Math.random();
		runOnUiThread(new Runnable() {
			public void run() {
				final View successIcon = findViewById(R.id.result_success);
				final View failureIcon = findViewById(R.id.result_failure);
				final CheckBox successCheckBox = (CheckBox) findViewById(R.id.result_success_checkbox);
				final CheckBox failureCheckBox = (CheckBox) findViewById(R.id.result_failure_checkbox);
				
				successCheckBox.setText(getConfig().getSuccessCheckBoxText());
				failureCheckBox.setText(getConfig().getFailureCheckBoxText());
				
				// The share boxes start checked only when a Facebook session exists.
				successCheckBox.setChecked(PictureIQActivity.hasFBSession());
				failureCheckBox.setChecked(PictureIQActivity.hasFBSession());
				
				if (getConfig().isResultCheckBoxEnabled()) {
					successCheckBox.setVisibility(View.VISIBLE);
					failureCheckBox.setVisibility(View.VISIBLE);
				} else {
					successCheckBox.setVisibility(View.GONE);
					failureCheckBox.setVisibility(View.GONE);
				}
				
				// On success getQuestion replaces activeQuestion before the player taps Continue,
				// so the solved question is captured for sharing; bothOnDone shows "more puzzles
				// coming" when no next question arrived.
				final Question currentQuestion = activeQuestion;
				final Runnable bothOnDone = new Runnable() {
					@Override
					public void run() {
						if (activeQuestion == null) {
							showAlert(translate(R.string.more_puzzles_coming), translate(R.string.please_check_back), false, null, null, translate(R.string.dismiss), null, false);
						}
					}
				};
				findViewById(R.id.result_success_continue).setOnClickListener(new OnClickListener() { 
			        public void onClick(View v) {
			        	final Runnable onDone = new Runnable() {
							@Override
							public void run() {
								runOnUiThread(new Runnable() {
									@Override public void run() {
										successIcon.setVisibility(View.GONE);
										bothOnDone.run();
									}
								});
							}
			        	};
			        	// Sharing happens only when the box is both checked and visible; either
			        	// way onDone hides the result panel on the UI thread.
			        	if (successCheckBox.isChecked() && successCheckBox.getVisibility() == View.VISIBLE) {
			        		shareQuestionSuccess(currentQuestion, onDone);
			        	} else {onDone.run();}
			        }
				});
				
				findViewById(R.id.result_failure_continue).setOnClickListener(new OnClickListener() { 
			        public void onClick(View v) {
			        	final Runnable onDone = new Runnable() {
							@Override
							public void run() {
								runOnUiThread(new Runnable() {
									@Override public void run() {
										failureIcon.setVisibility(View.GONE);
										bothOnDone.run();
									}
								});
							}
			        	};
			        	if (failureCheckBox.isChecked() && failureCheckBox.getVisibility() == View.VISIBLE) {
			        		clickFB(currentQuestion, "a_feed_w_", onDone);
			        	} else {onDone.run();}
			        }
				});
				
				successIcon.setTag(rand);
				failureIcon.setTag(rand);
				
				// On success the next question loads behind the result panel. On failure every
				// placed letter goes back to its tile.
				if (success) {
					successIcon.setVisibility(View.VISIBLE);
					failureIcon.setVisibility(View.GONE);

					setLoading(true);
					getQuestion();
				} else {
					successIcon.setVisibility(View.GONE);
					failureIcon.setVisibility(View.VISIBLE);

					// A fresh iterator is taken each round because clickBlank removes entries from
					// selectedTiles; each call removes one, which ends the loop.
					while (selectedTiles.size() > 0) {
						Iterator<Map.Entry<Integer, Integer>> it = selectedTiles.entrySet().iterator();
						Map.Entry<Integer, Integer> entry = it.next();
						clickBlank(entry.getKey());
					}
				}
			}
		});
	}
	
	public void onErrorOccurred() {onErrorOccurred(false);}
	/**
	 * true means the server answered badly: user info reloads right away and an error alert shows.
	 * false means no answer: the player can retry, which reloads user info.
	 */
	public void onErrorOccurred(boolean serverResponded) {
		if (serverResponded) {
			getUserInfo();

			showAlert(translate(R.string.error), translate(R.string.sorry_error), false, null, null, translate(R.string.try_again), translate(R.string.cancel), false);
		} else {
			showAlert(translate(R.string.sorry_error), translate(R.string.check_internet), true, new Runnable() {
				@Override
				public void run() {
					getUserInfo();
				}
			}, null, translate(R.string.try_again), translate(R.string.cancel), false);
		}
	}
	/**
	 * Starts the next server action only when none is active. The wrapper runs the caller's
	 * listener, logs anything it throws, clears the active slot and starts the next one, so one
	 * failing listener cannot stall the queue. Null entries are skipped.
	 */
	protected static synchronized void checkHomeRequestQueue() {
		if (activeHomeRequest == null && homeRequestQueue.size() > 0) {
			HomeRequest request = homeRequestQueue.remove(0);
			if (request != null) {
				activeHomeRequest = request;
				final AsyncHTTP.HttpJSONListener finalListener = request.getHTTPListener();
				AsyncHTTP.HttpJSONListener queueListener = new AsyncHTTP.HttpJSONListener() {
					@Override
					public void onSuccess(JSONObject json) {
						try {if (finalListener != null) {finalListener.onSuccess(json);}} catch (Exception e) {e.printStackTrace();}
						activeHomeRequest = null;
						checkHomeRequestQueue();
					}

					@Override
					public void onError() {
						try {if (finalListener != null) {finalListener.onError();}} catch (Exception e) {e.printStackTrace();}
						activeHomeRequest = null;
						checkHomeRequestQueue();
					}
				};
				_homeRequest(request.getAction(), request.getParams(), queueListener, request.getHeaders(), request.getFiles());
			} else {checkHomeRequestQueue();}
		}
	}

	/**
	 * Same one-at-a-time rule for raw HTTP posts; an active server action keeps its slot until its
	 * own post has finished and its listener has returned.
	 */
	protected static synchronized void checkRequestQueue() {
		if (activeRequest == null && requestQueue.size() > 0) {
			ServerRequest request = requestQueue.remove(0);
			if (request != null) {
				activeRequest = request;
				final AsyncHTTP.HttpListener finalListener = request.getHTTPListener();
				AsyncHTTP.HttpListener queueListener = new AsyncHTTP.HttpListener() {
					@Override
					public void onSuccess(String response) {
						try {if (finalListener != null) {finalListener.onSuccess(response);}} catch (Exception e) {e.printStackTrace();}
						activeRequest = null;
						checkRequestQueue();
					}

					@Override
					public void onError() {
						try {if (finalListener != null) {finalListener.onError();}} catch (Exception e) {e.printStackTrace();}
						activeRequest = null;
						checkRequestQueue();
					}
				};
				serverRequest(request.getUrl(), request.getParams(), queueListener, request.getHeaders(), request.getFiles());
			} else {checkRequestQueue();}
		}
	}
	
	/**
	 * Shortcut with no extra headers or files.
	 */
	public static void homeRequest(String action, HashMap<String, String> params, final AsyncHTTP.HttpJSONListener listener) {
		homeRequest(action, params, listener, null, null);
	}
	
	/**
	 * Every action asks for a gzip response and joins the back of the queue; synchronized, like
	 * the queue checks, so callers on any thread append in order.
	 */
	public static synchronized void homeRequest(String action, HashMap<String, String> params, final AsyncHTTP.HttpJSONListener listener, HashMap<String, String> headers, HashMap<String, File> files) {
		if (headers == null) {headers = new HashMap<String, String>();}
		headers.put("Accept-Encoding", "gzip");
		homeRequestQueue.add(new HomeRequest(action, params, listener, headers, files));
		checkHomeRequestQueue();
	}
	/**
	 * Adds the action as "method", appends the device, user and session fields with the signature,
	 * and queues the post to the API URL. A reply that is not JSON reaches the caller as null, and
	 * ids in a good reply are saved before the caller sees it.
	 */
	private static void _homeRequest(String action, HashMap<String, String> params, final AsyncHTTP.HttpJSONListener listener, HashMap<String, String> headers, HashMap<String, File> files) {
		if (params == null) {params = new HashMap<String, String>();}
		params.put("method", action);
		params = addServerParams(params);
    	String url = getHomeRequestUrl();
    	AsyncHTTP.HttpListener fullListener = new AsyncHTTP.HttpListener() {

			@Override
			public void onSuccess(String response) {
				JSONObject json = null;
				try {
					json = new JSONObject(response);
				} catch (JSONException e) {e.printStackTrace();}
				processHomeResponse(json);
				if (listener != null) {listener.onSuccess(json);}
			}

			@Override
			public void onError() {
				if (listener != null) {listener.onError();}
			}
    		
    	};
    	requestQueue.add(new ServerRequest(url, params, fullListener, headers, files));
    	checkRequestQueue();
	}
	
	/**
	 * Saves user_id and account_id whenever a reply carries them, so later requests identify the
	 * same user.
	 */
	public static void processHomeResponse(JSONObject json) {
		if (json != null) {
			if (json.has("user_id")) {setUserId(json.optString("user_id", null));}
			if (json.has("account_id")) {setAccountId(json.optString("account_id", null));}
		}
	}
	
	public static void serverRequest(String url, HashMap<String, String> params, final AsyncHTTP.HttpListener listener) {
		serverRequest(url, params, listener, null, null);
	}
	
	/**
	 * Builds a multipart POST with each parameter as a UTF-8 text part, each file as a file part,
	 * and the given headers, then hands it to AsyncHTTP. Building the text parts can throw
	 * IOException, in which case the listener's onError runs and nothing is sent.
	 */
	public static void serverRequest(String url, HashMap<String, String> params, final AsyncHTTP.HttpListener listener, HashMap<String, String> headers, HashMap<String, File> files) {
		HttpPost httppost = new HttpPost(url);
		if (params == null) {params = new HashMap<String, String>();}
        Iterator<Map.Entry<String, String>> it;
        try {
        	MultipartEntity entity = new MultipartEntity();
			it = params.entrySet().iterator();
	        while (it.hasNext()) {
	            Map.Entry<String, String> entry = it.next();
	            entity.addPart(entry.getKey(), new StringBody(entry.getValue(), Charset.forName("UTF-8")));
	        }
	        if (files != null) {
	        	Iterator<Map.Entry<String, File>> iter = files.entrySet().iterator();
		        while (iter.hasNext()) {
		            Map.Entry<String, File> entry = iter.next();
		            entity.addPart(entry.getKey(), new FileBody(entry.getValue()));
		        }
	        }
	        httppost.setEntity(entity);
	        if (headers != null) {
	        	it = headers.entrySet().iterator();
		        while (it.hasNext()) {
		            Map.Entry<String, String> entry = it.next();
		            httppost.addHeader(entry.getKey(), entry.getValue());
		        }
	        }
			new AsyncHTTP().execute(new AsyncHTTP.HttpRequestAndListener(httppost, listener));
		} catch (IOException e) {
			if (listener != null) {listener.onError();}
		}
	}
	
	/**
	 * Changes the given map in place. Fields with null values are left out, and level only goes in
	 * above 0. expires_in is milliseconds left, so a token expiring an hour from now gives
	 * "3600000". The signature comes last so it covers every other field.
	 */
	public static HashMap<String, String> addServerParams(HashMap<String, String> params) {
		if (params == null) {params = new HashMap<String, String>();}
		
		String language = Locale.getDefault().getDisplayLanguage();
		if (language != null) {params.put("device_language", language);}
		
		String user_id = getServerUserId();
		if (user_id != null) {params.put("user_id", user_id);}
		
		String account_id = getAccountId();
		if (account_id != null) {params.put("account_id", account_id);}
		
		int lev = getLevel();
		if (lev > 0) {params.put("level", String.valueOf(lev));}
		
		String fb_uid = getFacebookId();
		if (fb_uid != null) {params.put("fb_uid", fb_uid);}
		
		String email = getOwnerEmail();
		if (email != null) {params.put("google_play_email", email);}
		
		String gcm = getGCMRegistrationId();
		if (gcm != null) {params.put("push_key", gcm);}
		
		Context context = getContext();
		if (context != null) {
			String pName = context.getPackageName();
			if (pName != null) {params.put("package", pName);}
		}
		
		if (lastSource != null) {params.put("last_source", lastSource);}
		
		Facebook fb = getFacebook();
		if (fb != null && fb.isSessionValid()) {
	    	params.put("access_token", fb.getAccessToken());
	    	params.put("expires_in", Long.valueOf(fb.getAccessExpires() - new Date().getTime()).toString());
		}
		
		/*
		 * os_version
		 */
		String device_version = Build.VERSION.RELEASE;
		if (device_version != null) {
			params.put("os_version", device_version);
		}
		
		/*
		 * os
		 */
		params.put("os", "Android");
		
		/*
		 * Device
		 */
		String model = Build.MODEL;
		if (model != null) {
			params.put("device", model);
		}
		
		/*
		 * Language
		 */
		String device_lang = Locale.getDefault().getLanguage();
		if (device_lang != null) {
			params.put("language", device_lang);
		}
		
		/*
		 * App version
		 */
		String version = getAppVersion();
		if (version != null) {
			params.put("app_version", version);
		}
		
		// Any old "s" is removed first so the signature never covers itself.
		if (params.containsKey("s")) {params.remove("s");}
		
		params.put("s", generateSignature(params));
		return params;
	}
	
	/**
	 * Sorts the keys and concatenates "key=value..." for each, so {b:"2", a:"1"} gives
	 * "a=1...b=2...". A fixed secret is appended and the text is hashed with MD5. The first four
	 * hex digits are read as a base-16 number, giving a value from 0 to 65535.
	 */
	public static String generateSignature(HashMap<String, String> params) {
		if (params == null) {params = new HashMap<String, String>();}
		
		ArrayList<String> keys = new ArrayList<String>();
		keys.addAll(params.keySet());
		Collections.sort(keys);
		
		String key;
		String value;
		String raw = "";
		for (int i=0; i < keys.size(); i++) {
			key = keys.get(i);
			value = params.get(key);
			raw += key + "=" + value + "...";
		}
		
		
		// Example: a hash starting with "1a2b" gives 0x1a2b, sent as "6699".
		return String.valueOf(Integer.parseInt(md5(raw + "YOUR_SIGNATURE_SECRET").substring(0,4),16));
	}
	
	/**
	 * Joins URL-encoded key=value pairs with "&" in HashMap iteration order, so {a:"x y"} gives
	 * "a=x+y".
	 */
	public static String httpBuildQuery(HashMap<String, String> params) {
		String query = "";
		Iterator<Map.Entry<String, String>> it = params.entrySet().iterator();
		while (it.hasNext()) {
            Map.Entry<String, String> entry = it.next();
            if (query.length() > 0) {query += "&";}
            String charsetName = "UTF-8";
            try {
				query += URLEncoder.encode(entry.getKey(), charsetName) + "=" + URLEncoder.encode(entry.getValue(), charsetName);
			} catch (UnsupportedEncodingException e) {}
		}
		return query;
	}
	
	/**
	 * Returns the MD5 of the UTF-8 bytes as 32 lowercase hex digits, or "" when the digest cannot
	 * be computed.
	 */
	public static String md5(String string) {
		byte[] hash = null;

	    try {hash = MessageDigest.getInstance("MD5").digest(string.getBytes("UTF-8"));} 
	    catch (NoSuchAlgorithmException e) {} 
	    catch (UnsupportedEncodingException e) {}

	    if (hash != null) {
	        StringBuilder hex = new StringBuilder(hash.length * 2);
	        for (byte b : hash) {
	            // Bytes below 0x10 get a leading zero, so 0x0a becomes "0a" and every byte takes
	            // two digits.
	            if ((b & 0xFF) < 0x10) {
	            	hex.append("0");
	            }
	            hex.append(Integer.toHexString(b & 0xFF));
	        }
	        return hex.toString();
	    }
	    
	    return "";
	}

	public static int quickNotification(Context context, CharSequence message) {return quickNotification(context, message, null, null);}
	/**
	 * Shows an auto-cancelling notification that opens the app's launcher activity with the given
	 * action and extras. Request code 0 with FLAG_UPDATE_CURRENT means the notifications share one
	 * PendingIntent, and the latest extras replace earlier ones. The returned id can be passed
	 * back as notificationId so handleDialog can cancel it.
	 */
	public static int quickNotification(Context context, CharSequence message, String action, Bundle extras) {
		PackageManager manager = context.getPackageManager();
		Class<Activity> cls = null;
		try {
			
			cls = (Class<Activity>) Class.forName(
				manager.getLaunchIntentForPackage(context.getPackageName()).getComponent().getClassName()
			);
		} catch(Exception e) {}
		
		Intent notificationIntent = new Intent(context, cls);
		if (action != null) notificationIntent.setAction(action);
		if (extras != null) notificationIntent.putExtras(extras);
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
		builder.setContentIntent(contentIntent)
			.setSmallIcon(R.drawable.ic_launcher)
			.setTicker(message)
			.setWhen(System.currentTimeMillis())
			.setAutoCancel(true)
			.setContentTitle(message);
		Notification n = builder.getNotification();
		
		// The cast keeps the low 32 bits of the millisecond clock, so ids can be negative.
		int notificationId = (int) new Date().getTime();
		nm.notify(notificationId, n);
		return notificationId;
	}
	
	public static int getScreenHeight() {
		return 0;
	}

	public static int getScreenWidth() {
		return 0;
	}
	/**
	 * Language code for the installed package, or "na" for any package not listed.
	 */
	public static String getLanguage(){
		String pack = getCurrentPackageName();
		String language;
		if(pack.equals("com.welvalix.liq")){
        	language = "eng";
		} else if(pack.equals("com.welvalix.logoiq")){
			language = "eng";
		} else if(pack.equals("com.welvalix.liqtest")){
			language = "fr";
		}else if(pack.equals("com.welvalix.piqtest")){
			language = "fr";
		}else if(pack.equals("com.welvalix.fotosci")){
			language = "es";
		}else if(pack.equals("com.welvalix.pictureiq")){
			language = "eng";
		}else if(pack.equals("com.welvalix.photosqi")){
			language = "fr";
		}else if(pack.equals("com.welvalix.ptpictureiq")){
			language = "pt";
		}else if(pack.equals("com.welvalix.itpictureiq")){
			language = "it";
		}else if(pack.equals("com.welvalix.jppictureiq")){
			language = "jp";
		} else {
			language = "na";
		}
		return language;
		
	}
	/**
	 * Holds a server action with its parameters, listener, headers and files until
	 * checkHomeRequestQueue starts it.
	 */
	public static class HomeRequest {
		private String _action;
		private HashMap<String, String> _params;
		private AsyncHTTP.HttpJSONListener _listener;
		private HashMap<String, String> _headers;
		private HashMap<String, File> _files;
		
		public HomeRequest(String action, HashMap<String, String> params, AsyncHTTP.HttpJSONListener listener, HashMap<String, String> headers, HashMap<String, File> files) {
			_action = action;
			_params = params;
			_listener = listener;
			_headers = headers;
			_files = files;
		}
		
		public String getAction() {return _action;}
		public HashMap<String, String> getParams() {return _params;}
		public AsyncHTTP.HttpJSONListener getHTTPListener() {return _listener;}
		public HashMap<String, String> getHeaders() {return _headers;}
		public HashMap<String, File> getFiles() {return _files;}
	}
	/**
	 * Holds a finished POST description until checkRequestQueue sends it.
	 */
	public static class ServerRequest {
		private String _url;
		private HashMap<String, String> _params;
		private AsyncHTTP.HttpListener _listener;
		private HashMap<String, String> _headers;
		private HashMap<String, File> _files;
		
		public ServerRequest(String url, HashMap<String, String> params, AsyncHTTP.HttpListener listener, HashMap<String, String> headers, HashMap<String, File> files) {
			_url = url;
			_params = params;
			_listener = listener;
			_headers = headers;
			_files = files;
		}
		
		public String getUrl() {return _url;}
		public HashMap<String, String> getParams() {return _params;}
		public AsyncHTTP.HttpListener getHTTPListener() {return _listener;}
		public HashMap<String, String> getHeaders() {return _headers;}
		public HashMap<String, File> getFiles() {return _files;}
	}
	
	/**
	 * Wraps the server's config JSON; each getter returns its default when no data is loaded or
	 * its key is missing.
	 */
	public static class Config {
	    private JSONObject data;

		public void update(JSONObject config) {
			data = config;
		}

		/**
		 * Sends the push key to the server again.
		 */
		public void onBootUp() {
			updateGCMRegistrationId();
		}

		public boolean areRequestsEnabled() {return (data != null && data.has("requests_enabled") ? data.optBoolean("requests_enabled", false) : false);}

		public String getRequestText() {
			String defText = translate(R.string.i_challenge_you);
			return (data != null && data.has("requests_text") ? data.optString("requests_text", defText) : defText);
		}

		/**
		 * Defaults to true when the key is missing, but to false when the key holds something that
		 * is not a boolean.
		 */
		public boolean areRequestsSelected() {return (data != null && data.has("requests_selected") ? data.optBoolean("requests_selected", false) : true);}

		public boolean showRequestsSelectAll() {return (data != null && data.has("requests_select_all") ? data.optBoolean("requests_select_all", false) : true);}

		/**
		 * The server gives seconds; 86400 becomes 86,400,000 ms for comparing with clock times in
		 * onResume.
		 */
		public long getRequestsRepeatInterval() {return (data != null && data.has("requests_time_interval") ? data.optLong("requests_time_interval", 0) * 1000 : 0);}

		public boolean isSendCoinsEnabled() {return (data != null && data.has("send_coins_enabled") ? data.optBoolean("send_coins_enabled", false) : false);}

		public String getSendCoinsText() {
			String defText = translate(R.string.here_are_some_coins);
			return (data != null && data.has("send_coins_request_text") ? data.optString("send_coins_request_text", defText) : defText);
		}

		/**
		 * Missing key shows the share boxes on the result panels; false hides them and turns off
		 * sharing there.
		 */
		public boolean isResultCheckBoxEnabled() {return (data != null && data.has("checklist_option") ? data.optBoolean("checklist_option", false) : true);}
		
		public String getSuccessCheckBoxText() {
			String defText = translate(R.string.right_checkbox_text);
			return (data != null && data.has("checklist_right") ? data.optString("checklist_right", defText) : defText);
		}

		public String getFailureCheckBoxText() {
			String defText = translate(R.string.wrong_checkbox_text);
			return (data != null && data.has("checklist_wrong") ? data.optString("checklist_wrong", defText) : defText);
		}

		public String getSuccessFeedTitle() {
			String defText = translate(R.string.right_feed_title);
			return (data != null && data.has("checklist_right_feed_title") ? data.optString("checklist_right_feed_title", defText) : defText);
		}

		public String getSuccessFeedAction() {
			String defText = translate(R.string.claim_reward);
			return (data != null && data.has("checklist_right_feed_action") ? data.optString("checklist_right_feed_action", defText) : defText);
		}
		
		/**
		 * Product ids offered in the coin store, in display order; entries that are not strings
		 * become null. Without config a fixed list of five ids is used.
		 */
		public String[] getCoinPackages() {
			if (data != null && data.has("coin_packages")) {
				JSONArray perms = data.optJSONArray("coin_packages");
				if (perms != null) {
					String[] result = new String[perms.length()];
					for (int i=0; i < perms.length(); i++) {
						result[i] = perms.optString(i, null); 
					}
					return result;
				}
			}
			return new String[] {"coins_10000", "coins_4700", "coins_2100", "coins_740", "coins_330"};
		}
		
		/**
		 * Missing costs read as 0, and clickBombWithRevealLetter shows nothing when both letter
		 * costs are 0.
		 */
		public int getSkipCost() {return (data != null && data.has("skip_cost") ? data.optInt("skip_cost", 0) : 0);}
		public int getRemoveLetterCost() {return (data != null && data.has("remove_letter_cost") ? data.optInt("remove_letter_cost", 0) : 0);}
		public int getRevealLetterCost() {return (data != null && data.has("reveal_letter_cost") ? data.optInt("reveal_letter_cost", 0) : 0);}
		
		public String getFeedTitle() {
			String defText = translate(R.string.can_you_guess_this_word) + "?";
			return (data != null && data.has("feed_title") ? data.optString("feed_title", defText) : defText);
		}

		public String getFeedAction() {
			String defText = translate(R.string.go);
			return (data != null && data.has("feed_action") ? data.optString("feed_action", defText) : defText);
		}

		public String getTagLine() {
			String defText = translate(R.string.join_the_puzzle);
			return (data != null && data.has("tag_line") ? data.optString("tag_line", defText) : defText);
		}
		
		/**
		 * Falls back to a built-in sender id, so a value is returned even without config.
		 */
		public String GCMSenderId() {
			if (data != null && data.has("GCMSenderId")) {
				String s = data.optString("GCMSenderId", null);
				if (s != null) {return s;}
			}
			return "YOUR_GCM_SENDER_ID";
		}
		public String getFBAppName() {
			if (data != null && data.has("APPNAME")) {
				String s = data.optString("APPNAME", null);
				if (s != null) {return s;}
			}
			return translate(R.string.app_name);
		}
		public String getFBAppUrl() {
			if (data != null && data.has("APPURL")) {
				String s = data.optString("APPURL", null);
				if (s != null) {return s;}
			}
			return null;
		}
		
		/**
		 * Null when not configured, and the feed share code then skips the post and just runs
		 * onDone.
		 */
		public String getFeedUrl() {
			if (data != null && data.has("FEEDURL")) {
				String s = data.optString("FEEDURL", null);
				if (s != null) {return s;}
			}
			return null;
		}

		/**
		 * Falls back to a built-in app id; getFacebook uses this when no id is given.
		 */
		public String getFBAppId() {
			if (data != null && data.has("APPID")) {
				String s = data.optString("APPID", null);
				if (s != null) {return s;}
			}
			return "YOUR_FACEBOOK_APP_ID";
		}
		
		/**
		 * Permissions asked for during login; without config only publish_actions is requested.
		 */
		public String[] getFBPermissions() {
			if (data != null && data.has("permissions")) {
				JSONArray perms = data.optJSONArray("permissions");
				if (perms != null) {
					String[] result = new String[perms.length()];
					for (int i=0; i < perms.length(); i++) {result[i] = perms.optString(i, null);}
					return result;
				}
			}
			return new String[] {"publish_actions"};
		}
	}
	
}
