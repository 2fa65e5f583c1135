/*
 * Drives the account screens end to end under Robolectric against a StubServer. Each test signs
 * up, signs in, links accounts or logs out by tapping views, then checks AppState and the server's
 * user and token records. The private helpers chain those taps: tapOpen clicks a view and opens
 * the screen that click started, type fills EditTexts from id and text pairs, and alert and
 * waitForAlert read the latest non-progress dialog. The first group of tests follows successful
 * jobs; the second follows the error paths, from local validation to server error codes 300, 401
 * and 700.
 */
package com.welsazo.android.streamzoo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

public class AccountsTest extends AppTest {
    /**
     * Package prefix joined to extra names such as purpose, userId and extSite when the tests
     * build intents or read extras.
     */
    private static final String P = "com.welsazo.android.streamzoo";

    /** Types into fields: (id, text) pairs. */
    private static void type(Activity a, Object... idsAndTexts) {
        // Steps by two: each even index holds a view id and the next odd index holds its text, so
        // an odd-length call throws ArrayIndexOutOfBoundsException on the last id.
        for (int i = 0; i < idsAndTexts.length; i += 2) {
            ((EditText) a.findViewById((Integer) idsAndTexts[i])).setText((String) idsAndTexts[i + 1]);
        }
    }

    private static void assertStarted(Class<?> screen) {
        // Takes the next started intent, so calling it also uses that intent up; the check
        // compares class names because the intent names its component as a string.
        assertEquals(screen.getName(), nextStarted().getComponent().getClassName());
    }

    private static String label(Activity a, int id) {
        // Also reads EditText fields, since EditText extends TextView; the edit screens' prefilled
        // values are read this way.
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The message of the latest alert (progress dialogs left out), or null. */
    private static String alert() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // ProgressDialog extends AlertDialog, so without the instanceof check a showing spinner
        // would be read as the alert; null means there is no alert yet, which is what waitForAlert
        // polls on.
        return d == null || d instanceof ProgressDialog ? null : String.valueOf(shadowOf(d).getMessage());
    }

    private static String waitForAlert() {
        // Polls until an alert shows, then reads the latest one again.
        waitFor(() -> alert() != null);
        return alert();
    }

    private static void confirm() {
        // The click's effect is posted to the main looper; idling it runs that work, so the caller
        // sees the result of confirming at once.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Taps the view and opens the screen the tap started. */
    private static Activity tapOpen(Activity a, int id) {
        // The click only records an intent; open then builds and starts the activity from it.
        a.findViewById(id).performClick();
        return open(nextStarted());
    }

    /** Reads the server's state under its lock (its threads change it). */
    private StubServer.User user(String name) {
        // Returns null when no user has that name, which signIn uses to add the account only once.
        return onServer(() -> server.users.values().stream().filter(u -> name.equals(u.username)).findFirst().orElse(null));
    }

    /** Starts the app and signs in through Home's Login button; returns Home. */
    private Activity signIn(String name) {
        // Adds the account only if it is missing, so a user a test set up beforehand (with linked
        // names, say) keeps its record; every user made here has the password secret1.
        if (user(name) == null) {
            server.addUser(name, name + "@example.com", "secret1");
        }
        Activity home = startApp();
        Activity login = tapOpen(home, R.id.login);
        type(login, R.id.editProfileUserName, name, R.id.editProfilePassword, "secret1");
        login.findViewById(R.id.bigLoginButton).performClick();
        // The login request is answered off the main thread, so the wait is on the app's state
        // rather than on the screen.
        waitFor(AppState::isLoggedIn);
        return home;
    }

    /** Plays the server's OAuth page as the WebView would: the form sent with a name, then its redirect. */
    private static void authorize(Activity oauth, String field, String name) throws Exception {
        WebView web = oauth.findViewById(R.id.simpleWebView);
        // Appends the name parameter to the URL the WebView last loaded and requests it directly;
        // redirects are not followed, so the Location header can be read and handed on.
        HttpURLConnection c = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl() + "&" + field + "=" + name).openConnection();
        c.setInstanceFollowRedirects(false);
        String next = c.getHeaderField("Location");
        // Passing the redirect target to the screen's WebViewClient as a started page is how the
        // screen receives the OAuth callback.
        shadowOf(web).getWebViewClient().onPageStarted(web, next, null);
    }

