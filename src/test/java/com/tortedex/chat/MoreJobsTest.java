/*
 * Robolectric tests that drive the More tab and the screens it opens (help, points purchase,
 * profile, settings, web pages) by clicks, then check the activity on top, intent extras, toasts,
 * dialogs and the static fields of Statics. Helpers at the top open the tab and wait for its five
 * event rows, tap rows, read toasts, and post form requests straight to the server through
 * RequestTask to confirm what it recorded. Each test begins with device() and signUp, so the
 * signed-in user and Statics values come from that sequence. The chat.pay property set by pay is
 * cleared after every test.
 */
package com.tortedex.chat;

import static com.tortedex.chat.AppHarness.*;
import static com.tortedex.chat.Staticskw.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebViewClient;
import android.widget.TextView;

import app.chat.ui.ChatDbHelper;
import app.chat.ui.MoreFragment;
import app.chat.ui.RequestTask;
import app.chat.ui.WebNoticeDialog;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import common.WebAppInterface;

import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

/** The More tab, points, help, settings, the web page screen and the server's popups and events. */
@RunWith(RobolectricTestRunner.class)
public class MoreJobsTest {
    /** The More tab opened, its event rows loaded from the server. */
    static MoreFragment more(main_activity m) {
        // The fragment is looked up in the shared container only after the tab click has swapped
        // it in.
        click(R.id.btnTabEtc);
        MoreFragment f = (MoreFragment) m.getSupportFragmentManager().findFragmentById(R.id.fragment_view);
        // Event rows load asynchronously, so waiting for exactly five lets callers index rows 0 to
        // 4 without racing the load.
        waitFor(() -> f.eventAdapter.getCount() == 5);
        return f;
    }

    static void tap(MoreFragment f, int row) {
        // The row index serves as both position and id; settle runs pending main-looper work so
        // the row's action has happened before the caller asserts.
        f.eventList.performItemClick(null, row, row);
        settle();
    }

    static String text(int id) {
        // Looks only in the activity on top, so id must belong to the current screen and be a
        // TextView.
        return ((TextView) top().findViewById(id)).getText().toString();
    }

    /** The texts of the toasts shown so far, the last one last. */
    static List<String> toasts() {
        // The toasts use a custom layout, so the text comes from its tv_toast view; the list keeps
        // the order they were shown.
        return shadowOf(RuntimeEnvironment.getApplication()).getShownToasts().stream()
                .map(t -> ((TextView) t.getView().findViewById(R.id.tv_toast)).getText().toString()).collect(Collectors.toList());
    }

    static String toast() {
        List<String> all = toasts();
        // With no toast shown, size() - 1 is -1 and get throws.
        return all.get(all.size() - 1);
    }

    /** A request as the app sends it for u, answered synchronously: the server's first message. */
    static Bundle ask(String script, User u, String... more) throws Exception {
        // Two u fields come first, then each extra "name=value" joined by "&"; with id 5, key k
        // and extra "x=1" the body is "<chatCode212>=5&<chatCode213>=k&x=1". Values are not
        // URL-encoded, so callers pass plain text.
        String body = chatCode212 + "=" + u.id + "&" + chatCode213 + "=" + u.key + (more.length > 0 ? "&" + String.join("&", more) : "");
        // post returns a list of Bundles; get(0) throws if the server sent none.
        return RequestTask.post(Statics.serverUrl + script, "application/x-www-form-urlencoded", body.getBytes()).get(0);
    }

    static Uri lastOutside() {
        // outside holds intents the app sent out of the app; the data URI of the newest is
        // returned.
        return outside.get(outside.size() - 1).getData();
    }

