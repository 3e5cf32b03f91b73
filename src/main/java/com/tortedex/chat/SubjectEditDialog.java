/*
 * Shows a title-less dialog with a transparent background, one editable text field prefilled from
 * the constructor, and OK and cancel buttons. Button clicks and the back key all go to the single
 * callback, which stays null until a caller assigns it, so nothing is reported before then. A
 * touch outside the focused text field hides the soft keyboard and drops the field's focus.
 */
package com.tortedex.chat;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

public final class SubjectEditDialog extends Dialog implements View.OnClickListener {

	public EditText contentEditText;
	public Button cancelButton;
	
	/**
	 * Receives the clicked button view; the back key passes cancelButton, so a handler can tell OK
	 * from cancel by view id alone.
	 */
	public OkCancelDialog.ButtonListener callback;
	
	public SubjectEditDialog(profile_activity context, String content) {
		super(context);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.profile_subject_dialog);
		getWindow().getDecorView().setBackgroundResource(android.R.color.transparent);

		contentEditText = (EditText) findViewById(R.id.editDlgSubjectContent);
		if (content != null) {
			contentEditText.setText(content);
		}

		Button okButton = (Button) findViewById(R.id.btnDlgSubjectOk);
		okButton.setOnClickListener(this);
		cancelButton = (Button) findViewById(R.id.btnDlgSubjectCancel);
		cancelButton.setOnClickListener(this);

		callback = null;
	}

	@Override
	public void onStop() {
		super.onStop();
	}
	
	@Override
	public void onBackPressed() {
		// super cancels the dialog first, then the callback sees the same view a tap on the cancel
		// button would pass.
		super.onBackPressed();
		if (callback != null) {
			callback.onButtonClick(cancelButton);
		}
	}
	
	@Override
	public void onClick(View view) {
		if (callback != null) {
			callback.onButtonClick(view);
		}
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// The press-down alone starts the check; the event still reaches the views normally
		// through super below.
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			if (contentEditText != null && contentEditText.isFocused()) {
				Rect outRect = new Rect();
				contentEditText.getGlobalVisibleRect(outRect);
				if (!outRect.contains((int) ev.getRawX(), (int) ev.getRawY())) {
					InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
					contentEditText.clearFocus();
				}
			}
		}
		return super.dispatchTouchEvent(ev);
	}
	
}
