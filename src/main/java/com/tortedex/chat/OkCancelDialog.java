/*
 * A title-less dialog with a title, a scrolling message and OK/Cancel buttons. Both buttons go
 * through one click listener to the current ButtonListener, which by default just dismisses. A
 * null or empty button text hides that button. The back key forwards a Cancel click after the
 * default back handling. Callers set the texts and listener, then call show().
 */
package com.tortedex.chat;

import android.app.Dialog;
import android.content.Context;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

public class OkCancelDialog extends Dialog {

	public Button okButton;
	public Button cancelButton;
	public TextView titleView;
	public TextView messageView;

	public String okText;
	public String cancelText;
	public Context context;
	/**
	 * The constructor sets this to dismissListener, and setButtonListener also uses
	 * dismissListener when it is given null.
	 */
	public ButtonListener buttonListener;

	/**
	 * Default used until setButtonListener is called, or when it gets null. Any button simply
	 * dismisses.
	 */
	public final ButtonListener dismissListener = new ButtonListener() {
		public void onButtonClick(View v) {
			switch (v.getId()) {
			case R.id.btnDlgOkCancelOk:
			case R.id.btnDlgOkCancelCancel:
			default:
				dismiss();
				break;
			}
		}
	};

	/**
	 * The listener field is read at click time, so a listener installed after construction takes
	 * effect without rebinding the buttons.
	 */
	private final View.OnClickListener clickListener = new View.OnClickListener() {
		public void onClick(View view) {
			buttonListener.onButtonClick(view);
		}
	};

	public OkCancelDialog(Context context) {
		super(context);

		this.context = context;

		// Android requires window features to be requested before setContentView, so this order
		// must stay.
		requestWindowFeature(Window.FEATURE_NO_TITLE);	// 다이얼로그 타이틀 제거

		// 다이얼로그에 레이아웃 설정
		setContentView(R.layout.ok_cancel_dialog);

		// 다이얼로그 윈도우 설정
		getWindow().getDecorView().setBackgroundResource(android.R.color.transparent);
		// Touches outside the dialog do not close it, leaving the buttons or the back key as the
		// only ways out.
		setCanceledOnTouchOutside(false);

		titleView = (TextView)findViewById(R.id.txtDlgOkCancelTitle);
		messageView = (TextView)findViewById(R.id.txtDlgOkCancelMessage);
		okButton = (Button)findViewById(R.id.btnDlgOkCancelOk);
		okButton.setOnClickListener(clickListener);
		cancelButton = (Button)findViewById(R.id.btnDlgOkCancelCancel);
		cancelButton.setOnClickListener(clickListener);

		buttonListener = dismissListener;
	}

	public final void setCancelText(String cancelText) {
		if (cancelText != null && cancelText.length() > 0) {
			this.cancelButton.setVisibility(View.VISIBLE);
			this.cancelButton.setText(cancelText);
		} else {
			this.cancelButton.setVisibility(View.GONE);
		}
	}

	public final void setButtonListener(ButtonListener buttonListener) {
		this.buttonListener = (buttonListener == null) ? dismissListener : buttonListener;
	}

	public final void setMessage(CharSequence message) {
		this.messageView.setText(message);
		// 메시지 문자열이 길경우 스크롤 처리
		messageView.setMovementMethod(ScrollingMovementMethod.getInstance());
	}

	public final void setOkText(String okText) {
		if (okText != null && okText.length() > 0) {
			this.okButton.setVisibility(View.VISIBLE);
			this.okButton.setText(okText);
		} else {
			this.okButton.setVisibility(View.GONE);
		}
	}

	// 하드웨어 BACK버튼을 누를 시 처리
	@Override
	public final void onBackPressed() {
		super.onBackPressed();
		// Listeners therefore see the back key as a Cancel click, and the confirm listeners in
		// this package respond by calling dismiss.
		buttonListener.onButtonClick(cancelButton);
	}

	@Override
	public final void setTitle(int titleId) {
		super.setTitle(titleId);
		// The window title is suppressed by FEATURE_NO_TITLE, so titleView is the only visible
		// title.
		titleView.setText(context.getResources().getString(titleId));
	}

	@Override
	public final void setTitle(CharSequence title) {
		super.setTitle(title);
		titleView.setText(title);
		// An empty or null title hides the title view, and a later one shows it again.
		titleView.setVisibility(title == null || title.length() <= 0 ? View.GONE : View.VISIBLE);
	}

	/**
	 * The clicked View is passed in, so implementations tell OK from Cancel by comparing getId
	 * with the two button ids.
	 */
	public interface ButtonListener {
		void onButtonClick(View v);
	}

}
