/*
 * Collects a dynamic-ad request from the app and hands it to the shared DynamicAdManager. The
 * constructor stores a Context and media key and pushes the Context into the manager singleton.
 * setAdListener must be called before loadAd. loadAd checks for a primary ad URL and for platform
 * initialization, packs the listener and request fields into a JSONObject, and forwards it to
 * sendRequest. Problems found here reach the listener as onFailed(0) or onFailed(100).
 */
package com.rentanix.adlib.dynamicad;

import android.content.Context;

import com.rentanix.adlib.platform.AdPlatform;
import com.rentanix.adlib.util.AdLogger;

import org.json.JSONObject;

public class DynamicAdLoader {

	public Context	 		context = null;
	public String 			mediaKey = null;
	public AdListener 	adListener = null;
	public boolean 		houseAd = false;

	public DynamicAdLoader(Context context) {
		this(context, null);
	}

	public DynamicAdLoader(Context context, String mediaKey) {

		// With a null context the loader keeps null fields, and the manager's context is left as
		// it was.
		if (context == null) {
			AdLogger.getInstance().logDebug(DynamicAdLoader.class, "Context cannot be null.");
			return;
		}

		this.context = context;
		this.mediaKey = mediaKey;
		DynamicAdManager.getInstance().setContext(context);
	}


	public void loadAd(int prod, int width, int height) {

		if (adListener == null) {
			AdLogger.getInstance().logDebug(DynamicAdLoader.class, "You must set ad listener before loading an ad.");
			return;
		}

		String url = "";
		try {

			url = AdPlatform.getInstance().getServerConfig().getPrimaryAdUrl();
			if (url == null || url.equals("")) {
				adListener.onFailed(0);
				return;
			}

			JSONObject json = new JSONObject();

			// 광고 이벤트의 수신을 처리함.
			json.put("adListener", adListener);
			json.put("url", url);
			// A null mediaKey removes the key from the JSONObject, so the manager's getString
			// throws and the listener ends up with onFailed(100).
			json.put("mediaKey", mediaKey);
			json.put("type", 1);
			json.put("prod", prod);
			json.put("width", width);
			json.put("height", height);

			json.put("isHouseAd", houseAd);
			json.put("eClient", "DYN");
			json.put("eLoad", "P");
			json.put("eAuto", "");

			AdLogger.getInstance().logDebug(getClass(), "isInitializedConfig() : " + AdPlatform.getInstance().isInitializedConfig(context, mediaKey));

			if (AdPlatform.getInstance().isInitializedConfig(context, mediaKey) && AdPlatform.getInstance().getInitInfo() != null) {
				DynamicAdManager.getInstance().sendRequest(json);
			} else {
				adListener.onFailed(0);
			}

		} catch (Exception e) {
			adListener.onFailed(100);
			AdLogger.getInstance().logException(DynamicAdLoader.class, e);
		}
	}

	public void setAdListener(AdListener adListener) {
		this.adListener = adListener;
	}

	public void setMediaKey(String mediaKey) {
		this.mediaKey = mediaKey;
	}

	public void setHouseAd(boolean houseAd) {
		this.houseAd = houseAd;
	}
}
