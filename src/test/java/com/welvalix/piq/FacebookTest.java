/*
 * Tests the Facebook side of the LogoIQ activity: the first-run welcome and skip alerts, the
 * account-sync offer, the friends leaderboard, the friend inviter with its selection and batching
 * rules, feed sharing and daily coin gifts. Each test starts the activity through begin, either as
 * a new player or as a returning player with a stored login, then drives views and dialogs. It
 * checks both the screen and the parameters the game server recorded for each method. Facebook
 * dialog calls are checked through the last action and parameters the Facebook class records.
 */
package com.welvalix.piq;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.Facebook;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import server.GameServer;

/** First run, sync, leaderboard, invites, share. */
public class FacebookTest extends AppTest {
	/**
	 * Expected recipients of a coin gift, compared as one exact string, so the order matters.
	 */
	static final String FRIENDS = "200000000014,200000000012,200000000013,200000000011";
	logoIQActivity a;

	/**
	 * The returning-player flag and the login have to be stored before start, since start sets the
	 * activity up and waits for its first requests; begin(false) keeps the fresh state, which
	 * brings up the welcome alert.
	 */
	void begin(boolean signedIn) throws Exception {
		if (signedIn) {returningPlayer(); signedIn();}
		a = start(com.welvalix.logoiq.logoIQActivity.class);
	}

	/**
	 * Scans the shown-dialog list from newest to oldest and returns the latest dialog of the class
	 * that is still showing, or null; older dismissed instances are skipped.
	 */
	static <T> T shown(Class<T> c) {
		List<Dialog> l = ShadowDialog.getShownDialogs();
		for (int i = l.size() - 1; i >= 0; i--) if (c.isInstance(l.get(i)) && l.get(i).isShowing()) return c.cast(l.get(i));
		return null;
	}

	static View v(Dialog d) {return d.getWindow().getDecorView();}

	View v() {return a.getWindow().getDecorView();}

	/**
	 * The rows only exist once the list has an adapter, so this idles the looper until one is set
	 * (up to 20 s).
	 */
	static ListView list(Dialog d) {
		ListView l = (ListView) d.findViewById(R.id.list);
		waitFor(() -> l.getAdapter() != null);
		return l;
	}

	/**
	 * Joins the name entry of each row, each with a leading bar, so rows A and B give "|A|B" and a
	 * whole list compares as one string.
	 */
	static String rows(ListView l) {
		String s = "";
		for (int i = 0; i < l.getCount(); i++) s += "|" + ((Map<?, ?>) l.getAdapter().getItem(i)).get("name");
		return s;
	}

	/**
	 * Opens the inviter as a player would: a signed-in start, the leaders button, then Send in the
	 * leaderboard dialog.
	 */
	FacebookInviterDialog invite() throws Exception {
		begin(true);
		click(v(), R.id.leaders);
		click(v(shown(leaderBoardDialog.class)), R.id.send);
		return shown(FacebookInviterDialog.class);
	}

