/*
 * Exercises the group screens against a stub server. Each test seeds users and groups straight
 * into the server's state, signs in as one user, and drives the activities through Robolectric by
 * clicking views. It then checks both what the screens show and what the server's state became.
 * The helpers below build groups and invites under the server's lock, open the Groups list and a
 * group's profile by searching, and find and tap rows, menu entries and dialog buttons by their
 * shown text. The tests read server state through on() or onServer, so each check runs under the
 * server's lock.
 */
package com.welsazo.android.streamzoo;

import org.json.JSONObject;

import com.welsazo.android.streamzoo.model.GroupDesc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

public class GroupsTest extends AppTest {

    /**
     * Three users added before every test; group membership, moderators, mutes and invites all
     * store their userId values.
     */
    private StubServer.User ann, bob, cy;

    @Before
    public void addPeople() {
        ann = server.addUser("ann", "ann@example.com", "secret1");
        bob = server.addUser("bob", "bob@example.com", "secret1");
        cy = server.addUser("cy", "cy@example.com", "secret1");
    }

    /**
     * Builds a group directly in the server's map while holding the server's monitor. The key is
     * "g" plus the name: group("Hikers", ann, bob) gives key "gHikers", owner ann and members
     * [ann, bob]. Tests later match request paths and item groupKeys against that string. The
     * owner is added to members first, so a group with no extra members still has one member. A
     * second group with the same name replaces the first in the map.
     */
    private StubServer.Group group(String name, StubServer.User owner, StubServer.User... members) {
        synchronized (server) {
            StubServer.Group g = new StubServer.Group();
            g.groupKey = "g" + name;
            g.name = name;
            g.description = name + " meet weekly";
            g.ownerId = owner.userId;
            g.members.add(owner.userId);
            for (StubServer.User m : members) {
                g.members.add(m.userId);
            }
            server.groups.put(g.groupKey, g);
            return g;
        }
    }

    /**
     * Records a pending invite under the key "i" plus the group name, mapping it to the invitee in
     * invites and to the inviter in inviters. The key depends only on the group, so a second
     * invite to the same group overwrites the first. inviteLinkJoinsTheGroup opens a link ending
     * in this same key ("iHikers").
     */
    private void invite(StubServer.Group g, StubServer.User from, StubServer.User to) {
        synchronized (server) {
            g.invites.put("i" + g.name, to.userId);
            g.inviters.put("i" + g.name, from.userId);
        }
    }

    /**
     * Evaluates a check of server state while holding the server's lock; tests pass it to waitFor
     * to poll for changes the app's requests make.
     */
    private boolean on(java.util.function.BooleanSupplier serverState) {
        synchronized (server) {
            return serverState.getAsBoolean();
        }
    }

    /**
     * Formats a string resource the way the app does, so assertions compare against the exact text
     * shown, e.g. text(R.string.promote_user, "bob").
     */
    private static String text(int id, Object... args) {
        return RuntimeEnvironment.getApplication().getString(id, args);
    }

    private static String shown(Activity a) {
        return shownText(a.getWindow().getDecorView());
    }

    /** Groups as opened from the app, once its first load has shown. */
    private static Groups groups() {
        Groups groups = Robolectric.buildActivity(Groups.class).setup().get();
        // Advances the main looper by 60 ms of fake time so work posted during the first load has
        // run before the screen is used.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60));
        return groups;
    }

    /**
     * The list must be shown, and it must have at least atLeast entries both in its adapter and as
     * laid-out children, because row() searches only child views. The list is then looked up again
     * and returned.
     */
    private static ListView rows(Activity a, int atLeast) {
        waitFor(() -> {
            ListView l = a.findViewById(android.R.id.list);
            return l != null && l.isShown() && l.getAdapter().getCount() >= atLeast && l.getChildCount() >= atLeast;
        });
        return a.findViewById(android.R.id.list);
    }

