/*
 * Shows paged items as a grid of square cells whose column count and page size come from AppState.
 * updateGridLayout measures the display, sizes the cells, configures gridView and creates the
 * adapter once. It runs on every resume and on an orientation change, and setAutoLoad follows it
 * each time to load data. parseItem turns each entry into an ItemDesc, and decorateItemView fills
 * each cell, skipping the rebind when a recycled view already shows the same id.
 */
package com.welsazo.android.streamzoo;

import com.welsazo.android.common.adapter.ItemAdapter;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.welsazo.android.api.ImageLoader;
import com.welsazo.android.streamzoo.model.ItemDesc;

import org.json.JSONObject;

public class ItemGridView extends VLSBasePagingActivity implements AdapterView.OnItemClickListener {

    /**
     * Width and height in pixels of every cell, set by updateGridLayout and applied to each cell
     * view in decorateItemView.
     */
    protected int cellSize;
    private int columnCount = 4;
    private final int verticalSpacing = 6;
    private final int horizontalSpacing = 5;
    protected int itemsPerPage = 24;
    /**
     * Orientation recorded at the last updateGridLayout; onConfigurationChanged rebuilds the
     * layout only when the new orientation differs from it.
     */
    private int orientation = Configuration.ORIENTATION_UNDEFINED;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation != orientation) {
            updateGridLayout();
            setAutoLoad(autoLoad);
        }
    }

    public void updateGridLayout() {
        this.orientation = getResources().getConfiguration().orientation;
        columnCount = AppState.getColumns(this);
        // Display width minus the gaps beside and between columns, split evenly. For example,
        // width 480, 4 columns and spacing 5 give (480 - 5*5) / 4 = 113 with integer division, and
        // the remainder goes unused.
        cellSize = (((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth() - ((columnCount + 1) * horizontalSpacing)) / columnCount;
        this.itemsPerPage = AppState.getPageSize(this);
        gridView.setVerticalSpacing(verticalSpacing);
        gridView.setHorizontalSpacing(horizontalSpacing);
        gridView.setNumColumns(columnCount);
        gridView.setOnItemClickListener(this);
        // The adapter is made and attached only on the first call, so later calls reapply spacing
        // and column count to the same adapter.
        if (adapter == null) {
            adapter = new ItemGridAdapter(this);
            gridView.setAdapter(adapter);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
    }

    @Override
    public void onResume() {
        super.onResume();
        updateGridLayout();
        setAutoLoad(autoLoad);
    }

    private final class ItemGridAdapter<T> extends ItemAdapter<T> {

        private ItemGridView owner;

        public ItemGridAdapter(Activity context) {
            super(context, 0, 0);
            this.owner = ItemGridView.this;
        }

        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {

            View v = convertView;
            if (v == null) {
                LayoutInflater vi = getInflater();
                v = vi.inflate(R.layout.itemcell, null);
            }
            // Hands binding to the activity's decorateItemView, with the item taken from the
            // activity's adapter at this position.
            return owner.decorateItemView(v, owner.adapter.getItem(position), position);
        }
    }


    @Override
    public final void loadItems(JSONObject resp, boolean fromCache, String pageId) {
        super.loadItems(resp, fromCache, pageId);
    }

    @Override
    protected final Object parseItem(JSONObject j) {
        return ItemDesc.fromJson(j);
    }

    @Override
    protected View decorateItemView(View v, Object item, int position) {

        if (item != null && item instanceof ItemDesc && v != null) {
            ItemDesc desc = (ItemDesc) item;
            // Set on every call, before the id check, so a recycled cell takes the current
            // cellSize even when its content is not rebound.
            v.setLayoutParams(new AbsListView.LayoutParams(cellSize, cellSize));
            // The tag holds the id the view last showed; a matching id skips the text and image
            // work.
            if (!desc.getId().equals(v.getTag())) {
                v.setTag(desc.getId());
                final TextView topText = (TextView) v.findViewById(R.id.topText);
                if (topText != null) {
                    topText.setVisibility(View.GONE);
                }
                ImageView image = (ImageView) v.findViewById(R.id.icon);
                if (image != null) {
                    // Alpha is forced back to 255 before the medium thumbnail loads, and
                    // default_thumb_content is passed to the loader with it.
                    image.setAlpha(255);
                    ImageLoader.getInstance(this).load(desc.getMediumThumbUrl(), this, image, R.drawable.default_thumb_content);
                }

            }
        }
        return v;
    }
}
