package com.welsazo.android.filters;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.welsazo.android.core.AppSettings;
import com.welsazo.android.common.util.ScreenUtils;
import com.welsazo.android.common.util.ImageUtil;
import com.welsazo.android.api.Logger;
import com.welsazo.android.common.util.StringUtil;
import com.welsazo.android.common.util.BitmapUtils;
import com.welsazo.android.common.filters.CollageFilter;
import com.welsazo.android.common.filters.CollageRenderer;
import com.welsazo.android.common.filters.ShapeTile;
import com.welsazo.android.common.model.GalleryImage;
import com.welsazo.android.common.views.TouchImageView;
import com.welsazo.android.streamzoo.AddItem;
import com.welsazo.android.streamzoo.ColorTilesFragment;
import com.welsazo.android.streamzoo.R;
import com.welsazo.android.streamzoo.VLSBaseFragmentActivity;
import com.welsazo.android.streamzoo.AppState;
import com.welsazo.android.streamzoo.model.GroupDesc;
import com.welsazo.filters.BorderTile;
import com.welsazo.filters.Collage;
import com.welsazo.filters.SZShape;
import com.welsazo.filters.CollageCatalog;
import com.welsazo.filters.RenderParams;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

/**
 * Receives tile taps from two ColorTilesFragment instances through onTileClick: the border-tiles
 * button's fragment and the inner-border fragment inside the advanced options panel.
 */
public class ApplyCollage extends VLSBaseFragmentActivity implements ColorTilesFragment.TileClickListener{

    /**
     * Static hand-off list shared by every instance: a caller fills it with setPendingImages
     * before starting the activity, and onCreate copies and then empties it, so each batch is
     * consumed by exactly one launch.
     */
    private static List<GalleryImage> pendingImages = new ArrayList<GalleryImage>();

    /**
     * Copies the elements one by one, so later changes to the caller's list do not reach the
     * activity; a null argument just leaves the hand-off list empty, which makes the next onCreate
     * finish at once.
     */
    public static void setPendingImages(List<GalleryImage> imagesToAdd){
        pendingImages.clear();

        if (imagesToAdd != null){
            for(int t=0;t<imagesToAdd.size();t++){
                pendingImages.add(imagesToAdd.get(t));
            }
        }
    }

    private ProgressBar loadingBar;
    private Button borderTilesButton;
    private Button advancedOptionsButton;
    private HorizontalScrollView candidatesScroll;
    /**
     * Working copy of the images; index t pairs with shape t of the current collage and with child
     * view t of collageContainer, and swapImages and moveImageToEnd reorder it alongside the
     * shapes and views.
     */
    private List<GalleryImage> images = new ArrayList<GalleryImage>();
    /**
     * Image matrices captured by saveMatrices, reapplied by position in addCollageViews;
     * selectFilter clears them because they describe views of the previous layout.
     */
    private List<Matrix> savedMatrices = new ArrayList<Matrix>();
    private Button launchHintButton;
    private Button closeHintButton;
    private ViewGroup hintView;
    /**
     * Read from the restored state bundle; the value "freeFormCollage" makes onCreate start on the
     * last filter instead of the first.
     */
    private String collageType;
    private ViewGroup advancedOptionsView;
    private CollageFilter currentFilter = null;
    private RenderParams currentParams = null;
    private List<CollageFilter> filterList = null;
    private FrameLayout collageContainer;
    /**
     * The two tile views picked for a swap, set by either touch path and consumed by swapShapes;
     * every swap path sets both back to null when done.
     */
    private TouchImageView firstSelected = null;
    private TouchImageView secondSelected = null;
    /**
     * True while a fixed-layout swap animation runs; the container then stops intercepting so the
     * touches go straight to the children.
     */
    private boolean swapping = false;
    private RenderParams previewParams = null;
    private ColorTilesFragment colorTilesFragment;
    /**
     * Count of pending work: refreshCollage, the two worker threads and each runnable they post
     * raise it while they run. Any non-zero value makes refreshCollage and selectFilter return
     * early and makes the container swallow touches.
     */
    private int busyCount = 0;
    private GroupDesc groupDesc = null;
    private String streamName = null;
    /**
     * Two-shape free-form layout used only to draw the free-form entry's thumbnail, filled by
     * ensureFreeFormCollage.
     */
    private Collage defaultFreeFormCollage;

