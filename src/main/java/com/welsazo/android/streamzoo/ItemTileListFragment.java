/*
 * Shows items as rows of square tiles. Each row entry is a list of ListItem cells whose positions
 * index into the fragment's flat item list. The constructor sizes tiles and the page size from the
 * screen once. bindItem builds each row's cells, using bindTileItem for in-progress uploads and
 * bindItemView for loaded items. A click on a loaded item opens StreamDetailGallery with the
 * current paging and filter state, and delete or remove broadcasts drop matching items and
 * refresh.
 */
package com.welsazo.android.streamzoo;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welsazo.tiles.ListItem;
import com.welsazo.layout.TileLayout;
import com.welsazo.android.common.adapter.ItemAdapter;
import com.welsazo.android.common.util.ImageUtil;
import com.welsazo.android.common.util.ScreenUtils;
import com.welsazo.android.common.util.StringUtil;
import com.welsazo.android.streamzoo.model.ItemDesc;
import com.welsazo.android.streamzoo.model.StreamItem;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * ListFragment that shows items as rows of tiles.
 */
public class ItemTileListFragment extends VlsListFragment {
    /**
     * The constructor replaces this value via computeTileLayout; 24 holds only until that runs.
     */
    protected int pageSize2 = 24; // # of items per page

    /**
     * Orientation at construction, compared in onConfigurationChanged to detect a rotation.
     */
    private int orientation = 0;
    protected boolean showStatus = true;
    private String tagId;
    /**
     * Tile sizes and margins, handed to the adapter and read back in bindItem to set cell margins.
     */
    private TileLayout spacing = new TileLayout();
    /**
     * Optional context for the detail screen. Each of these fields is put into the intent only
     * when non-null.
     */
    private String source = null;
    private String userId = null;
    private String sort = null;

    private Double latitude = null;
    private Double longitude = null;
    private String filter = null;

    public ItemTileListFragment(VLSBaseFragmentActivity currentActivity) {
        super(currentActivity);

        // The orientation is captured and the layout computed before the adapter is created and
        // given the spacing object.
        orientation = getHostActivity().getResources()
                .getConfiguration().orientation;
        computeTileLayout();
        ItemAdapter<Object> adapter = new ItemAdapter<Object>(currentActivity,
                R.layout.tilesrowlistitem, R.layout.emptylist);
        adapter.setTileLayout(spacing);
        setAdapter(adapter);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // With no divider, the gap between rows comes only from the cells' bottom margins.
        getListView().setDivider(null);
    }

    /**
     * Sets the tag id that is passed on to the item detail screen.
     */
    public void findViewByTag(String tagId) {
        this.tagId = tagId;
    }

