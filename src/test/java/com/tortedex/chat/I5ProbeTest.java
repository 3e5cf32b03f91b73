package com.tortedex.chat;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.google.android.gms.common.AccountPickerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class I5ProbeTest {
    @Test
    public void probe() throws Exception {
        shadowOf(AccountManager.get(org.robolectric.RuntimeEnvironment.getApplication())).addAccount(new Account("me@example.com", "com.google"));
        ActivityController<main_activity> c = Robolectric.buildActivity(main_activity.class).setup();
        main_activity a = c.get();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("PROBE frag0=" + a.getSupportFragmentManager().findFragmentById(R.id.fragment_view));
        Intent started = shadowOf(a).peekNextStartedActivity();
        System.out.println("PROBE started=" + started);
        if (started != null && AccountPickerActivity.ACTION.equals(started.getAction())) {
            AccountPickerActivity p = Robolectric.buildActivity(AccountPickerActivity.class, started).setup().get();
            ListView list = (ListView) shadowOf(p).getContentView();
            System.out.println("PROBE items=" + list.getAdapter().getCount());
            shadowOf(list).performItemClick(0);
            System.out.println("PROBE result=" + shadowOf(p).getResultCode() + " " + shadowOf(p).getResultIntent().getExtras());
        }
        for (int t : new int[]{4, 3, 2, 1}) {
            try {
                a.selectTab(t);
                shadowOf(Looper.getMainLooper()).idle();
                System.out.println("PROBE tab" + t + "=" + a.getSupportFragmentManager().findFragmentById(R.id.fragment_view));
            } catch (Throwable e) {
                System.out.println("PROBE tab" + t + " threw " + e);
            }
        }
    }
}
