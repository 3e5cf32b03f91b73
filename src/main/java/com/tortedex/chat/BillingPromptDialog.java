/*
 * Builds an OK/Cancel dialog telling the user they are out of points. OK opens billing_activity
 * with an extra set to 0, and every button press closes the dialog.
 */
package com.tortedex.chat;

import android.content.Context;
import android.content.Intent;
import android.view.View;

public final class BillingPromptDialog extends OkCancelDialog {

   	public BillingPromptDialog(Context context) {
    	super(context);
    	
		OkCancelDialog.ButtonListener clickListener = new OkCancelDialog.ButtonListener() {
			@Override
			public final void onButtonClick(final View v) {
				if (v.getId() == R.id.btnDlgOkCancelOk) {
					// With no context, OK skips the launch but still falls through to dismiss.
					if (BillingPromptDialog.this.context != null) {
						final Intent intent = new Intent(BillingPromptDialog.this.context, billing_activity.class);
						intent.putExtra(Staticskw.chatCode219 , 0);
	        			BillingPromptDialog.this.context.startActivity(intent);
					}
				}
				// Runs for both OK and Cancel, so the dialog never stays open after a press.
				BillingPromptDialog.this.dismiss();
			}
		};
		
    	String title = this.context.getResources().getString(R.string.sendmsg_no_point);
    	String message = this.context.getResources().getString(R.string.sendmsg_no_point_bill);

    	setTitle(title);   // dialog title 만들기
		setMessage(message);  //dialog message 만들기
		setButtonListener(clickListener);  // dialog button click listener
    }
}
