/*
 * Sends external ad requests and keeps a per-request status cache that suppresses repeats after
 * failures or empty responses. sendRequest turns the parameter bag from ExAdLoader into query
 * parameters and keys the cache on the full URL. It then either reports onFailed(201) for a
 * blocked request or passes the base URL and query to HttpRequester with a Handler. Through
 * recordStatus, the Handler caches connection errors as 300, empty responses as 200 for the
 * server-given interval, and parse errors as 400. clearCache empties the cache and discards the
 * singleton, so the next getInstance starts fresh.
 */
package com.rentanix.adlib.exad;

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

public class ExAdManager {

	public Context context = null;
	public Hashtable<String, CacheEntry> cache = new Hashtable<String, CacheEntry>();

	public static ExAdManager instance;
	public static ExAdManager getInstance() {
		if (instance == null){
			instance = new ExAdManager();
		}
		return instance;
	}

	/**
	 * Sets cache to null as well as emptying it. recordStatus recreates the map when it finds
	 * null.
	 */
	public void clearCache(){
		if(this.cache != null){
			this.cache.clear();
			this.cache = null;
		}
		instance = null;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public final void recordStatus(String key, int status) {
		recordStatus(key, status, -1);
	}
	/**
	 * Overwrites the key's entry with one stamped now. validity is in seconds and is stored only
	 * when positive, so a refreshRate of -1 keeps the CacheEntry default expiry.
	 */
	public final void recordStatus(String key, int status, int validity) {
		try {
			if (cache == null){
				cache = new Hashtable<String, CacheEntry>();
			}

			CacheEntry entry = new CacheEntry();

			entry.invalid = false;
			entry.status = status;
			entry.timestamp = new Date();
			if (validity > 0) entry.expirySeconds = validity;

			// A repeated connection failure takes the previous entry's index plus one, whatever
			// that entry's status, and wraps to 0 at the last NETWORK_INTERVAL slot. With three
			// slots the sequence is 1, 2, 0.
			if ( status == 300 ) {
				CacheEntry old = cache.get(key);
				if ( old != null ) {
					// network failure entry already present.
					int retries = old.retryIndex;
					if ( retries < AdConfig.NETWORK_INTERVAL.length-1 ) {
						retries++;
						entry.retryIndex = retries;
					}
					else {
						entry.retryIndex = 0;
					}
				}
			}
			cache.put(key, entry);
		} catch(Exception e) {
			AdLogger.getInstance().logException(ExAdManager.class, e);
		}
	}

	public void sendRequest(JSONObject json) {

		try {

			final AdListener handlerAdListener = (AdListener) json.get("adListener");
			String url = json.getString("url");

			final String mediaKey = json.getString("mediaKey");
			final int type = json.getInt("type");
			final int prod = json.getInt("prod");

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

			// Width and height are present only when ExAdLoader put them. getString turns the
			// stored int into decimal text, so 320 becomes "320".
			if(!json.isNull("width"))
				encodedQuery.appendQueryParameter("width", json.getString("width"));

			if(!json.isNull("height"))
				encodedQuery.appendQueryParameter("height", json.getString("height"));

			if(!json.isNull("isHouseAd") && json.getBoolean("isHouseAd")){
				encodedQuery.appendQueryParameter("house", "Y");
			}

			encodedQuery.appendQueryParameter("e_client", json.getString("eClient"));
			encodedQuery.appendQueryParameter("e_load", json.getString("eLoad"));
			encodedQuery.appendQueryParameter("e_auto", json.getString("eAuto"));

			final String urlNoParams = url; // url without the parameters
			url += "?" + encodedQuery.build().getEncodedQuery();

			final String key = AdPlatform.getInstance().makeCacheKey(url);

			// The no-argument Handler binds to the calling thread's Looper, so sendRequest needs a
			// Looper thread and its callbacks run on that same thread.
			final Handler handler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					AdListener adListener = null;

					try {
						adListener = (AdListener) json.get("adListener");
					} catch (JSONException e) {
					}

					switch (msg.what) {
					case 1: // connection further tried for http 300 error.
						AdLogger.getInstance().logDebug(getClass(), "HTTP Connection : Error - " + (msg.obj!=null?msg.obj.toString():""));
						ExAdManager.this.recordStatus(key, 300);
						if ( adListener != null ) adListener.onFailed(300);
						break;

					case 2:
						AdLogger.getInstance().logDebug(getClass(), "HTTP Connection : Success");
						String httpStr = (String) msg.obj;

						try {
							JSONObject json = new JSONObject(httpStr);

							// result "0" means success
							String result = json.getString("result");
							// Stays -1 unless result is "0". In that case it takes the interval,
							// and a missing interval throws into the 400 branch.
							int refreshRate = -1;
							boolean contents = false;

							if (result.equals("0")) {

								JSONObject jsonData = json.getJSONObject("data");
								refreshRate = jsonData.getInt("interval");

								// Content needs count 1 and a non-null data.ad.adm. A missing ad
								// object, or an exception from onReceived, leaves contents false.
								// With no listener, an ad with adm still counts as content.
								if (!jsonData.isNull("count") && jsonData.getInt("count") == 1) {
									try {
										if ( !jsonData.getJSONObject("ad").isNull("adm")) {
											if ( adListener != null ) adListener.onReceived(jsonData);
											contents = true;
										}
									} catch (Exception e) {
									}
								}
							}//result == 0

							if ( contents == false ) {
								// Caches the empty result for refreshRate seconds: an interval of
								// 30 blocks identical requests with onFailed(201) for 30 s. A
								// refreshRate of -1 falls back to the default expiry.
								ExAdManager.this.recordStatus(key, 200, refreshRate);
								if( adListener != null ) adListener.onFailed(200);
							}

						} catch (Exception e) {
							AdLogger.getInstance().logError(getClass(), "[Receive Data Parsing Error] e:"+e.toString()+", msg:" + e.getMessage());
							recordStatus(key, 400);
							if ( adListener != null ) adListener.onFailed(400);
						}

						break;
					}
				}
			};

			boolean blockThisAdRequest = false;

			// Blocked requests report 201 whatever status is stored. A 300 entry blocks only while
			// younger than NETWORK_INTERVAL[retryIndex] seconds. Other live entries block until
			// expirySeconds pass and are then removed.
			if ( cache.containsKey(key) ) {
				CacheEntry entry = cache.get(key);

				Date time = new Date();
				if ( entry.invalid == false ) {
					if ( entry.status == 300 ) {
						// the entry is kept after the retry interval so that the retry index carries over
						if ( entry.timestamp.getTime() >= time.getTime() - AdConfig.NETWORK_INTERVAL[entry.retryIndex]*1000 ) {
							blockThisAdRequest = true;
							handlerAdListener.onFailed(201);
						}
					} else if ( entry.timestamp.getTime() < time.getTime() - entry.expirySeconds*1000 ) {
						// cache expired.
						cache.remove(key);
					} else {
						// blocked.
						blockThisAdRequest = true;
						handlerAdListener.onFailed(201);
					}
				} else {
					// An entry marked invalid is dropped and the request goes ahead.
					cache.remove(key);
				}
			}

			if ( blockThisAdRequest == false ) new HttpRequester(handler).request(urlNoParams, encodedQuery, HttpRequester.HttpMethod.POST);
		} catch (Exception e) {
			try{
				AdListener adListener = (AdListener) json.get("adListener");
				if( adListener != null ) adListener.onFailed(100);
			}catch(Exception e1){
			}
			AdLogger.getInstance().logError(ExAdManager.class, "[send] e:"+e.toString()+", msg:" + e.getMessage());
		}
	}
}
