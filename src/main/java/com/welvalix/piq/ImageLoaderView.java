/*
 * An ImageView that shows an image from any of several sources: bitmap, resource id, drawable,
 * Uri, URL string, custom loader or input stream. Slow sources are handled by ImageLoader
 * AsyncTasks. The view tracks at most one loader, and starting a new one cancels the last. URLs go
 * through a FileCache shared by all instances: a cached file is shown at once and fetched again if
 * it is missing, cannot be decoded or is over a day old. Loaders that finish after being cancelled
 * recycle their bitmap, and onDraw drops any recycled bitmap before drawing.
 */
package com.welvalix.piq;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;

public class ImageLoaderView extends ImageView {
	protected String _url = null;
	protected Object content = null;
	protected ImageLoader<?> imageLoader = null;
	protected ProgressBar progress;
	
	protected Runnable reloader = null;
	protected AsyncTask<Void,Void,Void> reloadTask = null;
	/**
	 * Shared by every instance and created on first use, so only the first caller's context is
	 * used.
	 */
	protected static FileCache fileCache = null;
	
	/**
	 * Builds a view that is never shown, only so that setImageUrl downloads the URL into the file
	 * cache.
	 */
	public static void cacheUrl(Context context, String url) {
		ImageLoaderView img = new ImageLoaderView(context);
		img.setImageUrl(url);
	}
	
	/**
	 * Follows redirects and sends a fixed User-agent. It returns null on any exception, including
	 * a bad URL or a failed connection, and the caller must close the stream it gets.
	 */
	public static InputStream getUrlStream(String url) {
		InputStream is = null;
		URL urlObj;
		try {
			urlObj = new URL(url);
			
			HttpURLConnection conn = (HttpURLConnection) urlObj.openConnection();
			conn.setInstanceFollowRedirects(true);
			conn.setRequestProperty("User-agent", "Mozilla/4.0");
			conn.connect();
			is = conn.getInputStream();
			
			
		} catch(Exception e) {
			e.printStackTrace();
		}
		return is;
	}
	
	public static FileCache getFileCache(Context context) {
		if(fileCache == null) {
			fileCache = new FileCache(context);
		}
		return fileCache;
	}
	
	public FileCache getFileCache() {
		return getFileCache(getContext());
	}
	
	/**
	 * load runs on a background thread and onComplete on the UI thread. Because onCancelled(T) is
	 * overridden to do nothing, a cancelled loader never reaches onComplete.
	 */
	public static abstract class ImageLoader<T> extends AsyncTask<Void,Integer,T> {
		public abstract T load();
		public abstract void onComplete(T data);
		
		@Override
		protected T doInBackground(Void... params) {
			return load();
		}
		
		@Override
		protected void onPostExecute(T result) {
			onComplete(result);
		}

		@Override
		protected void onCancelled(T result) {
		}
		
		/**
		 * cancel(false) does not interrupt load, so load must check isCancelled itself, as the
		 * loaders in this class do.
		 */
		public void cancel() {
			cancel(false);
		}
	}
	
	public ImageLoaderView(Context context) {
		super(context);
		init();
	}

	public ImageLoaderView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ImageLoaderView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	private void init() {
	}
	
	/**
	 * Drawing a recycled bitmap throws, so the image is cleared first.
	 */
	protected void onDraw(Canvas canvas) {
		if(getDrawable() instanceof BitmapDrawable) {
			Bitmap b = ((BitmapDrawable)getDrawable()).getBitmap();
			if(b != null && b.isRecycled()) {
				setImageBitmap(null);
			}
		} 
		super.onDraw(canvas);
	}
	
	/**
	 * Any pending loader is cancelled first so a stale load cannot overwrite the new content.
	 * Types are tested in this order, and any other type leaves the current image as it is. For
	 * example, Integer 5 is shown with setImageResource(5), while a String is treated as a URL.
	 */
	public void setImage(Object data) {
		content = data;
		cancelImageLoader();
		if(data == null) {
			setImageBitmap(null);
			return;
		}
		if(data instanceof Bitmap) {
			setImageBitmap((Bitmap)data);
			return;
		}
		if(data instanceof Integer) {
			setImageResource((Integer)data);
			return;
		}
		if(data instanceof Drawable) {
			setImageDrawable((Drawable)data);
			return;
		}
		if(data instanceof Uri) {
			setImageURI((Uri)data);
			return;
		}
		if(data instanceof String) {
			setImageUrl((String)data);
			return;
		}
		
		if(data instanceof ImageLoader<?>) {
			setImageLoader((ImageLoader<?>)data);
			return;
		}
		
		if(data instanceof InputStream) {
			setImageInputStream((InputStream)data);
			return;
		}
	}
	
