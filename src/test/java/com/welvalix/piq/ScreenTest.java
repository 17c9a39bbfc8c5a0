package com.welvalix.piq;

import static android.app.AlertDialog.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.Display;
import android.view.View;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import server.GameServer;

/** Start, report, info, back home, prompts, library screen. */
public class ScreenTest extends AppTest {
	logoIQActivity a;

	logoIQActivity game() {
		returningPlayer();
		return a = start(com.welvalix.logoiq.logoIQActivity.class);
	}

	String ads() {return shadowOf(a.homepageView.addsviewer).getLastLoadedUrl();}

	View home() {return a.homepageView.getWindow().getDecorView();}

	Intent started() {return shadowOf(app).getNextStartedActivity();}

	@Test // The main_liq layout with one picture, home page with sized cross-promo and banner; Start playing closes it
	public void startShowsHomePage() {
		game();
		assertNotNull(a.findViewById(R.id.i_reportimage));
		assertEquals(1, a.pictures.size());
		assertTrue(a.homepageView.isShowing());
		Display d = a.getWindowManager().getDefaultDisplay();
		assertTrue(ads(), ads().endsWith("lang=eng&height=" + d.getHeight() + "&width=" + d.getWidth()));
		assertSame(home().findViewById(R.id.home), a.adView.getParent());
		click(home(), R.id.startplaying);
		assertFalse(a.homepageView.isShowing());
	}

	@Test // Confirm, then the report page for this level and player; back closes it
	public void reportImage() {
		click(game().getWindow().getDecorView(), R.id.i_reportimage);
		press(alert(a), BUTTON_POSITIVE);
		ReportAnImage r = (ReportAnImage) ShadowDialog.getLatestDialog();
		assertEquals("http://games.example/logoiq_test/reportimage.php?qid=1&user_id=1001", shadowOf(r.webview).getLastLoadedUrl());
		click(r.getWindow().getDecorView(), R.id.backfromreportanimage);
		assertFalse(r.isShowing());
	}

	@Test // Report a problem mails with the user id in the subject
	public void reportProblem() {
		click(game().getWindow().getDecorView(), R.id.infobutton);
		press(alert(a), BUTTON_POSITIVE);
		String mail = started().getDataString();
		assertTrue(mail, mail.startsWith("mailto:") && mail.contains("subject=LogoIQ for Android [userid: 1001]"));
	}

	@Test // Back to home shows the home page again and reloads its ads
	public void backToHome() {
		game();
		click(home(), R.id.startplaying);
		String first = ads();
		a.homepageView.addsviewer.loadUrl("about:blank");
		click(a.getWindow().getDecorView(), R.id.backtohomescreen);
		assertTrue(a.homepageView.isShowing());
		assertEquals(first, ads());
	}

	@Test // Rating prompt a day after the last one; Rate opens the store and marks rated; a forced update from the config opens the store
	public void prompts() throws Exception {
		PictureIQActivity.getSharedPreferences().edit()
			.putLong(PictureIQActivity.PREFS_LAST_RATE_PROMPT, System.currentTimeMillis() - 25 * 3600000L).commit();
		String market = "market://details?id=com.welvalix.logoiq";
		ResolveInfo store = new ResolveInfo();
		store.activityInfo = new ActivityInfo();
		store.activityInfo.packageName = "com.android.vending";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(market)), store);
		game();
		assertEquals(1, a.showingDialogs.size());
		press(alert(a), BUTTON_POSITIVE);
		assertTrue(PictureIQActivity.getPreferenceBoolean(PictureIQActivity.PREFS_RATED, false));
		assertEquals(market, started().getDataString());
		GameServer.config.put("force_update", true);
		try {
			PictureIQActivity.getAppConfig();
			settle();
		} finally {
			GameServer.config.remove("force_update");
		}
		press(alert(a), BUTTON_POSITIVE);
		assertEquals(market, started().getDataString());
	}

	@Test // The library screen sizes its four pictures and shows as many as a puzzle has; help offers remove/cancel/reveal and Reveal asks the server
	public void libraryScreen() throws Exception {
		returningPlayer();
		PictureIQActivity p = start(PictureIQActivity.class);
		assertEquals(4, p.pictures.size());
		Display d = p.getWindowManager().getDefaultDisplay();
		View t = p.findViewById(R.id.tiles), b = p.findViewById(R.id.blanks);
		int room = d.getHeight() - 10 - 2 * p.findViewById(R.id.tile1).getLayoutParams().height - t.getPaddingTop() - t.getPaddingBottom()
			- p.findViewById(R.id.blank1).getLayoutParams().height - b.getPaddingTop() - b.getPaddingBottom();
		for (ImageLoaderView v : p.pictures) {
			assertEquals(Math.min(d.getWidth() * 3 / 8, room / 4), v.getLayoutParams().width);
			assertEquals(v.getLayoutParams().width, v.getLayoutParams().height);
		}
		assertEquals(View.GONE, p.pictures.get(3).getVisibility());
		String image = "'http://live.example/logoiq/images/puzzle1.png'";
		p.setQuestion(Question.createFromJSON(new JSONObject("{num_letters:2,num_pictures:4,possible_letters:['A','B'],images:{'1':" + image
			+ ",'2':" + image + ",'3':" + image + ",'4':" + image + "}}"), null));
		shadowOf(Looper.getMainLooper()).idle();
		for (ImageLoaderView v : p.pictures) {assertEquals(View.VISIBLE, v.getVisibility());}
		click(p.getWindow().getDecorView(), R.id.tilebomb);
		AlertDialog h = alert(p);
		assertEquals("Remove", h.getButton(BUTTON_POSITIVE).getText());
		assertEquals("Cancel", h.getButton(BUTTON_NEGATIVE).getText());
		assertEquals("Reveal", h.getButton(BUTTON_NEUTRAL).getText());
		press(h, BUTTON_NEUTRAL);
		settle();
		assertNotNull(GameServer.last("App.revealLetter"));
	}
}
