package com.tortedex.chat;

import static com.tortedex.chat.AppHarness.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.BaseAdapter;

import app.chat.ui.AroundUserView;
import app.chat.ui.ChatDbHelper;
import app.chat.ui.NearUser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBitmapFactory;

/** The nearby jobs (J20-J21) as people at known places do them, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class NearbyJobsTest {
    @Before
    public void firstRun() throws Exception {
        device();
        AroundFragment.sexFilter = -100;
        AroundFragment.timeFilter = AroundFragment.viewMode = 0;
    }

    /** Someone signs up on their phone at this place (the one signed in before leaves first). */
    static void person(String nick, int sex, int age, double lat, double lng) {
        end();
        moveTo(lat, lng);
        signUp(nick, sex, age);
    }

    static AroundFragment near() {
        settle();
        return (AroundFragment) ((main_activity) top()).getSupportFragmentManager().findFragmentById(R.id.fragment_view);
    }

    static BaseAdapter shown() {
        return AroundFragment.viewMode == 0 ? near().listAdapter : near().gridAdapter;
    }

    static AroundUserView view(int i) {
        return (AroundUserView) shown().getView(i, null, near().nearList);
    }

    /** Row i as the adapter shows it: "name (sex age) distance", and " @" when it shows a time. */
    static String row(int i) {
        AroundUserView v = view(i);
        return v.nickNameView.getText() + " " + v.distanceView.getText() + (v.timeView == null || v.timeView.length() == 0 ? "" : " @");
    }

    /** A tap on a button of the screen, and the wait while the loading spinner shows. */
    static void tap(int id) {
        click(id);
        waitFor(() -> Statics.progressDialog == null);
    }

    static int count() {
        return AroundFragment.viewMode == 0 ? near().listAdapter.items.size() : near().gridAdapter.items.size();
    }

    @Test
    public void browseNearby() throws Exception {
        for (int i = 0; i < 18; i++) person("Crowd" + i, 0, 20 + i, 40.4168, -3.7038); // Madrid, about 500 km off
        person("Porto", 1, 31, 41.1579, -8.6291);
        person("Sintra", 1, 22, 38.8029, -9.3817);
        logIn(user()); // her next start finds her device certified, and so her account
        person("Coimbra", 0, 40, 40.2033, -8.4103);
        person("Me", 0, 30, 38.7223, -9.1393); // Lisbon
        tap(R.id.btnTabNear);
        // A man sees women first, nearest first.
        assertEquals("Sintra (F22) 23", row(0));
        assertEquals(top().getColor(R.color.color_text_pink), view(0).nickNameView.getCurrentTextColor());
        assertEquals(View.VISIBLE, view(0).badgeView.getVisibility());
        assertEquals("Porto (F31) 274", row(1));
        tap(R.id.btnNearSubAll);
        assertEquals(20, count());
        assertEquals("Coimbra (M40) 176", row(1));
        assertEquals(1, near().nearList.getFooterViewsCount());
        near().nearList.performItemClick(near().footerView, 20, -1);
        waitFor(() -> count() > 20);
        assertEquals("Crowd17 (M37) 502", row(20));
        tap(R.id.btnNearSubMan);
        assertEquals("Coimbra (M40) 176", row(0));
        assertEquals("Crowd0 (M20) 502", row(1));
        tap(R.id.btnNearSubTime);
        assertEquals("Coimbra (M40) 176 @", row(0));
        assertEquals("Crowd17 (M37) 502 @", row(1));
        tap(R.id.btnNearSubTime);
        tap(R.id.btnNearSubAll);
        tap(R.id.btnViewGrid);
        assertEquals(20, count());
        assertEquals("Sintra (F22) 23", row(0));
        near().gridView.setSelection(19);
        settle();
        assertEquals(View.VISIBLE, near().gridMoreButton.getVisibility());
        tap(R.id.btnNearGridMore);
        assertEquals(21, count());
        pull(near().gridRefresh);
        waitFor(() -> count() == 20);
    }

    /** J4 and J35: a photo set in the profile shows in the nearby list, and a tap on it opens it full-screen. */
    @Test
    public void profilePhoto() throws Exception {
        person("Porto", 1, 31, 41.1579, -8.6291);
        click(R.id.btnTabEtc);
        click(R.id.btnProfile);
        screen(profile_activity.class);
        click(R.id.btnProfilePhoto);
        Robolectric.setupContentProvider(ChatJobsTest.Media.class, MediaStore.AUTHORITY);
        // a file that is no picture: the app says so
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        answer(Activity.RESULT_OK, new Intent().setData(ChatJobsTest.gallery("broken.png", "no picture".getBytes())));
        assertTrue(toast().contains(top().getString(R.string.err_photo_mem)));
        ShadowBitmapFactory.setAllowInvalidImageData(true);
        // one from a provider that names no file path (as a downloads folder does)
        click(R.id.btnProfilePhoto);
        Robolectric.setupContentProvider(ChatJobsTest.Media.class, ChatJobsTest.DOWNLOADS);
        Uri download = Uri.parse("content://" + ChatJobsTest.DOWNLOADS + "/document/7");
        ChatJobsTest.Media.files.put(download, ChatJobsTest.Media.files.get(ChatJobsTest.gallery("download.png", ChatJobsTest.png())));
        answer(Activity.RESULT_OK, new Intent().setData(download));
        assertNotNull(((profile_activity) top()).selectedBitmap);
        click(R.id.btnProfilePhoto);
        answer(Activity.RESULT_OK, new Intent().setData(ChatJobsTest.gallery("me.png", ChatJobsTest.png())));
        click(R.id.btnProfileSave);
        screen(main_activity.class);
        person("Me", 0, 30, 38.7223, -9.1393);
        tap(R.id.btnTabNear);
        ((AroundUserView) near().nearList.getChildAt(0)).photoView.performClick();
        picture_activity p = screen(picture_activity.class);
        waitFor(() -> p.bitmap != null);
    }

    @Test
    public void reportUser() throws Exception {
        person("Manly", 1, 29, -33.7969, 151.2840);
        person("Bondi", 1, 24, -33.8915, 151.2767);
        person("Me", 0, 33, -33.8688, 151.2093); // Sydney
        tap(R.id.btnTabNear);
        assertTrue(row(0).startsWith("Bondi"));
        String bondi = ((NearUser) near().listAdapter.items.get(0)).userId;
        new ChatDbHelper(top()).ensureReportRow(Integer.parseInt(bondi), "talk"); // her post was reported on the board before
        click(R.id.switchReport);
        // A slip: the report switch on, a tap on Bondi, then Cancel; nothing is sent and Bondi stays.
        ((AroundUserView) near().nearList.getChildAt(0)).photoView.performClick();
        dialog().cancelButton.performClick();
        settle();
        assertNull(dialog());
        assertTrue(row(0).startsWith("Bondi"));
        ((AroundUserView) near().nearList.getChildAt(0)).photoView.performClick();
        dialog().okButton.performClick();
        waitFor(() -> row(0).startsWith("Manly"));
        assertTrue(toast().endsWith(top().getString(R.string.report_ok)));
        ChatDbHelper db = new ChatDbHelper(top());
        assertTrue(db.hasReportRow(Integer.parseInt(bondi), Staticskw.chatCode370) && db.hasReportRow(Integer.parseInt(bondi), "talk"));
        db.close();
        pull(near().listRefresh);
        waitFor(() -> !near().listRefresh.isRefreshing());
        assertTrue(row(0).startsWith("Manly"));
    }
}