    // ------------------------------------------------------------------ jobs

    @Test
    public void signUpFromHomeCreatesTheAccountAndWelcomeDoneGoesHome() {
        Activity home = startApp();
        Activity signup = tapOpen(home, R.id.signup);
        type(signup, R.id.editProfileUserName, "newbie", R.id.editProfileEmail, "newbie@example.com", R.id.editProfilePassword, "secret1");
        signup.findViewById(R.id.bigSignupButton).performClick();

        // Sign-up also logs the new user in; the server record shows that the e-mail was sent with
        // it.
        waitFor(AppState::isLoggedIn);
        assertEquals("newbie", AppState.getCurrentUsername());
        assertEquals("newbie@example.com", user("newbie").email);
        Activity welcome = open(nextStarted());
        assertEquals(Welcome.class, welcome.getClass());
        // The sign-up screen finishes once Welcome is started.
        assertTrue(signup.isFinishing());

        welcome.findViewById(R.id.headerNext).performClick();
        assertStarted(Home.class);
        assertTrue(welcome.isFinishing());
    }

    @Test
    public void logInFromHomeSignsInAndChangesTheHeader() {
        server.addUser("alice", "alice@example.com", "secret1");
        // Splash runs first and the intent it starts builds Home through a controller, so Home can
        // be paused while login runs and resumed after the result, as in a real back navigation.
        Robolectric.buildActivity(Splash.class).setup();
        ActivityController<Home> controller = Robolectric.buildActivity(Home.class, nextStarted()).setup();
        Home home = controller.get();
        home.findViewById(R.id.login).performClick();
        Intent started = nextStarted();
        controller.pause();
        Activity login = open(started);
        type(login, R.id.editProfileUserName, "alice", R.id.editProfilePassword, "secret1");
        login.findViewById(R.id.bigLoginButton).performClick();

        waitFor(login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertEquals("alice", AppState.getCurrentUsername());
        // A login count of one means the button sent a single login request.
        assertEquals(1, (int) onServer(() -> user("alice").loginCount));
        // Robolectric does not pass results between activities, so the login's result is delivered
        // to Home by hand before Home resumes.
        shadowOf(home).receiveResult(started, Activity.RESULT_OK, shadowOf(login).getResultIntent());
        controller.resume();
        // After resuming, Home hides Login and shows the notifications icon for a signed-in user.
        assertEquals(View.GONE, home.findViewById(R.id.login).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.notificationsIcon).getVisibility());
    }

    /** Settings' logout row, as it reads for this kind of account, tapped and confirmed; returns Settings. */
    private static Activity logOutFromSettings(Activity home, int rowLabel) {
        Activity settings = tapOpen(home, R.id.settings);
        // The row's label depends on the kind of account signed in, so each caller passes the
        // string it expects.
        assertEquals(settings.getString(rowLabel), label(settings, R.id.loginOrOut));
        settings.findViewById(R.id.loginOrOut).performClick();
        confirm();
        return settings;
    }

    @Test
    public void nativeAccountLogsOutFromSettings() {
        Activity home = signIn("bob");
        String token = AppState.getAccessToken();
        Activity settings = logOutFromSettings(home, R.string.logout);

        assertFalse(AppState.isLoggedIn());
        assertEquals(settings.getString(R.string.login), label(settings, R.id.loginOrOut));
        assertFalse(settings.findViewById(R.id.editProfile).isEnabled());
        // The server removes the token in its own time, hence the wait.
        waitFor(() -> onServer(() -> !server.tokens.containsKey(token)));
    }

