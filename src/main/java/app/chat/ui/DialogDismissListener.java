/*
 * Click listener that closes the WebNoticeDialog it was built with; WebNoticeDialog attaches it to
 * its close button.
 */
package app.chat.ui;

import android.view.View;

public final class DialogDismissListener implements View.OnClickListener {
    public final WebNoticeDialog dialog;

    public DialogDismissListener(WebNoticeDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
    }
}
