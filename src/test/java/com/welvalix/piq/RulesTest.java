/*
 * Checks the rules the app's jobs rest on: puzzle JSON parsing, AsyncHTTP decoding and error
 * handling, the one-at-a-time home request queue, md5 and request signing, and the picture file
 * cache. Listener callbacks append to the shared list got, and each test compares that list with
 * the calls it expects. The HTTP tests start their own server on a free loopback port, then stop
 * it. Stopping it also lets a test check how the app behaves when nothing answers.
 */
package com.welvalix.piq;

import static org.junit.Assert.*;

import android.os.AsyncTask;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import org.apache.http.client.methods.HttpGet;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import server.GameServer;

/** Rules the jobs rest on: puzzle parsing, HTTP, request queue, signatures, picture cache. */
public class RulesTest extends AppTest {
	/**
	 * JUnit 4 makes a new instance for each test method, so this list starts empty in every test.
	 */
	final List<Object> got = new ArrayList<Object>();

	/**
	 * The listener records the body, or "error". With fail set, it throws after recording, so the
	 * test can see whether AsyncHTTP goes on to the next request.
	 */
	AsyncHTTP.HttpRequestAndListener req(String url, final boolean fail) {
		return new AsyncHTTP.HttpRequestAndListener(new HttpGet(url), new AsyncHTTP.HttpListener() {
			public void onSuccess(String r) {
				got.add(r);
				if (fail) {throw new RuntimeException();}
			}
			public void onError() {got.add("error");}
		});
	}

	@Test // Question.createFromJSON: null and invalid puzzles give null; at most num_pictures images; interstitial fields
	public void questionFromJson() throws Exception {
		// The puzzle lists three images but allows two pictures, so the expected size of 2 shows
		// the cap.
		String ok = "{num_letters:2,num_pictures:2,images:{a:'x',b:'y',c:'z'},possible_letters:['A','B']}";
		Question q = Question.createFromJSON(new JSONObject(ok), new JSONObject("{frequency:3,interstitial_on:true}"));
		assertEquals(2, q.images.size());
		assertEquals(3, q.frequency);
		assertTrue(q.interstital_on);
		assertNull(Question.createFromJSON(null, null));
		// Each row overwrites one field of the valid puzzle with an invalid value: zero letters,
		// no images, or no possible letters.
		Object[][] bad = {{"num_letters", 0}, {"images", new JSONObject()}, {"possible_letters", new JSONArray()}};
		for (Object[] b : bad) {
			// The message names the failing row.
			assertNull(Arrays.toString(b), Question.createFromJSON(new JSONObject(ok).put((String) b[0], b[1]), null));
		}
	}

