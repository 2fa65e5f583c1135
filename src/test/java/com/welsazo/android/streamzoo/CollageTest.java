/*
 * Drives the gallery picker and collage editor end to end under Robolectric, and checks the
 * collage renderer on its own. FakeMediaStore feeds photo rows to the picker. The picker's
 * selection reaches ApplyCollage by an Intent started for result, or through
 * ApplyCollage.setPendingImages before the activity opens. Helpers make single-colour JPEGs, build
 * multi-pointer MotionEvents and read pixels back, so each check compares colours and view bounds
 * rather than internal state. FakeMediaStore.rows is static and outlives a test, so a test that
 * uses it clears it first; server, open, startAs, waitFor and shownText are inherited from
 * AppTest.
 */
package com.welsazo.android.streamzoo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.welsazo.android.common.filters.CollageRenderer;
import com.welsazo.android.common.model.GalleryImage;
import com.welsazo.android.common.views.TouchImageView;
import com.welsazo.android.filters.ApplyCollage;
import com.welsazo.filters.Collage;
import com.welsazo.filters.CollageCatalog;
import com.welsazo.filters.RenderParams;
import com.welsazo.filters.SZShape;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import stubserver.StubServer;

/**
 * Native graphics give Bitmap real pixels, compression and decoding, which every getPixel
 * assertion here depends on.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CollageTest extends AppTest {

    /**
     * Used both as the component package and as a prefix of extra keys with no separator, e.g. P +
     * "minCount" gives "com.welsazo.android.streamzoominCount".
     */
    private static final String P = "com.welsazo.android.streamzoo";

    /** The device's photos as MediaStore gives them: _id, path, orientation, folder, date taken. */
    public static class FakeMediaStore extends ContentProvider {
        /**
         * Each Object[] must have exactly as many values as the caller's projection has columns,
         * in that order, or MatrixCursor.addRow throws.
         */
        static final List<Object[]> rows = new ArrayList<Object[]>();
        @Override public boolean onCreate() { return true; }
        /**
         * Selection, arguments and sort order are ignored and every row is returned, so any
         * grouping or ordering the picker shows comes from the picker itself.
         */
        @Override public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(columns);
            rows.forEach(c::addRow);
            return c;
        }
        /**
         * The provider is read-only: insert, delete and update change nothing.
         */
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /** A 400x300 JPEG of one colour in the app's cache; returns its path. */
    private static String photo(String name, int color) throws Exception {
        // Fixed at 400x300, so the centre pixel sampled later is (200, 150).
        Bitmap b = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        // try-with-resources closes the stream before the path is returned, so a reader never sees
        // a partly written file; quality 95 still shifts the exact colour, hence main().
        try (FileOutputStream out = new FileOutputStream(f)) { b.compress(Bitmap.CompressFormat.JPEG, 95, out); }
        return f.getAbsolutePath();
    }

    /** A gallery photo as ImageFolders reads it from MediaStore. */
    private static GalleryImage image(String id, int color) throws Exception {
        // Only the id and path are set, which is all the collage needs to load a photo.
        GalleryImage g = new GalleryImage();
        g.setContentId(id);
        g.setContentPath(photo(id + ".jpg", color));
        return g;
    }

    /** Runs the main looper with its clock moving until the condition holds. */
    private static void until(BooleanSupplier condition) {
        // Each poll moves the main looper's clock 50 ms and runs what is due, so delayed posts and
        // animations advance between checks.
        waitFor(() -> { ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS); return condition.getAsBoolean(); });
    }

    /** Red or blue where the pixel is clearly that colour (JPEG blurs the exact value). */
    private static int main(int c) {
        // Red is tested first; a decoded pixel of (250, 3, 2) gives RED, (4, 2, 251) gives BLUE,
        // and anything else comes back unchanged so a failing assertion shows the real value.
        return Color.red(c) > 180 && Color.blue(c) < 80 ? Color.RED : Color.blue(c) > 180 && Color.red(c) < 80 ? Color.BLUE : c;
    }

    private void signIn() {
        // Registers the user on the stub server, then starts a session as that user.
        startAs(server.addUser("ann", "ann@example.com", "secret1"));
    }

    /** The picker as its callers start it: an explicit Intent with the counts. */
    private GalleryImagePicker openPicker(int min, int max) {
        Intent i = new Intent().setClassName(P, GalleryImagePicker.class.getName());
        // Both counts are passed under P-prefixed keys, the same keys the bounds test puts bad
        // values in.
        return (GalleryImagePicker) open(i.putExtra(P + "minCount", min).putExtra(P + "maxCount", max));
    }

    /** The collage's container: child i shows shape i's image; the frame overlay is tagged "CollageBorder". */
    private static ViewGroup cells(Activity collage) {
        // Child 0 of collageViewRoot holds the cells and the frame overlay.
        return (ViewGroup) ((ViewGroup) collage.findViewById(R.id.collageViewRoot)).getChildAt(0);
    }

    private static TouchImageView cell(Activity collage, int i) {
        // Returns null for a child that is not a TouchImageView, so polling conditions can test
        // for null during a rebuild instead of failing on a cast.
        return cells(collage).getChildAt(i) instanceof TouchImageView ? (TouchImageView) cells(collage).getChildAt(i) : null;
    }

    private static int shown(Activity collage, int i) {
        // Throws if the cell's drawable is not a BitmapDrawable; the centre pixel avoids JPEG edge
        // blur and any cropping at the cell's border.
        Bitmap b = ((BitmapDrawable) cell(collage, i).getDrawable()).getBitmap();
        return main(b.getPixel(b.getWidth() / 2, b.getHeight() / 2));
    }

    private static Bitmap frame(Activity collage) {
        return ((BitmapDrawable) ((ImageView) cells(collage).findViewWithTag("CollageBorder")).getDrawable()).getBitmap();
    }

    private static float[] matrix(TouchImageView cell) {
        // Matrix values are row-major: [0] is the x scale, [2] the x translation and [5] the y
        // translation, which the pan and zoom checks compare.
        float[] v = new float[9];
        cell.getImageMatrix().getValues(v);
        return v;
    }

    /** Signs in, hands red then blue photos to the collage the way the picker does and waits for its cells. */
    private ApplyCollage openCollage() throws Exception {
        signIn();
        // Two photos, so layouts come from CollageCatalog.getCollages(2); red is p0 and blue is
        // p1, which fixes which colour each cell should show.
        ApplyCollage.setPendingImages(Arrays.asList(image("p0", Color.RED), image("p1", Color.BLUE)));
        ApplyCollage collage = (ApplyCollage) open(new Intent().setClassName(P, ApplyCollage.class.getName()));
        // Three children means both cells plus the frame overlay exist.
        until(() -> cells(collage).getChildCount() == 3 && cells(collage).findViewWithTag("CollageBorder") != null);
        return collage;
    }

    private static MotionEvent touch(int action, float[]... points) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[points.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[points.length];
        // Pointer ids equal their index, so the same finger keeps its id across DOWN, MOVE and UP.
        for (int i = 0; i < points.length; i++) {
            (props[i] = new MotionEvent.PointerProperties()).id = i;
            (coords[i] = new MotionEvent.PointerCoords()).x = points[i][0];
            coords[i].y = points[i][1];
        }
        // Times, meta and button state, device, edge flags, source and flags are all zero and
        // precision is 1; coordinates are in the receiving view's space.
        return MotionEvent.obtain(0, 0, action, points.length, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /** Two fingers down at a and b, moved to a2 and b2, then lifted. */
    private static void gesture(View v, float[] a, float[] b, float[] a2, float[] b2) {
        // ACTION_POINTER_INDEX_SHIFT is 8, so this is 256 and ACTION_POINTER_DOWN | second gives
        // 261: pointer index 1 went down.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        // The order DOWN, POINTER_DOWN, MOVE, POINTER_UP, UP is the order a real two-finger touch
        // reports; a detector expecting it would ignore events out of sequence.
        v.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, a));
        v.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | second, a, b));
        v.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, a2, b2));
        v.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | second, a2, b2));
        v.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, a2));
    }

    private static float[] at(View cell, float dx, float dy) {
        // getLeft and getTop are relative to the parent, so the point is in the cells container's
        // space, matching dispatch to cells(collage); a cell at (20, 30) with offset (40, 80)
        // gives (60, 110).
        return new float[] { cell.getLeft() + dx, cell.getTop() + dy };
    }

    private static void slide(Activity collage, int slider, int progress) {
        SeekBar bar = collage.findViewById(slider);
        // setProgress alone reports the change as not from the user and never ends a drag, so
        // onStopTrackingTouch is called here the way a finished drag would call it.
        bar.setProgress(progress);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
    }

    @Test
    public void pickerShowsFoldersAndTilesAndHandsTheSelectionToTheCollage() throws Exception {
        // The static rows may hold another test's data.
        FakeMediaStore.rows.clear();
        // Columns are id, path, orientation, folder and date taken: Downloads has one photo dated
        // 3, Camera two dated 2 and 1.
        FakeMediaStore.rows.add(new Object[] { "1", photo("a.jpg", Color.GREEN), 0, "Downloads", 3L });
        FakeMediaStore.rows.add(new Object[] { "2", photo("b.jpg", Color.RED), 0, "Camera", 2L });
        FakeMediaStore.rows.add(new Object[] { "3", photo("c.jpg", Color.BLUE), 0, "Camera", 1L });
        // "media" is the MediaStore authority, so the picker's MediaStore queries reach
        // FakeMediaStore.
        Robolectric.setupContentProvider(FakeMediaStore.class, "media");
        signIn();
        GalleryImagePicker picker = openPicker(2, 3);
        View done = picker.findViewById(R.id.headerNext);
        until(() -> picker.getListFragment().getListView().getChildCount() == 2);
        ListView folders = picker.getListFragment().getListView();
        assertEquals("[Camera (2)] [Downloads (1)] ", shownText(folders)); // Camera first, then by date
        folders.performItemClick(folders.getChildAt(0), 0, 0);
        until(() -> picker.getListFragment().getListView().getChildCount() > 0);
        ViewGroup tiles = picker.getListFragment().getListView().getChildAt(0).findViewById(R.id.tilesRowView);
        assertEquals(2, tiles.getChildCount());
        ViewGroup selected = picker.findViewById(R.id.selectedImagesGroupView);
        tiles.getChildAt(0).performClick();
        // With minCount 2, Done stays disabled until two photos are selected.
        assertEquals("1 false", selected.getChildCount() + " " + done.isEnabled());
        tiles.getChildAt(1).performClick();
        assertEquals("2 true", selected.getChildCount() + " " + done.isEnabled());
        // Deleting the first selection and reselecting that tile puts tile 1 before tile 0, and
        // the final colour checks depend on this order.
        selected.getChildAt(0).findViewById(R.id.deleteIcon).performClick();
        assertEquals("1 false", selected.getChildCount() + " " + done.isEnabled());
        tiles.getChildAt(0).performClick();
        assertEquals("2 true", selected.getChildCount() + " " + done.isEnabled());
        // Back from a folder returns to the two-folder list instead of finishing the picker.
        picker.onBackPressed();
        until(() -> picker.getListFragment().getListView().getCount() == 2);
        assertFalse(picker.isFinishing());
        done.performClick();
        IntentForResult started = shadowOf(picker).getNextStartedActivityForResult();
        // Request code 31 and the fixedFormCollage type are how the picker starts the collage.
        assertEquals("31 fixedFormCollage", started.requestCode + " " + started.intent.getStringExtra(P + "collageType"));
        Activity collage = open(started.intent);
        until(() -> cells(collage).getChildCount() == 3);
        assertEquals(Color.BLUE, shown(collage, 0)); // the images in the order picked
        assertEquals(Color.RED, shown(collage, 1));
    }

    @Test
    public void pickerKeepsTheSelectionBetweenMinAndMaxCount() throws Exception {
        Intent bad = new Intent().setClassName(P, GalleryImagePicker.class.getName());
        // Builder extras mutate the shared Intent: this call has min 0 and max 2.
        assertTrue(Robolectric.buildActivity(GalleryImagePicker.class, bad.putExtra(P + "minCount", 0).putExtra(P + "maxCount", 2)).create().get().isFinishing());
        // The same Intent now carries min 3 with max still 2, so min greater than max must also
        // finish the picker at create.
        assertTrue(Robolectric.buildActivity(GalleryImagePicker.class, bad.putExtra(P + "minCount", 3)).create().get().isFinishing());
        GalleryImagePicker picker = openPicker(1, 2);
        View done = picker.findViewById(R.id.headerNext);
        assertFalse(done.isEnabled());
        // Done stays enabled through a third selection, though max is 2.
        for (int i = 0; i < 3; i++) {
            picker.onImageSelected(image("m" + i, Color.RED));
            assertTrue(done.isEnabled());
        }
        assertEquals(2, ((ViewGroup) picker.findViewById(R.id.selectedImagesGroupView)).getChildCount());
        // The third image is refused: two stay selected and the dialog names the limit as the
        // string "2".
        assertEquals(picker.getString(R.string.exceeded_max_image_count, "2"),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Refusing the extra image must not start the collage.
        assertEquals(null, shadowOf(picker).getNextStartedActivityForResult());
        GalleryImagePicker single = openPicker(1, 1);
        // With max 1, one selection starts the collage at once without pressing Done.
        single.onImageSelected(image("s", Color.RED));
        IntentForResult collage = shadowOf(single).getNextStartedActivityForResult();
        assertEquals(ApplyCollage.class.getName(), collage.intent.getComponent().getClassName());
        shadowOf(single).receiveResult(collage.intent, Activity.RESULT_CANCELED, null); // backed out of the collage
        single.onImageSelected(image("t", Color.BLUE));
        // After the collage is cancelled, a new selection leaves one image selected, not two.
        assertEquals(1, ((ViewGroup) single.findViewById(R.id.selectedImagesGroupView)).getChildCount());
    }

    @Test
    public void collageShowsEachImageInItsCellOfThePickedLayout() throws Exception {
        ApplyCollage collage = openCollage();
        ViewGroup layouts = collage.findViewById(R.id.filterCandidatesView);
        // One candidate view for each two-image layout in the catalog.
        assertEquals(CollageCatalog.getCollages(2).size(), layouts.getChildCount());
        assertEquals(Color.RED, shown(collage, 0));
        assertEquals(Color.BLUE, shown(collage, 1));
        // Layout 0 puts the cells side by side at the same top.
        assertTrue(cell(collage, 1).getLeft() > cell(collage, 0).getRight());
        assertEquals(cell(collage, 0).getTop(), cell(collage, 1).getTop());
        layouts.getChildAt(1).performClick();
        // The rebuild replaces the children, so the wait also needs the new cell laid out with a
        // top above zero.
        until(() -> cells(collage).getChildCount() == 3 && cell(collage, 1) != null && cell(collage, 1).getTop() > 0);
        // Layout 1 stacks the cells, and each image stays in its own cell.
        assertTrue(cell(collage, 1).getTop() > cell(collage, 0).getBottom());
        assertEquals(cell(collage, 0).getLeft(), cell(collage, 1).getLeft());
        assertEquals(Color.RED, shown(collage, 0));
        assertEquals(Color.BLUE, shown(collage, 1));
    }

    @Test
    public void pinchZoomsAndDragPansTheImageInItsCell() throws Exception {
        ApplyCollage collage = openCollage();
        TouchImageView first = cell(collage, 0);
        float[] before = matrix(first);
        // The fingers start about 44.7 px apart and end about 134.2 px apart, a ratio of 3, so the
        // x scale should grow by well over 1.5.
        gesture(cells(collage), at(first, 40, 80), at(first, 60, 120), at(first, 20, 40), at(first, 80, 160));
        float[] zoomed = matrix(first);
        assertTrue(zoomed[0] > before[0] * 1.5f);
        ViewGroup c = cells(collage);
        c.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, at(first, 40, 80)));
        // A one-finger drag of (20, 10) must move the translation by that amount and leave the
        // scale alone.
        c.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, at(first, 60, 90)));
        c.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, at(first, 60, 90)));
        float[] panned = matrix(first);
        assertEquals(zoomed[0], panned[0], 0.001f);
        assertEquals(zoomed[2] + 20, panned[2], 0.5f);
        assertEquals(zoomed[5] + 10, panned[5], 0.5f);
        // The other cell keeps its starting scale, so the zoom touched only the cell under the
        // fingers.
        assertEquals(before[0], matrix(cell(collage, 1))[0], 0.001f);
    }

    @Test
    public void twoFingerTapOnTwoCellsSwapsTheirImages() throws Exception {
        ApplyCollage collage = openCollage();
        float[] a = at(cell(collage, 0), 30, 60), b = at(cell(collage, 1), 30, 60);
        // Two fingers down on different cells and lifted without moving is the swap gesture.
        gesture(cells(collage), a, b, a, b);
        until(() -> shown(collage, 0) == Color.BLUE);
        assertEquals(Color.RED, shown(collage, 1));
    }

    @Test
    public void colourAndTextureTilesFillTheFrame() throws Exception {
        ApplyCollage collage = openCollage();
        View tiles = collage.findViewById(R.id.colorTilesFragmentContainer);
        // Each pick opens the tile panel anew, since after a pick the panel is expected to hide.
        for (int[] pick : new int[][] { { R.id.colorTile1, Color.BLACK }, { R.id.colorTile4, 0xFFFF9800 } }) { // a colour (Black), a texture (Checker)
            collage.findViewById(R.id.borderTilesIcon).performClick();
            ShadowLooper.idleMainLooper();
            assertEquals(View.VISIBLE, tiles.getVisibility());
            View frameBefore = cells(collage).findViewWithTag("CollageBorder");
            tiles.findViewById(pick[0]).performClick();
            // The overlay is a new view after a pick, so waiting for a different instance waits
            // for the new frame.
            until(() -> cells(collage).findViewWithTag("CollageBorder") != frameBefore);
            Bitmap frame = frame(collage);
            // Sampling 1 px in from each edge (width-2 is one pixel inside the last column) checks
            // all four corners are filled.
            int right = frame.getWidth() - 2, bottom = frame.getHeight() - 2;
            for (int[] at : new int[][] { { 1, 1 }, { right, 1 }, { 1, bottom }, { right, bottom } }) {
                assertEquals(pick[1], frame.getPixel(at[0], at[1]));
            }
            until(() -> tiles.getVisibility() == View.GONE);
        }
    }

    @Test
    public void borderSlidersMoveTheCellsAndRoundTheirCorners() throws Exception {
        ApplyCollage collage = openCollage();
        collage.findViewById(R.id.launchAdvancedOptionsBtn).performClick();
        assertEquals(View.VISIBLE, collage.findViewById(R.id.advancedOptionsView).getVisibility());
        int width = cells(collage).getWidth();
        // The default outer border keeps the first cell away from the left edge.
        assertTrue(cell(collage, 0).getLeft() > 0);
        slide(collage, R.id.outerBorderSlider, 0);
        until(() -> cells(collage).getChildCount() == 3 && cell(collage, 0) != null && cell(collage, 0).getLeft() == 0
            && cells(collage).findViewWithTag("CollageBorder") != null);
        // Outer border 0 puts the cells at both edges while the inner gap still separates them.
        assertEquals(width, cell(collage, 1).getRight());
        assertTrue(cell(collage, 1).getLeft() > cell(collage, 0).getRight());
        slide(collage, R.id.innerBorderSlider, 0);
        // Inner border 0 makes the cells touch.
        until(() -> cell(collage, 1) != null && cell(collage, 1).getLeft() == cell(collage, 0).getRight());
        // toProgress maps the renderer's value 100 to the slider's progress scale.
        slide(collage, R.id.roundCornerSlider, RenderParams.toProgress(100));
        until(() -> cells(collage).getChildCount() == 3 && cells(collage).findViewWithTag("CollageBorder") != null);
        Bitmap frame = frame(collage);
        // Rounding fills the corner at (1, 1) with an opaque frame, while a point inside the first
        // cell stays a transparent hole.
        assertNotEquals(0, Color.alpha(frame.getPixel(1, 1)));
        assertEquals(0, Color.alpha(frame.getPixel(frame.getWidth() / 4, frame.getHeight() / 2)));
    }

    @Test
    public void nextSavesOneJpegThatAddItemUploadsAsAPhoto() throws Exception {
        ApplyCollage collage = openCollage();
        collage.findViewById(R.id.headerNext).performClick();
        IntentForResult started = shadowOf(collage).getNextStartedActivityForResult();
        Intent add = started.intent;
        assertEquals(AddItem.class.getName() + " 31", add.getComponent().getClassName() + " " + started.requestCode);
        // The saved collage goes to AddItem as a photo item with a JPEG MIME type and rotation 0.
        assertEquals("PH image/jpeg 0", add.getStringExtra(P + "itemType") + " " + add.getStringExtra(P + "mimeType") + " " + add.getIntExtra(P + "rotation", -1));
        Bitmap saved = BitmapFactory.decodeFile(add.getStringExtra(P + "filePath"));
        assertEquals("1024x1024", saved.getWidth() + "x" + saved.getHeight());
        // At 1024x1024, (256, 512) and (768, 512) are the centres of the left and right halves,
        // where red and blue should be.
        assertEquals(Color.RED, main(saved.getPixel(256, 512)));
        assertEquals(Color.BLUE, main(saved.getPixel(768, 512)));
        Activity describe = open(add);
        ((TextView) describe.findViewById(R.id.description)).setText("my collage");
        describe.findViewById(R.id.headerNext).performClick();
        Intent[] upload = new Intent[1];
        // Started services are polled and discarded until the one carrying "apiCallback", the
        // upload request, appears.
        waitFor(() -> (upload[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null && upload[0].hasExtra("apiCallback"));
        // Robolectric does not run started services, so FileUploadService is built and given the
        // command directly.
        Robolectric.buildService(FileUploadService.class, upload[0]).create().startCommand(0, 1);
        // The size is read under the server's monitor, ordering it with any code that updates
        // items under that same lock.
        waitFor(() -> { synchronized (server) { return server.items.size() == 1; } });
        StubServer.Item item = server.items.values().iterator().next();
        assertEquals("PH my collage", item.itemType + " " + item.description);
        assertNotNull(BitmapFactory.decodeByteArray(item.content, 0, item.content.length));
        // RESULT_OK from AddItem makes the collage finish.
        shadowOf(collage).receiveResult(add, Activity.RESULT_OK, null); // the upload went out: the collage closes
        assertTrue(collage.isFinishing());
    }

    @Test
    public void rendererCutsEachCellInsideTheBordersAtASmallSize() {
        Collage sideBySide = CollageCatalog.getCollages(2).get(0);
        // 100x50 keeps the frame small enough to check every pixel around both cells.
        RenderParams params = new RenderParams(100, 50);
        params.setOuterBorder(10);
        params.setInnerBorder(2);
        Bitmap frame = CollageRenderer.render(RuntimeEnvironment.getApplication(), sideBySide, params, Color.BLACK, true);
        // outer border 10% of 50 = 5 px; a 2% gap around the middle of the 90 px inside: cells 5..49 and 51..95, rows 5..45
        int[][] cells = { { 5, 49 }, { 51, 95 } };
        for (int i = 0; i < cells.length; i++) {
            int[] c = cells[i];
            SZShape s = sideBySide.getShapes().get(i);
            // Bounds are half-open, right and bottom exclusive: the left cell runs 5 to 49 and the
            // right 51 to 95, leaving column 49 and 50 as a 2 px gap.
            assertEquals(c[0] + ".." + c[1] + " 5..45", s.getLeft(params) + ".." + s.getRight(params) + " " + s.getTop(params) + ".." + s.getBottom(params));
            for (int y = 0; y < 50; y++) {
                // The scan starts one column left of each cell, so x=4 checks the outer border and
                // x=c[1] the first pixel past the cell.
                for (int x = c[0] - 1; x <= c[1]; x++) {
                    boolean hole = x >= c[0] && x < c[1] && y >= 5 && y < 45;
                    // Holes are transparent (0) and the rest is frame colour; e.g. (49, 20) must
                    // be black and (5, 5) must be 0.
                    assertEquals(x + "," + y, hole ? 0 : Color.BLACK, frame.getPixel(x, y));
                }
            }
        }
        params.setRoundCorner(100);
        Bitmap rounded = CollageRenderer.render(RuntimeEnvironment.getApplication(), sideBySide, params, Color.BLACK, true);
        // With full rounding, the cell corners (5, 5) and (94, 44) are now frame, while (27, 25),
        // the first cell's centre, stays a hole.
        assertEquals(Color.BLACK, rounded.getPixel(5, 5));
        assertEquals(Color.BLACK, rounded.getPixel(94, 44));
        assertEquals(0, rounded.getPixel(27, 25));
    }
}
