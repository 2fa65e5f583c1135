/*
 * Runs the photo-editing screen. It decodes the image named in the launch extras on a worker
 * thread and lets the user pick converters from four tabbed strips: filters, borders, tilt-shift
 * shapes and color effects. Every pick is stored in one EditState. Each pick goes through
 * ShapeController, which disables the filter controls, renders the whole EditState onto the source
 * bitmap off the UI thread, then shows the result and re-enables the controls on the UI thread.
 * Tilt-shift picks also place a draggable CropView over the image, and its transform is written
 * back into the chosen TiltShift. The Next button saves the rendered bitmap as a JPEG and sends
 * it, with the chosen converters' names, to AddItem, whose result is passed back to the caller.
 */
package com.welsazo.android.filters;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.welsazo.android.api.AppConfig;
import com.welsazo.android.api.Logger;
import com.welsazo.android.crop.CropCallback;
import com.welsazo.android.crop.CropHandler;
import com.welsazo.android.crop.CropTransform;
import com.welsazo.android.crop.CropView;
import com.welsazo.android.common.util.BitmapUtils;
import com.welsazo.android.common.util.FileUtils;
import com.welsazo.android.common.util.ImageUtil;
import com.welsazo.android.streamzoo.AddItem;
import com.welsazo.android.streamzoo.R;
import com.welsazo.android.streamzoo.VLSBaseActivity;
import com.welsazo.filters.Border;
import com.welsazo.filters.Converter;
import com.welsazo.filters.ConverterRegistry;
import com.welsazo.filters.Effect;
import com.welsazo.filters.EditState;
import com.welsazo.filters.Filter;
import com.welsazo.filters.TiltShift;

import ext.touch.multitouch.controller.TouchController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * State lives in the fields declared here and in those declared after ShapeController; several of
 * them, such as sourceBitmap and processedBitmap, are read or written by the worker threads
 * started in onResume and startUpdateThread as well as by the UI thread.
 */
public class ApplyFilters extends VLSBaseActivity {
    /**
     * Read from the launch extras and used only by onBackPressed: 1 calls pickVideo, 2 calls
     * startGalleryPick, and anything else finishes. That includes 0, which Bundle.getInt returns
     * when the extra is absent.
     */
    private int mediaOrigin;
    /**
     * Path of the input image: the decode source in loadSourceImage, the EXIF source when saving,
     * and the file deleted after saving when deleteInputFileOnExit is set.
     */
    private String filePath;
    /**
     * Rotation passed to the decoder with the input image, 0 when the extra is missing; the saved
     * copy is forwarded with rotation 0, since it is written from the bitmap decoded with this
     * value.
     */
    private int rotation;
    /**
     * When true, the input file is deleted right after a processed copy has been written and its
     * EXIF copied; the forwarded extras then carry false for the new file.
     */
    private boolean deleteInputFileOnExit = false;
    /**
     * Working image decoded by loadSourceImage; every render starts from it, and it is shown
     * unchanged when filterState is empty.
     */
    Bitmap sourceBitmap = null;

    /**
     * Thumbnail made from sourceBitmap; ThumbnailCache renders the per-filter preview icons from
     * it.
     */
    private Bitmap previewBitmap = null;
    private Bitmap fullBitmap = null;

    /**
     * Asset manager used by loadAssetBitmap to read icon images under the filters folder.
     */
    private AssetManager assets;

    /**
     * Heap memory class in megabytes from ActivityManager; it is static, so it is fetched once per
     * process and shared by all instances, and -1 means it has not been queried yet.
     */
    private static int cachedMemoryClass = -1;

    /**
     * Horizontal scroll offsets of the candidate strip, one per tab. Each is saved when its tab is
     * left and restored after the tab's buttons are rebuilt, so each tab reopens where the user
     * left it.
     */
    int filtersScrollX = 0;
    int bordersScrollX = 0;
    int tiltShiftScrollX = 0;
    int colorsScrollX = 0;

    /**
     * Radio button id of the tab currently shown, or 0 before onCreate sets it. The tab listener
     * compares it with the newly checked id to know which scroll offset to save.
     */
    int selectedTab = 0;

    /**
     * Source of rendered thumbnails for Filter and Border buttons; it is created or refreshed by
     * loadSourceImage, so it stays null until the first load in onResume has run.
     */
    ThumbnailCache filterRenderer;
    /**
     * Holds the current choice for each category (filter, border, tilt-shift, effect). Buttons
     * read it to decide which entry looks selected, and every render applies all of it at once.
     */
    EditState filterState;

    /**
     * Inflates one filterbutton layout per converter each time a strip is rebuilt.
     */
    LayoutInflater inflater;

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The layout is set before super.onCreate, so its views already exist when the base
        // class's onCreate runs.
        setContentView(R.layout.applyfilters);

        super.onCreate(savedInstanceState);

        // Releases any bitmaps this instance still references before new ones are loaded.
        recycleBitmaps();

        // Both objects must exist before any listener or worker thread below runs, since every
        // button click goes through shapeController and reads or writes filterState.
        shapeController = new ShapeController();
        filterState = new EditState();

        // filtersRoot's enabled flag serves as the render lock used by ShapeController;
        // drawingFrame hosts the tilt-shift CropView and its touch listener.
        this.filtersRoot = (LinearLayout)findViewById(R.id.filtersRoot);
        this.drawingFrame = (FrameLayout)findViewById(R.id.drawingFrame);
        assets = getResources().getAssets();
        inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        final ApplyFilters activity = this;
        // ensureExtras, given the saved state, supplies the bundle. Each key is the package name
        // followed by a field name, e.g. getPackageName() + "filePath".
        final Bundle extras = ensureExtras(savedInstanceState);
        // Without extras the four fields keep their defaults, so filePath stays null.
        if (extras != null) {
            mediaOrigin = extras.getInt(getPackageName() + "mediaOrigin");
            filePath = extras.getString(getPackageName() + "filePath");
            rotation = extras.getInt(getPackageName() + "rotation", 0);
            deleteInputFileOnExit = extras.getBoolean(getPackageName() + "deleteInputFileOnExit");
        }

        imageView = (AFImageView)findViewById(R.id.imageToEdit);

        // Hidden until onResume starts loading; it is shown again while a render runs and hidden
        // when the result is displayed.
        progressBar = (ProgressBar)findViewById(R.id.loadingProgress);
        progressBar.setVisibility(View.INVISIBLE);

        Effect.reset();

