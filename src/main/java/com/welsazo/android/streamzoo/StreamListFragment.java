/*
 * Lists tag streams, one row per stream, each with its name, an optional follow button, photo and
 * video counts and a horizontal strip of item thumbnails. Rows are parsed from JSON with
 * StreamDesc.fromJson and bound in bindItem, which skips rebinding when a recycled row already
 * shows the same stream id. Tapping a name or the end-of-stream cell opens StreamDetailTile;
 * tapping a thumbnail fills StreamDetailGallery's static pendingItems list and then opens the
 * gallery at that index. The filter decides whether user or public counts are shown and which
 * source and user extras the opened screens receive. A follow broadcast updates the matching row
 * in place, and any other broadcast action refreshes the host's content.
 */
package com.welsazo.android.streamzoo;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welsazo.android.common.adapter.ItemAdapter;
import com.welsazo.android.common.util.CountFormatter;
import com.welsazo.android.common.util.StringUtil;
import com.welsazo.android.streamzoo.model.ItemDesc;
import com.welsazo.android.streamzoo.model.StreamDesc;
import com.welsazo.android.streamzoo.model.UserDesc;

import org.json.JSONArray;
import org.json.JSONObject;

public class StreamListFragment extends VlsListFragment {

  /**
   * Thumbnail height in pixels, read in onActivityCreated, so it is 0 until then.
   */
  private int imageHeight;
  /**
   * When false, follow buttons stay hidden even for a logged-in user.
   */
  protected boolean showFollowButton = true;
  /**
   * "mine" selects per-user counts and user-stream extras; every other value is treated as public.
   */
  protected String filter = "all";
  /**
   * Passed to the opened screens for "mine"; openGallery adds the user's id only when the user is
   * non-null.
   */
  protected UserDesc user = null;

  /**
   * A host activity that implements this is told which stream was picked before a detail or
   * gallery screen opens.
   */
  public interface OnStreamSelectedListener {
    public void onStreamSelected(StreamDesc stream);
  }

  public StreamListFragment(VLSBaseFragmentActivity activity) {
    super(activity);
    this.setAdapter(new ItemAdapter<Object>(activity, R.layout.streamslistitem, R.layout.emptylist));
  }

  /**
   * Sets the filter that bindItem and the open methods read.
   */
  public void findViewByTag(String filter) {
    this.filter = filter;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // A transparent cache color hint lets the list's background show through while it scrolls.
    getListView().setCacheColorHint(Color.TRANSPARENT);
    imageHeight = getResources().getDimensionPixelSize(R.dimen.stream_scrollview_cell_height);
  }

  @Override
  public Object parseItem(JSONObject jsonItem) {
    return StreamDesc.fromJson(jsonItem);
  }