    @Test
    public void j37MoreTabMenuAndEventRows() throws Exception {
        device();
        main_activity m = signUp("Mina", 1, 27);
        MoreFragment f = more(m);
        // The shown text doubles as the failure message, so a mismatch prints what was actually on
        // screen.
        assertTrue(shows(m), shows(m).contains(" certified | Help | Board"));
        click(R.id.btnHelp);
        assertTrue(top() instanceof guide_activity);
        back();
        click(R.id.btnBilling);
        // The menu button passes 0 in chatCode219 and the billing event row passes 1; the -1
        // default exposes a missing extra.
        assertEquals(0, screen(billing_activity.class).getIntent().getIntExtra(chatCode219, -1));
        back();
        click(R.id.btnProfile);
        assertTrue(top() instanceof profile_activity);
        back();
        click(R.id.btnSetting);
        assertTrue(top() instanceof setting_activity);
        back();
        // request row: the caller's points from the server
        Statics.points = -1;
        tap(f, 0);
        waitFor(() -> Statics.points == 100);
        // event rows: billing (free layout, keyType 1) and certification (already certified)
        tap(f, 1);
        assertEquals(1, screen(billing_activity.class).getIntent().getIntExtra(chatCode219, -1));
        back();
        tap(f, 2);
        assertEquals(m.getString(R.string.cert_already_succ), toast());
        // link row (the web row, 3, opens the page screen of j42)
        tap(f, 4);
        // The link row leaves the app with the server page; after back the main activity is on top
        // again.
        assertEquals(Statics.serverUrl + Staticsu.endpoint108, lastOutside().toString());
        back();
        assertSame(m, top());
    }

    @Test
    public void j38BuyPoints() throws Exception {
        device();
        main_activity m = signUp("Joon", 0, 31);
        User u = user();
        more(m);
        click(R.id.btnBilling);
        billing_activity b = screen(billing_activity.class);
        // The balance label is filled after the screen opens, hence the wait; a new account shows
        // 100 here, as in j37.
        waitFor(() -> text(R.id.txtBillingPoint).equals(b.getString(R.string.bill_point, "100")));
        // the harmless mistake: buying with no amount chosen
        click(R.id.btnBillingGoogle);
        // With no radio button chosen, the buy button only shows a toast.
        assertEquals(b.getString(R.string.bill_select_point), toast());
        // Play Billing (stand-in) ends the flow unpaid: the progress goes, the reason shows
        click(R.id.radio1000p);
        click(R.id.btnBillingGoogle);
        OkCancelDialog d = dialog();
        assertEquals(b.getString(R.string.bill_err_query), d.titleView.getText().toString());
        // The progress dialog may be cleared or only hidden; either state passes.
        assertTrue(Statics.progressDialog == null || !Statics.progressDialog.isShowing());
        d.okButton.performClick();
        // a purchase set by the test, signed with a key other than the app's: the check refuses it, nothing is recorded or consumed
        String json = "{\"orderId\":\"GPA.1\",\"productId\":\"" + billing_activity.sku1000 + "\",\"purchaseToken\":\"tok1\"}";
        Signature signer = Signature.getInstance("SHA1withRSA");
        // A key pair made on the spot can never match the app's key, so the verify call must
        // return false.
        signer.initSign(KeyPairGenerator.getInstance("RSA").generateKeyPair().getPrivate());
        signer.update(json.getBytes());
        String signature = Base64.getEncoder().encodeToString(signer.sign());
        assertFalse(androidx.activity.k_2.E(Statics.encodedKeyS, json, signature));
        // Response code 0 is BillingClient's OK, so the purchase goes down the normal success path
        // and is refused there.
        b.billingManager.onPurchasesUpdated(new BillingResult(0, ""), List.of(new Purchase(json, signature)));
        settle();
        assertTrue(b.billingManager.purchases.isEmpty() && b.purchases.isEmpty());
        // endpoint142 reports the balance under chatCode287; an unchanged "100" shows nothing was
        // credited.
        assertEquals("100", ask(Staticsu.endpoint142, u).getString(chatCode287));
        // external routes from the server's config (chat.pay), read at the start
        webview_activity w = (webview_activity) pay(u, "view::" + Statics.serverUrl + "pay");
        assertEquals(b.getString(R.string.bill_title), text(R.id.txtTitle));
        Uri page = Uri.parse(shadowOf(w.webView).getLastLoadedUrl());
        // The sku parameter is AES-decrypted with Statics.encryptKey and split on spaces; fields
        // 0, 2 and 3 hold id, key and product, and field 1 is not checked.
        String[] sku = Statics.decryptAes(page.getQueryParameter("sku"), Statics.encryptKey).split(" ");
        assertEquals(Arrays.asList(u.id, u.key, billing_activity.sku5000), Arrays.asList(sku[0], sku[2], sku[3]));
        // For action and market routes pay returns null and the route shows up as the newest
        // outgoing intent: the action URL gets a sku query, the market URL is passed unchanged.
        assertNull(pay(u, "action::http://pay.example/buy"));
        assertTrue(lastOutside().toString().startsWith("http://pay.example/buy?sku="));
        assertNull(pay(u, "market::market://details?id=pay.example"));
        assertEquals("market://details?id=pay.example", lastOutside().toString());
    }