    public void setFilter(String filter) {
        this.filter = filter;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    public void setSort(String sort) {
        this.sort = sort;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    @Override
    public int getPageSize() {
        return pageSize2;
    }

    public void setSource(String source) {
        this.source = source;
    }

    /**
     * Computes the page size and tile spacing from the screen size.
     */
    private void computeTileLayout() {
        // The column margin is 0, so tiles touch horizontally and only the two side spaces of 4
        // remain.
        int padding = 0;
        int coloumnMargin = padding;
        int sideSpace = 4;
        int spaceCount = 3;

        int width = ScreenUtils.getScreenWidth(getHostActivity());
        int height = ScreenUtils.getScreenHeight(getHostActivity());
        int W;

        // W is the shorter screen side, so the column count and tile size are the same in both
        // orientations.
        if (width < height) {
            W = width;
        } else {
            W = height;
        }

        // Column count is 3 up to 600, 4 from 601 to 800, and 5 above 800.
        if (W > 600) {
            if (W > 600 && W <= 800)
                spaceCount = 4;
            else if (W > 800)
                spaceCount = 5;
        }

        // Example: a 480 by 800 screen gives W = 480 and 3 columns. Integer division then gives
        // cellWidth (480 - 0 - 8) / 3 = 157.
        int cellWidth = (W - (spaceCount - 1) * coloumnMargin - sideSpace - sideSpace)
                / spaceCount;
        int cellHeight = cellWidth;

        // A page holds about two screens of tiles. For 480 by 800 with 157-square cells, 768000 /
        // 24649 gives 31 items.
        pageSize2 = (width * 2 * height) / (cellWidth * cellHeight);

        // Half the shorter side, less 8 and the column margin. For example, (480 - 8 - 0) / 2 =
        // 236.
        int secondCellWidth = (W - 4 - 4 - coloumnMargin) / 2;

        spacing.setColumnWidth(cellWidth);
        spacing.setSpacing(coloumnMargin);
        spacing.setLeftMargin(sideSpace);
        spacing.setRightMargin(sideSpace);

        spacing.setItemHeight(cellHeight);
        spacing.setSecondCellWidth(secondCellWidth);
    }

    /**
     * Reapply the page size and item spacing based on the screen orientation.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only a real orientation change triggers refreshData, and the stored value is updated so
        // the next change is measured from it. The tile sizes from the constructor are kept.
        if (newConfig.orientation != orientation) {
            orientation = getHostActivity().getResources()
                    .getConfiguration().orientation;
            refreshData();
        }
    }

    @Override
    public Object parseItem(JSONObject items) {
        // Each JSON item becomes an ItemDesc, so parsing never produces StreamItem entries.
        return ItemDesc.fromJson(items);
    }

    /**
     * Binds an in-progress upload: it shows the percent, registers a progress listener under the
     * item's id string and dims the icon.
     */
    public View bindTileItem(View row, Object item, int position) {
        // Items reach here only as StreamItem; any other type fails the cast.
        final StreamItem progressItem = (StreamItem) item;
        row.setTag(R.id.itemDescId, progressItem.getIdString());
        TextView percentText = (TextView) row.findViewById(R.id.topText);
        if (percentText != null) {
            percentText.setVisibility(View.VISIBLE);
            int percent = progressItem.getPercent();
            // The label is capped so it never reads 100%; a value of 100 shows as "99%".
            if (percent > 99)
                percent = 99;
            percentText.setText(percent + "%");
            progressItem.setProgressListener(new VlsListFragment.UploadProgressCallback(
                    progressItem.getIdString()));
        }
        ImageView iconView = (ImageView) row.findViewById(R.id.icon);
        if (iconView != null) {
            iconView.setAlpha(128);
            // Photo uploads ("PH") get a sampled preview of the local file, and a decode failure
            // leaves the icon as it was. Other types get the default video thumbnail.
            if ("PH".equals(progressItem.getItemType())) {
                try {
                    iconView.setImageBitmap(ImageUtil.decodeSampledBitmap(progressItem
                            .getItemFile(), 100, 0, false));
                } catch (Exception e) {
                }
            } else {
                iconView.setImageResource(R.drawable.default_video_thumb);
            }
        }
        return row;
    }

    private View bindItemView(View row, Object item) {
        final ItemDesc desc = (ItemDesc) item;
        ImageView iconView = (ImageView) row.findViewById(R.id.icon);
        if (iconView != null) {
            // Loaded items are drawn fully opaque, unlike the dimmed upload tiles.
            iconView.setAlpha(255);
            loadThumbnail(desc.getMediumThumbUrl(), iconView);
        }
        ImageView statusView = (ImageView) row.findViewById(R.id.statusIcon);
        getSession().setStatusIcon(statusView, desc,
                showStatus);
        return row;
    }

    @Override
    public View bindItem(View row, Object item, final int position) {
        // The row entry must be a list of ListItem cells; anything else returns the row unchanged.
        if (row != null && item != null && item instanceof ArrayList<?>) {
            ArrayList<?> itemsRow = (ArrayList<?>) item;
            if (getItemCount() == 0) {
                return row;
            }
            // The row tag is the concatenated ids of its cells, so ids "a", "b" and "c" give
            // "abc". If the row already carries that tag, its cells are kept and nothing is
            // rebuilt.
            String rowTag = "";
            for (int i = 0; i < itemsRow.size(); ++i) {
                Object cellObj = getItemAt(((ListItem) itemsRow
                        .get(i)).getPosition());
                if (cellObj instanceof StreamItem) {
                    StreamItem progressItem = (StreamItem) cellObj;
                    String tuuid = progressItem.getIdString();
                    rowTag += tuuid;
                } else {
                    ItemDesc desc = (ItemDesc) cellObj;
                    rowTag += desc.getItemId();
                }
            }
            if (rowTag.equals(row.getTag()))
                return row;
            else
                row.setTag(rowTag);
            LinearLayout tilesRow = (LinearLayout) row.findViewById(R.id.tilesRowView);
            // Otherwise every cell is discarded and rebuilt from a fresh itemcell layout, sized by
            // its ListItem.
            tilesRow.removeAllViews();

            for (int i = 0; i < itemsRow.size(); ++i) {
                final ListItem listItem = (ListItem) itemsRow
                        .get(i);
                LayoutInflater inflater = getHostActivity().getLayoutInflater();
                View itemCell = inflater.inflate(R.layout.itemcell, null);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        listItem.getWidth(), listItem.getHeight());
                int coloumnSpace = this.spacing.getSpacing();
                int leftSpace = this.spacing.getLeftMargin();
                int rightSpace = this.spacing.getRightMargin();
                // The first cell takes the left side space, the last the right side space, and
                // inner cells only the column spacing. Every cell also gets the column spacing
                // below it. A one-cell row takes the first branch, so it has no right side space.
                if (i == 0) {
                    params.setMargins(leftSpace, 0, coloumnSpace,
                            coloumnSpace);
                } else if (i == itemsRow.size() - 1) {
                    // Last cell, no second coloumn.
                    params.setMargins(0, 0, rightSpace, coloumnSpace);
                } else {
                    params.setMargins(0, 0, coloumnSpace, coloumnSpace);
                }
                itemCell.setLayoutParams(params);
                TextView topTextCtrl = (TextView) itemCell.findViewById(R.id.topText);
                if (topTextCtrl != null) {
                    topTextCtrl.setVisibility(View.GONE);
                }
                ImageView statusView = (ImageView) itemCell.findViewById(R.id.statusIcon);
                if (statusView != null) {
                    statusView.setVisibility(View.GONE);
                }
                // Upload cells get no click listener. Loaded items open the detail view at their
                // flat list position, not at the row position.
                Object cellObj = getItemAt(listItem.getPosition());
                View cell = null;

                if (cellObj instanceof StreamItem) {
                    cell = bindTileItem(itemCell, cellObj, position);
                } else {
                    cell = bindItemView(itemCell, cellObj);
                    cell.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View row) {
                            openItemDetail(row, listItem.getPosition());
                        }
                    });
                }
                tilesRow.addView(cell, i);
            }
        }
        return row;
    }

    /**
     * Opens the detail gallery for the item at the given position.
     * 
     * @param view
     *            - Item clicked
     * @param positon
     *            - Position of the item in the list
     */
    public void openItemDetail(View view, int positon) {
        // Upload items are ignored. For any other item, the items are saved before the intent is
        // built.
        if (!(getItemAt(positon) instanceof StreamItem)) {
            saveItems();
            Intent intent = new Intent();
            String appPrefix = getAppPackage();
            if (source != null) {
                intent.putExtra(appPrefix
                        + "source", source);
            }
            if (userId != null) {
                intent.putExtra(appPrefix
                        + "userId", userId);
            }
            if (sort != null) {
                intent.putExtra(appPrefix
                        + "sort", sort);
            }
            if (getNextPageId() != null) {
                intent.putExtra(appPrefix
                        + "nextPageId", getNextPageId());
            }
            if (tagId != null) {
                intent.putExtra(getAppPackage() + "tagId",
                        tagId);
            }
            if (filter != null) {
                intent.putExtra(appPrefix
                        + "filter", filter);
            }
            if (latitude != null) {
                intent.putExtra(appPrefix
                        + "latitude", latitude);
            }
            if (longitude != null) {
                intent.putExtra(appPrefix
                        + "longitude", longitude);
            }
            // currentIndex is the flat item position. page, pageSize, hasMore and nextPageId let
            // the gallery keep paging from where this list stands.
            intent.putExtra(appPrefix
                    + "currentIndex",
                    positon);
            intent.putExtra(appPrefix
                    + "page", getPage());
            intent.putExtra(appPrefix
                    + "pageSize", getPageSize());
            intent.putExtra(appPrefix
                    + "hasMore", isHasMore());
            intent.putExtra(getAppPackage() + "nextPageId",
                    getNextPageId());
            intent.setClass(getHostActivity(), StreamDetailGallery.class);
            getSession().launch(intent);
        }
    }

    @Override
    public String[] getReceiverActions() {
        // These are the two actions that onUploadBroadcast handles.
        return new String[] {
                "com.welsazo.android.streamzoo.item.delete",
                "com.welsazo.android.streamzoo.item.removed",
        };
    }

    @Override
    public void onUploadBroadcast(Context context, Intent intent) {
        // Expects the intent to carry an action. Each ItemDesc whose id equals the broadcast
        // itemId is removed, with refreshData after each removal; a blank id removes nothing.
        if (intent.getAction().equals("com.welsazo.android.streamzoo.item.delete")
                || intent.getAction().equals("com.welsazo.android.streamzoo.item.removed")) {
            final Bundle bundle = intent.getExtras();
            if (bundle != null) {
                String itemId = bundle.getString(getAppPackage()
                        + "itemId");
                if (StringUtil.isNotBlank(itemId)) {
                    for (int i = 0; i < getItemCount(); i++) {
                        Object item = getItemAt(i);
                        if (item != null && item instanceof ItemDesc) {
                            ItemDesc streamItem = (ItemDesc) item;
                            if (streamItem != null
                                    && itemId.equals(streamItem.getItemId())) {
                                removeItem(item);
                                refreshData();
                            }
                        }
                    }
                }
            }
        }
    }
}
