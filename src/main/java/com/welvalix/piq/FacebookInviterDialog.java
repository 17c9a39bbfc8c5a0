/*
 * Full-screen dialog that loads the user's Facebook friends, lists them by name in a
 * multiple-choice list, and sends app requests to the checked ones in batches of at most
 * SEND_LIMIT. onCreate starts loadFriends, which asks for a login when there is no session and
 * retries after a Facebook error. On success, setFriends fills the list and reveals it along with
 * the send button. sendClicked gathers the checked rows, and sendLoop opens one apprequests dialog
 * per batch, reporting each completed batch to the home server. It calls itself again until no
 * friends are left, then dismisses.
 */
package com.welvalix.piq;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookInviterDialog extends Dialog {

	/**
	 * When true, row 0 is a synthetic select-all row, so list positions are one ahead of indexes
	 * in friends.
	 */
	protected boolean selectAll = false;
	/**
	 * When true, every row starts checked once the list is shown.
	 */
	protected boolean defaultSelected = false;
	/**
	 * Friends sorted in the same order as the list rows that follow any select-all row; null until
	 * setFriends runs.
	 */
	protected ArrayList<JSONObject> friends = null;
	/**
	 * Maximum recipients passed to one apprequests dialog.
	 */
	public final static int SEND_LIMIT = 50;

	public FacebookInviterDialog(Context context) {
		super(context, R.style.Theme_PictureIQ_FullScreenDialog);

		_context = context;

		Log.d("Friends inviter", "Created");

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setCancelable(true);
		setContentView(R.layout.facebook_inviter);

		setOnShowListener(new Dialog.OnShowListener() {

			@Override
			public void onShow(DialogInterface d) {
				// Records when the inviter was last shown, as epoch milliseconds, under
				// lastFBInviter.
				SharedPreferences.Editor editor = PictureIQActivity.getSharedPreferences().edit();
				editor.putLong("lastFBInviter", (new Date()).getTime());
				PictureIQActivity.commitSharedPreferences(editor);
			}

		});

		// Both flags are read once from config at construction and apply to every later list
		// build.
		selectAll = PictureIQActivity.getConfig().showRequestsSelectAll();
		defaultSelected = PictureIQActivity.getConfig().areRequestsSelected();

	}

	/**
	 * Fires a Facebook request to ask for external friends
	 */
	public void loadFriends(final int attemptsLeft) {
				
		// attemptsLeft counts the retries left after a Facebook error; onCreate passes 1, so the
		// friends request is tried at most twice.
		Runnable queryFriends = new Runnable() {

			@Override
			public void run() {

				// Shows an error alert whose action dismisses this dialog; without a live activity
				// the dialog is dismissed directly.
				final Runnable onError = new Runnable() {

					@Override
					public void run() {
						PictureIQActivity activity = PictureIQActivity.getInstance();
						if (activity != null) {
							activity.showAlert(
									PictureIQActivity.translate(R.string.error), 
									PictureIQActivity.translate(R.string.an_error_occurred), 
									false, 
									new Runnable() {
										@Override
										public void run() {
											dismiss();
										}
									}, 
									null, 
									null, 
									null, 
									false
									);
						} else {
							dismiss();
						}
					}

				};

				Bundle params = new Bundle();
				params.putString("fields", "name,first_name,last_name,installed,devices");
				PictureIQActivity.getFacebookRunner().request("me/friends", params, new AsyncFacebookRunner.RequestListener() {

					@Override
					public void onComplete(String response, Object state) {
						JSONObject resp = null;
						try {
							resp = new JSONObject(response);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						if (resp != null) {
							// A reply without a data array counts as a failure; null entries
							// inside the array are skipped rather than failing the load.
							JSONArray result = resp.optJSONArray("data");
							if (result != null) {
								ArrayList<JSONObject> friends = new ArrayList<JSONObject>();
								for(int i = 0; i < result.length(); ++i) {
									JSONObject object = result.optJSONObject(i);
									if (object != null) {
										friends.add(object);
									}
								}
								// setFriends does its view work through post, so it can be called
								// from the runner's callback.
								setFriends(friends);
							} else {
								onError.run();
							}
						} else {
							onError.run();
						}
					}

					@Override
					public void onIOException(IOException e, Object state) {
						onError.run();
					}

					@Override
					public void onFileNotFoundException(
							FileNotFoundException e, Object state) {
						onError.run();
					}

					@Override
					public void onMalformedURLException(
							MalformedURLException e, Object state) {
						onError.run();
					}

					@Override
					public void onFacebookError(FacebookError e, Object state) {
						// Retries with one fewer attempt after the session is invalidated; once
						// attemptsLeft reaches 0, the error alert is shown instead.
						PictureIQActivity.invalidateFBSession();
						if (attemptsLeft > 0) {
							loadFriends(attemptsLeft - 1);
						} else {
							onError.run();
						}
					}

				});
			}

		};

		// With a session, friends are queried at once; otherwise a login is required first, and
		// queryFriends runs only when the login completes.
		if (PictureIQActivity.hasFBSession()) { // check if we have a session
			queryFriends.run();
		} else {
			final PictureIQActivity activity = PictureIQActivity.getInstance();
			if (activity != null) {
				final Runnable onError = new Runnable() {

					@Override
					public void run() {
						activity.showAlert(
								PictureIQActivity.translate(R.string.error), 
								PictureIQActivity.translate(R.string.an_error_occurred), 
								false, 
								new Runnable() {
									@Override
									public void run() {
										dismiss();
									}
								}, 
								null, 
								null, 
								null, 
								false
								);					
					}

				};

				activity.requireFBLogin(new Facebook.DialogListener() { // no session yet, so ask to log in
					@Override
					public void onFacebookError(FacebookError e) {
						onError.run();
					}

					@Override
					public void onError(DialogError e) {
						onError.run();
					}

					@Override
					public void onComplete(Bundle values) {
						queryFriends.run();
					}

					@Override
					public void onCancel() {
						// On a cancelled login the user is asked again; the first action reruns
						// loadFriends with the same attempt count, and the second dismisses.
						activity.showAlert(
								PictureIQActivity.translate(R.string.are_you_sure), 
								PictureIQActivity.translate(R.string.why_complete_facebook), 
								true,
								new Runnable() {
									@Override
									public void run() {
										loadFriends(attemptsLeft);
									}
								}, 
								new Runnable() {
									@Override
									public void run() {
										dismiss();
									}
								}, 
								PictureIQActivity.translate(R.string.connect), 
								PictureIQActivity.translate(R.string.skip), 
								false
								);
					}
				});
			} else {
				// With no activity to host the login, nothing can load, so the dialog closes.
				dismiss();
			}
		}
	}

	public void setFriends(ArrayList<JSONObject> friends) {
		final View loadingView = findViewById(R.id.loading);
		final ListView list = (ListView) findViewById(R.id.list);
		final Button sendButton = (Button) findViewById(R.id.send);

		// Sorts by name ignoring case; friends without a name compare as an empty string and sort
		// first.
		Collections.sort(friends, new Comparator<JSONObject>() {

			@Override
			public int compare(JSONObject obj1, JSONObject obj2) {
				String name1 = obj1.optString("name", "");
				String name2 = obj2.optString("name", "");
				return name1.compareToIgnoreCase(name2);
			}

		});

		this.friends = friends;

		final ArrayList<HashMap<String,Object>> items = new ArrayList<HashMap<String,Object>>();

		// The select-all row goes in first, so friend i ends up at row i+1.
		if (selectAll) {
			HashMap<String, Object> item = new HashMap<String, Object>();
			item.put("name", PictureIQActivity.translate(R.string.select_all));
			items.add(item);
		}
		for(int i = 0; i < this.friends.size(); ++i) {
			JSONObject object = this.friends.get(i);
			HashMap<String, Object> item = new HashMap<String, Object>();
			item.put("name", object.optString("name"));
			items.add(item);

		}

		final SimpleAdapter mAdapter = new SimpleAdapter(getContext(), items,
				R.layout.facebook_inviter_list_item,
				new String[] { "name" },
				new int[] { android.R.id.text1 });

		// Binds only text views; returning false for any other view lets SimpleAdapter fall back
		// to its default binding.
		mAdapter.setViewBinder(new SimpleAdapter.ViewBinder() {

			@Override
			public boolean setViewValue(View view, Object data, String textRepresentation) {
				boolean bound = false;

				// Only text views are bound here
				if (view instanceof TextView) {
					((TextView)view).setText(textRepresentation);
					bound = true;
				}

				return bound;

			}

		});

		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Tapping select-all copies its new checked state to every friend row; with 3
				// friends, rows 1 to 3 follow row 0.
				if (selectAll && position == 0) {
					for(int i = 0; i < FacebookInviterDialog.this.friends.size(); ++i) {
						list.setItemChecked(i + 1, list.isItemChecked(position));
					}
				} else {
					// Unchecking any friend clears select-all, but checking every friend by hand
					// does not check it again.
					if (selectAll && !list.isItemChecked(position)) {
						list.setItemChecked(0, false);
					}
				}
			}

		});

		// Hide loading view
		loadingView.post(new Runnable() {
			@Override
			public void run() {
				loadingView.setVisibility(View.GONE);
			}
		});

		// Show list view
		list.post(new Runnable() {
			@Override
			public void run() {
				// Choice mode is set before the adapter so that the setItemChecked calls below
				// take effect.
				list.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
				list.setAdapter(mAdapter);
				if (defaultSelected) {
					// items includes the select-all row, so with defaultSelected it starts checked
					// along with every friend.
					for(int i = 0; i < items.size(); ++i) {
						list.setItemChecked(i, true);
					}
				}
				list.setVisibility(View.VISIBLE);
			}
		});

		// Show send button
		sendButton.post(new Runnable() {
			@Override
			public void run() {
				sendButton.setVisibility(View.VISIBLE);
			}
		});
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Clears the viewer-open flag set in onCreate.
		PictureIQActivity.setFBViewerOpen(false);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PictureIQActivity.setFBViewerOpen(true);

		// The back button asks for confirmation; only the second action dismisses, and the first
		// is null, so choosing it keeps the dialog open.
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((PictureIQActivity)_context).showAlert(
						PictureIQActivity.translate(R.string.are_you_sure), 
						PictureIQActivity.translate(R.string.people_who_complete), 
						true,
						null, 
						new Runnable() {
							@Override
							public void run() {
								Log.d("Friends inviter", "Dismissed");
								dismiss();
							}
						}, 
						PictureIQActivity.translate(R.string.add_friends), 
						PictureIQActivity.translate(R.string.skip), 
						true
						);
			}
		});

		findViewById(R.id.send).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				sendClicked();
			}
		});

		// Allows one retry after a Facebook error.
		loadFriends(1);
	}

	public void sendClicked() {
		final ListView list = (ListView) findViewById(R.id.list);
		// With no friends loaded there is nothing to send, so the dialog simply closes.
		if (friends.size() > 0) {
			ArrayList<JSONObject> selectedFriends = new ArrayList<JSONObject>();

			// Maps a list row to a friend index; with select-all shown, row 3 is friends[2].
			int offset = selectAll ? 1 : 0;

			// The adapter count includes the select-all row, so the loop covers every friend row
			// exactly once.
			for(int i = offset; i < list.getAdapter().getCount(); ++i) {
				if (list.isItemChecked(i)) {
					selectedFriends.add(friends.get(i - offset));
				}
			}

			final PictureIQActivity activity = PictureIQActivity.getInstance();

			if (selectedFriends.size() > 0) {
				// At least one checked friend starts the batches; otherwise an error alert appears
				// and the dialog stays open.
				sendLoop(selectedFriends);
			} else {
				if (activity != null) {
					activity.showAlert(
							PictureIQActivity.translate(R.string.error), 
							PictureIQActivity.translate(R.string.no_friends_selected), 
							false, 
							null, 
							null, 
							null, 
							null, 
							false
							);
				}
			}
		} else {
			dismiss();
		}
	}

	public void sendLoop(final ArrayList<JSONObject> selectedFriends) {
		final ListView list = (ListView) findViewById(R.id.list);
		// Each call sends one batch, and the dialog callback calls sendLoop again with the
		// shortened list; an empty list ends the chain with dismiss.
		if (selectedFriends.size() > 0) {
			final Bundle params = new Bundle();
			
			JSONObject data = new JSONObject();
			try {
				data.putOpt("type", "invite");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			params.putString("new_style_message", "true");
			String message = PictureIQActivity.getConfig().getRequestText();
			params.putString("message", message);
			params.putString("data", data.toString());

			// subList is a view, so clearing it below removes this batch from selectedFriends; 120
			// friends go out as 50, 50 and 20, and the fourth call dismisses.
			List<JSONObject> splice = selectedFriends.subList(0, Math.min(selectedFriends.size(), SEND_LIMIT));
			ArrayList<String> uidList = new ArrayList<String>();
			for(int i = 0; i < splice.size(); ++i) {
				JSONObject object = splice.get(i);
				if (object != null) {
					// Friends without an id are skipped, so a batch can carry fewer recipients
					// than it removes.
					String uid = object.optString("id", null);
					if (uid != null) {
						uidList.add(uid);
					}
				}
			}
			splice.clear();
			params.putString("to", TextUtils.join(",", uidList));

			// Posted to the list view so the Facebook dialog opens on the UI thread.
			list.post(new Runnable() {
				@Override
				public void run() {
					PictureIQActivity.getFacebook().dialog(getContext(), "apprequests", params, new Facebook.DialogListener() {

						@Override
						public void onComplete(Bundle values) {
							String request = null;
							ArrayList<String> to_ids = new ArrayList<String>();
							if (values != null) {

								if (values.containsKey("request")) {
									request = values.getString("request");

									// Collects recipient ids from the keys to[0], to[1] and so on,
									// stopping at the first index that is missing.
									int i = 0;
									while(true) {
										String key = "to[" + i + "]";
										if (values.containsKey(key)) {
											String to_id = values.getString(key);
											if (to_id != null) {
												to_ids.add(to_id);
											}
											++i;
										} else {
											break;
										}
									}
								}
							}

							// Tracks a batch only when a request id and at least one recipient
							// came back; request 123 sent to a and b is reported as 123_a,123_b.
							if (request != null && to_ids.size() > 0) {
								ArrayList<String> request_ids = new ArrayList<String>();
								for(int i = 0; i < to_ids.size(); ++i) {
									request_ids.add(request + "_" + to_ids.get(i));
								}
								HashMap<String, String> params = new HashMap<String, String>();
								params.put("request_ids", TextUtils.join(",", request_ids));
								params.put("type","user_m");
								PictureIQActivity.homeRequest("App.trackRequests", params, null);
							}

							// Every outcome, including cancel and errors, moves on to the next
							// batch, so cancelling one dialog does not stop the ones after it.
							sendLoop(selectedFriends);
						}

						@Override
						public void onFacebookError(FacebookError e) {
							sendLoop(selectedFriends);
						}

						@Override
						public void onError(DialogError e) {
							sendLoop(selectedFriends);
						}

						@Override
						public void onCancel() {
							sendLoop(selectedFriends);
						}

					});
				}
			});
		} else {
			dismiss();
		}
	}

	/**
	 * The back button casts this to PictureIQActivity, so the dialog must be built with that
	 * activity as its context.
	 */
	protected Context _context = null;

	public String translate(int resId) {
		return PictureIQActivity.translate(resId);
	}
}
