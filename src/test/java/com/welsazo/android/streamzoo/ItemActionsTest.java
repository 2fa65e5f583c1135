/*
 * Drives the item screens (grid, gallery, likers, comments, composer, edit, share, followers)
 * through Robolectric against the stub server, then checks what they show and what the server
 * stored. Before every test the server holds one photo by bob captioned "hello #sun", reached
 * through the grid for the tag sun. Screens are opened with show() and closed with back(), which
 * keep a stack of activity controllers. A new screen pauses the one below it. Closing a screen
 * stops it, hands its result down when asked and resumes the screen below, so flows that depend on
 * results or resumes (login reloads, the comment composer) run as they would on a device.
 */
package com.welsazo.android.streamzoo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.welsazo.android.api.AppConfig;
import com.welsazo.android.api.ImageLoader;
import com.welsazo.android.streamzoo.model.CommentDesc;
import com.welsazo.android.streamzoo.model.ItemDesc;
import com.welsazo.android.streamzoo.model.StreamDesc;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

public class ItemActionsTest extends AppTest {

    private StubServer.User ann, bob;
    private StubServer.Item photo;
    /**
     * Open screens, newest at the head; show() pushes, back() pops.
     */
    private final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();

    @Before
    public void addPeople() {
        ann = server.addUser("ann", "ann@example.com", "secret1");
        bob = server.addUser("bob", "bob@example.com", "secret1");
        // Every test's photo; the grid for the tag sun lists it as its first item.
        photo = server.addItem(bob, "hello #sun", "PH", "image/jpeg", new byte[] { 1 });
    }

    private static String pkg() {
        return RuntimeEnvironment.getApplication().getPackageName();
    }

