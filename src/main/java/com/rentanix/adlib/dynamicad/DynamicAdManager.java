/*
 * Sends dynamic-ad requests to the ad server and remembers recent failure statuses per request, so
 * that repeats can be blocked. sendRequest reads the parameter bag built by DynamicAdLoader,
 * builds the query and derives a cache key from the full URL. It then checks the shared cache
 * before passing the base URL and query to HttpRequester along with a Handler. The Handler treats
 * message 1 as a connection failure and message 2 as a response body, and calls onReceived or
 * onFailed. recordStatus writes the cache entries that later sendRequest calls check.
 */
package com.rentanix.adlib.dynamicad;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import com.rentanix.adlib.platform.AdConfig;
import com.rentanix.adlib.platform.AdPlatform;
import com.rentanix.adlib.util.AdLogger;
import com.rentanix.adlib.util.HttpRequester;

import java.util.Date;
import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;

public class DynamicAdManager {

	public Context context = null;
	/**
	 * Keyed by makeCacheKey of the full request URL, so requests with identical parameters share
	 * one entry.
	 */
	public Hashtable<String, CacheEntry> cache = new Hashtable<String, CacheEntry>();

	public static DynamicAdManager instance;
	public static DynamicAdManager getInstance() {
		if (instance == null){
			instance = new DynamicAdManager();
		}
		return instance;
	}
	public void setContext(Context context) {
		this.context = context;
	}

	public final void recordStatus(String key, int status) {
		recordStatus(key, status, -1);
	}

	/**
	 * Replaces any entry for key with a fresh one stamped now. validitySeconds is applied only
	 * when positive; otherwise expirySeconds keeps the CacheEntry default.
	 */
	public final void recordStatus(String key, int status, int validitySeconds) {
		try {
			if (cache == null){
				cache = new Hashtable<String, CacheEntry>();
			}

			CacheEntry entry = new CacheEntry();
			entry.invalid = false;
			entry.status = status;
			entry.timestamp = new Date();
			if ( validitySeconds > 0 )entry.expirySeconds = validitySeconds;

			// A repeated connection failure advances the previous entry's retry index, whatever
			// that entry's status was, and wraps to 0 after the last NETWORK_INTERVAL slot. With
			// three slots, successive failures give 1, 2, 0, 1. A first failure leaves the index
			// at the CacheEntry default.
			if ( status == 300 ) {
				CacheEntry old = cache.get(key);
				if ( old != null ) {
					// network failure entry already present.
					int retries = old.retryIndex;
					if ( retries < AdConfig.NETWORK_INTERVAL.length-1 ) {
						retries++;
						entry.retryIndex = retries;
					} else{
						entry.retryIndex = 0;
					}
				}
			}
			cache.put(key, entry);
		} catch (Exception e) {
		}
	}

