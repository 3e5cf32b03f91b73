package com.tortedex.chat;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.AccountPickerActivity;

import app.chat.ui.ChatDbHelper;
import chatserver.ChatServer;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The device and its user for the job tests. device() (call it first in each test) gives the host's state;
 * the screens the app starts then run as Android runs them: a started screen comes up on top (the one below
 * pauses and stops), a finished one goes and hands its result to the one below, permission requests are
 * answered as the user would (granted, except those in refuse). Screens no class here answers (settings,
 * store, browser) are kept in outside; back() leaves them.
 */
public final class AppHarness {
    public static final String EMAIL = "tester@gmail.com";
    /** Permissions the user refuses when the app asks for them; empty at device(). */
    public static final Set<String> refuse = new HashSet<>();
    /** Intents of the screens started that nothing here answers, in order; empty at device(). */
    public static final List<Intent> outside = new ArrayList<>();
    /** When set, the start prints what each screen shows as the user comes to it. */
    public static PrintStream log;
    /** The server's base the app was pointed at (chat.server when the harness first ran). */
    public static String base;
    static Activity any;
    static final ArrayList<Screen> stack = new ArrayList<>();
    static final Set<Object> done = new HashSet<>();

    static final class Screen {
        ActivityController<? extends Activity> c;
        int request;
        boolean stopped;
    }

    /** A signed-up user as the app holds it after login. */
    public static final class User {
        public final String id = Statics.userId, key = Statics.userToken, token = Statics.loginToken, nick = Statics.nickName;
    }

