// Stand-in for the Play Store's billing service: products from /com/android/vending/billing/products.json,
// purchases kept in memory. It answers unpaid (user cancelled) unless a test calls setPaysForTest(true).
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Scanner;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayStore extends IInAppBillingService.Stub {
	private Context context;
	private JSONObject products;
	private boolean pays = false;
	// purchaseToken -> purchase data JSON
	private LinkedHashMap<String, String> purchases = new LinkedHashMap<String, String>();

	public PlayStore(Context context) {
		this.context = context;
		Scanner s = new Scanner(PlayStore.class.getResourceAsStream("/com/android/vending/billing/products.json"), "UTF-8").useDelimiter("\\A");
		try {products = new JSONObject(s.next());} catch (JSONException e) {throw new RuntimeException(e);}
		s.close();
	}

	public void setPaysForTest(boolean pays) {this.pays = pays;}

	public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		ArrayList<String> details = new ArrayList<String>();
		for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
			JSONObject p = products.optJSONObject(sku);
			if (p == null) continue;
			try {
				details.add(new JSONObject().put("productId", sku).put("title", p.getString("title"))
						.put("price", p.getString("price")).put("type", "inapp").toString());
			} catch (JSONException e) {}
		}
		Bundle b = new Bundle();
		b.putInt("RESPONSE_CODE", 0);
		b.putStringArrayList("DETAILS_LIST", details);
		return b;
	}

	public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		Bundle b = new Bundle();
		if (!products.has(sku)) {
			b.putInt("RESPONSE_CODE", 4);
		} else if (!pays) {
			// Google Play returns a buy intent here and reports a cancel only in the result of the
			// purchase screen, but this stub answers code 1 (user cancelled) at once unless
			// setPaysForTest(true) was called.
			b.putInt("RESPONSE_CODE", 1);
		} else {
			String token = UUID.randomUUID().toString();
			String data;
			try {
				data = new JSONObject().put("orderId", "ORDER." + System.currentTimeMillis() + "." + purchases.size())
						.put("packageName", packageName).put("productId", sku).put("purchaseTime", System.currentTimeMillis())
						.put("purchaseState", 0).put("purchaseToken", token).toString();
			} catch (JSONException e) {throw new RuntimeException(e);}
			purchases.put(token, data);
			Intent result = new Intent().putExtra("RESPONSE_CODE", 0)
					.putExtra("INAPP_PURCHASE_DATA", data).putExtra("INAPP_DATA_SIGNATURE", signature(data));
			b.putInt("RESPONSE_CODE", 0);
			b.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, purchases.size(), result, PendingIntent.FLAG_IMMUTABLE));
		}
		return b;
	}

	public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		ArrayList<String> items = new ArrayList<String>(), datas = new ArrayList<String>(), signatures = new ArrayList<String>();
		for (String data : purchases.values()) {
			try {items.add(new JSONObject(data).getString("productId"));} catch (JSONException e) {}
			datas.add(data);
			signatures.add(signature(data));
		}
		Bundle b = new Bundle();
		b.putInt("RESPONSE_CODE", 0);
		b.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
		b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", datas);
		b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return b;
	}

	public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		return purchases.remove(purchaseToken) != null ? 0 : 8;
	}

	/**
	 * A hex hash of the purchase data, unlike the Base64 RSA signature that Google Play signs with
	 * the app's key.
	 */
	private static String signature(String data) {return Integer.toHexString(data.hashCode());}
}
