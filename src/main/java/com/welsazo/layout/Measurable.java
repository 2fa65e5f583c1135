package com.welsazo.layout;

/**
 * Something with a pixel size, such as a gallery image laid out in a tile row.
 */
public interface Measurable {

    int getWidth();

    int getHeight();
}
