package com.welsazo.android.streamzoo;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.viewpagerindicator.CirclePageIndicator;

/**
 * A horizontal strip holding a ViewPager and a circle indicator. Tapping the indicator moves to
 * the next page and wraps back to the first. Tapping a page reports its position to the one
 * registered listener.
 */
public class PagingButton extends LinearLayout {

    private PageClickListener pageClickListener;
    private CirclePageIndicator indicator;
    private ViewPager pager;

    public static interface PageClickListener {
        /**
         * Called any time a page is clicked in the paging view
         */
        public void onPageClick(final int position);
    }

    /* TODO: Only supports one listener at a time, could support more....*/
    public void setOnPageClickListener(final PageClickListener listener) {
        // Replaces any earlier listener. Passing null turns off click reports.
        this.pageClickListener = listener;
    }

    public void setPage(final int pageNumber) {
        if (this.pager != null) {
            this.pager.setCurrentItem(pageNumber);
        }
    }

    /**
     * Each call wraps the source in a new PageAdapter. The indicator is bound again afterwards so
     * that it reflects the new page count.
     */
    public void setAdapter(final PageSource adapter) {
        if (this.pager != null) {
            PageAdapter pager_adapter = new PageAdapter(adapter);
            pager.setAdapter(pager_adapter);
            if (this.indicator != null) {
                indicator.setViewPager(this.pager);
            }
        }
    }

    /**
     * defStyle is not passed to the superclass, so this constructor behaves like the two-argument
     * one.
     */
    public PagingButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs);
        initView(context);
    }

    public PagingButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public PagingButton(Context context) {
        super(context);
        initView(context);
    }

    private void initView(Context context) {
        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.paging_button, this, true);
        this.pager = (ViewPager) this.findViewById(R.id.viewPager);
        this.pager.setPageMargin(10);
        this.indicator = (CirclePageIndicator) this.findViewById(R.id.circleIndicator);
        this.indicator.setRadius(5);
        this.indicator.setPageColor(0xFF999999);
        this.indicator.setFillColor(0xFF0194D8);
        this.indicator.setStrokeColor(0xFF003366);
        this.indicator.setStrokeWidth(0);
        this.indicator.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Only advance while the indicator is shown. It is set to GONE when there is just
                // one page.
                if (v.getVisibility() == View.VISIBLE) {
                    int current_page = pager.getCurrentItem();
                    // The wrap point is the adapter's page count.
                    // For example, with 3 pages, page 2 goes back to 0.
                    PagerAdapter pager_adapter = pager.getAdapter();
                    int page_count = pager_adapter != null ? pager_adapter.getCount() : 0;
                    if (current_page < page_count - 1) {
                        current_page++;
                    } else {
                        current_page = 0;
                    }
                    pager.setCurrentItem(current_page, true);
                }

            }
        });

        /* Catch taps on the pager directly: a touch that moves less than the threshold
         * counts as a click on the current page. */
        this.pager.setOnTouchListener(new OnTouchListener() {

            // Setup a threshold (in pixels), anything less than which treat as a click
            float downX = 0;
            float upX = 0;
            // The threshold is in raw pixels of getX(). A press at x=100 released at x=103 has a
            // delta of 3, so it counts as a click.
            float threshold = 5;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean captured = false;

                switch(event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    this.downX = event.getX();
                    break;

                case MotionEvent.ACTION_UP:
                    this.upX = event.getX();

                    // Only horizontal movement is measured. A vertical drag with little change in
                    // X still counts as a click.
                    float delta = Math.abs(this.downX - this.upX);
                    if (delta < threshold) {
                        notifyPageClick(PagingButton.this.pager.getCurrentItem());
                        // Returning true consumes this UP, so the pager's own touch handling never
                        // sees it. DOWN returns false, so the pager still starts tracking a drag.
                        captured = true;
                    } else {
                        downX = 0;
                        upX = 0;
                    }
                    break;
                }
                return captured;
            }
        });



    }

    private void notifyPageClick(final int page) {
        if (this.pageClickListener != null) {
            this.pageClickListener.onPageClick(page);
        }
    }

    /**
     * Extend this class to build your paging adapter.  There are just the
     * two methods you need to implement.
     */
    public static class PageSource {
        /**
         * Returns the number of pages in your paging source.
         */
        public int getCount() {
            // By default the source has no pages.
            return 0;
        }

        /**
         * Called for each page every time it is to be populated.
         */
        public View createPage(final int pageNumber) {
            return null;
        }
    }

    /**
     * The object for each page is the page view itself, which is why isViewFromObject compares by
     * identity.
     */
    private class PageAdapter extends PagerAdapter {

        PageSource source = null;

        PageAdapter(PageSource source) {
            this.source = source;
        }

        @Override
        public int getCount() {
            return this.source != null?this.source.getCount():0;
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == arg1;
        }

        @Override
        public void destroyItem(View collection, int position, Object view) {
            ((ViewPager) collection).removeView((View) view);
        }

        @Override
        public Object instantiateItem(View collection, final int position) {
            View page_rel = null;
            if (this.source != null) {
                page_rel = this.source.createPage(position);
            }

            if (page_rel != null) {
                // With exactly one page the indicator is hidden. With more pages it is shown
                // again.
                if (getCount() == 1) {
                    indicator.setVisibility(View.GONE);
                } else {
                    indicator.setVisibility(View.VISIBLE);
                }

                ((ViewPager) collection).addView(page_rel);
                page_rel.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // position is captured when the page is created, so the click always
                        // reports that page's index.
                        notifyPageClick(position);
                    }
                });
            }
            // May be null when the source gives no view. In that case nothing is added to the
            // pager.
            return page_rel;
        }
    }

}
