// Stands in for the Adlib ad SDK's exad.AdListener.
package com.rentanix.adlib.exad;

import org.json.JSONObject;

public interface AdListener {
    void onReceived(JSONObject data);

    void onFailed(int code);
}
