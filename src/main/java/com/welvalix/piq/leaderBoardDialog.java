/*
 * Shows a full-screen leaderboard dialog. onCreate wires two buttons: back only dismisses, and
 * send dismisses and then opens the Facebook inviter. setFriends turns a JSON array of entries
 * plus a uid-to-name map into list rows. It then posts the view changes (hide the loading view,
 * show the list and the send button) to each view's message queue.
 */
package com.welvalix.piq;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class leaderBoardDialog extends Dialog {

	protected Context parentContext;
	protected ArrayList<JSONObject> friends = null;
	
	public leaderBoardDialog(Context context) {
		super(context, R.style.Theme_PictureIQ_FullScreenDialog);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setCancelable(true);
		setContentView(R.layout.leaderboard);
		parentContext = context;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final View back = findViewById(R.id.back);
		final View send = findViewById(R.id.send);
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		// Press feedback: the button dims to 0.2 on press and returns to 1.0 on release. It
		// returns false so the click still dismisses the dialog, and it skips dimming when View
		// has no setAlpha(float).
		findViewById(R.id.back).setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				try {
		            View.class.getMethod("setAlpha", new Class[] {float.class});      
		        } catch (NoSuchMethodException nsme) {
		        	nsme.printStackTrace();
		            return false;
		        }
		        
		        if (event.getAction()==MotionEvent.ACTION_DOWN) {
		        	back.setAlpha(0.2f);
		        }
		        if (event.getAction()==MotionEvent.ACTION_UP) {
		        	back.setAlpha(1.0f);
		        }
				return false;
			}
		});
		findViewById(R.id.send).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The inviter is built with parentContext rather than this dialog, so it does not
				// depend on the dialog that was just dismissed.
				dismiss();
				new FacebookInviterDialog(parentContext).show();
			}
		});
		findViewById(R.id.send).setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				try {
		            View.class.getMethod("setAlpha", new Class[] {float.class});      
		        } catch (NoSuchMethodException nsme) {
		        	nsme.printStackTrace();
		            return false;
		        }
		        
		        if (event.getAction()==MotionEvent.ACTION_DOWN) {
		        	send.setAlpha(0.2f);
		        }
		        if (event.getAction()==MotionEvent.ACTION_UP) {
		        	send.setAlpha(1.0f);
		        }
				return false;
			}
		});
	}
	
	/**
	 * Each element must be a JSON object, or getJSONObject throws JSONException. A uid missing
	 * from names makes the caption start with "null". For example, uid "42" mapped to "Ann", level
	 * "7" and a translated label "Level" give the caption "Ann\nLevel 7". An empty array produces
	 * an empty but visible list.
	 */
	public void setFriends(JSONArray data, HashMap names) throws JSONException {
		
		final View loadingView = findViewById(R.id.loading);
		final ListView list = (ListView)findViewById(R.id.list);
		final Button sendButton = (Button) findViewById(R.id.send);
		
		ArrayList<HashMap<String, Object>> adapterData = new ArrayList<HashMap<String, Object>>();
		
		JSONObject o;
		HashMap<String, Object> props;
		
		for (int i=0; i<data.length(); i++) {
			o = data.getJSONObject(i);
			props = new HashMap<String, Object>();
			
			String leveltranslated = PictureIQActivity.translate(R.string.level);
			String level = o.optString("level");
			String name = (String) names.get((o.optString("uid")));
			String caption = name+"\n"+leveltranslated+" "+level;
			
			props.put("name", caption);
			
			adapterData.add(props);
		}
		
		// Binds the single "name" key of each row map to android.R.id.text1 in the
		// leaderboard_list_item layout.
		final SimpleAdapter mAdapter = new SimpleAdapter(getContext(), adapterData, R.layout.leaderboard_list_item, new String[] {"name"}, new int[] {android.R.id.text1});
		
		mAdapter.setViewBinder(new SimpleAdapter.ViewBinder() {
			@Override
			public boolean setViewValue(View view, Object data, String textRepresentation) {
				if (view instanceof TextView) {
					((TextView)view).setText(textRepresentation);
					return true;
				}
				return false;
			}
		});
		
		// The view changes are posted to each view's queue, which runs them on the UI thread, so
		// setFriends can be called from a non-UI thread such as a network callback.
		loadingView.post(new Runnable() {
			@Override
			public void run() {
				loadingView.setVisibility(View.GONE);
			}
		});
		
		list.post(new Runnable() {
			@Override
			public void run() {
				list.setAdapter(mAdapter);
				list.setVisibility(View.VISIBLE);				
			}
		});
		
		sendButton.post(new Runnable() {
			@Override
			public void run() {
				sendButton.setVisibility(View.VISIBLE);
			}
		});
		
	}
	
}
