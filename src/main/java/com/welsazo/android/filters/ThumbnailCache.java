/*
 * Caches one preview bitmap per filter and one per border, each rendered from a shared source
 * bitmap with the current effect. update swaps the source and settings and marks both sets dirty.
 * The next getThumbnail call for a given kind then re-renders every entry of that kind, keyed by
 * converter name. releaseThumbnails recycles every cached bitmap except the source itself.
 */
package com.welsazo.android.filters;

import android.app.Activity;
import android.graphics.Bitmap;

import com.welsazo.android.common.util.BitmapUtils;
import com.welsazo.filters.Border;
import com.welsazo.filters.ConverterRegistry;
import com.welsazo.filters.EditState;
import com.welsazo.filters.Filter;

import java.util.HashMap;
import java.util.Map;

public final class ThumbnailCache {

    private Map<String, Bitmap> filterThumbnails;
    private Map<String, Bitmap> borderThumbnails;
    private Bitmap sourceBitmap;
    private EditState filterSettings;
    /**
     * The dirty flags are set by the constructor and by update, and cleared by getThumbnail when
     * it re-renders that kind.
     */
    private boolean filtersDirty;
    private boolean bordersDirty;
    private Activity activity;

    // Previous thumbnail replaced in the cache
    private Bitmap lastBitmap = null;

    public ThumbnailCache(Activity context, Bitmap sourceBitmap, EditState filterSettings) {
        this.activity = context;
        this.sourceBitmap = sourceBitmap;
        this.filterSettings = filterSettings;
        this.filterThumbnails = new HashMap<String, Bitmap>();
        this.borderThumbnails = new HashMap<String, Bitmap>();
        this.bordersDirty = true;
        this.filtersDirty = true;
    }

    public void update(Bitmap sourceBitmap, EditState filterSettings) {
        this.sourceBitmap = sourceBitmap;
        this.filterSettings = filterSettings;
        this.bordersDirty = true;
        this.filtersDirty = true;
    }

    public void releaseThumbnails() {
        recycleMap(filterThumbnails);
        recycleMap(borderThumbnails);
    }

    private void recycleMap(Map<String, Bitmap> aMap) {

        if (aMap != null) {
            for(Map.Entry entry : aMap.entrySet()) {
                Bitmap b = (Bitmap)entry.getValue();
                b = (Bitmap)entry.getValue();

                // An entry that is the source bitmap itself is skipped, so the shared source
                // survives a release.
                if (b != sourceBitmap) {
                    BitmapUtils.recycleBitmap(b);
                }

            }

            aMap.clear();
        }
    }

    public Bitmap getThumbnail(String aClazzName, String anInternalName) {
        Bitmap retVal = null;

        // Only the class names of Filter and Border are recognised; any other name returns null.
        if (Filter.class.getName().equals(aClazzName)) {
            // Locking on the map makes concurrent callers of the same kind wait while the full set
            // is rendered.
            synchronized (filterThumbnails) {

                // The flag is cleared before rendering, and a set is rebuilt when the map is empty
                // or after an update.
                if (filterThumbnails.size() == 0 || filtersDirty) {
                    filtersDirty = false;

                    for(Filter f: ConverterRegistry.getFilters()) {
                        EditState fs = new EditState();
                        // Each preview combines only the current effect with one filter, so no
                        // other filter or border settings leak into it.
                        fs.setEffect(filterSettings.getEffect());
                        fs.setFilter(f);
                        Bitmap b = FilterEffects.applyEffects(activity, sourceBitmap, fs);

                        // Remember the thumbnail being replaced
                        lastBitmap = filterThumbnails.get(f.getName());

                        filterThumbnails.put(f.getName(), b);
                    }
                }

                // The keys are getName values, so anInternalName has to equal a converter's name
                // to be found.
                retVal = filterThumbnails.get(anInternalName);
            }
        } else if (Border.class.getName().equals(aClazzName)) {
            synchronized (borderThumbnails) {

                if (borderThumbnails.size() == 0 || bordersDirty) {
                    bordersDirty = false;

                    for (Border b: ConverterRegistry.getBorders()) {
                        EditState fs = new EditState();
                        fs.setEffect(filterSettings.getEffect());
                        fs.setBorder(b);
                        Bitmap bp = FilterEffects.applyEffects(activity, sourceBitmap, fs);

                        lastBitmap = borderThumbnails.get(b.getName());

                        borderThumbnails.put(b.getName(), bp);
                    }
                }
            }

            retVal = borderThumbnails.get(anInternalName);
        }
        return retVal;
    }
}
