// Stands in for the Adlib ad SDK's dynamicad.CacheEntry: one ad request's last outcome.
package com.rentanix.adlib.dynamicad;

import java.util.Date;

public class CacheEntry {
    public boolean invalid;
    public int status;
    public Date timestamp;
    public int expirySeconds = 60;
    public int retryIndex = 0;
}