        // Each tab is a radio button whose id is the tab key stored in selectedTab and tested by
        // the switch statements below.
        RadioGroup filterTypeGroup = (RadioGroup)findViewById(R.id.filterTypes);
        // If the layout has no filterTypes group, no tab listener is attached and only the tab
        // built in onResume is ever shown.
        if (filterTypeGroup != null) {
            filterTypeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @SuppressWarnings("unchecked")
                @Override
                public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                    // Re-checking the current tab does nothing; otherwise the old tab's strip
                    // offset is saved before the strip is replaced.
                    if (selectedTab != checkedId) {
                        switch (selectedTab) {
                        case R.id.filters:
                            filtersScrollX = filterScrollView.getScrollX();
                            break;
                        case R.id.borders:
                            bordersScrollX = filterScrollView.getScrollX();
                            break;
                        case R.id.tiltShift:
                            tiltShiftScrollX = filterScrollView.getScrollX();
                            break;
                        case R.id.colors:
                            colorsScrollX = filterScrollView.getScrollX();
                            break;
                        }

                        // store current tab
                        selectedTab = checkedId;

                        // Each case rebuilds the candidate strip for the new tab from the
                        // converters registered for one class. The four cases follow the same
                        // steps and differ only in that class: Filter, Border, TiltShift or
                        // Effect.
                        switch (selectedTab) {
                        case R.id.filters: {
                            // Detaching the CropView first keeps tilt-shift handles from staying
                            // over the image on a tab that does not edit them.
                            removeShapeView();

                            // filters
                            final Class<?> viewClass = Filter.class;
                            // The unchecked cast lets a plain Class<?> select the registry list;
                            // the click handlers below resolve names against the same viewClass.
                            List<? extends Converter> converters = ConverterRegistry.getConverters((Class<? extends Converter>)viewClass);
                            LinearLayout filterCandidatesView = (LinearLayout)findViewById(R.id.filterCandidatesView);
                            // Old buttons are dropped, so the strip holds exactly one button per
                            // converter of this tab.
                            filterCandidatesView.removeAllViews();

                            // Cleared so the loop can set it to the button that matches
                            // filterState; if no converter matches, no button starts selected.
                            selectedView = null;

                            // Only the tilt-shift tab shows the overlay and lets drawingFrame take
                            // touches. Filter is not TiltShift, so here the old overlay reference
                            // is hidden and the frame disabled.
                            if (shapeView != null) {
                                if (Filter.class.equals(TiltShift.class)) {
                                    drawingFrame.setEnabled(true);
                                    shapeView.setVisibility(View.VISIBLE);
                                } else {
                                    drawingFrame.setEnabled(false);
                                    shapeView.setVisibility(View.INVISIBLE);
                                }
                            }

                            final List<ImageView> colorsIndexGhosts = new ArrayList<ImageView>();

                            // Builds one button per converter in registry order. The label text is
                            // later the lookup key for getConverter, so a click is resolved by
                            // name, not by which button it was.
                            for (Converter filter : converters) {
                                // Inflated without a parent and then added, so each button takes
                                // the strip's default LinearLayout parameters.
                                LinearLayout filterLayout = (LinearLayout)inflater.inflate(R.layout.filterbutton, null);
                                filterCandidatesView.addView(filterLayout);

                                TextView filterLabel = (TextView)filterLayout.findViewById(R.id.filterLabel);
                                filterLabel.setText(filter.getName());

                                final ImageView fithumbnail = (ImageView)filterLayout.findViewById(R.id.filterImage);

                                // The icon source is chosen by the tab's class: TiltShift and
                                // Effect tabs use static asset icons (active or plain), while
                                // other classes, as here, get a thumbnail rendered by
                                // filterRenderer.
                                if (Filter.class.equals(TiltShift.class)) {
                                    fithumbnail.setBackgroundDrawable(null);

                                    if (((filterState.getTiltShift() != null) && filter.getName().equals(filterState.getTiltShift().getName())) ||
                                        (filterState.getTiltShift() == null) && filter.getName().equals("None")) {
                                        Bitmap b = loadAssetBitmap(filter.getActiveIconImageFile());
                                        fithumbnail.setImageBitmap(b);
                                    } else {
                                        Bitmap b = loadAssetBitmap(filter.getIconImageFile());
                                        fithumbnail.setImageBitmap(b);
                                    }
                                } else if (Filter.class.equals(Effect.class)) {
                                    fithumbnail.setBackgroundDrawable(null);

                                    if (((filterState.getEffect() != null) && filter.getName().equals(filterState.getEffect().getName())) ||
                                        (filterState.getEffect() == null) && filter.getName().equals("None")) {
                                        Bitmap b = loadAssetBitmap(filter.getActiveIconImageFile());
                                        fithumbnail.setImageBitmap(b);
                                    } else {
                                        Bitmap b = loadAssetBitmap(filter.getIconImageFile());
                                        fithumbnail.setImageBitmap(b);
                                    }
                                } else {
                                    // Thumbnails are keyed by the converter's runtime class name
                                    // and its display name. This path relies on filterRenderer
                                    // having been created by loadSourceImage.
                                    Bitmap b = filterRenderer.getThumbnail(filter.getClass().getName(), filter.getName());
                                    fithumbnail.setImageBitmap(b);
                                    colorsIndexGhosts.add(fithumbnail);
                                }

                                // A button starts selected when its converter matches the choice
                                // stored for its own category. The names must match, or, if that
                                // category is unset, the converter's name must be "None". For
                                // example, with no border chosen yet, the Border called "None" is
                                // highlighted. Each clause tests instanceof first, so only the
                                // matching category is compared.
                                if (((filter instanceof Filter) && (((filterState.getFilter() != null) && filter.getName().equals(filterState.getFilter().getName())) ||
                                        (filterState.getFilter() == null) && filter.getName().equals("None"))) ||
                                    ((filter instanceof Border) && (((filterState.getBorder() != null) && filter.getName().equals(filterState.getBorder().getName())) ||
                                        (filterState.getBorder() == null) && filter.getName().equals("None"))) ||
                                    ((filter instanceof TiltShift) && (((filterState.getTiltShift() != null) && filter.getName().equals(filterState.getTiltShift().getName())) ||
                                        (filterState.getTiltShift() == null) && filter.getName().equals("None"))) ||
                                    ((filter instanceof Effect) && (((filterState.getEffect() != null) && filter.getName().equals(filterState.getEffect().getName())) ||
                                        (filterState.getEffect() == null) && filter.getName().equals("None")))) {
                                    // selected
                                    selectedView = filterLayout;
                                    // Marks the button selected; later clicks clear this mark on
                                    // whichever button selectedView holds.
                                    selectedView.setSelected(true);

                                    // The slider follows the highlighted converter, so it matches
                                    // the selection as soon as the tab opens.
                                    updateSliderBar(filter);

                                    // On the tilt-shift tab this rebuilds the overlay for the
                                    // stored shape; the class test is false on this tab, so
                                    // nothing is done here.
                                    if (Filter.class.equals(TiltShift.class)) {
                                        applyTiltShift(filterState.getTiltShift());
                                    }
                                }

                                // Each click resolves its converter from the label, takes the
                                // render lock, moves the highlight, stores the choice in
                                // filterState and starts a render.
                                filterLayout.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        // Runs before the lookup and the busy check, so the
                                        // overlay is detached even when the click is then ignored.
                                        removeShapeView();

                                        // On the tilt-shift tab a click forgets the remembered
                                        // overlay placement, so applyTiltShift starts the new
                                        // shape from its defaults; the test is false here.
                                        if (Filter.class.equals(TiltShift.class)) {
                                            shapeController.clearShapeMatrix();
                                        }

                                        TextView filterLabelView = (TextView)view.findViewById(R.id.filterLabel);
                                        String filterName = (String)filterLabelView.getText();
                                        final Converter converter = ConverterRegistry.getConverter((Class<? extends Converter>)viewClass, filterName);

                                        // An unknown name, or a render already running
                                        // (tryStartUpdate returns false while filtersRoot is
                                        // disabled), ends the click here. Otherwise the controls
                                        // are now disabled, and startUpdateThread below must run
                                        // to re-enable them.
                                        if (converter == null || !shapeController.tryStartUpdate()) {
                                            return;
                                        }

                                        // Unhighlights the previously selected button before the
                                        // clicked one takes over.
                                        if (selectedView != null) {
                                            selectedView.setBackgroundDrawable(null);
                                            selectedView.setSelected(false);

                                            // Only TiltShift and Effect buttons switch between
                                            // active and plain icons, so only their old button
                                            // needs its icon reverted. The plain icon comes from
                                            // the converter still stored in filterState, which is
                                            // the old choice.
                                            if (converter instanceof TiltShift) {
                                                ImageView fi = (ImageView)selectedView.findViewById(R.id.filterImage);
                                                if (filterState.getTiltShift() != null) {
                                                    Bitmap b = loadAssetBitmap(filterState.getTiltShift().getIconImageFile());
                                                    fi.setImageBitmap(b);
                                                } else {
                                                    // With no tilt-shift stored, the previously active
                                                    // button is the "None" entry, so its plain icon
                                                    // comes from the registry's "None" tilt-shift.
                                                    Bitmap b = loadAssetBitmap(ConverterRegistry.getTiltShiftByInternalName("None").getIconImageFile());
                                                    fi.setImageBitmap(b);
                                                }
                                            } else if (converter instanceof Effect) {
                                                ImageView fi = (ImageView)selectedView.findViewById(R.id.filterImage);
                                                if (filterState.getEffect() != null) {
                                                    Bitmap b = loadAssetBitmap(filterState.getEffect().getIconImageFile());
                                                    fi.setImageBitmap(b);
                                                } else {
                                                    // Likewise, with no effect stored, the old active
                                                    // button is the "None" effect, whose plain icon is
                                                    // taken from the registry.
                                                    Bitmap b = loadAssetBitmap(ConverterRegistry.getEffectByInternalName("None").getIconImageFile());
                                                    fi.setImageBitmap(b);
                                                }
                                            }
                                        }

                                        // The clicked button becomes the selection even if it
                                        // already was, so clicking the current choice simply
                                        // re-renders it.
                                        selectedView = (LinearLayout)view;
                                        selectedView.setSelected(true);

                                        // Shows, reconfigures or hides the slider for the newly
                                        // chosen converter before the render starts.
                                        updateSliderBar(converter);

                                        // Filter and Border are stored directly. TiltShift is
                                        // stored inside applyTiltShift, which also builds its
                                        // overlay. Effect is stored after its button switches to
                                        // the active icon.
                                        if (converter instanceof Filter) {
                                            filterState.setFilter((Filter)converter);
                                        } else if (converter instanceof Border) {
                                            filterState.setBorder((Border)converter);
                                        } else if (converter instanceof TiltShift) {
                                            ImageView fi = (ImageView)selectedView.findViewById(R.id.filterImage);

                                            // The clicked tilt-shift button gets its active icon
                                            // before the overlay is built.
                                            Bitmap b = loadAssetBitmap(converter.getActiveIconImageFile());
                                            fi.setImageBitmap(b);

                                            applyTiltShift((TiltShift)converter);
                                        } else if (converter instanceof Effect) {
                                            //must be changed, in case effect is already selected
                                            ImageView fi = (ImageView)selectedView.findViewById(R.id.filterImage);

                                            Bitmap b = loadAssetBitmap(converter.getActiveIconImageFile());
                                            fi.setImageBitmap(b);

                                            filterState.setEffect((Effect)converter);
                                        }

                                        // Renders filterState on a worker thread. When done, it
                                        // shows the result and re-enables filtersRoot, which
                                        // releases the lock taken by tryStartUpdate.
                                        shapeController.startUpdateThread();
                                    }
                                });
                            }

                            // selectedTab already holds the new tab id, so this restores the
                            // offset saved for that tab; e.g. returning to borders scrolls back to
                            // bordersScrollX.
                            if (selectedTab == R.id.tiltShift) {
                                filterScrollView.scrollTo(tiltShiftScrollX, 0);
                            } else if (selectedTab == R.id.colors) {
                                filterScrollView.scrollTo(colorsScrollX, 0);
                            } else if (selectedTab == R.id.filters) {
                                filterScrollView.scrollTo(filtersScrollX, 0);
                            } else if (selectedTab == R.id.borders) {
                                filterScrollView.scrollTo(bordersScrollX, 0);
                            }
                        }

