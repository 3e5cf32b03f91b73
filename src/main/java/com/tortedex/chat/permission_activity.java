/*
 * Gates entry to the app on three runtime permissions: account access, phone state or phone
 * numbers depending on the OS version, and fine location. checkAndRequestPermissions reports
 * whether all three are granted and, when asked, requests only the missing ones under request code
 * 2016. The answer arrives in onRequestPermissionsResult, which either moves on through
 * proceedToNextScreen or shows a dialog leading to the app settings page. That settings page
 * reports back to onActivityResult, which checks again. When launched with the chatSlot43 extra,
 * the activity only returns RESULT_OK to its caller, and otherwise it routes to terms_activity or
 * main_activity using stored login settings.
 */
package com.tortedex.chat;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

import app.chat.ui.ChatDbHelper;

public class permission_activity extends Activity {
	public RelativeLayout notificationLayout;

	public OkCancelDialog permissionDialog;
	/**
	 * Used below as the zero start for both the grant counter and the loop index.
	 */
	public final static int DEFAULT_FLAG = 0;

	public final View.OnClickListener permissionClickListener = new View.OnClickListener() {
		@Override
		public final void onClick(final View view) {
			if (view.getId() == R.id.btnPermission) {
				// On M and later, a missing permission starts a request and stops here, and the
				// answer continues in onRequestPermissionsResult; below M no runtime check runs
				// and the flow goes straight on.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !checkAndRequestPermissions(true)) return;
				proceedToNextScreen();
			}
		}
	};

	public final void proceedToNextScreen() {
		// A caller that passed KEY_FROM gets RESULT_OK back instead of the next screen.
		if (getIntent().getStringExtra(Staticskw.chatSlot43) != null) {
			setResult(RESULT_OK, new Intent());
			finish();
			return;
		}
		final ChatDbHelper chatDbHelper = new ChatDbHelper(this);
		final int keyT5 = chatDbHelper.keyLoginToken;
		// Loads the login token and account name settings before the Statics fields are tested
		// below.
		chatDbHelper.loadSetting(keyT5);
		chatDbHelper.loadSetting(chatDbHelper.keyAccountName);

		// An empty or "none" accountName clears loginToken, so the check below always opens terms_activity.
		if (Statics.accountName.isEmpty() || Statics.accountName.equals("none")) {
			Statics.loginToken = "";
			// Saves the login token setting after it has been emptied.
			chatDbHelper.saveSetting(keyT5);
		}

		// The helper is closed before leaving, because this activity finishes right after starting
		// the next screen.
		chatDbHelper.close();

		// An empty or "none" loginToken opens terms_activity, and any other value opens main_activity.
		// This activity finishes either way.
		startActivity(Statics.loginToken.isEmpty() || Statics.loginToken.equals("none") ? new Intent(getBaseContext(), terms_activity.class) : new Intent(getBaseContext(), main_activity.class));
		finish();
	}