    @After
    public void serverSettings() {
        // Without this a route would carry over to later tests run in the same JVM.
        System.clearProperty("chat.pay");
    }

    /** The server's points route set, u's app started again, 5000 points bought from the More tab: the screen on top. */
    static Activity pay(User u, String route) {
        // The property must be set before logIn, because the app reads the route when it starts.
        System.setProperty("chat.pay", route);
        more(logIn(u));
        click(R.id.btnBilling);
        click(R.id.radio5000p);
        click(R.id.btnBillingGoogle);
        return top();
    }

    @Test
    public void j40HelpTermsAndWithdrawal() throws Exception {
        device();
        main_activity m = signUp("Hana", 1, 22);
        User u = user();
        more(m);
        click(R.id.btnHelp);
        guide_activity g = screen(guide_activity.class);
        String head = Statics.encodedKeyLowerM;
        assertEquals(Statics.serverUrl + Staticsu.endpoint109 + "?head=" + head, shadowOf(g.helpWebView).getLastLoadedUrl());
        click(R.id.btnHelpTerms3);
        assertEquals(g.getString(R.string.terms_title_3), text(R.id.txtTitle));
        // The terms page adds head only when it is non-empty, so both forms are accepted.
        assertEquals(Statics.serverUrl + Staticsu.endpoint108 + "?num=3" + (head.isEmpty() ? "" : "&head=" + head),
                shadowOf(((webview_activity) top()).webView).getLastLoadedUrl());
        back();
        // An empty private file that the withdrawal is expected to delete, checked at 194.
        g.openFileOutput("msgimg_7", 0).close();
        click(R.id.btnHelpWithdraw);
        dialog().okButton.performClick();
        waitFor(() -> m.isFinishing() && g.isFinishing());
        assertTrue(toasts().contains(g.getString(R.string.withdraw_ok)));
        // The concatenation is empty only if all three fields are empty; a null field would add
        // "null" and fail.
        assertEquals("", Statics.userId + Statics.userToken + Statics.loginToken);
        assertFalse(Arrays.asList(g.fileList()).contains("msgimg_7"));
        ChatDbHelper db = new ChatDbHelper(g);
        // Setting a stale value and then reloading shows the stored token was cleared too, not
        // only the static field.
        Statics.loginToken = "stale";
        db.loadSetting(db.keyLoginToken);
        assertEquals("", Statics.loginToken);
        // The server now answers the old credentials with chatCode203 under chatCode202.
        assertEquals(chatCode203, ask(Staticsu.endpoint142, u).getString(chatCode202));
    }

    static boolean[] switches() {
        // Same order as the switch ids clicked in j41, so index i matches the i-th switch and
        // index 7 is send-on-enter.
        return new boolean[] {Statics.notificationEnabled, Statics.soundEnabled, Statics.vibrationEnabled, Statics.notiPopupEnabled,
                Statics.normalPopupEnabled, Statics.lockPopupEnabled, Statics.previewEnabled, Statics.sendEnterEnabled};
    }