	/**
	 * Decoding and closing both happen on the background thread, and the stream is closed even
	 * when decoding fails.
	 */
	public void setImageInputStream(final InputStream input) {
		setImageLoader(new ImageLoader<Bitmap>() {
			
			@Override
			public Bitmap load() {
				Bitmap b = null;
				try {
					b = BitmapFactory.decodeStream(input);
				} catch(Exception e) {
					e.printStackTrace();
				}
				try {
					input.close();
				} catch(IOException e) {
					e.printStackTrace();
				}
				// A cancelled loader will not reach onComplete, so its bitmap is recycled here.
				if(b != null) {
					if(isCancelled()) {
						b.recycle();
						b = null;
					}
				}
				return b;
			}
			
			@Override
			public void onComplete(Bitmap data) {
				setImageBitmap(data);
			}
		});
	}
	
	public Object getContent() {
		return content;
	}
	
	/**
	 * The field is cleared before cancel so imageLoader never refers to a cancelled task.
	 */
	public void cancelImageLoader() {
		if(imageLoader != null) {
			ImageLoader<?> ldr = imageLoader;
			imageLoader = null;
			ldr.cancel();
		}
	}
	
	/**
	 * An AsyncTask can be executed only once, so each loader instance may be passed here only
	 * once.
	 */
	public <T> void setImageLoader(ImageLoader<T> loader) {
		cancelImageLoader();
		imageLoader = loader;
		loader.execute();
	}
	
	public ViewGroup.LayoutParams getImageLayout() {
		return getLayoutParams();
	}
	
	/**
	 * The view must already have layout params, because they are read and changed here.
	 */
	public void setImageSizeSquare(int size) {
		ViewGroup.LayoutParams params = getLayoutParams();
		setAdjustViewBounds(true);
		setMaxHeight(size);
		setMaxWidth(size);
		params.width = size;
		params.height = size;
		setLayoutParams(params);
	}
	
	/**
	 * The cache is read on the calling thread. A decoded cached bitmap is shown at once with its
	 * border, and a download starts when nothing could be decoded or the file is stale. A null url
	 * clears the image and starts nothing.
	 */
	public void setImageUrl(String url) {
		_url = url;
		
		Bitmap bm = null;
		boolean needsUpdating = false;
		if(url != null) {
			File cacheFile = getFileCache().getUrlFile(url);
			needsUpdating = !cacheFile.exists();
			if(cacheFile.exists()) {
				try {
					FileInputStream cached = new FileInputStream(cacheFile);
					bm = BitmapFactory.decodeStream(cached);
					cached.close();
				} catch(IOException e) {
					e.printStackTrace();
				}
				//Refresh cached images older than a day
				if(cacheFile.lastModified() <= (new Date().getTime() - (1000*60*60*24))) {
					needsUpdating = true;
				}
			}
		}
		if(bm != null) {
			setImageBitmap(bm);
			setBackgroundResource(R.drawable.picture_border);
		} else {
			setImageBitmap(null);
		}
		if(url != null && (bm == null || needsUpdating)) {
			setImageLoader(new ImageLoader<Bitmap>() {
				@Override
				public Bitmap load() {
					try {
						final String startingUrl = _url; //Need access to values that might be changing
						File cacheFile = getFileCache().getUrlFile(startingUrl);
						Bitmap bitmap = null;
						final InputStream input = getUrlStream(startingUrl);
						if(input != null) {
							// The cache file is replaced only after a stream has opened. A null
							// stream falls through to return null, and onComplete then clears the
							// cached image shown earlier.
							cacheFile.delete();
							OutputStream output = new FileOutputStream(cacheFile);
							int copied = FileCache.copyStream(input, output);
							output.close();
							input.close();
							// Returning null here also clears the displayed image in onComplete.
							if(copied < 0) {
								// A download cut short is not kept as a fresh copy.
								cacheFile.delete();
								return null;
							}
							// The bitmap is decoded from the saved file, not the network stream,
							// so what is shown matches what is cached.
							if(!isCancelled()) {
								FileInputStream cached = new FileInputStream(cacheFile);
								bitmap = BitmapFactory.decodeStream(cached);
								cached.close();
							}
							if(isCancelled() && bitmap != null) {
								bitmap.recycle();
								bitmap = null;
							}
							return bitmap;
						}
					} catch(Exception ex) {
						ex.printStackTrace();
					}
					return null;
				}
				
				@Override
				public void onComplete(Bitmap data) {
					setImageBitmap(data);
					setBackgroundResource(R.drawable.picture_border);
				}
			});
		}
	}
}
