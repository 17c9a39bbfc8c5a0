package com.welvalix.piq;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.android.vending.billing.PlayStore;
import com.facebook.android.Facebook;

import java.lang.reflect.Field;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.GameServer;

/** Runs the app as the start does, on a fresh player and fresh app state for each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	protected Application app;
	protected PlayStore store;

	@Before
	public void freshApp() throws Exception {
		GameServer.start();
		GameServer.reset();
		app = RuntimeEnvironment.getApplication();
		for (String name : new String[] {"prefs", "config", "_instance", "GCMRegId", "ownerEmail", "nextIntent", "lastSource",
				"runFacebookAuthorizeAppId", "mFacebooks", "mAsyncRunners", "activeRequest", "activeHomeRequest"}) {
			set(name, null);
		}
		set("runFacebookAuthorize", false);
		((List<?>) get("requestQueue")).clear();
		((List<?>) get("homeRequestQueue")).clear();
		ImageLoaderView.fileCache = null;
		Facebook.lastDialogAction = null;
		Facebook.lastDialogParams = null;
		PictureIQActivity.setBackupContext(app);
		store = new PlayStore(app);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
			new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
			new ComponentName("com.android.vending", PlayStore.class.getName()), store);
	}

	@After
	public void settleRequests() {
		settle();
	}

	static Field field(String name) throws Exception {
		Field f = PictureIQActivity.class.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	static Object get(String name) throws Exception {return field(name).get(null);}

	static void set(String name, Object value) throws Exception {field(name).set(null, value);}

	/** Marks the first-run Facebook step done, so no welcome alert comes up. */
	protected void returningPlayer() {
		PictureIQActivity.setFacebookStepCompleted(true);
	}

	/** A player signed in to Facebook before: the config, token and profile a login leaves. */
	protected void signedIn() throws Exception {
		PictureIQActivity.setConfig(new JSONObject(GameServer.config.toString()));
		PictureIQActivity.getSharedPreferences().edit()
			.putString(PictureIQActivity.PREFS_FB_APP_ID, PictureIQActivity.getConfig().getFBAppId())
			.putString(PictureIQActivity.PREFS_FB_ACCESS_TOKEN, "token")
			.putLong(PictureIQActivity.PREFS_FB_ACCESS_EXPIRES, System.currentTimeMillis() + 3600000)
			.putString(PictureIQActivity.PREFS_FB_ME, "{\"id\":\"200000000001\",\"name\":\"Pat Player\"}").commit();
	}

	/** Starts the activity and waits until its first requests are answered. */
	protected <T extends PictureIQActivity> T start(Class<T> cls) {
		T activity = Robolectric.buildActivity(cls).setup().get();
		settle();
		return activity;
	}

	/** Idles the main looper until the condition holds (at most 20 s). */
	protected static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) return;
			assertTrue("timed out", System.currentTimeMillis() < end);
			try {Thread.sleep(20);} catch (InterruptedException e) {throw new RuntimeException(e);}
		}
	}

	/** Waits until the home-request queue is empty and nothing is in flight. */
	protected static void settle() {
		waitFor(() -> {
			try {
				return get("activeHomeRequest") == null && ((List<?>) get("homeRequestQueue")).isEmpty()
					&& get("activeRequest") == null;
			} catch (Exception e) {throw new RuntimeException(e);}
		});
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps the enabled tile of each letter of the word in turn, then waits for the answer. */
	protected static void type(PictureIQActivity a, String word) {
		for (char c : word.toCharArray()) {
			for (TextView t : a.tiles) {
				if (t.isEnabled() && t.getText().toString().equals("" + c)) {t.performClick(); break;}
			}
		}
		settle();
	}

	/** The newest alert the app shows through showAlert. */
	protected static AlertDialog alert(PictureIQActivity activity) {
		return activity.showingDialogs.isEmpty() ? null : (AlertDialog) activity.showingDialogs.get(activity.showingDialogs.size() - 1);
	}

	protected static String title(AlertDialog d) {return shadowOf(d).getTitle().toString();}

	protected static void press(AlertDialog alert, int which) {
		alert.getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static String text(android.app.Activity a, int id) {return text(a.getWindow().getDecorView(), id);}

	protected static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	protected static void click(View root, int id) {
		root.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
