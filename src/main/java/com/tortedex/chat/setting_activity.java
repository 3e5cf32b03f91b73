/*
 * A settings screen whose eight switches mirror boolean flags in Statics. onCreate sets each
 * switch from its flag. Each click compares the switch with its flag and, only when they differ,
 * updates the flag and saves it through ChatDbHelper under that switch's key. Every click then
 * runs refreshSwitches, which disables and greys the options that depend on notifications or
 * popups, and sets RESULT_OK for the caller.
 */
package com.tortedex.chat;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import app.chat.ui.ChatDbHelper;

public class setting_activity extends Activity {

	public final static int DEFAULT_CODE = 0;

	/**
	 * Each switch pairs with one Statics flag and one ChatDbHelper key in the click listener.
	 */
	public Switch	notificationSwitch;
	public Switch	soundSwitch;
	public Switch	vibrationSwitch;
	public Switch	notiPopupSwitch;
	public Switch	normalPopupSwitch;
	public Switch	lockPopupSwitch;
	public Switch	previewSwitch;
	public Switch	sendEnterSwitch;

	/**
	 * Labels exist only for the dependent switches, whose text colour refreshSwitches changes.
	 */
	public TextView soundLabel;
	public TextView vibrationLabel;
	public TextView notiPopupLabel;
	public TextView lockPopupLabel;
	public TextView previewLabel;

	public final View.OnClickListener clickListener = new View.OnClickListener() {
		public void onClick(View view) {
			// A helper is opened for each click and closed before the refresh.
			ChatDbHelper dbHelper	= new ChatDbHelper(view.getContext());
			CompoundButton button	= (Switch)findViewById(view.getId());

			switch (view.getId()) {
			case R.id.switchSettingNotification:
				// A click has already toggled the switch, so isChecked holds the new state. The
				// comparison skips the database write when flag and switch already agree.
				if (Statics.notificationEnabled != button.isChecked()) {
					Statics.notificationEnabled = button.isChecked();
					dbHelper.saveSetting(dbHelper.keyFlag1);
				}
				break;
			case R.id.switchSettingSound:
				if (Statics.soundEnabled != button.isChecked()) {
					Statics.soundEnabled = button.isChecked();
					dbHelper.saveSetting(dbHelper.keyFlag2);
				}
				break;
			case R.id.switchSettingVibration:
				if (Statics.vibrationEnabled != button.isChecked()) {
					Statics.vibrationEnabled = button.isChecked();
					dbHelper.saveSetting(dbHelper.keyFlag7);
				}
				break;
			case R.id.switchSettingNotiPopup:
				if (Statics.notiPopupEnabled != button.isChecked()) {
					Statics.notiPopupEnabled = button.isChecked();
					dbHelper.saveSetting(dbHelper.keyFlag8);
				}
				break;
			case R.id.switchSettingNormalPopup:
				if (Statics.normalPopupEnabled != button.isChecked()) {
					Statics.normalPopupEnabled = button.isChecked();
					dbHelper.saveSetting(dbHelper.keyFlag9);
				}
				break;
			case R.id.switchSettingLockPopup:
				if (Statics.lockPopupEnabled != button.isChecked()) {
					Statics.lockPopupEnabled = button.isChecked();
					dbHelper.saveSetting(dbHelper.keyFlag10);
				}
				break;
			case R.id.switchSettingPreview:
				if (Statics.previewEnabled != button.isChecked()) {
					Statics.previewEnabled = button.isChecked();
					dbHelper.saveSetting(dbHelper.keyFlag11);
				}
				break;
			case R.id.switchSettingSendEnter:
				if (Statics.sendEnterEnabled != button.isChecked()) {
					Statics.sendEnterEnabled = button.isChecked();
					dbHelper.saveSetting(dbHelper.keyFlag13);
				}
				break;
			default:
				break;
			}
			// The helper is closed on every path, including ids that match no case.
			dbHelper.close();
			int code = setting_activity.DEFAULT_CODE;
			// Refreshing after the flag update lets the dependent switches follow the new state
			// straight away.
			refreshSwitches();
			// RESULT_OK is set on every click, even when nothing was saved.
			setResult(RESULT_OK);
		}
	};

