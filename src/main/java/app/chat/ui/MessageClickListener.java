/*
 * Handles a tap on a user's message button. If reportIfChecked handles the tap, it stops there.
 * Otherwise it opens a SendMessageDialog filled with the user's index and the nickname and
 * distance text currently on screen.
 */
package app.chat.ui;

import android.view.View;

public final class MessageClickListener implements View.OnClickListener {
    public final AroundUserView ownerView;

    public MessageClickListener(AroundUserView view) {
        this.ownerView = view;
    }

    @Override
    public void onClick(View view) {
        if (ownerView.reportIfChecked()) {
            return;
        }

        SendMessageDialog dialog = new SendMessageDialog(ownerView.context);
        dialog.setTargetInfo(ownerView.userIndex,
                ownerView.nickNameView.getText().toString(),
                ownerView.distanceView.getText().toString());
        dialog.show();
    }
}
