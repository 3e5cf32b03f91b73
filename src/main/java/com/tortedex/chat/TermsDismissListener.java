package com.tortedex.chat;

import android.view.View;

/**
 * Closes the confirm dialog on any button and finishes the terms screen only when Statics.needRestart is
 * set.
 */
public final class TermsDismissListener implements OkCancelDialog.ButtonListener {

    public final OkCancelDialog dialog;
    public final terms_activity activity;

    public TermsDismissListener(terms_activity activity, OkCancelDialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onButtonClick(View view) {
        dialog.dismiss();
        if (Statics.needRestart)
            activity.finish();
    }
}
