package app.chat.ui;

import android.content.Context;
import android.media.MediaScannerConnection;

/**
 * Asks the media scanner to add the saved file at path to the gallery.
 */
public final class GalleryScanner {

    public GalleryScanner(Context context, String path) {
        MediaScannerConnection.scanFile(context, new String[]{path}, null, null);
    }
}
