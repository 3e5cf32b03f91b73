// Stands in for the Adlib ad SDK's dynamicad.AdListener; DynamicAdManager also reads it as an
// exad.AdListener, so it is one.
package com.rentanix.adlib.dynamicad;

public interface AdListener extends com.rentanix.adlib.exad.AdListener {
}