    /** Opens the screen over the one in front, which pauses, as the system does. */
    @SuppressWarnings("unchecked")
    private <T extends Activity> T show(Intent intent) throws Exception {
        if (!screens.isEmpty()) {
            screens.peek().pause();
        }
        ActivityController<T> c = Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent);
        screens.push(c.setup());
        return c.get();
    }

    /** Closes the screen in front and brings back the one below, with the result if it was asked for one. */
    private void back(ShadowActivity.IntentForResult request) {
        Activity closed = screens.pop().pause().stop().get();
        if (request != null) {
            shadowOf(screens.peek().get()).receiveResult(request.intent, shadowOf(closed).getResultCode(), shadowOf(closed).getResultIntent());
        }
        screens.peek().resume();
    }

    /** The #sun grid, opened as the stream lists open it, once it shows the stream's items. */
    private StreamDetailGrid grid() throws Exception {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), StreamDetailGrid.class);
        i.putExtra(pkg() + "tagId", "sun");
        i.putExtra(pkg() + "tagName", "sun");
        StreamDetailGrid grid = show(i);
        waitFor(() -> grid.adapter.getCount() > 0 && grid.adapter.getItem(0) instanceof ItemDesc);
        return grid;
    }

    /** The gallery a tap on the grid's first tile opens. */
    private StreamDetailGallery gallery(StreamDetailGrid grid) throws Exception {
        // Calls the handler directly with position 0 and null views.
        grid.onItemClick(null, null, 0, 0);
        return show(nextStarted());
    }

    /** Taps the entry of the dialog now showing whose label starts with the text. */
    private static void pick(String label) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter a = d.getListView().getAdapter();
        for (int i = 0; i < a.getCount(); i++) {
            if (shownText(a.getView(i, null, d.getListView())).startsWith("[" + label)) {
                shadowOf(d).clickOnItem(i);
                return;
            }
        }
        throw new AssertionError("no entry " + label);
    }

    /** Picks an entry of the gallery's options menu (a tap on its header). */
    private static void choose(StreamDetailGallery g, int label) {
        g.getHelper().getHeaderView().performClick();
        pick(g.getString(label));
    }

    /**
     * Builds a fresh row view from the adapter instead of reading a laid-out child, so it works
     * before the list has been laid out.
     */
    private static View row(ListActivity list, int i) {
        return list.getListView().getAdapter().getView(i, null, list.getListView());
    }

    /** The screen the activity started for a result, with that request. */
    private static ShadowActivity.IntentForResult startedForResult(Activity caller) {
        nextStarted();
        return shadowOf(caller).getNextStartedActivityForResult();
    }

    @Test
    public void likeAndUnlikeChangeServerCountAndLikersList() throws Exception {
        startAs(ann);
        StreamDetailGallery g = gallery(grid());
        View like = g.findViewById(R.id.itemLike);
        // The same button toggles: this first tap likes, and the second tap below unlikes.
        like.performClick();
        waitFor(() -> onServer(() -> photo.likes.contains(ann.userId)));
        choose(g, R.string.see_who_liked_this);
        ItemLikes likers = show(nextStarted());
        // Waits for exactly one loaded liker, ann.
        waitFor(() -> likers.adapter.getCount() == 1 && likers.adapter.getItem(0) != null);
        assertTrue(shownText(row(likers, 0)).contains("[ann]"));
        like.performClick();
        waitFor(() -> onServer(() -> photo.likes.isEmpty()));
    }

    @Test
    public void commentWrittenWithSuggestionsIsListed() throws Exception {
        // ann follows bob before the app starts; the composer's suggestions then hold exactly
        // "@bob" and "#sun", in that order.
        onServer(() -> ann.following.add(bob.userId));
        startAs(ann);
        StreamDetailGallery g = gallery(grid());
        g.findViewById(R.id.itemComment).performClick();
        ItemComments comments = show(nextStarted());
        comments.findViewById(R.id.addCommentBtn).performClick();
        // The composer is started for a result, so back(request) below hands its result to the
        // comments screen, which then lists the new comment.
        ShadowActivity.IntentForResult request = startedForResult(comments);
        SendMessage composer = show(request.intent);
        AutoCompleteTextView field = composer.findViewById(R.id.messageField);
        ListAdapter hints = field.getAdapter();
        waitFor(() -> hints.getCount() == 2);
        assertEquals(Arrays.asList("@bob", "#sun"), Arrays.asList(hints.getItem(0), hints.getItem(1)));
        field.setText("nice @bob #sun");
        composer.findViewById(R.id.headerNext).performClick();
        waitFor(composer::isFinishing);
        back(request);
        waitFor(() -> comments.adapter.getItem(0) instanceof CommentDesc);
        assertTrue(shownText(row(comments, 0)).contains("[nice @bob #sun]"));
        assertEquals("nice @bob #sun", onServer(() -> server.comments.values().iterator().next().text));
    }

    @Test
    public void commentMenuOpensMentionAndTagAndDeletesOwnComment() throws Exception {
        startAs(ann);
        // The comment is posted straight through ServerApi as ann, so the comments screen opens
        // with one comment already present.
        ServerApi.addComment(photo.itemId, "nice @bob #sun", null);
        waitFor(() -> onServer(() -> server.comments.size() == 1));
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ItemComments.class);
        i.putExtra("currItem", (ItemDesc) grid().adapter.getItem(0));
        ItemComments comments = show(i);
        waitFor(() -> comments.adapter.getItem(0) instanceof CommentDesc);
        // Tapping the comment opens a menu whose entries come from its text: the tag, the
        // mentioned user and, for the author, delete.
        comments.getListView().performItemClick(row(comments, 0), 0, 0);
        pick("#sun");
        Intent stream = nextStarted();
        assertEquals(StreamDetailGrid.class.getName(), stream.getComponent().getClassName());
        assertEquals("sun", ((StreamDesc) stream.getParcelableExtra("currStream")).getTagId());
        comments.getListView().performItemClick(row(comments, 0), 0, 0);
        pick(comments.getString(R.string.feeds_go_to_user_profile, "bob"));
        Intent profile = nextStarted();
        assertEquals(UserProfile.class.getName(), profile.getComponent().getClassName());
        // The profile screen gets bob's userId under the package name plus "username".
        assertEquals(bob.userId, profile.getStringExtra(pkg() + "username"));
        comments.getListView().performItemClick(row(comments, 0), 0, 0);
        pick(comments.getString(R.string.delete_comment));
        waitFor(() -> onServer(() -> server.comments.isEmpty()));
        // After the delete the list's first entry is null rather than a comment.
        waitFor(() -> comments.adapter.getItem(0) == null);
    }

    @Test
    public void emptyOrOverlongTextIsNotSent() throws Exception {
        startAs(bob);
        ItemDesc item = (ItemDesc) grid().adapter.getItem(0);
        Intent i = new Intent(RuntimeEnvironment.getApplication(), SendMessage.class);
        i.putExtra(pkg() + "currItem", item);
        i.putExtra(pkg() + "purpose", "purposePostCommentInItem");
        SendMessage composer = show(i);
        EditText field = composer.findViewById(R.id.messageField);
        int max = AppConfig.getMaxCommentSize();
        // One character over the limit: with a limit of N, N+1 characters are refused and exactly
        // N are stored, N characters long.
        char[] text = new char[max + 1];
        Arrays.fill(text, 'a');
        // Blank text is refused too; only the toast for the overlong text is checked, since it
        // comes last.
        field.setText("   ");
        composer.findViewById(R.id.headerNext).performClick();
        field.setText(new String(text));
        composer.findViewById(R.id.headerNext).performClick();
        assertEquals(composer.getString(R.string.need_valid_comment, max), ShadowToast.getTextOfLatestToast());
        field.setText(new String(text, 0, max));
        composer.findViewById(R.id.headerNext).performClick();
        waitFor(composer::isFinishing);
        assertEquals(1, (int) onServer(() -> server.comments.size()));
        assertEquals(max, (int) onServer(() -> server.comments.values().iterator().next().text.length()));
        Intent e = new Intent(RuntimeEnvironment.getApplication(), EditItem.class);
        e.putExtra("currItem", item);
        EditItem edit = show(e);
        ((EditText) edit.findViewById(R.id.description)).setText(new String(text, 0, AppConfig.getMaxDescriptionLength() + 1));
        edit.findViewById(R.id.headerNext).performClick();
        assertEquals(edit.getString(R.string.have_to_enter_description), ShadowToast.getTextOfLatestToast());
        assertFalse(edit.isFinishing());
        // The refused edit leaves both the screen open and the stored caption unchanged.
        assertEquals("hello #sun", onServer(() -> photo.description));
    }

    @Test
    public void signedOutActionsLogInFirstAndTheLoginReloadsTheScreen() throws Exception {
        // No user is signed in, so the follow button is hidden and each action below starts the
        // login screen for a result instead.
        startAs(null);
        StreamDetailGrid grid = grid();
        assertEquals(View.GONE, grid.findViewById(R.id.followStream).getVisibility());
        grid.toggleFollow();
        assertEquals(SZLogin.class.getName(), startedForResult(grid).intent.getComponent().getClassName());
        StreamDetailGallery g = gallery(grid);
        g.findViewById(R.id.itemComment).performClick();
        ItemComments comments = show(nextStarted());
        comments.findViewById(R.id.addCommentBtn).performClick();
        assertEquals(SZLogin.class.getName(), startedForResult(comments).intent.getComponent().getClassName());
        // Closes the comments screen without a result and resumes the gallery.
        back(null);
        g.findViewById(R.id.itemLike).performClick();
        ShadowActivity.IntentForResult request = startedForResult(g);
        assertEquals(SZLogin.class.getName(), request.intent.getComponent().getClassName());
        Activity login = show(request.intent);
        ((EditText) login.findViewById(R.id.editProfileUserName)).setText("ann");
        ((EditText) login.findViewById(R.id.editProfilePassword)).setText("secret1");
        login.findViewById(R.id.bigLoginButton).performClick();
        waitFor(login::isFinishing);
        // Counts stream item requests before the login's result is delivered; the wait below
        // proves the gallery reloaded its items afterwards.
        int before = requestsTo("/api/stream/sun/items");
        back(request);
        waitFor(() -> requestsTo("/api/stream/sun/items") > before && g.adapter.getCount() > 0 && g.adapter.getItem(0) instanceof ItemDesc);
        // The like that prompted the login is not replayed after signing in.
        assertTrue(onServer(() -> photo.likes.isEmpty()));
    }

    @Test
    public void editedCaptionIsSavedAndShownAgain() throws Exception {
        startAs(bob);
        Intent mine = new Intent(RuntimeEnvironment.getApplication(), UserItems.class);
        mine.putExtra(pkg() + "userId", bob.userId);
        UserItems items = show(mine);
        waitFor(() -> items.adapter.getCount() > 0 && items.adapter.getItem(0) instanceof ItemDesc);
        // Opens bob's own item in the gallery, whose options include edit.
        items.onItemClick(null, null, 0, 0);
        choose(show(nextStarted()), R.string.edit);
        EditItem edit = show(nextStarted());
        ((EditText) edit.findViewById(R.id.description)).setText("sunset #sun");
        edit.findViewById(R.id.headerNext).performClick();
        waitFor(edit::isFinishing);
        assertEquals("sunset #sun", onServer(() -> photo.description));
        StreamDetailGallery again = gallery(grid());
        // A freshly opened gallery shows the caption the server now holds.
        assertEquals("sunset #sun", ((TextView) again.findViewById(R.id.detailCaption)).getText().toString());
    }

    @Test
    public void deletedItemLeavesServerAndOpenGrid() throws Exception {
        startAs(bob);
        StreamDetailGrid grid = grid();
        StreamDetailGallery g = gallery(grid);
        choose(g, R.string.delete);
        // Deleting asks for confirmation first.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> onServer(() -> !server.items.containsKey(photo.itemId)));
        waitFor(g::isFinishing);
        back(null);
        // After the delete the resumed grid is either empty or holds null as its first entry.
        waitFor(() -> grid.adapter.getCount() == 0 || grid.adapter.getItem(0) == null);
    }

    @Test
    public void flagSendsTheReasonTyped() throws Exception {
        startAs(ann);
        StreamDetailGallery g = gallery(grid());
        choose(g, R.string.flag);
        ((EditText) g.flagDialog.findViewById(R.id.flagReason)).setText("spam");
        // The flagOther choice sends reason code "ot", with the typed text as its description.
        g.flagDialog.findViewById(R.id.flagOther).performClick();
        waitFor(() -> onServer(() -> server.flags.size() == 1));
        Map<String, String> flag = onServer(() -> server.flags.get(0));
        assertEquals("ot", flag.get("reason"));
        assertEquals("spam", flag.get("description"));
        assertEquals(g.getString(R.string.flagging_submitted), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareWithShoutoutReachesServerAndNextShoutoutTimeIsShown() throws Exception {
        startAs(ann);
        choose(gallery(grid()), R.string.share);
        Intent shareIntent = nextStarted();
        ShareItem share = show(shareIntent);
        // With no linked account, tapping this share toggle starts WebOAuthView for a result and
        // leaves the toggle unchecked.
        share.findViewById(R.id.twitterShare).performClick();
        assertEquals(WebOAuthView.class.getName(), startedForResult(share).intent.getComponent().getClassName());
        assertFalse(((ToggleButton) share.findViewById(R.id.twitterShare)).isChecked());
        ((CheckBox) share.findViewById(R.id.streamzooShare)).setChecked(true);
        ((EditText) share.findViewById(R.id.comments)).setText("look at this");
        share.findViewById(R.id.headerNext).performClick();
        waitFor(share::isFinishing);
        Map<String, String> shared = onServer(() -> server.shares.get(0));
        // The server records the share's target, message and item id.
        assertEquals("streamzoo", shared.get("with"));
        assertEquals("look at this", shared.get("msg"));
        assertEquals(photo.itemId, shared.get("itemId"));
        // Reopening with the same intent shows when the next share is allowed, formatted with
        // "59m", and disables the share checkbox until then.
        ShareItem again = show(shareIntent);
        TextView next = again.findViewById(R.id.nextShoutoutTime);
        assertEquals(View.VISIBLE, next.getVisibility());
        assertEquals(again.getString(R.string.next_shoutout_available_in, "59m"), next.getText().toString());
        assertFalse(again.findViewById(R.id.streamzooShare).isEnabled());
    }

    /** Answers the media scanner's scan call as the device's media provider does. */
    public static class MediaProvider extends ContentProvider {
        static final Uri SCANNED = Uri.parse("content://media/external/images/media/7");
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, SCANNED);
            return out;
        }
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void shareToAppsHandsPhotoAndShareLinkToOtherApps() throws Exception {
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        startAs(ann);
        StreamDetailGrid grid = grid();
        ItemDesc item = (ItemDesc) grid.adapter.getItem(0);
        gallery(grid);
        // Waits until the image loader has cached the photo's file, so ShareToApps has a local
        // file to hand on.
        waitFor(() -> ImageLoader.getInstance(RuntimeEnvironment.getApplication()).getCachedFile(item.getContentUrl()) != null);
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ShareToApps.class);
        i.putExtra("currItem", item);
        i.putExtra(pkg() + "purpose", "native");
        show(i);
        Intent out = nextStarted();
        assertEquals(Intent.ACTION_SEND, out.getAction());
        assertEquals(MediaProvider.SCANNED, out.getParcelableExtra(Intent.EXTRA_STREAM));
        String text = out.getStringExtra(Intent.EXTRA_TEXT);
        // The shared text is the caption, a blank line, and then a link ending in "/i/" plus the
        // item id.
        assertTrue(text, text.startsWith("hello #sun\n\n") && text.endsWith("/i/" + photo.itemId));
    }

    @Test
    public void followAndUnfollowStreamAndListItsFollowers() throws Exception {
        // bob follows the stream beforehand, so once ann follows it the followers list holds two
        // users.
        onServer(() -> bob.followedStreams.add("sun"));
        startAs(ann);
        StreamDetailGrid grid = grid();
        View follow = grid.findViewById(R.id.followStream);
        follow.performClick();
        waitFor(() -> onServer(() -> ann.followedStreams.contains("sun")));
        grid.findViewById(R.id.followersCount).performClick();
        StreamFollowers followers = show(nextStarted());
        waitFor(() -> followers.adapter.getCount() == 2 && followers.adapter.getItem(1) != null);
        String shown = shownText(row(followers, 0)) + shownText(row(followers, 1));
        assertTrue(shown, shown.contains("[ann]") && shown.contains("[bob]"));
        // Another tap on the same button unfollows.
        follow.performClick();
        waitFor(() -> onServer(() -> !ann.followedStreams.contains("sun")));
    }
}