	void tap(ListView l, int row) {
		shadowOf(l).performItemClick(row);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Checks that request_ids holds one prefix_uid entry per recipient, in the given order, with
	 * the prefix taken from the first id up to and including its underscore. For ids "77_1,77_2"
	 * and to "1,2", the string ",1,2" becomes ",77_1,77_2", and dropping the first comma gives the
	 * expected value.
	 */
	void assertRequestIds(String method, String to) {
		String ids = GameServer.last(method).get("request_ids");
		assertEquals(("," + to).replace(",", "," + ids.substring(0, ids.indexOf('_') + 1)).substring(1), ids);
	}

	// The welcome alert's OK logs in, completes the Facebook step and opens the inviter
	@Test
	public void welcomeLogsInAndInvites() throws Exception {
		begin(false);
		assertEquals(app.getString(R.string.welcome_to_app), title(alert(a)));
		press(alert(a), AlertDialog.BUTTON_POSITIVE);
		assertTrue(PictureIQActivity.hasFBSession());
		assertTrue(PictureIQActivity.isFacebookStepCompleted());
		assertNotNull(shown(FacebookInviterDialog.class));
	}

	// Cancel shows the skip blocker; its Skip completes the step, its Connect logs in
	@Test
	public void skipBlocker() throws Exception {
		begin(false);
		// Negative on the welcome alert brings up the are-you-sure blocker, whose negative button
		// is Skip: the step is completed with no session.
		press(alert(a), AlertDialog.BUTTON_NEGATIVE);
		assertEquals(app.getString(R.string.are_you_sure), title(alert(a)));
		press(alert(a), AlertDialog.BUTTON_NEGATIVE);
		assertTrue(PictureIQActivity.isFacebookStepCompleted());
		assertFalse(PictureIQActivity.hasFBSession());
		// Showing the blocker again tests its positive button, Connect, which does create a
		// session.
		a.showFacebookSkipBlocker();
		press(alert(a), AlertDialog.BUTTON_POSITIVE);
		assertTrue(PictureIQActivity.hasFBSession());
	}

	// A first `me` answer asks App.hasFBWebAccount; Yes on the sync alert adds the web coins
	@Test
	public void syncWithFacebook() throws Exception {
		returningPlayer();
		signedIn();
		// Removing the stored profile makes the next me answer a first one, which is what leads to
		// the web-account check.
		PictureIQActivity.getSharedPreferences().edit().remove(PictureIQActivity.PREFS_FB_ME).commit();
		begin(false);
		waitFor(() -> GameServer.last("App.hasFBWebAccount") != null);
		settle();
		assertEquals("200000000001", GameServer.last("App.hasFBWebAccount").get("fb_uid"));
		assertEquals(app.getString(R.string.sync_with_facebook), title(alert(a)));
		press(alert(a), AlertDialog.BUTTON_POSITIVE);
		settle();
		assertEquals("1", GameServer.last("App.getUserInfo").get("fb_sync"));
		assertEquals("600", text(a, R.id.coin_balance));
	}

	// Leaders sends me + installed friends to App.getFriendScores, shows "name\nLevel n" rows; Send opens the inviter
	@Test
	public void leaderboard() throws Exception {
		begin(true);
		click(v(), R.id.leaders);
		leaderBoardDialog d = shown(leaderBoardDialog.class);
		// Rows run from the highest level down, with the player listed as Me. friend_list starts
		// with the player's own id, followed by three of the four FRIENDS ids.
		assertEquals("|Alex Morgan\nLevel 4|Sam Rivera\nLevel 2|Me\nLevel 1", rows(list(d)));
		assertEquals("200000000001,200000000014,200000000012,200000000011", GameServer.last("App.getFriendScores").get("friend_list"));
		click(v(d), R.id.send);
		// Send closes the leaderboard before the inviter is shown.
		assertFalse(d.isShowing());
		assertNotNull(shown(FacebookInviterDialog.class));
	}

	// Friends by name under a select-all row, all checked; Send asks apprequests and tracks "<request>_<uid>"
	@Test
	public void inviteFriends() throws Exception {
		FacebookInviterDialog d = invite();
		ListView l = list(d);
		// Row 0 is select-all and the friends follow in name order, all five rows checked at the
		// start; the to list that is sent keeps its own order, not the row order.
		assertEquals("|Select all|Alex Morgan|Casey Brooks|Jordan Lee|Sam Rivera", rows(l));
		assertEquals(5, l.getCheckedItemCount());
		click(v(d), R.id.send);
		settle();
		assertEquals("apprequests", Facebook.lastDialogAction);
		String to = "200000000012,200000000011,200000000013,200000000014";
		assertEquals(to, Facebook.lastDialogParams.getString("to"));
		assertRequestIds("App.trackRequests", to);
	}

	// Rules: unchecking a friend clears select-all, select-all checks/unchecks all, none selected -> error alert
	@Test
	public void inviteSelection() throws Exception {
		FacebookInviterDialog d = invite();
		ListView l = list(d);
		// Unchecking the friend in row 2 also clears select-all, so the count drops from 5 to 3; a
		// tap on select-all then checks all five, and a second tap clears all.
		tap(l, 2);
		assertEquals(3, l.getCheckedItemCount());
		assertFalse(l.isItemChecked(0));
		tap(l, 0);
		assertEquals(5, l.getCheckedItemCount());
		tap(l, 0);
		assertEquals(0, l.getCheckedItemCount());
		// With nothing checked, Send shows the no-friends alert and makes no Facebook dialog call.
		click(v(d), R.id.send);
		assertEquals(app.getString(R.string.no_friends_selected), shadowOf(alert(a)).getMessage());
		assertNull(Facebook.lastDialogAction);
	}

	// Rule: 120 checked friends go out in apprequests batches of 50, 50 and 20
	@Test
	public void inviteInBatchesOf50() throws Exception {
		FacebookInviterDialog d = invite();
		list(d);
		ArrayList<JSONObject> friends = new ArrayList<JSONObject>();
		// Replaces the friends with 120 made-up ones, ids 300 to 419. One Send then yields two
		// full batches of 50 and a remainder of 20, and each batch is tracked by its own
		// App.trackRequests call.
		for (int i = 0; i < 120; i++) friends.add(new JSONObject().put("id", String.valueOf(300 + i)).put("name", "F" + i));
		d.setFriends(friends);
		shadowOf(Looper.getMainLooper()).idle();
		click(v(d), R.id.send);
		settle();
		List<Integer> sizes = new ArrayList<Integer>();
		for (Map<String, String> r : new ArrayList<Map<String, String>>(GameServer.requests)) {
			if ("App.trackRequests".equals(r.get("method"))) sizes.add(r.get("request_ids").split(",").length);
		}
		assertEquals(Arrays.asList(50, 50, 20), sizes);
	}

	// Rule: a Facebook error on me/friends retries once, then the error alert shows
	@SuppressWarnings("unchecked")
	@Test
	public void inviteRetriesFacebookErrorOnce() throws Exception {
		begin(true);
		// A one-element array lets the anonymous runner increase the count from inside its method.
		int[] asked = {0};
		((Map<Facebook, AsyncFacebookRunner>) get("mAsyncRunners")).put(PictureIQActivity.getFacebook(), new AsyncFacebookRunner(new Facebook("none")) {
			@Override
			public void request(String path, Bundle params, RequestListener listener) {
				if (listener.getClass().getName().startsWith(FacebookInviterDialog.class.getName())) asked[0]++;
				super.request(path, params, listener);
			}
		});
		new FacebookInviterDialog(a).show();
		waitFor(() -> alert(a) != null);
		assertEquals(app.getString(R.string.an_error_occurred), shadowOf(alert(a)).getMessage());
		// Two counted requests: the first try and exactly one retry.
		assertEquals(2, asked[0]);
	}

	// The tilefb button posts the puzzle to the feed
	@Test
	public void shareFeed() throws Exception {
		begin(true);
		click(v(), R.id.tilefb);
		assertEquals("feed", Facebook.lastDialogAction);
		Bundle p = Facebook.lastDialogParams;
		assertEquals("Can you guess this word?", p.getString("name"));
		// The caption opens with one underscore per letter of the five-letter answer, then lists
		// the tile letters in tile order.
		assertTrue(p.getString("caption"), p.getString("caption").startsWith("_ _ _ _ _ (5 letters) possible letters: R P T A N L S P O E I D."));
		assertEquals("http://live.example/logoiq/images/puzzle1.png", p.getString("picture"));
		assertEquals("http://live.example/logoiq/feed.php?src=a_feed_1", p.getString("link"));
	}

	/**
	 * A checked success box marks the win whose coins go to friends; Continue then closes the
	 * result.
	 */
	void win(String word) {
		type(a, word);
		assertTrue(((android.widget.CheckBox) a.findViewById(R.id.result_success_checkbox)).isChecked());
		click(v(), R.id.result_success_continue);
		settle();
	}

	// A checked win sends coins to the friends (CoinRequest.*); a second win the same day: check back tomorrow;
	// with neither coins nor a feed URL the win still closes
	@Test
	public void giftCoinsOncePerDay() throws Exception {
		begin(true);
		// The gift goes to the friend list, so the test waits for that list to load first.
		waitFor(() -> PictureIQActivity.getFBFriends() != null);
		win("APPLE");
		assertEquals(FRIENDS, GameServer.last("CoinRequest.coins_recipients").get("recipients"));
		assertEquals("apprequests", Facebook.lastDialogAction);
		assertEquals(FRIENDS, Facebook.lastDialogParams.getString("to"));
		assertRequestIds("CoinRequest.coins_sent", FRIENDS);
		win("GARDEN");
		// A second checked win on the same day ends with the check-back-tomorrow alert, and the
		// success panel is closed.
		assertEquals(app.getString(R.string.check_back_tomorrow), title(alert(a)));
		assertEquals(View.GONE, a.findViewById(R.id.result_success).getVisibility());
		// With coin sending disabled and FEEDURL removed, a win has nothing to send or post, yet
		// its success panel must still close.
		JSONObject config = new JSONObject(GameServer.config.toString()).put("send_coins_enabled", false);
		config.remove("FEEDURL");
		PictureIQActivity.setConfig(config);
		win("HELICOPTER");
		assertEquals(View.GONE, a.findViewById(R.id.result_success).getVisibility());
	}
}