	public final void refreshSwitches() {
		int fontColorActivity = getResources().getColor(R.color.color_text_normal);
		int fontColorNoactivity = getResources().getColor(R.color.color_text_light);
		int fontColor;

		if (Statics.notificationEnabled)
			fontColor = fontColorActivity;
		else
			fontColor = fontColorNoactivity;

		// Disabling only blocks interaction; these switches keep their checked state and their
		// Statics flags.
		soundSwitch.setEnabled(Statics.notificationEnabled);
		vibrationSwitch.setEnabled(Statics.notificationEnabled);
		notiPopupSwitch.setEnabled(Statics.notificationEnabled);
		lockPopupSwitch.setEnabled(Statics.notificationEnabled);

		soundLabel.setTextColor(fontColor);
		vibrationLabel.setTextColor(fontColor);
		notiPopupLabel.setTextColor(fontColor);
		lockPopupLabel.setTextColor(fontColor);

		// && binds tighter than ||, so this is (notifications and either popup) or normalPopup.
		// With notifications off and normalPopup on, preview is enabled. With notifications on and
		// all three popups off, it is disabled.
		if (Statics.notificationEnabled && (Statics.notiPopupEnabled || Statics.lockPopupEnabled) || Statics.normalPopupEnabled) {
			previewSwitch.setEnabled(true);
			previewLabel.setTextColor(fontColorActivity);
		} else {
			previewSwitch.setEnabled(false);
			previewLabel.setTextColor(fontColorNoactivity);
		}
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.setting_activity);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.abe_custom_title);

		((TextView)findViewById(R.id.txtTitle)).setText(getResources().getString(R.string.setting_title));

		notificationSwitch = (Switch)findViewById(R.id.switchSettingNotification);
		soundSwitch = (Switch)findViewById(R.id.switchSettingSound);
		vibrationSwitch = (Switch)findViewById(R.id.switchSettingVibration);
		notiPopupSwitch = (Switch)findViewById(R.id.switchSettingNotiPopup);
		normalPopupSwitch = (Switch)findViewById(R.id.switchSettingNormalPopup);
		lockPopupSwitch = (Switch)findViewById(R.id.switchSettingLockPopup);
		previewSwitch = (Switch)findViewById(R.id.switchSettingPreview);
		sendEnterSwitch = (Switch)findViewById(R.id.switchSettingSendEnter);

		notificationSwitch.setOnClickListener(clickListener);
		soundSwitch.setOnClickListener(clickListener);
		vibrationSwitch.setOnClickListener(clickListener);
		notiPopupSwitch.setOnClickListener(clickListener);
		normalPopupSwitch.setOnClickListener(clickListener);
		lockPopupSwitch.setOnClickListener(clickListener);
		previewSwitch.setOnClickListener(clickListener);
		sendEnterSwitch.setOnClickListener(clickListener);

		// setChecked does not fire the OnClickListener, so loading the initial states writes
		// nothing to the database.
		notificationSwitch.setChecked(Statics.notificationEnabled);
		soundSwitch.setChecked(Statics.soundEnabled);
		vibrationSwitch.setChecked(Statics.vibrationEnabled);
		notiPopupSwitch.setChecked(Statics.notiPopupEnabled);
		normalPopupSwitch.setChecked(Statics.normalPopupEnabled);
		lockPopupSwitch.setChecked(Statics.lockPopupEnabled);
		previewSwitch.setChecked(Statics.previewEnabled);
		sendEnterSwitch.setChecked(Statics.sendEnterEnabled);

		// The labels must be assigned before refreshSwitches runs, because that method colours
		// them.
		soundLabel = (TextView)findViewById(R.id.textSettingSound);
		vibrationLabel = (TextView)findViewById(R.id.textSettingVibration);
		notiPopupLabel = (TextView)findViewById(R.id.textSettingNotiPopup);
		lockPopupLabel = (TextView)findViewById(R.id.textSettingLockPopup);
		previewLabel = (TextView)findViewById(R.id.textSettingPreview);

		refreshSwitches();
	}

	@Override
	public final void onDestroy() {
		super.onDestroy();
	}

	@Override
	public final void onStart() {
		super.onStart();
		// main_activity timers run only while this screen is started; onStop stops them again.
		main_activity.startTimers();
	}

	@Override
	public final void onStop() {
		super.onStop();
		main_activity.stopTimers();
	}

}
