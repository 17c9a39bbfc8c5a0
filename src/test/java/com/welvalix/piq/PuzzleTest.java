package com.welvalix.piq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;

import server.GameServer;

/** J2 load player and puzzle, J3 solve, J6 zoom. */
public class PuzzleTest extends AppTest {

	@Test
	public void resumeLoadsPlayerAndPuzzle() {
		returningPlayer();
		logoIQActivity a = start(com.welvalix.logoiq.logoIQActivity.class);
		assertEquals("100", text(a, R.id.coin_balance));
		assertEquals("1", text(a, R.id.level));
		assertEquals(View.VISIBLE, a.findViewById(R.id.question).getVisibility());
		assertEquals(View.VISIBLE, a.findViewById(R.id.blank5).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.blank6).getVisibility());
		assertEquals("R", text(a, R.id.tile1));
		waitFor(() -> ((ImageLoaderView) a.findViewById(R.id.picture1)).getDrawable() != null);
		assertNotNull(GameServer.last("App.getQuestionImages"));
	}
}
