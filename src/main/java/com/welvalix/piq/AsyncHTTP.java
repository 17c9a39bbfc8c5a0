/*
 * Runs a batch of Apache HttpClient requests one after another, either on an AsyncTask worker
 * thread or inline through synchronous. Each response body is handed as a string to the listener
 * paired with its request. onPreExecute builds the shared client field, so it must run before
 * doInBackground; synchronous calls the three steps in that order itself. Gzip bodies are unpacked
 * by hand and other bodies are read through EntityUtils.
 */
package com.welvalix.piq;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class AsyncHTTP extends AsyncTask<AsyncHTTP.HttpRequestAndListener, Integer, Integer> {

	HttpClient client;

	/**
	 * Runs the whole batch on the calling thread without AsyncTask scheduling; the count of sent
	 * requests is passed to the empty onPostExecute and so is lost.
	 */
	public void synchronous(HttpRequestAndListener... requests) {
		onPreExecute();
		Integer result = doInBackground(requests);
		onPostExecute(result);
	}

	public static abstract class HttpListener {
		
		/**
		 * Called on request success with server response 
		 * @param response Server response
		 */
		public abstract void onSuccess(String response);

		/**
		 * Called on request fail
		 */
		public void onError() {}
	}

	/**
	 * Similar to {@link HttpListener} but the response is given
	 * as a JSONObject.
	 *
	 */
	public static abstract class HttpJSONListener {
		
		/**
		 * Called on request success with a valid JSONObject 
		 * @param response Server JSON response
		 */
		public abstract void onSuccess(JSONObject response);

		/**
		 * Called on request fail
		 */
		public abstract void onError();
	}

	/**
	 * Pairs a request with its listener; a null listener is replaced by a no-op one, so
	 * doInBackground can call it without a null check.
	 */
	public static class HttpRequestAndListener {
		protected HttpUriRequest request;
		protected HttpListener listener;

		public HttpRequestAndListener(HttpUriRequest request, HttpListener listener) {
			this.request = request;
			this.listener = listener;
			if (this.listener == null) {
				this.listener = new HttpListener() {
					public void onSuccess(String response) {}
					public void onError() {}
				};
			}
		}

		public HttpUriRequest getRequest() { return request; }
		public HttpListener getListener() { return listener; }
	}

	@Override
	protected Integer doInBackground(HttpRequestAndListener... requests) {
		int sent = 0;
		for(int i = 0; i < requests.length; i++) { // Loop through the requests
			String data = null; // Hold the result in this string
			
			HttpRequestAndListener requestAndListener = requests[i];
			
			HttpUriRequest request = requestAndListener.getRequest();
			HttpListener listener = requestAndListener.getListener();
			
			try {
				HttpResponse response = null;
				try {
					// Needs client from onPreExecute; if it is null, the NullPointerException
					// reaches the outer catch and the listener gets onError.
					response = client.execute(request);
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}

				if(response != null) {
					Header encoding = response.getFirstHeader("Content-Encoding");
					// Only a gzip value, matched case-insensitively, triggers manual
					// decompression; any other encoding goes to EntityUtils unchanged.
					if (encoding != null && encoding.getValue().equalsIgnoreCase("gzip")) {
						InputStream input = response.getEntity().getContent();
						try {
							InputStream is = new GZIPInputStream(input);

							int buffer_size = 1024;
							if (is != null) {
								byte[] dataArray = new byte[buffer_size];

								ByteArrayOutputStream bytes = new ByteArrayOutputStream();
								int bytesRead;
								// Reads in 1024-byte chunks; a 2500-byte decompressed body takes
								// reads of 1024, 1024 and 452 before -1 ends the loop.
								while((bytesRead = is.read(dataArray, 0, buffer_size)) != -1) {
									bytes.write(dataArray, 0, bytesRead);
								}
								data = bytes.toString("UTF-8");

								is.close();
							}
						} finally {
							// Closing the raw entity stream in finally releases it even when
							// decompression throws; that exception then skips publishProgress and
							// the sent count.
							input.close();
						}
					} else {
						try {
							// Parse or read failures leave data null, which turns into an onError
							// call below.
							data = EntityUtils.toString(response.getEntity()); // note - you can only call this once
						} catch (ParseException e) {
						} catch (IOException e) {
						}
					}

				}
				// The progress value is the request index, not a running count, and
				// onProgressUpdate ignores it.
				publishProgress(i); // Progress event fired

				sent++;

			} catch(Exception e) { }
			// Sits outside the first try, so every request gets exactly one callback even after an
			// earlier exception; exceptions thrown by the listener are dropped.
			try {
				if (data != null) {
					listener.onSuccess(data);
				} else {
					listener.onError();
				}
			} catch(Exception e) {}
		}
		return sent;
	}

	@Override
	protected void onPreExecute() {
		HostnameVerifier hv =
			SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER;
		HttpsURLConnection.setDefaultHostnameVerifier(hv);
		SSLSocketFactory socketFactory = SSLSocketFactory.getSocketFactory();
		socketFactory.setHostnameVerifier((X509HostnameVerifier) hv);

		// Content and header elements are both encoded as UTF-8.
		HttpParams httpParams = new BasicHttpParams();
		HttpProtocolParams.setContentCharset(httpParams, "UTF-8");
		HttpProtocolParams.setHttpElementCharset(httpParams, "UTF-8");

		client = new DefaultHttpClient(httpParams);
		client.getParams().setParameter("http.protocol.content-charset", "UTF-8");
		// With expect-continue off, request bodies are sent without first waiting for a 100
		// Continue reply.
		client.getParams().setParameter("http.protocol.expect-continue", false);
	}

	@Override
	protected void onProgressUpdate(Integer... times) {

	}

	@Override
	protected void onPostExecute(Integer result) {

	}
}
