/*
 * Dock screen with buttons for home, a user's items, popular items and a stream's items. Each load
 * button records the chosen mode and name in AppSetup, then requests the first page of items. When
 * the response arrives, openSlideShow fills the paging adapter, passes it to
 * VlsListFragment.copyItems and launches StreamDetailGallery in slideshow mode, with extras naming
 * the source to keep paging from. The loadingStarted flag lets only the first response after a
 * click open the gallery, and handleDockClick resets it before each new request. Saved names
 * prefill the text inputs the next time the screen is built.
 */
package com.welsazo.android.streamzoo;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welsazo.android.common.adapter.ItemAdapter;
import com.welsazo.android.api.Logger;
import com.welsazo.android.common.util.StringUtil;
import com.welsazo.android.streamzoo.model.ItemDesc;

import org.json.JSONObject;

/**
 * Controller for the main navigation options.
 * Keeps track of the navigation state and flow.
 */
public class DockOptions extends VLSBasePagingActivity implements View.OnClickListener {

    private EditText userNameInput;
    private EditText streamNameInput;

    private Button userButton;
    private Button popularButton;
    private Button streamButton;
    private Button homeButton;
    private TextView dummyFocusView;

    private ProgressBar progressIndicator;
    /**
     * Items per request; the same value goes to the gallery as "pageSize", so its later page
     * requests use the same size.
     */
    private int pageSize = 10;
    /**
     * Guards openSlideShow; if onSuccess is called more than once for one click, only the first
     * call opens the gallery.
     */
    private boolean loadingStarted = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The layout is set before super.onCreate, so it is already in place while the base class
        // runs its onCreate.
        setContentView(R.layout.dockoptions);
        super.onCreate(savedInstanceState);
        initViews(autoLoad);
    }

    /**
     * savedDockState holds one of "stream", "user" or "popular"; openSlideShow reads it back to
     * pick the gallery extras. A null name leaves the previously saved name in place.
     */
    private void saveStreamState(String streamName) {
        AppSetup.put("savedDockState", "stream");
        if (streamName != null) {
            AppSetup.put("savedDockStreamName", streamName);
        }
    }

    /**
     * Same pattern as saveStreamState, keyed "user"; the saved name also prefills userNameInput in
     * initViews.
     */
    private void saveUserState(String userName) {
        AppSetup.put("savedDockState", "user");
        if (userName != null) {
            AppSetup.put("savedDockUserName", userName);
        }
    }

    private void savePopularState() {
        AppSetup.put("savedDockState", "popular");
    }

    private boolean isUserState() {
        return "user".equals(AppSetup.get("savedDockState"));
    }

    private boolean isStreamState() {
        return "stream".equals(AppSetup.get("savedDockState"));
    }

    private boolean isPopularState() {
        return "popular".equals(AppSetup.get("savedDockState"));
    }

    private String getSavedUserName() {
        return AppSetup.get("savedDockUserName");
    }

    private String getSavedStreamName() {
        return AppSetup.get("savedDockStreamName");
    }

    /**
     * Runs from each load callback. It fills the adapter from the response's "items" array and
     * launches the gallery. For a saved stream "cats" the extras are tagId "cats", source
     * "fromPublicStream", and filter and sort "latest", plus the common currentIndex 0, page 1 and
     * hasMore.
     */
    private void openSlideShow(JSONObject result, boolean fromCache) {
        if (!loadingStarted) {
            loadingStarted = true;
            loadItems(result, fromCache, "items");
            VlsListFragment.copyItems(adapter);
            // INVISIBLE rather than GONE, so the indicator keeps its layout space.
            if (progressIndicator != null) {
                progressIndicator.setVisibility(View.INVISIBLE);
            }

            Intent intent = new Intent(this, StreamDetailGallery.class);
            String pkgName = getPackageName();
            intent.putExtra(getPackageName() + "mode", "SlideShowMode");

            // The mode is read back from AppSetup instead of being passed in; if no saved state
            // matches, only the common extras are sent.
            if (isPopularState()) {
                intent.putExtra(pkgName + "source", "fromPopularWall");
            } else if (isStreamState()) {
                intent.putExtra(getPackageName() + "tagId", getSavedStreamName());
                intent.putExtra(pkgName + "source", "fromPublicStream");
                intent.putExtra(pkgName + "filter", "latest");
                intent.putExtra(pkgName + "sort", "latest");
            } else if (isUserState()) {
                intent.putExtra(getPackageName() + "userId", getSavedUserName());
                intent.putExtra(getPackageName() + "source", "fromUserItems");
                intent.putExtra(pkgName + "sort", "latest");
            }
            intent.putExtra(pkgName + "pageSize", pageSize);
            intent.putExtra(pkgName + "currentIndex", 0);
            intent.putExtra(pkgName + "page", 1);
            intent.putExtra(pkgName + "hasMore", hasMore());

            getDelegate().launch(intent);
        }
    }

    /**
     * Always requests page 1 and records the popular state before the request, so openSlideShow
     * sees it when the response arrives.
     */
    private void loadPopularWall() {
        if (progressIndicator != null) {
            progressIndicator.setVisibility(View.VISIBLE);
        }
        savePopularState();

        ApiRequest request = new ApiRequest(new ApiCallback() {

            @Override
            public void onSuccess(JSONObject result, boolean fromCache, boolean cacheIsStale) {
                openSlideShow(result, fromCache);
            }
        });

        GroupApi.getPopularItems(1, pageSize, request, autoLoad);
    }

    private void loadStreamItems(String streamName) {
        if (progressIndicator != null) {
            progressIndicator.setVisibility(View.VISIBLE);
        }

        saveStreamState(streamName);
        ApiRequest request = new ApiRequest(new ApiCallback() {

            @Override
            public void onSuccess(JSONObject result, boolean fromCache, boolean cacheIsStale) {
                openSlideShow(result, fromCache);
            }
        });

        // Unlike the popular and user loads, this uses getCurrentPage() from the paging base class
        // instead of a fixed page 1, with the "all" and "latest" arguments.
        GroupApi.getStreamItems(streamName, "all", "latest", null, null, getCurrentPage(),
                pageSize, request, autoLoad);
    }

    private void loadUserItems(String userName) {
        if (progressIndicator != null) {
            progressIndicator.setVisibility(View.VISIBLE);
        }

        saveUserState(userName);
        ApiRequest request = new ApiRequest(new ApiCallback() {

            @Override
            public void onSuccess(JSONObject result, boolean fromCache, boolean cacheIsStale) {
                openSlideShow(result, fromCache);
            }
        });

        // Page 1 of the user's items sorted "latest", matching the "latest" sort the gallery is
        // told to use.
        GroupApi.getUserItems(userName, "latest", 1, pageSize, request, autoLoad);
    }

    @Override
    public Object parseItem(JSONObject json) {
        return ItemDesc.fromJson(json);
    }


    public void initViews(boolean createMode) {
        progressIndicator = (ProgressBar) findViewById(R.id.progressIndicator);
        if (progressIndicator != null) {
            progressIndicator.setVisibility(View.INVISIBLE);
        }

        // The dummy view is made focusable so focus can be moved off the text inputs when the
        // keyboard goes away.
        dummyFocusView = (TextView) findViewById(R.id.dummyFocus);
        dummyFocusView.setFocusable(true);
        dummyFocusView.setFocusableInTouchMode(true);

        final View rootView = findViewById(R.id.activityRoot);
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                // A difference of more than 100 px between window height and activity height is
                // taken as the keyboard being up. For example, 1920 minus 1100 gives 820, so the
                // keyboard counts as up.
                if (rootView.getRootView().getHeight() - rootView.getHeight() > 100) {
                    Logger.debug("keyboard up");
                } else {
                    Logger.debug("keyboard down");
                    // After 2 seconds the heights are checked again, and focus moves to the dummy
                    // view only if they are exactly equal, so a keyboard that reopened keeps its
                    // field.
                    dummyFocusView.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            if (rootView.getRootView().getHeight() - rootView.getHeight() == 0) {
                                dummyFocusView.requestFocus();
                            }
                        }
                    }, 2000);
                }
            }
        });

        homeButton = (Button) findViewById(R.id.dockHome);
        if (homeButton != null) {
            homeButton.setOnClickListener(this);
        }

        userButton = (Button) findViewById(R.id.dockUser);
        if (userButton != null) {
            userButton.setOnClickListener(this);
        }

        popularButton = (Button) findViewById(R.id.dockPopular);
        if (popularButton != null) {
            popularButton.setOnClickListener(this);
        }

        streamButton = (Button) findViewById(R.id.dockStream);
        if (streamButton != null) {
            streamButton.setOnClickListener(this);
        }

        userNameInput = (EditText) findViewById(R.id.dockUserName);
        if (userNameInput != null) {
            // Prefill order: the saved dock user name first, then the logged-in user's own
            // username when nothing was saved.
            String userName = getSavedUserName();

            if (StringUtil.isBlank(userName)
                    && AppState.isLoggedIn()
                    && AppState.getCurrentUser() != null) {
                userName = AppState.getCurrentUser().getUsername();
            }

            if (!StringUtil.isBlank(userName)) {
                userNameInput.setText(userName);
            }

            userNameInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {

                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Returning false leaves the editor action to default handling.
                    return false;
                }
            });
        }

        streamNameInput = (EditText) findViewById(R.id.dockStreamName);
        if (streamNameInput != null) {
            String streamName = getSavedStreamName();
            if (!StringUtil.isBlank(streamName)) {
                streamNameInput.setText(streamName);
            }

            streamNameInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {

                @Override
                public void onFocusChange(View view, boolean hasFocus) {
                }
            });
        }

        // A fallback adapter is made only when the base class has not provided one, because
        // loadItems and copyItems need it.
        if (adapter == null) {
            adapter = new ItemAdapter<>(this, 0, 0);
        }
    }

    @Override
    public void onClick(View view) {
        // Clicks on views that are not visible are ignored.
        if (view.getVisibility() == View.VISIBLE) {
            handleDockClick(view.getId());
        }
    }

    public void showUserNameKeyboard() {
        userNameInput.requestFocus();
        getDelegate().getKeyboardHelper().showKeyboard(
                this, userNameInput, 2);
    }

    public void showStreamNameKeyboard() {
        streamNameInput.requestFocus();
        getDelegate().getKeyboardHelper().showKeyboard(
                this, streamNameInput, 2);
    }

    public void handleDockClick(int viewId) {
        switch (viewId) {
            case R.id.dockHome:
                getDelegate().openHome();
                break;
            case R.id.dockUser:
                String userName = userNameInput.getText().toString();
                // A blank name opens the keyboard on the field instead of sending a request.
                if (StringUtil.isBlank(userName)) {
                    showUserNameKeyboard();
                } else {
                    // The flag is cleared before each new request so its response can open the
                    // gallery again; home needs no reset because it loads nothing here.
                    loadingStarted = false;
                    loadUserItems(userName);
                }
                break;
            case R.id.dockPopular:
                Logger.debug("dock state popular called");
                loadingStarted = false;
                loadPopularWall();
                break;
            case R.id.dockStream:
                String streamName = streamNameInput.getText().toString();
                if (StringUtil.isBlank(streamName)) {
                    showStreamNameKeyboard();
                } else {
                    loadingStarted = false;
                    loadStreamItems(streamName);
                }
                break;
        }
    }
}