    @Test
    public void facebookAndTwitterSignInFromLoginAndLogOutFromSettings() throws Exception {
        Activity home = startApp();
        Activity login = tapOpen(home, R.id.login);
        // Picks the account the Facebook session signs in with; the finally block puts back the
        // default so later tests are not affected.
        com.facebook.Session.testAccount = "hal";
        try {
            Activity facebook;
            // The checks inside must run before the lock is released; once it is, the Facebook
            // screen finishes on the server's answer.
            synchronized (server) { // while the server has not answered, the screen shows its progress
                facebook = tapOpen(login, R.id.loginWithFacebook);
                ShadowLooper.idleMainLooper();
                assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing());
                assertFalse(facebook.isFinishing());
            }
            // Login is already finishing once it hands off to the Facebook screen.
            assertTrue(login.isFinishing());
            waitFor(facebook::isFinishing);
            assertEquals(Activity.RESULT_OK, shadowOf(facebook).getResultCode());
        } finally {
            com.facebook.Session.testAccount = "fbuser";
        }
        assertTrue(AppState.isFacebookLogin());
        assertEquals("hal", AppState.getCurrentUsername()); // named after the Facebook account
        assertEquals("hal", user("hal").facebookUsername);
        String token = AppState.getAccessToken();
        logOutFromSettings(home, R.string.settings_facebook_logout_title);
        // Logging out of a Facebook or Twitter account starts one more screen; opening it and
        // waiting for it to finish completes the logout.
        waitFor(open(nextStarted())::isFinishing);
        assertFalse(AppState.isLoggedIn());
        waitFor(() -> onServer(() -> !server.tokens.containsKey(token)));

