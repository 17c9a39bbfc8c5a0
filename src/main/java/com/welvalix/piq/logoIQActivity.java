/*
 * Provides the logo-quiz variant of PictureIQActivity by overriding its hooks. It uses the
 * main_liq layout, a single picture, and a report-image button that confirms before opening
 * ReportAnImage for the current level. The tile bomb opens a purchase dialog that offers reveal,
 * remove and skip at the coin costs from the config. Skipping sends App.skipQuestion through
 * homeRequest and then refreshes the user info or offers to add coins.
 */
package com.welvalix.piq;

import android.app.Dialog;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONObject;

public class logoIQActivity extends PictureIQActivity {
	@Override
	public void setContentForView() {
		setContentView(R.layout.main_liq);
	}

	@Override
	public void setOtherButtons() {
		// The report button gets the same press dimming as the other buttons, so a tap still
		// reaches reportThisImage.
		final View i = findViewById(R.id.i_reportimage);

		i.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				reportThisImage();
			}
		});
		i.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				try {
					View.class.getMethod("setAlpha", new Class[] { float.class });
				} catch (NoSuchMethodException nsme) {
					nsme.printStackTrace();
					return false;
				}

				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					i.setAlpha(0.2f);
				}
				if (event.getAction() == MotionEvent.ACTION_UP) {
					i.setAlpha(1.0f);
				}
				return false;
			}
		});
	}

	public void reportThisImage() {
		final logoIQActivity activity = this;
		// The Runnable given to showAlert opens ReportAnImage with the current level; without it
		// the confirmation would lead nowhere.
		showAlert(translate(R.string.report_this_image),
				translate(R.string.would_you_like_to_report_image), true,
				new Runnable() {
					@Override
					public void run() {
						Dialog report_this_image = new ReportAnImage(activity,
								getLevel());
						report_this_image.show();
					}
				}, null, translate(R.string.report_this_image),
				translate(R.string.cancel), false);
	}

	@Override
	public void setPictures() {
		// The list holds only picture1, because this variant shows a single image per level.
		pictures = new ArrayList<ImageLoaderView>(
				Arrays.asList((ImageLoaderView) findViewById(R.id.picture1)));
	}

	@Override
	public void setImageSizes(ImageLoaderView image) {
	}

	@Override
	public void setTileBombAction(final View tileBomb) {
		tileBomb.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clickBombWithRevealLetter();
			}
		});
		// Dims the bomb to 0.2 alpha while pressed. It returns false so the click still reaches
		// clickBombWithRevealLetter.
		tileBomb.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				try {
					View.class.getMethod("setAlpha", new Class[] { float.class });
				} catch (NoSuchMethodException nsme) {
					nsme.printStackTrace();
					return false;
				}

				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					tileBomb.setAlpha(0.2f);
				}
				if (event.getAction() == MotionEvent.ACTION_UP) {
					tileBomb.setAlpha(1.0f);
				}
				return false;
			}
		});
	}

	@Override
	public void clickBombWithRevealLetter() {
		final int removeCoins = getConfig().getRemoveLetterCost();
		final int revealCoins = getConfig().getRevealLetterCost();
		int skipCoins = getConfig().getSkipCost();


		// The dialog opens only if the remove or reveal cost is positive. The skip cost is not
		// checked, so with costs 0, 0 and 30 a tap does nothing.
		if (removeCoins > 0 || revealCoins > 0) {
			final Dialog dialog = new Dialog(this);
			dialog.setContentView(R.layout.purchase_dialog);
			dialog.setTitle(R.string.need_help);

			String reveal_letter_in_puzzle = translate(R.string.reveal_letter_for);
			String remove_letter_in_puzzle = translate(R.string.remove_letter_for);
			String skip_this_puzzle = translate(R.string.skip);

			// The translated texts are format patterns; each is filled with its coin count before
			// being shown.
			reveal_letter_in_puzzle = String.format(reveal_letter_in_puzzle,
					revealCoins);
			remove_letter_in_puzzle = String.format(remove_letter_in_puzzle,
					removeCoins);
			skip_this_puzzle = String.format(skip_this_puzzle, skipCoins);

			// The ids are crossed here: the reveal text goes into the view with id
			// remove_letter_dialog, and buy_remove_letter (revealLetter) triggers revealLetter.
			// Keep the layout ids and handlers matched when changing either.
			TextView reveal_letter_dialog = (TextView) dialog
					.findViewById(R.id.remove_letter_dialog);
			TextView remove_letter_dialog = (TextView) dialog
					.findViewById(R.id.reveal_letter_dialog);
			reveal_letter_dialog.setText(reveal_letter_in_puzzle);
			remove_letter_dialog.setText(remove_letter_in_puzzle);

			final View revealLetter = dialog.findViewById(R.id.buy_remove_letter);
			final View removeLetter = dialog.findViewById(R.id.buy_reveal_letter);

			Button skipLevel = (Button) dialog.findViewById(R.id.buy_skip_puzzle);
			skipLevel.setText(String.format(translate(R.string.skip_puzzle_for),
					skipCoins));

			// Each purchase handler passes the cost captured when the dialog was built, then
			// closes the dialog.
			removeLetter.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					removeLetter(removeCoins);
					dialog.dismiss();
				}
			});


			skipLevel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					skipLevel();
					dialog.dismiss();
				}
			});


			revealLetter.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					revealLetter(revealCoins);
					dialog.dismiss();
				}
			});

			dialog.show();
		}
	}

	public void skipLevel() {
		// The loading state is turned on before the request and cleared first in both onSuccess
		// and onError.
		setLoading(true);
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("user_id", getServerUserId());
		params.put("account_id", getAccountId());
		params.put("level", String.valueOf(getLevel()));
		homeRequest("App.skipQuestion", params, new AsyncHTTP.HttpJSONListener() {
			@Override
			public void onSuccess(JSONObject data) {
				Log.d("Skip Level:", String.valueOf(data));
				setLoading(false);
				if (data != null) {
					Log.d("App.SkipQuestion", data.toString());
					// optBoolean defaults to true, so a reply without a "success" key counts as a
					// successful skip and triggers getUserInfo.
					if (data.optBoolean("success", true)) {
						Log.d("App.skipQuestion", "Success");
						getUserInfo();
					} else {
						// An explicit false is treated as a shortage of coins, and the alert's
						// action opens clickAddCoins.
						showAlert(translate(R.string.not_enough_coins),
								translate(R.string.sorry_not_enough_coins) + "!",
								false, new Runnable() {
									@Override
									public void run() {
										clickAddCoins();
									}
								}, null, translate(R.string.add_coins), null,
								false);
					}
				} else {
					// A null reply is treated as an error and goes to onErrorOccurred(true),
					// unlike the network failure path, which calls onErrorOccurred() with no
					// argument.
					onErrorOccurred(true);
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
