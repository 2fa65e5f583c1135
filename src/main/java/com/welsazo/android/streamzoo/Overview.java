/*
 * Runs the intro screen: a swipeable pager of six slides with a dot indicator, plus buttons to log
 * in or create an account. Each Slide resolves its picture by drawable name once, when it is
 * constructed. SlidePagerAdapter inflates one page per position, adds it to the pager, and removes
 * it again in destroyItem. On every resume, a logged-in user is sent home and this screen is
 * closed.
 */
package com.welsazo.android.streamzoo;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.List;

public class Overview extends VLSBaseActivity {

    private ViewPager viewPager;
    private CirclePageIndicator pageIndicator;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.overview);

        Button login = (Button) findViewById(R.id.login);
        if (login != null) {
            login.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    getDelegate().launch(SZLogin.class);
                }
            });
        }

        Button signup = (Button) findViewById(R.id.signup);
        if (signup != null) {
            signup.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    getDelegate().openCreateUserInfo();
                }
            });
        }

        viewPager = (ViewPager) findViewById(R.id.overviewViewPager);
        if (viewPager != null) {
            // Passing null as the text color keeps the colors set in the page layout.
            viewPager.setAdapter(new SlidePagerAdapter(buildSlides(), context, null));

            pageIndicator = (CirclePageIndicator) findViewById(R.id.overviewCircleIndicator);
            if (pageIndicator != null) {
                pageIndicator.setViewPager(viewPager);

                // The dot radius comes from a dimension resource, and a stroke width of 0 draws no
                // ring around the dots.
                pageIndicator.setRadius(getResources().getDimensionPixelSize(R.dimen.circle_page_indicator_size));
                pageIndicator.setPageColor(0xff4f5153);
                pageIndicator.setFillColor(0xff006699);
                pageIndicator.setStrokeColor(0xff003366);
                pageIndicator.setStrokeWidth(0);
            }
        }

        getDelegate().setLayoutRoot(R.id.activityRoot);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Checked on each resume, so a user returning here after logging in or signing up goes
        // straight home.
        if (AppState.isLoggedIn()) {
            getDelegate().openHome();
            finish();
        }
    }

    /**
     * List order is page order. Each slide pairs a drawable name with its title and description
     * strings.
     */
    private List<Slide> buildSlides() {
        List<Slide> slides = new ArrayList<Slide>();
        slides.add(new Slide(context, "overview_slide_1", R.string.overview_title1, R.string.overview_desc1));
        slides.add(new Slide(context, "overview_slide_2", R.string.overview_title2, R.string.overview_desc2));
        slides.add(new Slide(context, "overview_slide_3", R.string.overview_title3, R.string.overview_desc3));
        slides.add(new Slide(context, "overview_slide_4", R.string.overview_title4, R.string.overview_desc4));
        slides.add(new Slide(context, "overview_slide_5", R.string.overview_title5, R.string.overview_desc5));
        slides.add(new Slide(context, "overview_slide_6", R.string.overview_title6, R.string.overview_desc6));

        return slides;
    }

    static class Slide {
        int imageResId;
        int titleResId;
        int descResId;

        public Slide(Context context, String imageName, int titleResId, int descResId) {
            // getIdentifier looks up the drawable by name at runtime and returns 0 when no
            // drawable has that name.
            this.imageResId = context.getResources().getIdentifier(imageName, "drawable", context.getPackageName());
            this.titleResId = titleResId;
            this.descResId = descResId;
        }
    }

    public static class SlidePagerAdapter extends PagerAdapter {
        List<Slide> slides = new ArrayList<Slide>();
        Context context = null;
        Integer textColor;

        public SlidePagerAdapter(List<Slide> slides, Context context, Integer textColor) {
            this.slides = slides;
            this.context = context;
            this.textColor = textColor;
        }

        @Override
        public int getCount() {
            return slides.size();
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            // instantiateItem returns the page view itself as its key, so a page matches only its
            // own view.
            return arg0 == arg1;
        }

        /**
         * Removes the page view that instantiateItem added.
         */
        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView((View) object);
        }

        @Override
        public Object instantiateItem(View collection, int position) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // The page is inflated without a parent and added to the pager by hand below, once its
            // fields are set.
            View view = inflater.inflate(R.layout.overview_page, null);
            Slide slide = slides.get(position);

            ImageView imageView = (ImageView) view.findViewById(R.id.foreground);
            if (imageView != null) {
                imageView.setImageResource(slide.imageResId);
            }

            TextView title = (TextView) view.findViewById(R.id.title);
            if (title != null) {
                title.setText(slide.titleResId);
                if (textColor != null) {
                    // textColor holds a color resource id, which is resolved to an actual color
                    // before it is applied.
                    title.setTextColor(context.getResources().getColor(textColor));
                }
            }

            TextView desc = (TextView) view.findViewById(R.id.desc);
            if (desc != null) {
                desc.setText(slide.descResId);
                if (textColor != null) {
                    desc.setTextColor(context.getResources().getColor(textColor));
                }
            }

            ((ViewPager) collection).addView(view);
            return view;
        }
    }
}
