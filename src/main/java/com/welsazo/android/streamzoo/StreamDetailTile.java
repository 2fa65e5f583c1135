/*
 * Shows one tag stream as item tiles under three sort tabs, latest, popular and nearby, each
 * backed by its own ItemTileListFragment set up in the same way from the filter, tag id and user
 * extras. getListFragment maps sortOrder to the current fragment, and selectTab changes sortOrder,
 * so the chosen tab decides which fragment later requests fill. setFragmentAnimation, which runs
 * from onResume and on manual tab changes, fetches the current fragment's page when isBusy() is
 * true. Each response may replace stream, which then refreshes the name, the photo and video
 * counts and the follower controls. Filter "all" shows the public stream with follow controls;
 * other filters hide those controls and show a link to the public stream.
 */
package com.welsazo.android.streamzoo;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.welsazo.android.common.util.CountFormatter;
import com.welsazo.android.common.util.StringUtil;
import com.welsazo.android.streamzoo.model.StreamDesc;
import com.welsazo.android.streamzoo.model.UserDesc;

import org.json.JSONObject;

public class StreamDetailTile extends VLSBaseFragmentActivity implements View.OnClickListener {

  /**
   * Tag id sent with every item request; it is overwritten from stream whenever a stream is
   * present.
   */
  private String tagId;
  private String tagName;
  private StreamDesc stream;
  private TextView streamNameView;
  private View selectedTabView;
  private UserDesc user;
  private TextView seeAllItemsView;
  private TextView followersCountView;
  private FollowButton followButton;

  /**
   * "all" means the public stream; "mine" together with a user switches requests and counts to
   * that user. A blank extra is reset to "all".
   */
  protected String filter = "all";
  /**
   * getListFragment reads this to pick the current fragment: "rating" selects popular, "nearby"
   * selects nearby, and anything else selects latest.
   */
  protected String sortOrder = "latest";
  /**
   * A coordinate of exactly 0.0 counts as unknown and is looked up from the navigation session
   * before the nearby tab is used.
   */
  protected Double latitude = 0.0;
  protected Double longitude = 0.0;
  private ItemTileListFragment latestFragment;
  private ItemTileListFragment popularFragment;
  private ItemTileListFragment nearbyFragment;

  /**
   * This handler sends each result to whichever fragment getListFragment returns when the callback
   * runs, which follows the current sortOrder. Page fetches use a handler bound to the fragment
   * that was current when the request started. A tag object in the response replaces the stream
   * only if it parses.
   */
  protected ActionTarget responseHandler = createResponseHandler(null);

  /**
   * With a null targetFragment, the fragment is looked up only when the result arrives; with a
   * given fragment, the result goes there even if the tab has changed since.
   */
  private ActionTarget createResponseHandler(final VlsListFragment targetFragment) {
    return new ApiRequest(new ApiCallback() {
      @Override
      public void onResult(JSONObject jsonResult, boolean fromCache, boolean cacheIsStale) {
        // stream is replaced first so that updatePhotoVideoCounts and updateFollowers read the new
        // counts; a missing or unparsable "tag" keeps the old stream.
        StreamDesc tempStream = StreamDesc.fromJson(jsonResult.optJSONObject("tag"));
        if (tempStream != null) {
          stream = tempStream;
        }
        updatePhotoVideoCounts();
        (targetFragment != null ? targetFragment : getListFragment()).applyResponse(jsonResult, fromCache, "items");
        updateFollowers();
        // A stale cached result leaves the progress indicator showing. Network results and
        // fresh cached ones hide it.
        if (!fromCache || !cacheIsStale) {
          getDelegate().hideProgress();
        }
      }
    });
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.streamdetailtile);

