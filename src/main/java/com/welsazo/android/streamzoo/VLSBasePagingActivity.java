/*
 * An Activity base that pages JSON results into an ItemAdapter shown in a GridView, with a
 * separate emptyListView for empty results. Its helper is an ActivityDelegate, which getDelegate
 * exposes. loadItems reads the array under a tag, replacing rows on page 1 and appending on later
 * pages. An empty response clears the rows on any page and shows the empty view. Reaching the end
 * of the grid, or tapping the paging row, advances the page and calls setAutoLoad. broadcastAction
 * sends broadcasts that reach onIncomingIntent in any activity of this type that registered the
 * action through getIntentActions.
 */
package com.welsazo.android.streamzoo;

import com.welsazo.android.common.adapter.ItemAdapter;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.TextView;

import com.welsazo.android.api.AnalyticsTracker;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * Contains paging and common functions for vlsproject list based activities.
 *
 */
public abstract class VLSBasePagingActivity
   extends Activity
   implements View.OnClickListener, AbsListView.OnScrollListener, AuthenticatedActivity,
              ItemAdapter.AdapterAttachListener {
  private NavigationHelper     helper;
  private View                 pagingView;
  private TextView             showMoreText;
  private View                 emptyView;

  protected GridView            gridView;

  protected boolean             autoLoad = true;

  private boolean                pagingEnabled = true;
  private boolean                menuEnabled = true;

  private int                    currentPage = 1;
  private boolean                hasMore = false;

  protected ItemAdapter<Object>  adapter = null;

  private int                    lastScrollPosition = -1;

  private int startPage = 0;

  private IncomingReceiver incomingReceiver = new IncomingReceiver();

  @Override
  public final NavigationHelper getHelper() {
    return helper;
  }

  /**
   * The same helper as getHelper(), as the ActivityDelegate it is (DockOptions calls it).
   */
  public final ActivityDelegate getDelegate() {
    return (ActivityDelegate) helper;
  }

  /**
   * Calls helper.enableSession(), unlike the lifecycle path, which uses startSession.
   */
  public final void reloadHelper() {
    helper.enableSession();
  }

  protected final void disableMenus() {
    menuEnabled = false;
  }

  public final boolean isHelperReady() {
    return helper.isBackEnabled();
  }

  @Override
  public final void refreshHelper() {
    helper.enableBack();
  }

  @Override
  public final long getHelperId() {
    return helper.getCreationTime();
  }

  public final int getCurrentPage() {
    return currentPage;
  }

  /**
   * Calls enableBack only when the page actually changes. Going from 3 to 3 does nothing, and
   * going from 3 to 1 calls it once.
   */
  public final void setCurrentPage(int pageNumber) {
    if (pageNumber != currentPage)
      helper.enableBack();

    currentPage = pageNumber;
  }

  /**
   * Clearing hasMore stops onScroll from fetching again until loadItems reads the next response.
   */
  public final void advancePage() {
    helper.enableBack();
    hasMore = false;
    currentPage ++;
  }

  /**
   * Through setCurrentPage, the extra enableBack happens only when the activity was not already on
   * page 1.
   */
  @Override
  public final void resetPaging() {
    if (adapter != null)
      adapter.clear();

    helper.enableBack();
    setCurrentPage(1);

    if (pagingView != null)
      pagingView.setVisibility(View.GONE);
  }

  public final boolean hasMore() {
    return hasMore;
  }

  /**
   * Lets a subclass override the flag that loadItems sets, for example to stop scroll paging.
   */
  public final void setHasMore(boolean more) {
    hasMore = more;
  }

  public final void stopHelper() {
    helper.showTitleProgress();
  }

  @Override
  public final void initHelper() {
    helper.hideTitleProgress();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    return menuEnabled ? helper.buildOptionsMenu(menu) : true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    return menuEnabled ? helper.selectOptionsItem(item) : true;
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    helper.handleActivityResult(requestCode, resultCode, data);
  }

  @Override
  public boolean onSearchRequested() {
    return helper.openSearch(null);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    AppState.setActivity(this);

    // An ActivityDelegate is stored in the NavigationHelper field, which is why getDelegate can
    // cast it back.
    helper = new ActivityDelegate(this, true);
    helper.hideTitleProgress();
    helper.setHeaderTitleResource(startPage);
    helper.bindHeaderButtons();
    helper.showEnvironmentText();

    helper.enableBack();

    String[] actions = getIntentActions();
    if (actions != null) {
      for (String action : actions)
        registerReceiver(incomingReceiver, new IntentFilter(action));
    }

    // The grid is optional. Without it, no scroll listener is attached and onScroll never pages.
    gridView = (GridView) findViewById(R.id.gridview);
    if (gridView != null)
      gridView.setOnScrollListener(this);

    pagingView = findViewById(R.id.paging);
    if (pagingView != null) {
      pagingView.setVisibility(View.GONE);
      pagingView.setOnClickListener(this);

      showMoreText = (TextView) findViewById(R.id.showMore);
      if (showMoreText != null) {
        showMoreText.setText(R.string.showmore);
        showMoreText.setOnClickListener(this);
      }
    }

    // Hidden until loadItems receives an empty result.
    emptyView = findViewById(R.id.emptyListView);
    if (emptyView != null)
      emptyView.setVisibility(View.GONE);
  }


  @Override
  public void setAutoLoad(boolean auto) {
    helper.disableBack();
  }

  @Override
  public void onStart() {
    if (helper.isNavigationEnabled()) {
      AnalyticsTracker.trackActivity(this);
      AnalyticsTracker.startFlurrySession(this);
    }

    super.onStart();
  }

  @Override
  public void onStop() {
    if (helper.isNavigationEnabled())
      AnalyticsTracker.endFlurrySession(this);

    super.onStop();
  }

  @Override
  public void onResume() {
    super.onResume();

    AppState.setActivity(this);

    lastScrollPosition = -1;
    helper.startSession();
  }

  @Override
  public void onPause() {
    helper.closeSession();
    super.onPause();
  }

  @Override
  public void onDestroy() {
    ApiRequest.shutdown();

    if (getIntentActions() != null)
      unregisterReceiver(incomingReceiver);

    super.onDestroy();
  }

  /**
   * Returns without changing anything when the object is null or empty, or when the tag is null.
   */
  public void loadItems(JSONObject object, boolean fromCache, String tag) {
    if (object == null || 0 == object.length() || null == tag)
      return;

    JSONArray items = null;

    try {
      hasMore = object.optBoolean("hasMore");
      if (pagingView != null) {
        // The "show more" row appears only when more pages exist and scroll paging is off. In
        // every other case it is hidden.
        if (hasMore && !pagingEnabled) {
          pagingView.setVisibility(View.VISIBLE);

          if (showMoreText != null)
            showMoreText.setText(R.string.showmore);
        }
        else
          pagingView.setVisibility(View.GONE);
      }

      // If the tag's value is missing or not an array, items stays null and the response counts as
      // empty.
      items = new JSONArray(object.optString(tag));
    }
    catch (Exception e) {
    }

    // An empty result clears the adapter on any page, not just the first, and shows the empty view
    // bound through bindEmptyView.
    if (items == null || 0 == items.length()) {
      if (adapter != null) {
        adapter.clear();
        adapter.showEmpty();
        adapter.notifyDataSetChanged();
      }

      if (emptyView != null) {
        bindEmptyView(emptyView);
        emptyView.setVisibility(View.VISIBLE);
      }

      return;
    }

    if (emptyView != null)
      emptyView.setVisibility(View.GONE);

    // Page 1 replaces the adapter's rows, while later pages keep them.
    boolean flush = 1 == currentPage;

    if (adapter != null) {
      if (flush)
        adapter.clear();
      else
        adapter.retainItems();
    }

    try {
      int total = items.length();

      for (int i = 0; i < total; i ++) {
        // There is no acceptItem filter or prepend mode here; only null results from parseItem are
        // skipped. A non-object element throws, which skips the remaining elements and the notify.
        Object item = parseItem(items.getJSONObject(i));
        if (item != null)
          adapter.add(item);
      }

      adapter.notifyDataSetChanged();
    }
    catch (JSONException e) {
    }
  }

  @Override
  public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    if (hasMore && pagingEnabled && gridView != null) {
      // Fetches when the last visible cell reaches the end. For example, first 10 plus 6 visible
      // gives 16, which is at least 16. The same first position never fires twice, and onResume
      // resets it to -1.
      if (visibleItemCount <= totalItemCount && firstVisibleItem + visibleItemCount >= totalItemCount && firstVisibleItem != lastScrollPosition) {
        lastScrollPosition = firstVisibleItem;
        advancePage();
        if (showMoreText != null)
          showMoreText.setText(R.string.loading_with_dots);
        if (pagingView != null)
          pagingView.setVisibility(View.VISIBLE);

        setAutoLoad(autoLoad);
      }
    }
  }

  @Override
  public void onScrollStateChanged(AbsListView view, int scrollState) {
  }

  protected abstract Object parseItem(JSONObject object);

  /** The adapter's row hook: rows are bound by decorateItemView, the empty row by bindEmptyView. */
  @Override
  public final View getItemView(View itemView, Object item, int index) {
    return decorateItemView(itemView, item, index);
  }

  @Override
  public final View prepareEmptyView(View emptyView) {
    return bindEmptyView(emptyView);
  }

  protected View decorateItemView(View itemView, Object item, int index) {
    return itemView;
  }

  protected View bindEmptyView(View emptyView) {
    if (emptyView != null) {
      TextView topText = (TextView) emptyView.findViewById(R.id.topText);
      if (topText != null)
        topText.setText(R.string.generic_empty_message);
    }

    return emptyView;
  }

  /**
   * Hook that fills a loading row's topText with the loading text.
   */
  protected View bindLoadingView(View loadingView) {
    if (loadingView != null) {
      TextView topText = (TextView) loadingView.findViewById(R.id.topText);
      if (topText != null)
        topText.setText(R.string.loading_with_dots);
    }

    return loadingView;
  }

  @Override
  public void onStateChanged(int newState) {
  }

  @Override
  public final void onProgress(int value) {
  }

  public String[] getIntentActions() {
    return null;
  }

  public void onIncomingIntent(Intent intent) {
  }

  /**
   * Sends a broadcast with the given action and optional extras. Activities of this type that
   * listed the action in getIntentActions receive it in onIncomingIntent.
   */
  public final void broadcastAction(String actionName, Bundle params) {
    Intent intent = new Intent();
    intent.setAction(actionName);

    if (params != null)
      intent.putExtras(params);

    this.sendBroadcast(intent);
  }

  /*
   * Event Handling
   */

  @Override
  public void onClick(View view) {
    switch (view.getId()) {
      case R.id.showMore :
      case R.id.paging :
        advancePage();
        setAutoLoad(autoLoad);

        if (showMoreText != null)
          showMoreText.setText(R.string.loading_with_dots);
        break;
    }
  }

  /*
   * Bundle extras
   */
  private Bundle extras;

  /**
   * Prefers the saved-state bundle and falls back to the intent's extras. onSaveInstanceState
   * copies them back into the saved state.
   */
  protected final Bundle restoreExtras(Bundle bundle) {
    extras = bundle;
    if (extras == null) {
      extras = getIntent().getExtras();
    }

    return extras;
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (extras != null)
      outState.putAll(extras);
  }

  /**
   * Forwards each broadcast for the registered actions to the enclosing activity's
   * onIncomingIntent.
   */
  public class IncomingReceiver extends BroadcastReceiver {
    private VLSBasePagingActivity activity;

    public IncomingReceiver() {
      activity = VLSBasePagingActivity.this;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
      activity.onIncomingIntent(intent);
    }
  }
}
