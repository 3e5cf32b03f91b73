package com.tortedex.chat;

import static com.tortedex.chat.AppHarness.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (README, "Start"): the stand-in server, then the app from its launcher icon, driven as a new user
 * goes through it (grant, terms, certification, account, profile) into main_activity, printing what each screen
 * shows, then each tab. Not a test of the normal run (its name doesn't end in Test): mvn -B -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        device();
        log = System.out;
        System.out.println("server: " + base);
        main_activity main = signUp("Mina", 1, 27);
        for (int tab : new int[] {R.id.btnTabNear, R.id.btnTabMessage, R.id.btnTabEtc}) {
            click(tab);
            long shown = System.currentTimeMillis() + 1000;
            waitFor(() -> System.currentTimeMillis() > shown);
            System.out.println(shows(main));
        }
    }
}