    // Process Params
    Bundle extras = restoreDelegateState(savedInstanceState);
    if (extras != null) {
      this.tagId = extras.getString(getPackageName() + "tagId");
      this.tagName = extras.getString(getPackageName() + "tagName");
      this.stream = extras.getParcelable("currStream");
      this.filter = extras.getString(getPackageName() + "filter");
      this.user = (UserDesc)extras.getParcelable(getPackageName() + "user");
    }
    // A missing filter extra falls back to the public stream.
    if (StringUtil.isBlank(filter)) {
      filter = "all";
    }
    // Adjust stream vars
    if (stream != null) {
      tagName = stream.getTagName();
      tagId = stream.getTagId();
    }
    getDelegate().setupHeader();

    // All three fragments get the same filter, tag id and source; a filter other than "all"
    // switches them to the user-stream source and, when a user was passed, to that user's id.
    latestFragment = new ItemTileListFragment(this);
    latestFragment.setFilter(filter);
    latestFragment.findViewByTag(tagId);
    if ("all".equals(filter)) {
      latestFragment.setSource("fromPublicStream");
    } else {
      latestFragment.setSource("fromUserStream");
      if (user != null) {
        latestFragment.setUserId(user.getUserId());
      }
    }
    // All three fragments are shown with false; which one receives data is decided later by
    // sortOrder.
    showListFragment(latestFragment, false);

    popularFragment = new ItemTileListFragment(this);
    popularFragment.setFilter(filter);
    popularFragment.findViewByTag(tagId);
    if ("all".equals(filter)) {
      popularFragment.setSource("fromPublicStream");
    } else {
      popularFragment.setSource("fromUserStream");
      if (user != null) {
        popularFragment.setUserId(user.getUserId());
      }
    }
    this.showListFragment(popularFragment, false);

    nearbyFragment = new ItemTileListFragment(this);
    nearbyFragment.setFilter(filter);
    nearbyFragment.findViewByTag(tagId);
    if ("all".equals(filter)) {
      nearbyFragment.setSource("fromPublicStream");
    } else {
      nearbyFragment.setSource("fromUserStream");
      if (user != null) {
        nearbyFragment.setUserId(user.getUserId());
      }
    }
    this.showListFragment(nearbyFragment, false);

    // Latest starts as the selected tab, matching the default sortOrder.
    View latestTab = findViewById(R.id.latest);
    if (latestTab != null) {
      selectedTabView = latestTab;
    }
    View sortTabs = findViewById(R.id.sortTabsView);
    // A user's own stream gets no sort tabs, so it stays on the latest fragment.
    if (sortTabs != null && "mine".equals(filter) && user != null) {
      sortTabs.setVisibility(View.GONE);
    }

