/*
 * Reads an ad reply JSON into fields: the constructor stores it and parses at once, so each getter
 * returns what parse set, or null or 0 for keys that are missing or null.
 */
package com.rentanix.adlib.ads;

import org.json.JSONException;
import org.json.JSONObject;

public class AdInfo {

	public JSONObject json;
	public JSONObject ad = null;

	public String adMarkup = null;
	public int drawType = 0;
	public String clickUrl = null;
	public String impressionUrl = null;
	public String imageUrl = null;
	public String bgColor = null;

	public AdInfo(JSONObject json) throws JSONException {
		this.json = json;
		parse();
	}

	public String getAdMarkup() {
		return adMarkup;
	}

	public String getBgColor() {
		return bgColor;
	}

	public String getClickUrl() {
		return clickUrl;
	}

	public int getDrawType() {
		return drawType;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public String getImpressionUrl() {
		return impressionUrl;
	}

	/**
	 * A null json leaves every field at its default; a present key whose value getInt cannot read
	 * as a number throws JSONException, which escapes the constructor.
	 */
	public void parse() throws JSONException {

		if (json == null)
			return;

		// read but not stored
		if (!json.isNull("interval"))
			json.getInt("interval");
		if (!json.isNull("count"))
			json.getInt("count");

		// Without an "ad" object every ad field keeps its default.
		if (!json.isNull("ad"))
			ad = json.getJSONObject("ad");

		if (ad != null) {

			if (!ad.isNull("adm"))
				adMarkup = ad.getString("adm");
			if (!ad.isNull("width"))
				ad.getInt("width");
			if (!ad.isNull("height"))
				ad.getInt("height");
			if (!ad.isNull("drawtype"))
				drawType = ad.getInt("drawtype");

			if (!ad.isNull("clk"))
				clickUrl = ad.getString("clk");
			if (!ad.isNull("imp"))
				impressionUrl = ad.getString("imp");

			if (!ad.isNull("img"))
				imageUrl = ad.getString("img");
			if (!ad.isNull("bgcolor"))
				bgColor = ad.getString("bgcolor");
			if (!ad.isNull("title"))
				ad.getString("title");
		}
	}
}
