/*
 * Opens the enlarged profile photo of one AroundUserView in picture_activity when its photo is
 * tapped. It reads the view's photoPath and viewType, so the picture screen loads from the same
 * folder the thumbnail used. That folder is chatCode295 for list rows and chatCode296 for grid
 * tiles.
 */
package app.chat.ui;

import android.content.Intent;
import android.view.View;

import com.tortedex.chat.Statics;
import com.tortedex.chat.Staticskw;
import com.tortedex.chat.picture_activity;

public final class PhotoClickListener implements View.OnClickListener {
    public final AroundUserView ownerView;

    public PhotoClickListener(AroundUserView view) {
        this.ownerView = view;
    }

    /**
     * Opens the full picture only when report mode is off, Statics.profilePhotoEnabled is on, and the path
     * differs from Staticskw.chatCode308.
     */
    @Override
    public void onClick(View view) {
        if (ownerView.reportIfChecked()) {
            return;
        }

        if (!Statics.profilePhotoEnabled) {
            return;
        }

        if (ownerView.photoPath.equals(Staticskw.chatCode308)) {
            return;
        }

        Intent intent = new Intent(view.getContext(), picture_activity.class);
        intent.putExtra(Staticskw.chatCode294, ownerView.photoPath);
        String photoType;

        if (ownerView.viewType == AroundUserView.defaultType) {
            photoType = Staticskw.chatCode295;
        } else {
            photoType = Staticskw.chatCode296;
        }

        intent.putExtra(Staticskw.chatCode309, photoType);
        // Also passes the thumbnail's current width and height in pixels, along with the path and
        // the folder.
        intent.putExtra(Staticskw.chatCode310, ownerView.photoView.getWidth());
        intent.putExtra(Staticskw.chatCode311, ownerView.photoView.getHeight());
        view.getContext().startActivity(intent);
    }
}