    streamNameView = (TextView)findViewById(R.id.streamName);
    seeAllItemsView = (TextView)findViewById(R.id.seeAllItems);
    ImageView userIconView = (ImageView)findViewById(R.id.userIcon);
    followersCountView = (TextView)findViewById(R.id.followersCount);
    followButton = (FollowButton)findViewById(R.id.followStream);
    // Follower controls appear only for the public stream, and the follow button appears only for
    // a logged-in user.
    if ("all".equals(filter)) {
      if (followButton != null) {
        if (AppState.isLoggedIn()) {
          followButton.setVisibility(View.VISIBLE);
          // Opened by tag id alone (a stream link), the stream arrives with the first page.
          if (stream != null) {
            followButton.setStream(stream);
          }
        } else {
          followButton.setVisibility(View.GONE);
        }
      }
      if (followersCountView != null) {
        followersCountView.setVisibility(View.VISIBLE);
      }
    } else {
      if (followButton != null) {
        followButton.setVisibility(View.GONE);
      }
      if (followersCountView != null) {
        followersCountView.setVisibility(View.GONE);
      }
    }
    if (seeAllItemsView != null && userIconView != null) {
      if ("all".equals(filter)) {
        seeAllItemsView.setVisibility(View.GONE);
        userIconView.setVisibility(View.GONE);
      } else {
        seeAllItemsView.setVisibility(View.VISIBLE);
        userIconView.setVisibility(View.VISIBLE);
        if (user != null) {
          this.getSupportHelper().loadImage(user.getAvatarUrl(), this, userIconView, R.drawable.default_thumb_avatar);
        }
        // Opens this same screen for the public view of the stream; no user is passed, so the new
        // screen sends the public request.
        seeAllItemsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
              Intent intent = new Intent();
              intent.setClass(activity, StreamDetailTile.class);
              intent.putExtra("currStream", stream);
              intent.putExtra(getPackageName() + "filter", "all");
              getDelegate().launch(intent);
            }
        });
      }
    }
    getDelegate().enableSession();

    // Fills the header from the passed stream, if there is one; a screen opened with only a tag id
    // gets its stream from the first response.
    updateStreamInfo();
  }

  /**
   * Does nothing until stream and both follower views exist; a follower count of 0 disables the
   * count view, and a positive count makes a tap open StreamFollowers with this stream.
   */
  public void updateFollowers() {
    if (stream == null || followButton == null || followersCountView == null) {
      return;
    }
    followButton.setStream(stream);
    followersCountView.setEnabled(true);

    followersCountView.setText(CountFormatter.format(stream.getNumFollowers()));
    if (stream.getNumFollowers() > 0) {
      followersCountView.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            Intent intent = new Intent(activity, StreamFollowers.class);
            intent.putExtra(getPackageName() + "purpose", "purposeShowStreamFollowers");
            intent.putExtra(getPackageName() + "tag", stream);
            getDelegate().launch(intent);
          }
      });
    } else {
      followersCountView.setEnabled(false);
    }
  }

  /**
   * The page request goes through setFragmentAnimation, which only asks for data while isBusy() is
   * true.
   */
  @Override
  public void onResume() {
    super.onResume();
    setFragmentAnimation(animateFragments);
  }

  @Override
  public void onPause() {
    super.onPause();
    getDelegate().closeSession();
  }

  /**
   * Besides passing animate to the superclass, this marks the current tab view as selected and,
   * when isBusy() is true, requests the current fragment's page.
   */
  @Override
  public void setFragmentAnimation(final boolean animate) {
    if (selectedTabView != null) {
      selectedTabView.setSelected(true);
    }
    if (isBusy()) {
      replaceListFragment(getListFragment());
      getDelegate().showTitleProgress();
      // Blank sort or filter values are set back to their defaults before they go into the
      // request.
      if (StringUtil.isBlank(sortOrder)) {
        sortOrder = "latest";
      }
      if (StringUtil.isBlank(filter)) {
        filter = "all";
      }
      // Page and page size come from the current fragment, so each tab pages on its own.
      int page = getListFragment().getPage();
      int pageSize = getListFragment().getPageSize();
      ActionTarget requestHandler = createResponseHandler(getListFragment());

      // Only "mine" with a known user uses the per-user call, which takes no sort or coordinates;
      // every other case sends filter, sortOrder and the coordinates, which stay 0.0 until the
      // nearby tab or a page change looks them up.
      if ("mine".equals(filter) && user != null) {
        GroupApi.getUserStreamItems(user.getUserId(), tagId, page, pageSize, requestHandler, animate);
      } else {
        GroupApi.getStreamItems(tagId, filter, sortOrder, latitude, longitude, page, pageSize, requestHandler, animate);
      }
      // Counts are redrawn from the current stream straight away, before the new response arrives.
      updatePhotoVideoCounts();
    }
    super.setFragmentAnimation(animate);
  }

  /**
   * Shows tagName first; then, if a stream is present, takes the name, tag id and counts from it,
   * using the user's own counts for "mine" with a user and the public counts otherwise.
   */
  public void updateStreamInfo() {
    if (tagName != null && streamNameView != null) {
      streamNameView.setText("#" + tagName);
    }
    if (stream != null) {
      tagName = "#" + stream.getTagName();
      tagId = stream.getTagId();
      if (streamNameView != null) {
        streamNameView.setText(tagName);
      }
      ((ItemTileListFragment)getListFragment()).findViewByTag(stream.getTagId());
      TextView numPhotosView = (TextView)findViewById(R.id.numPhotos);
      TextView numVideosView = (TextView)findViewById(R.id.numVideos);
      if (numPhotosView != null && numVideosView != null) {
        if ("mine".equals(filter) && user != null) {
          numPhotosView.setText(CountFormatter.format(stream.getNumUserPhotos()));
          numVideosView.setText(CountFormatter.format(stream.getNumUserVideos()));
        } else {
          numPhotosView.setText(CountFormatter.format(stream.getNumPublicPhotos()));
          numVideosView.setText(CountFormatter.format(stream.getNumPublicVideos()));
        }
      }
    }
  }

  /**
   * Unlike updateStreamInfo, this leaves tagName and tagId unchanged and only ever writes the
   * public counts.
   */
  public void updatePhotoVideoCounts() {
    if (stream != null) {
      if (streamNameView != null) {
        streamNameView.setText("#" + stream.getTagName());
      }
      TextView numPhotosView = (TextView)findViewById(R.id.numPhotos);
      TextView numVideosView = (TextView)findViewById(R.id.numVideos);
      // counts of the user's own stream are left unchanged
      if (numPhotosView != null && numVideosView != null && (!"mine".equals(filter) || user == null)) {
        numPhotosView.setText(CountFormatter.format(stream.getNumPublicPhotos()));
        numVideosView.setText(CountFormatter.format(stream.getNumPublicVideos()));
      }
    }
  }

  @Override
  public void onClick(View view) {
    selectTab(view, true);
  }

  /**
   * Sets sortOrder and the matching fragment's sort from the tapped view's id, moves the selected
   * state to that view and refreshes; a manual tap also starts a fetch.
   */
  private void selectTab(View view, boolean changedManually) {
    if (view != null) {
      switch (view.getId()) {
        case R.id.latest: {
          sortOrder = "latest";
          latestFragment.setSort(sortOrder);
        } break;
        case R.id.popular: {
          sortOrder = "rating";
          popularFragment.setSort(sortOrder);
        } break;
        // The nearby tab needs both coordinates; if either is still 0.0 after the session lookup,
        // the method returns before changing the selection and shows a location-unavailable
        // message.
        case R.id.nearby: {
          if (this.latitude == 0.0 || this.longitude == 0.0) {
            latitude = NavigationHelper.getSessionFirstValue();
            longitude = NavigationHelper.getSessionSecondValue();
          }
          if (latitude == 0.0 || this.longitude == 0.0) {
            getDelegate().showLocationUnavailable();
            return;
          }
          sortOrder = "nearby";
          nearbyFragment.setLatitude(latitude);
          nearbyFragment.setLongitude(longitude);
          nearbyFragment.setSort(sortOrder);
        } break;
      }
      if (selectedTabView != null) {
        selectedTabView.setSelected(false);
      }
      selectedTabView = view;
      refreshContent();
      // onPageChanged passes false, so only manual taps fetch here.
      if (changedManually) {
        setFragmentAnimation(animateFragments);
      }
    }
  }

  @Override
  public void onPageChanged(int pageIndex) {
    if (latitude == 0.0 || longitude == 0.0) {
      latitude = NavigationHelper.getSessionFirstValue();
      longitude = NavigationHelper.getSessionSecondValue();
    }
    if (latitude != 0.0 && longitude != 0.0) {
      selectTab(findViewById(R.id.nearby), false);
    }
  }

  @Override
  public VlsListFragment getListFragment() {
    ItemTileListFragment currentFragment;
    if ("rating".equals(sortOrder)) {
      currentFragment = popularFragment;
    } else if ("nearby".equals(sortOrder)) {
      currentFragment = nearbyFragment;
    } else {
      sortOrder = "latest";
      currentFragment = latestFragment;
    }
    return currentFragment;
  }
}
