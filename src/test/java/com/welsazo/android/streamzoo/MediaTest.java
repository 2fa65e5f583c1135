/*
 * Robolectric tests that drive the app's media flow end to end against the stub server: the camera
 * chooser and its four sources, cropping, filtering, describing and uploading, media shared from
 * other apps, video capture and playback, and the persisted upload queue with its resumable PUTs.
 * Helpers build a four-colour JPEG and read the colours back, click views by their text, log in
 * through the login screen and hand its result to the caller, and pick up the upload service
 * intent so a test can run the service by hand. Screens that need an account call signedIn first.
 * Every upload has to be taken off the started-service list with queuedUpload before the service
 * is built. The static StreamHistory queue is shared state that restartQueue rebuilds from
 * storage.
 */
package com.welsazo.android.streamzoo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;
import android.widget.VideoView;

import com.sun.net.httpserver.HttpServer;
import com.welsazo.android.filters.ApplyCrop;
import com.welsazo.android.filters.ApplyFilters;
import com.welsazo.android.common.util.PropertiesConfig;
import com.welsazo.android.filters.FilterEffects;
import com.welsazo.filters.Border;
import com.welsazo.filters.Converter;
import com.welsazo.filters.ConverterRegistry;
import com.welsazo.filters.EditState;
import com.welsazo.filters.Effect;
import com.welsazo.filters.Filter;
import com.welsazo.filters.TiltShift;
import com.welsazo.filters.Tool;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import stubserver.StubServer;

