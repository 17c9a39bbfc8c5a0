// Stand-in for the Facebook SDK's AsyncFacebookRunner: Graph paths answered on a background
// thread from the local data file /com/facebook/android/graph.json (keyed by path).
package com.facebook.android;

import android.os.Bundle;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.Scanner;

import org.json.JSONObject;

public class AsyncFacebookRunner {
	public interface RequestListener {
		void onComplete(String response, Object state);
		void onIOException(IOException e, Object state);
		void onFileNotFoundException(FileNotFoundException e, Object state);
		void onMalformedURLException(MalformedURLException e, Object state);
		void onFacebookError(FacebookError e, Object state);
	}

	private Facebook fb;

	public AsyncFacebookRunner(Facebook fb) {this.fb = fb;}

	/**
	 * The parameters are ignored here, unlike the Facebook SDK, which sends them with a Graph API
	 * call over the network instead of reading a local file.
	 */
	public void request(final String graphPath, Bundle parameters, final RequestListener listener) {
		new Thread() {
			@Override
			public void run() {
				if (!fb.isSessionValid()) {
					listener.onFacebookError(new FacebookError("No valid session"), null);
					return;
				}
				Object answer;
				try {
					InputStream in = AsyncFacebookRunner.class.getResourceAsStream("/com/facebook/android/graph.json");
					if (in == null) throw new FileNotFoundException("graph.json");
					Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A");
					answer = new JSONObject(s.hasNext() ? s.next() : "{}").opt(graphPath);
					s.close();
				} catch (IOException e) {
					listener.onIOException(e, null);
					return;
				} catch (Exception e) {
					answer = null;
				}
				if (answer == null) {
					listener.onFacebookError(new FacebookError("Unknown path: " + graphPath), null);
				} else {
					listener.onComplete(answer.toString(), null);
				}
			}
		}.start();
	}
}