    /**
     * Builds the filters and the touch-aware collage container; the tiles themselves are created
     * later, from onResume, once the layout has a size.
     */
    @Override public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.applycollage);

        // Without a login the activity starts the login flow with request code 0 and closes itself
        // instead of waiting for the result.
        if (!AppState.isLoggedIn()){
            getDelegate().startLoginForResult(0);
            finish();
            return;
        }
        
        // With no images handed over there is nothing to lay out, so the screen closes
        // immediately.
        if(pendingImages == null || pendingImages.size() == 0){
            finish();
            return;
        }

        // The images are copied before the static list is cleared, so a second launch with no new
        // setPendingImages call finds it empty and finishes.
        for(int t=0;t<pendingImages.size();t++){
            images.add(pendingImages.get(t));
        }

        pendingImages.clear();

        // Keys are prefixed with the package name; shareCollage uses the same prefix for the group
        // and stream extras it forwards to AddItem.
        Bundle b = restoreDelegateState(savedInstanceState);
        if (b != null){
            collageType = b.getString(getPackageName() + "collageType");
            groupDesc = b.getParcelable(getPackageName() + "groupsToAddTo");
            streamName = b.getString(getPackageName() + "streamsToAddTo");
        }

        // Only collages made for exactly this many images are offered, so a three-image batch
        // never sees a two-shape layout.
        CollageCatalog.load(AppSettings.getCurrent());
        List<Collage> collages = CollageCatalog.getCollages(images.size());

        // Each collage gets its own CollageFilter with one ShapeTile per shape, in shape order, so
        // tile t later draws image t; a collage with null shapes gets an empty tile list.
        if (collages != null && collages.size() > 0){
            filterList = new ArrayList<CollageFilter>(collages.size());
            int collageIndex = 0;
            for(Collage collage : collages){
                List<SZShape> shapes = collage.getShapes();
                List<ShapeTile> shapeTiles = new ArrayList<ShapeTile>();
                if (shapes != null){
                    for(SZShape shape : shapes){
                        ShapeTile shapeTile = new ShapeTile(shape);
                        shapeTiles.add(shapeTile);
                    }
                }

                CollageFilter filter = new CollageFilter();
                filter.setCollage(collage);
                filter.setShapeTiles(shapeTiles);
                // The stored index is the filter's position in filterList, which
                // populateFilterCandidates uses to compute how far to scroll the thumbnail strip.
                filter.setIndex(collageIndex);
                filterList.add(filter);
                ++collageIndex;
            }

            // For example, with three matching collages a collageType of "freeFormCollage" picks
            // filterList index 2, and any other value or none picks index 0.
            if(collageType != null && collageType.equals("freeFormCollage")){
                currentFilter = filterList.get(filterList.size()-1);
            }else{
                currentFilter = filterList.get(0);
            }
        }

        // Much of the code below calls currentFilter.getCollage() without a null check, so the
        // activity closes if no collage could be selected.
        if(currentFilter == null || currentFilter.getCollage() == null){
            finish();
            return;
        }

        // currentParams holds the output size and style chosen by the sliders; previewParams
        // mirrors the style but is rescaled to the screen by layoutCollage and drives all
        // on-screen geometry.
        currentParams = new RenderParams();
        previewParams = new RenderParams();

        getDelegate().setupActionBar();
        getDelegate().setupBackButton();
        getDelegate().setHeaderTitleResource(R.string.collage);

        loadingBar = (ProgressBar)findViewById(R.id.loadingProgress);
        loadingBar.setVisibility(View.INVISIBLE);

        hintView = (ViewGroup)findViewById(R.id.layoutHintView);
        // The empty listener makes the hint overlay clickable, so taps on it are consumed instead
        // of reaching the views underneath.
        if (hintView != null){
            hintView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                }
            });
        }

        launchHintButton = (Button)findViewById(R.id.launchHintBtn);
        if(launchHintButton != null){
            launchHintButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showHint();
                }
            });
        }

        closeHintButton = (Button)findViewById(R.id.closeHintBtn);

        if(closeHintButton != null){
            closeHintButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    hideHint();
                }
            });
        }

        setupAdvancedOptions();

        advancedOptionsButton = (Button)findViewById(R.id.launchAdvancedOptionsBtn);

        if (advancedOptionsButton != null){
            advancedOptionsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showAdvancedOptions();
                }
            });

        }

        // Passing the activity as listener routes the fragment's tile taps to onTileClick.
        colorTilesFragment = new ColorTilesFragment(this);

        borderTilesButton = (Button)findViewById(R.id.borderTilesIcon);
        if (borderTilesButton != null){
            borderTilesButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    colorTilesFragment.showContainer(R.id.colorTilesFragmentContainer);
                }
            });
        }


        // The action bar's next button is the only entry to shareCollage.
        View theBtn = getDelegate().showNextButton(R.string.next);
        if(theBtn != null){
            theBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    shareCollage();
                }
            });
        }
        candidatesScroll = (HorizontalScrollView) findViewById(R.id.filterCandidatesScrollView);
        candidatesScroll.setFadingEdgeLength(100);
        candidatesScroll.setHorizontalFadingEdgeEnabled(true);

        ViewGroup root = (ViewGroup)findViewById(R.id.collageViewRoot);

        // The layout's collageView is only a placeholder: its layout params are moved onto the
        // custom container, it is hidden, and the container is inserted at index 0 of the root so
        // it sits beneath the root's other children.
        FrameLayout dummyView = (FrameLayout)findViewById(R.id.collageView);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)dummyView.getLayoutParams();

        // The container decides who gets touches: while a swap animation runs the children get
        // everything; while busy the container takes the gesture and onTouchEvent swallows it;
        // otherwise it watches two-finger gestures for a swap and takes the rest of the gesture
        // only for free-form collages.
        collageContainer = new FrameLayout(this){
            @Override public boolean onInterceptTouchEvent(MotionEvent ev) {
                // busyCount is checked only when no swap is running, so an in-progress swap never
                // blocks its own views from receiving touches.
                if(!swapping){
                    if(busyCount != 0){
                        return true;
                    }
                }else{
                    return false;
                }

                // The action value is masked with ACTION_MASK so the pointer-index bits carried by
                // pointer events do not affect the switch.
                com.sonyericsson.zoom.e multiTouchDetector = com.sonyericsson.zoom.e.a(ev);

                int actionIndex = multiTouchDetector.a();

                switch(actionIndex & MotionEvent.ACTION_MASK){
                    case MotionEvent.ACTION_POINTER_DOWN:
                        {
                            float x1 = multiTouchDetector.a(0);
                            float y1 = multiTouchDetector.b(0);
                            // Hit testing here uses the shapes' geometry at preview size, not the
                            // views, which suits fixed layouts where each view sits exactly over
                            // its shape.
                            int shapeIndex1 = findShapeIndex(currentFilter.getCollage(),x1,y1);
                            if(shapeIndex1 >= 0){
                                float x2 = multiTouchDetector.a(1);
                                float y2 = multiTouchDetector.b(1);
                                int shapeIndex2 = findShapeIndex(currentFilter.getCollage(),x2,y2);

                                if(shapeIndex2 >= 0 && shapeIndex2 != shapeIndex1){
                                    firstSelected = getTouchImageView(shapeIndex1);
                                    secondSelected = getTouchImageView(shapeIndex2);
                                }
                            }
                        }
                        break;
                    case MotionEvent.ACTION_POINTER_UP:
                        {
                            float x1 = multiTouchDetector.a(0);
                            float y1 = multiTouchDetector.b(0);
                            int shapeIndex1 = findShapeIndex(currentFilter.getCollage(),x1,y1);
                            if(shapeIndex1 >= 0){
                                float x2 = multiTouchDetector.a(1);
                                float y2 = multiTouchDetector.b(1);
                                int shapeIndex2 = findShapeIndex(currentFilter.getCollage(),x2,y2);

                                if(shapeIndex2 >= 0 && shapeIndex2 != shapeIndex1){
                                    TouchImageView shape1View = getTouchImageView(shapeIndex1);
                                    TouchImageView shape2View = getTouchImageView(shapeIndex2);

                                    // A swap happens only if both fingers lift over the same two
                                    // shapes, in the same order, that they landed on; any other
                                    // pair cancels the selection.
                                    if(firstSelected == shape1View && secondSelected == shape2View){
                                        swapShapes();
                                    }else{
                                        firstSelected = secondSelected = null;
                                    }
                                }
                            }

                        }
                        break;
                }

                // Returning true for free-form collages sends the rest of the gesture to the
                // container's touch listener, which forwards it to the chosen tile; fixed layouts
                // let the children handle it.
                if(currentFilter.getCollage().isFreeForm()){
                    return true;
                }

                return false;
            }

            // Consuming every event that reaches the container keeps intercepted gestures,
            // including those swallowed while busy, from falling through to views behind it.
            @Override public boolean onTouchEvent(MotionEvent event) {
                return true;
            }
        };

        setupTouchListener();

        collageContainer.setLayoutParams(params);
        dummyView.setVisibility(View.GONE);
        root.addView(collageContainer, 0);
    }

    /**
     * Looks for a real free-form collage among the two-image layouts first, and builds a two-shape
     * layout by hand only if the catalog has none.
     */
    private void ensureFreeFormCollage(){

        List<Collage> collages = CollageCatalog.getCollages(2);

        for(Collage collage : collages){
            if (collage.isFreeForm()){
                defaultFreeFormCollage = collage;
                break;
            }
        }

        // The two fallback shapes sit at different centres and start tilted in opposite
        // directions, so the thumbnail shows them overlapping.
        if (defaultFreeFormCollage == null){
            List<SZShape> shapes = new ArrayList<SZShape>();

            {

                SZShape shape = new SZShape();
                shape.setCenterX(40);
                shape.setCenterY(40);
                shape.setInitialAngle(-7);

                shapes.add(shape);
            }

            {

                SZShape shape = new SZShape();
                shape.setCenterX(60);
                shape.setCenterY(60);
                shape.setInitialAngle(7);

                shapes.add(shape);
            }

            defaultFreeFormCollage = new Collage();
            defaultFreeFormCollage.setShapes(shapes);
        }
    }

    /**
     * Gesture handling for free-form collages: one finger drags or taps the top-most tile under
     * it, and a tap under a second long enough brings that tile to the front. All state lives in
     * this listener and is reset at each first-finger down.
     */
    private void setupTouchListener(){

        collageContainer.setOnTouchListener(new View.OnTouchListener(){

            // Recomputed as true on each event; ACTION_MOVE clears it when a second finger makes
            // the gesture a two-tile pick rather than a manipulation of one tile.
            private boolean drag;
            // touch state is kept across events of one gesture
            private int drawIndex = -1;
            // Index of the tile under the second finger, or -1 if none or no second finger.
            private int anchorIndex = -1;
            // Where the first and second fingers landed, kept to tell taps (lift within
            // isWithinRadius) from drags.
            private PointF firstStartPoint = null;
            private PointF secondStartPoint = null;
            // Time of the first finger's down, used both for the 200 ms dimming delay and for the
            // tapTimeout limit.
            private long downTime = System.currentTimeMillis();
            // Milliseconds within which a lift still counts as a tap.
            private long tapTimeout = 1000;

            // Returning false when the collage is not free-form or work is pending lets the
            // container's onTouchEvent consume the event instead.
            @Override public boolean onTouch(View view, MotionEvent event) {
                boolean retVal = true;
                if(currentFilter.getCollage().isFreeForm() && busyCount == 0){

                    com.sonyericsson.zoom.e multiTouchDetector = com.sonyericsson.zoom.e.a(event);

                    drag = true;

                    switch(multiTouchDetector.a() & MotionEvent.ACTION_MASK){
                        case MotionEvent.ACTION_DOWN:
                        {
                            // A new gesture discards everything left over from the previous one
                            // before hit testing.
                            downTime = System.currentTimeMillis();
                            anchorIndex = drawIndex = -1;
                            firstStartPoint = secondStartPoint = null;

                            // findShapeAt searches from the last child down, so where tiles
                            // overlap the one drawn on top is chosen.
                            drawIndex = findShapeAt(multiTouchDetector.b(), multiTouchDetector.c());

                            if (drawIndex != -1){
                                firstStartPoint = new PointF(multiTouchDetector.b(), multiTouchDetector.c());
                            }
                        }
                        break;
                        case MotionEvent.ACTION_MOVE:
                        {
                            if(drawIndex != -1){
                                // After 200 ms of holding a tile every tile is dimmed to 0.7 alpha
                                // as feedback; a quick tap lifts before this.
                                if(System.currentTimeMillis() - downTime > 200){
                                    scaleViews(0.7f);
                                }
                                // The drag is suppressed when the second finger rests on another
                                // tile, or on empty space, but not when both fingers are on the
                                // same tile.
                                if(anchorIndex != -1){
                                    if(drawIndex != anchorIndex){
                                        drag = false;
                                    }
                                }else if(secondStartPoint != null){
                                    drag = false;
                                }
                            }
                        }
                        break;
                        case MotionEvent.ACTION_POINTER_DOWN:
                        {
                            if(drawIndex > -1){
                                // The second pointer is only tracked when the first finger started
                                // on a tile.
                                anchorIndex = findShapeAt(multiTouchDetector.a(1), multiTouchDetector.b(1));
                                secondStartPoint = new PointF(multiTouchDetector.a(1), multiTouchDetector.b(1));
                            }
                        }
                        break;
                        case MotionEvent.ACTION_UP:
                        {
                            // Lifting the last finger undims the tiles; if the finger ended within
                            // 10 px of its start and the gesture lasted under tapTimeout, the
                            // tapped tile is animated and moved to the front by enqueueAnimations.
                            if(firstStartPoint != null){
                                if(drawIndex != -1){
                                    scaleViews(1.0f);
                                }
                                if(isWithinRadius(firstStartPoint.x, firstStartPoint.y, multiTouchDetector.b(), multiTouchDetector.c())){
                                    if (drawIndex != -1 && (System.currentTimeMillis()-downTime<tapTimeout)) {
                                        int[] indexes = new int[]{drawIndex};
                                        enqueueAnimations(indexes);
                                    }
                                }
                                drawIndex = -1;
                                firstStartPoint = null;
                            }
                        }
                        break;
                        case MotionEvent.ACTION_POINTER_UP:
                        {
                            // Undims on any second-finger lift; the pair selection below needs
                            // both fingers to have started on different tiles, both lifts near
                            // their starts, and the whole gesture under tapTimeout.
                            if(drawIndex != -1 || anchorIndex != -1) scaleViews(1.0f);
                            if(firstStartPoint != null && secondStartPoint != null){
                                if(drawIndex != anchorIndex){
                                    if(isWithinRadius(firstStartPoint.x, firstStartPoint.y, multiTouchDetector.a(0), multiTouchDetector.b(0))){
                                        if (drawIndex != -1){
                                            if(isWithinRadius(secondStartPoint.x,secondStartPoint.y,multiTouchDetector.a(1),multiTouchDetector.b(1))){
                                                if(anchorIndex != -1){
                                                    if(System.currentTimeMillis()-downTime<tapTimeout){
                                                        firstSelected = getTouchImageView(drawIndex);
                                                        secondSelected = getTouchImageView(anchorIndex);
                                                        // swapShapes is reached from this path only when the
                                                        // collage is not free-form; either way the two views
                                                        // stay recorded as the selection.
                                                        if(!currentFilter.getCollage().isFreeForm()){
                                                            swapShapes();
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }

                                    // The gesture state is reset only when the fingers were on
                                    // different tiles, so a same-tile pinch keeps its tracking for
                                    // the remaining moves.
                                    drawIndex = anchorIndex = -1;
                                    firstStartPoint = secondStartPoint = null;
                                }
                            }
                        }
                        break;
                    }

                    // The raw event goes to the touched tile only while dragging is allowed, so
                    // the tile sees every pointer event of a single-tile gesture.
                    if(drawIndex != -1 && drag){
                        TouchImageView touchImageView = viewAt(drawIndex);

                        if(touchImageView != null){
                            touchImageView.handleTouch(event);
                        }
                    }
                }
                else{
                    retVal = false;
                }
                return retVal;
            }
        });
    }

    /**
     * Despite its parameter name, the value is applied as view alpha to every tile view; 0.7f dims
     * and 1.0f restores.
     */
    private void scaleViews(float scale){
        if(currentFilter != null){
            List<ShapeTile> shapeTiles = currentFilter.getShapeTiles();

            if(shapeTiles != null){
                for(int t=shapeTiles.size()-1;t>=0;t--){
                    TouchImageView view = getTouchImageView(t);
                    if(view != null) view.setViewAlpha(scale);
                }
            }
        }
    }

    /**
     * Compares squared distances with 100, i.e. a radius of 10 pixels: (0,0) to (6,8) gives
     * 36+64=100 and counts, while (0,0) to (8,8) gives 128 and does not.
     */
    public static boolean isWithinRadius(float x1, float y1, float x2, float y2){
        return Math.pow((y1-y2), 2) + Math.pow((x1-x2), 2) <= 100;
    }

    /**
     * Queues tile indexes for the click animation and starts it; the indexes run one after another
     * because each finished animation starts the next.
     */
    void enqueueAnimations(int... animatedViewIndexes){
        if(animatedViewIndexes != null){
            for(int t=0;t<animatedViewIndexes.length;t++){
                pendingAnimations.add(animatedViewIndexes[t]);
            }
            runNextAnimation();
        }
    }

    /**
     * Head of the queue is the tile currently animating; it is only removed in onAnimationEnd.
     */
    private Queue<Integer> pendingAnimations = new LinkedList<Integer>();

    /**
     * Peeks instead of polling so the index stays queued until its animation finishes and the end
     * callback knows which tile to move.
     */
    void runNextAnimation(){
        Integer index = pendingAnimations.peek();
        Logger.debug("setting animation");
        if (index != null) {
            TouchImageView view = viewAt(index);
            if (view != null) {
                Animation animation = AnimationUtils.loadAnimation(activity, R.anim.image_click);
                animation.setDuration(300);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // With images [A,B,C] and index 0 finished: view 0 becomes the last child,
                        // tags are renumbered to the new child order, and images and shapes become
                        // [B,C,A], so position t still names the same tile everywhere.
                        synchronized (pendingAnimations) {
                            Integer animationIndex = pendingAnimations.poll();

                            if(animationIndex != null){
                                viewAt(animationIndex).bringToFront();
                                // Tags are rewritten from the current child order because
                                // bringToFront has just shifted every child after the moved one
                                // down by one.
                                for(int index=0;index<images.size();index++){
                                    getTouchImageView(index).setTag(index);
                                }

                                moveImageToEnd(animationIndex);
                                moveShapeToEnd(animationIndex);
                            }
                        }
                        // Continues with the next queued index; in swapShapes' free-form path the
                        // queue holds the higher index first, so moving it to the end leaves the
                        // lower index pointing at the same tile for the second step.
                        if (pendingAnimations.peek() != null) {
                            runNextAnimation();
                        }
                    }
                });
                view.startAnimation(animation);
            }
        }
    }

    /**
     * Moves the shape and its tile together so the shape list and tile list stay parallel; the
     * last index is already at the end and out-of-range indexes are ignored, both as no-ops.
     */
    private void moveShapeToEnd(int index){
        List<SZShape> shapes = currentFilter.getCollage().getShapes();
        List<ShapeTile> shapeTiles = currentFilter.getShapeTiles();

        if(index >= 0 && index < shapes.size()-1){
            SZShape shape = shapes.get(index);
            ShapeTile shapeTile = shapeTiles.get(index);

            shapes.remove(index);
            shapeTiles.remove(index);

            shapes.add(shape);
            shapeTiles.add(shapeTile);
        }
    }

    /**
     * Same end-move as moveShapeToEnd for the image list; with three images, indexes 0 and 1 move,
     * while 2 and out-of-range values change nothing.
     */
    private void moveImageToEnd(int index){
        int lastIndex = images.size();

        if(index >= 0 && index < lastIndex-1){
            GalleryImage image = images.get(index);

            images.remove(index);

            images.add(image);
        }
    }

    /**
     * Maps the -1 "no tile" marker used by the touch listener to null instead of asking the
     * container for child -1.
     */
    private TouchImageView viewAt(int index){
        TouchImageView view = null;

        if(index != -1){
            view = getTouchImageView(index);
        }

        return view;
    }

    /**
     * Walks from the last child to the first so the top-most tile under the point wins; returns -1
     * if no tile view contains it.
     */
    private int findShapeAt(float x, float y){
        int retVal = -1;
        List<SZShape> shapes = currentFilter.getCollage().getShapes();

        if(shapes != null){
            int count = shapes.size();
            int index = count-1;

            for(;index >= 0; --index){
                TouchImageView view = getTouchImageView(index);
                if(view.containsPoint(x,y)){
                    retVal = index;
                    break;
                }
            }
        }

        return retVal;
    }

    /**
     * Wires the panel's sliders and reset buttons; each slider applies its value only when the
     * finger lifts, since every onProgressChanged is empty.
     */
    private void setupAdvancedOptions(){

        advancedOptionsView = (ViewGroup)findViewById(R.id.advancedOptionsView);

        if (advancedOptionsView != null){

            // The panel starts hidden and is opened with advancedOptionsButton.
            advancedOptionsView.setVisibility(View.GONE);

            Button closeBtn = (Button)findViewById(R.id.closeAdvancedOptionsBtn);
            if (closeBtn != null){
                closeBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        hideAdvancedOptions();
                    }
                });
            }

            View innerBorderView = findViewById(R.id.innerBorderColorTilesView);
            if(innerBorderView != null){
                // A second fragment instance for the panel's color tiles; its taps also arrive in
                // onTileClick, which tells them apart by whether this panel is visible.
                ColorTilesFragment colorTilesFragment = new ColorTilesFragment(this);
                colorTilesFragment.setLayoutVariant(1);
                colorTilesFragment.showContainer(R.id.innerBorderColorTilesContainer);

            }

            // The inner border separates tiles, so it is offered only when there is more than one
            // image.
            if(images.size() == 1){
                hideInnerBorderSlider();
            }else{
                setupSlider(
                        R.id.innerBorderSliderBarView,
                        R.id.innerBorderSlider,
                        R.id.innerBorderSliderReset,
                        RenderParams.toProgress(30.0f),
                        RenderParams.toProgress(1.2f),
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            // Both params get the same inner border, and the round corner slider
                            // is rebuilt because the filter's maximum corner radius is computed
                            // from the params.
                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {

                                int progress = seekBar.getProgress();

                                float threshold = RenderParams.fromProgress((float) progress);

                                currentParams.setInnerBorder(threshold);
                                previewParams.setInnerBorder(threshold);

                                setupRoundCornerSlider();
                                refreshCollage();
                            }
                        },
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                SeekBar seek = (SeekBar)findViewById(R.id.innerBorderSlider);
                                seek.setProgress(RenderParams.toProgress(1.2f));

                                currentParams.setInnerBorder(1.2f);
                                previewParams.setInnerBorder(1.2f);

                                setupRoundCornerSlider();
                                refreshCollage();
                            }
                        }
                );
            }

            setupOuterBorderSlider();
            setupRoundCornerSlider();

            // Aspect ratio slider from 0 to 100, starting and resetting at 50; computeWidth and
            // computeHeight turn the position into an output width and height.
            setupSlider(
                    R.id.aspectRatioSliderBarView,
                    R.id.aspectRatioSlider,
                    R.id.aspectRatioSliderReset,
                    100,
                    50,
                    new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                            int value = seekBar.getProgress();

                            int w = RenderParams.computeWidth(value);
                            int h = RenderParams.computeHeight(value);

                            // Only currentParams gets the new size; refreshCollage copies it into
                            // previewParams in layoutCollage before scaling it to the screen.
                            currentParams.setWidth(w);
                            currentParams.setHeight(h);

                            setupRoundCornerSlider();
                            refreshCollage();
                        }
                    },
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            SeekBar seek = (SeekBar)findViewById(R.id.aspectRatioSlider);

                            seek.setProgress(50);

                            int w = RenderParams.computeWidth(50);
                            int h = RenderParams.computeHeight(50);

                            currentParams.setWidth(w);
                            currentParams.setHeight(h);

                            setupRoundCornerSlider();
                            refreshCollage();
                        }
                    }
            );
        }
    }

    /**
     * Recomputes the allowed range after any change that affects it, clamps the current radius
     * into it and rebuilds the slider with both values.
     */
    private void setupRoundCornerSlider(){
        int maxCornerRadius = currentFilter.getMaxCornerRadius(currentParams);

        int curCornerRadius;

        // For example, with a maximum of 3 a radius of 7 becomes 3, while an in-range 4.6 is
        // rounded to 5 by adding 0.5 and truncating.
        if(currentParams.getCornerRadius() > maxCornerRadius){
            curCornerRadius = maxCornerRadius;
        }else if(currentParams.getCornerRadius() == 0){
            curCornerRadius = 0;
        }else{
            curCornerRadius = (int)((currentParams.getCornerRadius() != 0 ? currentParams.getCornerRadius() : 0) + 0.5f);
        }

        currentParams.setRoundCorner(curCornerRadius);
        previewParams.setRoundCorner(curCornerRadius);

        // Slider positions come from RenderParams.toProgress, and fromProgress converts them back
        // in the listener.
        setupSlider(
                R.id.roundCornerSliderBarView,
                R.id.roundCornerSlider,
                R.id.roundCornerSliderReset,
                RenderParams.toProgress((float)maxCornerRadius),
                RenderParams.toProgress((float)curCornerRadius),
                new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        int progress = seekBar.getProgress();
                        float cornerRadius = RenderParams.fromProgress((float) progress);
                        currentParams.setRoundCorner(cornerRadius);
                        previewParams.setRoundCorner(cornerRadius);

                        // Free-form tiles draw their own corners, so the radius goes straight to
                        // the views and only fixed layouts need a full refresh.
                        applyCornerRadius(cornerRadius);

                        if(!currentFilter.getCollage().isFreeForm()){
                            refreshCollage();
                        }
                    }
                },
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Reset sets the radius to zero and then rebuilds the slider so its range
                        // matches the current params.
                        float cornerRadius = 0.0f;
                        SeekBar seek = (SeekBar)findViewById(R.id.roundCornerSlider);
                        seek.setProgress(RenderParams.toProgress(cornerRadius));

                        currentParams.setRoundCorner(cornerRadius);
                        previewParams.setRoundCorner(cornerRadius);

                        applyCornerRadius(cornerRadius);

                        setupRoundCornerSlider();
                        if(!currentFilter.getCollage().isFreeForm()){
                            refreshCollage();
                        }
                    }
                }
        );
    }

    /**
     * Clamps the outer border to the limit of the current collage type and rebuilds the slider;
     * refreshCollage calls it too, so switching to free-form turns a border of 10 into 3.6.
     */
    private void setupOuterBorderSlider(){

        // previewParams is clamped together with currentParams so the screen and the final render
        // use the same thickness.
        if(currentParams.getOuterBorder() > getMaxBorderThickness()){
            currentParams.setOuterBorder(getMaxBorderThickness());
            previewParams.setOuterBorder(getMaxBorderThickness());
        }

        setupSlider(
                R.id.outerBorderSliderBarView,
                R.id.outerBorderSlider,
                R.id.outerBorderSliderReset,
                RenderParams.toProgress(getMaxBorderThickness()),
                RenderParams.toProgress(currentParams.getOuterBorder()),
                new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        int progress = seekBar.getProgress();
                        float newThickness = RenderParams.fromProgress((float) progress);
                        currentParams.setOuterBorder(newThickness);
                        previewParams.setOuterBorder(newThickness);

                        applyBorderThickness(newThickness);
                        setupRoundCornerSlider();
                        if(!currentFilter.getCollage().isFreeForm()){
                            refreshCollage();
                        }
                    }
                },
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Reset uses 1.8, which fits under both the free-form and fixed-layout
                        // maximum.
                        float outerBorder = 1.8f;
                        SeekBar seek = (SeekBar)findViewById(R.id.outerBorderSlider);
                        seek.setProgress(RenderParams.toProgress(outerBorder));
                        currentParams.setOuterBorder(outerBorder);
                        previewParams.setOuterBorder(outerBorder);
                        applyBorderThickness(outerBorder);
                        setupRoundCornerSlider();
                        if (!currentFilter.getCollage().isFreeForm()) {
                            refreshCollage();
                        }
                    }
                }
        );
    }

    /**
     * Free-form tiles have a much lower border ceiling than fixed layouts.
     */
    private float getMaxBorderThickness(){
        if(currentFilter.getCollage().isFreeForm()){
            return 3.6f;
        }

        return 30.0f;
    }

    private void hideAdvancedOptions(){
        advancedOptionsView.setVisibility(View.GONE);
    }

    /**
     * Shows the slider row, sets range and position, and replaces both listeners, so calling it
     * again for the same slider never stacks handlers.
     */
    private void setupSlider(int containerViewID, int sliderID, int resetBtnID, int max, int currentProgress, SeekBar.OnSeekBarChangeListener onSeekBarChangeListener, View.OnClickListener onClickListener) {
        findViewById(containerViewID).setVisibility(View.VISIBLE);
        SeekBar slider = (SeekBar)findViewById(sliderID);
        Button resetBtn = (Button)findViewById(resetBtnID);

        // The maximum is set before the progress so the progress is bounded by the new range, and
        // the progress is set before the new listener is attached.
        slider.setMax(max);
        slider.setProgress(currentProgress);
        slider.setOnSeekBarChangeListener(onSeekBarChangeListener);
        resetBtn.setOnClickListener(onClickListener);
    }

    /**
     * Only free-form tiles draw their own border; fixed layouts get theirs from the overlay
     * rendered in updatePreview.
     */
    private void applyBorderThickness(float thickness){
        if(currentFilter.getCollage().isFreeForm()){
            for(int t=0;t<images.size();t++){
                TouchImageView tiv = getTouchImageView(t);

                if(tiv != null){
                    tiv.setBorderThickness(thickness);
                }
            }
        }
    }

    /**
     * Same rule as applyBorderThickness: corner radius is pushed into the views only for free-form
     * collages.
     */
    private void applyCornerRadius(float cornerRadius){
        if(currentFilter.getCollage().isFreeForm()){
            for(int t=0;t<images.size();t++){
                TouchImageView tiv = getTouchImageView(t);

                if(tiv != null){
                    tiv.setCornerRadius(cornerRadius);
                }
            }
        }
    }

    /**
     * Rebuilds the thumbnail strip with one 100x100 rendering per filter, each tapping through to
     * selectFilter, then scrolls toward the current filter.
     */
    private void populateFilterCandidates(){
        LinearLayout candidatesContainer = (LinearLayout) findViewById(R.id.filterCandidatesView);
        candidatesContainer.removeAllViews();

        int scrollTo = 0;

        for(int t=0;t<filterList.size();t++){
            final CollageFilter filter = filterList.get(t);
            final Collage collage = filter.getCollage();

            // Adds 100 for every filter up to and including the current one: with the current
            // filter at index 2 the strip scrolls by 300.
            if (currentFilter != null && (t <= currentFilter.getIndex())) scrollTo += 100;

            RenderParams params = new RenderParams(100,100);

            int border_color = getResources().getColor(R.color.link_color);
            Bitmap bitmap;

            // A free-form collage's own shapes are not used for its thumbnail; the fixed two-shape
            // layout from ensureFreeFormCollage is drawn instead.
            if (collage.isFreeForm()){
                ensureFreeFormCollage();
                bitmap = CollageRenderer.render(activity, defaultFreeFormCollage, params, border_color);
            }else{
                bitmap = CollageRenderer.render(activity, collage, params, Integer.valueOf(border_color), false);
            }
            
            LinearLayout parent = (LinearLayout) getLayoutInflater().inflate(R.layout.filterbutton, null);
            
            TextView label = (TextView)parent.findViewById(R.id.filterLabel);
            if (label != null) {
                label.setVisibility(View.GONE);
            }
            
            ImageView thumbView = (ImageView) parent.findViewById(R.id.filterImage);
            thumbView.setImageBitmap(bitmap);
            
            parent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    selectFilter(filter);
                }
            });
            candidatesContainer.addView(parent);
        }

        if (candidatesScroll != null){

            final int scrollOffset = scrollTo;

            // The scroll runs 200 ms later rather than inline.
            candidatesScroll.postDelayed(new Runnable() {
                @Override
                public void run() {
                    candidatesScroll.smoothScrollBy(scrollOffset, 0);
                }
            }, 200);
        }

    }

    /**
     * The hint and its launch button swap visibility, so only one of them shows at a time.
     */
    private void showHint(){
        launchHintButton.setVisibility(View.GONE);
        hintView.setVisibility(View.VISIBLE);
    }

    private void hideHint(){
        hintView.setVisibility(View.GONE);
        launchHintButton.setVisibility(View.VISIBLE);
    }

    /**
     * The inner border color tiles only apply to free-form collages, so they are hidden for fixed
     * layouts each time the panel opens.
     */
    private void showAdvancedOptions(){
        View colorTilesContainer = findViewById(R.id.innerBorderColorTilesView);
        if(currentFilter.getCollage().isFreeForm()){
            colorTilesContainer.setVisibility(View.VISIBLE);
        }else{
            colorTilesContainer.setVisibility(View.GONE);
        }

        advancedOptionsView.setVisibility(View.VISIBLE);
    }

    /**
     * Renders the background, and for fixed layouts the border overlay, on a worker thread, then
     * installs them on the UI thread.
     */
    private void updatePreview(final boolean progressBar){
        if (collageContainer != null && currentFilter != null){
            Thread actionThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // Each stage holds its own count: this thread until it has posted its UI work,
                    // and the posted runnable while it runs.
                    ++busyCount;
                    if (progressBar) showProgress();
                    updateAdvancedButton();
                    // The background comes from currentParams and is tiled by CollageDrawable
                    // rather than stretched to the container.
                    final Bitmap background = CollageRenderer.renderBackground(activity, currentParams.getBackground());
                    final CollageDrawable drawable = new CollageDrawable(getResources(), background);

                    final Bitmap borderBitmap;

                    // Fixed layouts draw their borders as one overlay bitmap at preview size;
                    // free-form tiles draw their own, so no overlay is made.
                    if (!currentFilter.getCollage().isFreeForm()){
                        borderBitmap = CollageRenderer.render(activity, currentFilter.getCollage(), previewParams, null, false);
                    }else{
                        borderBitmap = null;
                    }

                    runOnUiThread(getDelegate().wrapRunnable(new Runnable() {
                        @Override
                        public void run() {
                            ++busyCount;
                            collageContainer.setBackgroundDrawable(drawable);

                            if (!currentFilter.getCollage().isFreeForm()){
                                // The old overlay is found by its tag and removed before the new
                                // one is added, so repeated previews never stack overlays.
                                View border = collageContainer.findViewWithTag("CollageBorder");

                                if (border != null){
                                    collageContainer.removeView(border);
                                }

                                if (borderBitmap != null){
                                    ImageView borderView = new ImageView(activity);
                                    borderView.setLayoutParams(new FrameLayout.LayoutParams(
                                            previewParams.getWidth(), previewParams.getHeight()));
                                    borderView.setImageBitmap(borderBitmap);
                                    borderView.setTag("CollageBorder");

                                    // The overlay is added as the last child so it covers the tile
                                    // views, whose child indexes 0..n-1 stay unchanged.
                                    collageContainer.addView(borderView);
                                }
                            }
                            --busyCount;
                        }
                    }));

                    // hideProgress posts to the UI thread, so it runs after the install runnable
                    // posted above.
                    if (progressBar) hideProgress();
                    --busyCount;
                }
            });

            actionThread.start();
        }
    }

    private void showProgress(){
        runOnUiThread(getDelegate().wrapRunnable(new Runnable() {
            @Override
            public void run() {
                loadingBar.setVisibility(View.VISIBLE);

            }
        }));
    }

    private void hideProgress(){
        runOnUiThread(getDelegate().wrapRunnable(new Runnable() {
            @Override
            public void run() {
                loadingBar.setVisibility(View.GONE);
            }
        }));
    }
    
    /**
     * Fits the output aspect ratio of currentParams into the space under the root view, leaving a
     * 20-pixel margin on each axis, and sizes collageContainer and previewParams to the result.
     */
    private void layoutCollage(){
        previewParams.setHeight(currentParams.getHeight());
        previewParams.setWidth(currentParams.getWidth());

        int screenWidth = ScreenUtils.getScreenWidth(activity);
        ViewGroup root = (ViewGroup)findViewById(R.id.collageViewRoot);
        // Needs the root's measured height, which is why onResume posts this work instead of
        // running it inline.
        int availableHeight = root.getHeight()-20;
        int availableWidth = screenWidth - 20;

        int finalWidth;
        int finalHeight;

        //if we need adjustment
        int dealtWidth = (int)(availableHeight*1.0f*previewParams.getWidth()/previewParams.getHeight() + 0.5f);
        // For a 1000x500 output, root height 820 and screen width 480: the height-driven width is
        // 800*1000/500=1600 > 480, so the size becomes 460 by 230; a 500x1000 output gives width
        // 400, which fits, so 400 by 800. The comparison is against the full screen width.
        if (dealtWidth > screenWidth) {
            finalWidth = availableWidth;
            finalHeight = (int)(availableWidth*1.0f*previewParams.getHeight()/previewParams.getWidth() + 0.5f);
        } else {
            finalHeight = availableHeight;
            finalWidth = dealtWidth;
        }

        // From here previewParams holds screen pixels, which all shape geometry, hit testing and
        // overlay rendering use.
        previewParams.setHeight(finalHeight);
        previewParams.setWidth(finalWidth);
        android.view.ViewGroup.LayoutParams containerParams = collageContainer.getLayoutParams();
        containerParams.width = previewParams.getWidth();
        containerParams.height = previewParams.getHeight();
        collageContainer.setLayoutParams(containerParams);
    }
    
    /**
     * Swaps the images of firstSelected and secondSelected: free-form tiles are reordered by
     * queueing click animations, while fixed layouts fade both tiles, exchange and reload their
     * bitmaps, and fade back.
     */
    private void swapShapes(){

        // Synchronizes on the activity so two swap requests cannot interleave their checks and
        // state changes.
        synchronized (this){
            if(collageContainer == null || currentFilter == null){
                firstSelected = secondSelected = null;
                return;
            }

            if(firstSelected == null || secondSelected == null){
                firstSelected = secondSelected = null;
                return;
            }

            // Blocks the container's interception until the animations end, so the selected views
            // keep receiving touches.
            swapping = true;

            // Tags hold the tile's position, and position t is also the image and shape index used
            // below.
            Integer firstSelectedTag = (Integer)firstSelected.getTag();
            final int firstIndex = (int)firstSelectedTag;
            Integer secondSelectedTag = (Integer)secondSelected.getTag();
            final int secondIndex = (int)secondSelectedTag;
            boolean isFreeForm = currentFilter.getCollage().isFreeForm();

            if (isFreeForm) {
                int frontIndex;

                if (firstIndex < secondIndex) {
                    frontIndex = firstIndex;
                } else {
                    frontIndex = secondIndex;
                }

                // With indexes 0 and 2 the queue is [2, 0]: tile 2 is moved to the end first
                // (already there), then tile 0 is brought to the front.
                int backIndex = firstIndex != frontIndex ? firstIndex : secondIndex;
                int[] indexes = new int[]{backIndex, frontIndex};
                enqueueAnimations(indexes);
                secondSelected = firstSelected = null;
                swapping = false;
            } else {
                // Both tiles fade to 0.7 alpha and stay there (fillAfter); only the second fade
                // has a listener, and it does the swap once that fade ends.
                Animation animation = new AlphaAnimation(1.0f, 0.7f);
                animation.setDuration(300);
                animation.setFillAfter(true);

                Animation anim2 = new AlphaAnimation(1.0f, 0.7f);
                anim2.setDuration(300);
                anim2.setFillAfter(true);
                anim2.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        List<SZShape> shapes = currentFilter.getCollage().getShapes();

                        SZShape shape1 = shapes.get(firstIndex);
                        SZShape shape2 = shapes.get(secondIndex);

                        // A tile keeps the other tile's previous pan and zoom only when both
                        // shapes have the same dimensions; otherwise the view receives null.
                        boolean hasEqualDimension = shape1.isEqualDimension(shape2);
                        int w1 = shape1.getWidth(previewParams);
                        int h1 = shape1.getHeight(previewParams);
                        int targetSize1 = (w1 >= h1 ? w1 : h1);

                        // After this, images[firstIndex] is the image that was shown in the second
                        // tile, so createBitmap(firstIndex, ...) loads it for the first tile.
                        swapImages(firstIndex, secondIndex);

                        // Both matrices are copied before any setImageBitmap call, so each tile
                        // can take the other's unchanged previous matrix.
                        Matrix matrix1 = new Matrix(firstSelected.getImageMatrix());
                        Matrix matrix2 = new Matrix(secondSelected.getImageMatrix());

                        Bitmap bitmap1 = createBitmap(firstIndex, targetSize1);

                        if (bitmap1 != null) {
                            firstSelected.setImageBitmap(bitmap1, true, hasEqualDimension ? matrix2 : null);
                        }

                        firstSelected.setTag(firstIndex);

                        int w2 = shape2.getWidth(previewParams);
                        int h2 = shape2.getHeight(previewParams);
                        int targetSize2 = (w2 >= h2 ? w2 : h2);

                        Bitmap bitmap2 = createBitmap(secondIndex, targetSize2);

                        if (bitmap2 != null) {
                            secondSelected.setImageBitmap(bitmap2, true, hasEqualDimension ? matrix1 : null);
                        }

                        secondSelected.setTag(secondIndex);

                        // One shared fade-back animation is started on both tiles; its end clears
                        // the selection and the swapping flag, reopening touch interception.
                        Animation restoreAnimation = new AlphaAnimation(0.7f, 1.0f);
                        restoreAnimation.setDuration(300);
                        restoreAnimation.setFillAfter(true);

                        firstSelected.startAnimation(restoreAnimation);
                        secondSelected.startAnimation(restoreAnimation);

                        restoreAnimation.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                firstSelected = secondSelected = null;
                                swapping = false;
                            }
                        });
                    }

                });

                // Starting both fades together lets the second fade's end, which has the listener,
                // act for both.
                firstSelected.startAnimation(animation);
                secondSelected.startAnimation(anim2);
            }
        }
    }

    /**
     * Passes REUSE as forceNew, so with false a cached bitmap that is large enough is kept.
     */
    private Bitmap createBitmap(int imageIndex, int targetSize){
        return createBitmapSafe(imageIndex, targetSize, REUSE);
    }

    private static final boolean REUSE = false;

    /**
     * Retries at half the target size after an out-of-memory error while the target is above 256:
     * 1000 fails, then 500, then 250, and at 250 the error is shown and null is returned.
     */
    private Bitmap createBitmapSafe(int imageIndex, int targetSize, boolean forceNew){
        Bitmap bitmap = null;

        try{
            bitmap = loadScaledBitmap(imageIndex, targetSize, forceNew);
        }catch(OutOfMemoryError e){
            // A collection is requested before the smaller retry.
            System.gc();
            if(targetSize > 256){
                int newTargetSize = targetSize/2;
                bitmap = createBitmapSafe(imageIndex, newTargetSize, forceNew);
            }else{
                Logger.logError("Error. Cannot complete operation");
                getDelegate().showError(R.string.error_could_no_complete_due_to_low_memory, (Runnable) null);
            }
        }

        return bitmap;
    }

    /**
     * Returns the image's cached bitmap if its larger side reaches the target, otherwise decodes a
     * new one from the content path and caches it on the GalleryImage.
     */
    private Bitmap loadScaledBitmap(int imageIndex, int targetSize, boolean forceNew) throws OutOfMemoryError {
        Bitmap bitmap = null;

        try{
            GalleryImage image = images.get(imageIndex);
            bitmap = image.getBitmap();

            // With forceNew the cached bitmap is recycled and forgotten, so a fresh decode always
            // follows.
            if(bitmap != null && forceNew){
                BitmapUtils.recycleBitmap(bitmap);

                bitmap = null;
                images.get(imageIndex).setBitmap(bitmap);
            }

            // The target is doubled and capped at 1024: a target of 300 asks for 600, and anything
            // above 512 asks for 1024.
            targetSize*=2;

            if (targetSize > 1024){
                targetSize = 1024;
            }

            // A cached bitmap of 512x384 fails a 600 target and its reference is dropped; a
            // 1024x768 one is reused.
            if (bitmap != null && !bitmap.isRecycled()){
                int w = bitmap.getWidth();
                int h = bitmap.getHeight();
                int maxSize = w >= h ? w : h;

                if (maxSize < targetSize){
                    bitmap = null;
                    images.get(imageIndex).setBitmap(bitmap);
                }
            }

            if (bitmap == null || bitmap.isRecycled()){
                bitmap = ImageUtil.decodeSampledBitmap(image.getContentPath(), targetSize, 0, false);
                images.get(imageIndex).setBitmap(bitmap);
            }
        }catch(OutOfMemoryError e){
            // The error is logged and rethrown so createBitmapSafe can retry at a smaller size.
            Logger.logError("Got out of memory error:" + e);
            throw e;
        }

        return bitmap;
    }

    /**
     * Exchanges two entries of images only; identical indexes or an index at or past the list size
     * change nothing.
     */
    private void swapImages(int firstIndex, int secondIndex){
        if(firstIndex == secondIndex) return;

        if(firstIndex >= images.size() || secondIndex >= images.size()) return;

        GalleryImage tempImage = images.get(firstIndex);

        images.set(firstIndex, images.get(secondIndex));
        images.set(secondIndex, tempImage);
    }
    
    /**
     * Creates the tile views: a worker thread decodes one bitmap per shape tile and posts each
     * view's creation to the UI thread in shape order.
     */
    private void addCollageViews(final boolean progressBar){

        if(collageContainer == null || currentFilter == null) return;

        Thread filterAdderThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // An empty tile list releases the count at once and creates nothing.
                ++busyCount;
                final List<ShapeTile> shapeTiles = currentFilter.getShapeTiles();
                if(shapeTiles == null || shapeTiles.size() == 0){
                    --busyCount;
                    return;
                }

                for(int t=0;t<shapeTiles.size();t++){
                    final int viewIndex = t;
                    final ShapeTile tile = shapeTiles.get(t);
                    // The shape's rectangle at preview size gives both the decode target and, for
                    // fixed layouts, the view's size and margins.
                    final int cropLeft = tile.getShape().getLeft(previewParams);
                    final int cropTop = tile.getShape().getTop(previewParams);
                    final int cropRight = tile.getShape().getRight(previewParams);
                    final int cropBottom = tile.getShape().getBottom(previewParams);
                    int w = cropRight-cropLeft;
                    int h = cropBottom - cropTop;
                    int targetSize = (w >= h ? w : h);

                    // Free-form tiles cover the whole container, so the decode target is the
                    // larger side of the preview instead of the shape.
                    if (currentFilter.getCollage().isFreeForm()){
                        targetSize = (previewParams.getWidth() > previewParams.getHeight()) ? previewParams.getWidth() : previewParams.getHeight();
                    }

                    // Decoding stays on the worker thread; a null bitmap means no view is added
                    // for that tile.
                    final Bitmap bitmap = createBitmap(t, targetSize);

                    // Runnables are posted in ascending order, so addView at viewIndex finds views
                    // 0..viewIndex-1 already present and pushes any border overlay after the
                    // tiles.
                    runOnUiThread(getDelegate().wrapRunnable(new Runnable() {
                        @Override
                        public void run() {
                            ++busyCount;
                            if(bitmap != null){
                                TouchImageView cropImageView = new TouchImageView(activity, currentFilter.getCollage(), tile);
                                cropImageView.setBorderThickness(currentParams.getOuterBorder());
                                cropImageView.setBorderShaderBitmap(currentFilter.getBorderBitmap(activity));
                                cropImageView.setDrawBorder(currentFilter.getCollage().isFreeForm());
                                cropImageView.setRotationEnabled(currentFilter.getCollage().isFreeForm());

                                android.widget.FrameLayout.LayoutParams layoutParams = null;

                                // Free-form tiles span the full container with their placement
                                // inside the view; fixed tiles are sized and offset to the shape's
                                // rectangle.
                                if (currentFilter.getCollage().isFreeForm()){
                                    layoutParams = new android.widget.FrameLayout.LayoutParams(
                                            previewParams.getWidth(), previewParams.getHeight());
                                }else{
                                    layoutParams = new android.widget.FrameLayout.LayoutParams(
                                            cropRight-cropLeft, cropBottom-cropTop);
                                    layoutParams.setMargins(cropLeft, cropTop, 0, 0);
                                }

                                cropImageView.setLayoutParams(layoutParams);
                                layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
                                // The tag starts as the position and is later read by swapShapes
                                // and renderCollageBitmap as the image index.
                                cropImageView.setTag(new Integer(viewIndex));
                                cropImageView.setAddAnimationDuration(300);
                                cropImageView.setImageBitmap(bitmap);
                                collageContainer.addView(cropImageView, viewIndex);

                                Matrix matrix = null;

                                // A saved matrix is reused only for positions that have one.
                                if(savedMatrices.size() > viewIndex){
                                    matrix = savedMatrices.get(viewIndex);
                                }

                                if(matrix != null){
                                    cropImageView.setImageMatrix(matrix);
                                }
                                cropImageView.setCornerRadius(currentParams.getCornerRadius());
                                cropImageView.invalidate();
                            }
                            --busyCount;
                        }
                    }));
                }
                --busyCount;
            }
        });

        filterAdderThread.start();

        // Both calls only post runnables to the UI thread.
        if (progressBar) showProgress();
        if (progressBar) hideProgress();
    }
    
    /**
     * Rebuilds the whole preview for the current filter and params; it does nothing while any
     * other work holds busyCount.
     */
    private void refreshCollage(){
        if (collageContainer == null || currentFilter == null) return;
        if (busyCount != 0) return;

        // Holding the count during this synchronous part keeps the slider and touch code from
        // starting another refresh in the middle.
        ++busyCount;

        // Clearing the children also clears any pending selection and swap, since the selected
        // views are gone.
        collageContainer.removeAllViews();
        firstSelected = null;
        secondSelected = null;
        swapping = false;
        
        // Layout runs first because the worker threads read previewParams for sizes.
        layoutCollage();

        updatePreview(true);
        addCollageViews(true);
        
        // The inner border applies only between tiles of a fixed layout with two or more images.
        if (currentFilter.getCollage().isFreeForm() == false && images.size() > 1){
            showInnerBorderSlider();
        }else{
            hideInnerBorderSlider();
        }

        // Re-clamps the outer border, since the limit differs between free-form and fixed
        // collages.
        setupOuterBorderSlider();
        --busyCount;
    }

    private void hideInnerBorderSlider(){
        findViewById(R.id.innerBorderSliderBarView).setVisibility(View.GONE);
    }

    private void showInnerBorderSlider(){
        findViewById(R.id.innerBorderSliderBarView).setVisibility(View.VISIBLE);
    }
    
    /**
     * Switches to another layout; tapping the current one or tapping while work is pending does
     * nothing.
     */
    private void selectFilter(CollageFilter filter){
        if (currentFilter.getCollage() == filter.getCollage()) return;
        if (busyCount != 0) return;

        // Saved matrices belong to the old layout's tiles, so they are dropped before switching.
        savedMatrices.clear();
        
        currentFilter = filter;

        refreshCollage();
        // The round corner slider is rebuilt because its maximum depends on the filter.
        setupRoundCornerSlider();
    }

    /**
     * Applies a background/border tile chosen from the main tiles fragment; choosing the tile
     * already in use does nothing.
     */
    private void applyBorderTile(BorderTile tile){
        if (currentFilter == null) return;
        // Tiles are compared by internal name, and only updatePreview runs, because the tile views
        // themselves do not change.
        if (currentParams.getBorderTileName().equals(tile.getInternalName())) return;

        currentParams.setBorderTileName(tile.getInternalName());
        previewParams.setBorderTileName(tile.getInternalName());
        updatePreview(true);
    }

    /**
     * Called from updatePreview's worker thread, so the button change is posted to the UI thread.
     */
    private void updateAdvancedButton(){
        if(advancedOptionsButton == null) return;

        runOnUiThread(getDelegate().wrapRunnable(new Runnable() {
            @Override
            public void run() {
                // The button shows as selected while a corner radius is set.
                advancedOptionsButton.setSelected(currentParams.getCornerRadius() > 0);
                advancedOptionsButton.setVisibility(View.VISIBLE);
            }
        }));
    }

    /**
     * Renders the collage at full size, saves it, and opens AddItem with the file, using request
     * code 31 that onActivityResult checks.
     */
    private void shareCollage(){
        showProgress();
        try{
            // The rendered bitmap is recycled right after saving; only the file path travels on.
            Bitmap collage = renderCollageBitmap();
            String filePath = AppState.saveToFile(activity, collage);
            BitmapUtils.recycleBitmap(collage);
    
            if (filePath != null){
                String packageName = activity.getPackageName();
                Intent photoIntent = new Intent(activity, AddItem.class);
                final String samplePath = filePath;
    
                // The media scan runs on its own thread so the screen does not wait for it.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        getDelegate().scanMediaFile(new File(samplePath));
                    }
                }).start();
    
                // Extras are keyed with the package name as prefix; the saved file is passed as
                // both filePath and inputFilePath, with rotation 0.
                photoIntent.putExtra(packageName + "itemType", "PH");
                photoIntent.putExtra(packageName + "rotation", 0);
                photoIntent.putExtra(packageName + "filePath", filePath);
                photoIntent.putExtra(packageName + "inputFilePath", filePath);
                photoIntent.putExtra(packageName + "mimeType", "image/jpeg");
                photoIntent.putExtra(packageName + "collage", currentFilter.getCollage().getInternalName());
    
                // Group and stream targets restored in onCreate are passed on unchanged when
                // present.
                if (groupDesc != null) photoIntent.putExtra(getPackageName() + "groupsToAddTo", groupDesc);
    
                if (StringUtil.isNotBlank(streamName)) photoIntent.putExtra(getPackageName() + "streamsToAddTo", streamName);
    
                loadingBar.setVisibility(View.INVISIBLE);
                activity.startActivityForResult(photoIntent, 31);
            }
        }catch(OutOfMemoryError e){
            // Out-of-memory during render or save shows the low-memory error; any other exception
            // is only logged.
            Logger.logError("Error. Low memory");
            getDelegate().showError(R.string.error_could_no_complete_due_to_low_memory, (Runnable) null);
        }catch(Exception e){
            Logger.logError("Unknown Error:" + e);
        }finally{
            // The progress bar is hidden whether the share succeeded or failed.
            hideProgress();
        }
    }

    /**
     * Returns how much the matrix scales a unit length: a uniform scale of 2, with or without
     * rotation, gives 2.
     */
    private float getRadiusDelta(Matrix matrix){
        float transformedOne = matrix.mapRadius(1);
        float transformedZero = matrix.mapRadius(0);
        float radiusDelta = transformedOne - transformedZero;
        return radiusDelta;
    }

    /**
     * Reused for each free-form tile border in renderCollageBitmap and reset before every use.
     */
    private Path clipPath = new Path();
    private RectF outerRect = new RectF();
    private RectF innerRect = new RectF();

    /**
     * Draws the collage at the size in currentParams, reproducing each tile's on-screen pan, zoom
     * and rotation, with borders and the background; returns null for a collage without shapes.
     */
    private Bitmap renderCollageBitmap(){
        Bitmap retVal = null;
        List<SZShape> shapes = currentFilter.getCollage().getShapes();

        if(shapes == null || shapes.size() == 0) return null;

        // Output size comes from currentParams, while the tile matrices are in preview pixels; the
        // code below converts between the two.
        int width = currentParams.getWidth();
        int height = currentParams.getHeight();

        // Fixed layouts start from the collage's own rendering at output size; free-form collages
        // start from an empty ARGB canvas.
        if (!currentFilter.getCollage().isFreeForm()){
            retVal = CollageRenderer.render(activity, currentFilter.getCollage(), currentParams, null, true);
        }else{
            retVal = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }

        Canvas canvas = new Canvas(retVal);
        Paint paint = new Paint();
        paint.setFilterBitmap(true);
        // DST_OVER draws each new layer beneath what is already there, so images end up under the
        // fixed-layout frame and the background, drawn last, shows only through the gaps.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OVER));
        paint.setAntiAlias(true);
        int count = shapes.size();
        int shapeIndex = 0;

        // free-form collages are drawn from the top-most view down
        if (currentFilter.getCollage().isFreeForm()){
            // Because of DST_OVER, the top-most tile has to be drawn first so lower tiles appear
            // underneath it.
            shapeIndex = count-1;
        }

        // t counts the shapes visited, while shapeIndex walks up for fixed layouts and down for
        // free-form ones.
        for(int t=0;t<count;){
            SZShape shape = shapes.get(shapeIndex);
            View view = getTouchImageView(shapeIndex);

            if(view != null && view instanceof TouchImageView){
                TouchImageView tiv = (TouchImageView)view;
                Matrix imageMatrix = tiv.getImageMatrix();

                float[] values = new float[9];
                imageMatrix.getValues(values);

                // Only scale and translation are read, which matches fixed-layout tiles; free-form
                // tiles use their whole matrix below.
                float scaleX = values[Matrix.MSCALE_X];
                float scaleY = values[Matrix.MSCALE_Y];
                float translateX = values[Matrix.MTRANS_X];
                float translateY = values[Matrix.MTRANS_Y];

                // Fixed layout: the part of the image visible in the tile is found from the tile's
                // matrix and stretched into the shape's output rectangle.
                if(currentFilter.getCollage().isFreeForm() == false){
                    Rect targetRect = new Rect();
                    targetRect.left = shape.getLeft(currentParams);
                    targetRect.top = shape.getTop(currentParams);
                    targetRect.right = shape.getRight(currentParams);
                    targetRect.bottom = shape.getBottom(currentParams);
                    Rect sourceRect = new Rect();
                    int shapeWidth = shape.getWidth(previewParams);
                    int shapeHeight = shape.getHeight(previewParams);

                    // With scale 0.5, translation (-100,-50) and a 200x150 shape at preview size,
                    // the source rectangle is left 200, top 100, right 600, bottom 400 in image
                    // pixels.
                    sourceRect.left = (int)((-translateX*1.0f)/scaleX);
                    sourceRect.top = (int)((-translateY*1.0f)/scaleY);
                    sourceRect.right = (int)(shapeWidth/scaleX + sourceRect.left);
                    sourceRect.bottom = (int)(shapeHeight/scaleY + sourceRect.top);

                    // The image is looked up by the view's tag, not by the loop position.
                    canvas.drawBitmap(images.get((Integer)tiv.getTag()).getBitmap(), sourceRect, targetRect, paint);
                    ++shapeIndex;
                }else{
                    // Free-form: the preview matrix is post-scaled by output width over view
                    // width, so a 400-pixel view rendered at 1200 multiplies everything by 3.
                    float requiredScale = width*1.0f/view.getWidth();
                    Matrix renderMatrix = new Matrix(tiv.getImageMatrix());

                    renderMatrix.postScale(requiredScale, requiredScale);

                    Bitmap bitmap = images.get(shapeIndex).getBitmap();

                    // The border path is skipped only when both the outer border and the corner
                    // radius are zero or below.
                    if(!(currentParams.getOuterBorder() <= 0 && currentParams.getCornerRadius() <= 0)){
                        int w = bitmap.getWidth();
                        int h = bitmap.getHeight();
                        // Border sizes are divided by the matrix scale so that, once the path is
                        // transformed, the stroke matches computeStrokeWidth in output pixels.
                        float rad = getRadiusDelta(renderMatrix);

                        float outerBorder =
                                RenderParams.computeStrokeWidth(
                                        currentParams.getWidth(),
                                        currentParams.getHeight(),
                                        currentParams.getOuterBorder())/rad;

                        float flatten = currentParams.computeCornerRadius(
                                currentParams.getWidth(),
                                currentParams.getHeight());

                        clipPath.reset();

                        // The outer rectangle extends beyond the image by the border width, while
                        // the inner rounded one sits 1 pixel inside it, so the frame overlaps the
                        // image edge.
                        outerRect.set(-outerBorder, -outerBorder, w+outerBorder, h+outerBorder);
                        innerRect.set(1, 1, w-2, h-2);

                        // Opposite directions for the two contours leave the inner rounded
                        // rectangle as a hole, so filling the path paints only a frame.
                        clipPath.addRect(outerRect, Path.Direction.CCW);
                        clipPath.addRoundRect(innerRect, flatten, flatten, Path.Direction.CW);
                        clipPath.transform(renderMatrix);

                        // The frame is filled with the filter's border bitmap, tiled.
                        paint.setShader(new BitmapShader(
                                currentFilter.getBorderBitmap(activity), Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));

                        canvas.drawPath(clipPath, paint);
                    }

                    // Drawn after its frame, the image lands beneath it because of DST_OVER.
                    canvas.drawBitmap(bitmap, renderMatrix, paint);
                    --shapeIndex;
                }
                t++;
            }else{
                // A shape without a tile view (its image failed to load) is skipped.
                shapeIndex += currentFilter.getCollage().isFreeForm() ? -1 : 1;
                t++;
            }
        }

        // The background is drawn last over the whole canvas, tiled, and fills only pixels not yet
        // covered.
        Bitmap backgroundBitmap = CollageRenderer.renderBackground(activity, currentParams.getBackground());

        //apply background

        if(backgroundBitmap != null){
            Rect targetRect = new Rect(0,0,currentParams.getWidth(),currentParams.getHeight());
            paint.reset();
            paint.setAntiAlias(true);
            paint.setFilterBitmap(true);
            paint.setShader(new BitmapShader(backgroundBitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OVER));
            canvas.drawRect(targetRect, paint);
            // The background bitmap was made only for this render and is recycled here.
            BitmapUtils.recycleBitmap(backgroundBitmap);
        }

        return retVal;
    }

    /**
     * Taps from the advanced panel's fragment restyle free-form tile borders; taps from the main
     * fragment choose the collage's border tile.
     */
    @Override public void onTileClick(int index) {
        if(advancedOptionsView != null && advancedOptionsView.getVisibility() == View.VISIBLE){
            if (collageContainer == null || currentFilter == null) return;
            // The filter's border bitmap is cached on it and then handed to every existing tile
            // view, so the change shows without a refresh.
            currentFilter.setBorderTile(index, activity);
            currentFilter.setBitmap(currentFilter.getBorderBitmap(activity));
            Bitmap borderBitmap = currentFilter.getBorderBitmap(activity);
            List<SZShape> shapes = currentFilter.getCollage().getShapes();

            for(int t=0;t<shapes.size();t++){
                TouchImageView view = getTouchImageView(t);
                if(view != null && view instanceof TouchImageView){
                    TouchImageView tiv = (TouchImageView)view;
                    tiv.setBorderShaderBitmap(borderBitmap);
                }
            }

            return;
        }else{
            selectBorderTile(index);
        }
    }
    
    /**
     * The tap index selects from the catalog's border tile list, in the same order the fragment
     * shows.
     */
    private void selectBorderTile(int index){
        colorTilesFragment.getListener();

        List<?> borderTiles = CollageCatalog.getBorderTiles();
        BorderTile borderTile = (BorderTile) borderTiles.get(index);

        if(borderTile != null){
            applyBorderTile(borderTile);
        }
    }
    
    /**
     * Records each tile view's matrix in child order; shapes without a view add nothing, so later
     * entries move up by one.
     */
    private void saveMatrices(){
        if (collageContainer == null || currentFilter == null) return;
        List<SZShape> shapes = currentFilter.getCollage().getShapes();

        savedMatrices.clear();

        for(int t=0;t<shapes.size();t++){
            SZShape shape = shapes.get(t);
            View view = getTouchImageView(t);

            if(view != null && view instanceof TouchImageView){
                TouchImageView tiv = (TouchImageView)view;
                savedMatrices.add(tiv.getImageMatrix());
            }
        }
    }
    
    /**
     * Rebuilds everything released by onStop: the thumbnail strip and the collage.
     */
    @Override public void onResume(){
        super.onResume();
        // An activity left with no images has nothing to rebuild and closes.
        if(images == null || images.size() == 0){
            finish();
            return;
        }

        getSupportHelper().refresh();
        // The loading bar stays visible until updatePreview's thread hides it.
        loadingBar.setVisibility(View.VISIBLE);

        // Posted through the container so layoutCollage can read the root's measured height; run
        // inline here it could read zero.
        collageContainer.postDelayed(new Runnable() {
            @Override
            public void run() {
                populateFilterCandidates();
                refreshCollage();
            }
        }, 10);
    }

    /**
     * Background drawable that tiles its bitmap across the full bounds instead of stretching it.
     */
    class CollageDrawable extends BitmapDrawable{
        private Paint shaderPaint = new Paint(Paint.DITHER_FLAG | Paint.FILTER_BITMAP_FLAG);

        CollageDrawable(Resources resources, Bitmap bitmap){
            super(resources, bitmap);
            // The shader repeats the bitmap in both directions, and draw fills the bounds with it.
            shaderPaint.setShader(new BitmapShader(bitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
        }

        @Override public void draw(Canvas canvas){
            if(getBitmap() != null) canvas.drawRect(getBounds(), shaderPaint);
        }
    }

    /**
     * Releases the collage once the screen is no longer visible; onResume rebuilds it.
     */
    @Override public void onStop(){
        super.onStop();
        
        saveMatrices();

        clearCollage();
    }

    /**
     * Detaches bitmaps from the tile views, recycles the cached image and filter bitmaps, and
     * empties both the thumbnail strip and the container.
     */
    private void clearCollage(){
        LinearLayout candidatesContainer = (LinearLayout) findViewById(R.id.filterCandidatesView);
        if(candidatesContainer != null) candidatesContainer.removeAllViews();

        if(collageContainer != null && currentFilter != null){
            List<SZShape> shapes = currentFilter.getCollage().getShapes();

            savedMatrices.clear();

            // Views drop their bitmaps before those bitmaps are recycled below.
            for(int t=0;t<shapes.size();t++){
                SZShape shape = shapes.get(t);
                View view = getTouchImageView(t);

                if(view != null && view instanceof TouchImageView){
                    TouchImageView tiv = (TouchImageView)view;
                    tiv.setImageBitmap(null);
                }
            }
    
            // Cached bitmaps are set to null after recycling, so loadScaledBitmap decodes them
            // again on the next refresh.
            for(int t=0; t<images.size(); ++t){
                BitmapUtils.recycleBitmap(images.get(t).getBitmap());
                images.get(t).setBitmap(null);
            }
            
            for(int t = 0; t<filterList.size(); ++t){
                BitmapUtils.recycleBitmap(filterList.get(t).getBitmap());
                filterList.get(t).setBitmap(null);
            }
        }
        
        // The container is emptied even when no filter is set, and its background drawable is
        // removed.
        if(collageContainer != null){
            collageContainer.removeAllViews();
            collageContainer.setBackgroundDrawable(null);
        }
    }
    
    /**
     * Request code 31 is the AddItem launch from shareCollage: success passes the result up and
     * closes, while cancel keeps the collage on screen; any other request passes its result up and
     * closes.
     */
    @Override public void onActivityResult(int requestCode, int resultCode, Intent data){
        if (requestCode == 31){
            if (resultCode == Activity.RESULT_OK){
                setResult(resultCode, data);
                finish();
            }
            
        }else{
            super.onActivityResult(requestCode, resultCode, data);
            setResult(resultCode, data);
            finish();
        }
    }

    /**
     * Returns the first shape, in list order, containing the point at preview size, or -1; unlike
     * findShapeAt it ignores the views and their stacking.
     */
    private int findShapeIndex(Collage collage, float x, float y){
        List<SZShape> shapes = collage.getShapes();

        if(shapes == null) return -1;

        for(int t=0;t<shapes.size();t++){
            if(shapes.get(t).isPointInside(previewParams, x, y)){
                return t;
            }
        }

        return -1;
    }

    /**
     * Returns child index as a tile view, or null when there is no such child or it is some other
     * view, such as the border overlay.
     */
    private TouchImageView getTouchImageView(int index){
        TouchImageView retVal = null;    
        View view = collageContainer.getChildAt(index);

        if(view != null && view instanceof TouchImageView){
            retVal = (TouchImageView)view;
        }
        
        return retVal;
    }
}
