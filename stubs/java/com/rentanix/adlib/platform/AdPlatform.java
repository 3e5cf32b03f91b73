// Stands in for the Adlib ad SDK's AdPlatform: no ad server is configured here, so the ad URLs are
// empty and the config never counts as initialised; the loaders then report failure.
package com.rentanix.adlib.platform;

import android.content.Context;
import android.net.Uri;

public class AdPlatform {
    private static final AdPlatform instance = new AdPlatform();
    private final ServerConfig serverConfig = new ServerConfig();

    public static AdPlatform getInstance() {
        return instance;
    }

    public Uri.Builder buildBaseQuery(Context context) {
        return new Uri.Builder();
    }

    public String makeCacheKey(String url) {
        return url;
    }

    public ServerConfig getServerConfig() {
        return serverConfig;
    }

    public boolean isInitializedConfig(Context context, String mediaKey) {
        return false;
    }

    public Object getInitInfo() {
        return null;
    }

    public static class ServerConfig {
        public String getPrimaryAdUrl() {
            return "";
        }

        public String getSecondaryAdUrl() {
            return "";
        }
    }
}
