/*
 * Fills a grid of image tiles from the collage catalog's border tiles, and fades its container out
 * when closed. onCreateView records the container id, binds tile i to the view named colorTile
 * plus i, and reports taps to the host activity through TileClickListener. showContainer and
 * getListener then show or hide that container and notify that the page was selected or changed.
 * The host activity must implement TileClickListener, or a tap throws ClassCastException.
 */
package com.welsazo.android.streamzoo;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;

import java.io.InputStream;

import com.welsazo.android.common.fragment.VlsFragment;
import com.welsazo.filters.BorderTile;
import com.welsazo.filters.CollageCatalog;

@SuppressLint("ValidFragment")
public class ColorTilesFragment extends VlsFragment
{
    /**
     * n is the tile's index in CollageCatalog.getBorderTiles().
     */
    public interface TileClickListener
    {
        void onTileClick(int n);
    }

    private int containerId = 0;
    private int layoutVariant = 0;

    public ColorTilesFragment(VLSBaseFragmentActivity fragmentActivity)
    {
        super();
        setActivity(fragmentActivity);
    }

    public void setLayoutVariant(int layoutVariant) {
        this.layoutVariant = layoutVariant;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Variant 1 picks the alternate layout. Any other value, including the default 0, uses the
        // standard one.
        int layout = (layoutVariant == 1) ? R.layout.colortilesfragment2 : R.layout.colortilesfragment;

        if (container != null) {
            containerId = container.getId();
        }

        View v = inflater.inflate(layout, container, false);
        Resources resources = getResources();
        for (int i = 0; i < CollageCatalog.getBorderTiles().size(); i++) {
            BorderTile edited2 = (BorderTile) CollageCatalog.getBorderTiles().get(i);
            if (edited2 == null) {
                // Binding stops at the first null tile, so the tiles after it stay unbound.
                break;
            }
            // View ids are looked up by name, so for i = 3 the layout must declare colorTile3. A
            // tile without a matching view is skipped.
            ImageView iv = (ImageView) v.findViewById(resources.getIdentifier("colorTile" + i, "id", getAppPackage()));
            if (iv != null) {
                try {
                    // Images come from assets under filters/. If an asset cannot be opened, the
                    // exception is swallowed and that tile gets neither an image nor a click
                    // listener.
                    InputStream is = getHostActivity().getAssets().open("filters/"+edited2.getImageFile());
                    try {
                        iv.setImageDrawable(Drawable.createFromStream(is, null));
                    } finally {
                        is.close();
                    }
                    // The index is copied into a final local so each listener reports its own
                    // tile, not the loop's last value.
                    final int index = i;
                    iv.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v2) {
                            ((TileClickListener)getHostActivity()).onTileClick(index);
                        }
                    });
                } catch (Exception ex) {
                    /* NOP */
                }
            }
        }

        Button close = (Button) v.findViewById(R.id.close);
        if (close != null) {
            close.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    getListener();
                }
            });
        }

        return v;
    }

    public void showContainer(int containerId) {
        // A zero id is ignored and leaves the stored container unchanged.
        if (containerId != 0) {
            this.containerId = containerId;
            notifyPageSelected(this, this.containerId, true);
            View container = getHostActivity().findViewById(this.containerId);
            if (container != null) {
                container.setVisibility(View.VISIBLE);
            }
        }
    }

    // Fades out and hides the container holding this fragment
    public void getListener() {
        // Nothing happens while no container id is known, as when onCreateView got a null
        // container and showContainer was never called.
        if (containerId != 0) {
            final View container = getHostActivity().findViewById(containerId);
            Animation aniFade = AnimationUtils.loadAnimation(getHostActivity(), android.R.anim.fade_out);
            aniFade.setInterpolator(new AccelerateInterpolator());
            container.startAnimation(aniFade);
            aniFade.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationStart(Animation animation) {
                }

                public void onAnimationRepeat(Animation animation) {

                }

                // The container is made non-clickable, hidden and reported as changed only after
                // the fade ends, so the fade stays visible.
                public void onAnimationEnd(Animation animation) {
                    container.setClickable(false);
                    container.setVisibility(View.GONE);
                    notifyPageChanged(ColorTilesFragment.this, containerId);
                }
            });
        }
    }
}
