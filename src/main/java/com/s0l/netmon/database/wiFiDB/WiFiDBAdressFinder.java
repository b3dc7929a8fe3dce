/*
 * Looks up the location of one Wi-Fi access point off the UI thread and hands the result to a
 * static listener. doInBackground copies a few keys from the caller's map and picks a provider
 * from its "mode" value. Mode 1 posts JSON to Google's location service and may add an address;
 * mode 2 posts XML to the Yandex LBS service through HttpConnector. Both paths add latitude and
 * longitude when the reply has them, and onPostExecute passes the resulting map, or null, to the
 * listener.
 */
package com.s0l.netmon.database.wiFiDB;

import android.os.AsyncTask;
import android.util.Log;

import com.s0l.netmon.tools.HttpConnector;
import com.s0l.netmon.tools.YandexLbsInfo;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class WiFiDBAdressFinder extends
		AsyncTask<HashMap<String, String>, Void, HashMap<String, String>> {

	// Listener
	public static UpdateWiFiDBAddressListener UPDATE_WIFIDB_ADDRESS_LISTENER;

	/**
	 * Rejoins the lines with "\n", so any text read ends in a newline; an IOException keeps what
	 * was read so far, and the stream is closed either way.
	 */
	private static String convertStreamToString(InputStream is) {
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();
		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				sb.append(line).append("\n");
			}
		} catch (IOException e) {
			// keep what was read so far
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return sb.toString();
	}

	/**
	 * The field is static, so every task reports to whichever listener was set last, read when
	 * onPostExecute runs rather than when the task started.
	 */
	public static void setUpdateWiFiAddressListener(
			UpdateWiFiDBAddressListener listener) {
		WiFiDBAdressFinder.UPDATE_WIFIDB_ADDRESS_LISTENER = listener;
	}

	@Override
	protected HashMap<String, String> doInBackground(
			HashMap<String, String>... hashMaps) {
		// 1 - google, 2 - yandex
		int mode = Integer.parseInt(hashMaps[0].get("mode"));

		// Only mac, ss and api_key are carried over, with ss renamed to signal_strength; a missing
		// or non-numeric mode makes parseInt throw before this point.
		HashMap<String, String> hashmap = new HashMap<String, String>();
		if (hashMaps[0].containsKey("mac")) {
			hashmap.put("mac", hashMaps[0].get("mac"));
		}
		if (hashMaps[0].containsKey("ss")) {
			hashmap.put("signal_strength", hashMaps[0].get("ss"));
		}
		if (hashMaps[0].containsKey("api_key")) {
			hashmap.put("api_key", hashMaps[0].get("api_key"));
		}

		switch (mode) {
		case 1:
			hashmap = doInBackgroundGoogleWiFi(hashmap);
			break;
		case 2:
			hashmap = doInBackgroundYandexWiFi(hashmap);
			break;
		// Any mode other than 1 or 2 reports null to the listener.
		default:
			hashmap = null;
		}

		return hashmap;
	}

	/*
	 * return null if the answer could not be parsed
	 */
	protected HashMap<String, String> doInBackgroundGoogleWiFi(
			HashMap<String, String> hashmap) {

		JSONObject holder = new JSONObject();
		JSONArray array = new JSONArray();
		JSONObject data = new JSONObject();
		OkHttpClient okHttpClient = new OkHttpClient();
		Response response = null;
		try {
			// The address language is Russian when the device language is ru and British English
			// otherwise; the single tower entry always sends signal strength 8 and age 0, whatever
			// the caller passed.
			holder.put("version", "1.1.0");
			holder.put("host", "maps.google.com");
			holder.put("request_address", true);
			if (Locale.getDefault().getLanguage().equalsIgnoreCase("ru")) {
				holder.put("address_language", "ru");
			} else {
				holder.put("address_language", "en_GB");
			}
			data.put("mac_address", hashmap.get("mac"));
			data.put("signal_strength", 8);
			data.put("age", 0);
			array.put(data);
			holder.put("wifi_towers", array);
			RequestBody formBody = RequestBody.create(
					MediaType.parse("text"), holder.toString());
			Request request = new Request.Builder()
					.url("https://www.google.com/loc/json").post(formBody)
					.build();
			// Any exception leaves response null. After that, or after a non-2xx status, the input
			// map comes back unchanged, with no address or coordinates.
			response = okHttpClient.newCall(request).execute();

		} catch (Exception e) {
			e.printStackTrace();
		}

		if (response != null && response.isSuccessful()) {
			try {
				// Build the address string
				String address = "";
				// Present parts are joined as city, street, number: city A, street B and number 5
				// give "A, B, 5", while city A alone gives "A, ".
				StringBuilder sb = new StringBuilder(address);
				JSONObject jsonobject_return = new JSONObject(convertStreamToString(response
						.body().byteStream()));

				try {
					// any error, with no address in answer Or linc to answer
					// error structure
					JSONObject jsonobject3 = jsonobject_return.getJSONObject(
							"location").getJSONObject("address");
					if (jsonobject3.has("city")) {
						sb.append(jsonobject3.getString("city")).append(", ");
					}
					if (jsonobject3.has("street")) {
						sb.append(jsonobject3.getString("street")).append(", ");
					}
					if (jsonobject3.has("street_number")) {
						sb.append(jsonobject3.getString("street_number"));
					}
					hashmap.put("address", sb.toString());
				} catch (Exception e) {
					// A reply without an address still gives its coordinates below.
					Log.d("NetMon", "jsonobject_return.getJSONObject - no address");
				}

				// A reply with no location object turns the whole result into null; coordinates
				// are stored as text through getString.
				try {
					if (jsonobject_return.getJSONObject("location").has(
							"latitude")) {
						hashmap.put("latitude", jsonobject_return.getJSONObject(
								"location").getString("latitude"));
					}
					if (jsonobject_return.getJSONObject("location").has(
							"longitude")) {
						hashmap.put("longitude", jsonobject_return.getJSONObject(
								"location").getString("longitude"));
					}
				} catch (Exception e) {
					Log.d("NetMon", "jsonobject_return.getJSONObject - no location");
					hashmap = null;
				}
			} catch (Exception f) {
				// Reached when the body is not valid JSON, and the result becomes null.
				f.printStackTrace();
				hashmap = null;
			}
		} else if (response != null) {
			try {
				response.body().close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return hashmap;
	}

	protected HashMap<String, String> doInBackgroundYandexWiFi(
			HashMap<String, String> hashmap) {
		// Signal strength comes from the caller's ss value, while age is fixed at 2000.
		StringBuilder s = new StringBuilder(200);
		s.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		s.append("<ya_lbs_request>");
		s.append("<common>");
		s.append("<version>").append("1.0").append("</version>");
		s.append("<api_key>").append(hashmap.get("api_key")).append("</api_key>");
		s.append("</common>");
		s.append("<wifi_networks>");
		s.append("<network>");
		s.append("<mac>").append(hashmap.get("mac")).append("</mac>");
		s.append("<signal_strength>").append(hashmap.get("signal_strength"))
				.append("</signal_strength>");
		s.append("<age>").append("2000").append("</age>");
		s.append("</network>");
		s.append("</wifi_networks>");
		s.append("</ya_lbs_request>");
		String requestBody = s.toString();
		byte[] result = null;
		try {
			// The XML goes out as a single MIME part named xml; any exception leaves result null.
			byte[] mimeData = HttpConnector.encodeMIME(new String[] { "xml" },
					new String[] { "xml" },
					new byte[][] { requestBody.getBytes() });

			result = HttpConnector.doRequest(
					"http://api.lbs.yandex.net/geolocation", mimeData);

		} catch (Exception e) {
			e.printStackTrace();
		}

		// This path never returns null: with no reply, the map keeps only its input keys, and each
		// coordinate is added only if the parser found it.
		if (result != null) {
			YandexLbsInfo yandexLbsInfo = YandexLbsInfo.parseByteData(result);
			if (yandexLbsInfo != null) {
				if (yandexLbsInfo.lbsLatitude != null)
					hashmap.put("latitude", yandexLbsInfo.lbsLatitude);
				if (yandexLbsInfo.lbsLongtitude != null)
					hashmap.put("longitude", yandexLbsInfo.lbsLongtitude);
			}
		}

		return hashmap;
	}

	@Override
	protected void onPostExecute(HashMap<String, String> hashmap) {
		// Runs on the UI thread and forwards the result unchanged, null included.
		WiFiDBAdressFinder.UPDATE_WIFIDB_ADDRESS_LISTENER
				.updateWiFiDBAddress(hashmap);
	}
}