    /**
     * The stand-in server (started once per process, before the app's first Statics.initConfig reads chat.server;
     * emptied at each call), a
     * package signature, the Google account EMAIL, an ANDROID_ID, both location providers at a place, nothing granted yet and
     * the app's storage empty (wipe()).
     */
    public static void device() throws Exception {
        if (base == null && System.getProperty("chat.server") == null) System.setProperty("chat.server", ChatServer.start(0).base);
        if (base == null) base = System.getProperty("chat.server");
        if (ChatServer.started.containsKey(base)) ChatServer.started.get(base).reset();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[] {new Signature(new byte[] {1, 2, 3})};
        shadowOf(AccountManager.get(app)).addAccount(new Account(EMAIL, "com.google"));
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "3f2a9c71d04e8b56");
        LocationManager lm = (LocationManager) app.getSystemService(LocationManager.class);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        moveTo(37.5665, 126.978);
        refuse.clear();
        outside.clear();
        stack.clear();
        wipe();
    }

    /** Both providers report this place now (listeners hear it, last known is it). */
    public static void moveTo(double lat, double lng) {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
        for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            Location l = new Location(provider);
            l.setLatitude(lat);
            l.setLongitude(lng);
            l.setAccuracy(10);
            l.setTime(System.currentTimeMillis());
            shadowOf(lm).simulateLocation(l);
        }
    }

    /**
     * The app's data cleared (as the system's "clear storage" does): screens end, databases and files go, the
     * process starts afresh; the public keys Statics.initConfig saved once per process are put back, as the
     * device would still hold them.
     */
    public static void wipe() {
        end();
        Application app = RuntimeEnvironment.getApplication();
        for (String db : app.databaseList()) app.deleteDatabase(db);
        for (String file : app.fileList()) app.deleteFile(file);
        if (!Statics.encodedKeyLowerB.equals("1")) PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("DevidePublicKey", Statics.devicePublicKey).putString("RsaPublicKey", Statics.rsaPublicKey).commit();
    }

    /** The running screens end (destroyed) and the process starts afresh: what the start sets or reads from storage goes back to its first value. */
    public static void end() {
        while (!stack.isEmpty()) {
            Screen s = stack.remove(stack.size() - 1);
            if (s.c != null && s.c.get().getApplication() == RuntimeEnvironment.getApplication() && !s.c.get().isDestroyed()) {
                if (!s.stopped) s.c.pause().stop();
                s.c.destroy();
            }
        }
        if (main_activity.gpsTimer != null) main_activity.gpsTimer.cancel();
        if (main_activity.networkTimer != null) main_activity.networkTimer.cancel();
        main_activity.gpsTimer = main_activity.networkTimer = null;
        Statics.foregroundCount = 0;
        Statics.loginToken = Statics.accountName = Statics.pushToken = Statics.userId = Statics.userToken = Statics.nickName = Statics.subjectText = "";
        Statics.sex = Statics.subjectIndex = -1;
        Statics.age = 20;
        Statics.certified = Statics.needRestart = Statics.sendEnterEnabled = false;
        Statics.notificationEnabled = Statics.soundEnabled = Statics.vibrationEnabled = Statics.notiPopupEnabled = Statics.normalPopupEnabled = Statics.lockPopupEnabled = Statics.previewEnabled = true;
        Statics.lastLocation = null;
        Statics.defaultLatitude = Statics.defaultLongitude = -1;
        Statics.backPressedTime = -1;
        Statics.messageDraft = null;
        Statics.receiverCount = 0;
        done.clear();
    }

    /** The launcher icon tapped: permission_activity starts; returns the screen on top once all is still. */
    public static Activity launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(RuntimeEnvironment.getApplication(), permission_activity.class);
        push(intent, -1);
        settle();
        return top();
    }

    /** The screen on top (null while an outside screen is). */
    public static Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).c == null ? null : stack.get(stack.size() - 1).c.get();
    }

    /** Runs what is due on the main looper and lets the screens come and go, until all is still. */
    public static void settle() {
        for (boolean moved = true; moved; ) {
            shadowOf(Looper.getMainLooper()).idle();
            moved = startNext() || popFinished();
        }
    }

    /** Settles and sleeps a little until the condition holds; fails the test after 15 s. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        for (settle(); !condition.getAsBoolean(); settle()) {
            if (System.currentTimeMillis() > end) fail("timed out; on top: " + (top() == null ? outside : shows(top())));
            sleep();
        }
    }

    /** Waits until a screen of this class is on top and returns it. */
    public static <T extends Activity> T screen(Class<T> cls) {
        waitFor(() -> cls.isInstance(top()));
        return cls.cast(top());
    }

    /** A tap on the view of the top screen, then settles. */
    public static void click(int id) {
        View v = top().findViewById(id);
        if (v == null) fail("no view " + id + " on " + top());
        v.performClick();
        settle();
    }

    /** A pull on a list: the spinner shows and, as it settles (an animation Robolectric doesn't draw), the list's listener hears it. */
    public static void pull(androidx.swiperefreshlayout.widget.SwipeRefreshLayout layout) throws Exception {
        java.lang.reflect.Field listener = androidx.swiperefreshlayout.widget.SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        layout.setRefreshing(true);
        ((androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
        settle();
    }

    /** The last OkCancelDialog still showing, or null. */
    public static OkCancelDialog dialog() {
        settle();
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i) instanceof OkCancelDialog && shown.get(i).isShowing()) return (OkCancelDialog) shown.get(i);
        }
        return null;
    }

    /** The back key: leaves an outside screen (cancelled), else goes to the top screen. */
    public static void back() {
        Screen s = stack.get(stack.size() - 1);
        if (s.c == null) pop(Activity.RESULT_CANCELED, null);
        else s.c.get().onBackPressed();
        settle();
    }

    /** The outside screen on top (a gallery, a camera) ends with this result, as it would hand it back. */
    public static void answer(int resultCode, Intent data) {
        pop(resultCode, data);
        settle();
    }

    /** The texts of the last toast (the app's toasts carry their own view), or null. */
    public static String toast() {
        settle();
        Toast t = ShadowToast.getLatestToast();
        if (t == null || t.getView() == null) return ShadowToast.getTextOfLatestToast();
        StringBuilder b = new StringBuilder();
        texts(t.getView(), b);
        return b.toString();
    }

    /** The visible texts of a screen (its title bar included), one line. */
    public static String shows(Activity a) {
        StringBuilder b = new StringBuilder(a.getClass().getSimpleName() + ":");
        texts(a.getWindow().getDecorView(), b);
        return b.toString();
    }

    static void texts(View v, StringBuilder b) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            CharSequence t = v instanceof EditText && ((EditText) v).length() == 0 ? ((EditText) v).getHint() : ((TextView) v).getText();
            if (t != null && t.length() > 0) b.append(v instanceof CheckBox ? (((CheckBox) v).isChecked() ? " [x] " : " [ ] ") : v instanceof EditText ? " _" : " | ").append(t);
        }
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), b);
    }

    /**
     * A new user through the app's own start: wipe(), launch, then as a user does: grant, accept the terms,
     * certify, pick the account, fill the profile (nick, sex 0 male / 1 female, age) and save. Returns the
     * running main_activity once its tabs show (Statics.userId/userToken/loginToken are the new user's; user() keeps them).
     */
    public static main_activity signUp(String nick, int sex, int age) {
        wipe();
        launch();
        return drive(nick, sex, age);
    }

    /** Signed in as u, as that user's device would start: its session token stored (app storage), the app launched. */
    public static main_activity logIn(User u) {
        wipe();
        Statics.loginToken = u.token;
        Statics.accountName = EMAIL;
        ChatDbHelper db = new ChatDbHelper(RuntimeEnvironment.getApplication());
        db.saveSetting(db.keyLoginToken);
        db.saveSetting(db.keyAccountName);
        db.close();
        end();
        launch();
        return drive(null, 0, 0);
    }

    /** The user now signed in. */
    public static User user() {
        return new User();
    }

    static main_activity drive(String nick, int sex, int age) {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            settle();
            Activity top = top();
            OkCancelDialog d = dialog();
            if (top instanceof main_activity && ((main_activity) top).currentTab != 0 && d == null) {
                if (log != null) log.println(shows(top));
                return (main_activity) top;
            }
            if (d != null && d.context == top && top instanceof cert_notice_activity && done.add(d)) {
                if (log != null) log.println("  dialog: " + d.titleView.getText() + " | " + d.messageView.getText());
                d.okButton.performClick();
            } else if (d != null && d.context == top) {
                fail(shows(top) + " -- dialog: " + d.messageView.getText());
            } else if (top != null && done.add(top)) {
                if (log != null && !(top instanceof main_activity) && !(top instanceof cert_activity)) log.println(shows(top));
                act(top, nick, sex, age);
            } else if (System.currentTimeMillis() > end) {
                fail("stuck at " + (top == null ? outside : shows(top)));
            } else {
                sleep();
            }
        }
    }

    static void act(Activity top, String nick, int sex, int age) {
        if (top instanceof permission_activity) {
            click(R.id.btnPermission);
        } else if (top instanceof terms_activity) {
            for (int id : new int[] {R.id.chkTerms, R.id.chkTerms2, R.id.chkTerms3}) ((CheckBox) top.findViewById(id)).setChecked(true);
            click(R.id.btnOk);
        } else if (top instanceof cert_notice_activity) {
            click(R.id.btnCertStart);
        } else if (top instanceof AccountPickerActivity) {
            ListView list = (ListView) ((ViewGroup) top.findViewById(android.R.id.content)).getChildAt(0);
            list.performItemClick(list.getChildAt(0), 0, 0);
        } else if (top instanceof profile_activity && nick != null) {
            ((EditText) top.findViewById(R.id.editProfileNickName)).setText(nick);
            top.findViewById(sex == 0 ? R.id.rbProfileMale : R.id.rbProfileFemale).performClick();
            ((EditText) top.findViewById(R.id.editProfileAge)).setText(String.valueOf(age));
            if (log != null) log.println(shows(top));
            click(R.id.btnProfileSave);
        }
    }

    static void sleep() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The system's permission dialog (the intent Activity.requestPermissions starts) answered at once, granted unless refused;
     * the answer comes back as Android hands it (Activity.dispatchActivityResult), which ends the request in progress.
     */
    static boolean startNext() {
        ShadowActivity.IntentForResult next = any == null ? null : shadowOf(any).getNextStartedActivityForResult();
        if (next == null) return false;
        if (!"android.content.pm.action.REQUEST_PERMISSIONS".equals(next.intent.getAction())) {
            push(next.intent, next.requestCode);
            return true;
        }
        String[] asked = next.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        int[] results = new int[asked.length];
        for (int i = 0; i < asked.length; i++) {
            if (refuse.contains(asked[i])) results[i] = PackageManager.PERMISSION_DENIED;
            else shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked[i]);
        }
        Intent answer = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
        try {
            java.lang.reflect.Method dispatch = Activity.class.getDeclaredMethod("dispatchActivityResult", String.class, int.class, int.class, Intent.class, String.class);
            dispatch.setAccessible(true);
            dispatch.invoke(top(), "@android:requestPermissions:", next.requestCode, Activity.RESULT_OK, answer, "permission");
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
        return true;
    }

    static void push(Intent intent, int request) {
        Screen s = new Screen();
        s.request = request;
        Screen below = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        if (below != null && below.c != null && !below.stopped) below.c.pause();
        stack.add(s);
        if (intent.getComponent() != null || RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0) != null) {
            String name = intent.getComponent() != null ? intent.getComponent().getClassName()
                    : RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0).activityInfo.name;
            try {
                s.c = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent).setup();
            } catch (ClassNotFoundException e) {
                throw new RuntimeException(e);
            }
            any = s.c.get();
        } else {
            outside.add(intent);
        }
        if (below != null && below.c != null && !below.stopped) {
            below.c.stop();
            below.stopped = true;
        }
        if (below != null && below.c != null && below.c.get().isFinishing()) {
            stack.remove(below);
            below.c.destroy();
        }
    }

    static boolean popFinished() {
        Activity top = top();
        if (top == null || !top.isFinishing()) return false;
        pop(shadowOf(top).getResultCode(), shadowOf(top).getResultIntent());
        return true;
    }

    static void pop(int resultCode, Intent data) {
        Screen s = stack.remove(stack.size() - 1);
        if (s.c != null && !s.stopped) s.c.pause();
        Screen below = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        if (below != null && below.c != null) {
            if (s.request >= 0) shadowOf(below.c.get()).callOnActivityResult(s.request, resultCode, data);
            if (!below.c.get().isFinishing()) {
                below.c.restart().resume();
                below.stopped = false;
            }
        }
        if (s.c != null) {
            if (!s.stopped) s.c.stop();
            s.c.destroy();
        }
    }
}