    @Test
    public void j41Settings() throws Exception {
        device();
        main_activity m = signUp("Sora", 1, 29);
        MoreFragment f = more(m);
        Object row = f.eventAdapter.getItem(0);
        click(R.id.btnSetting);
        setting_activity s = screen(setting_activity.class);
        boolean[] before = switches();
        for (int id : new int[] {R.id.switchSettingNotification, R.id.switchSettingSound, R.id.switchSettingVibration, R.id.switchSettingNotiPopup,
                R.id.switchSettingNormalPopup, R.id.switchSettingLockPopup, R.id.switchSettingPreview, R.id.switchSettingSendEnter}) click(id);
        boolean[] after = switches();
        // Each click flips exactly one setting.
        for (int i = 0; i < 8; i++) assertNotEquals(before[i], after[i]);
        // Setting all to true and then send-on-enter to the opposite of its saved value guarantees
        // at least index 7 differs, so the check below can pass only if loadAllSettings really
        // reads the database.
        Statics.notificationEnabled = Statics.soundEnabled = Statics.vibrationEnabled = Statics.notiPopupEnabled = Statics.normalPopupEnabled = Statics.lockPopupEnabled = Statics.previewEnabled = Statics.sendEnterEnabled = true;
        Statics.sendEnterEnabled = !after[7];
        new ChatDbHelper(s).loadAllSettings();
        assertArrayEquals(after, switches());
        back();
        // The RESULT_OK makes the More tab reload its rows, which the wait detects as a new object
        // at row 0.
        assertEquals(Activity.RESULT_OK, shadowOf(s).getResultCode());
        waitFor(() -> f.eventAdapter.getCount() == 5 && f.eventAdapter.getItem(0) != row);
    }

    @Test
    public void j42WebPageScreen() throws Exception {
        device();
        main_activity m = signUp("Yuri", 1, 24);
        tap(more(m), 3);
        webview_activity w = screen(webview_activity.class);
        ShadowWebView web = shadowOf(w.webView);
        assertEquals("Help", text(R.id.txtTitle));
        assertEquals(Statics.serverUrl + Staticsu.endpoint109, web.getLastLoadedUrl());
        // Pages from the server get the AndroidInterface bridge.
        assertTrue(web.getJavascriptInterface("AndroidInterface") instanceof WebAppInterface);
        WebViewClient client = web.getWebViewClient();
        // A server link loads in the same WebView and keeps the bridge.
        client.shouldOverrideUrlLoading(w.webView, Statics.serverUrl + Staticsu.endpoint108);
        assertEquals(Statics.serverUrl + Staticsu.endpoint108, web.getLastLoadedUrl());
        assertNotNull(web.getJavascriptInterface("AndroidInterface"));
        // a link to another site: its page gets no bridge
        client.shouldOverrideUrlLoading(w.webView, "http://news.example/today");
        assertEquals("http://news.example/today", web.getLastLoadedUrl());
        assertNull(web.getJavascriptInterface("AndroidInterface"));
        // a link back to the app's own pages: the bridge again
        client.shouldOverrideUrlLoading(w.webView, Statics.serverUrl + Staticsu.endpoint109);
        assertTrue(web.getJavascriptInterface("AndroidInterface") instanceof WebAppInterface);
        // an intent: link that can't be read opens nothing
        int opened = outside.size();
        // With no scheme and no package the intent link yields nothing to open, so the outside
        // count stays the same.
        client.shouldOverrideUrlLoading(w.webView, "intent://scan/#Intent;x.y=1;end");
        settle();
        assertEquals(opened, outside.size());
        // an intent: link to an app not installed goes to its store page
        client.shouldOverrideUrlLoading(w.webView, "intent://scan/#Intent;scheme=zxing;package=com.example.scan;end");
        settle();
        assertEquals("market://details?id=com.example.scan", lastOutside().toString());
        back();
        // the billing page's intent: link closes the screen
        client.shouldOverrideUrlLoading(w.webView, "intent://chat/activity_billing#Intent;scheme=chat;end");
        settle();
        assertSame(m, top());
        // a page opened with a POST body
        m.startActivity(new Intent(m, webview_activity.class).putExtra(chatSlot9, "Form")
                .putExtra(chatSlot16, Statics.serverUrl + Staticsu.endpoint109).putExtra(chatSlot15, "a=1"));
        settle();
        assertEquals("Form", text(R.id.txtTitle));
        assertNull(shadowOf(((webview_activity) top()).webView).getLastLoadedUrl()); // posted, not fetched by GET
    }

