package com.tortedex.chat;

import static com.tortedex.chat.AppHarness.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import app.chat.ui.ChatDbHelper;
import app.chat.ui.RequestTask;
import chatserver.ChatServer;
import com.google.android.gms.common.AccountPickerActivity;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/** The start-up jobs J1-J11 (inventory/jobs.md A), each through the app's own start against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class StartupJobsTest {
    final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void start() throws Exception {
        device();
    }

    /** Wait for the tabs of a main_activity that the app brings up by itself. */
    static main_activity tabs() {
        main_activity main = screen(main_activity.class);
        waitFor(() -> main.currentTab != 0);
        return main;
    }

    static ArrayList<Bundle> post(String script, String form) throws Exception {
        return RequestTask.post(Statics.serverUrl + script, "application/x-www-form-urlencoded", form.getBytes("UTF-8"));
    }

    /** J1, with a permission refused at first: the app-settings screen, and back from it with all granted, goes on. */
    @Test
    public void j1PermissionsRefusedThenGrantedInSettings() {
        refuse.add(Manifest.permission.ACCESS_FINE_LOCATION);
        launch();
        click(R.id.btnPermission);
        OkCancelDialog d = dialog();
        assertEquals(app.getString(R.string.permission_title), d.titleView.getText().toString());
        d.okButton.performClick();
        settle();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, outside.get(0).getAction());
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        back();
        terms_activity t = screen(terms_activity.class);
        // Asked for by a screen (the origin extra) and granted: that screen gets the answer, no other opens.
        refuse.clear();
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        t.startActivityForResult(new Intent(t, permission_activity.class).putExtra(Staticskw.chatSlot43, "terms"), 9);
        settle();
        assertSame(t, top());
    }

    /** J2: a term page from the server, the agreement asked for, and no network closes the start. */
    @Test
    public void j2TermsPagesAgreementAndNoNetwork() throws Exception {
        launch();
        click(R.id.btnPermission);
        screen(terms_activity.class);
        click(R.id.btnTerms2);
        webview_activity page = screen(webview_activity.class);
        assertTrue(shows(page).contains(app.getString(R.string.terms_title_2)));
        assertTrue(new String(new URL(shadowOf(page.webView).getLastLoadedUrl()).openStream().readAllBytes(), "UTF-8").contains("Terms 2"));
        back();
        terms_activity terms = screen(terms_activity.class);
        click(R.id.btnOk);
        assertTrue(toast().contains(app.getString(R.string.profile_after_terms)));
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), ShadowNetworkCapabilities.newInstance());
        click(R.id.btnOk);
        OkCancelDialog d = dialog();
        assertEquals(app.getString(R.string.main_toast_connect), d.messageView.getText().toString());
        d.okButton.performClick();
        assertTrue(terms.isFinishing());
    }

    /**
     * J3: the next start logs in by the stored token; once the account is gone the server's answer ends the session and reopens
     * the profile, and the account signed up there registers the device's push token (J6).
     */
    @Test
    public void j3SignInByTokenAndLoggedOut() throws Exception {
        signUp("Mina", 1, 27);
        User u = user();
        end();
        launch();
        tabs();
        assertEquals(u.id, Statics.userId);
        assertEquals("Mina", Statics.nickName);
        post(Staticsu.endpoint143, Staticskw.chatCode212 + "=" + u.id + "&" + Staticskw.chatCode213 + "=" + u.key);
        end();
        launch();
        screen(profile_activity.class);
        assertEquals("", Statics.userId + Statics.loginToken + Statics.pushToken);
        ChatDbHelper db = new ChatDbHelper(app);
        db.loadSetting(db.keyPushToken);
        db.close();
        assertEquals("", Statics.pushToken);
        drive("Mina", 1, 27);
        assertNotEquals(u.id, Statics.userId);
        waitFor(() -> FirebaseMessaging.getInstance().getToken().getResult().equals(Statics.pushToken));
    }

    /** J3's update gate stays in force: a server asking for a newer version closes the app to the store. */
    @Test
    public void j3UpdateGate() {
        signUp("Mina", 1, 27);
        end();
        System.setProperty("chat.version", "3401");
        try {
            launch();
            main_activity main = screen(main_activity.class);
            waitFor(() -> dialog() != null);
            assertEquals(app.getString(R.string.main_update), dialog().messageView.getText().toString());
            dialog().okButton.performClick();
            settle();
            assertEquals(Staticskw.chatCode303 + app.getPackageName(), outside.get(0).getDataString());
            assertTrue(main.isFinishing());
        } finally {
            System.clearProperty("chat.version");
        }
    }

    /** J4: sign up, then edit the profile from the More tab; the server's answer holds the new nick. */
    @Test
    public void j4SignUpAndEditProfile() {
        signUp("Mina", 1, 27);
        click(R.id.btnTabEtc);
        click(R.id.btnProfile);
        profile_activity profile = screen(profile_activity.class);
        EditText nick = profile.findViewById(R.id.editProfileNickName);
        assertEquals("Mina", nick.getText().toString());
        nick.setText("Mina Kim");
        click(R.id.btnProfileSave);
        screen(main_activity.class);
        assertTrue(toast().contains(app.getString(R.string.profile_saved)));
        assertEquals("Mina Kim", Statics.nickName);
    }

    /** A new phone, the terms accepted: the certification notice. */
    static cert_notice_activity certNotice() {
        wipe();
        launch();
        terms_activity terms = screen(terms_activity.class);
        for (int id : new int[] {R.id.chkTerms, R.id.chkTerms2, R.id.chkTerms3}) ((CheckBox) terms.findViewById(id)).setChecked(true);
        click(R.id.btnOk);
        return screen(cert_notice_activity.class);
    }

    static void accountLogin(cert_notice_activity notice, String id, String password) {
        ((EditText) notice.findViewById(R.id.editCertAccountId)).setText(id);
        ((EditText) notice.findViewById(R.id.editCertAccountPw)).setText(password);
        click(R.id.btnCertAccountLogin);
    }

    /**
     * J5: the account login checks its fields and the account's id and password (set outside the app) on a new phone, and
     * certification answers already-verified for a device verified before.
     */
    @Test
    public void j5Certification() {
        signUp("Mina", 1, 27);
        User u = user();
        assertTrue(ChatServer.started.get(base).account(u.id, "mina", "secret"));
        cert_notice_activity notice = certNotice();
        click(R.id.btnCertAccountLogin);
        assertTrue(toast().contains(app.getString(R.string.err_wrong_idpw)));
        accountLogin(notice, "mina", "guess");
        waitFor(() -> toast().contains(app.getString(R.string.main_toast_login)));
        assertSame(notice, top());
        accountLogin(notice, "mina", "secret");
        waitFor(notice::isFinishing); // certified by the login, the notice closes by itself
        drive(null, 0, 0);
        assertEquals(u.id, Statics.userId);
        certNotice();
        click(R.id.btnCertStart);
        waitFor(() -> dialog() != null);
        assertEquals(app.getString(R.string.cert_already_succ), dialog().messageView.getText().toString());
        dialog().okButton.performClick();
        screen(AccountPickerActivity.class);
        assertTrue(Statics.certified);
    }

    /** J6: the push token goes to the server after login, and again when it changes. */
    @Test
    public void j6PushToken() {
        signUp("Mina", 1, 27);
        String token = FirebaseMessaging.getInstance().getToken().getResult();
        waitFor(() -> token.equals(Statics.pushToken));
        Robolectric.buildService(fcm_service.class).create().get().onNewToken("token-2");
        waitFor(() -> "token-2".equals(Statics.pushToken));
    }

    /** J7: while the network tick listens, a move of about 10 km reaches the server (another user sees the distance). */
    @Test
    public void j7LocationReports() throws Exception {
        signUp("Bob", 0, 30);
        User b = user();
        signUp("Mina", 1, 27);
        String a = Statics.userId;
        end();
        launch();
        tabs();
        LocationManager lm = app.getSystemService(LocationManager.class);
        waitFor(() -> !shadowOf(lm).getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).isEmpty());
        moveTo(37.66, 126.978);
        String form = Staticskw.chatCode212 + "=" + b.id + "&" + Staticskw.chatCode213 + "=" + b.key + "&list_sex=-1&list_time=1&"
                + Staticskw.chatCode319 + "=0&" + Staticskw.chatCode223 + "=37.5665&" + Staticskw.chatCode224 + "=126.978";
        waitFor(() -> {
            try {
                for (Bundle row : post(Staticsu.endpoint121, form)) if (a.equals(row.getString(Staticskw.chatCode212))) return "10".equals(row.getString(Staticskw.chatCode321));
                return false;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    /** J8: the tabs and their titles; with the server's board off the board tab is hidden and the start opens Nearby. */
    @Test
    public void j8Tabs() {
        main_activity main = signUp("Mina", 1, 27);
        assertEquals(app.getString(R.string.main_title_board), main.titleText.getText().toString());
        int[] tabs = {R.id.btnTabNear, R.id.btnTabMessage, R.id.btnTabEtc};
        int[] titles = {R.string.main_title_near, R.string.main_title_msg, R.string.main_title_etc};
        for (int i = 0; i < tabs.length; i++) {
            click(tabs[i]);
            assertEquals(app.getString(titles[i]), main.titleText.getText().toString());
        }
        end();
        System.setProperty("chat.board", "0");
        try {
            launch();
            main_activity next = tabs();
            assertEquals(2, next.currentTab);
            assertEquals(View.GONE, next.tabTalkLayout.getVisibility());
        } finally {
            System.clearProperty("chat.board");
        }
    }

    /** J9: a pushed message counts on the Messages tab's badge and in the launcher badge's count. */
    @Test
    public void j9UnreadBadge() {
        main_activity main = signUp("Mina", 1, 27);
        Map<String, String> data = new HashMap<>();
        String[][] pairs = {{Staticskw.chatSlot20, "msg"}, {Staticskw.chatCode212, "101"}, {Staticskw.chatCode214, "Bob"}, {Staticskw.chatCode215, "0"},
                {Staticskw.chatCode216, "30"}, {Staticskw.chatCode218, "0"}, {Staticskw.chatCode217, Staticskw.chatCode308}, {Staticskw.chatCode220, "0"},
                {Staticskw.chatCode221, "hi"}, {Staticskw.chatCode222, "0"}, {Staticskw.chatSlot16, base}, {Staticskw.chatCode219, "1"}};
        for (String[] p : pairs) data.put(p[0], p[1]);
        Robolectric.buildService(fcm_service.class).create().get().onMessageReceived(new RemoteMessage(data));
        waitFor(() -> main.unreadBadge.getVisibility() == View.VISIBLE);
        assertEquals("1", main.unreadBadge.getText().toString());
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(app).getInt("unread_main", 0));
    }

    /** J10: with the server's ads on, the banner goes in its place and a tab change asks for an interstitial; the stand-ins fill none. */
    @Test
    public void j10Ads() {
        System.setProperty("chat.ads", "1");
        try {
            main_activity main = signUp("Mina", 1, 27);
            assertEquals(main.findViewById(R.id.layoutAdContainer), main.bannerAd.adView.getParent());
            waitFor(() -> main.bannerAd.adlibContainer.getVisibility() == View.GONE && main.bannerAd.adView.getVisibility() == View.VISIBLE);
            main.findViewById(R.id.btnTabNear).performClick();
            assertTrue(main.adRequestPending);
            waitFor(() -> !main.adRequestPending);
            assertEquals(main, top());
        } finally {
            System.clearProperty("chat.ads");
        }
    }

    /** J11: one back press warns, a second within 2 s leaves; the server's finish action (withdrawal) closes main too. */
    @Test
    public void j11Leave() {
        main_activity main = signUp("Mina", 1, 27);
        back();
        assertTrue(toast().contains(app.getString(R.string.toast_back)));
        assertFalse(main.isFinishing());
        back();
        assertTrue(main.isFinishing());
        launch();
        main_activity next = tabs();
        next.sendBroadcast(new Intent(Statics.mainAction).setPackage(app.getPackageName()).putExtra(Staticskw.chatCode202, Staticskw.chatSlot7));
        settle();
        assertTrue(next.isFinishing());
    }
}
