package com.welsazo.filters;

/**
 * Size and border settings of one collage render. Width and height are pixels (the saved output, a
 * preview or a thumbnail). The inner border is the gap between cells in percent of the area inside
 * the outer border; the outer border is a percent of the shorter side; the corner radius is a
 * percent of half a cell's shorter side (100 rounds it fully). The background is the internal name
 * of the border tile that fills the frame ("" for plain white).
 */
public class RenderParams {

    /** Longer side of the saved collage, in pixels. */
    public static final int OUTPUT_SIZE = 1024;

    /** Slider steps per unit, so 1.2 and 1.8 are kept. */
    private static final float PROGRESS_STEPS = 10f;

    private int width;
    private int height;
    private float innerBorder = 1.2f;
    private float outerBorder = 1.8f;
    private float cornerRadius = 0f;
    private String borderTileName = "";

    public RenderParams() {
        this(computeWidth(50), computeHeight(50));
    }

    public RenderParams(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public static int toProgress(float value) {
        return Math.round(value * PROGRESS_STEPS);
    }

    public static float fromProgress(float progress) {
        return progress / PROGRESS_STEPS;
    }

    /** Width over height for an aspect slider value: 0 is 1:2, 50 is square, 100 is 2:1. */
    private static double ratio(int aspect) {
        return Math.pow(2, (aspect - 50) / 50.0);
    }

    public static int computeWidth(int aspect) {
        double r = ratio(aspect);
        return r >= 1 ? OUTPUT_SIZE : (int) Math.round(OUTPUT_SIZE * r);
    }

    public static int computeHeight(int aspect) {
        double r = ratio(aspect);
        return r >= 1 ? (int) Math.round(OUTPUT_SIZE / r) : OUTPUT_SIZE;
    }

    /** Frame width in pixels for a free-form tile: a percent of the longer side, as TouchImageView draws it. */
    public static float computeStrokeWidth(int w, int h, float outerBorderPercent) {
        return Math.max(w, h) * outerBorderPercent / 100f;
    }

    /** Corner radius in pixels for a cell (or image) of w by h. */
    public float computeCornerRadius(int w, int h) {
        return Math.min(w, h) / 2f * cornerRadius / 100f;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setInnerBorder(float innerBorder) {
        this.innerBorder = innerBorder;
    }

    public float getOuterBorder() {
        return outerBorder;
    }

    public void setOuterBorder(float outerBorder) {
        this.outerBorder = outerBorder;
    }

    public float getCornerRadius() {
        return cornerRadius;
    }

    public void setRoundCorner(float cornerRadius) {
        this.cornerRadius = cornerRadius;
    }

    public String getBorderTileName() {
        return borderTileName;
    }

    public void setBorderTileName(String borderTileName) {
        this.borderTileName = borderTileName != null ? borderTileName : "";
    }

    /** The border tile that fills the frame and the background. */
    public String getBackground() {
        return borderTileName;
    }

    /** Space kept free around the cells besides the outer border: none. */
    public float getMargin() {
        return 0f;
    }

    /** Outer border in pixels. */
    public float getBorder() {
        return Math.min(width, height) * outerBorder / 100f;
    }

    /** Gap between cells in percent, as SZShape applies it. */
    public float getScale() {
        return innerBorder;
    }
}
