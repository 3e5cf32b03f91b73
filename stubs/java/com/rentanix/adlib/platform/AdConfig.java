// Stands in for the Adlib ad SDK's AdConfig: the waits, in seconds, before a failed network is
// tried again.
package com.rentanix.adlib.platform;

public class AdConfig {
    public static int[] NETWORK_INTERVAL = {10, 30, 60};
}