/**
 * Native graphics mode makes Bitmap and Canvas do real pixel work, which the colour checks, sameAs
 * comparisons and decoded JPEGs below depend on.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaTest extends AppTest {

    /**
     * Extra keys are this prefix with the name appended and no separator, so P + "filePath" is
     * "com.welsazo.android.streamzoofilePath".
     */
    private static final String P = "com.welsazo.android.streamzoo";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Kept across calls within one test, so a test that creates ann itself (to set
     * twitterUsername) is still the user signedIn logs in.
     */
    private StubServer.User ann;

    /** Starts the app signed in as ann (a stored token), with the filter lists loaded. */
    private Activity signedIn() {
        // Reuses ann if the test already added her, so the server never holds two users with that
        // name.
        ann = ann != null ? ann : server.addUser("ann", "ann@example.com", "secret1");
        AppState.setActivity(Robolectric.buildActivity(Activity.class).get());
        PreferencesCache.initCache();
        // The preferences are seeded before startApp, so the app starts already holding an access
        // token that the server minted for ann.
        PreferencesCache.setPreference("extSite", "SZ");
        PreferencesCache.setPreference("szAccessToken", server.newToken(ann));
        Activity home = startApp();
        assertTrue(AppState.isLoggedIn());
        // Being logged in is not enough: tests go on only once the registry returns lists for both
        // Tool and Effect, and the filter screens and the converter loop read those lists.
        waitFor(() -> ConverterRegistry.getConverters(Tool.class) != null && ConverterRegistry.getConverters(Effect.class) != null);
        return home;
    }

    /** A small JPEG in four colours: red top-left, green top-right, blue bottom-left, yellow bottom-right. */
    private File photo(String name, int w, int h) throws IOException {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        Paint p = new Paint();
        for (int i = 0; i < 4; i++) {
            p.setColor(new int[] { Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW }[i]);
            // Square i takes column i % 2 and row i / 2; for w=40 and h=30, i=3 (yellow) spans
            // (20,15) to (40,30). Multiplying before dividing keeps odd sizes whole, e.g. 1 * 41 /
            // 2 = 20.
            c.drawRect(i % 2 * w / 2, i / 2 * h / 2, (i % 2 + 1) * w / 2, (i / 2 + 1) * h / 2, p);
        }
        File f = new File(app.getFilesDir(), name);
        try (FileOutputStream os = new FileOutputStream(f)) {
            // JPEG is lossy, so the colours come back only near their pure values, which is why
            // quadrant reads each channel against a threshold.
            b.compress(Bitmap.CompressFormat.JPEG, 95, os);
        }
        return f;
    }

    /** The extras the camera chooser hands on for a library photo. */
    private Intent photoIntent(Class<?> screen, File f) {
        // Latitude 48.85 is checked again later in the AddItem extras and in the uploaded item.
        return new Intent(app, screen).putExtra(P + "filePath", f.getAbsolutePath()).putExtra(P + "mediaOrigin", 2)
            .putExtra(P + "itemType", "PH").putExtra(P + "mimeType", "image/jpeg")
            .putExtra(P + "latitude", 48.85).putExtra(P + "longitude", 2.35);
    }

    /** The nearest of the four colours at (x, y) as 0..3, or -1. */
    private static int quadrant(Bitmap b, int x, int y) {
        // Each channel becomes 1 above 128 and 0 otherwise, which absorbs the JPEG noise and the
        // blur at colour edges.
        int p = b.getPixel(x, y), r = Color.red(p) > 128 ? 1 : 0, g = Color.green(p) > 128 ? 1 : 0, bl = Color.blue(p) > 128 ? 1 : 0;
        // Checked in order: yellow (1,1,0) fails the first three tests and gives 3. White (1,1,1)
        // also gives 3, because the blue test needs red to be 0. Cyan (0,1,1) gives 2 because
        // green is not checked there, and black gives -1.
        return r == 1 && g == 0 && bl == 0 ? 0 : r == 0 && g == 1 && bl == 0 ? 1 : bl == 1 && r == 0 ? 2 : r == 1 && g == 1 ? 3 : -1;
    }

    /** The colours near the corners of the square (x, y, size): top-left, top-right, bottom-left, bottom-right. */
    private static String corners(Bitmap b, int x, int y, int size) {
        // The samples sit two pixels inside each edge (size - 3 is two in from the last index,
        // size - 1), away from the blur at the border. An unedited photo reads "0123".
        int e = size - 3;
        return "" + quadrant(b, x + 2, y + 2) + quadrant(b, x + e, y + 2) + quadrant(b, x + 2, y + e) + quadrant(b, x + e, y + e);
    }

    private static Bitmap shown(ImageView v) {
        // Returns null while the view has no drawable yet; any drawable it does have is cast as a
        // BitmapDrawable.
        return v.getDrawable() == null ? null : ((BitmapDrawable) v.getDrawable()).getBitmap();
    }

    /** Clicks the view that shows the text (or its nearest clickable parent): a strip's button, a dialog's. */
    private static void clickText(View root, String text) {
        View v = find(root, text);
        while (v != null && !v.hasOnClickListeners()) v = (View) v.getParent();
        if (v == null) throw new AssertionError("no " + text + " in " + shownText(root));
        v.performClick();
    }

    private static View find(View v, String text) {
        // Only an exact match of the whole text counts, and the search is depth-first in child
        // order, so the first match found wins.
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** Logs in on the login screen the caller started and hands its result back to the caller. */
    private static void logInAsAnn(Activity caller, Intent login) {
        // Guards that the caller really started the login screen before that screen is driven.
        assertEquals(SZLogin.class.getName(), login.getComponent().getClassName());
        Activity szLogin = open(login);
        ((EditText) szLogin.findViewById(R.id.editProfileUserName)).setText("ann");
        ((EditText) szLogin.findViewById(R.id.editProfilePassword)).setText("secret1");
        szLogin.findViewById(R.id.headerNext).performClick();
        waitFor(szLogin::isFinishing);
        // Robolectric does not return results between activities by itself, so the login's result
        // code and data are passed to the caller's onActivityResult here.
        shadowOf(caller).receiveResult(login, shadowOf(szLogin).getResultCode(), shadowOf(szLogin).getResultIntent());
    }

    /** Clicks the header camera, then the chooser's n-th source; returns the screen or picker that starts. */
    private static Intent chooseSource(Activity screen, int n) {
        screen.findViewById(R.id.camera).performClick();
        // The chooser is the latest alert dialog. Its items, in the order the first test uses
        // them: 0 take photo, 1 record video, 2 library photo, 3 library video.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(n);
        return nextStarted();
    }

    /** The upload the app queued: the started service carrying the callback (the login's resume start has none). */
    private Intent queuedUpload() {
        Intent[] svc = new Intent[1];
        // Started services come off the list one at a time. Any without an "apiCallback" extra,
        // such as the start after login, is dropped and polling goes on. The one-element array
        // lets the lambda hand the intent out.
        waitFor(() -> (svc[0] = shadowOf(app).getNextStartedService()) != null && svc[0].hasExtra("apiCallback"));
        return svc[0];
    }

    /** A new process: the in-memory queue is gone and is read again from the pendingUploads table. */
    private static void restartQueue() throws Exception {
        // Both static fields are cleared before getInstance, so the queue cannot be served from
        // memory and has to be read again.
        for (String name : new String[] { "instance", "streams" }) {
            Field f = StreamHistory.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, null);
        }
        StreamHistory.getInstance();
    }

    /** The n-th item on the server, once it stands there. */
    private StubServer.Item waitForItem(int n) {
        // Items are added on the server's threads, so the count and the read are both taken under
        // the server's lock.
        waitFor(() -> { synchronized (server) { return server.items.size() >= n; } });
        synchronized (server) {
            // n counts from 1, in the order values() yields the items.
            return new ArrayList<>(server.items.values()).get(n - 1);
        }
    }

    @Test
    public void cameraButtonLogsInFirstThenEachSourceHandsOnAndABigVideoIsRefused() throws Exception {
        server.addUser("ann", "ann@example.com", "secret1");
        Activity home = startApp();
        // With no one signed in, the camera button starts the login screen rather than the
        // chooser.
        home.findViewById(R.id.camera).performClick();
        Intent login = nextStarted();
        // The action code carries the camera button's id, and after login the chooser opens
        // without a second click.
        assertEquals(R.id.camera, login.getIntExtra(P + "actionCode", 0));
        logInAsAnn(home, login);

        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(chooser.isShowing());
        // Four sources, with library video last.
        assertEquals(4, shadowOf(chooser).getItems().length);
        assertEquals(home.getString(R.string.use_library_video), shadowOf(chooser).getItems()[3].toString());

        // Taking a photo hands off to the system camera, which is given an output location to
        // write to.
        shadowOf(chooser).clickOnItem(0);
        Intent take = nextStarted();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, take.getAction());
        assertTrue(take.hasExtra(MediaStore.EXTRA_OUTPUT));

        Intent record = chooseSource(home, 1);
        assertEquals(VideoCapture.class.getName(), record.getComponent().getClassName());
        // A file is written at the path VideoCapture was told to record to, so it exists when
        // RESULT_OK comes back.
        File video = new File(record.getStringExtra(P + "filepath"));
        video.getParentFile().mkdirs();
        Files.write(video.toPath(), new byte[2048]);
        shadowOf(home).receiveResult(record, Activity.RESULT_OK, new Intent());
        Intent describe = nextStarted();
        assertEquals(AddItem.class.getName(), describe.getComponent().getClassName());
        // "MV" is the item type AddItem receives for a recorded video; photos go to crop with
        // "PH".
        assertEquals("MV", describe.getStringExtra(P + "itemType"));
        assertEquals(video.getAbsolutePath(), describe.getStringExtra(P + "filePath"));

        Intent pickPhoto = chooseSource(home, 2);
        assertEquals("image/*", pickPhoto.getType());
        File jpeg = photo("picked.jpg", 40, 30);
        shadowOf(home).receiveResult(pickPhoto, Activity.RESULT_OK, new Intent().setDataAndType(Uri.fromFile(jpeg), "image/jpeg"));
        Intent crop = nextStarted();
        assertEquals(ApplyCrop.class.getName(), crop.getComponent().getClassName());
        assertEquals(jpeg.getAbsolutePath(), crop.getStringExtra(P + "filePath"));
        assertEquals("PH", crop.getStringExtra(P + "itemType"));
        // Origin 2 marks a library photo, the same value photoIntent sends.
        assertEquals(2, crop.getIntExtra(P + "mediaOrigin", 0));

        Intent pickVideo = chooseSource(home, 3);
        assertEquals(Intent.ACTION_GET_CONTENT, pickVideo.getAction());
        assertEquals("video/*", pickVideo.getType());
        File big = new File(app.getFilesDir(), "big.mp4");
        try (RandomAccessFile raf = new RandomAccessFile(big, "rw")) {
            raf.setLength(10 * 1024 * 1024 + 1); // videoMaxFileSize is 10 MB
        }
        // One byte past the limit is enough to get the refusal dialog.
        shadowOf(home).receiveResult(pickVideo, Activity.RESULT_OK, new Intent().setDataAndType(Uri.fromFile(big), "video/mp4"));
        AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(refused.isShowing());
        assertEquals(home.getString(R.string.error_video_from_gallery_too_big, 10), shadowOf(refused).getMessage().toString());
        // The refused video opens no screen.
        assertEquals(null, shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void cropRotatesFlipsAndCropsThenNextWritesTheFileAndOpensFilters() throws Exception {
        signedIn();
        File in = photo("in.jpg", 200, 100);
        Activity crop = open(photoIntent(ApplyCrop.class, in));
        ImageView image = crop.findViewById(R.id.imageToEdit);
        waitFor(() -> shown(image) != null);
        // Runs the pending main-thread work after the first image appears, so the rotate and flip
        // clicks act on a laid-out screen.
        ShadowLooper.idleMainLooper();

        crop.findViewById(R.id.rotateCW).performClick();
        crop.findViewById(R.id.flip).performClick();
        Bitmap seen = shown(image);
        // After rotation the preview is portrait, so the middle square starts at (height - width)
        // / 2 and is as wide as the bitmap; each sampled corner falls in a different colour
        // quadrant.
        String preview = corners(seen, 0, (seen.getHeight() - seen.getWidth()) / 2, seen.getWidth());
        // Choosing the 1:1 box makes the output the middle square that the preview corners were
        // read from.
        clickText(crop.findViewById(R.id.filterCandidatesView), "1:1");
        crop.findViewById(R.id.headerNext).performClick();

        Intent next = nextStarted();
        assertEquals(ApplyFilters.class.getName(), next.getComponent().getClassName());
        File out = new File(next.getStringExtra(P + "filePath"));
        // The crop writes a new file, and the next screen is told it may delete that file when it
        // exits.
        assertNotEquals(in, out);
        assertTrue(next.getBooleanExtra(P + "deleteInputFileOnExit", false));
        // No rotation extra is passed on: the turn and the mirror are already in the written
        // pixels.
        assertFalse(next.hasExtra(P + "rotation"));
        Bitmap b = BitmapFactory.decodeFile(out.getPath());
        assertEquals(b.getWidth(), b.getHeight(), 1); // a square, give or take the rounding of the box's fractions
        // mirrored in the photo's own frame, then turned right, as the preview showed; the square keeps the middle
        assertEquals("3120", preview);
        // The output is already the square, so its corners are sampled from (0,0) using the
        // smaller side.
        assertEquals(preview, corners(b, 0, 0, Math.min(b.getWidth(), b.getHeight())));
    }

    @Test
    public void eachFilterTabChangesThePictureAndNextOpensAddItemWithTheChoices() throws Exception {
        signedIn();
        Activity filters = open(photoIntent(ApplyFilters.class, photo("f.jpg", 120, 90)));
        ImageView image = filters.findViewById(R.id.imageToEdit);
        LinearLayout strip = filters.findViewById(R.id.filterCandidatesView);
        View root = filters.findViewById(R.id.filtersRoot);
        // The image and the first tab's candidate strip load asynchronously.
        waitFor(() -> shown(image) != null && strip.getChildCount() > 0);

        int[] tabs = { R.id.filters, R.id.borders, R.id.tiltShift, R.id.colors };
        String[] picks = { "B&W", "White", "Ellipse", "Saturation" };
        for (int i = 0; i < tabs.length; i++) {
            ((RadioButton) filters.findViewById(tabs[i])).setChecked(true);
            // A tab switch refills the strip, and the test goes on only once the root is enabled
            // again.
            waitFor(() -> strip.getChildCount() > 0 && root.isEnabled());
            // This bitmap object is compared below by identity and by pixels, so the wait ends
            // only on a new, different picture.
            Bitmap before = shown(image);
            clickText(strip, picks[i]);
            if (tabs[i] == R.id.colors) {
                SeekBar slider = filters.findViewById(R.id.slider);
                waitFor(root::isEnabled);
                slider.setProgress(slider.getMax());
                // setProgress does not call onStopTrackingTouch, and the colours tab applies the
                // value from that callback, so the callback is called directly.
                shadowOf(slider).getOnSeekBarChangeListener().onStopTrackingTouch(slider);
            }
            waitFor(() -> root.isEnabled() && shown(image) != before && !shown(image).sameAs(before));
        }
        filters.findViewById(R.id.headerNext).performClick();

        Intent next = nextStarted();
        assertEquals(AddItem.class.getName(), next.getComponent().getClassName());
        // The extras carry internal names, not labels: the "B&W" candidate is sent as
        // "BlackAndWhite".
        assertEquals("BlackAndWhite", next.getStringExtra(P + "filter"));
        assertEquals("White", next.getStringExtra(P + "border"));
        assertEquals("Ellipse", next.getStringExtra(P + "tiltShift"));
        assertTrue(next.getStringExtra(P + "hsbc").length() > 0);
        assertEquals(48.85, next.getDoubleExtra(P + "latitude", 0), 0);
        Bitmap saved = BitmapFactory.decodeFile(next.getStringExtra(P + "filePath"));
        int corner = saved.getPixel(0, 0);
        // The white border chosen on the borders tab makes the saved top-left pixel near white.
        assertTrue(Color.red(corner) > 230 && Color.green(corner) > 230 && Color.blue(corner) > 230);
    }

    @Test
    public void everyConfiguredFilterBorderTiltShiftAndEffectChangesASmallPicture() {
        Activity a = signedIn();
        Bitmap src = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        for (int i = 0; i < 40 * 30; i++) {
            // Pixel (x,y) gets red 40 + 4x, green 60 + 5y and blue 120, so no two columns or rows
            // match and no channel saturates. At (20,15) that is (120,135,120).
            src.setPixel(i % 40, i / 40, Color.rgb(40 + i % 40 * 4, 60 + i / 40 * 5, 120));
        }
        List<String> unchanged = new ArrayList<>();
        for (Class<? extends Converter> kind : List.of(Filter.class, Border.class, TiltShift.class, Effect.class)) {
            for (Converter c : ConverterRegistry.getConverters(kind)) {
                // "None" leaves the picture as it is, so it is skipped.
                if ("None".equals(c.getInternalName())) continue;
                EditState state = new EditState();
                if (c instanceof Filter) state.setFilter((Filter) c);
                if (c instanceof Border) state.setBorder((Border) c);
                // The tilt-shift shape is set for this 40x30 picture before it is applied.
                if (c instanceof TiltShift) ((TiltShift) c).setTiltShiftShapeParams(20, 15, 10, 8, 0);
                if (c instanceof TiltShift) state.setTiltShift((TiltShift) c);
                // Effects are applied at their slider maximum.
                if (c instanceof Effect) c.setSliderValue(c.getSliderMaxValue());
                if (c instanceof Effect) state.setEffect((Effect) c);
                Bitmap out = FilterEffects.applyEffects(a, src, state);
                // Names are collected rather than asserted one by one, so a single failure lists
                // every converter that left the picture unchanged.
                if (out.sameAs(src)) unchanged.add(kind.getSimpleName() + " " + c.getName());
                int p = out.getPixel(20, 15); // B&W leaves grey; a white border whitens the corner
                // Grey means the three channels agree: the summed differences must stay under 5.
                if ("BlackAndWhite".equals(c.getInternalName())) assertTrue(Math.abs(Color.red(p) - Color.green(p)) + Math.abs(Color.green(p) - Color.blue(p)) < 5);
                // OR-ing in full alpha compares only the colour channels with white.
                if (c instanceof Border && "White".equals(c.getInternalName())) assertEquals(Color.WHITE, out.getPixel(0, 0) | 0xFF000000);
            }
        }
        // An empty list means every configured converter changed the picture.
        assertEquals(List.of(), unchanged);
    }

    @Test
    public void describeAndUploadPutsTheItemOnTheServerThroughTheUploadService() throws Exception {
        ann = server.addUser("ann", "ann@example.com", "secret1");
        // A Twitter username set before signing in makes the Twitter share toggle turn on, while
        // Tumblr stays unlinked.
        ann.twitterUsername = "ann_tw";
        signedIn();
        synchronized (server) {
            // An earlier item by ann carries #sunset, and the hint strip below offers it.
            server.addItem(ann, "Old #sunset", "PH", "image/jpeg", new byte[] { 1 });
        }
        Intent describe = photoIntent(AddItem.class, photo("up.jpg", 80, 60)).putExtra(P + "filter", "Lomo")
            .putExtra(P + "border", "White").putExtra(P + "tiltShift", "Ellipse").putExtra(P + "hsbc", "10,0,-5,3");
        Activity add = open(describe);
        LinearLayout hints = add.findViewById(R.id.candidatesView1);
        waitFor(() -> hints.getChildCount() > 0);
        EditText text = add.findViewById(R.id.description);
        text.setText("Evening");
        text.setSelection(text.length());
        // With the cursor at the end, the first hint is added after a space and followed by one,
        // so the text becomes "Evening #sunset ".
        hints.getChildAt(0).findViewById(R.id.btn).performClick();
        assertEquals("Evening #sunset ", text.getText().toString());
        add.findViewById(R.id.useLocation).performClick();
        ToggleButton twitter = add.findViewById(R.id.twitterShare), tumblr = add.findViewById(R.id.tumblrShare);
        twitter.performClick();
        tumblr.performClick(); // not linked: the link screen starts, the toggle stays off
        assertTrue(twitter.isChecked() && !tumblr.isChecked());
        add.findViewById(R.id.headerNext).performClick();

        // The upload is queued (count 1) and the screen closes before the service runs.
        Intent upload = queuedUpload();
        assertEquals(1, StreamHistory.getCount());
        waitFor(add::isFinishing);
        // Robolectric does not run started services, so the service is built from the queued
        // intent and started here.
        Robolectric.buildService(FileUploadService.class, upload).create().startCommand(0, 1);

        // Item 2, because the old #sunset item is item 1.
        StubServer.Item it = waitForItem(2);
        waitFor(() -> StreamHistory.getCount() == 0);
        synchronized (server) {
            assertEquals(ann.userId, it.ownerId);
            assertEquals("Evening #sunset", it.description.trim());
            assertEquals(48.85, it.latitude, 1e-9);
            assertEquals(Map.of("visibility", "P", "shareWith", "twitter", "filter", "Lomo", "border", "White", "tiltShift", "Ellipse",
                "hsbc", "10,0,-5,3"), it.meta);
            // The stored bytes begin with 0xFF, the first byte of a JPEG start marker.
            assertEquals((byte) 0xFF, it.content[0]);
            // The content goes up as a PUT to the upload path.
            assertTrue(server.requests.stream().anyMatch(r -> r.startsWith("PUT /upload/put/")));
        }
        // A successful upload counts toward the rate-us prompt.
        waitFor(() -> PreferencesCache.getLongPreference("rateusNumUploads") == 1);
        assertEquals(app.getString(R.string.upload_service_started), shadowOf(app.getSystemService(NotificationManager.class))
            .getAllNotifications().get(0).extras.getCharSequence("android.text").toString());
    }

    @Test
    public void addItemRefusesAnEmptyFileAndShowsTheServersRefusalOfALongDescription() throws Exception {
        signedIn();
        File empty = new File(app.getFilesDir(), "empty.jpg");
        // A zero-byte photo file.
        Files.write(empty.toPath(), new byte[0]);
        Activity none = open(photoIntent(AddItem.class, empty));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // The screen finishes only after the dialog's button is clicked and the main looper has
        // run.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(none.isFinishing());

        Activity add = open(photoIntent(AddItem.class, photo("long.jpg", 40, 30)));
        ((EditText) add.findViewById(R.id.description)).setText("x".repeat(141));
        add.findViewById(R.id.headerNext).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != dialog && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // The message comes from the server's refusal of the long text, shown in a new dialog.
        assertEquals("The description is too long.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Nothing is queued or stored after the refusal.
        assertEquals(0, StreamHistory.getCount());
        synchronized (server) {
            assertTrue(server.items.size() == 0 && server.uploads.isEmpty());
        }
    }

    @Test
    public void photoSharedFromAnotherAppOpensCropAfterLoginAndAcquireMediaCropsAPickedPhoto() throws Exception {
        server.addUser("ann", "ann@example.com", "secret1");
        startApp();
        File shared = photo("shared.jpg", 40, 30);
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/jpeg").setClass(app, ReceiveMedia.class)
            .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(shared));
        // Started while logged out, the share screen first opens the login screen.
        ActivityController<ReceiveMedia> cancelled = Robolectric.buildActivity(ReceiveMedia.class, send).setup();
        assertEquals(SZLogin.class.getName(), nextStarted().getComponent().getClassName());
        // Resuming without a login result acts as a cancelled login: the share screen finishes and
        // starts nothing else.
        cancelled.pause().resume();
        assertTrue(cancelled.get().isFinishing());
        assertNull(shadowOf(app).getNextStartedActivity());
        ActivityController<ReceiveMedia> receive = Robolectric.buildActivity(ReceiveMedia.class, send).setup();
        logInAsAnn(receive.get(), nextStarted());
        // After the login result has arrived, resuming hands the shared photo on to crop.
        receive.pause().resume();
        Intent crop = nextStarted();
        assertEquals(ApplyCrop.class.getName(), crop.getComponent().getClassName());
        assertEquals(shared.getAbsolutePath(), crop.getStringExtra(P + "filePath"));
        assertEquals("PH", crop.getStringExtra(P + "itemType"));
        Intent text = new Intent(Intent.ACTION_SEND).setType("text/plain").setClass(app, ReceiveMedia.class).putExtra(Intent.EXTRA_TEXT, "look");
        // A text share is not media: the screen finishes at once and starts nothing.
        assertTrue(Robolectric.buildActivity(ReceiveMedia.class, text).setup().get().isFinishing());
        assertNull(shadowOf(app).getNextStartedActivity());

        File target = new File(app.getFilesDir(), "cover.jpg");
        // as CreateEditGroupInfo asks for a group's cover
        Activity acquire = open(new Intent(app, AcquireMedia.class).putExtra("mediaFilePath", target.getAbsolutePath()).putExtra("cropName", "Crop_3x1"));
        // AcquireMedia shows its own dialog with two choices, and its text is read from the decor
        // view.
        View chooser = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals("[" + acquire.getString(R.string.add_photo) + "] [" + acquire.getString(R.string.use_library_photo) + "] ", shownText(chooser));
        clickText(chooser, acquire.getString(R.string.use_library_photo));
        Intent pick = nextStarted();
        assertEquals("image/*", pick.getType());
        shadowOf(acquire).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(shared)));
        Intent cropCover = nextStarted();
        assertEquals(UserProfilePhotoCrop.class.getName(), cropCover.getComponent().getClassName());
        // The picked photo is copied byte for byte to the requested path before the cover crop
        // opens on it.
        assertArrayEquals(Files.readAllBytes(shared.toPath()), Files.readAllBytes(target.toPath()));
        assertEquals(target.getAbsolutePath(), cropCover.getStringExtra(P + "output-path"));
        Activity cropper = open(cropCover);
        waitFor(() -> cropper.findViewById(R.id.loadingProgress).getVisibility() == View.INVISIBLE);
        cropper.findViewById(R.id.headerNext).performClick();
        waitFor(cropper::isFinishing);
        Bitmap cover = BitmapFactory.decodeFile(target.getAbsolutePath());
        // "Crop_3x1" asks for a 3:1 box; the 0.2 allows for rounding.
        assertEquals(3.0, cover.getWidth() / (double) cover.getHeight(), 0.2);
    }

    @Test
    public void videoCaptureRecordsToTheGivenFileAndThePlayerPlaysTheItemsUrl() throws Exception {
        signedIn();
        File out = new File(app.getFilesDir(), "clip.3gp");
        VideoCapture capture = Robolectric.buildActivity(VideoCapture.class,
            new Intent(app, VideoCapture.class).putExtra(P + "filepath", out.getAbsolutePath())).setup().get();
        Thread[] warner = new Thread[1]; // started in portrait: the warning's own thread ends once the warning is closed
        // The warning thread is found by a stack frame from one of VideoCapture's inner classes,
        // since it has no handle of its own. The loop also waits until its dialog is showing.
        waitFor(() -> (warner[0] = Thread.getAllStackTraces().keySet().stream().filter(t -> Arrays.stream(t.getStackTrace())
            .anyMatch(f -> f.getClassName().startsWith(VideoCapture.class.getName() + "$"))).findFirst().orElse(null)) != null
            && ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();
        warner[0].join(5000);
        assertFalse(warner[0].isAlive());
        SurfaceView surface = capture.findViewById(R.id.recorder_surface);
        // Robolectric creates no real surface, so the recorder's surfaceCreated callbacks are
        // fired by hand through the fake holder.
        shadowOf(surface).getFakeSurfaceHolder().getCallbacks().forEach(cb -> cb.surfaceCreated(surface.getHolder()));
        View button = capture.findViewById(R.id.recorder_button);
        // The first click starts recording and shows the time label. The second click stops it and
        // returns RESULT_OK.
        button.performClick();
        assertEquals(View.VISIBLE, capture.findViewById(R.id.timeLabel).getVisibility());
        button.performClick();
        assertTrue(capture.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(capture).getResultCode());

        String url = "http://127.0.0.1:" + server.getPort() + "/media/item/1";
        VideoPlayer player = Robolectric.buildActivity(VideoPlayer.class, new Intent(app, VideoPlayer.class).putExtra("videoURL", url)).setup().get();
        VideoView view = player.findViewById(R.id.videoSurface);
        // The shadow VideoView keeps the URI it was given and its playing state.
        assertEquals(url, shadowOf(view).getVideoURIString());
        assertTrue(view.isPlaying());
        assertFalse(player.isFinishing());
    }

    @Test
    public void pendingUploadSurvivesARestartAndIsRetriedUntilTheServerIsBack() throws Exception {
        signedIn();
        for (String text : new String[] { "First #later", "Second" }) {
            // Each call queues one upload. queuedUpload takes its service intent off the list, and
            // the service is not run, so both stay pending.
            ServerApi.uploadItem(text, "P", photo("later.jpg", 40, 30).getAbsolutePath(), "image/jpeg", "PH", 1.5, 2.5, null, "Lomo", null, null, null, null);
            queuedUpload();
        }
        // Saved before the restart, so the new server can map the same token to the new ann.
        String token = AppState.getAccessToken();
        // After the queue is read again from storage, both uploads are still there.
        restartQueue();
        assertEquals(2, StreamHistory.getCount());
        ActivityController<FileUploadStatus> status = Robolectric.buildActivity(FileUploadStatus.class).setup();
        TextView pending = status.get().findViewById(R.id.numPending);
        waitFor(() -> "2".equals(pending.getText().toString()));

        // Lets earlier requests get their answers before the server goes down.
        awaitAnswers();
        server.stop();
        // A socket bound to the old port on loopback accepts the service's first connection and
        // closes it without an answer.
        try (ServerSocket down = new ServerSocket(server.getPort(), 50, InetAddress.getLoopbackAddress())) {
            Robolectric.buildService(FileUploadService.class, new Intent(app, FileUploadService.class)).create().startCommand(0, 1);
            down.setSoTimeout(15000);
            down.accept().close(); // the service's first try finds no server
        }
        // The uploads are retried until this new server receives them.
        server = StubServer.start();
        StubServer.User back = server.addUser("ann", "ann@example.com", "secret1");
        synchronized (server) {
            // The app still sends the old token, so it is mapped to the new user's id.
            server.tokens.put(token, back.userId);
        }
        StubServer.Item second = waitForItem(2), first = waitForItem(1);
        synchronized (server) {
            assertEquals("First #later", first.description); // in the order they were queued
            assertEquals("Second", second.description);
            assertEquals("Lomo", first.meta.get("filter"));
        }
        waitFor(() -> "0".equals(pending.getText().toString()));
        // Pausing the status screen stops it watching the queue before the queue is rebuilt below.
        status.pause(); // its watch of the queue ends
        restartQueue();
        // The rebuilt queue is empty, so the sent uploads were removed from storage as well.
        assertEquals(0, StreamHistory.getCount());
    }

    /** Queues a photo whose init answer points at the given upload host, and runs the upload service; done is true once it reports success. */
    private FileUploadService uploadVia(String host, File f, boolean[] done) {
        // The callback runs only when the upload reports success.
        ServerApi.uploadItem("Via host", "P", f.getAbsolutePath(), "image/jpeg", "PH", 0.0, 0.0, null, null, null, null, null,
            new ApiCallback() { public void onResponse(JSONObject json, boolean cached, boolean saved) { done[0] = true; } });
        Intent upload = queuedUpload();
        // Pointed at the given host after queueing and before the service runs, so the init
        // request goes to that host and not to the stub server.
        StreamHistory.getLastStream().setAddUrl(host + "/init");
        // The service is returned so a caller can check whether it stopped itself.
        return Robolectric.buildService(FileUploadService.class, upload).create().startCommand(0, 1).get();
    }

    @Test
    public void aRetriedPutResumesFromTheHostsFileSizeAndShortPutsGiveUpAfterThreeRetries() throws Exception {
        signedIn();
        // Short retry intervals keep the waits for retries brief.
        PropertiesConfig.setRemoteConfig(new JSONObject().put("uploadRetryIntervalMin", "50").put("uploadRetryIntervalMax", "100"));
        File f = photo("resume.jpg", 64, 48);
        byte[] bytes = Files.readAllBytes(f.toPath());
        // Bytes the host kept. It is also the lock for ranges and keepsNothing, which the host's
        // thread and the test share.
        ByteArrayOutputStream held = new ByteArrayOutputStream();
        List<String> ranges = new ArrayList<>();
        boolean[] keepsNothing = new boolean[1];
        HttpServer host = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String base = "http://127.0.0.1:" + host.getAddress().getPort();
        host.createContext("/", ex -> {
            byte[] body = ex.getRequestBody().readAllBytes(), answer;
            synchronized (held) {
                if ("PUT".equals(ex.getRequestMethod())) {
                    // String.valueOf turns a missing header into "null", which marks the first
                    // PUT.
                    ranges.add(String.valueOf(ex.getRequestHeaders().getFirst("Content-Range")));
                    // the first PUT breaks off half way (or every one does, when the host keeps nothing)
                    held.write(body, 0, keepsNothing[0] ? 0 : held.size() == 0 ? body.length / 2 : body.length);
                }
                // /init answers 100 with the PUT URL. A PUT that leaves the host short answers
                // 204. Every other answer is 100, and each reports the kept size as fileSize.
                answer = (ex.getRequestURI().getPath().equals("/init") ? "{\"statusCode\":100,\"uploadUrl\":\"" + base + "/put\"}"
                    : "{\"statusCode\":" + ("PUT".equals(ex.getRequestMethod()) && held.size() < bytes.length ? 204 : 100)
                    + ",\"fileSize\":" + held.size() + "}").getBytes();
            }
            ex.sendResponseHeaders(200, answer.length);
            ex.getResponseBody().write(answer);
            ex.close();
        });
        host.start();
        try {
            boolean[] done = new boolean[1];
            // For an N-byte file the first PUT is kept only to N/2 and answered 204 with fileSize
            // N/2. The retry sends bytes N/2..N-1, the host then holds all N and answers 100.
            uploadVia(base, f, done);
            waitFor(() -> done[0] && StreamHistory.getCount() == 0);
            synchronized (held) {
                int half = bytes.length / 2;
                // e.g. N = 1001: half = 500, so the retry's range is "bytes 500-1000/1001".
                assertEquals(List.of("null", "bytes " + half + "-" + (bytes.length - 1) + "/" + bytes.length), ranges);
                assertArrayEquals(bytes, held.toByteArray());
                // From here every PUT is kept to nothing, so each one answers 204 with fileSize 0.
                keepsNothing[0] = true;
                held.reset();
                ranges.clear();
            }
            boolean[] refused = new boolean[1];
            FileUploadService service = uploadVia(base, f, refused);
            waitFor(() -> shadowOf(service).isStoppedBySelf()); // done with the upload
            assertEquals(0, StreamHistory.getCount());
            synchronized (held) {
                assertEquals(4, ranges.size()); // the first PUT and three retries, then the upload is dropped
            }
            // The dropped upload never reports success.
            assertFalse(refused[0]);
        } finally {
            host.stop(0);
            // Stopping the host and clearing the remote config run even on failure.
            PropertiesConfig.setRemoteConfig(new JSONObject());
        }
    }
}