	public final OkCancelDialog.ButtonListener dialogListener = new OkCancelDialog.ButtonListener() {
		@Override
		public final void onButtonClick(final View view) {
			final int id = view.getId();
			// OK opens this app's details page in system settings under code 2016, so
			// onActivityResult checks again on return; Cancel finishes the activity. The dialog is
			// dismissed in both cases.
			if (id == R.id.btnDlgOkCancelOk) startActivityForResult(new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", getPackageName(), null)), 2016);
			else if (id == R.id.btnDlgOkCancelCancel) finish();

			permissionDialog.dismiss();
		}
	};

	@Override
	public final void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		switch (requestCode) {
			case 2016:
				// Still-missing permissions are requested again, and the flow only continues once
				// all three are granted.
				if (checkAndRequestPermissions(true)) proceedToNextScreen();
				break;
			case 1006:
				// Until the overlay permission is granted, the overlay settings screen is reopened
				// under the same code. Once it is granted, or below M, the three permissions are
				// checked and requested.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(this)) checkAndRequestPermissions(true);
				else startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName())), 1006);
				break;
			default:
				super.onActivityResult(requestCode, resultCode, data);
				break;
		}
	}

	@Override
	public final void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Statics.initConfig(this);

		// An advertising ID fetch starts only above O, and only while deviceKey is still empty.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O && Statics.deviceKey.equals("")) new AdvertisingIdFetcher(new Statics.ContextHolder(this)).start();

		final String from = getIntent().getStringExtra(Staticskw.chatSlot43);
		// Must come before setContentView, because a window feature cannot be requested after
		// content is added.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.permission_activity);

		if (from == null) {
			notificationLayout = (RelativeLayout) findViewById(R.id.layoutPermissionNoti);

			// The else pairs with the inner if. On M and later, the notice is shown when a
			// permission is missing and hidden otherwise, with checking only and no request. Below
			// M neither branch runs, so the layout's own visibility stands.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) if (!checkAndRequestPermissions(false)) notificationLayout.setVisibility(View.VISIBLE);
			else
				notificationLayout.setVisibility(View.GONE);
			// A hidden notice means nothing is missing, so routing happens at once; otherwise the
			// user must tap btnPermission.
			if (notificationLayout.getVisibility() == View.GONE) proceedToNextScreen();
		}
		else {
			((RelativeLayout) findViewById(R.id.layoutPermissionNoti)).setVisibility(View.GONE);
			// With the extra present, missing permissions are requested and the result is returned
			// later by proceedToNextScreen, which sees the same extra.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !checkAndRequestPermissions(true)) return;
			setResult(RESULT_OK, new Intent());
			finish();
		}
		((Button) findViewById(R.id.btnPermission)).setOnClickListener(permissionClickListener);
	}

	/**
	 * Returns true only when all three permissions are granted. For example, with only fine
	 * location denied, the list holds just ACCESS_FINE_LOCATION, the method returns false, and
	 * only that permission is requested when isRequest is true.
	 */
	public final boolean checkAndRequestPermissions(final boolean isRequest) {
		final List<String> plist = new ArrayList<String>();
		final String[] check = new String[] { Manifest.permission.GET_ACCOUNTS, Build.VERSION.SDK_INT < Build.VERSION_CODES.R ? Manifest.permission.READ_PHONE_STATE : Manifest.permission.READ_PHONE_NUMBERS, Manifest.permission.ACCESS_FINE_LOCATION };
		boolean result = true;
		for (final String str:check) {
			if (checkSelfPermission(str) != PackageManager.PERMISSION_GRANTED) {
				plist.add(str);
				result = false;
			}
		}
		if (isRequest && !result) requestPermissions(plist.toArray(new String[plist.size()]), 2016);
		return result;
	}

	@Override
	public final void onRequestPermissionsResult(final int permsRequestCode, final String[] permissions, final int[] grantResults) {
		switch (permsRequestCode) {
			case 2016:
				int grant = DEFAULT_FLAG;
				// Proceeds only when every returned entry is granted. An empty permissions array
				// makes the count 0 equal to the length 0, so it also proceeds.
				for (int i = DEFAULT_FLAG; i < permissions.length; i++) if (grantResults[i] == PackageManager.PERMISSION_GRANTED) grant++;
				if (grant == permissions.length) proceedToNextScreen();
				else {
					// The dialog's OK button is labelled with the settings title and its cancel
					// button with the finish title, matching what dialogListener does for each.
					permissionDialog = new OkCancelDialog(this);
					permissionDialog.setTitle(getResources().getString(R.string.permission_title));
					permissionDialog.setMessage(getResources().getString(R.string.permission_msg));
					permissionDialog.setOkText(getResources().getString(R.string.main_title_setting));
					permissionDialog.setCancelText(getResources().getString(R.string.main_finish_title));
					permissionDialog.setButtonListener(dialogListener);
					permissionDialog.show();
				}
				break;
			default:
				break;
		}
	}
}
