package com.rentanix.adlib.ads;

import org.json.JSONException;
import org.json.JSONObject;

public class a_2 {

	public JSONObject a;
	public JSONObject b = null;

	public String c = null;
	public int d = 0;
	public String e = null;
	public String f = null;
	public String g = null;
	public String h = null;

	public a_2(JSONObject a) throws JSONException {
		this.a = a;
		g();
	}

	public String a() {
		return c;
	}

	public String b() {
		return h;
	}

	public String c() {
		return e;
	}

	public int d() {
		return d;
	}

	public String e() {
		return g;
	}

	public String f() {
		return f;
	}

	public void g() throws JSONException {

		if (a == null)
			return;

		// read but not stored
		if (!a.isNull("interval"))
			a.getInt("interval");
		if (!a.isNull("count"))
			a.getInt("count");

		if (!a.isNull("ad"))
			b = a.getJSONObject("ad");

		if (b != null) {

			if (!b.isNull("adm"))
				c = b.getString("adm");
			if (!b.isNull("width"))
				b.getInt("width");
			if (!b.isNull("height"))
				b.getInt("height");
			if (!b.isNull("drawtype"))
				d = b.getInt("drawtype");

			if (!b.isNull("clk"))
				e = b.getString("clk");
			if (!b.isNull("imp"))
				f = b.getString("imp");

			if (!b.isNull("img"))
				g = b.getString("img");
			if (!b.isNull("bgcolor"))
				h = b.getString("bgcolor");
			if (!b.isNull("title"))
				b.getString("title");
		}
	}
}
