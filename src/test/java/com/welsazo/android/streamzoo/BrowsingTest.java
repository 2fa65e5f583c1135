/*
 * Drives the app's browsing screens end to end under Robolectric against the StubServer that
 * AppTest starts fresh for each test. Each test seeds the server under its lock, starts the app
 * signed in or out, opens each screen from the intent the previous one started, and waits on the
 * main looper until adapters, captions or server state reach the expected values. The helpers wrap
 * the common waits: settled for a paging list to stop growing, scrollToEnd to drive paging through
 * onScroll, sortBy to keep a sort's first page ahead of the grid's next request, and link with
 * opened for URLs handed to ReceiveUrl. LocationHelper's static coordinates, which one test sets,
 * are zeroed after every test by forgetLocation.
 */
package com.welsazo.android.streamzoo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.welsazo.android.streamzoo.model.FeedDesc;
import com.welsazo.android.streamzoo.model.GroupDesc;
import com.welsazo.android.streamzoo.model.ItemDesc;
import com.welsazo.android.streamzoo.model.StreamDesc;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

public class BrowsingTest extends AppTest {

    /**
     * Re-created for each test: ann is usually the signed-in user and bob owns the photos
     * addPhotos makes.
     */
    private StubServer.User ann, bob;

    @Before
    public void addPeople() {
        // Both share the password "secret1", which the link test types into the login screen.
        ann = server.addUser("ann", "ann@example.com", "secret1");
        bob = server.addUser("bob", "bob@example.com", "secret1");
    }

    /** Bob's photos "pic 0 #sunset".."pic n-1 #sunset", photo i liked by i % 5 people, at (10 + i, 20 + i). */
    private void addPhotos(int n) {
        // Built under the server's lock, the same lock onServer reads with, so the server's
        // threads see each item only once it is complete.
        synchronized (server) {
            for (int i = 0; i < n; i++) {
                // Each photo has a one-byte body; the tests check description, place and likes,
                // not the content.
                StubServer.Item it = server.addItem(bob, "pic " + i + " #sunset", "PH", "image/jpeg", new byte[] { 1 });
                it.latitude = 10 + i;
                it.longitude = 20 + i;
                // Like counts cycle 0, 1, 2, 3, 4 with i, so among 40 photos those with i = 4, 9,
                // ..., 39 have the most likes, 4.
                for (int k = 0; k < i % 5; k++) {
                    it.likes.add("x" + k);
                }
            }
        }
    }

    /**
     * Extras in this app are keyed by the package name followed by the key, as in pkg() +
     * "userId".
     */
    private static String pkg() {
        return RuntimeEnvironment.getApplication().getPackageName();
    }

    /**
     * An explicit intent for opening a screen directly, without going through Home.
     */
    private static Intent intent(Class<?> c) {
        return new Intent(RuntimeEnvironment.getApplication(), c);
    }

    /** The screen Home's grid cell opens. */
    @SuppressWarnings("unchecked")
    private static <T extends Activity> T homeCell(Activity home, int cell) {
        ((GridView) home.findViewById(R.id.gridView)).performItemClick(null, cell, cell);
        // The click only makes Home start the next screen; open builds and sets up that started
        // activity, and the unchecked cast lets each caller name the screen type it expects.
        return (T) open(nextStarted());
    }

    private static String caption(StreamDetailGallery g) {
        return ((TextView) g.findViewById(R.id.detailCaption)).getText().toString();
    }

    /**
     * Gives 0 while the view has no adapter yet, so waits can poll a screen before it has set one.
     */
    private static int count(android.widget.AdapterView<?> v) {
        return v.getAdapter() == null ? 0 : v.getAdapter().getCount();
    }

    private static String descr(Object item) {
        return ((ItemDesc) item).getDescription();
    }

    /** Opens a link of the app's web host as the system does. */
    private ReceiveUrl link(String path) {
        // The link's host and port are the StubServer's, so the app reads it as one of its own web
        // links.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("http://127.0.0.1:" + server.getPort() + path));
        ReceiveUrl r = Robolectric.buildActivity(ReceiveUrl.class, view).setup().get();
        // Lets 20 ms of queued main-looper work run, so ReceiveUrl has acted on the link before
        // the caller looks at what it opened.
        ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        return r;
    }