	public void sendRequest(JSONObject json) {

		try {

			// Every field is read before the null checks, so a missing key makes get or getString
			// throw and ends in the catch block.
			final AdListener handlerAdListener = (AdListener) json.get("adListener");
			String url = json.getString("url");

			final String mediaKey = json.getString("mediaKey");
			final int type = json.getInt("type");
			final int prod = json.getInt("prod");
			final int width = json.getInt("width");
			final int height = json.getInt("height");

			if(url == null){
				return;
			}
			if(mediaKey == null){
				return;
			}
			if(handlerAdListener == null){
				return;
			}

			// Build the query parameters to be sent to the ad server.
			Uri.Builder encodedQuery = AdPlatform.getInstance().buildBaseQuery(context);

			encodedQuery.appendQueryParameter("key", mediaKey);
			encodedQuery.appendQueryParameter("type", type + "");
			encodedQuery.appendQueryParameter("prod", prod + "");
			encodedQuery.appendQueryParameter("width", width + "");
			encodedQuery.appendQueryParameter("height", height + "");

			if(!json.isNull("isHouseAd") && json.getBoolean("isHouseAd")){
				encodedQuery.appendQueryParameter("house", "Y");
			}

			encodedQuery.appendQueryParameter("e_client", json.getString("eClient"));
			encodedQuery.appendQueryParameter("e_load", json.getString("eLoad"));
			encodedQuery.appendQueryParameter("e_auto", json.getString("eAuto"));

			final String urlNoParams = url; // url without the parameters
			// The full URL serves only to derive the cache key. The request itself takes
			// urlNoParams and the query builder separately.
			url += "?" + encodedQuery.build().getEncodedQuery();

			AdLogger.getInstance().logDebug(getClass(), "send() url >> "+ urlNoParams);

			final String key = AdPlatform.getInstance().makeCacheKey(url);

			// Created without a Looper argument, so the Handler binds to the calling thread's
			// Looper. sendRequest must run on a thread that has one, and the callbacks run on that
			// thread.
			final Handler handler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					AdListener adListener = null;
					try{
						// The listener is read again from the captured request JSON. A
						// JSONException only leaves it null, and every listener call below is then
						// skipped.
						adListener = (AdListener) json.get("adListener");
					} catch (JSONException e) {
					}

					switch (msg.what) {
					case 1: // connection further tried for http 300 error.
						AdLogger.getInstance().logDebug(getClass(), "HTTP Connection : Error - " + (msg.obj!=null?msg.obj.toString():""));
						DynamicAdManager.this.recordStatus(key, 300);
						if ( adListener != null ) adListener.onFailed(300);
						break;

					case 2:
						AdLogger.getInstance().logDebug(getClass(), "HTTP Connection : Success");
						String httpStr = (String) msg.obj;
						try {
							// This local json shadows the request parameter for the rest of the
							// case.
							JSONObject json = new JSONObject(httpStr);
							String result = json.getString("result");
							boolean contents = false;

							if (result.equals("0")) {
								JSONObject jsonData = json.getJSONObject("data");

								// throws when the interval is missing
								jsonData.getInt("interval");

								// Only a count of exactly 1 counts as content. If onReceived
								// throws, contents stays false and the listener also gets
								// onFailed(200). With no listener, a count of 1 is still treated
								// as delivered.
								if (!jsonData.isNull("count") && jsonData.getInt("count") == 1) {
									if ( adListener != null ) {
										try {
											adListener.onReceived(jsonData);
											contents = true;
										} catch (Exception e) {
										}
									} else {
										contents = true;
									}
								}
							}

							// A response without content reports 200 but records nothing, so the
							// next identical request goes to the server again.
							if ( contents == false ) {
								if (adListener != null) adListener.onFailed(200);
								break;
							}

						} catch (Exception e) {
							AdLogger.getInstance().logError(getClass(), "[Receive Data Parsing Error] e:"+e.toString()+", msg:" + e.getMessage());
							// Parse errors are cached as 400 with the default expiry. Until that
							// expiry passes, identical requests are refused with onFailed(400) and
							// never sent.
							recordStatus(key, 400, -1);
							if ( adListener != null ) adListener.onFailed(400);
						}
						break;
					}
				}
			};

			boolean blockThisAdRequest = false;

			// There are three outcomes. An invalid entry, or an expired non-300 entry, is removed
			// and the request proceeds. A live non-300 entry blocks and reports its own stored
			// status. A 300 entry blocks while younger than NETWORK_INTERVAL[retryIndex] seconds:
			// with an interval of 60, a failure 45 s old blocks, and one 61 s old lets the request
			// through.
			if ( cache.containsKey(key) ) {
				CacheEntry entry = cache.get(key);

				Date time = new Date();
				if ( entry.invalid == false ) {
					if ( entry.status == 300 ) {
						// the entry is kept after the retry interval so that the retry index carries over
						if ( entry.timestamp.getTime() >= time.getTime() - AdConfig.NETWORK_INTERVAL[entry.retryIndex]*1000 ) {
							blockThisAdRequest = true;
							handlerAdListener.onFailed(entry.status); // network is invalid
						}
					} else if ( entry.timestamp.getTime() < time.getTime() - entry.expirySeconds*1000 ) {
						cache.remove(key);
					} else {
						blockThisAdRequest = true;
						handlerAdListener.onFailed(entry.status);
					}
				} else {
					cache.remove(key);
				}
			}

			if ( blockThisAdRequest == false ) new HttpRequester(handler).request(urlNoParams, encodedQuery, HttpRequester.HttpMethod.POST);
		} catch (Exception e) {
			try{
				com.rentanix.adlib.exad.AdListener adListener = (com.rentanix.adlib.exad.AdListener) json.get("adListener");
				if (adListener != null) adListener.onFailed(100);
			} catch(Exception e1) {
			}
			AdLogger.getInstance().logError(DynamicAdManager.class, "[send] e:"+e.toString()+", msg:" + e.getMessage());
		}
	}
}
