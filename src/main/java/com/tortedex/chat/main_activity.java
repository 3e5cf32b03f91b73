/*
 * Runs the app's main screen and its startup sequence. onCreate resets the session values in
 * Statics, restores stored settings, registers broadcast receivers and starts a config request;
 * the reply reaches MessageHandler, which applies server flags and then moves on to certification,
 * login, or the profile screen, recording progress in startupStage. Tabs swap fragments inside one
 * container through selectTab. Location comes from last-known fixes and from two repeating timers
 * that post messages to the handler, which briefly registers listeners; isBetterLocation picks the
 * fix to keep and sendLocation reports changes. Broadcasts and handler messages also drive the
 * unread badge, the push token and interstitial ads, while the lifecycle methods pause, resume or
 * release ad objects and image caches.
 */
package com.tortedex.chat;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.tortedex.chat.broadcast_receiver.receiver_notification;
import com.google.android.gms.ads.BaseAdView;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.common.AccountPicker;
import com.google.firebase.messaging.FirebaseMessaging;
import com.rentanix.adlib.AdlibManager;

import receiver.MessageReceiver;
import app.chat.ui.BadgeCounter;
import app.chat.ui.BannerAdManager;
import app.chat.ui.BitmapCache;
import app.chat.ui.ChatDbHelper;
import app.chat.ui.ImageMemoryCache;
import app.chat.ui.InterstitialAdHelper;
import app.chat.ui.MoreFragment;
import app.chat.ui.RequestTask;
import app.chat.ui.SplashFragment;
import ui.TokenCompleteListener;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

/**
 * Many fields are static, so the static methods sendLocation, startTimers and stopTimers, and the
 * timer tasks, can reach the handler, the listeners and the most recently created activity without
 * holding an instance.
 */
public class main_activity extends FragmentActivity {
    static {
        // Runs once when the class is initialised, before any instance or onCreate exists.
        System.loadLibrary("native-lib");
    }

    /**
     * Startup progress. It is 1 after onCreate's setup, 2 once the config reply is applied, 3 when
     * the profile screen returns OK, and 4 after a successful login. The connection-error dialog
     * in the handler appears only while it is still 1.
     */
    public static int startupStage;

    /**
     * These title-bar views are static and are reassigned in each onCreate, so they point at the
     * views of the latest activity; selectTab shows or hides them for each tab.
     */
    public static ImageView viewListButton;
    public static ImageView viewGridButton;
    public static ImageView titleIcon;
    public static LinearLayout reportLayout;
    public static Switch reportSwitch;

    /**
     * Created in startTimers and cancelled in stopTimers. The GPS timer first fires after 3 s and
     * then every 600000 ms (10 min); the network timer first fires after 2 s and then every 120000
     * ms (2 min).
     */
    public static Timer gpsTimer;
    public static Timer networkTimer;

    /**
     * Receives replies from every RequestTask started here as well as the timer ticks. It is null
     * until onCreate creates it, which is why the timer tasks check it before posting.
     */
    public static MessageHandler handler;

    public TextView titleText;
    public LinearLayout tabTalkLayout;
    public LinearLayout tabNearLayout;
    public LinearLayout tabMessageLayout;
    public LinearLayout tabEtcLayout;

    /**
     * 0 is the splash screen, 1 the board, 2 nearby, 3 messages and 4 more. The tab click listener
     * compares against this to detect a real tab change.
     */
    public int currentTab = 0;

    /**
     * Each listener is registered only for a short burst by the handler's GPS and network
     * branches; stopTimers removes both when no activity is in the foreground.
     */
    public static LocationUpdateListener gpsListener;
    public static LocationUpdateListener networkListener;

    public MessageReceiver messageReceiver = null;

    public receiver_notification notificationReceiver = null;

    public TextView unreadBadge;
    /**
     * Set from a server count, raised by broadcasts and lowered by handler messages.
     * updateUnreadBadge hides the badge whenever the value is zero or below.
     */
    public int unreadCount = 0;

    public OkCancelDialog finishDialog;
    public OkCancelDialog updateDialog;

    public BannerAdManager bannerAd;

    public InterstitialAdHelper interstitialAd;

    /**
     * When true, closing the dialog opens a store link through finishDialogListener before the
     * activity finishes.
     */
    public boolean updateRequired = false;
    /**
     * Link suffix that is appended to chatCode303 to build the VIEW intent's URI; the package name
     * is used when this is empty.
     */
    public String pendingUrl;
    /**
     * Debounce flag for tab-switch ads. A click sets it, and AdRequestResetTask runs about 1 s
     * later; it is also cleared after a chatCode286 ad action has been handled.
     */
    public boolean adRequestPending = false;

    /**
     * Most recently created instance. stopTimers uses it to reach a LocationManager from static
     * context.
     */
    public static main_activity currentActivity;

    /**
     * Ranks a candidate fix against the kept one, first by age and then by accuracy and provider.
     * Example: a fix 4 min newer wins outright. A fix 1 min newer with 50 m accuracy against 30 m
     * is less accurate by 20 m, which is not more than 200, so it wins only when it comes from the
     * same provider. A null candidate is also reported as better; the handler branches call this
     * only with a non-null fix.
     */
    public static boolean isBetterLocation(Location location, Location currentBestLocation) {
        if (currentBestLocation == null) {
            // A new location is always better than no location
            return true;
        }
        if (location == null) {
            return true;
        }
        // Check whether the new location fix is newer or older
        long timeDelta = location.getTime() - currentBestLocation.getTime();
        // 1000 * 60 * 3 = 180000 ms, which is three minutes. Fixes whose age difference lies
        // inside ±3 min fall through to the accuracy tests.
        boolean isSignificantlyNewer = timeDelta > 1000 * 60 * 3;
        boolean isSignificantlyOlder = timeDelta < -1000 * 60 * 3;
        boolean isNewer = timeDelta > 0;
        // If the new fix is more than three minutes newer, use it
        if (isSignificantlyNewer) {return true;}
        // If the new fix is more than three minutes older, keep the current one
        else if (isSignificantlyOlder) {return false;}
        // Accuracy is a radius in metres, so a larger value means a worse fix. The int cast
        // truncates the difference: 30.7 − 30.2 = 0.5 becomes 0, which counts as neither more nor
        // less accurate.
        int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
        boolean isLessAccurate = accuracyDelta > 0;
        boolean isMoreAccurate = accuracyDelta < 0;
        boolean isSignificantlyLessAccurate = accuracyDelta > 200;
        // Check if the old and new location are from the same provider
        String previousProvider = currentBestLocation.getProvider();
        String newProvider = location.getProvider();
        // Compares providers without assuming either one is non-null; two null providers count as
        // the same.
        boolean isFromSameProvider = previousProvider == null ? newProvider == null : previousProvider.equals(newProvider);
        // Update if new location is more accurate
        if (isMoreAccurate) {return true;}
        else if (isNewer && !isLessAccurate) {return true;}
        else return isNewer && !isSignificantlyLessAccurate && isFromSameProvider;
    }

