// Stands in for the Adlib ad SDK's dynamicad.AdListener.
package com.rentanix.adlib.dynamicad;

import org.json.JSONObject;

public interface AdListener {
    void onReceived(JSONObject data);

    void onFailed(int code);
}
