// Stands in for the Adlib ad SDK's HttpRequester: no ad server can be reached here, so every
// request answers its handler with what 1 (connection error).
package com.rentanix.adlib.util;

import android.net.Uri;
import android.os.Handler;

public class HttpRequester {
    public enum HttpMethod { POST }

    private final Handler handler;

    public HttpRequester(Handler handler) {
        this.handler = handler;
    }

    public void request(String url, Uri.Builder query, HttpMethod method) {
        handler.obtainMessage(1, "no ad server: " + url).sendToTarget();
    }
}
