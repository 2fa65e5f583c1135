/*
 * A MapActivity base that creates a MapView at run time inside the layout's mapViewContainer. It
 * shares the navigation helper, analytics, session and saved-extras handling used by the list
 * bases. onCreate only builds the helper. onStart adds the map once, takes its controller, wires
 * the header and the paging row, and starts analytics. MarkerOverlay draws an icon centred on one
 * GeoPoint. In this class, paging only changes pageNumber and the helper's back state; nothing
 * here loads data.
 */
package com.welsazo.android.streamzoo;

import com.welsazo.android.common.adapter.ItemAdapter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.welsazo.android.common.util.BitmapUtils;
import com.welsazo.android.api.AnalyticsTracker;
import com.welsazo.android.api.AppConfig;

public abstract class VLSBaseMapActivity
    extends MapActivity
    implements View.OnClickListener, AuthenticatedActivity {

  private IncomingReceiver incomingReceiver = new IncomingReceiver();

  protected MapView mapView;
  protected MapController mapController;

  private NavigationHelper     helper;
  private TextView             showMoreText;
  private View                 pagingView;

  private RelativeLayout mapContainer;

  private Bundle extras;

  private boolean overlayEnabled = true;
  private boolean menuEnabled = true;

  private int pageNumber = 1;
  private boolean hasRoute = false;
  private boolean zoomEnabled = true;

  private ItemAdapter<Object>       adapter = null;

  /**
   * Required by MapActivity; this base reports that no route is shown.
   */
  protected boolean isRouteDisplayed() {
    return false;
  }

  private int lastScrollPosition = -1;

  /**
   * Overlay that marks one location. The icon is decoded on every draw and recycled afterwards.
   */
  final class MarkerOverlay extends Overlay {
    private GeoPoint location;
    private VLSBaseMapActivity activity;

    MarkerOverlay(GeoPoint point) {
      activity = VLSBaseMapActivity.this;
      location = point;
    }

    public final boolean draw(Canvas canvas, MapView mapView, boolean shadow,
                              long when) {
      super.draw(canvas, mapView, shadow);

      Point screenPt = new Point();
      // Converts the geographic point to screen pixels for the current pan and zoom.
      mapView.getProjection().toPixels(location, screenPt);

      Bitmap normalIcon = BitmapFactory.decodeResource(activity.getResources(), R.drawable.map_normal);
      if (normalIcon != null) {
        // Centres the icon on the point. For example, a 32x32 icon at pixel (100, 200) is drawn
        // from (84, 184).
        canvas.drawBitmap(normalIcon, screenPt.x - normalIcon.getWidth() / 2,
                          screenPt.y - normalIcon.getHeight() / 2, null);
        BitmapUtils.recycleBitmap(normalIcon);
      }
      return true;
    }
  }

  @Override
  public final NavigationHelper getHelper() {
    return helper;
  }

  protected final void disableMenu() {
    menuEnabled = false;
  }

  @Override
  public final void refreshHelper() {
    helper.enableBack();
  }

  @Override
  public final long getHelperId() {
    return helper.getCreationTime();
  }

  /**
   * Returns to page 1 and hides the paging row.
   */
  @Override
  public final void resetPaging() {
    if (adapter != null)
      adapter.clear();

    helper.enableBack();

    if (1 != pageNumber)
      helper.enableBack();
    pageNumber = 1;

    if (pagingView != null)
      pagingView.setVisibility(View.GONE);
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
    // zoomEnabled is true here, and it is passed into the helper.
    helper = new NavigationHelper(this, zoomEnabled);
  }

  @Override
  public void onStart() {
    mapContainer = (RelativeLayout) findViewById(R.id.mapViewContainer);

    // The mapView == null check keeps a restarted activity from adding a second map to the
    // container.
    if (mapContainer != null && mapView == null) {
      // The Maps API key is read from AppConfig under "GoogleMapsApiKey".
      mapView = new MapView(this, AppConfig.getString("GoogleMapsApiKey"));

      mapView.setClickable(true);
      mapView.setEnabled(true);

      RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
      mapContainer.addView(mapView, lp);

      // Built-in zoom controls are used together with the full-size layout added above.
      mapView.setBuiltInZoomControls(true);
    }

    // Requires mapView to be set already, either by the block above or by a subclass, before this
    // line runs.
    mapController = mapView.getController();

    helper.hideTitleProgress();
    helper.bindHeaderButtons();
    helper.showEnvironmentText();

    helper.enableBack();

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

    // Analytics run only when the helper reports navigation enabled. onStop ends the session under
    // the same check.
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

    // Resets the scroll marker on every resume, as the list bases do.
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
    super.onDestroy();
  }

  @Override
  public final void setAutoLoad(boolean auto) {
    helper.disableBack();
  }

  @Override
  public final void onStateChanged(int newState) {
  }

  @Override
  public final void onProgress(int value) {
  }

  /**
   * Taps on the paging row or its text move to the next page, with pageNumber changed between
   * enableBack and disableBack.
   */
  @Override
  public void onClick(View view) {
    switch (view.getId()) {
      case R.id.showMore :
      case R.id.paging :
        helper.enableBack();
        pageNumber ++;
        helper.disableBack();

        showMoreText.setText(R.string.loading_with_dots);
        break;
    }
  }

  /**
   * Prefers the saved-state bundle and falls back to the intent's extras. onSaveInstanceState
   * copies them back into the saved state.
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
   * Keeps a reference to the enclosing activity. Receiving a broadcast has no effect in this
   * class.
   */
  public class IncomingReceiver extends BroadcastReceiver {
    private VLSBaseMapActivity activity;

    public IncomingReceiver() {
      activity = VLSBaseMapActivity.this;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }
}
