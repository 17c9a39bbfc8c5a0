/*
 * Drives the LogoIQ launcher activity end to end under Robolectric with native graphics and writes
 * what it shows to the console and to PNG screenshots. It starts the local game server and
 * registers a PlayStore object for the billing bind intent before the activity is built, so a bind
 * made during setup resolves to that object. It then pumps the main looper until the puzzle is on
 * screen. Last, it prints the visible text of the window and of each showing dialog, and renders
 * them into two images under target.
 */
package com.welvalix.logoiq;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.vending.billing.PlayStore;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import server.GameServer;

/**
 * The start: runs the app as a user would under Robolectric, prints its screen and writes screenshots.
 * mvn -B test -Dtest=LogoIQStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LogoIQStart {

	@Test
	public void start() throws Exception {
		GameServer.start();
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
			new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
			new ComponentName("com.android.vending", PlayStore.class.getName()), new PlayStore(RuntimeEnvironment.getApplication()));
		logoIQActivity activity = Robolectric.buildActivity(logoIQActivity.class).setup().get();

		View question = activity.findViewById(com.welvalix.piq.R.id.question);
		// Polls for up to 20 seconds, idling the main looper and sleeping 50 ms between checks,
		// until the question view is visible and the loading view is not; on timeout it falls
		// through and captures whatever is on screen.
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(50)) {
			shadowOf(Looper.getMainLooper()).idle();
			if (question.getVisibility() == View.VISIBLE && activity.findViewById(com.welvalix.piq.R.id.loading).getVisibility() != View.VISIBLE) break;
		}
		// A last pause and idle lets callbacks posted just after the loading view hides run before
		// the capture.
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();

		View screen = activity.getWindow().getDecorView();
		System.out.println("== LogoIQ screen");
		print(screen);
		// The bitmap takes the window's size, and the first file holds the game screen with no
		// dialogs.
		Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(shot);
		screen.draw(canvas);
		save(shot, "target/logoiq-game.png");
		// Each dialog that is still showing is drawn centered on the same bitmap: a 900-wide
		// dialog on a 1080-wide screen is offset by (1080 - 900) / 2 = 90 pixels, and save and
		// restore undo the translate before the next dialog.
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (!d.isShowing()) continue;
			View v = d.getWindow().getDecorView();
			System.out.println("== dialog " + d.getClass().getSimpleName());
			print(v);
			canvas.save();
			canvas.translate((shot.getWidth() - v.getWidth()) / 2, (shot.getHeight() - v.getHeight()) / 2);
			v.draw(canvas);
			canvas.restore();
		}
		// The second file holds the game screen with every showing dialog drawn over it.
		save(shot, "target/logoiq-start.png");
	}

	/**
	 * Walks the tree depth first; a view that is not shown is skipped together with its whole
	 * subtree, and every non-empty TextView, buttons included, is printed with its class name.
	 */
	static void print(View v) {
		if (!v.isShown()) return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			System.out.println(v.getClass().getSimpleName() + ": " + ((TextView) v).getText());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
		}
	}

	/**
	 * Try-with-resources closes the stream even if compress throws; PNG is lossless, so the
	 * quality of 100 has no effect.
	 */
	static void save(Bitmap b, String path) throws Exception {
		try (FileOutputStream out = new FileOutputStream(path)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("wrote " + path);
	}
}
