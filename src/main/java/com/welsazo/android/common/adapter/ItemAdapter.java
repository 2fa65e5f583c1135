package com.welsazo.android.common.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import com.welsazo.android.common.util.ScreenUtils;
import com.welsazo.layout.TileLayout;
import com.welsazo.tiles.ListItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The list and grid adapter of every screen: a list of items, one row layout, and an empty-state
 * row shown after showEmpty() while the list holds nothing. Rows are bound by the listener (by
 * default the context, when it implements AdapterAttachListener). With a TileLayout each list row
 * holds several items, handed to the listener as an ArrayList of ListItem cells whose positions
 * index the flat item list.
 */
public class ItemAdapter<T> extends BaseAdapter {

    public interface AdapterAttachListener {
        /** Binds the item (or tile row) at position into the view, inflated from the item layout. */
        View getItemView(View view, Object item, int position);

        View prepareEmptyView(View emptyView);
    }

    private final Context context;
    private final LayoutInflater inflater;
    private final List<T> items = new ArrayList<T>();
    private int itemLayoutId;
    private int emptyLayoutId;
    private boolean showingEmpty = false;
    private AdapterAttachListener listener;
    private TileLayout tileLayout = null;
    private AbsListView listView = null;

    public ItemAdapter(Context context, int itemLayoutId, int emptyLayoutId) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.itemLayoutId = itemLayoutId;
        this.emptyLayoutId = emptyLayoutId;
        if (context instanceof AdapterAttachListener) {
            listener = (AdapterAttachListener) context;
        }
    }

    public ItemAdapter(Context context, int itemLayoutId) {
        this(context, itemLayoutId, 0);
    }

    public void setListener(AdapterAttachListener listener) {
        this.listener = listener;
    }

    public void setTileLayout(TileLayout tileLayout) {
        this.tileLayout = tileLayout;
    }

    public LayoutInflater getInflater() {
        return inflater;
    }

    public int getItemLayoutId() {
        return itemLayoutId;
    }

    // ---- items ----

    public void add(T item) {
        showingEmpty = false;
        items.add(item);
    }

    public void insert(T item, int index) {
        showingEmpty = false;
        items.add(index, item);
    }

    public void setItem(T item, int index) {
        items.set(index, item);
    }

    public void remove(T item) {
        items.remove(item);
    }

    public void clear() {
        showingEmpty = false;
        items.clear();
    }

    /** Shows the empty-state row (if there is an empty layout) while no item is held. */
    public void showEmpty() {
        showingEmpty = emptyLayoutId != 0;
    }

    /** Keeps the items held, ready for the next page to be appended; drops the empty row. */
    public void retainItems() {
        showingEmpty = false;
    }

    /** The number of items held (getCount counts list rows). */
    public int getDataCount() {
        return items.size();
    }

    /** The item at a flat position, or null past the end. */
    @Override
    public T getItem(int position) {
        return position >= 0 && position < items.size() ? items.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    // ---- rows ----

    private boolean isEmptyRow() {
        return showingEmpty && items.isEmpty();
    }

    private int getColumns() {
        return tileLayout.getColumnCount(ScreenUtils.getScreenWidth(context));
    }

    @Override
    public int getCount() {
        if (isEmptyRow()) {
            return 1;
        }
        if (tileLayout != null) {
            int columns = getColumns();
            return (items.size() + columns - 1) / columns;
        }
        return items.size();
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return isEmptyRow() ? 1 : 0;
    }

    private ArrayList<ListItem> getTileRow(int row) {
        int columns = getColumns();
        ArrayList<ListItem> cells = new ArrayList<ListItem>(columns);
        for (int i = row * columns; i < Math.min(items.size(), (row + 1) * columns); i++) {
            cells.add(new ListItem(i, tileLayout.getItemWidth(), tileLayout.getItemHeight()));
        }
        return cells;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (parent instanceof AbsListView) {
            listView = (AbsListView) parent;
        }
        if (isEmptyRow()) {
            View view = convertView != null ? convertView : inflater.inflate(emptyLayoutId, parent, false);
            return listener != null ? listener.prepareEmptyView(view) : view;
        }
        Object row = tileLayout != null ? getTileRow(position) : getItem(position);
        View view = convertView;
        if (view == null && itemLayoutId != 0) {
            view = inflater.inflate(itemLayoutId, parent, false);
        }
        return listener != null ? listener.getItemView(view, row, position) : view;
    }

    /** Scrolls the list this adapter last filled to the given row. */
    public void scrollTo(int position) {
        if (listView != null) {
            listView.setSelection(position);
        }
    }
}
