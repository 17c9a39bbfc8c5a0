/*
 * Shows a bitmap in a full-screen dialog. setImage puts the picture in a square box, and any tap
 * on the image closes the dialog while a press dims it.
 */
package com.welvalix.piq;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;

import java.util.ArrayList;

import org.json.JSONObject;

public class zoom extends Dialog {

	protected Context parentContext;
	protected ArrayList<JSONObject> friends = null;
	
	public zoom(Context context) {
		super(context, R.style.Theme_PictureIQ_FullScreenDialog);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setCancelable(true);
		setContentView(R.layout.zoom);
		parentContext = context;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final View image = findViewById(R.id.zoomimage);
		
		findViewById(R.id.zoomimage).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		
		// Dims the image to 0.2 alpha while pressed and returns false, so the tap still dismisses
		// the dialog.
		findViewById(R.id.zoomimage).setOnTouchListener(new View.OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					try {
			            View.class.getMethod("setAlpha", new Class[] {float.class});      
			        } catch (NoSuchMethodException nsme) {
			        	nsme.printStackTrace();
			            return false;
			        }
			        
			        if (event.getAction()==MotionEvent.ACTION_DOWN) {
			        	image.setAlpha(0.2f);
			        }
			        if (event.getAction()==MotionEvent.ACTION_UP) {
			        	image.setAlpha(1.0f);
			        }
					return false;
				}
			});
	}
	
	/**
	 * findViewById works here because the constructor already set the zoom layout. The side s caps
	 * both maximum dimensions and fixes the layout box at s by s; for example, s=600 gives a
	 * 600×600 box. adjustViewBounds lets the view resize to keep the bitmap's proportions within
	 * that size limit.
	 */
	public void setImage(Bitmap bm, int s) {
		ImageView i = (ImageView) findViewById(R.id.zoomimage);
		i.setImageBitmap(bm);
		ViewGroup.LayoutParams params = i.getLayoutParams();
		i.setAdjustViewBounds(true);
	    i.setMaxHeight(s);
	    i.setMaxWidth(s);
		params.width = s;
		params.height = s;
		i.setLayoutParams(params);
	}
	
}