        // Twitter goes through the OAuth page, so authorize plays the server's form and redirect.
        Activity twitter = tapOpen(tapOpen(home, R.id.login), R.id.loginWithTwitter);
        authorize(twitter, "twitterName", "erin");
        assertEquals(Activity.RESULT_OK, shadowOf(twitter).getResultCode());
        assertTrue(AppState.isTwitterLogin());
        // The user is looked up by the app's current username, and the Twitter name is checked on
        // that record.
        assertEquals("erin", user(AppState.getCurrentUsername()).twitterUsername);
        logOutFromSettings(home, R.string.settings_twitter_logout_title);
        waitFor(open(nextStarted())::isFinishing);
        assertFalse(AppState.isLoggedIn());
        // Two logouts in all: the Facebook one and the Twitter one.
        waitFor(() -> onServer(() -> server.logouts.size() == 2));
    }

    @Test
    public void forgotPasswordAndUsernameShowTheServersAnswer() {
        server.addUser("carl", "carl@example.com", "secret1");
        Activity login = tapOpen(startApp(), R.id.login);
        type(login, R.id.editProfileUserName, "carl");
        // Forgot password uses the username typed on the login screen; the alert shows the
        // server's reply with the account's address.
        login.findViewById(R.id.forgotPassword).performClick();
        assertEquals("Instructions to reset your password were sent to carl@example.com.", waitForAlert());

        // The recovery screen, opened as the login fragment's "forgot username" link opens it.
        Activity forgot = open(new Intent(login, ForgotUserInfo.class).putExtra(P + "purpose", "forgotUsername"));
        assertEquals(View.GONE, forgot.findViewById(R.id.username).getVisibility());
        type(forgot, R.id.email, "carl@example.com");
        forgot.findViewById(R.id.headerNext).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Your username was sent to carl@example.com.", ShadowToast.getTextOfLatestToast());
        // Index 1 is the second mail; the first one is the password reset sent above.
        assertEquals("username reminder", onServer(() -> server.mails.get(1).get("subject")));
    }

    @Test
    public void editProfileFromSettingsSavesFieldsAndCroppedPhoto() throws Exception {
        Activity settings = tapOpen(signIn("dana"), R.id.settings);
        Activity edit = tapOpen(settings, R.id.editProfile);
        assertEquals("dana", label(edit, R.id.editProfileUserName));
        type(edit, R.id.editProfileFullName, "Dana Doe", R.id.editProfileAboutMe, "I like peaks");

        edit.findViewById(R.id.editProfilePicture).performClick();
        // Item 1 of the photo source dialog starts a pick for a result, which the test answers
        // with a JPEG written to the cache directory.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent pick = shadowOf(edit).getNextStartedActivityForResult().intent;
        File photo = new File(edit.getCacheDir(), "gallery.jpg");
        // A solid 800 by 600 bitmap gives the cropper a real image to decode.
        Bitmap b = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        b.eraseColor(0xff993366);
        try (FileOutputStream os = new FileOutputStream(photo)) {
            b.compress(Bitmap.CompressFormat.JPEG, 90, os);
        }
        shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        ShadowActivity.IntentForResult crop = shadowOf(edit).getNextStartedActivityForResult();
        Activity cropper = open(crop.intent);
        // The cropper loads the image in the background; the progress view hiding means it is
        // ready for Next.
        waitFor(() -> cropper.findViewById(R.id.loadingProgress).getVisibility() != View.VISIBLE);
        cropper.findViewById(R.id.headerNext).performClick();
        // The crop result is passed back by hand as well, because results are not routed between
        // activities.
        shadowOf(edit).receiveResult(crop.intent, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());

        edit.findViewById(R.id.bigSignupButton).performClick();
        // The photo upload and the finishing of the screen are waited for separately.
        waitFor(() -> user("dana").photo != null);
        waitFor(edit::isFinishing);
        StubServer.User dana = user("dana");
        assertEquals("Dana Doe", dana.fullname);
        assertEquals("I like peaks", dana.aboutMe);
        Activity again = tapOpen(settings, R.id.editProfile);
        assertEquals("Dana Doe", label(again, R.id.editProfileFullName));

        // A second save that changes only the name must still finish the screen, and the new name
        // must show on the next open.
        type(again, R.id.editProfileFullName, "Dana D.");
        again.findViewById(R.id.bigSignupButton).performClick();
        waitFor(again::isFinishing);
        homeResumes();
        assertEquals("Dana D.", label(tapOpen(settings, R.id.editProfile), R.id.editProfileFullName));
    }

    @Test
    public void completeProfileAfterFirstLoginSavesUsernameAndEmail() {
        signIn("fay");
        // As the login result handler opens it on a first login.
        Activity edit = open(new Intent(AppState.getCurrentActivity(), EditProfile.class).putExtra(P + "purpose", "completeProfile"));
        type(edit, R.id.editProfileUserName, "fay2", R.id.editProfileEmail, "fay2@example.com");
        // Submit renames the account, so the app's current username has to follow the server;
        // InviteFriends is the next screen.
        edit.findViewById(R.id.editProfileSubmit).performClick();

        waitFor(edit::isFinishing);
        assertEquals("fay2@example.com", user("fay2").email);
        assertEquals("fay2", AppState.getCurrentUsername());
        assertStarted(InviteFriends.class);
    }

    @Test
    public void linksAndUnlinksFacebookTwitterAndTumblr() throws Exception {
        Activity home = signIn("gus");
        homeResumes(); // back from the login
        Activity settings = tapOpen(home, R.id.settings);
        Activity linked = tapOpen(settings, R.id.linkedAccounts);
        // Facebook linking uses no OAuth page; the screen finishes by itself once the session
        // answers.
        waitFor(tapOpen(linked, R.id.linkedFacebookAccount)::isFinishing);
        authorize(tapOpen(linked, R.id.linkedTwitterAccount), "twitterName", "gustw");
        authorize(tapOpen(linked, R.id.linkedTumblrAccount), "tumblrName", "gustu");

        StubServer.User gus = user("gus");
        assertNotNull(gus.facebookUsername);
        assertEquals("gustw", gus.twitterUsername);
        assertEquals("gustu", gus.tumblrUsername);
        homeResumes();
        Activity reopened = tapOpen(settings, R.id.linkedAccounts);
        // Each linked row shows as checked on reopening; tapping a linked row unlinks it, and the
        // screen the tap starts finishes by itself.
        for (int id : new int[] { R.id.linkedFacebookAccount, R.id.linkedTwitterAccount, R.id.linkedTumblrAccount }) {
            assertTrue(((CheckedTextView) reopened.findViewById(id)).isChecked());
            waitFor(tapOpen(reopened, id)::isFinishing);
        }
        // The record read before unlinking is the same object the server changes, so reading it
        // under the lock sees the cleared fields.
        waitFor(() -> onServer(() -> gus.facebookUsername == null && gus.twitterUsername == null && gus.tumblrUsername == null));
        Activity last = tapOpen(settings, R.id.linkedAccounts);
        assertFalse(((CheckedTextView) last.findViewById(R.id.linkedTwitterAccount)).isChecked());
    }

    @Test
    public void settingsRowsStartScreenFeedbackAndAbout() throws Exception {
        Activity settings = tapOpen(startApp(), R.id.settings);
        Activity start = tapOpen(settings, R.id.changeStartScreen);
        start.findViewById(R.id.startScreenPopular).performClick();
        // Picking Popular checks its row; with nobody signed in during this test, the Feed row is
        // not enabled.
        assertTrue(((CheckedTextView) start.findViewById(R.id.startScreenPopular)).isChecked());
        assertFalse(((CheckedTextView) start.findViewById(R.id.startScreenFeed)).isEnabled());

        settings.findViewById(R.id.giveUsFeedback).performClick();
        Dialog feedback = ShadowDialog.getLatestDialog();
        ((EditText) feedback.findViewById(R.id.feedback)).setText("Love the streams");
        feedback.findViewById(R.id.submit).performClick();
        // The first submit has no e-mail, so it is refused with a toast before anything is sent.
        assertEquals(settings.getString(R.string.feedback_email_required), ShadowToast.getTextOfLatestToast());
        settings.findViewById(R.id.giveUsFeedback).performClick();
        ((EditText) feedback.findViewById(R.id.email)).setText("fan@example.com");
        feedback.findViewById(R.id.submit).performClick();
        assertEquals(settings.getString(R.string.feedback_submitted), ShadowToast.getTextOfLatestToast());
        // The feedback reaches the server as a UserFeedback log message that holds both the text
        // and the address.
        String sent = onServer(() -> server.logs.stream().filter(m -> "UserFeedback".equals(m.get("messageType"))).findFirst().get().get("logMessage"));
        assertTrue(sent.contains("Love the streams") && sent.contains("fan@example.com"));

        Activity about = tapOpen(settings, R.id.aboutApplication);
        String url = shadowOf((WebView) about.findViewById(R.id.simpleWebView)).getLastLoadedUrl();
        // Fetches the loaded page to check that it serves the about text.
        assertTrue(new String(new URL(url).openStream().readAllBytes(), StandardCharsets.UTF_8).contains("Share photos"));

        // The Popular choice outlives the screen, so the next app start opens PopularWallGrid.
        assertEquals(PopularWallGrid.class, startApp().getClass());
    }

    @Test
    public void welcomeFromSettingsShowsLeadersAndTrendingStreams() {
        StubServer.User ann = server.addUser("ann", "ann@example.com", "secret1");
        StubServer.User ben = server.addUser("ben", "ben@example.com", "secret1");
        // Three items, two of them #beach, so #beach heads the trending row and the user with two
        // items heads the leader board.
        server.addItem(ann, "Dawn #beach", "PH", "image/jpeg", new byte[] { 1 });
        server.addItem(ann, "Noon #beach", "PH", "image/jpeg", new byte[] { 1 });
        server.addItem(ben, "Top #peak", "PH", "image/jpeg", new byte[] { 1 });
        Activity settings = tapOpen(signIn("hal"), R.id.settings);
        Activity welcome = tapOpen(settings, R.id.showWelcome);

        ViewGroup people = welcome.findViewById(R.id.leaderBoardRow);
        ViewGroup streams = welcome.findViewById(R.id.trendingStreamsRow);
        // Both rows fill from server replies that arrive in the background; two children in each
        // means both lists came back.
        waitFor(() -> people.getChildCount() == 2 && streams.getChildCount() == 2);
        assertEquals("#beach", ((TextView) streams.getChildAt(0).findViewById(R.id.topText)).getText().toString());

        people.getChildAt(0).findViewById(R.id.icon).performClick();
        Intent profile = nextStarted();
        // Tapping the first leader starts the profile with that user's id in the userId extra.
        assertEquals(ann.userId, profile.getStringExtra(P + "userId"));
        streams.getChildAt(0).findViewById(R.id.icon).performClick();
        assertStarted(StreamDetailGrid.class);

        welcome.findViewById(R.id.headerNext).performClick();
        assertTrue(welcome.isFinishing());
        // Opened from settings, Next only closes Welcome and starts no other screen.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void extOptionsSavesShareTogglesAndUnlinksAfterConfirm() {
        StubServer.User lee = server.addUser("lee", "lee@example.com", "secret1");
        // Links Facebook on the server before sign-in, so the options screen has a link to change
        // and to unlink.
        onServer(() -> lee.facebookUsername = "leefb");
        signIn("lee");
        homeResumes(); // back from the login
        // ExtOptions has no caller in the app; opened with the extras it reads.
        Activity options = open(new Intent(AppState.getCurrentActivity(), ExtOptions.class).putExtra(P + "extSite", "FB"));
        CheckedTextView likes = options.findViewById(R.id.extShareLikes);
        likes.performClick();
        assertFalse(likes.isChecked());
        // Share settings are kept on the server as JSON in the user's prefs; getOrDefault keeps
        // the check from failing on null before the first save.
        waitFor(() -> onServer(() -> lee.prefs.getOrDefault("shareSettings", "").contains("\"likes\":false")));
        homeResumes();
        Activity reopened = open(new Intent(AppState.getCurrentActivity(), ExtOptions.class).putExtra(P + "extSite", "FB"));
        assertFalse(((CheckedTextView) reopened.findViewById(R.id.extShareLikes)).isChecked());

        // Turning a Facebook share on first asks Facebook for publish permission.
        likes.performClick();
        ShadowActivity.IntentForResult publish = shadowOf(options).getNextStartedActivityForResult();
        Activity helper = open(publish.intent);
        waitFor(helper::isFinishing);
        // The result is passed back by hand; the toggle turns on only after the permission screen
        // returns.
        shadowOf(options).receiveResult(publish.intent, shadowOf(helper).getResultCode(), shadowOf(helper).getResultIntent());
        assertTrue(likes.isChecked());
        waitFor(() -> onServer(() -> lee.prefs.get("shareSettings").contains("\"likes\":true")));

        options.findViewById(R.id.unlinkExtAccount).performClick();
        confirm();
        assertTrue(options.isFinishing());
        // Unlinking starts one more screen, which finishes after its server call.
        waitFor(open(nextStarted())::isFinishing);
        waitFor(() -> onServer(() -> lee.facebookUsername == null));
    }

    @Test
    public void overviewOffersSlidesLoginAndSignUpOrGoesHomeWhenSignedIn() {
        Activity overview = open(new Intent(startApp(), Overview.class));
        // The pager holds six slides.
        assertEquals(6, ((android.support.v4.view.ViewPager) overview.findViewById(R.id.overviewViewPager)).getAdapter().getCount());
        overview.findViewById(R.id.login).performClick();
        assertStarted(SZLogin.class);
        overview.findViewById(R.id.signup).performClick();
        assertStarted(CreateEditUserInfo.class);

        // Once signed in, a new Overview starts Home and finishes without showing the slides.
        signIn("max");
        Activity again = open(new Intent(overview, Overview.class));
        assertStarted(Home.class);
        assertTrue(again.isFinishing());
    }

    // ------------------------------------------------------------------ faults and error paths

    @Test
    public void signUpRejectsABadEmailHereAndATakenUsernameOnTheServer() {
        server.addUser("taken", "taken@example.com", "secret1");
        Activity signup = tapOpen(startApp(), R.id.signup);
        type(signup, R.id.editProfileUserName, "taken", R.id.editProfileEmail, "not-an-email", R.id.editProfilePassword, "secret1");
        signup.findViewById(R.id.bigSignupButton).performClick();
        // The bad e-mail is caught on the device with a toast before any request, so the taken
        // username is reported only on the second try.
        assertEquals(signup.getString(R.string.need_valid_email), ShadowToast.getTextOfLatestToast());

        type(signup, R.id.editProfileEmail, "other@example.com");
        signup.findViewById(R.id.bigSignupButton).performClick();
        assertEquals("The username taken is already taken.", waitForAlert());
        assertFalse(AppState.isLoggedIn());
        assertFalse(signup.isFinishing());
        // Only the account that existed before remains: the refused sign-up created none.
        assertEquals(1, (int) onServer(() -> server.users.size()));
    }

    @Test
    public void wrongPasswordAndUnknownAccountsGetTheServersError() {
        server.addUser("ivy", "ivy@example.com", "secret1");
        Activity login = tapOpen(startApp(), R.id.login);
        type(login, R.id.editProfileUserName, "ivy", R.id.editProfilePassword, "wrong!!");
        login.findViewById(R.id.bigLoginButton).performClick();
        assertEquals("Invalid username or password.", waitForAlert());
        assertFalse(AppState.isLoggedIn());
        assertFalse(login.isFinishing());

        // Reset so that waitForAlert does not return the earlier alert at once.
        ShadowAlertDialog.reset();
        type(login, R.id.editProfileUserName, "ghost");
        login.findViewById(R.id.forgotPassword).performClick();
        assertEquals("No account was found for ghost.", waitForAlert());

        ShadowAlertDialog.reset();
        Activity forgot = open(new Intent(login, ForgotUserInfo.class).putExtra(P + "purpose", "forgotUsername"));
        type(forgot, R.id.email, "nobody@example.com");
        forgot.findViewById(R.id.headerNext).performClick();
        assertEquals("No account uses the address nobody@example.com.", waitForAlert());
        // No mail was sent for either unknown account.
        assertTrue(onServer(() -> server.mails.isEmpty()));
    }

    @Test
    public void linksRefusedForAccountsOfAnotherUser() throws Exception {
        StubServer.User other = server.addUser("jay", "jay@example.com", "secret1");
        onServer(() -> other.twitterUsername = "jaytw");
        // Maps the token the test Facebook account produces to the other user, so the link request
        // finds that account already taken.
        onServer(() -> server.tokens.put("fb-" + com.facebook.Session.testAccount, other.userId));
        Activity settings = tapOpen(signIn("kim"), R.id.settings);
        Activity linked = tapOpen(settings, R.id.linkedAccounts);

        Activity fb = tapOpen(linked, R.id.linkedFacebookAccount);
        waitFor(fb::isFinishing);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(fb).getResultCode());
        assertEquals(fb.getString(R.string.facebook_link_failed) + ": This Facebook account is already linked to another user.",
            ShadowToast.getTextOfLatestToast());

        Activity tw = tapOpen(linked, R.id.linkedTwitterAccount);
        authorize(tw, "twitterName", "jaytw");
        assertEquals(tw.getString(R.string.twitter_auth_failed) + ": This account is linked to another user.", waitForAlert());
        // The Twitter failure waits for the alert to be confirmed before the screen finishes,
        // unlike the Facebook toast.
        confirm();
        assertTrue(tw.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(tw).getResultCode());
        assertFalse(AppState.isFacebookLinked() || AppState.isTwitterLinked());
        assertNull(user("kim").facebookUsername);
        assertNull(user("kim").twitterUsername);
    }

    @Test
    public void refusedSessionTokenEndsTheProfileSaveInAnError() {
        Activity settings = tapOpen(signIn("lou"), R.id.settings);
        onServer(() -> { server.tokens.clear(); return null; }); // it knows neither the session nor the stored token
        Activity edit = tapOpen(settings, R.id.editProfile);
        type(edit, R.id.editProfileFullName, "Lou Lee");
        edit.findViewById(R.id.bigSignupButton).performClick();

        // The alert reports that the repeated logins failed, and the full name stays empty on the
        // server.
        assertEquals("Login failed after multiple attempts", waitForAlert());
        assertFalse(edit.isFinishing());
        assertEquals("", user("lou").fullname);
    }

    @Test
    public void serverErrorCodes700LogsOutAnd300And401CloseTheScreen() {
        // 700: Facebook friends read with a Facebook token the server no longer accepts; OK logs out.
        Activity home = startApp();
        // Signs in with Facebook; the server then drops its Facebook token, so the friends request
        // on Welcome gets code 700.
        waitFor(tapOpen(tapOpen(home, R.id.login), R.id.loginWithFacebook)::isFinishing);
        String token = AppState.getAccessToken();
        onServer(() -> server.tokens.remove(user(AppState.getCurrentUsername()).fbToken));
        Activity welcome = tapOpen(tapOpen(home, R.id.settings), R.id.showWelcome);
        assertEquals(welcome.getString(R.string.error_facebook_token_invalid), waitForAlert());
        confirm();
        // Confirming starts the logout screen, which has to finish before the app is logged out.
        waitFor(open(nextStarted())::isFinishing);
        assertFalse(AppState.isLoggedIn());
        waitFor(() -> onServer(() -> !server.tokens.containsKey(token)));

        // 300: every API call while the server is under maintenance; OK closes the screen.
        ShadowAlertDialog.reset();
        server.addUser("ned", "ned@example.com", "secret1");
        Activity login = tapOpen(home, R.id.login);
        // Maintenance starts only after the login screen has opened, so the opening of that screen
        // is not refused.
        onServer(() -> server.maintenance = true);
        type(login, R.id.editProfileUserName, "ned", R.id.editProfilePassword, "secret1");
        login.findViewById(R.id.bigLoginButton).performClick();
        assertEquals(login.getString(R.string.error_server_under_maintenance), waitForAlert());
        confirm();
        assertTrue(login.isFinishing());
        assertFalse(AppState.isLoggedIn());

        // 401: every call of a user the server has disabled; OK closes the screen.
        onServer(() -> server.maintenance = false);
        ShadowAlertDialog.reset();
        Activity settings = tapOpen(signIn("ned"), R.id.settings);
        // The user is disabled after signing in, so the calls of the next screen get 401.
        onServer(() -> user("ned").disabled = true);
        Activity closed = tapOpen(settings, R.id.showWelcome);
        assertEquals(closed.getString(R.string.error_user_disabled), waitForAlert());
        confirm();
        assertTrue(closed.isFinishing());
    }

    @Test
    public void aboutUsAndCompleteProfileRunFromTheirIntents() throws Exception {
        // No code starts these screens; neither reads extras.
        Activity home = signIn("oli");
        Activity about = open(new Intent(home, AboutUs.class));
        String url = shadowOf((WebView) about.findViewById(R.id.simpleWebView)).getLastLoadedUrl();
        // The about screen loads exactly the URL that ServerApi gives.
        assertEquals(ServerApi.getAboutUrl(), url);
        assertTrue(new String(new URL(url).openStream().readAllBytes(), StandardCharsets.UTF_8).contains("Share photos"));

        Activity complete = open(new Intent(home, CompleteProfile.class));
        assertEquals("oli", label(complete, R.id.editProfileUserName));
        type(complete, R.id.editProfileUserName, "oliver", R.id.editProfileEmail, "oliver@example.com", R.id.editProfilePassword, "newpass1");
        complete.findViewById(R.id.editProfileSubmit).performClick();
        waitFor(complete::isFinishing);
        StubServer.User oli = user("oliver");
        assertEquals("oliver@example.com", oli.email);
        // CompleteProfile also sets a new password, and the server keeps it exactly as typed.
        assertEquals("newpass1", oli.password);
        assertEquals("oliver", AppState.getCurrentUsername());
    }
}
