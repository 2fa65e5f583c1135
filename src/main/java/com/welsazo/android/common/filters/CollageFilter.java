package com.welsazo.android.common.filters;

import android.content.Context;
import android.graphics.Bitmap;

import com.welsazo.filters.BorderTile;
import com.welsazo.filters.Collage;
import com.welsazo.filters.CollageCatalog;
import com.welsazo.filters.RenderParams;

import java.util.List;

/**
 * One collage layout as offered on the collage screen: the layout, its tiles, its place in the
 * list of layouts and the border tile whose pattern frames free-form tiles (kept as a bitmap).
 */
public class CollageFilter {
    /** A corner radius is a percent of half a cell's shorter side, so 100 rounds a cell fully. */
    private static final int MAX_CORNER_RADIUS = 100;

    private Collage collage;
    private List<ShapeTile> shapeTiles;
    private int index;
    private int borderTileIndex = -1;
    private Bitmap bitmap;

    public Collage getCollage() {
        return collage;
    }

    public void setCollage(Collage collage) {
        this.collage = collage;
    }

    public List<ShapeTile> getShapeTiles() {
        return shapeTiles;
    }

    public void setShapeTiles(List<ShapeTile> shapeTiles) {
        this.shapeTiles = shapeTiles;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public int getMaxCornerRadius(RenderParams params) {
        return MAX_CORNER_RADIUS;
    }

    /** Selects the border tile (an index into CollageCatalog.getBorderTiles()) for the frames. */
    public void setBorderTile(int tileIndex, Context context) {
        if (tileIndex != borderTileIndex) {
            borderTileIndex = tileIndex;
            bitmap = null;
        }
    }

    /** The frame pattern: the selected tile's image, or white when none is selected or it fails to load. */
    public Bitmap getBorderBitmap(Context context) {
        if (bitmap == null || bitmap.isRecycled()) {
            List<BorderTile> tiles = CollageCatalog.getBorderTiles();
            BorderTile tile = borderTileIndex >= 0 && borderTileIndex < tiles.size() ? tiles.get(borderTileIndex) : null;
            bitmap = CollageRenderer.renderBackground(context, tile != null ? tile.getInternalName() : null);
        }
        return bitmap;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
