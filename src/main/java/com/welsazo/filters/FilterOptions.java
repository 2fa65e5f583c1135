package com.welsazo.filters;

/**
 * Whether the tiles of a layout may be scaled and rotated freely (free-form collages), and whether
 * their first angle is picked at random.
 */
public interface FilterOptions {
    boolean isScaleRotate();

    boolean isRandFreeFormInitAngle();
}
