/*
 * Tests push messages, GCM registration, JSON-driven dialogs, launch sources and the boot
 * receiver. open launches the LogoIQ activity as a returning player, with an optional intent, and
 * waits for its requests. gcm builds the GCM intent service, calls its onHandleIntent directly on
 * the test thread, and settles any server requests it starts. Each test checks notifications,
 * started intents, alerts and the parameters the game server recorded.
 */
package com.welvalix.piq;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.google.android.gcm.GCMBaseIntentService;
import com.welvalix.logoiq.BootUp;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import server.GameServer;

/** Push, boot. */
public class PushTest extends AppTest {
	static final Class<com.welvalix.logoiq.logoIQActivity> LAUNCHER = com.welvalix.logoiq.logoIQActivity.class;

	ActivityController<com.welvalix.logoiq.logoIQActivity> open(Intent intent) {
		returningPlayer();
		ActivityController<com.welvalix.logoiq.logoIQActivity> c = Robolectric.buildActivity(LAUNCHER, intent).setup();
		settle();
		return c;
	}

	void gcm(Intent intent) throws Exception {
		Service s = Robolectric.buildService(com.welvalix.logoiq.GCMIntentService.class, intent).create().get();
		// onHandleIntent is protected, so it is looked up on IntentService and made accessible;
		// calling it runs the handler on the test thread before settle.
		Method m = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
		m.setAccessible(true);
		m.invoke(s, intent);
		settle();
	}

	// A GCM message posts a notification that opens the launcher, which shows the message's dialog
	@Test
	public void pushMessageOpensDialog() throws Exception {
		gcm(new Intent(GCMBaseIntentService.ACTION_RECEIVE).putExtra("type", "earn_coins").putExtra("notificationText", "N")
			.putExtra("title", "T").putExtra("content", "C"));
		// Exactly one notification is posted, titled with the notificationText extra, and its
		// content intent opens the launcher with launch type gcm.
		List<Notification> n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
		assertEquals(1, n.size());
		assertEquals("N", shadowOf(n.get(0)).getContentTitle());
		Intent tap = shadowOf(n.get(0).contentIntent).getSavedIntent();
		assertEquals(LAUNCHER.getName(), tap.getComponent().getClassName());
		assertEquals("gcm", tap.getStringExtra(PictureIQActivity.INTENT_LAUNCH_TYPE));
		// Opening the activity with that intent shows the message's title and content in an alert.
		AlertDialog d = alert(open(tap).get());
		assertEquals("T", title(d));
		assertEquals("C", shadowOf(d).getMessage());
	}

	// The first start's GCM registration stores the id and sends it as push_key, on later requests too; unregistration clears it
	@Test
	public void registration() throws Exception {
		ActivityController<com.welvalix.logoiq.logoIQActivity> c = open(null);
		// The service intent the first start sent carries a registration_id extra, so passing the
		// same intent to the GCM service acts as the registration reply.
		Intent reg = shadowOf(app).getNextStartedService();
		String id = reg.getStringExtra("registration_id");
		gcm(reg);
		assertEquals(id, PictureIQActivity.getGCMRegistrationId());
		assertEquals(id, GameServer.last("App.updatePushKey").get("push_key"));
		// After a pause and a resume, App.getUserInfo still carries the stored key.
		c.pause().resume();
		settle();
		assertEquals(id, GameServer.last("App.getUserInfo").get("push_key"));
		// An unregistered reply clears the stored id, and the update names the key to drop without
		// any push_key.
		gcm(new Intent(GCMBaseIntentService.ACTION_REGISTRATION).putExtra("unregistered", id));
		assertNull(PictureIQActivity.getGCMRegistrationId());
		Map<String, String> r = GameServer.last("App.updatePushKey");
		assertEquals(id, r.get("unregister_push_key"));
		assertNull(r.get("push_key"));
	}

	// Rule: handleDialog's OK per type (update/app_store: store page, web_link: url, earn_coins: add coins) and content_id: the server's dialog
	@Test
	public void dialogTypes() throws Exception {
		PictureIQActivity a = open(null).get();
		// Each case pairs a dialog JSON, written in the lenient single-quote form org.json
		// accepts, with the end of the URI its OK opens. update opens this app's store page,
		// app_store the named package's page, and web_link its url.
		String[][] cases = {{"{type:'update'}", "details?id=com.welvalix.logoiq"}, {"{type:'app_store',package:'com.x'}", "details?id=com.x"},
			{"{type:'web_link',url:'http://w.example/p'}", "http://w.example/p"}};
		for (String[] t : cases) {
			a.handleDialog(new JSONObject(t[0]));
			shadowOf(Looper.getMainLooper()).idle();
			press(alert(a), AlertDialog.BUTTON_POSITIVE);
			// getNextStartedActivity removes the intent it returns, so each case sees only the
			// activity its own OK started.
			Intent i = shadowOf(app).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, i.getAction());
			assertTrue(i.getDataString(), i.getDataString().endsWith(t[1]));
		}
		a.handleDialog(new JSONObject("{type:'earn_coins'}"));
		press(alert(a), AlertDialog.BUTTON_POSITIVE);
		Dialog coins = ShadowDialog.getLatestDialog();
		// The earn_coins dialog opens the add-coins list, which has a list but no send button,
		// unlike the inviter.
		assertTrue(coins.isShowing() && coins.findViewById(R.id.list) != null && coins.findViewById(R.id.send) == null);
		// A content_id alone makes the activity fetch the dialog through Dialogs.info and show the
		// server's News alert.
		a.handleDialog(new JSONObject("{content_id:'8'}"));
		settle();
		assertEquals("8", GameServer.last("Dialogs.info").get("content_id"));
		assertEquals("News", title(alert(a)));
	}

	// Rule: another launch type only sets lastSource; a data URI's query rides as last_source on the next request
	@Test
	public void launchSources() throws Exception {
		ActivityController<com.welvalix.logoiq.logoIQActivity> c = open(null);
		// A launch type other than gcm only records lastSource and shows no alert.
		c.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("x://y?z")).putExtra(PictureIQActivity.INTENT_LAUNCH_TYPE, "notification"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("notification", PictureIQActivity.lastSource);
		assertNull(alert(c.get()));
		// With no launch type, the query of the data URI, src, is kept and is sent as last_source
		// with App.config after the resume.
		c.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("x://y?src")));
		c.pause().resume();
		settle();
		assertEquals("src", GameServer.last("App.config").get("last_source"));
	}

	// BOOT_COMPLETED starts the (declared) boot service, which sends the stored push key
	@SuppressWarnings("unchecked")
	@Test
	public void bootSendsPushKey() throws Exception {
		// This stored key is the value the boot service has to send.
		PictureIQActivity.setGCMRegistrationId("boot-key");
		new BootUp.BootUpReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
		Intent started = shadowOf(app).getNextStartedService();
		// resolveService finding the started intent shows its service is declared in the manifest;
		// the class name serves as the failure message.
		assertNotNull(started.getComponent().getClassName(), app.getPackageManager().resolveService(started, 0));
		// The service class is loaded by name and given a start command; the update may be
		// recorded later, so the test polls for it.
		Robolectric.buildService((Class<Service>) Class.forName(started.getComponent().getClassName()), started).create().startCommand(0, 1);
		waitFor(() -> GameServer.last("App.updatePushKey") != null);
		assertEquals("boot-key", GameServer.last("App.updatePushKey").get("push_key"));
	}
}