                        break;
                        // The borders case takes the filters case's steps with Border as the
                        // class: the overlay is hidden, buttons show rendered thumbnails, and the
                        // highlight follows filterState's border.
                        case R.id.borders: {
                            removeShapeView();

                            // borders
                            final Class<?> viewClass = Border.class;
                            List<? extends Converter> converters = ConverterRegistry.getConverters((Class<? extends Converter>)viewClass);
                            LinearLayout filterCandidatesView = (LinearLayout)findViewById(R.id.filterCandidatesView);
                            filterCandidatesView.removeAllViews();

                            selectedView = null;

                            if (shapeView != null) {
                                // Border is not TiltShift, so the overlay is hidden and
                                // drawingFrame ignores touches on this tab.
                                if (Border.class.equals(TiltShift.class)) {
                                    drawingFrame.setEnabled(true);
                                    shapeView.setVisibility(View.VISIBLE);
                                } else {
                                    drawingFrame.setEnabled(false);
                                    shapeView.setVisibility(View.INVISIBLE);
                                }
                            }

                            final List<ImageView> colorsIndexGhosts = new ArrayList<ImageView>();

                            for (Converter filter : converters) {
                                LinearLayout filterLayout = (LinearLayout)inflater.inflate(R.layout.filterbutton, null);
                                filterCandidatesView.addView(filterLayout);

                                TextView filterLabel = (TextView)filterLayout.findViewById(R.id.filterLabel);
                                filterLabel.setText(filter.getName());

                                final ImageView fithumbnail = (ImageView)filterLayout.findViewById(R.id.filterImage);

                                if (Border.class.equals(TiltShift.class)) {
                                    fithumbnail.setBackgroundDrawable(null);

                                    if (((filterState.getTiltShift() != null) && filter.getName().equals(filterState.getTiltShift().getName())) ||
                                        (filterState.getTiltShift() == null) && filter.getName().equals("None")) {
                                        Bitmap b = loadAssetBitmap(filter.getActiveIconImageFile());
                                        fithumbnail.setImageBitmap(b);
                                    } else {
                                        Bitmap b = loadAssetBitmap(filter.getIconImageFile());
                                        fithumbnail.setImageBitmap(b);
                                    }
                                } else if (Border.class.equals(Effect.class)) {
                                    fithumbnail.setBackgroundDrawable(null);

                                    if (((filterState.getEffect() != null) && filter.getName().equals(filterState.getEffect().getName())) ||
                                        (filterState.getEffect() == null) && filter.getName().equals("None")) {
                                        Bitmap b = loadAssetBitmap(filter.getActiveIconImageFile());
                                        fithumbnail.setImageBitmap(b);
                                    } else {
                                        Bitmap b = loadAssetBitmap(filter.getIconImageFile());
                                        fithumbnail.setImageBitmap(b);
                                    }
                                } else {
                                    // Border buttons show rendered thumbnails too, so
                                    // filterRenderer must already have been created.
                                    Bitmap b = filterRenderer.getThumbnail(filter.getClass().getName(), filter.getName());
                                    fithumbnail.setImageBitmap(b);
                                    colorsIndexGhosts.add(fithumbnail);
                                }

                                if (((filter instanceof Filter) && (((filterState.getFilter() != null) && filter.getName().equals(filterState.getFilter().getName())) ||
                                        (filterState.getFilter() == null) && filter.getName().equals("None"))) ||
                                    ((filter instanceof Border) && (((filterState.getBorder() != null) && filter.getName().equals(filterState.getBorder().getName())) ||
                                        (filterState.getBorder() == null) && filter.getName().equals("None"))) ||
                                    ((filter instanceof TiltShift) && (((filterState.getTiltShift() != null) && filter.getName().equals(filterState.getTiltShift().getName())) ||
                                        (filterState.getTiltShift() == null) && filter.getName().equals("None"))) ||
                                    ((filter instanceof Effect) && (((filterState.getEffect() != null) && filter.getName().equals(filterState.getEffect().getName())) ||
                                        (filterState.getEffect() == null) && filter.getName().equals("None")))) {
                                    // selected
                                    selectedView = filterLayout;
                                    selectedView.setSelected(true);

                                    // Hides the slider bar when the selected border reports no
                                    // slider.
                                    updateSliderBar(filter);

                                    if (Border.class.equals(TiltShift.class)) {
                                        applyTiltShift(filterState.getTiltShift());
                                    }
                                }

                                filterLayout.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        removeShapeView();

                                        if (Border.class.equals(TiltShift.class)) {
                                            shapeController.clearShapeMatrix();
                                        }

                                        TextView filterLabelView = (TextView)view.findViewById(R.id.filterLabel);
                                        String filterName = (String)filterLabelView.getText();
                                        // Resolves the label against Border.class, so only a
                                        // border can be chosen from this strip.
                                        final Converter converter = ConverterRegistry.getConverter((Class<? extends Converter>)viewClass, filterName);

                                        // A border click while a render is running is ignored and
                                        // leaves the highlight unchanged.
                                        if (converter == null || !shapeController.tryStartUpdate()) {
                                            return;
                                        }

                                        if (selectedView != null) {
                                            selectedView.setBackgroundDrawable(null);
                                            selectedView.setSelected(false);

                                            if (converter instanceof TiltShift) {
                                                ImageView fi = (ImageView)selectedView.findViewById(R.id.filterImage);
                                                if (filterState.getTiltShift() != null) {
                                                    Bitmap b = loadAssetBitmap(filterState.getTiltShift().getIconImageFile());
                                                    fi.setImageBitmap(b);
                                                } else {
                                                    Bitmap b = loadAssetBitmap(ConverterRegistry.getTiltShiftByInternalName("None").getIconImageFile());
                                                    fi.setImageBitmap(b);
                                                }
                                            } else if (converter instanceof Effect) {
                                                ImageView fi = (ImageView)selectedView.findViewById(R.id.filterImage);
                                                if (filterState.getEffect() != null) {
                                                    Bitmap b = loadAssetBitmap(filterState.getEffect().getIconImageFile());
                                                    fi.setImageBitmap(b);
                                                } else {
                                                    Bitmap b = loadAssetBitmap(ConverterRegistry.getEffectByInternalName("None").getIconImageFile());
                                                    fi.setImageBitmap(b);
                                                }
                                            }
                                        }

                                        // The clicked border button takes the highlight; borders
                                        // keep their thumbnail, so no icon swap follows.
                                        selectedView = (LinearLayout)view;
                                        selectedView.setSelected(true);

                                        updateSliderBar(converter);

                                        if (converter instanceof Filter) {
                                             filterState.setFilter((Filter)converter);
                                        } else if (converter instanceof Border) {
                                            // Replaces only the border in filterState; the other
                                            // categories keep their choices and are rendered
                                            // together with it.
                                            filterState.setBorder((Border)converter);
                                        } else if (converter instanceof TiltShift) {
                                            ImageView fi = (ImageView)selectedView.findViewById(R.id.filterImage);

                                            Bitmap b = loadAssetBitmap(converter.getActiveIconImageFile());
                                            fi.setImageBitmap(b);

                                            applyTiltShift((TiltShift)converter);
                                        } else if (converter instanceof Effect) {
                                            //must be changed, in case effect is already selected
                                            ImageView fi = (ImageView)selectedView.findViewById(R.id.filterImage);

                                            Bitmap b = loadAssetBitmap(converter.getActiveIconImageFile());
                                            fi.setImageBitmap(b);

                                            filterState.setEffect((Effect)converter);
                                        }

                                        // The render picks up the new border together with every
                                        // other stored choice.
                                        shapeController.startUpdateThread();
                                    }
                                });
                            }

                            // On this tab the chain ends by restoring bordersScrollX.
                            if (selectedTab == R.id.tiltShift) {
                                filterScrollView.scrollTo(tiltShiftScrollX, 0);
                            } else if (selectedTab == R.id.colors) {
                                filterScrollView.scrollTo(colorsScrollX, 0);
                            } else if (selectedTab == R.id.filters) {
                                filterScrollView.scrollTo(filtersScrollX, 0);
                            } else if (selectedTab == R.id.borders) {
                                filterScrollView.scrollTo(bordersScrollX, 0);
                            }
                        }

                        break;
                        // In the tilt-shift case every class test below compares TiltShift with
                        // itself and is true, so the overlay branch, asset icons and shape
                        // restoration all run.
                        case R.id.tiltShift: {
                            removeShapeView();

                            // tiltShift
                            final Class<?> viewClass = TiltShift.class;
                            List<? extends Converter> converters = ConverterRegistry.getConverters((Class<? extends Converter>)viewClass);
                            LinearLayout filterCandidatesView = (LinearLayout)findViewById(R.id.filterCandidatesView);
                            filterCandidatesView.removeAllViews();

                            selectedView = null;

                            if (shapeView != null) {
                                // Here the old overlay reference is shown and drawingFrame
                                // enabled, so drags on the image can reach the shape's touch
                                // listener once applyTiltShift attaches one.
                                if (TiltShift.class.equals(TiltShift.class)) {
                                    drawingFrame.setEnabled(true);
                                    shapeView.setVisibility(View.VISIBLE);
                                } else {
                                    drawingFrame.setEnabled(false);
                                    shapeView.setVisibility(View.INVISIBLE);
                                }
                            }

                            final List<ImageView> colorsIndexGhosts = new ArrayList<ImageView>();

                            for (Converter filter : converters) {
                                LinearLayout filterLayout = (LinearLayout)inflater.inflate(R.layout.filterbutton, null);
                                filterCandidatesView.addView(filterLayout);

                                TextView filterLabel = (TextView)filterLayout.findViewById(R.id.filterLabel);
                                filterLabel.setText(filter.getName());

                                final ImageView fithumbnail = (ImageView)filterLayout.findViewById(R.id.filterImage);

                                // Tilt-shift buttons use asset icons instead of rendered
                                // thumbnails: the active icon for the stored shape, or for "None"
                                // when no shape is stored, and the plain icon for every other
                                // shape.
                                if (TiltShift.class.equals(TiltShift.class)) {
                                    fithumbnail.setBackgroundDrawable(null);

                                    if (((filterState.getTiltShift() != null) && filter.getName().equals(filterState.getTiltShift().getName())) ||
                                            (filterState.getTiltShift() == null) && filter.getName().equals("None")) {
                                        Bitmap b = loadAssetBitmap(filter.getActiveIconImageFile());
                                        fithumbnail.setImageBitmap(b);
                                    } else {
                                        Bitmap b = loadAssetBitmap(filter.getIconImageFile());
                                        fithumbnail.setImageBitmap(b);
                                    }
                                } else if (TiltShift.class.equals(Effect.class)) {
                                    fithumbnail.setBackgroundDrawable(null);

                                    if (((filterState.getEffect() != null) && filter.getName().equals(filterState.getEffect().getName())) ||
                                            (filterState.getEffect() == null) && filter.getName().equals("None")) {
                                        Bitmap b = loadAssetBitmap(filter.getActiveIconImageFile());
                                        fithumbnail.setImageBitmap(b);
                                    } else {
                                        Bitmap b = loadAssetBitmap(filter.getIconImageFile());
                                        fithumbnail.setImageBitmap(b);
                                    }
                                } else {
                                    Bitmap b = filterRenderer.getThumbnail(filter.getClass().getName(), filter.getName());
                                    fithumbnail.setImageBitmap(b);
                                    colorsIndexGhosts.add(fithumbnail);
                                }

                                if (((filter instanceof Filter) && (((filterState.getFilter() != null) && filter.getName().equals(filterState.getFilter().getName())) ||
                                        (filterState.getFilter() == null) && filter.getName().equals("None"))) ||
                                        ((filter instanceof Border) && (((filterState.getBorder() != null) && filter.getName().equals(filterState.getBorder().getName())) ||
                                                (filterState.getBorder() == null) && filter.getName().equals("None"))) ||
                                        ((filter instanceof TiltShift) && (((filterState.getTiltShift() != null) && filter.getName().equals(filterState.getTiltShift().getName())) ||
                                                (filterState.getTiltShift() == null) && filter.getName().equals("None"))) ||
                                        ((filter instanceof Effect) && (((filterState.getEffect() != null) && filter.getName().equals(filterState.getEffect().getName())) ||
                                                (filterState.getEffect() == null) && filter.getName().equals("None")))) {
                                    // selected
                                    selectedView = filterLayout;
                                    selectedView.setSelected(true);

                                    updateSliderBar(filter);

                                    // Rebuilds the overlay for the stored shape; with no shape
                                    // stored, applyTiltShift stores null and adds no view.
                                    if (TiltShift.class.equals(TiltShift.class)) {
                                        applyTiltShift(filterState.getTiltShift());
                                    }
                                }

                                filterLayout.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        removeShapeView();

                                        // Forgets the remembered on-screen placement, so the
                                        // clicked shape gets fresh default geometry in
                                        // applyTiltShift.
                                        if (TiltShift.class.equals(TiltShift.class)) {
                                            shapeController.clearShapeMatrix();
                                        }

                                        TextView filterLabelView = (TextView)view.findViewById(R.id.filterLabel);
                                        String filterName = (String)filterLabelView.getText();
                                        // Resolves the label against TiltShift.class, so only a
                                        // tilt-shift shape can be chosen here.
                                        final Converter converter = ConverterRegistry.getConverter((Class<? extends Converter>)viewClass, filterName);

                                        if (converter == null || !shapeController.tryStartUpdate()) {
                                            return;
                                        }

                                        if (selectedView != null) {
                                            selectedView.setBackgroundDrawable(null);
                                            selectedView.setSelected(false);

                                            // Before the highlight moves, the previous button
                                            // reverts to the plain icon of the shape still stored
                                            // in filterState, which is the shape it showed as
                                            // active.
                                            if (converter instanceof TiltShift) {
                                                ImageView fi = (ImageView)selectedView.findViewById(R.id.filterImage);
                                                if (filterState.getTiltShift() != null) {
                                                    Bitmap b = loadAssetBitmap(filterState.getTiltShift().getIconImageFile());
                                                    fi.setImageBitmap(b);
                                                } else {
                                                    Bitmap b = loadAssetBitmap(ConverterRegistry.getTiltShiftByInternalName("None").getIconImageFile());
                                                    fi.setImageBitmap(b);
                                                }
                                            } else if (converter instanceof Effect) {
                                                ImageView fi = (ImageView)selectedView.findViewById(R.id.filterImage);
                                                if (filterState.getEffect() != null) {
                                                    Bitmap b = loadAssetBitmap(filterState.getEffect().getIconImageFile());
                                                    fi.setImageBitmap(b);
                                                } else {
                                                    Bitmap b = loadAssetBitmap(ConverterRegistry.getEffectByInternalName("None").getIconImageFile());
                                                    fi.setImageBitmap(b);
                                                }
                                            }
                                        }

                                        // The clicked shape button becomes the selection.
                                        selectedView = (LinearLayout)view;
                                        selectedView.setSelected(true);

                                        updateSliderBar(converter);

                                        if (converter instanceof Filter) {
                                            filterState.setFilter((Filter)converter);
                                        } else if (converter instanceof Border) {
                                            filterState.setBorder((Border)converter);
                                        } else if (converter instanceof TiltShift) {
                                            ImageView fi = (ImageView)selectedView.findViewById(R.id.filterImage);

                                            // Shows the active icon on the clicked shape before
                                            // its overlay is built.
                                            Bitmap b = loadAssetBitmap(converter.getActiveIconImageFile());
                                            fi.setImageBitmap(b);

                                            // Builds the overlay for the clicked shape and stores
                                            // it as the tilt-shift choice; the slider was already
                                            // configured above.
                                            applyTiltShift((TiltShift)converter);
                                        } else if (converter instanceof Effect) {
                                            //must be changed, in case effect is already selected
                                            ImageView fi = (ImageView)selectedView.findViewById(R.id.filterImage);

                                            Bitmap b = loadAssetBitmap(converter.getActiveIconImageFile());
                                            fi.setImageBitmap(b);

                                            filterState.setEffect((Effect)converter);
                                        }

                                        // The render applies the new shape with the default
                                        // geometry stored by applyTiltShift.
                                        shapeController.startUpdateThread();
                                    }
                                });
                            }

                            // On this tab the chain restores tiltShiftScrollX.
                            if (selectedTab == R.id.tiltShift) {
                                filterScrollView.scrollTo(tiltShiftScrollX, 0);
                            } else if (selectedTab == R.id.colors) {
                                filterScrollView.scrollTo(colorsScrollX, 0);
                            } else if (selectedTab == R.id.filters) {
                                filterScrollView.scrollTo(filtersScrollX, 0);
                            } else if (selectedTab == R.id.borders) {
                                filterScrollView.scrollTo(bordersScrollX, 0);
                            }
                        }

                        break;
                        // The colors case lists Effect converters. Like tilt-shift shapes they use
                        // asset icons, but they show no overlay.
                        case R.id.colors: {
                            removeShapeView();

                            // colors
                            final Class<?> viewClass = Effect.class;
                            List<? extends Converter> converters = ConverterRegistry.getConverters((Class<? extends Converter>)viewClass);
                            LinearLayout filterCandidatesView = (LinearLayout)findViewById(R.id.filterCandidatesView);
                            filterCandidatesView.removeAllViews();

                            selectedView = null;

                            if (shapeView != null) {
                                // Effect is not TiltShift, so the overlay is hidden and
                                // drawingFrame ignores touches.
                                if (Effect.class.equals(TiltShift.class)) {
                                    drawingFrame.setEnabled(true);
                                    shapeView.setVisibility(View.VISIBLE);
                                } else {
                                    drawingFrame.setEnabled(false);
                                    shapeView.setVisibility(View.INVISIBLE);
                                }
                            }

                            final List<ImageView> colorsIndexGhosts = new ArrayList<ImageView>();

                            for (Converter filter : converters) {
                                LinearLayout filterLayout = (LinearLayout)inflater.inflate(R.layout.filterbutton, null);
                                filterCandidatesView.addView(filterLayout);

                                TextView filterLabel = (TextView)filterLayout.findViewById(R.id.filterLabel);
                                filterLabel.setText(filter.getName());

                                final ImageView fithumbnail = (ImageView)filterLayout.findViewById(R.id.filterImage);

                                // The TiltShift test is false here, and the Effect test below is
                                // true, so effect buttons never use rendered thumbnails.
                                if (Effect.class.equals(TiltShift.class)) {
                                    fithumbnail.setBackgroundDrawable(null);

                                    if (((filterState.getTiltShift() != null) && filter.getName().equals(filterState.getTiltShift().getName())) ||
                                            (filterState.getTiltShift() == null) && filter.getName().equals("None")) {
                                        Bitmap b = loadAssetBitmap(filter.getActiveIconImageFile());
                                        fithumbnail.setImageBitmap(b);
                                    } else {
                                        Bitmap b = loadAssetBitmap(filter.getIconImageFile());
                                        fithumbnail.setImageBitmap(b);
                                    }
                                } else if (Effect.class.equals(Effect.class)) {
                                    fithumbnail.setBackgroundDrawable(null);

                                    // Active icon for the stored effect, or for "None" when no
                                    // effect is stored; every other effect shows its plain icon.
                                    if (((filterState.getEffect() != null) && filter.getName().equals(filterState.getEffect().getName())) ||
                                            (filterState.getEffect() == null) && filter.getName().equals("None")) {
                                        Bitmap b = loadAssetBitmap(filter.getActiveIconImageFile());
                                        fithumbnail.setImageBitmap(b);
                                    } else {
                                        Bitmap b = loadAssetBitmap(filter.getIconImageFile());
                                        fithumbnail.setImageBitmap(b);
                                    }
                                } else {
                                    Bitmap b = filterRenderer.getThumbnail(filter.getClass().getName(), filter.getName());
                                    fithumbnail.setImageBitmap(b);
                                    colorsIndexGhosts.add(fithumbnail);
                                }

                                if (((filter instanceof Filter) && (((filterState.getFilter() != null) && filter.getName().equals(filterState.getFilter().getName())) ||
                                        (filterState.getFilter() == null) && filter.getName().equals("None"))) ||
                                        ((filter instanceof Border) && (((filterState.getBorder() != null) && filter.getName().equals(filterState.getBorder().getName())) ||
                                                (filterState.getBorder() == null) && filter.getName().equals("None"))) ||
                                        ((filter instanceof TiltShift) && (((filterState.getTiltShift() != null) && filter.getName().equals(filterState.getTiltShift().getName())) ||
                                                (filterState.getTiltShift() == null) && filter.getName().equals("None"))) ||
                                        ((filter instanceof Effect) && (((filterState.getEffect() != null) && filter.getName().equals(filterState.getEffect().getName())) ||
                                                (filterState.getEffect() == null) && filter.getName().equals("None")))) {
                                    // selected
                                    selectedView = filterLayout;
                                    selectedView.setSelected(true);

                                    // Configures the slider for the highlighted effect, or hides
                                    // it when that effect has none.
                                    updateSliderBar(filter);

                                    if (Effect.class.equals(TiltShift.class)) {
                                        applyTiltShift(filterState.getTiltShift());
                                    }
                                }

                                filterLayout.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        removeShapeView();

                                        if (Effect.class.equals(TiltShift.class)) {
                                            shapeController.clearShapeMatrix();
                                        }

                                        TextView filterLabelView = (TextView)view.findViewById(R.id.filterLabel);
                                        String filterName = (String)filterLabelView.getText();
                                        // Resolves the label against Effect.class, so only an
                                        // effect can be chosen here.
                                        final Converter converter = ConverterRegistry.getConverter((Class<? extends Converter>)viewClass, filterName);

                                        if (converter == null || !shapeController.tryStartUpdate()) {
                                            return;
                                        }

                                        if (selectedView != null) {
                                            selectedView.setBackgroundDrawable(null);
                                            selectedView.setSelected(false);

                                            if (converter instanceof TiltShift) {
                                                ImageView fi = (ImageView)selectedView.findViewById(R.id.filterImage);
                                                if (filterState.getTiltShift() != null) {
                                                    Bitmap b = loadAssetBitmap(filterState.getTiltShift().getIconImageFile());
                                                    fi.setImageBitmap(b);
                                                } else {
                                                    Bitmap b = loadAssetBitmap(ConverterRegistry.getTiltShiftByInternalName("None").getIconImageFile());
                                                    fi.setImageBitmap(b);
                                                }
                                            } else if (converter instanceof Effect) {
                                                // Reverts the old effect button to its plain icon
                                                // before the highlight moves on.
                                                ImageView fi = (ImageView)selectedView.findViewById(R.id.filterImage);
                                                if (filterState.getEffect() != null) {
                                                    Bitmap b = loadAssetBitmap(filterState.getEffect().getIconImageFile());
                                                    fi.setImageBitmap(b);
                                                } else {
                                                    Bitmap b = loadAssetBitmap(ConverterRegistry.getEffectByInternalName("None").getIconImageFile());
                                                    fi.setImageBitmap(b);
                                                }
                                            }
                                        }

                                        selectedView = (LinearLayout)view;
                                        selectedView.setSelected(true);

                                        updateSliderBar(converter);

                                        if (converter instanceof Filter) {
                                            filterState.setFilter((Filter)converter);
                                        } else if (converter instanceof Border) {
                                            filterState.setBorder((Border)converter);
                                        } else if (converter instanceof TiltShift) {
                                            ImageView fi = (ImageView)selectedView.findViewById(R.id.filterImage);

                                            Bitmap b = loadAssetBitmap(converter.getActiveIconImageFile());
                                            fi.setImageBitmap(b);

                                            applyTiltShift((TiltShift)converter);
                                        } else if (converter instanceof Effect) {
                                            //must be changed, in case effect is already selected
                                            ImageView fi = (ImageView)selectedView.findViewById(R.id.filterImage);

                                            // The active icon is reloaded even when the same
                                            // effect is clicked again, because the revert step
                                            // above has just given this same button its plain
                                            // icon.
                                            Bitmap b = loadAssetBitmap(converter.getActiveIconImageFile());
                                            fi.setImageBitmap(b);

                                            // Replaces only the effect choice; the render below
                                            // applies it together with the other categories.
                                            filterState.setEffect((Effect)converter);
                                        }

                                        shapeController.startUpdateThread();
                                    }
                                });
                            }

                            // On this tab the chain restores colorsScrollX.
                            if (selectedTab == R.id.tiltShift) {
                                filterScrollView.scrollTo(tiltShiftScrollX, 0);
                            } else if (selectedTab == R.id.colors) {
                                filterScrollView.scrollTo(colorsScrollX, 0);
                            } else if (selectedTab == R.id.filters) {
                                filterScrollView.scrollTo(filtersScrollX, 0);
                            } else if (selectedTab == R.id.borders) {
                                filterScrollView.scrollTo(bordersScrollX, 0);
                            }
                        }

                        break;
                        }
                    }
                }
            });
        }

        // Looked up after the tab listener is registered; the listener reads it only when a tab
        // changes.
        filterScrollView = (HorizontalScrollView)findViewById(R.id.filterCandidatesScrollView);

        // Starts on the filters tab; onResume builds the strip for whatever tab this holds.
        selectedTab = R.id.filters;

        getHelper().bindHeaderButtons();

        getHelper().hideCameraButton();

        // The save-and-continue action is wired only when the helper returns a button.
        Button postButton = (Button)getHelper().showNextButton(R.string.next);
        if (postButton != null) {
            postButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The new intent starts with all incoming extras; when an edited image is
                    // saved, the file-related ones are overwritten below.
                    Intent intent = new Intent(activity, AddItem.class);
                    intent.putExtras(extras);

                    // With no active edits processedBitmap is null, so AddItem receives the
                    // original extras and file unchanged.
                    if (processedBitmap != null) {
                        try {
                            // The timestamp runs from year down to milliseconds, so each save gets
                            // its own photo-...jpg name in the app's storage directory.
                            final String timeStamp = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss-SS").format(new Date());
                            final File imageFilePath = FileUtils.getStorageDir(activity, activity.getString(R.string.app_name));
                            final File imageFile = new File(imageFilePath, "photo-" + timeStamp + ".jpg");
                            // Failures from getStorageDir or opening the stream reach the outer
                            // catch; once the stream is open, the inner try owns it and closes it
                            // in finally.
                            final FileOutputStream fileOutStream = new FileOutputStream(imageFile);
                            try {
                                // Writes the rendered bitmap at JPEG quality 100.
                                processedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutStream);
                                fileOutStream.flush();

                                String processedFilePath = imageFile.getAbsolutePath();

                                // EXIF is copied from the original before the original may be
                                // deleted below, so these two steps must stay in this order.
                                ImageUtil.copyExif(activity.filePath, processedFilePath);

                                // Hands the new file to the helper's media scan.
                                activity.getHelper().scanMediaFile(imageFile);

                                if (activity.deleteInputFileOnExit) {
                                    new File(activity.filePath).delete();
                                }

                                final String packageName = getPackageName();
                                // The forwarded path now points at the saved JPEG; the mimeType
                                // image/jpeg and rotation 0 extras describe that file rather than
                                // the input.
                                intent.putExtra(packageName + "filePath", processedFilePath);
                                intent.putExtra(packageName + "deleteInputFileOnExit", false);
                                intent.putExtra(packageName + "mimeType", "image/jpeg");
                                intent.putExtra(packageName + "rotation", 0);

                                // filters
                                if (filterState.getFilter() != null) {
                                    // Each category is forwarded by internal name, and only when
                                    // it is set, so an unset category adds no extra.
                                    intent.putExtra(packageName + "filter", filterState.getFilter().getInternalName());
                                }

                                // borders
                                if (filterState.getBorder() != null) {
                                    intent.putExtra(packageName + "border", filterState.getBorder().getInternalName());
                                }

                                // tiltshift
                                if (filterState.getTiltShift() != null) {
                                    intent.putExtra(packageName + "tiltShift", filterState.getTiltShift().getInternalName());
                                }

                                // effect
                                if (filterState.getEffect() != null && filterState.getEffect().getUploadString() != null) {
                                    // The effect is forwarded under the hsbc key, and only when it
                                    // yields an upload string.
                                    intent.putExtra(packageName + "hsbc", filterState.getEffect().getUploadString());
                                }
                            } catch (IOException e) {
                                // Failures are logged and AddItem is not started, so the edits
                                // stay on this screen.
                                Logger.debug(e.getMessage());
                                return;
                            } finally {
                                // Closes the stream whether writing succeeded or failed.
                                FileUtils.closeQuietly(fileOutStream);
                            }
                        } catch (IOException ioe) {
                            // Covers failures before the stream is open; as with write failures,
                            // AddItem is not started.
                            Logger.debug(ioe.getMessage());
                            return;
                        }
                    }

                    progressBar.setVisibility(View.INVISIBLE);

                    // Request code 11 identifies the AddItem result in onActivityResult.
                    startActivityForResult(intent, 11); // addItem
                }
            });
        }
    }

    /**
     * Decodes filePath into sourceBitmap, builds the preview thumbnail and gives it to the
     * thumbnail cache. It is called from the worker thread in onResume, so it must not touch
     * views, which Android allows only on the UI thread.
     */
    public  final void loadSourceImage() {
        final String sourceImageFilePath = filePath;

        // Queried on the first load only; later loads and later instances reuse the cached value.
        if (cachedMemoryClass < 0) {
            ActivityManager am = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
            cachedMemoryClass = am.getMemoryClass();
        }
        
        // A memory class above 16 MB selects the large configured width, any other the normal
        // width; e.g. 32 selects getLargeImageWidth and 16 selects getImageWidth.
        sourceBitmap = ImageUtil.decodeSampledBitmap(sourceImageFilePath, cachedMemoryClass > 16 ? AppConfig.getLargeImageWidth() : AppConfig.getImageWidth(), rotation, false);

        previewBitmap = ImageUtil.createThumbnail(sourceBitmap);
        if (previewBitmap == null) {
            previewBitmap = ImageUtil.createThumbnail(sourceBitmap);
        }

        // The first load builds the cache around the preview and filterState. Later loads, after
        // onStop has released bitmaps, drop the old thumbnails and point the cache at the new
        // preview.
        if (filterRenderer == null) {
            filterRenderer = new ThumbnailCache(this, previewBitmap, filterState);
        } else {
            filterRenderer.releaseThumbnails();
            filterRenderer.update(previewBitmap, filterState);
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onResume() {
        // Visible while the image loads; the first render's UI step hides it.
        progressBar.setVisibility(View.VISIBLE);

        // Decoding and the first render run off the UI thread. The strip is built only afterwards
        // on the UI thread, so its thumbnails are rendered from the fresh preview.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // load source image
                loadSourceImage();

                // force an image update here
                shapeController.startUpdateThread();

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Falls back to the filters tab if no tab id was ever stored.
                        if (selectedTab <= 0) {
                            selectedTab = R.id.filters;
                        }

                        // Rebuilds the strip for the current tab with the same steps as the tab
                        // listener, so returning to the screen restores the tab, its highlight and
                        // its scroll offset.
                        switch (selectedTab) {
                        case R.id.filters: {
                            // filters

                            removeShapeView();

                            // Filter converters get rendered thumbnails; filterRenderer was
                            // created or refreshed just before by loadSourceImage.
                            final Class<?> viewClass = Filter.class;
                            List<? extends Converter> converters = ConverterRegistry.getConverters((Class<? extends Converter>) viewClass);
                            LinearLayout filterCandidatesView = (LinearLayout) findViewById(R.id.filterCandidatesView);
                            filterCandidatesView.removeAllViews();

                            selectedView = null;

                            if (shapeView != null) {
                                // False for Filter, so any overlay reference left from an earlier
                                // tilt-shift tab is hidden and drawingFrame disabled.
                                if (Filter.class.equals(TiltShift.class)) {
                                    drawingFrame.setEnabled(true);
                                    shapeView.setVisibility(View.VISIBLE);
                                } else {
                                    drawingFrame.setEnabled(false);
                                    shapeView.setVisibility(View.INVISIBLE);
                                }
                            }

                            final List<ImageView> colorsIndexGhosts = new ArrayList<ImageView>();

                            // Strip buttons are recreated on every resume, since onStop removed
                            // them.
                            for (Converter filter : converters) {
                                LinearLayout filterLayout = (LinearLayout) inflater.inflate(R.layout.filterbutton, null);
                                filterCandidatesView.addView(filterLayout);

                                TextView filterLabel = (TextView) filterLayout.findViewById(R.id.filterLabel);
                                filterLabel.setText(filter.getName());

                                final ImageView fithumbnail = (ImageView) filterLayout.findViewById(R.id.filterImage);

                                if (Filter.class.equals(TiltShift.class)) {
                                    fithumbnail.setBackgroundDrawable(null);

                                    if (((filterState.getTiltShift() != null) && filter.getName().equals(filterState.getTiltShift().getName())) ||
                                            (filterState.getTiltShift() == null) && filter.getName().equals("None")) {
                                        Bitmap b = loadAssetBitmap(filter.getActiveIconImageFile());
                                        fithumbnail.setImageBitmap(b);
                                    } else {
                                        Bitmap b = loadAssetBitmap(filter.getIconImageFile());
                                        fithumbnail.setImageBitmap(b);
                                    }
                                } else if (Filter.class.equals(Effect.class)) {
                                    fithumbnail.setBackgroundDrawable(null);

                                    if (((filterState.getEffect() != null) && filter.getName().equals(filterState.getEffect().getName())) ||
                                            (filterState.getEffect() == null) && filter.getName().equals("None")) {
                                        Bitmap b = loadAssetBitmap(filter.getActiveIconImageFile());
                                        fithumbnail.setImageBitmap(b);
                                    } else {
                                        Bitmap b = loadAssetBitmap(filter.getIconImageFile());
                                        fithumbnail.setImageBitmap(b);
                                    }
                                } else {
                                    // Thumbnails come from the preview made by this resume's
                                    // loadSourceImage.
                                    Bitmap b = filterRenderer.getThumbnail(filter.getClass().getName(), filter.getName());
                                    fithumbnail.setImageBitmap(b);
                                    colorsIndexGhosts.add(fithumbnail);
                                }

                                if (((filter instanceof Filter) && (((filterState.getFilter() != null) && filter.getName().equals(filterState.getFilter().getName())) ||
                                        (filterState.getFilter() == null) && filter.getName().equals("None"))) ||
                                        ((filter instanceof Border) && (((filterState.getBorder() != null) && filter.getName().equals(filterState.getBorder().getName())) ||
                                        (filterState.getBorder() == null) && filter.getName().equals("None"))) ||
                                        ((filter instanceof TiltShift) && (((filterState.getTiltShift() != null) && filter.getName().equals(filterState.getTiltShift().getName())) ||
                                        (filterState.getTiltShift() == null) && filter.getName().equals("None"))) ||
                                        ((filter instanceof Effect) && (((filterState.getEffect() != null) && filter.getName().equals(filterState.getEffect().getName())) ||
                                        (filterState.getEffect() == null) && filter.getName().equals("None")))) {
                                    // selected
                                    selectedView = filterLayout;
                                    // The button matching filterState's filter, or "None" when no
                                    // filter is set, starts highlighted.
                                    selectedView.setSelected(true);

                                    updateSliderBar(filter);

                                    if (Filter.class.equals(TiltShift.class)) {
                                        applyTiltShift(filterState.getTiltShift());
                                    }
                                }

                                // Click handling matches the tab listener's filters case.
                                filterLayout.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        removeShapeView();

                                        if (Filter.class.equals(TiltShift.class)) {
                                            shapeController.clearShapeMatrix();
                                        }

                                        TextView filterLabelView = (TextView) view.findViewById(R.id.filterLabel);
                                        String filterName = (String) filterLabelView.getText();
                                        // The label is resolved against Filter.class only.
                                        final Converter converter = ConverterRegistry.getConverter((Class<? extends Converter>) viewClass, filterName);

                                        // Unknown names and clicks during a running render are
                                        // ignored.
                                        if (converter == null || !shapeController.tryStartUpdate()) {
                                            return;
                                        }

                                        if (selectedView != null) {
                                            selectedView.setBackgroundDrawable(null);
                                            selectedView.setSelected(false);

                                            if (converter instanceof TiltShift) {
                                                ImageView fi = (ImageView) selectedView.findViewById(R.id.filterImage);
                                                if (filterState.getTiltShift() != null) {
                                                    Bitmap b = loadAssetBitmap(filterState.getTiltShift().getIconImageFile());
                                                    fi.setImageBitmap(b);
                                                } else {
                                                    Bitmap b = loadAssetBitmap(ConverterRegistry.getTiltShiftByInternalName("None").getIconImageFile());
                                                    fi.setImageBitmap(b);
                                                }
                                            } else if (converter instanceof Effect) {
                                                ImageView fi = (ImageView) selectedView.findViewById(R.id.filterImage);
                                                if (filterState.getEffect() != null) {
                                                    Bitmap b = loadAssetBitmap(filterState.getEffect().getIconImageFile());
                                                    fi.setImageBitmap(b);
                                                } else {
                                                    Bitmap b = loadAssetBitmap(ConverterRegistry.getEffectByInternalName("None").getIconImageFile());
                                                    fi.setImageBitmap(b);
                                                }
                                            }
                                        }

                                        selectedView = (LinearLayout) view;
                                        selectedView.setSelected(true);

                                        updateSliderBar(converter);

                                        if (converter instanceof Filter) {
                                             // A filter click replaces only the filter choice.
                                             filterState.setFilter((Filter) converter);
                                        } else if (converter instanceof Border) {
                                            filterState.setBorder((Border) converter);
                                        } else if (converter instanceof TiltShift) {
                                            ImageView fi = (ImageView) selectedView.findViewById(R.id.filterImage);

                                            Bitmap b = loadAssetBitmap(converter.getActiveIconImageFile());
                                            fi.setImageBitmap(b);

                                            applyTiltShift((TiltShift) converter);
                                        } else if (converter instanceof Effect) {
                                            //must be changed, in case effect is already selected
                                            ImageView fi = (ImageView) selectedView.findViewById(R.id.filterImage);

                                            Bitmap b = loadAssetBitmap(converter.getActiveIconImageFile());
                                            fi.setImageBitmap(b);

                                            filterState.setEffect((Effect) converter);
                                        }

                                        // Starts the render that shows the new filter and
                                        // re-enables the controls.
                                        shapeController.startUpdateThread();
                                    }
                                });
                            }

                            // On this tab the chain restores filtersScrollX, saved when the
                            // filters tab was last left.
                            if (selectedTab == R.id.tiltShift) {
                                filterScrollView.scrollTo(tiltShiftScrollX, 0);
                            } else if (selectedTab == R.id.colors) {
                                filterScrollView.scrollTo(colorsScrollX, 0);
                            } else if (selectedTab == R.id.filters) {
                                filterScrollView.scrollTo(filtersScrollX, 0);
                            } else if (selectedTab == R.id.borders) {
                                filterScrollView.scrollTo(bordersScrollX, 0);
                            }
                        }

                        break;
                        case R.id.borders: {
                            // borders

                            removeShapeView();

                            // Border list, built with the tab listener's borders steps.
                            final Class<?> viewClass = Border.class;
                            List<? extends Converter> converters = ConverterRegistry.getConverters((Class<? extends Converter>) viewClass);
                            LinearLayout filterCandidatesView = (LinearLayout) findViewById(R.id.filterCandidatesView);
                            filterCandidatesView.removeAllViews();

                            selectedView = null;

                            if (shapeView != null) {
                                // Hides any leftover overlay, since Border is not TiltShift.
                                if (Border.class.equals(TiltShift.class)) {
                                    drawingFrame.setEnabled(true);
                                    shapeView.setVisibility(View.VISIBLE);
                                } else {
                                    drawingFrame.setEnabled(false);
                                    shapeView.setVisibility(View.INVISIBLE);
                                }
                            }

                            final List<ImageView> colorsIndexGhosts = new ArrayList<ImageView>();

                            for (Converter filter : converters) {
                                LinearLayout filterLayout = (LinearLayout) inflater.inflate(R.layout.filterbutton, null);
                                filterCandidatesView.addView(filterLayout);

                                TextView filterLabel = (TextView) filterLayout.findViewById(R.id.filterLabel);
                                filterLabel.setText(filter.getName());

                                final ImageView fithumbnail = (ImageView) filterLayout.findViewById(R.id.filterImage);

                                if (Border.class.equals(TiltShift.class)) {
                                    fithumbnail.setBackgroundDrawable(null);

                                    if (((filterState.getTiltShift() != null) && filter.getName().equals(filterState.getTiltShift().getName())) ||
                                            (filterState.getTiltShift() == null) && filter.getName().equals("None")) {
                                        Bitmap b = loadAssetBitmap(filter.getActiveIconImageFile());
                                        fithumbnail.setImageBitmap(b);
                                    } else {
                                        Bitmap b = loadAssetBitmap(filter.getIconImageFile());
                                        fithumbnail.setImageBitmap(b);
                                    }
                                } else if (Border.class.equals(Effect.class)) {
                                    fithumbnail.setBackgroundDrawable(null);

                                    if (((filterState.getEffect() != null) && filter.getName().equals(filterState.getEffect().getName())) ||
                                            (filterState.getEffect() == null) && filter.getName().equals("None")) {
                                        Bitmap b = loadAssetBitmap(filter.getActiveIconImageFile());
                                        fithumbnail.setImageBitmap(b);
                                    } else {
                                        Bitmap b = loadAssetBitmap(filter.getIconImageFile());
                                        fithumbnail.setImageBitmap(b);
                                    }
                                } else {
                                    // Border thumbnails also come from filterRenderer, refreshed
                                    // just before this runs.
                                    Bitmap b = filterRenderer.getThumbnail(filter.getClass().getName(), filter.getName());
                                    fithumbnail.setImageBitmap(b);
                                    colorsIndexGhosts.add(fithumbnail);
                                }

                                if (((filter instanceof Filter) && (((filterState.getFilter() != null) && filter.getName().equals(filterState.getFilter().getName())) ||
                                        (filterState.getFilter() == null) && filter.getName().equals("None"))) ||
                                        ((filter instanceof Border) && (((filterState.getBorder() != null) && filter.getName().equals(filterState.getBorder().getName())) ||
                                        (filterState.getBorder() == null) && filter.getName().equals("None"))) ||
                                        ((filter instanceof TiltShift) && (((filterState.getTiltShift() != null) && filter.getName().equals(filterState.getTiltShift().getName())) ||
                                        (filterState.getTiltShift() == null) && filter.getName().equals("None"))) ||
                                        ((filter instanceof Effect) && (((filterState.getEffect() != null) && filter.getName().equals(filterState.getEffect().getName())) ||
                                        (filterState.getEffect() == null) && filter.getName().equals("None")))) {
                                    // selected
                                    selectedView = filterLayout;
                                    selectedView.setSelected(true);

                                    // Slider settings follow the highlighted border.
                                    updateSliderBar(filter);

                                    if (Border.class.equals(TiltShift.class)) {
                                        applyTiltShift(filterState.getTiltShift());
                                    }
                                }

                                filterLayout.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        removeShapeView();

                                        if (Border.class.equals(TiltShift.class)) {
                                            shapeController.clearShapeMatrix();
                                        }

                                        TextView filterLabelView = (TextView) view.findViewById(R.id.filterLabel);
                                        String filterName = (String) filterLabelView.getText();
                                        // Resolves the clicked label among borders only.
                                        final Converter converter = ConverterRegistry.getConverter((Class<? extends Converter>) viewClass, filterName);

                                        if (converter == null || !shapeController.tryStartUpdate()) {
                                            return;
                                        }

                                        if (selectedView != null) {
                                            selectedView.setBackgroundDrawable(null);
                                            selectedView.setSelected(false);

                                            if (converter instanceof TiltShift) {
                                                ImageView fi = (ImageView) selectedView.findViewById(R.id.filterImage);
                                                if (filterState.getTiltShift() != null) {
                                                    Bitmap b = loadAssetBitmap(filterState.getTiltShift().getIconImageFile());
                                                    fi.setImageBitmap(b);
                                                } else {
                                                    Bitmap b = loadAssetBitmap(ConverterRegistry.getTiltShiftByInternalName("None").getIconImageFile());
                                                    fi.setImageBitmap(b);
                                                }
                                            } else if (converter instanceof Effect) {
                                                ImageView fi = (ImageView) selectedView.findViewById(R.id.filterImage);
                                                if (filterState.getEffect() != null) {
                                                    Bitmap b = loadAssetBitmap(filterState.getEffect().getIconImageFile());
                                                    fi.setImageBitmap(b);
                                                } else {
                                                    Bitmap b = loadAssetBitmap(ConverterRegistry.getEffectByInternalName("None").getIconImageFile());
                                                    fi.setImageBitmap(b);
                                                }
                                            }
                                        }

                                        selectedView = (LinearLayout) view;
                                        selectedView.setSelected(true);

                                        updateSliderBar(converter);

                                        if (converter instanceof Filter) {
                                            filterState.setFilter((Filter) converter);
                                        } else if (converter instanceof Border) {
                                            // Stores the clicked border in filterState.
                                            filterState.setBorder((Border) converter);
                                        } else if (converter instanceof TiltShift) {
                                            ImageView fi = (ImageView) selectedView.findViewById(R.id.filterImage);

                                            Bitmap b = loadAssetBitmap(converter.getActiveIconImageFile());
                                            fi.setImageBitmap(b);

                                            applyTiltShift((TiltShift) converter);
                                        } else if (converter instanceof Effect) {
                                            //must be changed, in case effect is already selected
                                            ImageView fi = (ImageView) selectedView.findViewById(R.id.filterImage);

                                            Bitmap b = loadAssetBitmap(converter.getActiveIconImageFile());
                                            fi.setImageBitmap(b);

                                            filterState.setEffect((Effect) converter);
                                        }

                                        // Renders with the new border and re-enables the controls
                                        // afterwards.
                                        shapeController.startUpdateThread();
                                    }
                                });
                            }

                            // On this tab the chain restores bordersScrollX.
                            if (selectedTab == R.id.tiltShift) {
                                filterScrollView.scrollTo(tiltShiftScrollX, 0);
                            } else if (selectedTab == R.id.colors) {
                                filterScrollView.scrollTo(colorsScrollX, 0);
                            } else if (selectedTab == R.id.filters) {
                                filterScrollView.scrollTo(filtersScrollX, 0);
                            } else if (selectedTab == R.id.borders) {
                                filterScrollView.scrollTo(bordersScrollX, 0);
                            }
                        }

                        break;
                        case R.id.tiltShift: {

                            // tiltShift

                            removeShapeView();

                            // Tilt-shift list on resume; every comparison of TiltShift with itself
                            // below is true.
                            final Class<?> viewClass = TiltShift.class;
                            List<? extends Converter> converters = ConverterRegistry.getConverters((Class<? extends Converter>) viewClass);
                            LinearLayout filterCandidatesView = (LinearLayout) findViewById(R.id.filterCandidatesView);
                            filterCandidatesView.removeAllViews();

                            selectedView = null;

                            if (shapeView != null) {
                                // Shows the old overlay reference and enables drawingFrame; the
                                // reference is replaced when applyTiltShift adds a new CropView.
                                if (TiltShift.class.equals(TiltShift.class)) {
                                    drawingFrame.setEnabled(true);
                                    shapeView.setVisibility(View.VISIBLE);
                                } else {
                                    drawingFrame.setEnabled(false);
                                    shapeView.setVisibility(View.INVISIBLE);
                                }
                            }

                            final List<ImageView> colorsIndexGhosts = new ArrayList<ImageView>();

                            for (Converter filter : converters) {
                                LinearLayout filterLayout = (LinearLayout) inflater.inflate(R.layout.filterbutton, null);
                                filterCandidatesView.addView(filterLayout);

                                TextView filterLabel = (TextView) filterLayout.findViewById(R.id.filterLabel);
                                filterLabel.setText(filter.getName());

                                final ImageView fithumbnail = (ImageView) filterLayout.findViewById(R.id.filterImage);

                                if (TiltShift.class.equals(TiltShift.class)) {
                                    fithumbnail.setBackgroundDrawable(null);

                                    // The active icon marks the stored shape, or "None" when none
                                    // is stored; other shapes show their plain icon.
                                    if (((filterState.getTiltShift() != null) && filter.getName().equals(filterState.getTiltShift().getName())) ||
                                            (filterState.getTiltShift() == null) && filter.getName().equals("None")) {
                                        Bitmap b = loadAssetBitmap(filter.getActiveIconImageFile());
                                        fithumbnail.setImageBitmap(b);
                                    } else {
                                        Bitmap b = loadAssetBitmap(filter.getIconImageFile());
                                        fithumbnail.setImageBitmap(b);
                                    }
                                } else if (TiltShift.class.equals(Effect.class)) {
                                    fithumbnail.setBackgroundDrawable(null);

                                    if (((filterState.getEffect() != null) && filter.getName().equals(filterState.getEffect().getName())) ||
                                            (filterState.getEffect() == null) && filter.getName().equals("None")) {
                                        Bitmap b = loadAssetBitmap(filter.getActiveIconImageFile());
                                        fithumbnail.setImageBitmap(b);
                                    } else {
                                        Bitmap b = loadAssetBitmap(filter.getIconImageFile());
                                        fithumbnail.setImageBitmap(b);
                                    }
                                } else {
                                    Bitmap b = filterRenderer.getThumbnail(filter.getClass().getName(), filter.getName());
                                    fithumbnail.setImageBitmap(b);
                                    colorsIndexGhosts.add(fithumbnail);
                                }

                                if (((filter instanceof Filter) && (((filterState.getFilter() != null) && filter.getName().equals(filterState.getFilter().getName())) ||
                                        (filterState.getFilter() == null) && filter.getName().equals("None"))) ||
                                        ((filter instanceof Border) && (((filterState.getBorder() != null) && filter.getName().equals(filterState.getBorder().getName())) ||
                                        (filterState.getBorder() == null) && filter.getName().equals("None"))) ||
                                        ((filter instanceof TiltShift) && (((filterState.getTiltShift() != null) && filter.getName().equals(filterState.getTiltShift().getName())) ||
                                        (filterState.getTiltShift() == null) && filter.getName().equals("None"))) ||
                                        ((filter instanceof Effect) && (((filterState.getEffect() != null) && filter.getName().equals(filterState.getEffect().getName())) ||
                                        (filterState.getEffect() == null) && filter.getName().equals("None")))) {
                                    // selected
                                    selectedView = filterLayout;
                                    selectedView.setSelected(true);

                                    updateSliderBar(filter);

                                    if (TiltShift.class.equals(TiltShift.class)) {
                                        // Re-creates the overlay for the stored shape;
                                        // applyTiltShift places it from imageView's current image
                                        // size and matrix.
                                        applyTiltShift(filterState.getTiltShift());
                                    }
                                }

                                filterLayout.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        removeShapeView();

                                        if (TiltShift.class.equals(TiltShift.class)) {
                                            // Clears the remembered placement before each shape
                                            // click.
                                            shapeController.clearShapeMatrix();
                                        }

                                        TextView filterLabelView = (TextView) view.findViewById(R.id.filterLabel);
                                        String filterName = (String) filterLabelView.getText();
                                        // Resolves the label among tilt-shift shapes only.
                                        final Converter converter = ConverterRegistry.getConverter((Class<? extends Converter>) viewClass, filterName);

                                        if (converter == null || !shapeController.tryStartUpdate()) {
                                            return;
                                        }

                                        if (selectedView != null) {
                                            selectedView.setBackgroundDrawable(null);
                                            selectedView.setSelected(false);

                                            // Reverts the previously active shape button to its
                                            // plain icon.
                                            if (converter instanceof TiltShift) {
                                                ImageView fi = (ImageView) selectedView.findViewById(R.id.filterImage);
                                                if (filterState.getTiltShift() != null) {
                                                    Bitmap b = loadAssetBitmap(filterState.getTiltShift().getIconImageFile());
                                                    fi.setImageBitmap(b);
                                                } else {
                                                    Bitmap b = loadAssetBitmap(ConverterRegistry.getTiltShiftByInternalName("None").getIconImageFile());
                                                    fi.setImageBitmap(b);
                                                }
                                            } else if (converter instanceof Effect) {
                                                ImageView fi = (ImageView) selectedView.findViewById(R.id.filterImage);
                                                if (filterState.getEffect() != null) {
                                                    Bitmap b = loadAssetBitmap(filterState.getEffect().getIconImageFile());
                                                    fi.setImageBitmap(b);
                                                } else {
                                                    Bitmap b = loadAssetBitmap(ConverterRegistry.getEffectByInternalName("None").getIconImageFile());
                                                    fi.setImageBitmap(b);
                                                }
                                            }
                                        }

                                        selectedView = (LinearLayout) view;
                                        selectedView.setSelected(true);

                                        updateSliderBar(converter);

                                        if (converter instanceof Filter) {
                                            filterState.setFilter((Filter) converter);
                                        } else if (converter instanceof Border) {
                                            filterState.setBorder((Border) converter);
                                        } else if (converter instanceof TiltShift) {
                                            ImageView fi = (ImageView) selectedView.findViewById(R.id.filterImage);

                                            Bitmap b = loadAssetBitmap(converter.getActiveIconImageFile());
                                            fi.setImageBitmap(b);

                                            // Builds the overlay for the clicked shape and stores
                                            // it as the tilt-shift choice.
                                            applyTiltShift((TiltShift) converter);
                                        } else if (converter instanceof Effect) {
                                            //must be changed, in case effect is already selected
                                            ImageView fi = (ImageView) selectedView.findViewById(R.id.filterImage);

                                            Bitmap b = loadAssetBitmap(converter.getActiveIconImageFile());
                                            fi.setImageBitmap(b);

                                            filterState.setEffect((Effect) converter);
                                        }

                                        // Renders with the new shape and re-enables the controls
                                        // when done.
                                        shapeController.startUpdateThread();
                                    }
                                });
                            }

                            // On this tab the chain restores tiltShiftScrollX.
                            if (selectedTab == R.id.tiltShift) {
                                filterScrollView.scrollTo(tiltShiftScrollX, 0);
                            } else if (selectedTab == R.id.colors) {
                                filterScrollView.scrollTo(colorsScrollX, 0);
                            } else if (selectedTab == R.id.filters) {
                                filterScrollView.scrollTo(filtersScrollX, 0);
                            } else if (selectedTab == R.id.borders) {
                                filterScrollView.scrollTo(bordersScrollX, 0);
                            }
                        }

                        break;
                        case R.id.colors: {

                            // colors

                            removeShapeView();

                            // Effect list on resume, with asset icons and no overlay.
                            final Class<?> viewClass = Effect.class;
                            List<? extends Converter> converters = ConverterRegistry.getConverters((Class<? extends Converter>)viewClass);
                            LinearLayout filterCandidatesView = (LinearLayout) findViewById(R.id.filterCandidatesView);
                            filterCandidatesView.removeAllViews();

                            selectedView = null;

                            if (shapeView != null) {
                                // False for Effect, so the overlay stays hidden and drawingFrame
                                // ignores touches.
                                if (Effect.class.equals(TiltShift.class)) {
                                    drawingFrame.setEnabled(true);
                                    shapeView.setVisibility(View.VISIBLE);
                                } else {
                                    drawingFrame.setEnabled(false);
                                    shapeView.setVisibility(View.INVISIBLE);
                                }
                            }

                            final List<ImageView> colorsIndexGhosts = new ArrayList<ImageView>();

                            for (Converter filter : converters) {
                                LinearLayout filterLayout = (LinearLayout)inflater.inflate(R.layout.filterbutton, null);
                                filterCandidatesView.addView(filterLayout);

                                TextView filterLabel = (TextView)filterLayout.findViewById(R.id.filterLabel);
                                filterLabel.setText(filter.getName());

                                final ImageView fithumbnail = (ImageView)filterLayout.findViewById(R.id.filterImage);

                                if (Effect.class.equals(TiltShift.class)) {
                                    fithumbnail.setBackgroundDrawable(null);

                                    if (((filterState.getTiltShift() != null) && filter.getName().equals(filterState.getTiltShift().getName())) ||
                                            (filterState.getTiltShift() == null) && filter.getName().equals("None")) {
                                        Bitmap b = loadAssetBitmap(filter.getActiveIconImageFile());
                                        fithumbnail.setImageBitmap(b);
                                    } else {
                                        Bitmap b = loadAssetBitmap(filter.getIconImageFile());
                                        fithumbnail.setImageBitmap(b);
                                    }
                                } else if (Effect.class.equals(Effect.class)) {
                                    // Effect buttons take asset icons, not rendered thumbnails.
                                    fithumbnail.setBackgroundDrawable(null);

                                    if (((filterState.getEffect() != null) && filter.getName().equals(filterState.getEffect().getName())) ||
                                            (filterState.getEffect() == null) && filter.getName().equals("None")) {
                                        Bitmap b = loadAssetBitmap(filter.getActiveIconImageFile());
                                        fithumbnail.setImageBitmap(b);
                                    } else {
                                        Bitmap b = loadAssetBitmap(filter.getIconImageFile());
                                        fithumbnail.setImageBitmap(b);
                                    }
                                } else {
                                    Bitmap b = filterRenderer.getThumbnail(filter.getClass().getName(), filter.getName());
                                    fithumbnail.setImageBitmap(b);
                                    colorsIndexGhosts.add(fithumbnail);
                                }

                                if (((filter instanceof Filter) && (((filterState.getFilter() != null) && filter.getName().equals(filterState.getFilter().getName())) ||
                                        (filterState.getFilter() == null) && filter.getName().equals("None"))) ||
                                        ((filter instanceof Border) && (((filterState.getBorder() != null) && filter.getName().equals(filterState.getBorder().getName())) ||
                                        (filterState.getBorder() == null) && filter.getName().equals("None"))) ||
                                        ((filter instanceof TiltShift) && (((filterState.getTiltShift() != null) && filter.getName().equals(filterState.getTiltShift().getName())) ||
                                        (filterState.getTiltShift() == null) && filter.getName().equals("None"))) ||
                                        ((filter instanceof Effect) && (((filterState.getEffect() != null) && filter.getName().equals(filterState.getEffect().getName())) ||
                                        (filterState.getEffect() == null) && filter.getName().equals("None")))) {
                                    // selected
                                    selectedView = filterLayout;
                                    selectedView.setSelected(true);

                                    // Slider settings follow the highlighted effect.
                                    updateSliderBar(filter);

                                    if (Effect.class.equals(TiltShift.class)) {
                                        applyTiltShift(filterState.getTiltShift());
                                    }
                                }

                                filterLayout.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        removeShapeView();

                                        if (Effect.class.equals(TiltShift.class)) {
                                            shapeController.clearShapeMatrix();
                                        }

                                        TextView filterLabelView = (TextView)view.findViewById(R.id.filterLabel);
                                        String filterName = (String)filterLabelView.getText();
                                        // Resolves the clicked label among effects only.
                                        final Converter converter = ConverterRegistry.getConverter((Class<? extends Converter>)viewClass, filterName);

                                        if (converter == null || !shapeController.tryStartUpdate()) {
                                            return;
                                        }

                                        if (selectedView != null) {
                                            selectedView.setBackgroundDrawable(null);
                                            selectedView.setSelected(false);

                                            if (converter instanceof TiltShift) {
                                                ImageView fi = (ImageView)selectedView.findViewById(R.id.filterImage);
                                                if (filterState.getTiltShift() != null) {
                                                    Bitmap b = loadAssetBitmap(filterState.getTiltShift().getIconImageFile());
                                                    fi.setImageBitmap(b);
                                                } else {
                                                    Bitmap b = loadAssetBitmap(ConverterRegistry.getTiltShiftByInternalName("None").getIconImageFile());
                                                    fi.setImageBitmap(b);
                                                }
                                            } else if (converter instanceof Effect) {
                                                ImageView fi = (ImageView)selectedView.findViewById(R.id.filterImage);
                                                if (filterState.getEffect() != null) {
                                                    Bitmap b = loadAssetBitmap(filterState.getEffect().getIconImageFile());
                                                    fi.setImageBitmap(b);
                                                } else {
                                                    Bitmap b = loadAssetBitmap(ConverterRegistry.getEffectByInternalName("None").getIconImageFile());
                                                    fi.setImageBitmap(b);
                                                }
                                            }
                                        }

                                        selectedView = (LinearLayout)view;
                                        selectedView.setSelected(true);

                                        updateSliderBar(converter);

                                        if (converter instanceof Filter) {
                                            filterState.setFilter((Filter)converter);
                                        } else if (converter instanceof Border) {
                                            filterState.setBorder((Border)converter);
                                        } else if (converter instanceof TiltShift) {
                                            ImageView fi = (ImageView)selectedView.findViewById(R.id.filterImage);

                                            Bitmap b = loadAssetBitmap(converter.getActiveIconImageFile());
                                            fi.setImageBitmap(b);

                                            applyTiltShift((TiltShift)converter);
                                        } else if (converter instanceof Effect) {
                                            //must be changed, in case effect is already selected
                                            ImageView fi = (ImageView)selectedView.findViewById(R.id.filterImage);

                                            // Reloads the active icon even when this button has
                                            // just received its plain icon from the revert step.
                                            Bitmap b = loadAssetBitmap(converter.getActiveIconImageFile());
                                            fi.setImageBitmap(b);

                                            // Stores the effect; the render below applies it
                                            // together with the other categories.
                                            filterState.setEffect((Effect)converter);
                                        }

                                        shapeController.startUpdateThread();
                                    }
                                });
                            }

                            // On this tab the chain restores colorsScrollX.
                            if (selectedTab == R.id.tiltShift) {
                                filterScrollView.scrollTo(tiltShiftScrollX, 0);
                            } else if (selectedTab == R.id.colors) {
                                filterScrollView.scrollTo(colorsScrollX, 0);
                            } else if (selectedTab == R.id.filters) {
                                filterScrollView.scrollTo(filtersScrollX, 0);
                            } else if (selectedTab == R.id.borders) {
                                filterScrollView.scrollTo(bordersScrollX, 0);
                            }
                        }

                        break;
                        }
                    }
                });
            }
        }).start();

        // The loader thread is already started when super.onResume runs; its UI work is posted and
        // runs later on the UI thread.
        super.onResume();
    }

    /**
     *  Recycle any allocated bitmaps.
     */
    private void recycleBitmaps() {
        // Each field takes the value returned by recycleBitmap, so that helper decides what
        // replaces the recycled reference.
        processedBitmap = BitmapUtils.recycleBitmap(processedBitmap);
        sourceBitmap = BitmapUtils.recycleBitmap(sourceBitmap);
        fullBitmap = BitmapUtils.recycleBitmap(fullBitmap);
        previewBitmap = BitmapUtils.recycleBitmap(previewBitmap);

        // Thumbnails built from the preview are released with it; the cache object is kept and
        // refreshed by the next loadSourceImage.
        if (filterRenderer != null) {
            filterRenderer.releaseThumbnails();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Detaches the bitmap from the view before recycling, since a recycled bitmap cannot be
        // drawn.
        if (imageView != null) {
            imageView.setImageBitmap(null);
        }

        // Removes the buttons whose images include the thumbnails released below; onResume
        // rebuilds the strip.
        LinearLayout filterCandidatesView = (LinearLayout)findViewById(R.id.filterCandidatesView);
        if (filterCandidatesView != null) {
            filterCandidatesView.removeAllViews();
        }

        recycleBitmaps();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        recycleBitmaps();
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is never called, and only the default case calls finish; e.g.
        // mediaOrigin 2 calls helper.startGalleryPick instead.
        switch (mediaOrigin) {
        case 1: {
            helper.pickVideo();
        }
        break;

        case 2: {
            helper.startGalleryPick();
        }
        break;

        default: {
            finish();
        }
        break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A non-OK result from AddItem keeps this screen open with its edits; an OK result falls
        // through and is passed up.
        if (requestCode == 11) {
            // AddItem flows all the way to back through a single chain
            if (resultCode != Activity.RESULT_OK) {
                return;
            }
        } else {
            // For other requests, super handles every result except a cancel. Either way the
            // result is then passed up and this screen finishes; e.g. a canceled request 5 skips
            // super but still calls setResult(RESULT_CANCELED) and finish.
            if (resultCode != Activity.RESULT_CANCELED) {
                // let the normal processing occur below for this activity
                super.onActivityResult(requestCode, resultCode, data);
            }
        }
        // pass the data back up the chain
        setResult(resultCode, data);
        finish();
    }

    /**
     * Holds the render lock and the tilt-shift overlay geometry. It is also the CropCallback
     * handed to CropHandler, so overlay drags arrive in onTransformChanged.
     */
    class ShapeController implements CropCallback {
        public ShapeController() {
        }

        /**
         * On-screen matrix of the overlay as last placed; null tells applyTiltShift to compute the
         * placement from the shape's stored parameters.
         */
        private Matrix shapeMatrix = null;
        /**
         * Inverse of the image-to-screen matrix given to setBaseMatrix; it maps overlay transforms
         * back to image coordinates.
         */
        private Matrix inverseMatrix;

        public Matrix getShapeMatrix() {
            return shapeMatrix;
        }

        public void clearShapeMatrix() {
            shapeMatrix = null;
        }

        @Override
        public boolean isAspectLocked() {
            // Serves as the lock's acquire step: it disables filtersRoot if it was enabled and
            // returns true only in that case, so a caller arriving while it is disabled gets
            // false.
            boolean wasEnabled = false;

            // disable the filter controls while an update runs
            if (filtersRoot.isEnabled()) {
                filtersRoot.setEnabled(false);
                wasEnabled = true;
            }

            return wasEnabled;
        }

        @Override
        public void refresh() {
            // Shows the progress bar only while the controls are disabled; posting to the UI
            // thread lets this be called from any thread.
            if (!filtersRoot.isEnabled()) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setVisibility(View.VISIBLE);
                    }
                });
            }
        }

        public final boolean tryStartUpdate() {
            // Returns true only when this call took the lock, and the caller must then call
            // startUpdateThread, which re-enables filtersRoot. For two rapid clicks, the first
            // gets true and the second finds filtersRoot disabled and gets false.
            boolean wasEnabled = isAspectLocked();
            if (wasEnabled) {
                refresh();
            }

            return wasEnabled;
        }

        public void startUpdateThread() {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // An empty state needs no render, so processedBitmap becomes null and the
                    // source is displayed as is.
                    if (filterState.isEmpty()) {
                        // nothing to do
                        processedBitmap = null;
                    } else {
                        // Applies all current choices to the source bitmap off the UI thread; the
                        // result is read later by the UI runnable below and by the Next button.
                        processedBitmap = FilterEffects.applyEffects(ApplyFilters.this, sourceBitmap, filterState);
                    }

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // display new image
                            progressBar.setVisibility(View.INVISIBLE);

                            // Falls back to the source bitmap when nothing was rendered.
                            imageView.setImageBitmap(processedBitmap == null ? sourceBitmap : processedBitmap);

                            // Re-enabling ends the lock taken by tryStartUpdate, so the next click
                            // or slider change can render.
                            filtersRoot.setEnabled(true);
                        }
                    });
                }
            }).start();
        }

        public void setBaseMatrix(Matrix baseMatrix) {
            // Only the inverse is kept. If baseMatrix cannot be inverted, invert returns false and
            // leaves the new matrix as identity.
            inverseMatrix = new Matrix();
            baseMatrix.invert(inverseMatrix);
        }

        @Override
        public void onTransformChanged(CropTransform transform) {
            // The transform's matrix is the overlay's placement in screen coordinates.
            final Matrix matrix = transform.toMatrix();
            if (matrix == null) {
                // delete shape matrix for recalc
                shapeMatrix = null;
            }

            // A screen-space copy is remembered, so reopening the tilt-shift tab puts the overlay
            // back where the user left it, until a shape click clears it.
            shapeMatrix = new Matrix(matrix);
            // Appending the inverse base matrix converts to image coordinates. For an image shown
            // at half size, the inverse scale is 2, so an overlay moved 250 px on screen becomes a
            // translation of 500 in the image.
            matrix.postConcat(inverseMatrix);
            transform = new CropTransform(matrix);
            // Widths are stored as half the transform's scales and the rotation in whole degrees;
            // e.g. scales 200 by 80 at 0.5236 rad become widths 100 and 40 at 30 degrees. A
            // tilt-shift must be stored in filterState, and applyTiltShift stores one before it
            // attaches any overlay.
            filterState.getTiltShift().setTiltShiftShapeParams(
                    Math.round(transform.getTranslateX()),
                    Math.round(transform.getTranslateY()),
                    Math.round(transform.getScaleX() * 0.5f),
                    Math.round(transform.getScaleY() * 0.5f),
                    Math.round((float) Math.toDegrees(transform.getRotation())));

            // Starts a render without taking the lock; the render still re-enables filtersRoot
            // when it finishes.
            startUpdateThread();
        }
    }

    ShapeController shapeController;
    /**
     * Last CropView added by applyTiltShift. It stays referenced after removeShapeView detaches
     * it, which is why the tab code can still change its visibility.
     */
    CropView shapeView;

    /**
     * Button currently highlighted in the strip; click handlers use it to unhighlight the previous
     * choice.
     */
    LinearLayout selectedView;

    /**
     * Latest render result, or null when filterState is empty; the render thread writes it, and
     * the UI thread and the Next button read it.
     */
    Bitmap processedBitmap;

    AFImageView imageView;
    ProgressBar progressBar;

    /**
     * Its enabled flag is the render lock used by ShapeController.
     */
    LinearLayout filtersRoot;
    FrameLayout drawingFrame;
    HorizontalScrollView filterScrollView;

    final void removeShapeView() {
        // Works when no overlay was ever added: the null checks skip the removal.
        if (drawingFrame != null) {
            if (shapeView != null) {
                drawingFrame.removeView(shapeView);
            }
            // Clearing the listener stops touches on drawingFrame from reaching the old overlay's
            // controller.
            drawingFrame.setOnTouchListener(null);
        }
    }

    /**
     * Shows the slider bar set to the converter's range and value, with fresh handlers, or hides
     * it when the converter is null or has no slider. The bar is looked up on each call.
     */
    private void updateSliderBar(Converter converter) {
        View sliderBarView = findViewById(R.id.sliderBarView);
        if ((converter != null) && converter.isSliderVisible()) {
            sliderBarView.setVisibility(View.VISIBLE);

            SeekBar slider = (SeekBar)findViewById(R.id.slider);
            Button reset = (Button)findViewById(R.id.sliderReset);

            // Max is set before progress because SeekBar clamps progress to the current max; e.g.
            // going from a max of 10 to 100, a value of 50 set first would be cut to 10.
            slider.setMax(converter.getSliderMaxValue());
            slider.setProgress(converter.getSliderValue());
            // Setting a new listener on each call ties the bar to the current converter only.
            slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // The value is committed only when the drag ends, so one drag produces one
                    // render instead of one per step.
                    int progress = seekBar.getProgress();
                    converter.setSliderValue(progress);

                    // update image if we are able to
                    if (shapeController.tryStartUpdate()) {
                        shapeController.startUpdateThread();
                    }
                }
            });
            reset.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View slider1) {
                    // Resets both the bar and the converter to the default before rendering.
                    slider.setProgress(converter.getDefaultSliderValue());
                    converter.setSliderValue(converter.getDefaultSliderValue());

                    // update image if we are able to
                    if (shapeController.tryStartUpdate()) {
                        shapeController.startUpdateThread();
                    }
                }
            });
        } else {
            // Hides the bar only if it was found.
            if (sliderBarView != null) {
                sliderBarView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Replaces the overlay with one for the given shape and stores the shape in filterState. A
     * null shape or one named "None" gets no overlay but is still stored.
     */
    private void applyTiltShift(TiltShift shape) {
        removeShapeView();

        if ((shape != null) && !shape.getName().equals("None")) {
            // Image size as reported by AFImageView; together with the image matrix it gives the
            // image's on-screen rectangle.
            final float width = imageView.getImageWidth();
            final float height = imageView.getImageHeight();
            RectF imageRect = new RectF(0, 0, width, height);

            Matrix matrix;
            try {
                // Copies the view's image matrix and shifts it by the view's left and top padding,
                // giving a matrix from image pixels to the view's own coordinates.
                matrix = new Matrix(imageView.getImageMatrix());
                    if (!matrix.postTranslate(imageView.getPaddingLeft(), imageView.getPaddingTop())) {
                        throw new RuntimeException("cannot transform image matrix");
                    }

                // mapRect returns false when the matrix does not keep rectangles axis-aligned, so
                // the mapped bounds would not be a rectangle.
                if (!matrix.mapRect(imageRect)) {
                    throw new RuntimeException("cannot transform drawing bounds");
                }
            } catch (Exception e) {
                // On failure the matrix falls back to identity, so the overlay is placed in image
                // pixel coordinates.
                Logger.logError(Log.getStackTraceString(e));
                matrix = new Matrix();
            }

            // A placement remembered from an earlier drag is reused; default parameters are
            // computed only when none exists.
            Matrix shapeMatrix = shapeController.getShapeMatrix();
            if (shapeMatrix == null) {
                // The two-argument call is given the image size; the shape's origin, widths and
                // rotation are read back from it right after.
                shape.setTiltShiftShapeParams(
                       Math.round(width),
                       Math.round(height));

                // CropTransform takes full widths, so the stored half-widths are doubled and the
                // rotation converted to radians; e.g. widths 100 by 40 at 30 degrees give scales
                // 200 by 80 at about 0.5236 rad.
                final CropTransform transform = new CropTransform(shape.getTiltShiftShapeOriginX(), shape.getTiltShiftShapeOriginY(), shape.getTiltShiftShapeWidthX() * 2, shape.getTiltShiftShapeWidthY() * 2, (float) Math.toRadians(shape.getTiltShiftShapeRotation()));
                shapeMatrix = transform.toMatrix();
                // postConcat appends the image-to-screen matrix, so the overlay is drawn over the
                // displayed image.
                shapeMatrix.postConcat(matrix);

                // now store actual values
                shape.setTiltShiftShapeParams(
                       Math.round(transform.getTranslateX()),
                       Math.round(transform.getTranslateY()),
                       Math.round(transform.getScaleX() * 0.5f),
                       Math.round(transform.getScaleY() * 0.5f),
                       Math.round((float) Math.toDegrees(transform.getRotation())));
            }

            // The inverse of this matrix converts later drags back to image coordinates in
            // onTransformChanged.
            shapeController.setBaseMatrix(matrix);

            // create shape view
            final CropView shapeView = new CropView(this, CropView.CropShape.values()[shape.getShape() - 1]);

            // shape.getShape() is a 1-based index into CropShape: 1 picks the first constant, and
            // a value outside 1 to values().length throws when the view is created. The view
            // starts from the on-screen matrix.
            shapeView.setTransform(new CropTransform(shapeMatrix));
            drawingFrame.addView(shapeView);
            // CropHandler receives the on-screen image rectangle, the new view and shapeController
            // as its callback; the TouchController wraps it.
            final TouchController<CropHandler> shadeTouchListener = new TouchController<CropHandler>(new CropHandler(imageRect, shapeView, shapeController), (byte) 0);
            // Every touch on drawingFrame goes to the overlay's controller until removeShapeView
            // clears this listener.
            drawingFrame.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return shadeTouchListener.onTouchEvent(event);
                }
            });

            // Stored so tab switches can hide or show the view and removeShapeView can detach it.
            this.shapeView = shapeView;
        }

        // Stored even when null or "None"; with null, filterState holds no tilt-shift for the next
        // render.
        filterState.setTiltShift(shape);
    }

    /**
     * Decodes an icon from assets/filters by file name. It returns null when the asset is missing
     * or cannot be decoded, logging any exception, which leaves the button without an image.
     */
    private Bitmap loadAssetBitmap(String filterName) {
        InputStream stream = null;
        try {
            stream = assets.open("filters/" + filterName);

            BitmapFactory.Options opt = new BitmapFactory.Options();
            // inScaled false keeps the icon at the pixel size of its file instead of scaling it
            // for screen density.
            opt.inScaled = false;

            return BitmapFactory.decodeStream(stream, null, opt);
        } catch (Exception e) {
            Logger.debug(e.getMessage());
        } finally {
            // Closes the stream on both paths; it is still null if the open failed.
            FileUtils.closeQuietly(stream);
        }

        return null;
    }
}
