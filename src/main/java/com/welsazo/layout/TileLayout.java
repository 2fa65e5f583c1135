package com.welsazo.layout;

/**
 * Sizes of a tile list: each list row holds as many cells of columnWidth as fit between the side
 * margins, spacing apart; a cell is itemWidth by itemHeight. secondCellWidth is the width of a
 * cell spanning half the row.
 */
public class TileLayout {

    private int columnWidth;
    private int spacing;
    private int leftMargin;
    private int rightMargin;
    private int itemWidth;
    private int itemHeight;
    private int secondCellWidth;

    public int getColumnWidth() { return columnWidth; }
    public void setColumnWidth(int value) { columnWidth = value; }
    public int getSpacing() { return spacing; }
    public void setSpacing(int value) { spacing = value; }
    public int getLeftMargin() { return leftMargin; }
    public void setLeftMargin(int value) { leftMargin = value; }
    public int getRightMargin() { return rightMargin; }
    public void setRightMargin(int value) { rightMargin = value; }
    public int getItemWidth() { return itemWidth > 0 ? itemWidth : columnWidth; }
    public void setItemWidth(int value) { itemWidth = value; }
    public int getItemHeight() { return itemHeight > 0 ? itemHeight : getItemWidth(); }
    public void setItemHeight(int value) { itemHeight = value; }
    public int getSecondCellWidth() { return secondCellWidth; }
    public void setSecondCellWidth(int value) { secondCellWidth = value; }

    /** Cells per row for a list of the given width; at least one. */
    public int getColumnCount(int totalWidth) {
        int cell = columnWidth + spacing;
        return cell > 0 ? Math.max(1, (totalWidth - leftMargin - rightMargin + spacing) / cell) : 1;
    }
}
