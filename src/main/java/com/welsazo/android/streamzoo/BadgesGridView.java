/*
 * Lays out a paged grid of badge thumbnails sized to the screen and opens a badge's detail screen
 * when one is tapped. On every resume, and on a configuration change whose orientation differs
 * from the stored one, setupGrid recomputes columns, page size and cell size from the display
 * before setAutoLoad runs, so loading uses the fresh page size. Each JSON entry is parsed into a
 * badge object, and the adapter draws each one as a square thumbnail with its name below.
 */
package com.welsazo.android.streamzoo;

import com.welsazo.android.common.adapter.ItemAdapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welsazo.android.api.ImageLoader;
import com.welsazo.android.streamzoo.model.BadgeDesc;

import org.json.JSONObject;

public class BadgesGridView extends VLSBasePagingActivity implements AdapterView.OnItemClickListener {
	private int columns = 3;

	/** Width and height of a badge cell. */
	private int cellSize;

	private final int verticalSpacing = 10;
	private final int horizontalSpacing = 15;
	/**
	 * Protected so a subclass can pass it to its fetch; setupGrid overwrites the default of 24
	 * with the value from AppState.
	 */
	protected int pageSize = 24;
	private int orientation = Configuration.ORIENTATION_UNDEFINED;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (newConfig.orientation != orientation) {
			setupGrid();
			setAutoLoad(autoLoad);
		}
	}

	/**
	 * Generate the grid.
	 */
	private void setupGrid() {
		Display display = ((WindowManager)
				getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		int screenWidth = display.getWidth();

		columns = AppState.getColumns(this);
		pageSize = AppState.getPageSize(this);

		// Cells share the width left after one spacing per column plus one: a 480-pixel screen
		// with 3 columns and 15 pixels of spacing gives (480 - 4 * 15) / 3 = 140.
		cellSize = (int) ((screenWidth - (columns + 1) * horizontalSpacing) / columns);

		gridView.setVerticalSpacing(verticalSpacing);
		gridView.setHorizontalSpacing(horizontalSpacing);

		gridView.setNumColumns(columns);
		gridView.setOnItemClickListener(this);

		// The adapter is built only once, so later calls from resume or rotation reuse it instead
		// of replacing it.
		if (adapter == null) {
			adapter = new BadgeAdapter<Object>(this);
			gridView.setAdapter(adapter);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		setupGrid();
		setAutoLoad(autoLoad);
	}

	@Override
	public final void loadItems(final JSONObject json, final boolean fromCache,
			final String idPath) {
		super.loadItems(json, fromCache, idPath);
	}

	@Override
	protected final Object parseItem(final JSONObject json) {
		return BadgeDesc.fromJson(json);
	}

	/**
	 * Adapter for displaying badge thumbnails inside the grid view.
	 *
	 * @param <T> Item type.
	 */
	private final class BadgeAdapter<T> extends ItemAdapter<T> {
		private BadgesGridView grid;

		public BadgeAdapter(Activity activity) {
			super(activity, 0, 0);
			this.grid = BadgesGridView.this;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			BadgeDesc desc = null;
			T o = getItem(position);
			if (o instanceof BadgeDesc) {
				desc = (BadgeDesc) o;
			}

			View vi = convertView;
			// Entries that are not badges get no inflated cell, and convertView is returned as
			// given, which may be null.
			if (desc != null) {
				if (vi == null) {
					vi = getInflater().inflate(R.layout.badgecell, null);
				}

				ImageView thumb = (ImageView) vi.findViewById(R.id.icon);
				TextView name = (TextView) vi.findViewById(R.id.name);

				// The thumbnail is forced to a square of the computed cell size, so every column
				// gets the same width.
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
						grid.cellSize, grid.cellSize);
				lp.gravity = Gravity.CENTER;
				thumb.setLayoutParams(lp);
				thumb.setScaleType(ImageView.ScaleType.FIT_CENTER);

				if (thumb != null) {
					ImageLoader.getInstance(grid)
							.load(desc.getMediumThumbUrl(), grid, thumb,
									R.drawable.default_thumb_content);
				}

				if (name != null) {
					name.setText(desc.getName());
				}
			}
			return vi;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Object item = adapter.getItem(position);
		if (item != null && item instanceof BadgeDesc) {
			Intent next = new Intent(this, EarnedBadge.class);
			next.putExtra("badge", (BadgeDesc) item);
			startActivity(next);
		}
	}
}