    /** The screen the link opened, or null once it finished without one. */
    private static Intent opened(ReceiveUrl r) {
        // The one-cell array lets the lambda keep the intent it took; when the wait ends because
        // the activity is finishing, the cell is still null and null is returned.
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(r).getNextStartedActivity()) != null || r.isFinishing());
        return next[0];
    }

    /** The item count once the list has stopped loading (a list whose last row shows pages by itself). */
    private static int settled(AbsListView v) {
        // One-element arrays so the lambda can update them. The count counts as settled once it is
        // nonzero and unchanged for over 500 ms: polls seeing 0, 18, 18, ... restart the clock at
        // 18 and return 18 half a second later. A list that stays empty times out in waitFor.
        long[] since = { 0 };
        int[] last = { -1 };
        waitFor(() -> {
            int c = count(v);
            long now = System.currentTimeMillis();
            if (c != last[0]) {
                last[0] = c;
                since[0] = now;
            }
            return c > 0 && now - since[0] > 500;
        });
        return last[0];
    }

    /** Scrolls to the list's end until it holds all items. */
    private static void scrollToEnd(AbsListView.OnScrollListener screen, AbsListView v, int all) {
        // Each poll reports a scroll with the first visible item at the current count and the
        // total equal to it, so the screen sees the end reached and asks for its next page; the
        // wait times out if the list never reaches all.
        waitFor(() -> {
            int c = count(v);
            screen.onScroll(v, c, 0, c);
            return c == all;
        });
    }

    /**
     * Taps the grid's sort once no page is on its way, and lets the sort's first page answer before the emptied
     * grid can ask for its next page.
     */
    private static void sortBy(StreamDetailGrid grid, int sort) {
        awaitAnswers();
        grid.findViewById(sort).performClick();
        // awaitAnswers does not idle the main looper, so after this the sort's first page sits
        // queued there and the caller's waitFor delivers it first.
        awaitAnswers();
    }

    @Test
    public void popularWallPagesByPopularityAndTapOpensGallery() {
        addPhotos(40);
        PopularWallGrid wall = homeCell(startAs(null), 0);
        GridView grid = wall.findViewById(R.id.gridview);
        // n is the size the wall reached on its own before it stopped loading; hasMore shows it
        // has not yet loaded all 40.
        int n = settled(grid);
        assertTrue(wall.hasMore());
        // Each cell has no more likes than the one before it, so the wall is ordered by
        // popularity.
        for (int i = 1; i < n; i++) {
            assertTrue(((ItemDesc) grid.getAdapter().getItem(i - 1)).getNumLikes() >= ((ItemDesc) grid.getAdapter().getItem(i)).getNumLikes());
        }
        // The top cell has 4 likes, the most that i % 5 gives.
        assertEquals(4, ((ItemDesc) grid.getAdapter().getItem(0)).getNumLikes());

        // Opening at the second-last loaded cell means one step reaches the last loaded item and
        // the next step needs a page the gallery fetches itself.
        grid.performItemClick(null, n - 2, n - 2);
        StreamDetailGallery gallery = (StreamDetailGallery) open(nextStarted());
        assertEquals(descr(grid.getAdapter().getItem(n - 2)), caption(gallery));
        assertTrue(gallery.showItem(1));
        assertEquals(descr(grid.getAdapter().getItem(n - 1)), caption(gallery));
        waitFor(() -> !gallery.loadingMore);
        // Expects one more page of up to 18 items, capped by the 40 photos: with n = 18 the
        // gallery holds 36.
        assertEquals(Math.min(n + 18, 40), gallery.adapter.getCount());

        // Loads the rest on the wall, so item n there can be compared with what the gallery
        // fetched.
        scrollToEnd(wall, grid, 40);
        assertFalse(wall.hasMore());
        assertTrue(gallery.showItem(1));
        // The gallery now sits at index n, and its caption matches the wall's item n, so both
        // fetched the same ordering.
        assertEquals(descr(grid.getAdapter().getItem(n)), caption(gallery));
    }

    @Test
    public void streamsListFollowsAndOpensStreamGridWhoseSortsAndGalleryPage() {
        addPhotos(40);
        synchronized (server) {
            // Ann's single photo makes a second stream, sea, with one item.
            server.addItem(ann, "beach #sea", "PH", "image/jpeg", new byte[] { 1 });
        }
        PublicStream streams = homeCell(startAs(ann), 1);
        ListView list = streams.getListView();
        // The instanceof check waits for rows of streams rather than any other first row the
        // adapter holds.
        waitFor(() -> count(list) == 2 && list.getAdapter().getItem(0) instanceof StreamDesc);
        assertEquals("sunset", ((StreamDesc) list.getAdapter().getItem(0)).getTagName());
        View row = list.getAdapter().getView(0, null, list);
        // The sunset row reads "#sunset" then the count of bob's 40 photos.
        assertTrue(shownText(row).startsWith("[#sunset] [40 photos"));
        row.findViewById(R.id.followBtn).performClick();
        // The follow is checked on the server under its lock, since the request answers on another
        // thread.
        waitFor(() -> onServer(() -> ann.followedStreams.contains("sunset")));
        ((android.view.ViewGroup) row.findViewById(R.id.scrollItemsView)).getChildAt(4).performClick();
        StreamDetailGallery rowGallery = (StreamDetailGallery) open(nextStarted());
        assertEquals("pic 35 #sunset", caption(rowGallery));
        // The first step reaches pic 34 and starts a page load; once it ends, a second step
        // reaches pic 33.
        rowGallery.showItem(1);
        waitFor(() -> !rowGallery.loadingMore);
        assertTrue(rowGallery.showItem(1));
        assertEquals("pic 33 #sunset", caption(rowGallery));

        streams.findViewById(R.id.latest).performClick();
        // Under latest, ann's newer sea stream comes first; the wait also checks exactly one
        // latest request was made.
        waitFor(() -> requestsTo("/api/streams/public/latest") == 1 && count(list) == 2);
        assertEquals("sea", ((StreamDesc) list.getAdapter().getItem(0)).getTagName());

        // Row 1 is now sunset; tapping its title opens that stream's grid.
        list.getAdapter().getView(1, null, list).findViewById(R.id.topText).performClick();
        StreamDetailGrid grid = (StreamDetailGrid) open(nextStarted());
        GridView cells = grid.findViewById(R.id.gridview);
        waitFor(() -> count(cells) >= 18);
        assertEquals("#sunset", ((TextView) grid.findViewById(R.id.streamName)).getText().toString());
        // Item 1 is pic 38, so the grid opens newest first.
        assertEquals("pic 38 #sunset", descr(cells.getAdapter().getItem(1)));

        sortBy(grid, R.id.popular);
        // Popular order puts the 4-like photos first (39, 34, 29, ...), so item 1 becomes pic 34.
        waitFor(() -> count(cells) >= 18 && descr(cells.getAdapter().getItem(1)).equals("pic 34 #sunset"));

        // Pic 0 sits exactly at (10, 20) and pic 1 is next nearest, so nearby order makes item 1
        // pic 1 and item i pic i.
        LocationHelper.latitude = 10.0;
        LocationHelper.longitude = 20.0;
        sortBy(grid, R.id.nearby);
        waitFor(() -> count(cells) >= 18 && descr(cells.getAdapter().getItem(1)).equals("pic 1 #sunset"));
        int n = settled(cells);
        assertTrue(grid.hasMore());

        // Because nearby order matches the photo numbers, the gallery opens on pic n-2 and, after
        // its own page load, steps to pic n.
        grid.onItemClick(cells, null, n - 2, n - 2);
        StreamDetailGallery gallery = (StreamDetailGallery) open(nextStarted());
        assertEquals("pic " + (n - 2) + " #sunset", caption(gallery));
        gallery.showItem(1);
        waitFor(() -> !gallery.loadingMore);
        assertEquals(Math.min(n + 18, 40), gallery.adapter.getCount());
        assertTrue(gallery.showItem(1));
        assertEquals("pic " + n + " #sunset", caption(gallery));
    }

    @After
    public void forgetLocation() {
        // The coordinates are static and outlive the test, so zeroing them keeps later tests from
        // starting at (10, 20).
        LocationHelper.latitude = 0.0;
        LocationHelper.longitude = 0.0;
    }

    @Test
    public void feedsShowFollowedActivityClearUnseenAndOpenGallery() {
        addPhotos(3);
        synchronized (server) {
            // Ann follows bob, so his three photos join her own post in her feed: four rows.
            ann.following.add(bob.userId);
            server.addItem(ann, "own #sea", "PH", "image/jpeg", new byte[] { 1 });
        }
        Activity home = startAs(ann);
        home.findViewById(R.id.feedsIcon).performClick();
        Feeds feeds = (Feeds) open(nextStarted());
        ListView list = feeds.getListView();
        waitFor(() -> count(list) == 4 && list.getAdapter().getItem(0) instanceof FeedDesc);
        String first = shownText(list.getAdapter().getView(0, null, list));
        // Row 0 is ann's own post, added last; row 1 is bob's newest, pic 2.
        assertTrue(first, first.startsWith("[ann]") && first.contains("[own #sea]"));
        String second = shownText(list.getAdapter().getView(1, null, list));
        assertTrue(second, second.startsWith("[bob]") && second.contains("[pic 2 #sunset]"));
        // Opening the feed zeroes the signed-in user's unseen count and records "feeds" in ann's
        // seen map on the server.
        assertEquals(0, AppState.getCurrentUser().getNumUnseenFeeds());
        synchronized (server) {
            assertTrue(ann.seen.containsKey("feeds"));
        }

        // Tapping a post's image opens a menu dialog whose first option opens the gallery.
        list.getAdapter().getView(1, null, list).findViewById(R.id.feedImageLayout).performClick();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(menu).clickOnItem(0);
        StreamDetailGallery gallery = (StreamDetailGallery) open(nextStarted());
        assertEquals("pic 2 #sunset", caption(gallery));
        assertTrue(gallery.showItem(1));
        // A step forward reaches bob's older pic 1.
        assertEquals("pic 1 #sunset", caption(gallery));
    }

    /** The Search screen with its stream tab, which Robolectric does not start itself. */
    private SearchStream searchStreams(String query) {
        ActivityController<Search> c = Robolectric.buildActivity(Search.class, intent(Search.class));
        // The tab is built first and set as the group's current activity before Search is set up,
        // so Search's setup and performSearch find it there.
        SearchStream tab = Robolectric.buildActivity(SearchStream.class, intent(SearchStream.class)).setup().get();
        ((ShadowActivityGroup) Shadow.extract(c.get())).setCurrentActivity(tab);
        Search search = c.setup().get();
        ((EditText) search.findViewById(R.id.searchbox)).setText(query);
        search.performSearch();
        return tab;
    }

    @Test
    public void searchStreamsFindsMatchingStreamsAndBlankQueryAsksNothing() {
        addPhotos(2);
        synchronized (server) {
            // This adds the streams sundown and moon; sundown and sunset match "sun", moon does
            // not.
            server.addItem(ann, "x #sundown #moon", "PH", "image/jpeg", new byte[] { 1 });
        }
        startAs(null);
        SearchStream tab = searchStreams("sun");
        ListView list = tab.getListView();
        waitFor(() -> count(list) == 2);
        assertEquals("sundown", ((StreamDesc) list.getAdapter().getItem(0)).getTagName());
        assertEquals("sunset", ((StreamDesc) list.getAdapter().getItem(1)).getTagName());

        // The request count before a blank query: after 300 ms of looper time it is unchanged, so
        // whitespace alone sends no relevance request.
        int asked = requestsTo("/api/streams/public/relevance");
        searchStreams("  ");
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        assertEquals(asked, requestsTo("/api/streams/public/relevance"));
    }

    @Test
    public void userItemsAndStreamsShowTheUsersUploadsAndStreams() {
        addPhotos(20);
        synchronized (server) {
            server.addItem(ann, "mine #sea #sunset", "PH", "image/jpeg", new byte[] { 1 });
            // Bob follows sea, the one stream the following list should show.
            bob.followedStreams.add("sea");
        }
        startAs(ann);
        Intent uploads = intent(UserItems.class).putExtra(pkg() + "userId", bob.userId);
        UserItems items = (UserItems) open(uploads);
        GridView grid = items.findViewById(R.id.gridview);
        waitFor(() -> count(grid) >= 18);
        // Item 0 is pic 19, so uploads are listed newest first.
        assertEquals("pic 19 #sunset", descr(grid.getAdapter().getItem(0)));
        scrollToEnd(items, grid, 20);
        // Once all 20 are loaded, index 19 is the oldest, pic 0.
        items.onItemClick(grid, null, 19, 19);
        StreamDetailGallery gallery = (StreamDetailGallery) open(nextStarted());
        assertEquals("pic 0 #sunset", caption(gallery));

        UserStreams contributed = (UserStreams) open(intent(UserStreams.class).putExtra(pkg() + "userId", bob.userId).putExtra(pkg() + "purpose", "purposeShowContribution"));
        ListView list = contributed.getListView();
        // Also waits for the screen to load the user before reading its rows.
        waitFor(() -> contributed.user != null && count(list) == 1 && list.getAdapter().getItem(0) instanceof StreamDesc);
        assertEquals("sunset", ((StreamDesc) list.getAdapter().getItem(0)).getTagName());
        // The row counts 20 photos though ann's photo is also tagged #sunset, so the counts are
        // bob's own.
        assertTrue(shownText(list.getAdapter().getView(0, null, list)).contains("[20 photos, 0 videos]"));
        UserStreams followed = (UserStreams) open(intent(UserStreams.class).putExtra(pkg() + "userId", bob.userId).putExtra(pkg() + "purpose", "purposeShowFollowing"));
        waitFor(() -> count(followed.getListView()) == 1 && followed.getListView().getAdapter().getItem(0) instanceof StreamDesc);
        assertEquals("sea", ((StreamDesc) followed.getListView().getAdapter().getItem(0)).getTagName());

        list.getAdapter().getView(0, null, list).findViewById(R.id.topText).performClick();
        StreamDetailGrid bobsSunset = (StreamDetailGrid) open(nextStarted());
        GridView cells = bobsSunset.findViewById(R.id.gridview);
        waitFor(() -> count(cells) >= 18);
        // Ann's photo was added after pic 19, so pic 19 first and 20 photos show the grid holds
        // only bob's sunset items.
        assertEquals("pic 19 #sunset", descr(cells.getAdapter().getItem(0)));
        assertEquals("20 photos, 0 videos", ((TextView) bobsSunset.findViewById(R.id.streamStats)).getText().toString());
    }

    @Test
    public void galleryMapOptionShowsTheItemAtItsPlace() {
        addPhotos(1);
        PopularWallGrid wall = homeCell(startAs(null), 0);
        GridView grid = wall.findViewById(R.id.gridview);
        waitFor(() -> count(grid) == 1);
        grid.performItemClick(null, 0, 0);
        StreamDetailGallery gallery = (StreamDetailGallery) open(nextStarted());
        // Tapping the header opens the options dialog; the loop finds the map option by its text,
        // not a fixed position.
        gallery.getHelper().getHeaderView().performClick();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter options = menu.getListView().getAdapter();
        int at = 0;
        while (!shownText(options.getView(at, null, menu.getListView())).contains(gallery.getString(R.string.see_location_in_map))) {
            at++;
        }
        shadowOf(menu).clickOnItem(at);
        ItemMapView map = (ItemMapView) open(nextStarted());
        assertEquals(1, map.mapView.getOverlays().size());
        // 10 degrees in microdegrees: 10 × 1,000,000 = 10000000, the place addPhotos gave pic 0.
        assertEquals(10000000, map.mapView.getMapCenter().getLatitudeE6());
        assertEquals(20000000, map.mapView.getMapCenter().getLongitudeE6());
    }

    @Test
    public void dockSlideShowsPopularStreamAndUserItemsMovingOnByThemselves() {
        addPhotos(12);
        startAs(ann);
        DockOptions dock = (DockOptions) open(intent(DockOptions.class));
        int[] buttons = { R.id.dockPopular, R.id.dockStream, R.id.dockUser };
        // The source extra each dock button is expected to put on the slide show's intent, in
        // button order.
        String[] sources = { "fromPopularWall", "fromPublicStream", "fromUserItems" };
        ((EditText) dock.findViewById(R.id.dockStreamName)).setText("sunset");
        ((EditText) dock.findViewById(R.id.dockUserName)).setText("bob");
        for (int i = 0; i < 3; i++) {
            dock.findViewById(buttons[i]).performClick();
            Intent show = nextStarted();
            assertEquals(sources[i], show.getStringExtra(pkg() + "source"));
            ActivityController<StreamDetailGallery> slides = Robolectric.buildActivity(StreamDetailGallery.class, show).setup();
            StreamDetailGallery gallery = slides.get();
            // Each show holds 10 items though 12 photos exist.
            assertEquals(10, gallery.adapter.getCount());
            // Popular starts at pic 9, the newer of the two 4-like photos (i = 4, 9); stream and
            // user shows start at the newest, pic 11.
            assertEquals(i == 0 ? "pic 9 #sunset" : "pic 11 #sunset", caption(gallery));
            // Three seconds of looper time move the show to item 1 on its own.
            ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
            assertEquals(descr(gallery.adapter.getItem(1)), caption(gallery));
            slides.pause();
            ShadowLooper.idleMainLooper(9, TimeUnit.SECONDS);
            // After pause, nine more seconds leave it on item 1, so the show does not move on
            // while paused.
            assertEquals(descr(gallery.adapter.getItem(1)), caption(gallery));
        }
    }

    @Test
    public void linksOpenItemUserAndStreamAfterTheLoginWhenSignedOut() {
        addPhotos(3);
        // The id of the photo whose caption the gallery should show, pic 0.
        String id = server.items.keySet().iterator().next();
        startAs(null);
        ReceiveUrl itemLink = link("/item/" + id);
        // Signed out, the item link first starts SZLogin.
        assertEquals(SZLogin.class.getName(), opened(itemLink).getComponent().getClassName());
        // The login is started for a result; the test plays the login screen itself and hands its
        // result back.
        ShadowActivity.IntentForResult request = shadowOf(itemLink).getNextStartedActivityForResult();
        Activity login = open(request.intent);
        ((EditText) login.findViewById(R.id.editProfileUserName)).setText("ann");
        ((EditText) login.findViewById(R.id.editProfilePassword)).setText("secret1");
        login.findViewById(R.id.bigLoginButton).performClick();
        waitFor(login::isFinishing);
        shadowOf(itemLink).receiveResult(request.intent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        // After that result the same ReceiveUrl starts the gallery for the linked item.
        StreamDetailGallery gallery = (StreamDetailGallery) open(opened(itemLink));
        assertEquals("pic 0 #sunset", caption(gallery));

        // Now signed in, user and stream links open at once without a login.
        Intent profile = opened(link("/user/" + bob.userId));
        assertEquals(UserProfile.class.getName(), profile.getComponent().getClassName());
        assertEquals(bob.userId, profile.getStringExtra(pkg() + "userId"));
        StreamDetailTile tiles = (StreamDetailTile) open(opened(link("/s/sunset")));
        // The sunset stream holds bob's three photos.
        waitFor(() -> tiles.getListFragment().getItemCount() == 3);
        assertEquals("#sunset", ((TextView) tiles.findViewById(R.id.streamName)).getText().toString());
    }

    @Test
    public void linkWhoseLoginIsCancelledClosesWithoutAskingAgain() {
        startAs(null);
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("http://127.0.0.1:" + server.getPort() + "/user/" + bob.userId));
        ActivityController<ReceiveUrl> link = Robolectric.buildActivity(ReceiveUrl.class, view).setup();
        ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        ShadowActivity.IntentForResult login = shadowOf(link.get()).getNextStartedActivityForResult();
        assertEquals(SZLogin.class.getName(), login.intent.getComponent().getClassName());
        // Pausing and resuming around the result mirrors the link screen being behind the login
        // while it is shown.
        link.pause();
        shadowOf(link.get()).receiveResult(login.intent, Activity.RESULT_CANCELED, null);
        link.resume();
        ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        assertTrue(link.get().isFinishing());
        // Drains every remaining started-for-result intent and checks none is another login.
        for (ShadowActivity.IntentForResult next; (next = shadowOf(link.get()).getNextStartedActivityForResult()) != null; ) {
            assertFalse(SZLogin.class.getName().equals(next.intent.getComponent().getClassName()));
        }
    }

    @Test
    public void popularTilesShowTheServersItemsAndOpenTheGallery() {
        addPhotos(5);
        startAs(ann);
        PopularWallTiles tiles = (PopularWallTiles) open(intent(PopularWallTiles.class).putExtra(pkg() + "purpose", "purposeNotification"));
        waitFor(() -> tiles.getListFragment().getItemCount() == 5);
        ((ItemTileListFragment) tiles.getListFragment()).openItemDetail(null, 1);
        StreamDetailGallery gallery = (StreamDetailGallery) open(nextStarted());
        assertEquals("pic 3 #sunset", caption(gallery));
    }

    @Test
    public void feedsShowFollowedStreamsPostsAndShoutoutsOfFollowedUsers() {
        StubServer.User cy = server.addUser("cy", "cy@example.com", "secret1");
        addPhotos(1);
        synchronized (server) {
            // Ann follows cy and the sunset stream but not bob, so bob's photo reaches her feed
            // through the stream and the shout-out through cy.
            ann.following.add(cy.userId);
            ann.followedStreams.add("sunset");
            StubServer.Event shout = new StubServer.Event(); // as the server records cy's shout-out of bob's photo
            shout.id = "999";
            shout.type = "isho";
            shout.actorId = cy.userId;
            shout.targetId = bob.userId;
            // The shout-out points at the single photo, pic 0.
            shout.itemId = server.items.keySet().iterator().next();
            shout.text = "look";
            shout.time = System.currentTimeMillis();
            server.events.add(shout);
        }
        startAs(ann);
        Feeds feeds = (Feeds) open(intent(Feeds.class));
        ListView list = feeds.getListView();
        waitFor(() -> count(list) == 2 && list.getAdapter().getItem(0) instanceof FeedDesc);
        // The shout-out row comes first and the stream post second.
        assertTrue(((FeedDesc) list.getAdapter().getItem(0)).isShoutout());
        String post = shownText(list.getAdapter().getView(1, null, list));
        assertTrue(post, post.startsWith("[bob]") && post.contains("[pic 0 #sunset]"));

        list.getAdapter().getView(0, null, list).findViewById(R.id.feedImageLayout).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // Tapping the shout-out's image and choosing the first option opens bob's photo.
        assertEquals("pic 0 #sunset", caption((StreamDetailGallery) open(nextStarted())));
    }

    @Test
    public void groupFeedShowsTheGroupsPostsAndItsGalleryPagesOn() throws Exception {
        StubServer.Group g = new StubServer.Group();
        synchronized (server) {
            g.groupKey = "g1";
            g.name = "Hikers";
            g.ownerId = ann.userId;
            g.members.add(ann.userId);
            server.groups.put(g.groupKey, g);
            // Eleven climbs then the summit make twelve group posts, two more than the first page
            // of ten.
            for (int i = 0; i < 11; i++) {
                server.addItem(ann, "climb " + i, "PH", "image/jpeg", new byte[] { 1 }).groupKey = g.groupKey;
            }
            server.addItem(ann, "summit #peak", "PH", "image/jpeg", new byte[] { 1 }).groupKey = g.groupKey;
        }
        startAs(ann);
        GroupDesc group = new GroupDesc(new JSONObject().put("groupKey", "g1").put("name", "Hikers"));
        GroupProfile profile = (GroupProfile) open(intent(GroupProfile.class).putExtra(pkg() + "group", group));
        waitFor(() -> profile.getListFragment().getItemCount() == 10);
        ListView list = profile.getListFragment().getListView();
        // The row index skips the list's header views; the first post row is the newest, summit.
        View row = list.getAdapter().getView(list.getHeaderViewsCount(), null, list);
        assertTrue(shownText(list.getAdapter().getView(list.getHeaderViewsCount() + 1, null, list)).startsWith("[ann]"));
        assertTrue(shownText(row), shownText(row).startsWith("[ann]") && shownText(row).contains("[summit #peak]"));
        // The description stays hidden until its button is tapped.
        assertEquals(View.GONE, row.findViewById(R.id.feedDesc).getVisibility());
        row.findViewById(R.id.seeDescriptionBtn).performClick();
        assertEquals(View.VISIBLE, row.findViewById(R.id.feedDesc).getVisibility());
        row.findViewById(R.id.feedImageLayout).performClick();
        Intent show = nextStarted();
        assertEquals("fromGroupFeeds", show.getStringExtra(pkg() + "source"));
        StreamDetailGallery gallery = (StreamDetailGallery) open(show);
        assertEquals("summit #peak", caption(gallery));
        // Eleven steps from summit walk through climb 10 to climb 0, crossing past the first page
        // of ten; each waits for any page load to end first.
        for (int i = 1; i < 12; i++) {
            waitFor(() -> !gallery.loadingMore);
            assertTrue(gallery.showItem(1));
        }
        assertEquals("climb 0", caption(gallery));
    }

    // ---------------------------------------------------------------- rules and error paths

    @Test
    public void linkToMissingContentSaysSoAndFinishes() {
        startAs(ann);
        // No item has this id, so ReceiveUrl finishes without opening a screen and shows
        // content_unavailable; /about also finishes without one.
        assertEquals(null, opened(link("/i/999999")));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.content_unavailable), ShadowToast.getTextOfLatestToast());
        assertEquals(null, opened(link("/about")));
    }

    @Test
    public void streamListPagesUntilTheServerHasNoMore() {
        synchronized (server) {
            for (int i = 0; i < 8; i++) {
                // Eight one-photo streams, #t0 to #t7.
                server.addItem(bob, "#t" + i, "PH", "image/jpeg", new byte[] { 1 });
            }
        }
        PublicStream streams = homeCell(startAs(null), 1);
        ListView list = streams.getListView();
        scrollToEnd(streams, list, 8);
        // The whole list took two trending requests, after which hasMore is false.
        assertEquals(2, requestsTo("/api/streams/trending/now"));
        assertFalse(streams.hasMore());
        // A further scroll near the end sends no third request.
        streams.onScroll(list, 2, 6, 8);
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        assertEquals(2, requestsTo("/api/streams/trending/now"));
    }

    private static void waitShown(Activity a, int text) {
        // Reads the visible text of the whole decor view, so the message is found wherever the
        // screen places it.
        waitFor(() -> shownText(a.getWindow().getDecorView()).contains(a.getString(text)));
    }

    @Test
    public void emptyListsShowTheirMessages() {
        startAs(ann);
        waitShown(open(intent(Feeds.class)), R.string.feeds_empty_message_title);
        waitShown(open(intent(UserItems.class).putExtra(pkg() + "userId", ann.userId)), R.string.my_uploads_empty_message_title);
        waitShown(open(intent(UserStreams.class).putExtra(pkg() + "userId", ann.userId).putExtra(pkg() + "purpose", "purposeShowContribution")),
            R.string.my_streams_empty_message_title);
        waitShown(searchStreams("zzz"), R.string.search_streams_empty_message);

        // A tag with no items leaves the grid empty and shows its empty view.
        StreamDetailGrid grid = (StreamDetailGrid) open(intent(StreamDetailGrid.class).putExtra(pkg() + "tagId", "nothing").putExtra(pkg() + "tagName", "nothing"));
        waitFor(() -> grid.findViewById(R.id.emptyListView).getVisibility() == View.VISIBLE);
        assertEquals(0, count((GridView) grid.findViewById(R.id.gridview)));
        // LocationHelper is at (0, 0) here, and the nearby sort shows the enable-location dialog.
        grid.findViewById(R.id.nearby).performClick();
        assertEquals(grid.getString(R.string.enable_location), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
