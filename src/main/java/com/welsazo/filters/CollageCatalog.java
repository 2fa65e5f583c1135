package com.welsazo.filters;

import com.google.gson.Gson;
import com.welsazo.android.core.AppSettings;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import com.google.gson.reflect.TypeToken;

/**
 * The collage kit's catalogue, filled from the settings' JSON arrays (each set* call appends, so the
 * packs add to the base settings): collage layouts by image count, the colour and texture tiles of
 * the frame and background, and the filters, frames and overlays that come with them.
 */
public final class CollageCatalog {

    private static final List<Filter> filters = new ArrayList<Filter>();
    private static final List<Border> frames = new ArrayList<Border>();
    private static final List<BorderTile> borders = new ArrayList<BorderTile>();
    private static final List<BorderTile> textures = new ArrayList<BorderTile>();
    private static final List<BorderTile> overlays = new ArrayList<BorderTile>();
    private static final List<Collage> collages = new ArrayList<Collage>();
    /** The colour tiles followed by the texture tiles: the index space of ColorTilesFragment. */
    private static final List<BorderTile> borderTiles = new ArrayList<BorderTile>();

    private static final Gson gson = new Gson();

    private CollageCatalog() {
    }

    public static synchronized void reset() {
        filters.clear();
        frames.clear();
        borders.clear();
        textures.clear();
        overlays.clear();
        collages.clear();
        borderTiles.clear();
    }

    /** Fills the catalogue from the settings unless it already holds layouts. */
    public static synchronized void load(AppSettings settings) {
        if (!collages.isEmpty()) {
            return;
        }
        reset();
        setFilters(AppSettings.getFilterSetting());
        setFrames(AppSettings.getFrameSetting());
        setBorders(AppSettings.getBorderSetting());
        setTextures(AppSettings.getTextureSetting());
        setOverlays(AppSettings.getOverlaySetting());
        setCollages(AppSettings.getCollageSetting());
        setFilters(AppSettings.getFilterPacks());
        setFrames(AppSettings.getFramePacks());
        setTextures(AppSettings.getTexturePacks());
        setOverlays(AppSettings.getOverlayPacks());
        setCollages(AppSettings.getCollagePacks());
    }

    public static synchronized void setFilters(String json) {
        add(filters, json, new TypeToken<List<Filter>>() {}.getType());
    }

    public static synchronized void setFrames(String json) {
        add(frames, json, new TypeToken<List<Border>>() {}.getType());
    }

    public static synchronized void setBorders(String json) {
        add(borders, json, new TypeToken<List<BorderTile>>() {}.getType());
        rebuildTiles();
    }

    public static synchronized void setTextures(String json) {
        add(textures, json, new TypeToken<List<BorderTile>>() {}.getType());
        rebuildTiles();
    }

    public static synchronized void setOverlays(String json) {
        add(overlays, json, new TypeToken<List<BorderTile>>() {}.getType());
    }

    public static synchronized void setCollages(String json) {
        add(collages, json, new TypeToken<List<Collage>>() {}.getType());
    }

    /**
     * The layouts with exactly imageCount shapes, in catalogue order (a free-form layout is listed
     * last). Each is a copy, so a screen may reorder its shapes.
     */
    public static synchronized List<Collage> getCollages(int imageCount) {
        List<Collage> result = new ArrayList<Collage>();
        for (Collage collage : collages) {
            if (collage.getNumShapes() == imageCount) {
                result.add(gson.fromJson(gson.toJson(collage), Collage.class));
            }
        }
        return result;
    }

    public static synchronized List<BorderTile> getBorderTiles() {
        return new ArrayList<BorderTile>(borderTiles);
    }

    public static synchronized BorderTile getBorderTile(String internalName) {
        for (BorderTile tile : borderTiles) {
            if (tile.getInternalName() != null && tile.getInternalName().equals(internalName)) {
                return tile;
            }
        }
        return null;
    }

    private static <T> void add(List<T> list, String json, Type type) {
        if (json == null || json.trim().length() == 0) {
            return;
        }
        List<T> parsed = gson.fromJson(json, type);
        if (parsed != null) {
            for (T item : parsed) {
                if (item != null) {
                    list.add(item);
                }
            }
        }
    }

    private static void rebuildTiles() {
        borderTiles.clear();
        borderTiles.addAll(borders);
        borderTiles.addAll(textures);
    }
}
