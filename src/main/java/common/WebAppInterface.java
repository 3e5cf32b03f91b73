package common;

import android.app.Activity;

/**
 * The object webview_activity hands to its pages as "AndroidInterface". No page calls into it
 * are known, so it offers no methods.
 */
public final class WebAppInterface {

    public WebAppInterface(Activity activity) {
    }
}
