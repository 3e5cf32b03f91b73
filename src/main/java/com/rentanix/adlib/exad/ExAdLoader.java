/*
 * Builds external ad requests from app settings and hands them to the shared ExAdManager. Setters
 * for listener, media key, ad type, house ad, DIA mode and auto load shape each request. loadAd
 * and its fixed-prod shortcuts pick the primary or secondary server URL from adType, fill a
 * JSONObject parameter bag, and forward it only once the platform reports its configuration
 * initialized. clear drops the listener and discards the manager singleton together with its
 * cache.
 */
package com.rentanix.adlib.exad;

import android.content.Context;

import com.rentanix.adlib.platform.AdPlatform;
import com.rentanix.adlib.util.AdLogger;

import org.json.JSONObject;

public class ExAdLoader {

	public Context			context = null;
	public String 			mediaKey = null;
	public AdListener 	adListener = null;

	public int 			  adType = 0;
	public boolean			houseAd = false;
	public boolean 		diaMode = false;
	public boolean 		autoLoad = false;

	public ExAdLoader(Context context) {
		this(context, null);
	}

	public ExAdLoader(Context context, String mediaKey) {

		// A null context leaves this loader without context or media key and does not touch the
		// manager.
		if (context == null) {
			AdLogger.getInstance().logDebug(ExAdLoader.class, "Context cannot be null.");
			return;
		}

		this.context = context;
		this.mediaKey = mediaKey;
		ExAdManager.getInstance().setContext(context);
	}

	public void clear(){
		setAdListener(null);
		// Afterwards, the next ExAdManager.getInstance creates a new manager with an empty cache
		// and no context, until a loader constructor sets one again.
		ExAdManager.getInstance().clearCache();
	}

	/**
	 * Set Ad Type ( 0 or 1 )
	 *
	 * @param adType 0 or 1
	 */
	public void setAdType(int adType){
		this.adType = adType;
	}

	public void loadAdSized(int width, int height) {
		loadAd(1, width, height);
	}

	public void loadAd(int prod, int width, int height) {

		if (adListener == null) {
			AdLogger.getInstance().logDebug(ExAdLoader.class, "You must set ad listener before loading an ad.");
			return;
		}

		String url = "";
		try {

			// Any adType other than 0 or 1 leaves url empty, so the request fails below with
			// onFailed(0).
			switch (adType) {
				case 0:
					url = AdPlatform.getInstance().getServerConfig().getPrimaryAdUrl();
					break;
				case 1:
					url = AdPlatform.getInstance().getServerConfig().getSecondaryAdUrl();
					break;
			}


			if (url == null || url.equals("")) {
				adListener.onFailed(0);
				return;
			}

			JSONObject json = new JSONObject();

			// 광고 이벤트의 수신을 처리함.
			json.put("adListener", adListener);
			json.put("url", url);
			json.put("mediaKey", mediaKey);
			json.put("type", 1);
			json.put("prod", prod);

			// Size is sent only when at least one dimension is nonzero. loadOne, loadTwo and
			// loadThree pass 0, 0 and so send no width or height.
			if(width != 0 || height != 0){
				json.put("width", width);
				json.put("height", height);
			}

			json.put("isHouseAd", houseAd);

			// DIA mode always sends e_load P; otherwise e_load is P only with auto load. e_auto is
			// A whenever autoLoad is set, in either mode.
			if(diaMode){
				json.put("eClient", "DIA");
				json.put("eLoad", "P");
			}else{
				json.put("eClient", "MED");
				if (!autoLoad) {
					json.put("eLoad", "");
				} else {
					json.put("eLoad", "P");
				}
			}

			if (autoLoad) {
				json.put("eAuto", "A");
			} else {
				json.put("eAuto", "");
			}

			AdLogger.getInstance().logDebug(getClass(), "isInitializedConfig() : " + AdPlatform.getInstance().isInitializedConfig(context, mediaKey));

			// An uninitialized platform reports onFailed(0), the same code as a missing URL.
			if (AdPlatform.getInstance().isInitializedConfig(context, mediaKey) && AdPlatform.getInstance().getInitInfo() != null) {
				ExAdManager.getInstance().sendRequest(json);
			} else {
				adListener.onFailed(0);
			}

		} catch (Exception e) {
			adListener.onFailed(100);
			AdLogger.getInstance().logException(ExAdLoader.class, e);
		}
	}

	public void loadOne() {
		loadAd(1, 0, 0);
	}

	public void loadTwo() {
		loadAd(2, 0, 0);
	}

	public void loadThree() {
		loadAd(3, 0, 0);
	}

	public void loadTwoSized(int width, int height) {
		loadAd(2, width, height);
	}

	public void setAdListener(AdListener adListener) {
		this.adListener = adListener;
	}

	public void setMediaKey(String mediaKey) {
		this.mediaKey = mediaKey;
	}

	public void setAutoLoad(boolean autoLoad) {
		this.autoLoad = autoLoad;
	}

	public void setDiaMode(boolean diaMode) {
		this.diaMode = diaMode;
	}

	public void setExHouseAd(boolean houseAd) {
		this.houseAd = houseAd;
	}
}
