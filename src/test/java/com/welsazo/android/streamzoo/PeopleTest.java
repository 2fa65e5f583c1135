/*
 * Exercises profiles, follower lists, friend finding, invites, user search, the leaderboard,
 * badges and blocking under Robolectric against the stub server. Before each test ann and bob
 * exist, and bob has the full name Bob Brown and one upload tagged #sun, which later checks count
 * on for counters and search hits. Screens are opened as the app would open them, and tab screens
 * get their profile set as parent before they are created. List rows are read back as joined text,
 * server state is read through onServer, and most checks wait until the screen or the server has
 * caught up.
 */
package com.welsazo.android.streamzoo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.welsazo.android.streamzoo.model.UserDesc;

import java.util.Map;
import java.util.function.Supplier;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

public class PeopleTest extends AppTest {

    /**
     * Recreated before each test by addPeople.
     */
    private StubServer.User ann, bob;

    @Before
    public void addPeople() {
        ann = server.addUser("ann", "ann@example.com", "secret1");
        bob = server.addUser("bob", "bob@example.com", "secret1");
        // The full name is set on the server's side; rows and search results show it.
        onServer(() -> bob.fullname = "Bob Brown");
        // bob's one upload; his profile's upload counter is expected to read 1.
        server.addItem(bob, "hello #sun", "PH", "image/jpeg", new byte[] { 1 });
    }

    private static String pkg() {
        return RuntimeEnvironment.getApplication().getPackageName();
    }

    private static Intent intent(Class<?> screen) {
        return new Intent(RuntimeEnvironment.getApplication(), screen);
    }

    /** The profile a user row opens, once the server's answer shows. */
    private static UserProfile profile(StubServer.User user) {
        UserProfile p = (UserProfile) open(intent(UserProfile.class).putExtra(pkg() + "userId", user.userId));
        waitFor(() -> p.userDesc != null);
        return p;
    }

    /** A tab of the profile, started the way its TabHost starts it. */
    private static <T extends Activity> T tab(UserProfile host, Class<T> screen, String purpose) {
        // The profile's userId and the tab's purpose go under package-prefixed keys.
        Intent i = intent(screen).putExtra(pkg() + "userId", host.userId).putExtra(pkg() + "purpose", purpose);
        ActivityController<T> c = Robolectric.buildActivity(screen, i);
        // The parent is set before setup so the tab already has its hosting profile while it is
        // created.
        shadowOf(c.get()).setParent(host);
        return c.setup().get();
    }

    private static View row(ListActivity list, int i) {
        // getView with no recycled view builds a fresh row on each call.
        return list.getListView().getAdapter().getView(i, null, list.getListView());
    }

