/*
 * Tests the puzzle screen of the LogoIQ activity for a returning player: loading the player and
 * puzzle, retrying when the server is down, answering, giving letters back, the ad after the third
 * result, and the picture zoom. In these tests the server serves three puzzles in a row, answered
 * APPLE, GARDEN and HELICOPTER, and a right answer earns 5 coins (100 becomes 105).
 */
package com.welvalix.piq;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvalix.logoiq.logoIQActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import server.GameServer;

/** Load player and puzzle, solve, zoom. */
public class PuzzleTest extends AppTest {

	static int shown(PictureIQActivity a, int id) {return a.findViewById(id).getVisibility();}

	// Player, puzzle, picture and hint letter on resume
	@Test
	public void resumeLoadsPlayerAndPuzzle() {
		returningPlayer();
		logoIQActivity a = start(logoIQActivity.class);
		assertEquals("100", text(a, R.id.coin_balance));
		assertEquals("1", text(a, R.id.level));
		assertEquals(View.VISIBLE, shown(a, R.id.question));
		assertEquals(View.VISIBLE, shown(a, R.id.blank5));
		// blank5 shown and blank6 gone means the first answer has five letters.
		assertEquals(View.GONE, shown(a, R.id.blank6));
		assertEquals("R", text(a, R.id.tile1));
		// tile4 is drawn in red, the color that marks the hint letter.
		assertEquals(Color.RED, ((TextView) a.findViewById(R.id.tile4)).getCurrentTextColor());
		waitFor(() -> ((ImageLoaderView) a.findViewById(R.id.picture1)).getDrawable() != null);
		assertNotNull(GameServer.last("App.getQuestionImages"));
	}

	// Rules: unreachable server → error alert, Try again retries; no puzzle left → alert
	@Test
	public void resumeRetriesAndRunsOutOfPuzzles() {
		returningPlayer();
		logoIQActivity a = null;
		// With the server stopped the first load fails. The finally starts it again even if the
		// assertion throws, so Try again can reach it.
		GameServer.stop();
		try {
			a = start(logoIQActivity.class);
			assertEquals(app.getString(R.string.check_internet), shadowOf(alert(a)).getMessage().toString());
		} finally {GameServer.start();}
		press(alert(a), AlertDialog.BUTTON_POSITIVE);
		settle();
		assertNotNull(GameServer.last("App.getUserInfo"));
		assertEquals(View.VISIBLE, shown(a, R.id.question));
		type(a, "APPLE");
		type(a, "GARDEN");
		type(a, "HELICOPTER");
		// After all three answers, a new start has no puzzle left and shows the
		// more-puzzles-coming alert.
		assertEquals(app.getString(R.string.more_puzzles_coming), title(alert(start(logoIQActivity.class))));
	}

	// Answer checked, success loads the next puzzle; blank gives its letter back; failure returns letters; ad on the 3rd result
	@Test
	public void solveChecksAnswer() {
		returningPlayer();
		logoIQActivity a = start(logoIQActivity.class);
		View root = a.getWindow().getDecorView(), tile = a.findViewById(R.id.tile1);
		type(a, "APPLE");
		assertEquals("APPLE", GameServer.last("App.checkResult").get("answer"));
		assertEquals(View.VISIBLE, shown(a, R.id.result_success));
		assertEquals("105", text(a, R.id.coin_balance));
		assertNotNull(GameServer.last("App.getQuestion"));
		assertEquals(View.VISIBLE, shown(a, R.id.blank6));
		// The next six-letter puzzle is already loaded behind the success panel, with new tiles.
		assertEquals("B", text(a, R.id.tile1));
		click(root, R.id.result_success_continue);
		assertEquals(View.GONE, shown(a, R.id.result_success));
		// tile still refers to tile1, now showing B: a click moves B into blank1, and a click on
		// the blank gives it back and enables the tile again.
		tile.performClick();
		assertEquals("B", text(a, R.id.blank1));
		click(root, R.id.blank1);
		assertEquals("", text(a, R.id.blank1));
		assertEquals("B", text(a, R.id.tile1));
		assertTrue(tile.isEnabled());
		// A wrong answer empties the blanks and puts each letter back on its own tile.
		type(a, "BGKAMR");
		assertEquals("BGKAMR", GameServer.last("App.checkResult").get("answer"));
		assertEquals(View.VISIBLE, shown(a, R.id.result_failure));
		assertEquals("", text(a, R.id.blank6));
		assertEquals("R", text(a, R.id.tile6));
		assertTrue(a.findViewById(R.id.tile6).isEnabled());
		click(root, R.id.result_failure_continue);
		assertEquals(View.GONE, shown(a, R.id.result_failure));
		// GARDEN gives the third result, after one success and one failure, so it shows a new
		// dialog; d is the latest one before that.
		Dialog d = ShadowDialog.getLatestDialog();
		type(a, "GARDEN");
		assertNotSame(d, ShadowDialog.getLatestDialog());
		assertEquals(View.VISIBLE, shown(a, R.id.blank10));
	}

	// A loaded picture opens the zoom dialog with its bitmap; a tap closes it
	@Test
	public void pictureZooms() {
		returningPlayer();
		logoIQActivity a = start(logoIQActivity.class);
		ImageLoaderView p = (ImageLoaderView) a.findViewById(R.id.picture1);
		waitFor(() -> p.getDrawable() != null);
		p.performClick();
		Dialog z = ShadowDialog.getLatestDialog();
		assertTrue(z instanceof zoom);
		ImageView i = (ImageView) z.findViewById(R.id.zoomimage);
		// The zoom dialog holds the very same Bitmap object as the picture, which assertSame
		// checks.
		assertSame(((BitmapDrawable) p.getDrawable()).getBitmap(), ((BitmapDrawable) i.getDrawable()).getBitmap());
		i.performClick();
		assertFalse(z.isShowing());
	}
}
