/*
 * Shows a paged feed in a ListView backed by an ItemAdapter, with in-progress upload rows
 * (StreamItem objects from StreamHistory) kept at the top. A subclass passes each server page to
 * applyPage, which turns entries into rows through the parseItem and acceptItem hooks and then
 * calls refreshUploads to rebuild the upload rows. Scrolling near the end (or near the top in
 * stack-from-bottom mode), or binding rows when every row already fits on screen, calls
 * requestNextPage. That method shows a footer spinner, advances the page counter and clears
 * hasMore until the next response sets it again. The order of lifecycle calls matters:
 * onActivityCreated binds the header, adapter and receivers; onResume and onPause attach and
 * detach the StreamHistory listener; onStop releases row images.
 */
package com.welsazo.android.streamzoo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welsazo.android.common.adapter.ItemAdapter;
import com.welsazo.android.common.util.ImageUtil;
import com.welsazo.android.api.ImageLoader;
import com.welsazo.android.streamzoo.model.IntListener;
import com.welsazo.android.streamzoo.model.ItemCallback;
import com.welsazo.android.streamzoo.model.StreamItem;
import com.welsazo.android.streamzoo.model.UserDesc;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VlsListFragment extends ListFragment implements
		AbsListView.OnScrollListener, ItemAdapter.AdapterAttachListener
{
	/**
	 * onScroll stores these in scrollDirection by comparing the first visible position with the
	 * one from the previous callback.
	 */
	private static int SCROLL_DOWN = 1;
	private static int SCROLL_UP = -1;
	private static int SCROLL_NONE = 0;

	private int scrollDirection;
	private int scrollState;

	private VlsListFragment self = this;

	private View pagingView;

	/**
	 * Adapter row count when the stack-from-bottom observer last ran; it tells how many rows a
	 * later page put in front of them.
	 */
	private int lastItemCount;

	protected int pageSize = 15;

	private View footerView;
	private boolean stackFromBottom = false;
	private ItemAdapter<Object> adapter = null;

	protected FragmentActivity activity = null;
	private GestureDetector gestureDetector = null;
	private boolean hideEmptyView = false;
	private boolean viewCreated = false;
	private View headerView = null;
	private String nextPageId = null;
	private View emptyView = null;
	/**
	 * onScroll stores the firstVisibleItem at which it last requested a page, so repeated
	 * callbacks at that position do not request again; onResume sets it back to -1, which no real
	 * position matches.
	 */
	private int scrollAnchor = -1; // Stop infinite scroll

	/**
	 * Copied from each response's "hasMore" flag and cleared by advancePage, so only one request
	 * is made per page until the next response arrives.
	 */
	private boolean hasMore = false;

	/**
	 * Starts at 1; on page 1 applyPage replaces the adapter contents, and later pages add to them.
	 */
	private int page = 1;

	private boolean loaded = false;

	private boolean uploadsEnabled = false;

	private int lastFirstVisible = 0;

	protected BroadcastReceiver uploadReceiver = null;

	private HashSet<String> userNames = new HashSet<String>();

	public VlsListFragment()
	{
	}

	/**
	 * getHostActivity prefers this activity over getActivity(), so the helpers work before the
	 * fragment is attached.
	 */
	public VlsListFragment(FragmentActivity aActivity)
	{
		activity = aActivity;

	}

	public void setEmptyView(View aEmptyView)
	{
		emptyView = aEmptyView;

	}

	public String getNextPageId()
	{
		return nextPageId;
	}

	public boolean isViewCreated()
	{
		return viewCreated;
	}

	public void setHeaderView(View aHeaderView)
	{
		if (headerView != aHeaderView)
		{
			headerView = aHeaderView;
			// getHeaderView finds the header again through this tag with findViewWithTag.
			headerView.setTag("headerView");
		}
	}

	public void setHideEmptyView(boolean hideEmptyView)
	{
		this.hideEmptyView = hideEmptyView;
	}

	public int getPageSize()
	{
		return pageSize;
	}

	public FragmentActivity getHostActivity()
	{
		return activity != null ? activity : getActivity();
	}

	public void setAdapter(ItemAdapter<Object> value)
	{
		// Registers this fragment as the adapter's AdapterAttachListener, whose callbacks include
		// getItemView and prepareEmptyView. The ListView itself only receives the adapter in
		// onActivityCreated.
		if (value != null)
		{
			value.setListener(this);
		}
		adapter = value;
	}

	public ItemAdapter<Object> getAdapter()
	{
		return adapter;
	}

	public ActivityCallbacks getStreamActivity()
	{
		// The host activity must implement ActivityCallbacks, or this cast throws
		// ClassCastException.
		return (ActivityCallbacks) getHostActivity();
	}

	public ImageLoader getImageLoader()
	{
		return ImageLoader.getInstance(getHostActivity());
	}

	public String getAppPackage()
	{
		return getHostActivity().getPackageName();
	}

	public ActivityDelegate getSession()
	{
		return getStreamActivity().getDelegate();
	}

	protected void loadImage(String url, ImageView imageView)
	{
		// loadAvatar and loadThumbnail make the identical call, so a subclass can override one
		// kind of image without changing the others.
		getImageLoader().load(url, getHostActivity(), imageView, 0);
	}

	protected void loadAvatar(String url, ImageView imageView)
	{

		getImageLoader().load(url, getHostActivity(), imageView, 0);
	}

	protected void loadThumbnail(String url, ImageView imageView)
	{

		getImageLoader().load(url, getHostActivity(), imageView, 0);

	}

	protected void loadImageWithProgress(String url, ImageView imageView, ProgressBar progressBar)
	{

		getImageLoader().load(url, getHostActivity(), imageView, progressBar, 0);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.vlslistfragment, container, false);
		// Callbacks that may run after the view is gone check this flag before calling
		// getListView().
		viewCreated = true;
		return v;
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		viewCreated = false;
		// Detaches the adapter from the destroyed ListView; onActivityCreated binds it again if
		// the view is recreated.
		setListAdapter((ListAdapter) null);
	}

	public void scrollToTop()
	{
		getAdapter().scrollTo(0);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		unregisterUploadReceivers();
		adapter = null;

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		pagingView = getHostActivity().findViewById(R.id.paging);

		if (pagingView != null)
		{
			pagingView.setVisibility(View.GONE);

		}

		footerView = createLoadingView(getHostActivity());

		// The footer is added before setListAdapter and removed at the end of this method, so it
		// is not shown at first. Older platforms accept footer views only when one was added
		// before the adapter was set, which lets requestNextPage add it back later.
		getListView().addFooterView(footerView);
		if (Build.VERSION.SDK_INT >= 9)
		{
			// OVER_SCROLL_ALWAYS exists only from API level 9.
			getListView().setOverScrollMode(View.OVER_SCROLL_ALWAYS);
		}

		if (headerView != null)
		{
			// The header is added as not selectable. onListItemClick still subtracts the header
			// count to map list positions to adapter items.
			getListView().addHeaderView(headerView, null, false);
		}

		setListAdapter((ListAdapter) adapter);

		registerUploadReceivers();

		if (gestureDetector != null)
		{
			getListView().setOnTouchListener(new View.OnTouchListener()
			{
				@Override
				public boolean onTouch(View v, MotionEvent event)
				{
					gestureDetector.onTouchEvent(event);
					// Returning false lets the ListView handle the touch as usual, so the detector
					// only observes the events.
					return false;
				}
			});

		}
		if (hideEmptyView)
		{
			getListView().setEmptyView(null);
		}

		getListView().removeFooterView(footerView);
	}

	/**
	 * The adapter must already be set, because a true value registers an observer on it. Each call
	 * with true adds one more observer.
	 */
	protected void setStackFromBottom2(boolean value)
	{
		if (isViewCreated())
		{
			getListView().setStackFromBottom(value);

		}

		stackFromBottom = value;

		if (stackFromBottom)
		{
			// Keep the previously visible rows in place when older items are prepended
			adapter.registerDataSetObserver(new DataSetObserver()
			{
				@Override
				public void onChanged()
				{

					super.onChanged();

					if (!getSession().isClosing() && isViewCreated())
					{
						final int firstVisible = getListView().getFirstVisiblePosition();

						// On page 1 the selection jumps to the last row, which is where a
						// stack-from-bottom list starts.
						if (getPage() == 1)
						{
							lastItemCount = adapter.getDataCount();
							getListView().setSelection(lastItemCount - 1);
						}
						else
						{
							getListView().clearFocus();
							// Posted so the selection is applied after the list has laid out the
							// new rows; firstVisible was captured before the change.
							getListView().post(new Runnable()
							{

								@Override
								public void run()
								{
									if (isViewCreated())
									{

										// Example: 15 rows with row 2 first visible, and page 2
										// adds 15 → 30 - 15 + 2 = 17, the same row as before.
										getListView().setSelection(adapter.getDataCount() - lastItemCount + firstVisible);
										lastItemCount = adapter.getDataCount();
									}

								}
							});
						}

					}

				}
			});

		}
	}

	public int getScrollAnchor()
	{
		return scrollAnchor;
	}

	public void setScrollAnchor(int value)
	{
		scrollAnchor = value;

	}

	public boolean isHasMore()
	{
		return hasMore;
	}

	public int getPage()
	{
		return page;
	}

	private void advancePage()
	{
		// hasMore stays false until the next applyPage reads it from a response, so onScroll and
		// loadMoreIfNeeded make no further request in between.
		getSession().stopLoading();
		page++;
		hasMore = false;
	}

	private boolean isFirstPage()
	{
		return page == 1;
	}

	public boolean isLoaded()
	{
		return loaded;
	}

	public void reset()
	{
		// Puts the fragment back to page 1 with no rows and no next-page id. loaded turns true
		// again only when applyPage gets a non-empty response.
		hasMore = false;

		if (adapter != null)
		{
			adapter.clear();
			adapter.notifyDataSetChanged();
		}

		if (page != 1)
		{

			getSession().stopLoading();
		}

		page = 1;

		nextPageId = null;

		loaded = false;
		getSession().stopLoading();
	}

	public int applyResponse(JSONObject aJson, boolean fromCache, String aField)
	{
		// An expectedSize of 0 means applyPage does not cap the number of entries read.
		return applyPage(aJson, fromCache, aField, 0);
	}

	public void enableUploads()
	{
		uploadsEnabled = true;
	}

	/**
	 * Returns the number of upload rows now shown, or 0 when uploads are disabled or there is no
	 * adapter.
	 */
	public int refreshUploads()
	{
		int count = 0;

		if (uploadsEnabled)
		{
			if (getAdapter() != null)
			{
				boolean dataSetChanged = false;
				if (getAdapter().getDataCount() > 0)
				{
					// Removes every StreamItem row, scanning from the end so that removals do not
					// shift the indexes still to be visited.
					for (int i = getAdapter().getDataCount() - 1; i >= 0; i--)
					{
						Object obj = getItemAt(i);
						if (obj instanceof StreamItem)
						{
							getAdapter().remove(obj);
							dataSetChanged = true;
						}
					}
				}

				List<StreamItem> uploads = StreamHistory.getInstance().getStreams();

				// Walks the uploads backwards while inserting at 0, so they keep their getStreams
				// order. Example: [A, B] inserts B, then A, giving A, B, then the data rows. Only
				// uploads that pass shouldShowItem are inserted and counted.
				for (int i = uploads.size() - 1; i >= 0; i--)
				{
					if (shouldShowItem(uploads.get(i)))
					{
						getAdapter().insert(uploads.get(i), 0);
						count++;
						dataSetChanged = true;
					}
				}

				if (dataSetChanged)
				{
					getAdapter().notifyDataSetChanged();
				}

			}
		}
		return count;
	}

	public int applyPage(JSONObject aJson, boolean fromCache, String aField, int expectedSize)
	{

		if (adapter == null) { return 0; }

		// A null or empty response or a null field leaves the existing rows unchanged and only
		// rebuilds the upload rows; loaded is not set.
		if (aJson == null || aJson.length() == 0 || aField == null) { return refreshUploads(); }

		loaded = true;

		JSONArray items = null;

		try
		{
			hasMore = aJson.optBoolean("hasMore");

			if (hasMore)
			{
				// nextPageId is kept only while the server reports more pages.
				nextPageId = aJson.optString("nextPageId", null);
			}
			else
			{
				nextPageId = null;
			}

			if (isViewCreated())
			{
				// A response ends any pending request, so the footer spinner added by
				// requestNextPage is removed here.
				getListView().removeFooterView(footerView);
			}

			if (pagingView != null)
			{
				if (hasMore)
				{
					pagingView.setVisibility(View.VISIBLE);
				}
				else
				{
					pagingView.setVisibility(View.GONE);
				}
			}

			// optString gives an empty string when the field is missing, and parsing that throws.
			// items then stays null and the method takes the empty-page branch below.
			items = new JSONArray(aJson.optString(aField));
		}
		catch (Exception e)
		{

		}

		int itemSize = items != null ? items.length() : 0;

		// An empty later page keeps the rows already shown. Only an empty first page with no
		// uploads switches the adapter to its empty state.
		if (itemSize == 0)
		{
			int uploads = refreshUploads();
			if (uploads == 0 && isFirstPage() && adapter != null)
			{
				adapter.clear();
				adapter.showEmpty();
				adapter.notifyDataSetChanged();

			}
			return uploads;
		}

		if (adapter != null)
		{
			if (isFirstPage())
			{
				adapter.clear();
			}
			else
			{
				adapter.retainItems();
			}
		}
		// Example: 15 entries with expectedSize 10 gives 10; expectedSize 0 or 20 gives 15. The
		// value returned counts the entries read plus the uploads, including entries that
		// parseItem or acceptItem dropped.
		int limit = (expectedSize == 0 || expectedSize >= itemSize) ? itemSize : expectedSize;
		try
		{
			for (int i = 0; i < limit; i++)
			{
				Object item = parseItem(items.getJSONObject(i));

				if (item != null && acceptItem(item))
				{
					if (stackFromBottom)
					{
						// Inserting each entry at 0 reverses the array order: [a, b, c] becomes c,
						// b, a ahead of the rows already present.
						adapter.insert(item, 0);
					}
					else
					{
						adapter.add(item);
					}
				}

			}

			// Uploads are rebuilt after the page rows, so they end up at index 0 in both stacking
			// modes.
			limit += refreshUploads();

			adapter.notifyDataSetChanged();
		}
		catch (JSONException e)
		{

		}
		return limit;
	}

	/**
	 * Default hook returns the JSON object unchanged. A subclass that returns null drops the
	 * entry.
	 */
	public Object parseItem(JSONObject item)
	{
		return item;
	}

	public boolean acceptItem(Object adapterItem)
	{
		return true;
	}

	/**
	 * Filters upload rows in refreshUploads, as acceptItem filters page entries.
	 */
	public boolean shouldShowItem(Object adapterItem)
	{
		return true;
	}

	/**
	 * getItemView calls this on every data-row bind. When all rows fit on screen the user cannot
	 * scroll far enough for onScroll to ask for more. The 100 ms delay lets the list lay out
	 * first. Example: 3 data rows and 5 children including header and footer → request.
	 */
	public void loadMoreIfNeeded()
	{
		if (hasMore && isViewCreated())
		{
			getListView().postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					if (isViewCreated() && getListView().getChildCount() >= getItemCount())
					{
						requestNextPage();
					}

				}
			}, 100);
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
	{
		if (emptyView != null)
		{
		}

		if (firstVisibleItem > lastFirstVisible)
		{
			scrollDirection = SCROLL_DOWN;
		}
		else if (firstVisibleItem < lastFirstVisible)
		{
			scrollDirection = SCROLL_UP;
		}
		else
		{
			scrollDirection = SCROLL_NONE;
		}

		lastFirstVisible = firstVisibleItem;

		// Normal mode loads when the last visible row is within 5 of the end. Example: total 20,
		// first 12, visible 4 → 16 >= 15 → load. Stack-from-bottom mode loads when the first
		// visible row is below 5 and the list does not fit on one screen.
		if (hasMore && totalItemCount > 0)
		{
			boolean loadMore = false;

			if (stackFromBottom)
			{
				loadMore = visibleItemCount < totalItemCount && firstVisibleItem < 5 && firstVisibleItem != getScrollAnchor();
				if (loadMore)
				{
					setScrollAnchor(firstVisibleItem);
				}
			}
			else
			{
				loadMore = visibleItemCount <= totalItemCount && firstVisibleItem + visibleItemCount >= totalItemCount - 5 && firstVisibleItem != getScrollAnchor();

				if (loadMore)
				{
					setScrollAnchor(firstVisibleItem);
				}
			}

			if (loadMore)
			{
				requestNextPage();
			}
		}

	}

	private void requestNextPage()
	{
		if (hasMore)
		{
			if (isViewCreated())
			{
				// The footer spinner stays until the next applyPage removes it.
				getListView().addFooterView(footerView);
			}

			advancePage();

			getStreamActivity().applyAnimationFlag();
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int aScrollState)
	{

		scrollState = aScrollState;

	}

	@Override
	public void onStop()
	{
		// refreshData only posts a notify to the UI thread, so recycleImages runs before that
		// refresh.
		refreshData();
		recycleImages();

		super.onStop();
	}

	@Override
	public void onResume()
	{

		super.onResume();
		// The anchor is cleared so the first scroll after resuming can request a page again.
		getListView().setOnScrollListener(this);
		setScrollAnchor(-1);

		if (uploadsEnabled)
		{
			StreamHistory.getInstance();
			StreamHistory.setListener(new ItemCallback()
			{
				@Override
				public void onStart()
				{
					getHostActivity().runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							// Rows are rebuilt on upload start only at the top, so rows do not
							// shift under a user who has scrolled down.
							if (isAtTop())
							{
								refreshUploads();
							}
						}
					});
				}

				@Override
				public void onFinish()
				{
						getHostActivity().runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								// The finished upload's row leaves the list. The feed reloads from
								// page 1 only when the user is at the top, so the visible position
								// does not jump.
								refreshUploads();

								if (isAtTop())
								{
									getSession().stopLoading();
									page = 1;
									nextPageId = null;
									getStreamActivity().setFragmentAnimation(false);
								}
							}
						});
				}
			});

		}
	}

	@Override
	public void onPause()
	{
		super.onPause();
		if (uploadsEnabled)
		{
			// StreamHistory keeps one static listener, so only one resumed fragment gets upload
			// events; this clears it when paused.
			StreamHistory.setListener(null);
		}
	}

	/**
	 * The default getReceiverActions returns null, so nothing is registered. Otherwise one shared
	 * receiver gets a separate filter for each action, and unregisterUploadReceivers removes all
	 * of them in one call.
	 */
	protected void registerUploadReceivers()
	{
		String[] actions = getReceiverActions();
		if (actions != null)
		{
			if (uploadReceiver == null)
			{
				uploadReceiver = new BroadcastReceiver()
				{
					@Override
					public void onReceive(Context context, Intent intent)
					{
						onUploadBroadcast(context, intent);
					}
				};
			}

			for (String action : actions)
			{
				getHostActivity().registerReceiver(uploadReceiver, new IntentFilter(action));
			}

		}
	}

	protected void unregisterUploadReceivers()
	{
		if (getReceiverActions() != null && uploadReceiver != null)
		{
			getHostActivity().unregisterReceiver(uploadReceiver);
		}
	}

	public String[] getReceiverActions()
	{
		return null;
	}

	public void onUploadBroadcast(Context context, Intent ent)
	{
	}

	/**
	 * Sends an implicit broadcast to the action; extras are added only when aData is not null.
	 */
	public void sendBroadcastAction(String action, Bundle aData)
	{
		Intent i = new Intent();
		i.setAction(action);
		if (aData != null)
		{
			i.putExtras(aData);
		}

		getHostActivity().sendBroadcast(i);
	}

	public ViewGroup createLoadingView(Context context)
	{

		FrameLayout progress = new FrameLayout(context);

		progress.setBackgroundResource(R.drawable.gray_solid);
		progress.setLayoutParams(new ListView.LayoutParams(ListView.LayoutParams.MATCH_PARENT, ListView.LayoutParams.WRAP_CONTENT));

		ProgressBar progressBar = new ProgressBar(context);

		progressBar.setIndeterminate(true);

		int diameter = this.getResources().getDimensionPixelSize(R.dimen.small_progressview_size);

		progressBar.setMinimumHeight(diameter);
		progressBar.setMinimumWidth(diameter);

		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(diameter, diameter);

		lp.gravity = Gravity.CENTER;
		// Margins of half the diameter on each side make the footer about twice the spinner's
		// size, for example 80 px tall for a 40 px spinner.
		lp.setMargins(diameter / 2, diameter / 2, diameter / 2, diameter / 2);
		progressBar.setLayoutParams(lp);

		progress.addView(progressBar);

		return progress;
	}

	// Upload progress rows sit before the data rows, so skip them
	private int toDataIndex(int index)
	{
		// Example: with two uploads, list position 5 becomes data index 3; positions inside the
		// upload rows clamp to 0.
		if (uploadsEnabled)
		{
			List<StreamItem> uploads = StreamHistory.getInstance().getStreams();

			if (uploads != null)
			{
				index = index - uploads.size();
			}
		}

		if (index < 0)
		{
			index = 0;
		}

		return index;

	}

	public void notifyDataChanged(final boolean reset)
	{
		getHostActivity().runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if (adapter != null)
				{
					// The empty state is shown only when a reset is asked for and the adapter
					// holds no rows.
					if (reset && adapter.getDataCount() == 0)
					{
						resetAdapterData();

					}
					adapter.notifyDataSetChanged();
				}

			}
		});
	}

	public void refreshData()
	{
		notifyDataChanged(true);
	}

	public void resetAdapterData()
	{
		if (adapter != null)
		{
			adapter.showEmpty();

		}

	}

	public View getHeaderView()
	{

		return findViewByTag("headerView");
	}

	private View findViewByTag(String tag)
	{

		return isViewCreated() && tag != null ? getListView().findViewWithTag(tag) : null;
	}

	public View getVisibleChildAt(int index)
	{

		// index is an adapter position; the header count is added to reach the list position.
		// Example: 1 header, index 3, first visible 2 → position 4 → child 2. Returns null when
		// that row is off screen.
		if (isViewCreated())
		{
			index += getListView().getHeaderViewsCount();

			int first = getListView().getFirstVisiblePosition();

			return (index >= first && index <= getListView().getLastVisiblePosition()) ? getListView().getChildAt(index - first) : null;
		}

		return null;
	}

	public View getRawChildAt(int index)
	{

		// Unlike getVisibleChildAt, this treats the index as a child index counted from the first
		// visible row and does not check visibility.
		return !isViewCreated() ? null : getListView().getChildAt(getListView().getHeaderViewsCount() + index);
	}

	public boolean isAtTop()
	{

		// A first visible position of 0 or 1 counts as the top, which allows for a header row.
		// Returns false while the session is closing or when there is no view.
		return !getSession().isClosing() && isViewCreated() ? getListView().getFirstVisiblePosition() <= 1 : false;
	}

	public static void copyItems(ItemAdapter adapter)
	{
		if (adapter != null)
		{
			// The static list is replaced with this adapter's non-upload rows, in adapter order.
			StreamDetailGallery.pendingItems.clear();

			for (int i = 0; i < adapter.getDataCount(); i++)
			{
				Object item = (adapter.getItem(i));

				if (!(item instanceof StreamItem))
				{
					StreamDetailGallery.pendingItems.add(item);
				}
			}
		}

	}

	public void saveItems()
	{
		copyItems(getAdapter());

	}

	@Override
	public View getItemView(View view, Object viewObject, int position)
	{
		View item = null;

		if (viewObject instanceof StreamItem)
		{
			// Upload rows always get a newly inflated progress view; the recycled view is not
			// reused for them.
			item = createProgressView(view, viewObject, position);

		}
		else
		{

			Object tag = view != null ? view.getTag(R.id.listItemResId) : null;

			// A recycled view is reused unless its layout tag names another layout, for example a
			// progress row. Then the adapter's item layout is inflated instead.
			item = (tag != null && ((Integer) tag) != getAdapter().getItemLayoutId()) ? getHostActivity().getLayoutInflater().inflate(getAdapter().getItemLayoutId(), null) : view;

			if (item != null)
			{
				item = bindItem(item, viewObject, toDataIndex(position));
				item.setTag(R.id.listItemResId, getAdapter().getItemLayoutId());
			}

			loadMoreIfNeeded();
		}
		return item;
	}

	public View bindItem(View item, Object viewObject, int position)
	{
		return item;
	}

	@Override
	public View prepareEmptyView(View emptyView)
	{

		if (emptyView != null)
		{
			TextView textView = (TextView) emptyView.findViewById(R.id.topText);

			if (textView != null)
			{
				textView.setText(R.string.generic_blank_state_message);
			}

			View container = emptyView.findViewById(R.id.emptyListView);

			if (container != null)
			{
				ViewGroup.LayoutParams lp = container.getLayoutParams();
				// The empty view fills the list height left below the header. Example: an 800 px
				// list with a 200 px header gives 600 px.
				lp.height = getListView().getMeasuredHeight() - (headerView != null ? headerView.getMeasuredHeight() : 0);
				container.setLayoutParams(lp);
			}

		}

		return emptyView;
	}

	public int getItemCount()
	{
		return adapter != null ? adapter.getDataCount() : 0;
	}

	public void setItemAt(Object value, int index)
	{
		if (adapter != null)
		{
			adapter.setItem(value, index);
		}
	}

	public void insertItemAt(Object value, int index)
	{
		if (adapter != null)
		{
			adapter.insert(value, index);
		}
	}

	public void addItem(Object value)
	{
		if (adapter != null)
		{
			adapter.add(value);
		}
	}

	public void clearItems()
	{
		if (adapter != null)
		{
			adapter.clear();
		}
	}

	public void removeItem(Object value)
	{
		if (adapter != null)
		{
			adapter.remove(value);
		}
	}

	public Object getItemAt(int position)
	{
		// Out-of-range positions, and any position when there is no adapter, return null instead
		// of throwing.
		return adapter != null && position >= 0 && position < adapter.getDataCount() ? adapter.getItem(position) : null;
	}

	@Override
	public void onListItemClick(ListView list, View view, int position, long id)
	{
		if (isViewCreated())
		{
			// Header rows come first, so they are subtracted to reach the adapter item; upload
			// rows are adapter items themselves.
			position = position - getListView().getHeaderViewsCount();

			onItemClick(view, position, getAdapter().getItem(position));

		}

	}

	public void onItemClick(View view, int position, Object item)
	{
	}

	private void setPercentText(TextView tv, int aProgress, boolean isEncoding)
	{
		if (tv != null)
		{
			// Shows 99% at most while uploading, so 100% appears only when encoding is reported.
			// Example: progress 100 while uploading shows "99%".
			String percent = isEncoding ? "100" : (aProgress > 99 ? "99" : "" + aProgress);
			tv.setText(getString(R.string.percent_complete, percent + "%"));

		}

	}

	public View createProgressView(View convertView, Object item, int position)
	{
		StreamItem upload = (StreamItem) item;

		View v = getHostActivity().getLayoutInflater().inflate(R.layout.upload_progress_listitem, null);
		// The upload id tag lets updateProgress find this row; the layout tag stops getItemView
		// from reusing it for a data row.
		v.setTag(upload.getIdString());
		v.setTag(R.id.listItemResId, R.layout.upload_progress_listitem);

		TextView tv = (TextView) v.findViewById(R.id.topText);

		int progress = upload.getPercent();

		if (progress >= 100)
		{
			setPercentText(tv, progress, true);
		}
		else
		{
			setPercentText(tv, progress, false);
			// Each bind of an unfinished upload attaches a new callback tied to this upload's id.
			upload.setProgressListener(new UploadProgressCallback(upload.getIdString()));
		}

		ImageView thumbnailView = (ImageView) v.findViewById(R.id.icon);

		if (thumbnailView != null)
		{
			if ("PH".equals(upload.getItemType()))
			{
				try
				{
					// Only "PH" uploads get a thumbnail decoded from the local file. If decoding
					// throws, the inflated image is left as it is.
					Bitmap tb = ImageUtil.decodeSampledBitmap(upload.getItemFile(), 100, 0, false);

					thumbnailView.setImageBitmap(tb);
				}
				catch (Exception e)
				{
				}
			}
			else
			{
				thumbnailView.setImageResource(R.drawable.default_video_thumb);
			}

		}

		return v;
	}

	public void updateProgress(String uuid, final int aProgress, boolean isEncoding)
	{
		if (!getSession().isClosing())
		{
			View v = findViewByTag(uuid);

			// findViewByTag searches only the list's current children, so updates for rows off
			// screen, and zero progress, are ignored.
			if (aProgress > 0 && v != null)
			{
				TextView tv = (TextView) v.findViewById(R.id.topText);
				setPercentText(tv, aProgress, isEncoding);
			}
		}
	}

	class UploadProgressCallback extends IntListener
	{
		private String uploadId;

		public UploadProgressCallback(String uuid)
		{
			uploadId = uuid;
		}

		@Override
		public void onEvent(final int aProgress)
		{
			// Progress events are moved to the UI thread, and the view is checked again there
			// because it may be destroyed by then.
			getHostActivity().runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					if (!getSession().isClosing() && isViewCreated())
					{
						updateProgress(uploadId, aProgress, false);
					}

				}

			});

		}
	}

	public void addUserName(String uname)
	{
		if (uname != null)
		{
			userNames.add(uname);
		}

	}

	public void addUser(UserDesc user)
	{
		if (user != null)
		{
			String uname = user.getUsername();

			addUserName(uname);

		}

	}

	public void addUsers(List<UserDesc> users)
	{
		if (users != null)
		{
			for (UserDesc user : users)
			{
				addUser(user);
			}
		}
	}

	public ArrayList<String> getUserNames()
	{
		// Returns a copy, so callers cannot change the set; HashSet gives no particular order.
		return new ArrayList<String>(userNames);
	}

	public void recycleImages()
	{
		if (isViewCreated())
		{
			for (int i = 0; i < getListView().getChildCount(); i++)
			{
				View v = getListView().getChildAt(i);
				if (v != null && v != headerView)
				{
					// Clearing each row's tag also removes upload id tags, so updateProgress
					// cannot find those rows until they are bound again.
					v.setTag(null);

					recycleImageViews(v);

				}
			}
		}
	}

	public static void recycleImageViews(View vg)
	{
		if (vg != null)
		{
			if (vg instanceof ImageView)
			{
				ImageView imageView = (ImageView) vg;
				Object tag = imageView.getTag();

				// Only image views tagged with a String ending in "_lr.jpg" lose their bitmap;
				// other images are left alone. ViewGroups are searched recursively.
				if (tag != null && (tag instanceof String) && ((String) tag).endsWith("_lr.jpg"))
				{
					imageView.setTag(null);
					imageView.setImageBitmap(null);
				}
			}
			else if (vg instanceof ViewGroup)
			{
				for (int i = 0; i < ((ViewGroup) vg).getChildCount(); i++)
				{
					recycleImageViews(((ViewGroup) vg).getChildAt(i));
				}
			}
		}

	}

}