    /**
     * Returns the first laid-out child whose text contains the given text, so "bob" would also
     * match a row reading "bobby". A miss fails the test with an AssertionError.
     */
    private static View row(ListView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (shownText(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + text);
    }

    /** Taps the row showing the text, as a finger does. */
    private static void clickRow(ListView list, String text) {
        View row = row(list, text);
        // The adapter position comes from the view rather than the child index, because the two
        // differ once the list is scrolled.
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
    }

    private static void search(Activity a, String query) {
        AutoCompleteTextView box = a.findViewById(R.id.searchbox);
        box.setText(query);
        // Submits the typed query with an Enter key-down; no key-up is sent.
        box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    }

    /** The group's profile, opened from a search in Groups as a user reaches it. */
    private GroupProfile openGroup(String name) {
        Groups groups = groups();
        // Groups shows either its overview container (a user with no groups sees it, as in
        // blankOrTakenNameIsRefused) or its list. Waiting for either keeps the search from running
        // before the first load settles.
        waitFor(() -> groups.findViewById(R.id.group_overview_container).isShown() || groups.findViewById(android.R.id.list).isShown());
        search(groups, name);
        clickRow(rows(groups, 1), name);
        // The row tap launches the profile; it is taken from the started-activity queue and
        // opened.
        return (GroupProfile) open(nextStarted());
    }

    /** Clicks the item of the group profile's options menu. */
    private static View menuItem(GroupProfile profile, int id) {
        // Only opens the options dialog and looks the id up in it; callers click the returned view
        // or check whether it is shown.
        profile.findViewById(R.id.headerOptions).performClick();
        return ShadowDialog.getLatestDialog().findViewById(id);
    }

    /**
     * Depth-first walk that clicks every TextView whose whole text equals the string, not only the
     * first match. A matching view is not searched further.
     */
    private static void clickText(View root, String text) {
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) {
            root.performClick();
            return;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                clickText(((ViewGroup) root).getChildAt(i), text);
            }
        }
    }

    private static void clickDialogButton(String text) {
        clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
    }

    private static void confirm() {
        // Presses the positive button of the newest AlertDialog, the confirmation shown by the
        // leave, kick and delete flows.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void listsMyGroupsAndFindsOthersBySearch() {
        // Bob belongs only to Hikers, so the first load must list Hikers and not Bakers. Bakers
        // turns up only when searched for, by the lowercase fragment "bak".
        group("Hikers", ann, bob);
        group("Bakers", cy);
        startAs(bob);

        Groups groups = groups();
        rows(groups, 1);
        assertTrue(shown(groups).contains("Hikers"));
        assertFalse(shown(groups).contains("Bakers"));

        search(groups, "bak");
        waitFor(() -> shown(groups).contains("Bakers"));
        clickRow(groups.findViewById(android.R.id.list), "Bakers");
        Intent profile = nextStarted();
        assertEquals(GroupProfile.class.getName(), profile.getComponent().getClassName());
        // A query with no match must clear the earlier result before the blank search brings it
        // back.
        search(groups, "zzz");
        waitFor(() -> !shown(groups).contains("Bakers"));
        search(groups, ""); // a blank search lists the groups picked before
        waitFor(() -> shown(groups).contains("Bakers"));
    }

    @Test
    public void createsAPrivateGroupAndInvitesAUserFoundBySearch() {
        startAs(ann);
        Groups groups = groups();
        groups.findViewById(R.id.headerNext).performClick();
        Activity create = open(nextStarted());
        ((EditText) create.findViewById(R.id.group_name)).setText("Hikers");
        ((EditText) create.findViewById(R.id.description)).setText("We hike");
        // Tapping privacySetting makes the group private, which the server stores as privacy "P".
        create.findViewById(R.id.privacySetting).performClick();
        create.findViewById(R.id.headerNext).performClick();

        Activity invite = open(nextStarted());
        assertEquals(InviteToGroup.class, invite.getClass());
        // The server started with no groups, so its only group is the one just created.
        StubServer.Group g = server.groups.values().iterator().next();
        assertEquals("We hike", g.description);
        assertEquals("P", g.privacy);
        waitForAnswers(); // the group's own users have loaded before the search's users replace them
        search(invite, "bo");
        // The followBtn on a user's row sends the invite; the wait checks that the invite map now
        // holds bob's id.
        row(rows(invite, 1), "bob").findViewById(R.id.followBtn).performClick();
        waitFor(() -> on(() -> g.invites.containsValue(bob.userId)));

        // Finishing the invite screen opens the new group's profile and closes the invite screen.
        invite.findViewById(R.id.headerNext).performClick();
        assertEquals(GroupProfile.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(invite.isFinishing());
    }

    @Test
    public void ownerEditsTextAndCoverPhoto() throws Exception {
        StubServer.Group g = group("Hikers", ann);
        startAs(ann);
        GroupProfile profile = openGroup("Hikers");
        menuItem(profile, R.id.editProfile).performClick();
        Activity edit = open(nextStarted());
        ((EditText) edit.findViewById(R.id.description)).setText("We hike a lot");
        // Tapping the cover starts AcquireMedia with a mediaFilePath extra. The test writes three
        // bytes to that path and returns RESULT_OK, as the picker would on finishing.
        edit.findViewById(R.id.coverImage).performClick();
        Intent pick = nextStarted();
        assertEquals(AcquireMedia.class.getName(), pick.getComponent().getClassName());
        try (FileOutputStream out = new FileOutputStream(pick.getStringExtra("mediaFilePath"))) {
            out.write(new byte[] { 1, 2, 3 });
        }
        shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, null);

        edit.findViewById(R.id.headerNext).performClick();
        // The save is asynchronous, so the test waits for the edit screen to close before reading
        // server fields.
        waitFor(edit::isFinishing);
        assertEquals("We hike a lot", g.description);
        assertNotNull(g.cover);

        // Counts earlier reads of the group's info, so the wait below proves a fresh request was
        // made after the edit.
        long reads = infoReads("gHikers");
        GroupProfile again = openGroup("Hikers"); // reads the group from the server, not the copy cached before the edit
        waitFor(() -> infoReads("gHikers") > reads);
        waitFor(() -> shown(again).contains("[We hike a lot]"));
    }

    private long infoReads(String groupKey) {
        // Counts served request paths ending in "/api/group/" plus the key, e.g.
        // "/api/group/gHikers", reading the list under the server's lock.
        return onServer(() -> server.requests.stream().filter(r -> r.endsWith("/api/group/" + groupKey)).count());
    }

    @Test
    public void ownerDeletesTheGroupAndLandsOnGroups() {
        StubServer.Group g = group("Hikers", ann, bob);
        startAs(ann);
        GroupProfile profile = openGroup("Hikers");
        menuItem(profile, R.id.editProfile).performClick();
        Activity edit = open(nextStarted());
        // Delete starts a separate screen that asks for confirmation and removes the group on the
        // server, then finishes with RESULT_OK.
        edit.findViewById(R.id.deleteGroup).performClick();
        Intent deletion = nextStarted();
        Activity web = open(deletion);
        confirm();
        waitFor(web::isFinishing);
        assertFalse(on(() -> server.groups.containsKey(g.groupKey)));
        assertEquals(Activity.RESULT_OK, shadowOf(web).getResultCode());

        // Handing that OK result back to the edit screen sends the user to Groups and closes the
        // edit screen.
        shadowOf(edit).receiveResult(deletion, Activity.RESULT_OK, null);
        assertEquals(Groups.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(edit.isFinishing());
    }

    @Test
    public void memberMessagesTheGroupAndReadsItsConversation() {
        group("Hikers", ann, bob);
        startAs(bob);
        GroupProfile profile = openGroup("Hikers");
        menuItem(profile, R.id.sendMessage).performClick();
        SendMessage send = (SendMessage) open(nextStarted());
        ((EditText) send.findViewById(R.id.messageField)).setText("on my way");
        send.findViewById(R.id.headerNext).performClick();
        waitFor(send::isFinishing);
        // The server holds only this one message, and it must carry the group's key.
        assertEquals("gHikers", onServer(() -> server.messages.values().iterator().next().groupKey));

        menuItem(profile, R.id.seeConversations).performClick();
        Messages talk = (Messages) open(nextStarted());
        // The conversation screen is titled with the group's name.
        assertEquals("Hikers", ((TextView) talk.findViewById(R.id.headerTitle)).getText().toString());
        waitFor(() -> shown(talk).contains("[on my way]"));
    }

    @Test
    public void memberSeesInfoAndFeedMutesNotificationsAndLeaves() {
        StubServer.Group g = group("Hikers", ann, bob);
        // Both photos belong to ann and are tied to the group through groupKey, which puts them in
        // the group's feed rather than only ann's.
        server.addItem(ann, "camp #night", "PH", "image/jpeg", new byte[] { 1 }).groupKey = g.groupKey;
        server.addItem(ann, "summit #peak", "PH", "image/jpeg", new byte[] { 1 }).groupKey = g.groupKey;
        startAs(bob);
        GroupProfile profile = openGroup("Hikers");
        assertTrue(shown(profile).contains("Hikers meet weekly"));
        waitFor(() -> shown(profile).contains("ann")); // ann's photo in the group's feed

        // The notifications entry shows the "off" toast at once; the server's muted set follows
        // after the request.
        menuItem(profile, R.id.groupNotifications).performClick();
        assertEquals(text(R.string.group_message_notifications_off), ShadowToast.getTextOfLatestToast());
        waitFor(() -> on(() -> g.muted.contains(bob.userId)));

        // Leaving asks for confirmation, then removes bob from the members and closes the profile.
        menuItem(profile, R.id.leaveGroup).performClick();
        confirm();
        waitFor(() -> on(() -> !g.members.contains(bob.userId)));
        assertTrue(profile.isFinishing());
    }

    @Test
    public void ownerPromotesDemotesAndRemovesMembers() {
        StubServer.Group g = group("Hikers", ann, bob, cy);
        startAs(ann);
        GroupProfile profile = openGroup("Hikers");
        menuItem(profile, R.id.members).performClick();
        Activity members = open(nextStarted());
        // Waits for all three members (ann, bob, cy) to be listed before rows are searched.
        ListView list = rows(members, 3);

        row(list, "bob").findViewById(R.id.memberOptionsBtn).performClick();
        // Each option label is formatted with the member's name, so the dialog button is found by
        // its full text.
        clickDialogButton(text(R.string.promote_user, "bob"));
        waitFor(() -> on(() -> g.moderators.contains(bob.userId)));
        // The row is looked up again on each poll, because the list redraws after the change.
        waitFor(() -> shownText(row(list, "bob")).contains(text(R.string.moderator)));

        row(list, "bob").findViewById(R.id.memberOptionsBtn).performClick();
        clickDialogButton(text(R.string.demote_user, "bob"));
        waitFor(() -> on(() -> !g.moderators.contains(bob.userId)));
        waitFor(() -> !shownText(row(list, "bob")).contains(text(R.string.moderator)));

        row(list, "cy").findViewById(R.id.memberOptionsBtn).performClick();
        clickDialogButton(text(R.string.kick_user, "cy"));
        // Removing a member needs confirmation after the option is picked.
        confirm();
        waitFor(() -> on(() -> !g.members.contains(cy.userId)));
        waitFor(() -> !shown(members).contains("cy"));
    }

    @Test
    public void inviteeAcceptsOneInviteAndIgnoresAnother() {
        StubServer.Group hikers = group("Hikers", ann);
        StubServer.Group bakers = group("Bakers", ann);
        // The two invites go to different groups, so their keys ("iHikers", "iBakers") do not
        // collide.
        invite(hikers, ann, bob);
        invite(bakers, ann, bob);
        startAs(bob);

        GroupProfile profile = openGroup("Hikers");
        waitFor(() -> profile.findViewById(R.id.pendingInviteContainer).isShown());
        // The pending invite banner names the inviter.
        assertTrue(shown(profile).contains(text(R.string.user_invited_you_to_join_this_group, "ann")));
        profile.findViewById(R.id.pendingInviteContainer).performClick();
        clickDialogButton(text(R.string.accept));
        waitFor(() -> on(() -> hikers.members.contains(bob.userId)));
        assertEquals(text(R.string.this_group_invitation_accepted), ShadowToast.getTextOfLatestToast());
        waitFor(() -> !profile.findViewById(R.id.pendingInviteContainer).isShown());

        GroupProfile other = openGroup("Bakers");
        waitFor(() -> other.findViewById(R.id.pendingInviteContainer).isShown());
        other.findViewById(R.id.pendingInviteContainer).performClick();
        clickDialogButton(text(R.string.ignore));
        // Ignoring removes the invite on the server without adding bob to the group.
        waitFor(() -> on(() -> bakers.invites.isEmpty()));
        assertFalse(bakers.members.contains(bob.userId));
    }

    @Test
    public void inviteLinkJoinsTheGroup() {
        StubServer.Group g = group("Hikers", ann);
        invite(g, ann, bob);
        startAs(bob);
        // The link's path ends in the invite key that invite() stored. The class is set
        // explicitly, so ReceiveUrl receives the link without intent resolution.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("http://127.0.0.1:8765/gi/iHikers"));
        link.setClass(RuntimeEnvironment.getApplication(), ReceiveUrl.class);
        Activity receive = open(link);
        // Gives the join request and the redirect 20 ms of fake time to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));

        Intent profile = nextStarted();
        assertEquals(GroupProfile.class.getName(), profile.getComponent().getClassName());
        assertTrue(g.members.contains(bob.userId));
        assertTrue(receive.isFinishing());
    }

    @Test
    public void memberMayNotEditOrRemoveAndOutsiderMayNotInvite() throws Exception {
        group("Hikers", ann, bob, cy);
        group("Bakers", ann);
        startAs(cy);
        GroupProfile asMember = openGroup("Hikers");
        // cy is a plain member, so the edit entry exists in the options dialog but is hidden.
        assertFalse(menuItem(asMember, R.id.editProfile).isShown());
        // The dialog opened by menuItem is still the latest one, so the members entry is clicked
        // in it directly.
        ShadowDialog.getLatestDialog().findViewById(R.id.members).performClick();
        ListView list = rows(open(nextStarted()), 3);
        for (String name : new String[] { "ann", "bob", "cy" }) {
            // A plain member gets no options button on any row, including their own.
            assertFalse(row(list, name).findViewById(R.id.memberOptionsBtn).isShown());
        }

        // An outsider reaches the public group as a search result shows it (ActivityDelegate.showGroup's extra).
        GroupDesc bakers = new GroupDesc(new JSONObject().put("groupKey", "gBakers").put("name", "Bakers"));
        // The group is passed under the package name plus "group"; cy is not a member of Bakers.
        GroupProfile outsider = (GroupProfile) open(new Intent(asMember, GroupProfile.class)
                .putExtra(asMember.getPackageName() + "group", bakers));
        waitFor(() -> shownText(outsider.getWindow().getDecorView()).contains("Bakers"));
        // Someone outside the group sees no options button at all.
        assertFalse(outsider.findViewById(R.id.headerOptions).isShown());
    }

    @Test
    public void moderatorMayRemoveOnlyPlainMembers() {
        StubServer.Group g = group("Hikers", ann, bob, cy);
        synchronized (server) {
            // Set before the app starts, so the first load already sees bob as a moderator.
            g.moderators.add(bob.userId);
        }
        startAs(bob);
        menuItem(openGroup("Hikers"), R.id.members).performClick();
        ListView list = rows(open(nextStarted()), 3);
        // A moderator gets no options on the owner's row. On a plain member's row they may remove
        // the member but not promote them.
        assertFalse(row(list, "ann").findViewById(R.id.memberOptionsBtn).isShown());
        row(list, "cy").findViewById(R.id.memberOptionsBtn).performClick();
        String offered = shownText(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertTrue(offered.contains(text(R.string.kick_user, "cy")));
        assertFalse(offered.contains(text(R.string.promote_user, "cy")));
    }

    @Test
    public void blankOrTakenNameIsRefused() {
        group("Hikers", ann);
        startAs(bob);
        Groups groups = groups();
        assertTrue(groups.findViewById(R.id.group_overview_container).isShown());
        groups.findViewById(R.id.headerNext).performClick();
        Activity create = open(nextStarted());

        // An empty name is refused with a toast, without a request.
        create.findViewById(R.id.headerNext).performClick();
        assertEquals(text(R.string.need_valid_groupname), ShadowToast.getTextOfLatestToast());

        ((EditText) create.findViewById(R.id.group_name)).setText("hikers");
        create.findViewById(R.id.headerNext).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "A group with this name already exists.".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        assertFalse(create.isFinishing());
        // Nothing was created and no screen was started, so the create screen stays open.
        assertEquals(1, server.groups.size());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void videoTakenWithTheGroupsCameraButtonStandsInTheGroupsFeed() throws Exception {
        group("Hikers", ann, bob);
        startAs(bob);
        GroupProfile profile = openGroup("Hikers");
        profile.findViewById(R.id.camera).performClick();
        // Entry 1 of the camera dialog is its second choice, the one that starts video recording.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent record = nextStarted();
        // The recording intent carries the output path under the package name plus "filepath". The
        // test creates the folders and writes 2048 bytes there as the recorded video.
        File video = new File(record.getStringExtra(RuntimeEnvironment.getApplication().getPackageName() + "filepath"));
        video.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(video)) {
            out.write(new byte[2048]);
        }
        shadowOf(profile).receiveResult(record, Activity.RESULT_OK, new Intent());
        Activity add = open(nextStarted());
        ((EditText) add.findViewById(R.id.description)).setText("our summit");
        add.findViewById(R.id.headerNext).performClick();
        Intent[] upload = new Intent[1];
        // The upload is handed to a started service. Robolectric does not run started services, so
        // the test waits for an intent carrying apiCallback and runs FileUploadService on it by
        // hand.
        waitFor(() -> (upload[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null && upload[0].hasExtra("apiCallback"));
        Robolectric.buildService(FileUploadService.class, upload[0]).create().startCommand(0, 1);
        // The upload is complete once the server holds an item tied to the group's key.
        waitFor(() -> on(() -> server.items.values().stream().anyMatch(i -> "gHikers".equals(i.groupKey))));

        GroupProfile again = openGroup("Hikers");
        waitFor(() -> shown(again).contains("[our summit]")); // bob's video in the group's feed
    }
}
