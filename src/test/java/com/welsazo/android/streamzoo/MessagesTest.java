/*
 * Drives the app's messaging, notification and push screens under Robolectric against the stub
 * server, with ann and bob added before each test. Other users' actions reach the server through
 * act, which posts a form body with a fresh token the way their own app would. The signed-in user
 * works through real activities, dialogs and list rows. Rows are read back as text joined by '|'
 * and found by that text. Most checks wait on the screen or the server rather than assuming an
 * answer has already come.
 */
package com.welsazo.android.streamzoo;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

public class MessagesTest extends AppTest {

    /**
     * Set again before every test by addPeople.
     */
    private StubServer.User ann, bob;

    @Before
    public void addPeople() {
        ann = server.addUser("ann", "ann@example.com", "secret1");
        bob = server.addUser("bob", "bob@example.com", "secret1");
    }

    /** What another user does from their own app: a request to the server with their token. */
    private void act(StubServer.User user, String path, String params) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getPort() + "/" + path).openConnection();
        // Opening the output stream below with output enabled makes this request a POST.
        c.setDoOutput(true);
        // The token comes first and the params follow an '&', so the empty params that like and
        // follow pass leave a trailing '&' in the body.
        c.getOutputStream().write(("accessToken=" + server.newToken(user) + "&" + params).getBytes(UTF_8));
        // Reading the answer sends the request, and the test fails unless the answer holds
        // statusCode 100, the check that the server accepted the action.
        assertTrue(new String(c.getInputStream().readAllBytes(), UTF_8).contains("\"statusCode\":100"));
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static String text(int id, Object... args) {
        return app().getString(id, args);
    }

    private static Intent intent(Class<?> screen) {
        return new Intent(app(), screen);
    }

    /** A user's profile, once the server's answer shows. */
    private static UserProfile profile(StubServer.User user) {
        UserProfile p = (UserProfile) open(intent(UserProfile.class).putExtra(app().getPackageName() + "userId", user.userId));
        // Waiting for userDesc lets callers open the profile's options right away.
        waitFor(() -> p.userDesc != null);
        return p;
    }

    /** Picks an entry of the profile's options dialog (0 message, 2 conversations). */
    private static void option(UserProfile profile, int which) {
        profile.findViewById(R.id.headerOptions).performClick();
        // Clicks an item of whichever dialog was shown last, so the options dialog must be the
        // newest one.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
    }

    /** The conversation with the user, opened as a profile's options open it. */
    private static ActivityController<Messages> conversation(StubServer.User with) {
        // setup() runs the activity through create, start and resume; the controller is returned
        // so a test can pause and resume the screen.
        return Robolectric.buildActivity(Messages.class, intent(Messages.class).putExtra(app().getPackageName() + "toUserId", with.userId)
            .putExtra(app().getPackageName() + "toUserName", with.username)).setup();
    }

    private static String rows(ListView list) {
        StringBuilder sb = new StringBuilder();
        // Each row is built fresh by getView with no recycled view, and a '|' follows every row,
        // so rows [a] and [b] give "[a]|[b]|" and an empty list gives "".
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            sb.append(shownText(list.getAdapter().getView(i, null, list))).append('|');
        }
        return sb.toString();
    }

    private static SendMessage send(Intent composer, String message) {
        SendMessage send = (SendMessage) open(composer);
        ((EditText) send.findViewById(R.id.messageField)).setText(message);
        // headerNext submits the text; callers then check the toast or whether the screen
        // finishes.
        send.findViewById(R.id.headerNext).performClick();
        return send;
    }

    /** Taps the list's row that shows the text, which opens its dialog of actions. */
    private static void tap(ListView list, String rowText) {
        // The wait makes sure a matching row exists, so the scan below stops at the first row
        // showing the text.
        waitFor(() -> rows(list).contains(rowText));
        int i = 0;
        while (!shownText(list.getAdapter().getView(i, null, list)).contains(rowText)) {
            i++;
        }
        // Both the position and the id passed are the row index.
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
    }

    /** Taps the list's row that shows the text and picks the action of the dialog it opens. */
    private static void choose(ListView list, String rowText, int action) {
        tap(list, rowText);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(action);
    }

    @Test
    public void sendsAMessageFromAProfile() {
        startAs(ann);
        UserProfile bobs = profile(bob);
        option(bobs, 0);
        SendMessage send = send(nextStarted(), "hello bob");

        // The composer finishes once the send succeeds, so the toast and the server's stored
        // message are checked only after that.
        waitFor(send::isFinishing);
        assertEquals(text(R.string.message_send_successfully), ShadowToast.getTextOfLatestToast());
        StubServer.Message sent = server.messages.values().iterator().next();
        assertEquals(ann.userId, sent.fromUserId);
        assertEquals(bob.userId, sent.toUserId);
        // Option 2 opens the conversation, which must then list the sent text.
        option(bobs, 2);
        Messages talk = (Messages) open(nextStarted());
        waitFor(() -> rows(talk.getListView()).contains("[hello bob]"));
    }

    @Test
    public void conversationShowsNewestLastAndTakesAReply() throws Exception {
        // Both of ann's messages reach the server before bob signs in, first before second.
        act(ann, "api/user/" + bob.userId + "/message", "message=first");
        act(ann, "api/user/" + bob.userId + "/message", "message=second");
        startAs(bob);
        ActivityController<Messages> screen = conversation(ann);
        Messages talk = screen.get();
        waitFor(() -> rows(talk.getListView()).contains("second"));
        String shown = rows(talk.getListView());
        // First must show before second, so the oldest message comes first; the shown text is the
        // failure message.
        assertTrue(shown, shown.indexOf("first") < shown.indexOf("second"));
        assertEquals("@ann", ((TextView) talk.findViewById(R.id.headerTitle)).getText().toString());

        talk.findViewById(R.id.addCommentBtn).performClick();
        // The composer is started for a result; its intent is kept both to run SendMessage by hand
        // and to answer that request.
        Intent composer = shadowOf(talk).getNextStartedActivityForResult().intent;
        // Pausing before the composer runs and resuming after its result mirror the conversation
        // being covered by it.
        screen.pause();
        SendMessage reply = send(composer, "third");
        waitFor(reply::isFinishing);
        shadowOf(talk).receiveResult(composer, Activity.RESULT_OK, null);
        screen.resume();
        // The greedy pattern drops everything up to the next-to-last '|' and keeps the last row,
        // so "[first]|[second]|[third]|" becomes "[third]": the reply must be the last row.
        waitFor(() -> rows(talk.getListView()).replaceFirst(".*\\|(.*)\\|$", "$1").contains("[third]"));
        // Two messages from ann plus bob's reply.
        assertEquals(3, server.messages.size());
    }

    @Test
    public void notificationsListOthersActionsClearUnseenAndOpenTheirTargets() throws Exception {
        StubServer.Item photo = server.addItem(bob, "sunset", "PH", "image/jpeg", new byte[] { 1 });
        act(ann, "api/item/" + photo.itemId + "/like", "");
        act(ann, "api/item/" + photo.itemId + "/comment", "comment=lovely");
        act(ann, "api/user/" + bob.userId + "/follow", "");
        // One message and three notices; only the message counts as an unseen message, as the next
        // assert expects.
        act(ann, "api/user/" + bob.userId + "/message", "message=hi+bob");
        Activity home = startAs(bob);
        assertEquals(1, AppState.getCurrentUser().getNumUnseenMessages());

        home.findViewById(R.id.notificationsIcon).performClick();
        Notifications notes = (Notifications) open(nextStarted());
        ListView list = notes.getListView();
        // Action 2 on the message row opens the conversation with its sender, which clears the
        // unseen message count and marks messages seen on the server.
        choose(list, "hi bob", 2);
        assertEquals(ann.userId, nextStarted().getStringExtra(app().getPackageName() + "toUserId"));
        assertEquals(0, AppState.getCurrentUser().getNumUnseenMessages());
        assertTrue(bob.seen.containsKey("messages"));

        notes.findViewById(R.id.noticesTab).performClick();
        // Action 1 on a notice opens its target: the photo for the like, ann's profile for the
        // follow.
        choose(list, text(R.string.user_liked_item, "ann"), 1);
        assertEquals(StreamDetailGallery.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(rows(list).contains(text(R.string.user_commented_on_item, "ann")));
        choose(list, text(R.string.user_following_you, "ann"), 1);
        assertEquals(ann.userId, nextStarted().getStringExtra(app().getPackageName() + "userId"));
        assertEquals(0, AppState.getCurrentUser().getNumUnseenNotices());
        // Both counts must still be zero after home resumes.
        homeResumes();
        assertEquals(0, AppState.getCurrentUser().getNumUnseenMessages());
        assertEquals(0, AppState.getCurrentUser().getNumUnseenNotices());
    }

    @Test
    public void noticeActionsStillWorkAfterTheScreenWasHidden() throws Exception {
        act(ann, "api/user/" + bob.userId + "/message", "message=hi+bob");
        startAs(bob);
        // Built by hand so the test holds the controller and can pause and resume the screen while
        // its dialog is open.
        ActivityController<Notifications> notes = Robolectric.buildActivity(Notifications.class, intent(Notifications.class)).setup();
        tap(notes.get().getListView(), "hi bob");
        notes.pause().resume();
        // The dialog opened before the pause must still start the conversation after the resume.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        assertEquals(ann.userId, nextStarted().getStringExtra(app().getPackageName() + "toUserId"));
    }

    @Test
    public void pushFollowsTheSettingsToggleAndPostsToTheStatusBar() {
        onServer(() -> bob.prefs.put("C2DMPush", "N")); // bob turned push off: it stays off at login
        startAs(bob);
        assertFalse(AppState.isPushEnabled());
        Settings settings = (Settings) open(intent(Settings.class));
        TextView toggle = settings.findViewById(R.id.changeNotification);
        assertEquals(text(R.string.settings_enable_notifications_title), toggle.getText().toString());
        // Earlier services are cleared so the next one read is the one the toggle starts.
        shadowOf(app()).clearStartedServices();
        toggle.performClick();
        assertEquals("com.google.android.c2dm.intent.REGISTER", shadowOf(app()).getNextStartedService().getAction());

        app().sendBroadcast(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("error", "SERVICE_NOT_AVAILABLE"));
        // Broadcasts are delivered on the main looper, so it is run idle before the token is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(AppState.getPushDeviceToken());
        app().sendBroadcast(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "reg-1"));
        // The registration id must reach the server as pushDeviceToken before the toggle switches
        // to its disable title.
        waitFor(() -> !server.pushRegistrations.isEmpty());
        assertEquals("reg-1", server.pushRegistrations.values().iterator().next().get("pushDeviceToken"));
        waitFor(() -> text(R.string.settings_disable_notifications_title).equals(toggle.getText().toString()));

        // A pushed message whose b extra is notices posts a status bar notification that opens
        // Notifications filtered to notices.
        app().sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("b", "notices").putExtra("message", "ann liked your photo"));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification posted = shadowOf(nm).getAllNotifications().get(0);
        Intent opens = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals(Notifications.class.getName(), opens.getComponent().getClassName());
        assertEquals("notices", opens.getStringExtra(app().getPackageName() + "filter"));

        // The second tap turns push off: UNREGISTER starts, and the unregistered broadcast removes
        // the server's registration and brings back the enable title.
        toggle.performClick();
        assertEquals("com.google.android.c2dm.intent.UNREGISTER", shadowOf(app()).getNextStartedService().getAction());
        app().sendBroadcast(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("unregistered", app().getPackageName()));
        waitFor(() -> server.pushRegistrations.isEmpty());
        waitFor(() -> text(R.string.settings_enable_notifications_title).equals(toggle.getText().toString()));
    }

    @Test
    public void tooLongOrEmptyMessageIsRefused() {
        startAs(ann);
        // A composer addressed to bob, each extra under a key prefixed by the package name.
        Intent composer = intent(SendMessage.class).putExtra(app().getPackageName() + "purpose", "purPoseSendMessage")
            .putExtra(app().getPackageName() + "userId", bob.userId).putExtra(app().getPackageName() + "username", "bob");
        // One character past the maximum comment size is refused with a toast, and the screen
        // stays open.
        SendMessage tooLong = send(composer, "x".repeat(com.welsazo.android.api.AppConfig.getMaxCommentSize() + 1));
        assertEquals(text(R.string.need_valid_comment, com.welsazo.android.api.AppConfig.getMaxCommentSize()), ShadowToast.getTextOfLatestToast());
        assertFalse(tooLong.isFinishing());

        // Clearing toasts makes the next assert see a toast raised by the blank message, not the
        // earlier one.
        ShadowToast.reset();
        SendMessage empty = send(composer, "  ");
        assertEquals(text(R.string.need_valid_comment, com.welsazo.android.api.AppConfig.getMaxCommentSize()), ShadowToast.getTextOfLatestToast());
        assertFalse(empty.isFinishing());
        // Neither attempt stored a message on the server.
        assertTrue(server.messages.isEmpty());
    }

    @Test
    public void userWhoMayNotBeMessagedGetsItsDialog() {
        // The lock keeps this change from overlapping the server's handling of a request.
        synchronized (server) {
            bob.blocked.add(ann.userId);
        }
        startAs(ann);
        // Because bob blocked ann, the message option shows a refusal dialog and opens no
        // composer.
        option(profile(bob), 0);
        AlertDialog refusal = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(text(R.string.error_cannot_message_user), shadowOf(refusal).getMessage().toString());
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void emptyConversationAndTabsShowTheirEmptyTexts() {
        startAs(ann);
        Messages talk = conversation(bob).get();
        // An empty conversation shows its empty title as a row.
        waitFor(() -> rows(talk.getListView()).contains(text(R.string.messages_empty_title)));

        Notifications notes = (Notifications) open(intent(Notifications.class));
        waitFor(() -> rows(notes.getListView()).contains(text(R.string.activity_messages_empty_message_title)));
        // The default list and the pulse tab each show their own empty text.
        notes.findViewById(R.id.pulseTab).performClick();
        waitFor(() -> rows(notes.getListView()).contains(text(R.string.activity_pulses_empty_message_title)));
    }
}