    /**
     * Shows one tab by replacing the fragment in R.id.fragment_view and resetting the title bar.
     * Tab 0 (splash) leaves the tab buttons hidden as onCreate set them, while any other tab
     * reveals them. If a commit throws IllegalStateException, for example after the state has been
     * saved, the method returns with all tabs deselected and the title unchanged.
     */
    public final void selectTab(int newTab) {
        if (isFinishing()) {return;}
        if (newTab != 0) {
            if (Statics.talkTabEnabled) {tabTalkLayout.setVisibility(View.VISIBLE);}
            else {
                tabTalkLayout.setVisibility(View.GONE);
                // With the talk tab disabled, a request for the board is redirected to nearby, so
                // currentTab never records 1 in that state.
                if (newTab == 1) {newTab = 2;}
            }
            tabNearLayout.setVisibility(View.VISIBLE);
            tabMessageLayout.setVisibility(View.VISIBLE);
            tabEtcLayout.setVisibility(View.VISIBLE);
        }
        currentTab = newTab;
        // Clears every selection and hides the optional title-bar controls first; each case below
        // then turns on only what its tab needs.
        tabTalkLayout.setSelected(false);
        tabNearLayout.setSelected(false);
        tabMessageLayout.setSelected(false);
        tabEtcLayout.setSelected(false);
        viewListButton.setVisibility(View.GONE);
        viewGridButton.setVisibility(View.GONE);
        reportLayout.setVisibility(View.GONE);
        titleIcon.setVisibility(View.VISIBLE);
        Fragment current;
        FragmentManager fm;
        FragmentTransaction ft;
        fm = getSupportFragmentManager();
        ft = fm.beginTransaction();
        current = fm.findFragmentById(R.id.fragment_view);
        // Clear the back stack before switching tabs
        int backStackCount = fm.getBackStackEntryCount();
        // popBackStack is asynchronous, so this queues one pop for each entry counted beforehand
        // instead of re-reading a count that would not yet have shrunk.
        for(int i = 0; i < backStackCount; i++) {fm.popBackStack();}
        switch (newTab) {
            case 0 -> {
                SplashFragment fragmentSplash = new SplashFragment();
                // add is used only when the container is empty, which happens on the first call
                // from onCreate; later calls replace the fragment that is there.
                if (current == null) {ft.add(R.id.fragment_view, fragmentSplash);}
                else {ft.replace(R.id.fragment_view, fragmentSplash);}
                try {ft.commit();} catch (IllegalStateException e) {e.printStackTrace(); return;}
                titleText.setText(getResources().getString(R.string.app_name));
                viewListButton.setVisibility(View.GONE);
                viewGridButton.setVisibility(View.GONE);
                reportLayout.setVisibility(View.GONE);
                titleIcon.setVisibility(View.INVISIBLE);
            }
            case 1 -> {
                BoardFragment fragmentTalk = new BoardFragment();
                if (current == null) {ft.add(R.id.fragment_view, fragmentTalk);}
                else {ft.replace(R.id.fragment_view, fragmentTalk);}
                try {ft.commit();} catch (IllegalStateException e) {e.printStackTrace(); return;}
                tabTalkLayout.setSelected(true);
                titleText.setText(getResources().getString(R.string.main_title_board));
                // The list and grid buttons appear only when the config reply enabled
                // viewSwitchEnabled.
                if (Statics.viewSwitchEnabled) {
                    viewListButton.setVisibility(View.VISIBLE);
                    viewGridButton.setVisibility(View.VISIBLE);
                }
                reportLayout.setVisibility(View.VISIBLE);
                titleIcon.setVisibility(View.INVISIBLE);
                // Each entry into the board or nearby tab starts with the report switch turned
                // off.
                reportSwitch.setChecked(false);
            }
            case 2 -> {
                AroundFragment fragmentNear = new AroundFragment();
                if (current == null) {ft.add(R.id.fragment_view, fragmentNear);}
                else {ft.replace(R.id.fragment_view, fragmentNear);}
                try {ft.commit();} catch (IllegalStateException e) {e.printStackTrace(); return;}
                tabNearLayout.setSelected(true);
                titleText.setText(getResources().getString(R.string.main_title_near));
                if (Statics.viewSwitchEnabled) {
                    viewListButton.setVisibility(View.VISIBLE);
                    viewGridButton.setVisibility(View.VISIBLE);
                }
                reportLayout.setVisibility(View.VISIBLE);
                titleIcon.setVisibility(View.INVISIBLE);
                reportSwitch.setChecked(false);
            }
            // The message and more tabs leave the list/grid buttons and the report row hidden from
            // the reset above, and keep the title icon visible.
            case 3 -> {
                MessageFragment fragmentMessage = new MessageFragment();
                if (current == null) {ft.add(R.id.fragment_view, fragmentMessage);}
                else {ft.replace(R.id.fragment_view, fragmentMessage);}
                try {ft.commit();} catch (IllegalStateException e) {e.printStackTrace(); return;}
                tabMessageLayout.setSelected(true);
                titleText.setText(getResources().getString(R.string.main_title_msg));
            }
            case 4 -> {
                MoreFragment fragmentMore = new MoreFragment();
                if (current == null) {ft.add(R.id.fragment_view, fragmentMore);}
                else {ft.replace(R.id.fragment_view, fragmentMore);}
                try {ft.commit();} catch (IllegalStateException e) {e.printStackTrace(); return;}
                tabEtcLayout.setSelected(true);
                titleText.setText(getResources().getString(R.string.main_title_etc));
            }
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 100 -> {
                if (resultCode == RESULT_OK) {
                    Statics.showLoading(this);
                    startupStage = 3;
                    // Login counts as successful only when both the user id and the token are
                    // non-empty; otherwise the finishing dialog is shown.
                    if (Statics.userId.length() > 0 && Statics.userToken.length() > 0) {
                        selectTab(1);
                        startupStage = 4;
                    } else {showDialog(getResources().getString(R.string.main_err_login));}
                    // flagL is set true in onCreate, so on this path a push token is requested and
                    // passed to TokenCompleteListener.
                    if (Statics.flagL) {FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new TokenCompleteListener(this));}
                    requestNotificationPermission();
                } else {finish();}
            }
            case 1001 -> {if (resultCode == RESULT_OK) {openProfileOrSync();} else {finish();}}
            case 1003 -> {
                if (resultCode != RESULT_OK) {finish(); return;}
                if (!Statics.certified) {
                    Intent intent = new Intent(getBaseContext(), cert_notice_activity.class);
                    // The extra's value depends on whether a login token is already stored, the
                    // same choice the handler's certification branch makes.
                    if (Statics.loginToken.length() <= 0) {intent.putExtra(Staticskw.chatCode302, Staticskw.chatSlot36);}
                    else {intent.putExtra(Staticskw.chatCode302, Staticskw.chatCode363);}
                    if (Statics.flagZ0) {intent.putExtra(Staticskw.chatSlot4, "1");}
                    startActivityForResult(intent, 1001);
                } else { openProfileOrSync();}
            }
            case 1005 -> {
                // The picker can return no data or no extras; accountName then keeps its previous
                // value, and the check below decides whether to stop.
                if (data != null) {
                    if (data.getExtras() != null) {
                        String accountName = data.getExtras().getString(android.accounts.AccountManager.KEY_ACCOUNT_NAME);
                        if (accountName != null) {Statics.accountName = accountName;}
                    }
                }
                if (Statics.accountName.length() <= 0) {showDialog(getResources().getString(R.string.main_err_email)); return;}
                // Kept beside the token: permission_activity logs in by token only when both are stored.
                ChatDbHelper accountDb = new ChatDbHelper(this);
                accountDb.saveSetting(accountDb.keyAccountName);
                accountDb.close();
                // With an account name now known, the config request that onCreate skipped is
                // started here.
                RequestTask requestTask = new RequestTask(handler, Statics.configUrl);
                requestTask.start();
            }
        }
    }

    @Override
    public final void onBackPressed() {
        int backStack = getSupportFragmentManager().getBackStackEntryCount();
        if (backStack <= 0) {
            boolean confirmed = false;
            // A second press within two seconds confirms leaving
            synchronized (Statics.class) {
                long now = System.currentTimeMillis();
                long lastBackPress = Statics.backPressedTime;
                if (lastBackPress >= 0L && now - lastBackPress <= 2000L) {
                    confirmed = true;
                } else {
                    Statics.showToast(this, getResources().getString(R.string.toast_back));
                    Statics.backPressedTime = now;
                }
            }
            if (!confirmed) {return;}
            if (interstitialAd != null) {
                interstitialAd.showInterstitial();
                return;
            }
        }
        super.onBackPressed();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Statics.initConfig(this);
        Statics.flagL = true;
        // A custom title feature must be requested before setContentView, and its layout can only
        // be set after the content view exists.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.main_activity);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.abe_custom_title);
        titleText = findViewById(R.id.txtTitle);
        titleText.setText(getResources().getString(R.string.app_name));
        viewListButton = findViewById(R.id.btnViewList);
        viewGridButton = findViewById(R.id.btnViewGrid);
        titleIcon = findViewById(R.id.ivTitleIcon);
        reportLayout = findViewById(R.id.lnSwitchReport);
        reportSwitch = findViewById(R.id.switchReport);

        // Clears the previous session, so userId and userToken stay empty until a login reply
        // fills them.
        Statics.userLevel = 0;
        Statics.valueJ0 = 0;
        Statics.userId = "";
        Statics.userToken = "";
        Statics.needRestart = false;
        Statics.boardPhoto = "";

        currentActivity = this;

        // The version used in server comparisons is versionCode plus 3400. For example,
        // versionCode 12 is stored as 3412, and that is the value compared with the config's
        // required and available versions.
        try {Statics.appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode + 3400;}
        catch (PackageManager.NameNotFoundException e) {e.printStackTrace();}

        Bundle extras = getIntent().getExtras();

        // Values from the launching intent are kept as pending data. A pendingUserId of "0" is
        // treated the same as no value, and a non-null value later makes a successful login open
        // the message tab.
        if (extras != null) {
            Statics.pendingUserId = extras.getString(Staticskw.chatCode212);
            Statics.pendingNickName = extras.getString(Staticskw.chatCode214);
            Statics.pendingSex = extras.getInt(Staticskw.chatCode215);
            Statics.pendingAge = extras.getInt(Staticskw.chatCode216);
            Statics.pendingPhoto = extras.getString(Staticskw.chatCode217);
            extras.getString(Staticskw.chatCode218);
            extras.getInt(Staticskw.chatCode219, 1);
            extras.getInt(Staticskw.chatCode220);
            extras.getString(Staticskw.chatCode221);

            if (Statics.pendingUserId != null) {if (Statics.pendingUserId.equals("0")) {Statics.pendingUserId = null;}}
        } else {Statics.pendingUserId = null;}

        tabTalkLayout = findViewById(R.id.btnTabTalk);
        tabNearLayout = findViewById(R.id.btnTabNear);
        tabMessageLayout = findViewById(R.id.btnTabMessage);
        tabEtcLayout = findViewById(R.id.btnTabEtc);
        tabTalkLayout.setOnClickListener(tabClickListener);
        tabNearLayout.setOnClickListener(tabClickListener);
        tabMessageLayout.setOnClickListener(tabClickListener);
        tabEtcLayout.setOnClickListener(tabClickListener);
        // The tab buttons stay hidden until selectTab is called with a non-zero tab after login.
        tabTalkLayout.setVisibility(View.GONE);
        tabNearLayout.setVisibility(View.GONE);
        tabMessageLayout.setVisibility(View.GONE);
        tabEtcLayout.setVisibility(View.GONE);

        unreadBadge = findViewById(R.id.textTabMessageUnread);

        selectTab(0);
        Statics.showLoading(this);

        // The caches are created before the image loader is initialised, and onDestroy releases
        // both.
        Statics.imageMemoryCache = new ImageMemoryCache();
        Statics.imageLruCache = new BitmapCache();
        Statics.initImageLoader(this);

        // From API 33 on, a runtime-registered receiver must state whether it is exported; the
        // older overload has no such flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(mainReceiver, new IntentFilter(Statics.mainAction), RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(mainReceiver, new IntentFilter(Statics.mainAction));

        LocationManager locationManager = (LocationManager) currentActivity.getSystemService(Context.LOCATION_SERVICE);
        try {
            Location tmpGpsLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            Location tmpNetworkLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            // The newer fix is kept when both providers have one. If only one exists, that one is
            // used, and if neither exists lastLocation becomes null. Example: GPS at t=100 and
            // network at t=200 gives the network fix.
            if (tmpGpsLocation == null || tmpNetworkLocation == null){
                if (tmpGpsLocation == null) {
                    if (tmpNetworkLocation != null) {tmpGpsLocation = tmpNetworkLocation;}
                }
                Statics.lastLocation = tmpGpsLocation;
            } else {
                Statics.lastLocation = tmpNetworkLocation.getTime() > tmpGpsLocation.getTime() ? tmpNetworkLocation : tmpGpsLocation;
            }
        } catch (SecurityException ignored) {}

        // At this point userId was just cleared, so sendLocation only copies coordinates into
        // Statics and returns before it touches the still-null handler.
        sendLocation();
        gpsListener = new LocationUpdateListener();
        networkListener = new LocationUpdateListener();

        ChatDbHelper dbHelper = new ChatDbHelper(this);
        // Restores stored settings, including the push token, login token and account name, that
        // the config and login steps read below.
        dbHelper.loadAllSettings();
        dbHelper.loadSetting(dbHelper.keyPushToken);
        dbHelper.loadSetting(dbHelper.keyLoginToken);
        dbHelper.loadSetting(dbHelper.keyAccountName);
        dbHelper.close();

        handler = new MessageHandler();
        messageReceiver = new MessageReceiver();

        IntentFilter iffilter = new IntentFilter();
        iffilter.addAction(Statics.pushMessageAction);
        // The priority only affects ordered broadcasts, where it sets this receiver's place among
        // the other receivers of the push action.
        iffilter.setPriority(10);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(messageReceiver, iffilter, RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(messageReceiver, iffilter);
        }

        startupStage = 1;

        boolean csPlz = Build.MODEL.toLowerCase().contains("androvm");
        boolean csPlzBrand = Build.BRAND.toLowerCase().contains("androvm");
        boolean isGenymotion = Build.MANUFACTURER.toLowerCase().contains("genymotion");
        boolean isBlueStacks = Build.MANUFACTURER.toLowerCase().contains("bluestacks");
        // When any of these markers appears in the model, brand or manufacturer string, the
        // activity finishes. finish() only schedules the close, so the rest of onCreate still
        // runs.
        if (csPlz || csPlzBrand || isGenymotion || isBlueStacks) {finish();}

        BadgeCounter.getInstance().initLauncher(this);

        notificationReceiver = new receiver_notification();
        notificationReceiver.register(this);

        // The advertising-id fetch runs only above API 26 and only while no device key has been
        // stored.
        if (Build.VERSION.SDK_INT > 26) {
            if (Statics.deviceKey.equals("")) {
                Statics.ContextHolder ctxHolder = new Statics.ContextHolder(this);
                AdvertisingIdFetcher adIdFetcher = new AdvertisingIdFetcher(ctxHolder);
                adIdFetcher.start();
            }
        }

        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            if (info != null) {
                Signature[] signatures = info.signatures;
                for (Signature signature : signatures) {
                    try {
                        MessageDigest md = MessageDigest.getInstance("SHA");
                        md.update(signature.toByteArray());
                        Base64.encodeToString(md.digest(), Base64.NO_WRAP);
                        break;
                    } catch (NoSuchAlgorithmException e) {
                        // continue
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // With an account name, the config request starts at once. Otherwise, on API 26+ the
        // account picker opens and its result (code 1005) continues the flow; on older versions
        // the first Google account is taken, and with no account a finishing dialog is shown.
        if (Statics.accountName.length() > 0) {
            RequestTask requestTask = new RequestTask(handler, Statics.configUrl);
            requestTask.start();
        } else {
            boolean emailFound = false;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startActivityForResult(AccountPicker.newChooseAccountIntent(new AccountPicker.AccountChooserOptions.Builder().setAllowableAccountsTypes(Arrays.asList(new String[]{"com.google"})).build()), 1005);
                return;
            } else {
                Account[] accounts = AccountManager.get(this).getAccountsByType("com.google");
                if (accounts.length > 0) {
                    Statics.accountName = accounts[0].name;
                    emailFound = true;
                }
            }
            if (emailFound) {
                RequestTask requestTask = new RequestTask(handler, Statics.configUrl);
                requestTask.start();
            } else {showDialog(getResources().getString(R.string.main_err_email));}
        }
    }

    /**
     * Handles internal broadcasts, dispatching on the action string in the extras. The branches
     * show a toast, re-register a changed push token, raise the unread count, relabel the tabs,
     * show an interstitial, or finish the activity.
     */
    public final BroadcastReceiver mainReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getExtras().getString(Staticskw.chatCode202);
            if (action.equals(Staticskw.chatCode203)) {
                Statics.showToast(context, intent.getExtras().getString(Staticskw.chatCode208));
            } else if (action.equals(Staticskw.chatCode204)) {
                String token = intent.getExtras().getString(Staticskw.chatCode210);
                // The new token is sent to the server only when it differs from the stored
                // pushToken; the reply then arrives on the handler.
                if (!Statics.pushToken.equals(token)) {
                    RequestTask requestTask = new RequestTask(handler, Statics.serverUrl + Staticsu.endpoint102);
                    requestTask.addParam(Staticskw.chatCode212, Statics.userId);
                    requestTask.addParam(Staticskw.chatCode213, Statics.userToken);
                    requestTask.addParam(Staticskw.chatCode204, token);
                    requestTask.start();
                }
            } else if (action.equals(Staticskw.chatCode205)) {
                unreadCount++;
                updateUnreadBadge();
            } else if (action.equals(Staticskw.chatCode206)) {
                TextView tvTabTalk = findViewById(R.id.tvTabTalk);
                TextView tvTabNear = findViewById(R.id.tvTabNear);
                TextView tvTabMessage = findViewById(R.id.tvTabMessage);
                TextView tvTabEtc = findViewById(R.id.tvTabEtc);
                tvTabTalk.setText(getResources().getString(R.string.main_title_board));
                tvTabNear.setText(getResources().getString(R.string.main_title_near));
                tvTabMessage.setText(getResources().getString(R.string.main_title_msg));
                tvTabEtc.setText(getResources().getString(R.string.main_title_etc));
                titleText.setText(getResources().getString(R.string.main_title_etc));
            } else if (action.equals(Staticskw.chatCode286)) {
                if (interstitialAd != null) {
                    // shown begins true and turns false when Adlib is missing, when its ad is not
                    // loaded yet (a load is then requested), or when the Adlib call throws.
                    boolean shown = true;
                    AdlibManager adlib = interstitialAd.adlibManager;
                    if (adlib != null) {
                        try {
                            if (adlib.isLoadedInterstitial()) {interstitialAd.adlibManager.showInterstitial();}
                            else {
                                interstitialAd.adlibManager.requestInterstitial();
                                shown = false;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            shown = false;
                        }
                    } else {shown = false;}
                    // Fall back to the Google interstitial when Adlib showed nothing
                    if (!shown) {
                        InterstitialAd googleAd = interstitialAd.interstitialAd;
                        if (googleAd != null) {googleAd.show(interstitialAd.activity);}
                    }
                }
                adRequestPending = false;
            } else if (action.equals(Staticskw.chatSlot7)) {
                // When no ad helper exists, this action finishes the activity directly.
                if (interstitialAd != null) {
                    interstitialAd.showInterstitial();
                } else {finish();}
            } else if (action.equals(Staticskw.chatCode207)) {finish();}
        }
    };

    /**
     * A click on the board or nearby tab that changes the tab sets adRequestPending and schedules
     * AdRequestResetTask for 1 s later. Further clicks in that window start no new timer, and each
     * of them still switches the tab.
     */
    public final View.OnClickListener tabClickListener = v -> {
        int id = v.getId();
        switch (id) {
            case R.id.btnTabTalk -> {
                if (Statics.tabAdEnabled && currentTab != 1 && !adRequestPending) {
                    adRequestPending = true;
                    Timer adTimer = new Timer();
                    adTimer.schedule(new AdRequestResetTask(), 1000);
                }
                selectTab(1);
            }
            case R.id.btnTabNear -> {
                if (Statics.tabAdEnabled && currentTab != 2 && !adRequestPending) {
                    adRequestPending = true;
                    Timer adTimer = new Timer();
                    adTimer.schedule(new AdRequestResetTask(), 1000);
                }
                selectTab(2);
            }
            case R.id.btnTabMessage -> selectTab(3);
            case R.id.btnTabEtc -> selectTab(4);
        }
    };

    @Override
    public final void onDestroy() {
        if (mainReceiver != null) {unregisterReceiver(mainReceiver);}
        if (messageReceiver != null) {unregisterReceiver(messageReceiver);}
        if (notificationReceiver != null) {unregisterReceiver(notificationReceiver);}
        Statics.imageMemoryCache.evictAll();
        TreeMap cacheMap = Statics.imageLruCache.map;
        // The raw map is walked with unchecked casts; each value is expected to be a
        // BitmapCache.CacheItem.
        for (Map.Entry entry : (Set<Map.Entry>) cacheMap.entrySet()) {
            BitmapCache.CacheItem cacheEntry = (BitmapCache.CacheItem) entry.getValue();
            Bitmap bitmap = cacheEntry.bitmap;
            if (bitmap != null) {
                bitmap.recycle();
                cacheEntry.bitmap = null;
            }
        }
        cacheMap.clear();
        if (bannerAd != null) {bannerAd.destroy();}
        if (interstitialAd != null) {
            interstitialAd.interstitialAd = null;
            AdlibManager adlib = interstitialAd.adlibManager;
            if (adlib != null) {adlib.onDestroy(interstitialAd.activity);}
        }
        super.onDestroy();
    }

    /**
     * Any button closes the dialog, and the activity then finishes. When an update is required,
     * the store intent uses pendingUrl if it is non-empty and the package name otherwise.
     */
    public final OkCancelDialog.ButtonListener finishDialogListener = v -> {
        int id = v.getId();
        finishDialog.dismiss();
        if (updateRequired) {
            Intent intent = new Intent("android.intent.action.VIEW");
            if (pendingUrl != null && pendingUrl.length() > 0) {
                intent.setData(Uri.parse(Staticskw.chatCode303 + pendingUrl));
            } else {
                intent.setData(Uri.parse(Staticskw.chatCode303 + getPackageName()));
            }
            startActivity(intent);
            updateRequired = false;
        }
        finish();
    };

    /**
     * Only the OK button opens the store page and finishes; any other button just closes the
     * dialog, and the dialog is dismissed in both cases.
     */
    public final OkCancelDialog.ButtonListener updateDialogListener = v -> {
        int id = v.getId();
        if (id == R.id.btnDlgOkCancelOk) {
            Intent intent = new Intent("android.intent.action.VIEW");
            intent.setData(Uri.parse(Staticskw.chatCode303 + getPackageName()));
            startActivity(intent);
            finish();
        }
        updateDialog.dismiss();
    };

    @Override
    public final void onPause() {
        if (bannerAd != null) {
            BaseAdView adView = bannerAd.adView;
            if (adView != null) {adView.pause();}
            AdlibManager adlib = bannerAd.adlibManager;
            if (adlib != null) {adlib.onPause(bannerAd.activity);}
        }
        if (interstitialAd != null) {
            AdlibManager adlib = interstitialAd.adlibManager;
            if (adlib != null) {adlib.onPause(interstitialAd.activity);}
        }
        super.onPause();
    }

    @Override
    public final void onResume() {
        // A restart request set elsewhere in Statics makes the activity finish as soon as it
        // resumes, before any ad is resumed. Each resume also clears FLAG_SECURE from the window.
        super.onResume();
        if (Statics.needRestart) {finish(); return;}
        if (bannerAd != null) {
            BaseAdView adView = bannerAd.adView;
            if (adView != null) {adView.resume();}
            AdlibManager adlib = bannerAd.adlibManager;
            if (adlib != null) {adlib.onResume(bannerAd.activity);}
        }
        if (interstitialAd != null) {
            AdlibManager adlib = interstitialAd.adlibManager;
            if (adlib != null) {adlib.onResume(interstitialAd.activity);}
        }
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
    }

    @Override
    public final void onStart() {
        // startTimers and stopTimers keep a shared count, so the location timers run while at
        // least one activity is between onStart and onStop.
        super.onStart();
        startTimers();
    }

    @Override
    public final void onStop() {
        super.onStop();
        stopTimers();
    }

    /**
     * Handles replies from RequestTask and the timer ticks, dispatching on the action string in
     * each message's bundle. Statics.handleActivityAction gets the first chance at every action,
     * and anything it handles stops here. The no-argument Handler binds to the looper of the
     * thread that creates it, which is onCreate's main thread.
     */
    public final class MessageHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            if (main_activity.this.isFinishing()) {return;}
            Bundle bundle = msg.getData();
            String action = bundle.getString(Staticskw.chatCode202);
            if (action.length() == 0) {return;}
            if (Statics.handleActivityAction(main_activity.this, action, bundle)) {return;}
            // Config reply. The checks run in order: a download link or a required version above
            // appVersion shows the finishing update dialog and stops; a notice value other than
            // "1" is shown as finishing text and stops; a higher available version only offers an
            // optional update and continues. Example: appVersion 3412 with required 3410 passes,
            // and an available version of 3415 shows the optional dialog.
            if (action.equals(Staticskw.chatCode228)) {
                pendingUrl = bundle.getString(Staticskw.chatCode237);
                if (pendingUrl != null && pendingUrl.length() > 0) {
                    updateRequired = true;
                    showDialog(getResources().getString(R.string.main_newapp));
                    return;
                }

                int requiredVersion = Integer.parseInt(bundle.getString(Staticskw.chatCode238));
                if (Statics.appVersion < requiredVersion) {
                    updateRequired = true;
                    showDialog(getResources().getString(R.string.main_update));
                    return;
                }

                String showNotice = bundle.getString(Staticskw.chatCode239);
                if (!showNotice.equals("1")) {
                    showDialog(showNotice);
                    return;
                }

                String availableVersionStr = bundle.getString(Staticskw.chatCode240);
                if (availableVersionStr != null) {
                    int availableVersion = Integer.parseInt(availableVersionStr);
                    if (Statics.appVersion < availableVersion) {
                        Statics.dismissProgressDialog();
                        if (!isFinishing()) {
                            updateDialog = new OkCancelDialog(main_activity.this);
                            updateDialog.setTitle(getResources().getString(R.string.app_name));
                            updateDialog.setMessage(getResources().getString(R.string.main_update_new));
                            updateDialog.setButtonListener(updateDialogListener);
                            updateDialog.show();
                        }
                    }
                }

                // These flags are cleared first and then set only when their key is present,
                // whatever its value.
                Statics.viewSwitchEnabled = false;
                Statics.chatPhotoEnabled = false;
                Statics.profilePhotoEnabled = false;
                if (bundle.getString(Staticskw.chatCode241) != null) {Statics.viewSwitchEnabled = true;}
                if (bundle.getString(Staticskw.chatCode242) != null) {Statics.chatPhotoEnabled = true;}
                if (bundle.getString(Staticskw.chatCode243) != null) {Statics.profilePhotoEnabled = true;}

                Statics.googlePurchaseEnabled = false;
                Statics.flagO0 = false;
                Statics.flagP0 = false;
                Statics.freePoint1Enabled = false;
                Statics.freePoint2Enabled = false;
                Statics.talkTabEnabled = false;
                Statics.flagT0 = false;
                Statics.subjectWriteEnabled = false;
                Statics.approveWriteEnabled = false;
                if (bundle.getString(Staticskw.chatCode244) != null) {Statics.googlePurchaseEnabled = true;}
                if (bundle.getString(Staticskw.chatCode245) != null) {Statics.flagO0 = true;}
                if (bundle.getString(Staticskw.chatCode246) != null) {Statics.flagP0 = true;}
                if (bundle.getString(Staticskw.chatCode247) != null) {Statics.freePoint1Enabled = true;}
                if (bundle.getString(Staticskw.chatCode248) != null) {Statics.freePoint2Enabled = true;}

                // These keys set their flag to whether the value is "1" and leave the previous
                // value when the key is absent.
                if (bundle.getString(Staticskw.chatCode249) != null) {Statics.tabAdEnabled = bundle.getString(Staticskw.chatCode249).equals("1");}
                if (bundle.getString(Staticskw.chatCode393) != null) {Statics.adMobBannerEnabled = bundle.getString(Staticskw.chatCode393).equals("1");}
                if (bundle.getString(Staticskw.chatCode394) != null) {Statics.adMobInterstitialEnabled = bundle.getString(Staticskw.chatCode394).equals("1");}
                if (bundle.getString(Staticskw.chatCode395) != null) {bundle.getString(Staticskw.chatCode395).equals("1");}
                if (bundle.getString(Staticskw.chatCode396) != null) {bundle.getString(Staticskw.chatCode396).equals("1");}
                if (bundle.getString(Staticskw.chatSlot21) != null) {Statics.adlibBannerEnabled = bundle.getString(Staticskw.chatSlot21).equals("1");}
                if (bundle.getString(Staticskw.chatSlot22) != null) {Statics.adlibInterstitialEnabled = bundle.getString(Staticskw.chatSlot22).equals("1");}
                if (bundle.getString(Staticskw.chatSlot42) != null) {Statics.certRequired = bundle.getString(Staticskw.chatSlot42).equals("1");}
                if (bundle.getString(Staticskw.chatSlot44) != null) {Statics.flagW0 = bundle.getString(Staticskw.chatSlot44).equals("1");}
                if (bundle.getString(Staticskw.chatSlot45) != null) {Statics.certBadgeEnabled = bundle.getString(Staticskw.chatSlot45).equals("1");}
                if (bundle.getString(Staticskw.chatSlot25) != null) {Statics.talkTabEnabled = bundle.getString(Staticskw.chatSlot25).equals("1");}
                if (bundle.getString(Staticskw.chatSlot26) != null) {Statics.flagT0 = bundle.getString(Staticskw.chatSlot26).equals("1");}
                if (bundle.getString(Staticskw.chatSlot27) != null) {Statics.subjectWriteEnabled = bundle.getString(Staticskw.chatSlot27).equals("1");}

                // Board subjects are stored under the keys "0" to "n-1". A server count of 3 fills
                // the keys from talk_subject_0 to talk_subject_2; without a count, the bundled
                // board_subject array is used.
                if (Statics.stringCache == null) {Statics.stringCache = new HashMap<>();} else {Statics.stringCache.clear();}
                if (bundle.getString(Staticskw.chatSlot30) != null) {
                    int subjectCount = Integer.parseInt(bundle.getString(Staticskw.chatSlot30));
                    for (int i = 0; i < subjectCount; i++) {
                        Statics.stringCache.put(String.valueOf(i), bundle.getString("talk_subject_" + String.valueOf(i)));
                    }
                } else {
                    int defaultCount = getResources().getStringArray(R.array.board_subject).length;
                    for (int i = 0; i < defaultCount; i++) {
                        Statics.stringCache.put(String.valueOf(i), getResources().getStringArray(R.array.board_subject)[i]);
                    }
                }
                if (bundle.getString(Staticskw.chatSlot29) != null) {Statics.approveWriteEnabled = bundle.getString(Staticskw.chatSlot29).equals("1");}

                // Integer.parseInt throws if any of these values is missing or not numeric, and
                // that would end the branch before the ad objects and startupStage are set.
                Statics.messageCost = Integer.parseInt(bundle.getString(Staticskw.chatCode250));
                Integer.parseInt(bundle.getString(Staticskw.chatCode251));
                Integer.parseInt(bundle.getString(Staticskw.chatCode252));
                Integer.parseInt(bundle.getString(Staticskw.chatCode253));
                Integer.parseInt(bundle.getString(Staticskw.chatCode254));
                Statics.maxVideoSizeMb = Integer.parseInt(bundle.getString(Staticskw.chatCode255));
                Statics.valueX0 = Integer.parseInt(bundle.getString(Staticskw.chatCode256));
                Statics.videoSizeLarge = Integer.parseInt(bundle.getString(Staticskw.chatCode257));
                Statics.videoSizeMedium = Integer.parseInt(bundle.getString(Staticskw.chatCode258));
                Statics.videoSizeSmall = Integer.parseInt(bundle.getString(Staticskw.chatCode259));
                Statics.videoCostLarge = Integer.parseInt(bundle.getString(Staticskw.chatCode260));
                Statics.videoCostMedium = Integer.parseInt(bundle.getString(Staticskw.chatCode261));
                Statics.videoCostSmall = Integer.parseInt(bundle.getString(Staticskw.chatCode262));

                Statics.reportServerUrl = bundle.getString(Staticskw.chatCode263);
                Statics.serverUrl = bundle.getString(Staticskw.chatCode264);
                Statics.imageServerUrl = bundle.getString(Staticskw.chatCode265);
                Statics.videoServerUrl = bundle.getString(Staticskw.chatCode266);
                Statics.purchaseLink = "";
                if (bundle.getString(Staticskw.chatCode391) != null) {Statics.purchaseLink = bundle.getString(Staticskw.chatCode391);}

                // The ad objects are created only after the ad flags above have been applied.
                bannerAd = new BannerAdManager(main_activity.this, R.id.layoutAdContainer);
                interstitialAd = new InterstitialAdHelper(main_activity.this);

                startupStage = 2;
                // When certification is required and not yet done, a certification request is sent
                // with device-derived values, and its reply comes back as chatCode390. Otherwise a
                // stored login token leads straight to sendDeviceInfo, and without one the profile
                // screen opens with code 100.
                if (Statics.certRequired && !Statics.certified) {
                    String password = Statics.getDeviceIdToken(getBaseContext());
                    String deviceId = Settings.Secure.getString(getContentResolver(), "android_id");
                    String encryptedKey = Statics.encryptWithKeyToken(getBaseContext(), deviceId);
                    String token = Statics.encryptAes(Statics.accountName, Statics.encryptKey);
                    RequestTask requestTask2 = new RequestTask(handler, Statics.serverUrl + Staticsu.endpoint150);
                    // When no login token is stored, the chatCode308 constant is sent in its
                    // place.
                    if (Statics.loginToken.length() <= 0) {requestTask2.addParam(Staticskw.chatCode229, Staticskw.chatCode308);} else {requestTask2.addParam(Staticskw.chatCode229, Statics.loginToken);}
                    requestTask2.addParam(Staticskw.chatCode235, password);
                    requestTask2.addParam(Staticskw.chatCode233, deviceId);
                    requestTask2.addParam(Staticskw.chatSlot5, encryptedKey);
                    requestTask2.addParam(Staticskw.chatCode232, token);
                    requestTask2.start();
                } else {
                    if (Statics.loginToken.length() > 0) {sendDeviceInfo();}
                    else {
                        Statics.dismissProgressDialog();
                        Intent intent = new Intent(getBaseContext(), profile_activity.class);
                        startActivityForResult(intent, 100);
                    }
                }
            } else if (action.equals(Staticskw.chatCode390)) {
                Statics.dismissProgressDialog();
                String responseMsg = bundle.getString(Staticskw.chatCode287);
                Statics.certified = false;
                // certified becomes true only for a chatCode327 reply, and flagZ0 is true only for
                // a chatSlot4 reply; any other or missing reply leaves both false.
                if (responseMsg != null && responseMsg.equals(Staticskw.chatCode327)) {Statics.certified = true;}
                if (responseMsg != null && responseMsg.equals(Staticskw.chatSlot4)) {Statics.flagZ0 = true;} else {Statics.flagZ0 = false;}
                if (Statics.certified) {
                    if (Statics.certified) {
                        openProfileOrSync();
                    }
                    return;
                }
                // An uncertified user sees the notice screen, whose result (code 1001) continues
                // into openProfileOrSync.
                Intent intent = new Intent(getBaseContext(), cert_notice_activity.class);
                if (Statics.loginToken.length() <= 0) {intent.putExtra(Staticskw.chatCode302, Staticskw.chatSlot36);} else {intent.putExtra(Staticskw.chatCode302, Staticskw.chatCode363);}
                if (Statics.flagZ0) {intent.putExtra(Staticskw.chatSlot4, "1");}
                startActivityForResult(intent, 1001);
            } else if (action.equals(Staticskw.chatCode267)) {
                // Login reply. The session values are filled from the bundle, and the parseInt
                // calls throw if those values are missing. Only an empty id or token turns into
                // the login-error dialog.
                Statics.userId = bundle.getString(Staticskw.chatCode268);
                Statics.userToken = bundle.getString(Staticskw.chatCode269);
                Statics.nickName = bundle.getString(Staticskw.chatCode270);
                Statics.sex = Integer.parseInt(bundle.getString(Staticskw.chatCode215));
                Statics.age = Integer.parseInt(bundle.getString(Staticskw.chatCode216));
                Statics.subjectIndex = Integer.parseInt(bundle.getString(Staticskw.chatCode271));
                Statics.subjectText = bundle.getString(Staticskw.chatCode272);
                if (Statics.subjectText == null) {Statics.subjectText = "";}
                Statics.points = Integer.parseInt(bundle.getString(Staticskw.chatCode273));
                String talkIndexStr = bundle.getString(Staticskw.chatCode274);
                if (talkIndexStr != null) {Statics.valueJ0 = Integer.parseInt(talkIndexStr);}
                Statics.loginType = bundle.getString(Staticskw.chatCode275);
                if (bundle.getString(Staticskw.chatCode277) != null) {Statics.userLevel = Integer.parseInt(bundle.getString(Staticskw.chatCode277));}
                // The login reply updates the certified flag only when flagW0 was enabled by
                // config; when the key is absent it becomes false.
                if (Statics.flagW0) {
                    if (bundle.getString(Staticskw.chatSlot35) != null) {Statics.certified = bundle.getString(Staticskw.chatSlot35).equals("1");} else {Statics.certified = false;}
                }
                if (Statics.userId.length() <= 0 || Statics.userToken.length() <= 0) {
                    Statics.dismissProgressDialog();
                    showDialog(getResources().getString(R.string.main_err_login));
                    return;
                }
                Statics.dismissProgressDialog();
                startupStage = 4;
                // The login is now complete, so the push token is requested and the tab is chosen.
                // A pending target user from the launch intent opens messages, and any other case
                // opens the board.
                FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new TokenCompleteListener(main_activity.this));

                if (Statics.pendingUserId != null) {
                    Statics.dismissProgressDialog();
                    selectTab(3);
                } else {selectTab(1);}

                // userId is now set, so this call can actually send the position, unless it equals
                // the last reported one.
                sendLocation();
                requestNotificationPermission();
            } else if (action.equals(Staticskw.chatCode354)) {
                bundle.getString(Staticskw.chatCode287);
            } else if (action.equals(Staticskw.chatCode278)) {
                // The push token returned by the server is stored so that the next onCreate
                // restores it.
                Statics.pushToken = bundle.getString(Staticskw.chatCode287);
                ChatDbHelper dbHelper = new ChatDbHelper(getApplicationContext());
                dbHelper.saveSetting(dbHelper.keyPushToken);
                dbHelper.close();
            } else if (action.equals(Staticskw.chatCode279)) {
                // Session reset. Credentials and tokens are cleared and saved, every t_msg row is
                // deleted, files whose first 7 characters are "msgimg_" are removed, and the
                // profile screen opens again with code 100.
                Statics.dismissProgressDialog();
                Statics.userId = "";
                Statics.userToken = "";
                Statics.loginToken = "";
                Statics.sex = -1;
                Statics.age = 20;
                Statics.subjectIndex = -1;
                Statics.subjectText = "";
                Statics.loginType = Staticskw.chatCode308;
                Statics.pushToken = "";
                ChatDbHelper dbHelper = new ChatDbHelper(getBaseContext());
                dbHelper.saveSetting(dbHelper.keyLoginToken);
                dbHelper.saveSetting(dbHelper.keyPushToken);
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                try {db.execSQL("DELETE FROM t_msg");} catch (Exception ignored) {}
                db.close();
                dbHelper.close();
                String[] fileList = getBaseContext().fileList();
                for (int i = 0; i < fileList.length; i++) {
                    // Names shorter than 7 characters are skipped so that substring(0, 7) cannot
                    // throw.
                    if (fileList[i].length() >= 7) {
                        String prefix = fileList[i].substring(0, 7);
                        if (prefix.equals("msgimg_")) {getBaseContext().deleteFile(fileList[i]);}
                    }
                }
                Intent intent2 = new Intent(getBaseContext(), profile_activity.class);
                startActivityForResult(intent2, 100);
            } else if (action.equals(Staticskw.chatCode280)) {
                // GPS tick. When GPS is off and network is also off, the location is cleared and
                // zero coordinates are sent; when only GPS is off, nothing happens and the network
                // tick covers it. Otherwise the listener is removed and re-registered so it is
                // never registered twice, and LocationStopTask is scheduled 3000 ms later.
                LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    if (!locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                        Statics.lastLocation = null;
                        sendLocation();
                    }
                    return;
                }
                try {
                    Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                    if (location != null) {if (isBetterLocation(location, Statics.lastLocation)) {Statics.lastLocation = location;}}
                    sendLocation();
                    locationManager.removeUpdates(gpsListener);
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, gpsListener);
                    Timer timer = new Timer();
                    timer.schedule(new LocationStopTask(main_activity.this), 3000);
                } catch (SecurityException ignored) {}
            } else if (action.equals(Staticskw.chatCode281)) {
                // Network tick, mirroring the GPS branch, except that LocationRemoverTask is
                // scheduled 10000 ms after the listener is registered.
                LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                if (!locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                    if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                        Statics.lastLocation = null;
                        sendLocation();
                    }
                    return;
                }
                try {
                    Location location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    if (location != null) {if (isBetterLocation(location, Statics.lastLocation)) {Statics.lastLocation = location;}}
                    sendLocation();
                    locationManager.removeUpdates(networkListener);
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, networkListener);
                    Timer timer = new Timer();
                    timer.schedule(new LocationRemoverTask(main_activity.this), 10000);
                } catch (SecurityException ignored) {}
            } else if (action.equals(Staticskw.chatCode282)) {
                // The server count replaces the local count; broadcasts and the branch below then
                // adjust it by one at a time.
                unreadCount = Integer.parseInt(bundle.getString(Staticskw.chatCode287));
                updateUnreadBadge();
            } else if (action.equals(Staticskw.chatCode283)) {
                unreadCount--;
                updateUnreadBadge();
            } else if (action.equals(Staticskw.chatCode284)) {
                pendingUrl = bundle.getString(Staticskw.chatCode287);
            } else if (action.equals(Staticskw.chatCode285)) {
                bundle.getString(Staticskw.chatCode287);
            } else if (action.equals(Staticskw.chatCode286)) {
                if (interstitialAd != null) {
                    boolean shown = true;
                    AdlibManager adlib = interstitialAd.adlibManager;
                    if (adlib != null) {
                        try {
                            if (adlib.isLoadedInterstitial()) {interstitialAd.adlibManager.showInterstitial();}
                            else {
                                interstitialAd.adlibManager.requestInterstitial();
                                shown = false;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            shown = false;
                        }
                    } else {shown = false;}
                    // Fall back to the Google interstitial when Adlib showed nothing
                    if (!shown) {
                        InterstitialAd googleAd = interstitialAd.interstitialAd;
                        if (googleAd != null) {googleAd.show(interstitialAd.activity);}
                    }
                }
                adRequestPending = false;
            } else if (action.equals(Staticskw.chatCode388)) {
                Statics.boardPhoto = bundle.getString(Staticskw.chatCode287);
            } else if (action.equals(Staticskw.chatCode288)) {
                Statics.dismissProgressDialog();
                // A connection failure shows the finishing dialog only during startup stage 1; in
                // later stages the progress dialog is simply dismissed.
                if (startupStage != 1) return;
                showDialog(getResources().getString(R.string.main_toast_connect));
            } else if (action.equals(Staticskw.chatCode203)) {
                Statics.dismissProgressDialog();
                // The error codes chatCode288 and chatCode289 are mapped to local strings, and any
                // other code is shown as it is. A separate "msg" value is shown as a second toast.
                String errorCode = bundle.getString(Staticskw.chatCode287);
                if (errorCode != null && errorCode.length() > 0) {
                    if (errorCode.equals(Staticskw.chatCode288)) {errorCode = getResources().getString(R.string.main_toast_login);}
                    else if (errorCode.equals(Staticskw.chatCode289)) {errorCode = getResources().getString(R.string.main_invalid_android);}
                    Statics.showToast(main_activity.this, errorCode);
                }
                String errorMsg = bundle.getString("msg");
                if (errorMsg != null && errorMsg.length() > 0) {Statics.showToast(main_activity.this, errorMsg);}
            }
        }
    }

    /**
     * A stored login token means the device can be reported straight away; without one, the user
     * goes through the profile screen (code 100).
     */
    public final void openProfileOrSync() {
        if (Statics.loginToken.length() <= 0) {
            Intent intent = new Intent(getBaseContext(), profile_activity.class);
            startActivityForResult(intent, 100);
        } else {sendDeviceInfo();}
    }

    /**
     * Copies lastLocation into latitude and longitude, using 0.0 for both when there is no fix. It
     * sends only when logged in and when the pair differs from the last one reported. Example:
     * after reporting 37.5 and 127.0, a new fix at exactly the same values sends nothing, while
     * 37.6 sends and becomes the new baseline.
     */
    public static void sendLocation() {
        if (Statics.lastLocation == null) {Statics.longitude = 0.0; Statics.latitude = 0.0;}
        else {
            Statics.latitude = Statics.lastLocation.getLatitude();
            Statics.longitude = Statics.lastLocation.getLongitude();
        }

        if (Statics.userId.length() <= 0 || Statics.userToken.length() <= 0) {return;}
        // Only send when the position changed since the last report
        if (Statics.latitude == Statics.defaultLatitude && Statics.longitude == Statics.defaultLongitude) {return;}
        RequestTask requestTask = new RequestTask(handler, Statics.serverUrl + Staticsu.endpoint101);
        requestTask.addParam(Staticskw.chatCode212, Statics.userId);
        requestTask.addParam(Staticskw.chatCode213, Statics.userToken);
        requestTask.addParam(Staticskw.chatCode223, String.valueOf(Statics.latitude));
        requestTask.addParam(Staticskw.chatCode224, String.valueOf(Statics.longitude));
        requestTask.start();

        // The baseline is updated right after the request starts, whatever the outcome of that
        // request.
        Statics.defaultLatitude = Statics.latitude;
        Statics.defaultLongitude = Statics.longitude;
    }

    public final void sendDeviceInfo() {
        RequestTask requestTask = new RequestTask(handler, Statics.serverUrl + Staticsu.endpoint103);
        requestTask.addParam(Staticskw.chatCode229, Statics.loginToken);
        requestTask.addParam(Staticskw.chatCode223, String.valueOf(Statics.latitude));
        requestTask.addParam(Staticskw.chatCode224, String.valueOf(Statics.longitude));
        // Device description in the form "manufacturer brand model [release (sdk)]", for example
        // "X Y Z [14 (34)]".
        requestTask.addParam(Staticskw.chatCode230, Build.MANUFACTURER + " " + Build.BRAND + " " + Build.MODEL + " [" + Build.VERSION.RELEASE + " (" + Build.VERSION.SDK_INT + ")]");
        // This default is sent when reading the phone details throws SecurityException.
        String phoneInfo = "null [:]";
        try {
            TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            phoneInfo = telephony.getLine1Number() + " [" + telephony.getNetworkCountryIso() + ":" + telephony.getNetworkOperatorName() + "]";
        } catch (SecurityException ignored) {}
        requestTask.addParam(Staticskw.chatCode231, phoneInfo);
        requestTask.start();
        // Records the coordinates just sent, so a following sendLocation with the same position is
        // skipped.
        Statics.defaultLatitude = Statics.latitude;
        Statics.defaultLongitude = Statics.longitude;
    }

    /**
     * Reference-counted start, synchronised on the class. The timers are created only on the 0 → 1
     * transition, and every call raises the count. Example: two activities started give a count of
     * 2 with one pair of timers.
     */
    public static synchronized void startTimers() {
        if (Statics.foregroundCount == 0) {
            gpsTimer = new Timer();
            gpsTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (handler != null) {
                        Message msg = handler.obtainMessage();
                        Bundle bundle = new Bundle();
                        bundle.putString(Staticskw.chatCode202, Staticskw.chatCode280);
                        msg.setData(bundle);
                        handler.sendMessage(msg);
                    }
                }
            }, 3000, 600000);
            networkTimer = new Timer();
            networkTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (handler != null) {
                        Message msg = handler.obtainMessage();
                        Bundle bundle = new Bundle();
                        bundle.putString(Staticskw.chatCode202, Staticskw.chatCode281);
                        msg.setData(bundle);
                        handler.sendMessage(msg);
                    }
                }
            }, 2000, 120000);
        }
        Statics.foregroundCount++;
    }

    /**
     * Lowers the count, and at zero cancels both timers and removes both location listeners. The
     * listeners are removed only when currentActivity exists to supply a LocationManager.
     */
    public static synchronized void stopTimers() {
        Statics.foregroundCount--;
        if (Statics.foregroundCount == 0) {
            if (gpsTimer != null) {gpsTimer.cancel(); gpsTimer = null;}
            if (networkTimer != null) {networkTimer.cancel(); networkTimer = null;}
            if (currentActivity != null) {
                LocationManager locationManager = (LocationManager) currentActivity.getSystemService(Context.LOCATION_SERVICE);
                locationManager.removeUpdates(gpsListener);
                locationManager.removeUpdates(networkListener);
            }
        }
    }

    /**
     * The finishing dialog has an empty cancel text and finishDialogListener, so closing it ends
     * the activity. It is skipped when the activity is already finishing.
     */
    public final void showDialog(String msg) {
        Statics.dismissProgressDialog();
        if (isFinishing()) {return;}
        finishDialog = new OkCancelDialog(this);
        finishDialog.setTitle(getResources().getString(R.string.main_finish_title));
        finishDialog.setMessage(msg);
        finishDialog.setCancelText("");
        finishDialog.setButtonListener(finishDialogListener);
        finishDialog.show();
    }

    /**
     * The badge is hidden for counts of zero or less and shows the number otherwise. The count is
     * also saved and pushed to the launcher badge on each call.
     */
    public final void updateUnreadBadge() {
        if (unreadCount <= 0) {unreadBadge.setVisibility(View.GONE);}
        else {
            unreadBadge.setVisibility(View.VISIBLE);
            unreadBadge.setText(String.valueOf(unreadCount));
        }
        BadgeCounter.getInstance().saveUnreadCount(this, unreadCount);
        BadgeCounter.getInstance().sendBadgeUpdate(this);
    }

    /**
     * Asks for notification permission, with request code 1004, only on API 33 and above and only
     * when it has not been granted; older versions need no runtime request.
     */
    public final void requestNotificationPermission() {
        List<String> permissionsList = new ArrayList<>();
        String[] permissions = {Manifest.permission.POST_NOTIFICATIONS};
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            boolean granted = false;
            if (checkSelfPermission(permissions[0]) == PackageManager.PERMISSION_GRANTED) {granted = true;}
            else {permissionsList.add(permissions[0]);}
            if (!granted) {requestPermissions(permissionsList.toArray(new String[permissionsList.size()]), 1004);}
        }
    }

    /**
     * Shared by the GPS and network bursts. Each fix is kept only if isBetterLocation prefers it
     * over the current lastLocation, and sendLocation runs after every update either way; the
     * other callbacks do nothing.
     */
    public final class LocationUpdateListener implements LocationListener {
        @Override
        public void onLocationChanged(Location location) {
            double latitude = location.getLatitude();
            double longitude = location.getLongitude();
            String provider = location.getProvider();
            Location previousBestLocation = Statics.lastLocation;
            if (isBetterLocation(location, previousBestLocation)) {Statics.lastLocation = location;}
            sendLocation();
        }

        @Override
        public void onProviderDisabled(String provider) {}

        @Override
        public void onProviderEnabled(String provider) {}

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {}
    }
}