    @Test
    @Config(qualifiers = "hdpi")
    public void j46ServerWebPopup() throws Exception {
        device();
        signUp("Bob", 0, 30);
        User b = user();
        signUp("Ann", 1, 25);
        // Ann reports Bob through endpoint131, naming him in chatCode314, which puts a popup in
        // store for his next start.
        ask(Staticsu.endpoint131, user(), chatCode314 + "=" + b.id);
        logIn(b);
        // Picks the first WebNoticeDialog shown; get() throws if there is none.
        WebNoticeDialog d = (WebNoticeDialog) ShadowDialog.getShownDialogs().stream().filter(x -> x instanceof WebNoticeDialog).findFirst().get();
        assertTrue(d.isShowing());
        assertEquals("Reported 1 times", ((TextView) d.findViewById(R.id.tv_dialog_notice_title)).getText().toString());
        assertEquals(450, d.webView.getLayoutParams().height); // 300 dp at density 1.5
        // The popup page gets Bob's two fields as its query.
        assertEquals(Statics.serverUrl + Staticsu.endpoint108 + "?" + chatCode212 + "=" + b.id + "&" + chatCode213 + "=" + b.key,
                shadowOf(d.webView).getLastLoadedUrl());
        d.findViewById(R.id.btnDlgPopupOk).performClick();
        assertFalse(d.isShowing());
    }

    static chatting_activity openChat(User with) {
        // Opens a chat with the given user: id, nick and chatCode340 set to 1, started from
        // whatever is on top.
        top().startActivity(new Intent(top(), chatting_activity.class).putExtra(chatCode212, with.id).putExtra(chatCode214, with.nick).putExtra(chatCode340, 1));
        return screen(chatting_activity.class);
    }

    @Test
    public void j47ServerEvents() throws Exception {
        device();
        signUp("Bob", 0, 30);
        User b = user();
        signUp("Ann", 1, 25);
        User a = user();
        // Bob blocks Ann: chatCode301 holds her id and chatCode202 the action.
        ask(Staticsu.endpoint141, b, chatCode301 + "=" + a.id, chatCode202 + "=block");
        // Both fields are reset so 310 and 311 show the server's event answer refreshed them.
        Statics.points = -1;
        Statics.loginType = null;
        chatting_activity c = openChat(b);
        waitFor(() -> dialog() != null);
        OkCancelDialog d = dialog();
        assertEquals(c.getString(R.string.main_title_msg) + ": Bob takes no messages from you", d.titleView.getText() + ": " + d.messageView.getText());
        assertEquals(100, Statics.points);
        assertEquals(chatCode308, Statics.loginType);
        assertEquals(c.getString(R.string.button_ok), d.okButton.getText().toString());
        d.okButton.performClick();
        assertFalse(d.isShowing());
        back();
        // After endpoint143 for Bob, opening his chat shows a notice that he has left.
        ask(Staticsu.endpoint143, b);
        openChat(b);
        waitFor(() -> dialog() != null);
        d = dialog();
        assertEquals("Notice: Member " + b.id + " has left", d.titleView.getText() + ": " + d.messageView.getText());
        back();
        // endpoint143 for Ann, the signed-in user, makes the next chat open end in the login toast
        // instead of a dialog.
        ask(Staticsu.endpoint143, a);
        openChat(b);
        waitFor(() -> c.getString(R.string.main_toast_login).equals(toast()));
    }
}