	/**
	 * Closing the stream writes the gzip trailer; without it the bytes end as a cut stream.
	 */
	static byte[] gzip(String text) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		GZIPOutputStream gz = new GZIPOutputStream(bytes);
		gz.write(text.getBytes("UTF-8"));
		gz.close();
		return bytes.toByteArray();
	}

	@Test // AsyncHTTP: gzip bodies decoded whole as UTF-8, a throwing listener doesn't stop the next request, a cut body or no response gives onError
	public void asyncHttp() throws Exception {
		// The text is 1 + 600 × 2 = 1201 bytes in UTF-8. The leading x puts every é at odd
		// offsets, so a 1024-byte read would end after byte 1023, the first half of an é. The body
		// comes out right only if it is decoded whole.
		String text = "x" + "\u00e9".repeat(600);
		final byte[] hello = gzip("hello"), utf8 = gzip(text);
		HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		s.createContext("/", ex -> {
			String path = ex.getRequestURI().getPath();
			// /cut sends the first half of the gzip bytes, so the stream ends early. Any other
			// path gets the "hello" body.
			byte[] body = path.equals("/utf8") ? utf8 : path.equals("/cut") ? Arrays.copyOf(utf8, utf8.length / 2) : hello;
			ex.getResponseHeaders().set("Content-Encoding", "gzip");
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		s.start();
		String url = "http://127.0.0.1:" + s.getAddress().getPort() + "/";
		// Expected trace: the first listener records "hello" and throws, the second still gets
		// "hello", /utf8 gives the text, and /cut gives "error".
		new AsyncHTTP().synchronous(req(url, true), req(url, false), req(url + "utf8", false), req(url + "cut", false));
		s.stop(0);
		// The server is stopped, so this request finds nothing listening and must end in onError.
		new AsyncHTTP().synchronous(req(url, false));
		assertEquals(Arrays.asList("hello", "hello", text, "error", "error"), got);
	}

	@Test // home requests reach the server in call order, one at a time
	public void homeRequestQueue() throws Exception {
		final String[] methods = {"App.config", "Dialogs.info", "App.getQuestion"};
		for (String m : methods) {
			PictureIQActivity.homeRequest(m, null, new AsyncHTTP.HttpJSONListener() {
				public void onSuccess(JSONObject json) {
					// Each answer records how many requests are still queued. The sequence 2, 1, 0
					// means the first was answered while the other two waited.
					try {got.add(((List<?>) get("homeRequestQueue")).size());} catch (Exception e) {throw new RuntimeException(e);}
				}
				public void onError() {}
			});
		}
		settle();
		assertEquals(Arrays.asList(2, 1, 0), got);
		for (int i = 0; i < methods.length; i++) {assertEquals(methods[i], GameServer.requests.get(i).get("method"));}
	}

	@Test // md5 and the request signature
	public void signatures() {
		assertEquals("d41d8cd98f00b204e9800998ecf8427e", PictureIQActivity.md5(""));
		// A LinkedHashMap keeps insertion order, so the two maps iterate a,b and b,a. Equal
		// signatures show that map order does not matter.
		HashMap<String, String> ab = new LinkedHashMap<String, String>(), ba = new LinkedHashMap<String, String>();
		ab.put("a", "1");
		ab.put("b", "2");
		ba.put("b", "2");
		ba.put("a", "1");
		assertEquals(PictureIQActivity.generateSignature(ab), PictureIQActivity.generateSignature(ba));
		ba.put("b", "3");
		assertNotEquals(PictureIQActivity.generateSignature(ab), PictureIQActivity.generateSignature(ba));
		// A stale s entry is present before signing. The stored s must equal a signature over the
		// other entries alone.
		ab.put("s", "old");
		PictureIQActivity.addServerParams(ab);
		String sig = ab.remove("s");
		assertEquals(PictureIQActivity.generateSignature(ab), sig);
	}

	@Test // FileCache keys; ImageLoaderView shows a cached picture younger than a day without fetching, refetches an older one, keeps no cut download
	public void pictureCache() throws Exception {
		String url = "http://live.example/logoiq/images/puzzle1.png";
		File f = ImageLoaderView.getFileCache(app).getUrlFile(url);
		assertEquals(new File(app.getCacheDir(), "u_" + PictureIQActivity.md5(url)), f);
		f.getParentFile().mkdirs();
		Files.copy(getClass().getResourceAsStream("/server/images/puzzle1.png"), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
		long now = System.currentTimeMillis();
		// One hour old, younger than a day.
		f.setLastModified(now - 3600000);
		ImageLoaderView v = new ImageLoaderView(app);
		v.setImageUrl(url);
		assertNotNull(v.getDrawable());
		// A drawable with no loader started means the picture came from the cache.
		assertNull(v.imageLoader);
		f.setLastModified(now - 25 * 3600000L);
		v.setImageUrl(url);
		// The refetch rewrites the file, so its time moves into the last minute.
		waitFor(() -> f.lastModified() > now - 60000);
		HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		s.createContext("/", ex -> {
			// A length of 0 makes the JDK server send a chunked body. After 100 bytes the handler
			// throws, so the response ends without its final chunk.
			ex.sendResponseHeaders(200, 0);
			ex.getResponseBody().write(Files.readAllBytes(f.toPath()), 0, 100);
			ex.getResponseBody().flush();
			throw new IOException("connection dropped");
		});
		s.start();
		String cut = "http://127.0.0.1:" + s.getAddress().getPort() + "/cut.png";
		v.setImageUrl(cut);
		// The loader is taken before waiting so the test watches this download's task.
		ImageLoaderView.ImageLoader<?> loader = v.imageLoader;
		waitFor(() -> loader.getStatus() == AsyncTask.Status.FINISHED);
		s.stop(0);
		assertFalse(ImageLoaderView.getFileCache(app).getUrlFile(cut).exists());
	}
}