    /** Waits for the list's first row to hold a user and returns the rows' text. */
    private static String users(UserListView list) {
        // Rows are read only once the first item is a UserDesc; their texts are joined with no
        // separator.
        waitFor(() -> list.adapter.getItem(0) instanceof UserDesc);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.adapter.getCount(); i++) {
            sb.append(shownText(row(list, i)));
        }
        return sb.toString();
    }

    /** The users tab of the search screen, given the query as Search hands it over. */
    private static SearchUser search(String query) {
        SearchUser search = (SearchUser) open(intent(SearchUser.class));
        // The query is set first, then paging is reset and the list refreshed, so the refresh asks
        // for this query; auto loading is turned off afterwards.
        search.onResult(query);
        search.resetPaging();
        search.refreshHelper();
        search.setAutoLoad(false);
        return search;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private boolean follows(StubServer.User a, StubServer.User b) {
        // True when a follows b in the server's follow graph.
        return onServer(() -> a.following.contains(b.userId));
    }

    @Test
    public void profileShowsServerCountersSixTabsAndOptions() {
        // ann follows bob, giving bob one follower.
        onServer(() -> ann.following.add(bob.userId));
        startAs(ann);
        synchronized (server) { // options tapped before the profile's answer came do nothing
            UserProfile early = (UserProfile) open(intent(UserProfile.class).putExtra(pkg() + "userId", bob.userId));
            AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
            early.findViewById(R.id.headerOptions).performClick();
            // The identity check holds only if the early tap opened no new dialog.
            assertTrue(before == ShadowAlertDialog.getLatestAlertDialog());
        }
        UserProfile bobs = profile(bob);
        // Counts come from the server: bob's single upload and ann as his single follower.
        assertEquals("1", text(bobs, R.id.numUploadsNav));
        assertEquals("1", text(bobs, R.id.numFollowersNav));
        assertEquals("Bob Brown", text(bobs, R.id.userFullName));
        // All six tab tags must be registered on the profile's TabHost.
        for (String tab : new String[] { "purposeUserItems", "purposeUserBadges", "purposeStreamContribution", "purposeUserFollowers",
            "purposeUserFollowing", "purposeStreamFollowing" }) {
            assertNotNull(tab, shadowOf(bobs.getTabHost()).getSpecByTag(tab));
        }
        bobs.findViewById(R.id.headerOptions).performClick();
        AlertDialog options = ShadowAlertDialog.getLatestAlertDialog();
        // Another user's options are message, block and see conversations, in that order, each
        // with bob's name.
        assertArrayEquals(new CharSequence[] { bobs.getString(R.string.message_user, "@bob"), bobs.getString(R.string.block_user, "bob"),
            bobs.getString(R.string.see_conversations) }, shadowOf(options).getItems());
        shadowOf(options).clickOnItem(2);
        Intent talk = nextStarted();
        assertEquals(Messages.class.getName(), talk.getComponent().getClassName());
        assertEquals(bob.userId, talk.getStringExtra(pkg() + "toUserId"));
        // ann's own profile shows her handle and hides the options button.
        UserProfile mine = profile(ann);
        assertTrue(shownText(mine.getWindow().getDecorView()).contains("[@ann]"));
        assertFalse(mine.findViewById(R.id.headerOptions).isShown());
    }

    @Test
    public void followAndUnfollowFromAListChangeGraphAndCounters() {
        // bob follows ann, so he is the one row in ann's followers.
        onServer(() -> bob.following.add(ann.userId));
        startAs(ann);
        UserFollows followers = tab(profile(ann), UserFollows.class, "purposeShowUserFollowers");
        users(followers);
        View follow = row(followers, 0).findViewById(R.id.followBtn);
        // Tapping the row's follow button makes ann follow bob on the server, and both profiles'
        // counters then show it.
        follow.performClick();
        waitFor(() -> follows(ann, bob));
        UserProfile bobs = profile(bob);
        waitFor(() -> "1".equals(text(bobs, R.id.numFollowersNav)));
        UserProfile mine = profile(ann);
        waitFor(() -> "1".equals(text(mine, R.id.numFollowingNav)));
        // The same button tapped again undoes the follow.
        follow.performClick();
        waitFor(() -> !follows(ann, bob));
    }

    @Test
    public void followersAndFollowingTabsListEachSide() {
        onServer(() -> bob.following.add(ann.userId));
        startAs(ann);
        // ann's followers tab lists bob by full name and username; bob's following tab lists ann.
        assertTrue(users(tab(profile(ann), UserFollows.class, "purposeShowUserFollowers")).contains("[Bob Brown] [bob]"));
        assertTrue(users(tab(profile(bob), UserFollows.class, "purposeShowUserFollowing")).contains("[ann]"));
    }

    @Test
    public void findFacebookFriendsAndFollowAll() {
        StubServer.User cat = server.addUser("cat", "cat@example.com", "secret1");
        // All three get Facebook usernames under the server's lock; ann's search is expected to
        // return the other two.
        synchronized (server) {
            ann.facebookUsername = "ann.fb";
            bob.facebookUsername = "bob.fb";
            cat.facebookUsername = "cat.fb";
        }
        startAs(ann);
        Activity find = open(intent(FindFriends.class));
        find.findViewById(R.id.fromFacebook).performClick();
        FindAndFollow found = (FindAndFollow) open(nextStarted());
        String shown = users(found);
        assertTrue(shown, shown.contains("[bob]") && shown.contains("[cat]"));
        // Follow all follows every listed user, after which the button is hidden.
        found.findViewById(R.id.followAll).performClick();
        waitFor(() -> follows(ann, bob) && follows(ann, cat));
        waitFor(() -> found.findViewById(R.id.followAll).getVisibility() == View.GONE);
    }

    @Test
    public void inviteByEmailAndSmsHandTheInviteToOtherApps() {
        startAs(ann);
        Activity invite = open(intent(InviteFriends.class));
        invite.findViewById(R.id.inviteViaEmail).performClick();
        Intent mail = nextStarted();
        // Email goes out as ACTION_SEND with the app's mobile URL in its text.
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains(ServerApi.getMobileAppUrl()));
        invite.findViewById(R.id.inviteViaSMS).performClick();
        Intent sms = nextStarted();
        // SMS uses the mms-sms type, with the invite string filled with the same URL as sms_body.
        assertEquals("vnd.android-dir/mms-sms", sms.getType());
        assertEquals(invite.getString(R.string.invite_friends_by_sms_body, ServerApi.getMobileAppUrl()), sms.getStringExtra("sms_body"));
    }

    @Test
    public void searchUsersListsThoseWhoseNameMatches() {
        startAs(ann);
        // The lowercase query must find Bob Brown as the only hit.
        SearchUser search = search("brown");
        String shown = users(search);
        assertEquals(1, search.adapter.getCount());
        assertTrue(shown, shown.contains("[Bob Brown] [bob]"));
    }

    @Test
    public void leaderboardRanksTheDayWeekAndMonthMarksMineAndOpensAProfile() {
        StubServer.User cat = server.addUser("cat", "cat@example.com", "secret1");
        server.addItem(cat, "old #sun", "PH", "image/jpeg", new byte[] { 1 });
        onServer(() -> { // cat was active ten days ago
            // 10 * 24 * 3600_000 ms is ten days, taken off every event cat performed, so cat is
            // missing from the day board but ranked in the month board.
            server.events.stream().filter(e -> cat.userId.equals(e.actorId)).forEach(e -> e.time -= 10 * 24 * 3600_000L);
            return null;
        });
        startAs(bob);
        Leaderboard board = (Leaderboard) open(intent(Leaderboard.class));
        // The day board ranks bob alone with 15 points; follow button text is removed before
        // comparing.
        assertEquals("[1] [bob] [15 points] ", users(board).replace("[Follow] ", ""));
        board.findViewById(R.id.thisWeek).performClick();
        // The week tab's request must reach the server and be answered before the month tab is
        // tapped, so the two answers do not overlap.
        waitFor(() -> onServer(() -> server.requests.contains("POST /api/leaderboard/week")));
        awaitAnswers();
        board.findViewById(R.id.thisMonth).performClick();
        // The month board holds two rows, with cat second on the same 15 points.
        waitFor(() -> board.adapter.getCount() == 2);
        assertTrue(users(board).contains("[2] [cat] [15 points]"));
        // bob, the signed-in user at row 0, gets the highlighted background; cat's row gets the
        // plain one.
        assertEquals(R.drawable.list_selector_background_highlighted, shadowOf(row(board, 0).getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.list_selector_background, shadowOf(row(board, 1).getBackground()).getCreatedFromResId());
        // Tapping a row opens that user's profile.
        board.getListView().performItemClick(row(board, 1), 1, 1);
        assertEquals(cat.userId, nextStarted().getStringExtra(pkg() + "userId"));
    }

    @Test
    public void badgesGridOpensEarnedBadgeWhoseShareReachesServer() {
        // A Twitter username is set so sharing to Twitter can be picked.
        onServer(() -> ann.twitterUsername = "ann.tw");
        server.addItem(ann, "first #sun", "PH", "image/jpeg", new byte[] { 1 });
        startAs(ann);
        BadgesGrid badges = (BadgesGrid) open(intent(BadgesGrid.class));
        GridView grid = badges.findViewById(R.id.gridview);
        // The grid shows six badges; position 0 opens the First Shot badge, which is then shared.
        waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 6);
        // Called directly with no view, only the position matters.
        badges.onItemClick(grid, null, 0, 0);
        Activity badge = open(nextStarted());
        assertTrue(shownText(badge.getWindow().getDecorView()).contains("[First Shot]"));
        // headerNext on the badge opens the share screen.
        badge.findViewById(R.id.headerNext).performClick();
        ShareItem share = (ShareItem) open(nextStarted());
        share.findViewById(R.id.twitterShare).performClick();
        assertTrue(((ToggleButton) share.findViewById(R.id.twitterShare)).isChecked());
        share.findViewById(R.id.headerNext).performClick();
        waitFor(share::isFinishing);
        // The first recorded share holds the badge key and the network picked.
        Map<String, String> shared = onServer(() -> server.shares.get(0));
        assertEquals("firstUpload", shared.get("badgeKey"));
        assertEquals("twitter", shared.get("with"));
        // bob's badges tab, opened with no purpose, must hold one loaded badge.
        UserBadges bobs = tab(profile(bob), UserBadges.class, null);
        GridView earned = bobs.findViewById(R.id.gridview);
        waitFor(() -> earned.getAdapter() != null && earned.getAdapter().getCount() == 1 && earned.getAdapter().getItem(0) != null);
    }

    @Test
    public void blockAndUnblockFromProfileOptions() {
        startAs(ann);
        UserProfile bobs = profile(bob);
        bobs.findViewById(R.id.headerOptions).performClick();
        // Option 1 blocks bob; its label then turns into unblock, and picking it again empties
        // ann's block list.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        waitFor(() -> onServer(() -> ann.blocked.contains(bob.userId)));
        assertEquals(bobs.getString(R.string.block_success_message, "@bob"), ShadowToast.getTextOfLatestToast());
        bobs.findViewById(R.id.headerOptions).performClick();
        AlertDialog options = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(bobs.getString(R.string.unblock_user, "bob"), shadowOf(options).getItems()[1]);
        shadowOf(options).clickOnItem(1);
        waitFor(() -> onServer(() -> ann.blocked.isEmpty()));
        assertEquals(bobs.getString(R.string.unblock_success_message, "@bob"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void signedOutFollowOpensLoginAndProfileHasNoOptions() {
        onServer(() -> bob.following.add(ann.userId));
        startAs(ann);
        UserFollows followers = tab(profile(ann), UserFollows.class, "purposeShowUserFollowers");
        users(followers);
        View follow = row(followers, 0).findViewById(R.id.followBtn);
        // The session is cleared after the row has loaded, so the tap finds no signed-in user and
        // opens login instead of following.
        AppState.clearSession();
        follow.performClick();
        assertEquals(SZLogin.class.getName(), nextStarted().getComponent().getClassName());
        assertFalse(follows(ann, bob));
        // Without a session, another user's profile shows no options.
        assertFalse(profile(bob).findViewById(R.id.headerOptions).isShown());
    }

    @Test
    public void emptyListsSayWhy() {
        startAs(ann);
        UserProfile mine = profile(ann);
        UserFollows following = tab(mine, UserFollows.class, "purposeShowUserFollowing");
        // With no followed users, the first row of ann's following tab holds the empty text.
        waitFor(() -> shownText(row(following, 0)).contains(mine.getString(R.string.my_following_empty_message_title)));
        UserBadges badges = tab(mine, UserBadges.class, null);
        waitFor(() -> shownText(badges.getWindow().getDecorView()).contains(mine.getString(R.string.badges_empty_message_title)));
        SearchUser search = search("nobody");
        // The empty text is checked only after a search request has reached the server, so the
        // check concerns the answer to this search.
        waitFor(() -> onServer(() -> server.requests.stream().anyMatch(r -> r.contains("search"))));
        waitFor(() -> shownText(row(search, 0)).contains(mine.getString(R.string.search_users_empty_message)));
    }
}