  /**
   * Items that are not StreamDesc are returned with the view unchanged.
   */
  @Override
  public View bindItem(View view, Object item, int position) {
    if (item != null && item instanceof StreamDesc) {
      final StreamDesc stream = (StreamDesc)item;
      // The row's tag holds the id of the bound stream; a recycled row already showing this stream
      // is returned as is, so nothing on it is redrawn here.
      if (!stream.getId().equals(view.getTag())) {
        view.setTag(stream.getId());
        TextView streamName = (TextView)view.findViewById(R.id.topText);
        FollowButton followButton = (FollowButton)view.findViewById(R.id.followBtn);
        if (followButton != null) {
          // The follow button needs both showFollowButton and a logged-in user.
          if (showFollowButton && AppState.isLoggedIn()) {
            followButton.setVisibility(View.VISIBLE);
            followButton.setStream(stream);
          } else {
            followButton.setVisibility(View.GONE);
          }
        }
        if (streamName != null) {
          streamName.setText("#" + stream.getTagName());
          streamName.setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View view) {
                openStream(stream);
              }
          });
        }
        TextView numPhotos = (TextView)view.findViewById(R.id.numPhotos);
        if (numPhotos != null) {
          // "mine" shows the user's own counts; every other filter shows the public counts.
          if ("mine".equals(filter)) {
            numPhotos.setText("" + CountFormatter.format(stream.getNumUserPhotos()));
          } else {
            numPhotos.setText("" + CountFormatter.format(stream.getNumPublicPhotos()));
          }
        }
        TextView numVideos = (TextView)view.findViewById(R.id.numVideos);
        if (numVideos != null) {
          if ("mine".equals(filter)) {
            numVideos.setText("" + CountFormatter.format(stream.getNumUserVideos()));
          } else {
            numVideos.setText("" + CountFormatter.format(stream.getNumPublicVideos()));
          }
        }
        HorizontalScrollView scrollView = (HorizontalScrollView)view.findViewById(R.id.horizontalScrollView);
        if (scrollView != null) {
          // A recycled row may still be scrolled from its previous stream, so the strip is
          // returned to the start.
          scrollView.smoothScrollTo(0, 0);
        }
        LinearLayout scrollItemsView = (LinearLayout)view.findViewById(R.id.scrollItemsView);
        if (scrollItemsView != null) {
          final JSONArray items = stream.getItems();
          if (items != null && items.length() > 0) {
            // Example: 9 items give 6 thumbnail cells plus the end cell; 4 items with hasMore
            // false give 4 cells and no end cell.
            Boolean hasMore = stream.hasMore();
            int maxCount = items.length();
            // at most six cells, followed by an end-of-stream cell
            if (maxCount > 6) {
              maxCount = 6;
              hasMore = true;
            }
            LinearLayout.LayoutParams cellMarginLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            cellMarginLayoutParams.setMargins(0, 0, 10, 0);
            // Cells left from the row's previous stream are removed before the new ones are added.
            scrollItemsView.removeAllViews();
            for (int i = 0; i < maxCount; i++) {
              // Items that fail to parse get no cell, while later cells keep their position i as
              // the gallery index.
              final ItemDesc item1 = ItemDesc.fromJson(items.optJSONObject(i));
              if (item1 != null) {
                final int index = i;
                View cellView = this.getHostActivity().getLayoutInflater().inflate(R.layout.streamscell, null);
                cellView.setLayoutParams(cellMarginLayoutParams);
                ImageView icon = (ImageView)cellView.findViewById(R.id.icon);
                if (icon != null) {
                  // The width keeps the item's aspect ratio at the fixed height, truncated by
                  // integer division: a height of 120 and an 800x600 item give 120*800/600 = 160,
                  // and an item height of 0 gives a square cell.
                  int imageWidth = imageHeight;
                  if (item1.getHeight() > 0) {
                    imageWidth = imageHeight * item1.getWidth() / item1.getHeight();
                  }
                  ViewGroup.LayoutParams cellLP = icon.getLayoutParams();
                  cellLP.width = imageWidth;
                  cellLP.height = imageHeight;
                  icon.setLayoutParams(cellLP);

                  loadThumbnail(item1.getMediumThumbUrl(), (ImageView)cellView.findViewById(R.id.icon));
                }
                cellView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                      openGallery(stream, index, items);
                    }
                });
                ImageView statusIcon = (ImageView)cellView.findViewById(R.id.statusIcon);
                getSession().setStatusIcon(statusIcon, item1, true);
                scrollItemsView.addView(cellView);
              }
            }
            // The end cell is square and transparent-backed, shows end_of_stream and opens the
            // full stream; if its icon view is missing, it is added without a click handler.
            if (hasMore) {
              View cellView = this.getHostActivity().getLayoutInflater().inflate(R.layout.streamscell, null);
              cellView.setLayoutParams(cellMarginLayoutParams);
              ViewGroup container = (ViewGroup)cellView.findViewById(R.id.streamcellContainer);
              if (container != null) {
                container.setBackgroundColor(Color.TRANSPARENT);
              }
              ImageView statusIcon = (ImageView)cellView.findViewById(R.id.icon);
              if (statusIcon != null) {
                statusIcon.setImageResource(R.drawable.end_of_stream);
                cellView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                      openStream(stream);
                    }
                });
                int imageWidth = imageHeight;
                ViewGroup.LayoutParams cellLP = statusIcon.getLayoutParams();
                cellLP.width = imageWidth;
                cellLP.height = imageHeight;
                statusIcon.setLayoutParams(cellLP);
              }
              scrollItemsView.addView(cellView);
            }
          }
        }
      }
    }
    return view;
  }

  /**
   * Tells a listening host first, then opens StreamDetailTile with this stream and filter; "mine"
   * also passes the user and the user-stream source, and every other filter passes the public
   * source.
   */
  private void openStream(StreamDesc stream) {
    if (getHostActivity() instanceof OnStreamSelectedListener) {
      ((OnStreamSelectedListener)getHostActivity()).onStreamSelected(stream);
    }
    Intent intent = new Intent(getHostActivity(), StreamDetailTile.class);
    intent.putExtra("currStream", stream);
    intent.putExtra(getAppPackage() + "filter", filter);
    if ("mine".equals(filter)) {
      intent.putExtra(getAppPackage() + "user", user);
      intent.putExtra(getAppPackage() + "source", "fromUserStream");
    } else {
      intent.putExtra(getAppPackage() + "source", "fromPublicStream");
    }
    getSession().launch(intent);
  }

  /**
   * Indexes outside the items array are ignored, and nothing opens.
   */
  public void openGallery(StreamDesc stream, int index, JSONArray items) {
    if (index >= 0 && index < items.length()) {
      if (getHostActivity() instanceof OnStreamSelectedListener) {
        ((OnStreamSelectedListener)getHostActivity()).onStreamSelected(stream);
      }
      // The gallery reads the static pendingItems list. It is rebuilt before launch from all items
      // of this stream, not just the six shown, and unparsable entries are dropped.
      com.welsazo.android.streamzoo.StreamDetailGallery.pendingItems.clear();
      for (int i = 0; i < items.length(); i++) {
        ItemDesc item = ItemDesc.fromJson(items.optJSONObject(i));
        if (item != null) {
          StreamDetailGallery.pendingItems.add(item);
        }
      }
      Intent intent = new Intent(getHostActivity(), StreamDetailGallery.class);
      String appPackage = getAppPackage();
      intent.putExtra(appPackage + "tagId", stream.getTagId());
      intent.putExtra(appPackage + "currentIndex", index);
      // The gallery starts at page 1 with a page size of 6, matching the six-cell strip, and gets
      // hasMore from the stream.
      intent.putExtra(appPackage + "page", 1);
      intent.putExtra(appPackage + "pageSize", 6);
      intent.putExtra(appPackage + "filter", filter);
      intent.putExtra(appPackage + "hasMore", stream.hasMore());
      if ("mine".equals(filter)) {
        intent.putExtra(appPackage + "source", "fromUserStream");
        if (user != null) {
          intent.putExtra(appPackage + "userId", user.getUserId());
        }
      } else {
        intent.putExtra(appPackage + "source", "fromPublicStream");
      }
      getSession().launch(intent);
    }
  }

  @Override
  public String[] getReceiverActions() {
    return new String[] {
      "com.welsazo.android.streamzoo.stream.follow",
      "com.welsazo.android.streamzoo.sort.order.changed"
    };
  }

  @Override
  public void onUploadBroadcast(Context context, Intent intent) {
    if (intent != null) {
      // The follow action updates rows in place; any other action goes to the else branch and
      // refreshes the host's content.
      if ("com.welsazo.android.streamzoo.stream.follow".equals(intent.getAction())) {
        // update follow button
        if (this.getItemCount() != 0) {
          // update follow button(s) in list
          Bundle extras = intent.getExtras();
          if (extras != null) {
            String tagId = extras.getString(AppState.getPackagePrefix() + "tagId");
            boolean isFollowed = extras.getBoolean(AppState.getPackagePrefix() + "isFollowed");
            if (StringUtil.isNotBlank(tagId)) {
              // Looks for the first stream with the broadcast tag id and stops at that match.
              for (int i = 0; i < this.getItemCount(); i++) {
                Object item = this.getItemAt(i);
                if (item != null && item instanceof StreamDesc) {
                  StreamDesc stream = (StreamDesc)item;
                  if (tagId.equals(stream.getTagId())) {
                    // The flag and the button are updated directly because bindItem skips rows
                    // that already show this stream id, so the button would otherwise keep its old
                    // state; the button is redrawn only when getVisibleChildAt returns a row for
                    // this position.
                    stream.setFollowed(isFollowed);
                    View cellView = this.getVisibleChildAt(i);
                    FollowButton followBtn = null;
                    if (cellView != null) {
                      followBtn = (FollowButton)cellView.findViewById(R.id.followBtn);
                    }
                    if (followBtn != null) {
                      followBtn.setStream(stream);
                    }
                    break;
                  }
                }
              }
            }
          }
        }
      } else {
        // call refresh content
        getStreamActivity().refreshContent();
      }
    }
  }
}
