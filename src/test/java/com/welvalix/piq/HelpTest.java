/*
 * Tests the tile-bomb help dialog and the add-coins purchase list for a returning player on the
 * first puzzle. help opens the bomb dialog, clicks one of its buttons and waits for the server;
 * refused checks that such a click sent no request and showed the given alert. buy drives a whole
 * paid purchase. It lets the test PlayStore pay, clicks Buy to launch an intent sender with
 * request code 1001, then passes that sender's saved intent back to onActivityResult.
 */
package com.welvalix.piq;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import server.GameServer;

/** Help (tile bomb), add coins. */
public class HelpTest extends AppTest {
	PictureIQActivity a;
	View root;

	@Before
	public void play() {
		returningPlayer();
		a = start(com.welvalix.logoiq.logoIQActivity.class);
		root = a.getWindow().getDecorView();
	}

	Dialog bomb() {
		click(root, R.id.tilebomb);
		// The latest dialog is the bomb dialog only because the click has just opened it.
		return ShadowDialog.getLatestDialog();
	}

	void help(int id) {
		bomb().findViewById(id).performClick();
		settle();
	}

	/**
	 * The request count is taken first, so an unchanged count after help shows the app refused the
	 * action without asking the server.
	 */
	void refused(int id, int title) {
		int n = GameServer.requests.size();
		help(id);
		assertEquals(n, GameServer.requests.size());
		assertEquals(app.getString(title), title(alert(a)));
		press(alert(a), AlertDialog.BUTTON_POSITIVE);
	}

	ListView list() {
		click(root, R.id.add_coins);
		ListView l = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list);
		// Waits until all three product rows are laid out, since the products come from billing
		// after the dialog opens.
		waitFor(() -> l.getChildCount() == 3);
		return l;
	}

	void buy() {
		store.setPaysForTest(true);
		list().getChildAt(0).findViewById(android.R.id.button1).performClick();
		ShadowActivity.IntentSenderRequest r = shadowOf(a).getLastIntentSenderRequest();
		assertEquals(1001, r.requestCode);
		a.onActivityResult(1001, Activity.RESULT_OK, shadowOf(((RoboIntentSender) r.intentSender).getPendingIntent()).getSavedIntent());
		settle();
	}

	// Costs shown; reveal and remove letters; skip refused for lack of coins → alert → add coins
	@Test
	public void bombRevealsAndRemoves() {
		View d = bomb().getWindow().getDecorView();
		// buy_remove_letter sends App.revealLetter and fills blank1, while buy_reveal_letter sends
		// App.removeLetter and disables a tile, as the checks below show.
		assertEquals("Reveal a letter for 30 coins", text(d, R.id.remove_letter_dialog));
		assertEquals("Remove a letter for 20 coins", text(d, R.id.reveal_letter_dialog));
		assertEquals("Skip this puzzle for 60 coins", text(d, R.id.buy_skip_puzzle));
		click(d, R.id.buy_remove_letter);
		settle();
		assertNotNull(GameServer.last("App.revealLetter"));
		assertEquals("A", text(a, R.id.blank1));
		// 100 starting coins minus 30 for the reveal leaves 70, and the 20-coin removal leaves 50,
		// short of the 60 a skip costs.
		assertEquals("70", text(a, R.id.coin_balance));
		help(R.id.buy_reveal_letter);
		assertNotNull(GameServer.last("App.removeLetter"));
		assertFalse(a.findViewById(R.id.tile1).isEnabled());
		help(R.id.buy_skip_puzzle);
		assertEquals(app.getString(R.string.not_enough_coins), title(alert(a)));
		press(alert(a), AlertDialog.BUTTON_POSITIVE);
		// OK on the not-enough-coins alert opens the add-coins list.
		assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.list));
	}

	// Rules: nothing left to reveal/remove, or too few coins → alert, no request; skip → next puzzle
	@Test
	public void bombRunsOut() {
		// The purchase brings the balance to 100 + 330 = 430. Five reveals at 30 fill the
		// five-letter answer, leaving 280, and a sixth is refused because no letters are left.
		buy();
		for (int i = 0; i < 5; i++) help(R.id.buy_remove_letter);
		refused(R.id.buy_remove_letter, R.string.no_more_letters);
		help(R.id.buy_skip_puzzle);
		assertNotNull(GameServer.last("App.skipQuestion"));
		assertEquals(View.VISIBLE, a.findViewById(R.id.blank6).getVisibility());
		// Two skips at 60 leave 160, and two removals at 20 leave 120, after which nothing more
		// can be removed. Four reveals at 30 then spend the last 120, so the fifth reveal is
		// refused for lack of coins.
		help(R.id.buy_skip_puzzle);
		for (int i = 0; i < 2; i++) help(R.id.buy_reveal_letter);
		refused(R.id.buy_reveal_letter, R.string.no_more_letters);
		for (int i = 0; i < 4; i++) help(R.id.buy_remove_letter);
		refused(R.id.buy_remove_letter, R.string.not_enough_coins);
	}

	// The config's packages from billing; unpaid Buy sends nothing; a paid one → App.purchase, coins, consumed
	@Test
	public void addCoinsBuys() throws Exception {
		ListView l = list();
		// Rows keep the config's order, with the title in text1 and the price in text2.
		String[] t = {"330 Coins", "$0.99", "740 Coins", "$1.99", "2100 Coins", "$4.99"};
		for (int i = 0; i < 3; i++) {
			assertEquals(t[2 * i], text(l.getChildAt(i), android.R.id.text1));
			assertEquals(t[2 * i + 1], text(l.getChildAt(i), android.R.id.text2));
		}
		// Without setPaysForTest, Buy sends no App.purchase and the balance stays at 100.
		l.getChildAt(0).findViewById(android.R.id.button1).performClick();
		settle();
		assertNull(GameServer.last("App.purchase"));
		assertEquals("100", text(a, R.id.coin_balance));
		buy();
		assertEquals("coins_330", GameServer.last("App.purchase").get("product_id"));
		assertEquals("430", text(a, R.id.coin_balance));
		// An empty purchase list from the store shows the bought item was consumed after the
		// server accepted it.
		assertTrue(store.getPurchases(3, app.getPackageName(), "inapp", null).getStringArrayList("INAPP_PURCHASE_ITEM_LIST").isEmpty());
	}
}
