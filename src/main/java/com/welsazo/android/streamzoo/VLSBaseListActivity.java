/*
 * A ListActivity base that fills an ItemAdapter page by page from JSON responses. Subclasses turn
 * each JSON element into a row object in parseItem and can filter rows with acceptItem, bind rows
 * with decorateItemView and listen for broadcasts through getIntentActions and onIncomingIntent.
 * loadItems reads the array stored under a tag, replacing rows on page 1 and keeping them on later
 * pages, and records the response's hasMore flag. Scrolling to the end (or to the top in prepend
 * mode), or tapping the paging row, moves currentPage forward and calls setAutoLoad. The lifecycle
 * callbacks drive the NavigationHelper session and analytics, and onDestroy unregisters the
 * receivers that onCreate registered.
 */
package com.welsazo.android.streamzoo;

import com.welsazo.android.common.adapter.ItemAdapter;

import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.welsazo.android.api.AnalyticsTracker;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class VLSBaseListActivity
   extends ListActivity
   implements View.OnClickListener, AbsListView.OnScrollListener, AuthenticatedActivity,
              ItemAdapter.AdapterAttachListener {
  private NavigationHelper     helper;
  private TextView             showMoreText;
  private View                 pagingView;

  protected ItemAdapter<Object>       adapter = null;

  protected boolean            autoLoad = true;

  private boolean              prepend = false;

  private boolean              pagingEnabled = true;
  private boolean              menuEnabled = true;

  private int                  lastScrollPosition = -1;
  private boolean              hasMore = false;
  private int                  currentPage = 1;

  private int                  startPage = 0;

  private IncomingReceiver incomingReceiver = new IncomingReceiver();

  /**
   * Switches to prepend mode, in which loadItems inserts rows at position 0 and onScroll pages
   * near the top. It registers an observer on the adapter, so the adapter must already be set. On
   * later pages the observer keeps the same row on screen: with 20 rows before, 30 after and first
   * visible 1, the selection goes to 30 - 20 + 1 = 11.
   */
  protected final void enablePrepend() {
    prepend = true;

    if (prepend) {
      adapter.registerDataSetObserver(new DataSetObserver() {
        @Override
        public final void onChanged() {
          // Read before the change is laid out, so the offset is based on where the user was.
          final int first = getListView().getFirstVisiblePosition();
          super.onChanged();

          // On the first page the list jumps to its last row, which is the newest end when rows
          // are prepended.
          if (getCurrentPage() == 1) {
            lastItemCount = adapter.getCount();
            getListView().setSelection(lastItemCount - 1);
          }
          else {
            getListView().clearFocus();
            // Posted so that the selection is applied after the list has laid out the inserted
            // rows.
            getListView().post(new Runnable() {
              public void run() {
                getListView().setSelection(adapter.getCount() - lastItemCount + first);
                lastItemCount = adapter.getCount();
              }
            });
          }
        }
      });
    }
  }

  /**
   * Adapter count recorded at the last observer run; it is the baseline for the prepend scroll
   * offset.
   */
  int lastItemCount;

  @Override
  public final NavigationHelper getHelper() {
    return helper;
  }

  /**
   * Returns helper.isBackEnabled(). In this class, enableBack runs when paging state changes and
   * disableBack runs from setAutoLoad.
   */
  public final boolean isDataReady() {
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

  @Override
  public boolean onSearchRequested() {
    return helper.openSearch(null);
  }

  public final boolean hasMore() {
    return hasMore;
  }

  public final int getCurrentPage() {
    return currentPage;
  }

  /**
   * Clearing hasMore stops onScroll from asking for another page until loadItems reads the next
   * response's flag.
   */
  private void advancePage() {
    helper.enableBack();
    currentPage ++;
    hasMore = false;
  }

  /**
   * Returns to page 1, so the next loadItems replaces the adapter's rows instead of keeping them.
   */
  @Override
  public final void resetPaging() {
    if (adapter != null)
      adapter.clear();

    helper.enableBack();

    if (1 != currentPage)
      helper.enableBack();
    currentPage = 1;

    if (pagingView != null)
      pagingView.setVisibility(View.GONE);
  }

  /**
   * Returns without changing anything when the object is null or empty, or when the tag is null.
   */
  public final void loadItems(JSONObject object, String tag) {
    if (object == null || 0 == object.length() || null == tag)
      return;

    JSONArray items = null;

    try {
      // A missing "hasMore" key reads as false, which stops scroll paging.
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

      // The tag's value is reparsed as an array. If the key is missing or the value is not an
      // array, the catch leaves items null and the response counts as empty.
      items = new JSONArray(object.optString(tag));
    }
    catch (Exception e) {
    }

    // An empty result clears the adapter only on the first page; later pages keep their rows.
    if (items == null || 0 == items.length()) {
      if (adapter != null && 1 == currentPage) {
        adapter.clear();
        adapter.showEmpty();
        adapter.notifyDataSetChanged();
      }

      return;
    }

    // Page 1 replaces the adapter's rows. Any later page keeps the rows already shown and adds to
    // them.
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
        // Elements that parseItem maps to null, or that acceptItem rejects, are skipped.
        Object item = parseItem(items.getJSONObject(i));

        if (item != null) {
          if (acceptItem(item)) {
            // In prepend mode each item goes to the top, so a page [a, b, c] appears as c, b, a
            // above the older rows.
            if (prepend)
              adapter.insert(item, 0);
            else
              adapter.add(item);
          }
        }
      }

      // The adapter is notified once for the whole page. If an element is not an object,
      // getJSONObject throws, and the remaining elements and this notify are skipped.
      adapter.notifyDataSetChanged();
    }
    catch (JSONException e) {
    }
  }

  /**
   * Filter hook for subclasses; the default keeps every parsed item.
   */
  public boolean acceptItem(Object item) {
    return true;
  }

  protected abstract Object parseItem(JSONObject object);

  @Override
  public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    if (hasMore && pagingEnabled) {
      boolean fetch = false;

      if (prepend) {
        // Prepend mode fetches when the list is longer than the screen and the first visible row
        // is 0 or 1.
        if (visibleItemCount < totalItemCount && firstVisibleItem < 2 && firstVisibleItem != lastScrollPosition) {
          lastScrollPosition = firstVisibleItem;
          fetch = true;
        }
      }
      else {
        // Append mode fetches when the last visible row reaches the end. For example, first 15
        // plus 5 visible gives 20, which is at least a total of 20. lastScrollPosition stops the
        // same position from firing twice, and onResume resets it to -1.
        if (visibleItemCount <= totalItemCount && firstVisibleItem + visibleItemCount >= totalItemCount && firstVisibleItem != lastScrollPosition) {
          lastScrollPosition = firstVisibleItem;
          fetch = true;
        }
      }

      if (fetch) {
        if (showMoreText != null)
          showMoreText.setText(R.string.loading_with_dots);
        if (pagingView != null)
          pagingView.setVisibility(View.VISIBLE);

        advancePage();

        // Subclasses may override setAutoLoad to start the fetch. The base version only calls
        // helper.disableBack().
        setAutoLoad(autoLoad);
      }
    }
  }

  @Override
  public void onScrollStateChanged(AbsListView view, int scrollState) {
  }

  /**
   * A tap on the paging row or its text takes the same path as a scroll-triggered fetch.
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

  /** The adapter's row hook: rows are bound by decorateItemView, the empty row by bindEmptyView. */
  @Override
  public final View getItemView(View itemView, Object item, int index) {
    return decorateItemView(itemView, item, index);
  }

  @Override
  public final View prepareEmptyView(View emptyView) {
    return bindEmptyView(emptyView);
  }

  /**
   * Default row binding, which returns the recycled view unchanged.
   */
  protected View decorateItemView(View itemView, Object item, int index) {
    return itemView;
  }

  /**
   * Fills the empty row's topText with the generic message when that view exists.
   */
  protected View bindEmptyView(View emptyView) {
    if (emptyView != null) {
      TextView topText = (TextView) emptyView.findViewById(R.id.topText);
      if (topText != null)
        topText.setText(R.string.generic_empty_message);
    }

    return emptyView;
  }

  @Override
  protected void onListItemClick(ListView l, View v, int position, long id) {
    super.onListItemClick(l, v, position, id);
  }

  /**
   * The subclass must set its content view before calling this, or findViewById below finds no
   * paging row.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    AppState.setActivity(this);

    helper = new NavigationHelper(this);
    // startPage is 0 here, and it is passed as the header title resource.
    helper.setHeaderTitleResource(startPage);
    helper.bindHeaderButtons();
    helper.showEnvironmentText();
    helper.hideTitleProgress();

    helper.enableBack();

    String[] actions = getIntentActions();
    if (actions != null) {
      // One receiver instance is registered once for each action that getIntentActions returns.
      for (String action : actions)
        registerReceiver(incomingReceiver, new IntentFilter(action));
    }

    getListView().setOnScrollListener(this);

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
  }

  /**
   * Analytics start only when the helper reports navigation enabled. onStop ends the session under
   * the same check.
   */
  @Override
  public void onStart() {
    if (helper.isNavigationEnabled()) {
      AnalyticsTracker.startFlurrySession(this);
      AnalyticsTracker.trackActivity(this);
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

    // Reset so that the first scroll after returning can trigger a fetch even at the same
    // position.
    lastScrollPosition = -1;
    helper.startSession();
  }

  @Override
  public void onPause() {
    helper.closeSession();
    super.onPause();
  }

  @Override
  public void setAutoLoad(boolean auto) {
    helper.disableBack();
  }

  /**
   * Unregisters only when getIntentActions is non-null, which matches the registration in
   * onCreate. getIntentActions must therefore return null, or not null, in the same way both
   * times.
   */
  @Override
  public void onDestroy() {
    ApiRequest.shutdown();
    setListAdapter(null);

    if (getIntentActions() != null)
      unregisterReceiver(incomingReceiver);

    super.onDestroy();
  }

  public final void showDeletingMessage() {
    helper.showProgress(R.string.deleting);
  }

  public final void stopHelper() {
    helper.showTitleProgress();
  }

  @Override
  public final void initHelper() {
    helper.hideTitleProgress();
  }

  public final void releaseHelper() {
    helper.hideCameraButton();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // With the menu disabled, it returns true without building any items.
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
  public final void onStateChanged(int newState) {
  }

  @Override
  public final void onProgress(int value) {
  }

  public String[] getIntentActions() {
    return null;
  }

  public void onIncomingIntent(Intent intent) {
  }

  private Bundle extras;

  /**
   * Prefers the saved-state bundle and falls back to the launching intent's extras.
   * onSaveInstanceState stores them again, so they survive the activity being recreated.
   */
  protected final Bundle restoreExtras(Bundle bundle) {
    extras = bundle;
    if (extras == null)
      extras = getIntent().getExtras();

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
    private VLSBaseListActivity activity;

    public IncomingReceiver() {
      activity = VLSBaseListActivity.this;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
      activity.onIncomingIntent(intent);
    }
  }

}
