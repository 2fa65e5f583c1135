package com.welsazo.android.streamzoo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.GridView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import stubserver.StubServer;

public class StartTest extends AppTest {

    /**
     * Throws NullPointerException when the activity has no view with that id, so a missing view
     * fails the test instead of reading as hidden.
     */
    private static boolean shown(Activity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void startsSignedOutAtHome() throws Exception {
        ActivityController<Splash> splash = Robolectric.buildActivity(Splash.class).setup();
        // hidden and shown again while it waits, the splash still opens one screen
        splash.pause().stop().restart().start().resume();
        Activity home = open(nextStarted());
        waitForAnswers();

        assertEquals(Home.class, home.getClass());
        GridView grid = home.findViewById(R.id.gridView);
        // Four cells, matching the four targets checked in
        // homeCellsAndHeaderButtonsOpenTheirScreens.
        assertEquals(4, grid.getAdapter().getCount());
        assertTrue(shown(home, R.id.login));
        assertTrue(shown(home, R.id.signup));
        assertFalse(shown(home, R.id.notificationsIcon));
        synchronized (server) {
            assertEquals(1, server.launches.size());
        }
        // Prints the screen name and its visible text to the test log; nothing is asserted here.
        System.out.println("Screen: " + home.getClass().getSimpleName() + "\nShows: " + shownText(home.getWindow().getDecorView()));
        // Waits 2.5 s of real time and then checks that no other activity was started, so a
        // delayed second launch from the splash fails the test.
        Thread.sleep(2500);
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void logsInWithStoredTokenOrStartsSignedOut() {
        StubServer.User ann = server.addUser("ann", "ann@example.com", "secret1");
        // Stores a token the server issued for ann under the "SZ" login, so the start should
        // restore that session.
        storeLogin("SZ", server.newToken(ann));

        Activity home = startApp();

        assertTrue(AppState.isLoggedIn());
        assertEquals("ann", AppState.getCurrentUsername());
        assertTrue(shown(home, R.id.notificationsIcon));
        assertTrue(shown(home, R.id.feedsIcon));
        assertFalse(shown(home, R.id.login));
        synchronized (server) {
            assertEquals(0, server.launches.size());
        }
    }

    @Test
    public void refusedTokenStartsSignedOut() {
        // The server never issued this token, so it should refuse it and the app should stay
        // signed out.
        storeLogin("SZ", "not-a-token");

        Activity home = startApp();

        assertFalse(AppState.isLoggedIn());
        assertTrue(shown(home, R.id.login));
        synchronized (server) {
            assertEquals(1, server.launches.size());
        }
    }

    @Test
    public void withoutNetworkShowsDialogWhoseOkClosesTheApp() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network info, the app sees no connection.
        shadowOf(cm).setActiveNetworkInfo(null);

        Activity splash = Robolectric.buildActivity(Splash.class).setup().get();
        // The dialog may not exist right after setup, so the test polls until it appears.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(splash.getString(R.string.error_no_internet_connectivity), shadowOf(dialog).getMessage().toString());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the click posted to the main looper, after which the splash is finishing.
        ShadowLooper.idleMainLooper();
        assertTrue(splash.isFinishing());
    }

    @Test
    public void homeCellsAndHeaderButtonsOpenTheirScreens() {
        Activity home = startApp();
        GridView grid = home.findViewById(R.id.gridView);
        Class<?>[] targets = { PopularWallGrid.class, PublicStream.class, BadgesGrid.class, Leaderboard.class };
        for (int i = 0; i < targets.length; i++) {
            // Clicks position i with no view and row id i; nextStarted then yields the Intent that
            // click started.
            grid.performItemClick(null, i, i);
            assertEquals(targets[i].getName(), nextStarted().getComponent().getClassName());
        }
        int[] buttons = { R.id.login, R.id.signup, R.id.search, R.id.settings };
        Class<?>[] screens = { SZLogin.class, CreateEditUserInfo.class, Search.class, Settings.class };
        for (int i = 0; i < buttons.length; i++) {
            home.findViewById(buttons[i]).performClick();
            assertEquals(screens[i].getName(), nextStarted().getComponent().getClassName());
        }
    }

    @Test
    public void rateUsDialogFollowsTheCountersAndStoresEachChoice() {
        Robolectric.buildActivity(Splash.class).setup();
        android.content.Intent first = nextStarted();
        // the app counts this first launch and dates the install on threads of its own while the splash shows
        waitFor(() -> PreferencesCache.getLongPreference("rateusNumLaunches") == 1 && PreferencesCache.getLongPreference("rateusInstallDate") > 0);
        open(first);
        // A launch count of 1 shows no rate-us dialog.
        assertEquals(null, ShadowDialog.getLatestDialog());
        // A launch count of 6 makes each Home built below show the dialog, as checked by the
        // assertTrue on isShowing.
        PreferencesCache.storePreference("rateusNumLaunches", "6", true);

        int[] buttons = { R.id.rateus_yes, R.id.rateus_no, R.id.rateus_remind };
        String[] stored = { "rated", "declined", "remind" };
        for (int i = 0; i < buttons.length; i++) {
            // Clears the stored choice before each round; otherwise the previous answer would keep
            // the dialog from showing.
            PreferencesCache.storePreference("rateusStatus", "", true);
            ActivityController<Home> home = Robolectric.buildActivity(Home.class).setup();
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            dialog.findViewById(buttons[i]).performClick();
            // Copied into a local because the lambda cannot capture the loop variable i.
            String expected = stored[i];
            waitFor(() -> expected.equals(PreferencesCache.lookupPreference("rateusStatus", true)));
            assertFalse(dialog.isShowing());
            // Destroys each Home before the next one is built, so getLatestDialog returns the new
            // dialog.
            home.pause().stop().destroy();
        }
        // The last round chose remind, so the test waits until a reminder date is stored.
        waitFor(() -> PreferencesCache.getLongPreference("rateusLastRemindedDate") > 0);
    }
}
