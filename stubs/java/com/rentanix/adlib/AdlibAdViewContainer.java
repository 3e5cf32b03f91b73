// Stands in for the Adlib ad SDK's AdlibAdViewContainer, the layout view that banners go in; no
// banner ever arrives, so it stays empty.
package com.rentanix.adlib;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdlibAdViewContainer extends FrameLayout {
    public AdlibAdViewContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
