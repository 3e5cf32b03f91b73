package com.tortedex.chat;

import android.view.View;

/**
 * 이 클라스는 대화창에서 [확인] 단추를 눌렀을때 대화창을 닫기 위한 클라스이다.
 */
public final class CertNoticeDismissListener implements OkCancelDialog.ButtonListener {

    public final cert_notice_activity activity;
    public final OkCancelDialog dialog;

    public CertNoticeDismissListener(final cert_notice_activity activity, final OkCancelDialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    /**
     * The dialog always closes. The activity finishes only when Statics.needRestart is set.
     */
    @Override
    public final void onButtonClick(View v) {
        dialog.dismiss();
        if(Statics.needRestart)
            activity.finish();
    }
}
