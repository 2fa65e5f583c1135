package com.welsazo.tiles;

/**
 * One cell of a tile row: the position of its item in the adapter's flat item list, and the
 * cell's size in pixels.
 */
public class ListItem {

    private final int position;
    private final int width;
    private final int height;

    public ListItem(int position, int width, int height) {
        this.position = position;
        this.width = width;
        this.height = height;
    }

    public int getPosition() { return position; }
    public int getWidth() { return width; }
    public int getHeight() { return height; }
}
