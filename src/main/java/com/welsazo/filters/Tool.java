/*
 * Describes one tool entry and, in static fields shared by every Tool, holds the single current
 * edit geometry. That geometry is a rotation in steps of 90, a flip flag, a crop rectangle stored
 * as fractions of image width and height, and a crop aspect ratio. Instance methods such as
 * rotateCW, flip and setScale change this shared state, so every instance sees the same values.
 * reset sets rotation, flip and crop to zero and the ratio to -1, and setCurrentTool calls it for
 * a null or None tool. getInitialCropWidthAndHeight turns the stored crop, or else the ratio, into
 * a centred pixel rectangle.
 */
package com.welsazo.filters;

public class Tool extends ConverterImpl {
    public static final String TOOL_NONE = "None";
    public static final String TOOL_ROTATION = "Rotation";
    public static final String TOOL_FLIP = "Flip";
    public static final String TOOL_CROP = "Crop";
    public static final String TOOL_CROP_16x9 = "Crop_16x9";
    public static final String TOOL_CROP_1x1 = "Crop_1x1";
    public static final String TOOL_CROP_4x3 = "Crop_4x3";
    public static final String TOOL_CROP_3x2 = "Crop_3x2";
    public static final String TOOL_CROP_3x1 = "Crop_3x1";
    public static final String TOOL_CROP_CUSTOM = "Crop_Custom";
    public static final String TOOL_CROP_GOLDEN = "Crop_Golden";
    public static final String TOOL_CROP_NONE = "Crop_None";

    /**
     * reset keeps currentTool; only setCurrentTool changes it.
     */
    private static Tool currentTool;
    /**
     * Aspect ratio of the crop frame: -1 means no crop preset, 0 means a custom ratio, and
     * positive values give the width and height parts.
     */
    private static float scaleX, scaleY;

    private static int rotation;
    private static boolean flip;
    /**
     * Crop edges as fractions that are multiplied by image size; all four at zero means no crop.
     */
    private static float leftPercent, rightPercent, topPercent, bottomPercent;

    public Tool() {
        super();
    }

    public static void reset() {
        rotation = 0;
        flip = false;
        leftPercent = topPercent = rightPercent = bottomPercent = 0;
        scaleY = scaleX = -1;
    }

    public static Tool getCurrentTool() {
        return currentTool;
    }

    public static void setCurrentTool(Tool tool) {
        currentTool = tool;
        // The null check short-circuits, so getInternalName is only called on a non-null tool.
        if (currentTool == null
                || currentTool.getInternalName().equals("None")) {
            Tool.reset();
        }
    }

    public boolean isCurrentToolCrop() {
        // True for every internal name starting with Crop, including Crop_None and Crop_Custom.
        return getInternalName().startsWith("Crop");
    }

    public static int getRotation() {
        return rotation;
    }

    public static void setRotation(int rotation) {
        Tool.rotation = rotation;
    }

    @Override
    public void rotateCW() {
        // Wraps only at exactly ±360, so while only these two methods change it, rotation stays
        // within -270..270. For example, 270 followed by CW gives 0.
        rotation += 90;
        if (rotation == 360 || rotation == -360) {
            rotation = 0;
        }
    }

    @Override
    public void rotateCCW() {
        // From 0, four CCW steps go -90, -180, -270 and back to 0.
        rotation -= 90;
        if (rotation == 360 || rotation == -360) {
            rotation = 0;
        }
    }

    public static boolean isFlipped() {
        return flip;
    }

    public void flip() {
        flip = !flip;
    }

    public static boolean isEmpty() {
        // Static, so it reports on the shared geometry whichever tool is current; the scale ratio
        // is not part of the check.
        return (rotation == 0 && !flip && leftPercent == 0 && rightPercent == 0 && topPercent == 0 && bottomPercent == 0);
    }

    public static int getLeft(int imageWidth, int imageHeight) {
        // For example, leftPercent 0.25 on an 800-pixel-wide image gives 200. The cast truncates
        // toward zero.
        return (int) (leftPercent * imageWidth);
    }

    public static int getRight(int imageWidth, int imageHeight) {
        return (int) (rightPercent * imageWidth);
    }

    public static int getBottom(int imageWidth, int imageHeight) {
        return (int) (bottomPercent * imageHeight);
    }

    public static int getTop(int imageWidth, int imageHeight) {
        return (int) (topPercent * imageHeight);
    }

    public static int getWidth(int imageWidth, int imageHeight) {
        return (int) (getWidthPercent() * imageWidth);
    }

    public static float getWidthPercent() {
        // The width fraction is right minus left, so edges at 0.25 and 0.75 give 0.5.
        return rightPercent - leftPercent;
    }

    public static float getHeightPercent() {
        return bottomPercent - topPercent;
    }

    public static int getHeight(int imageWidth, int imageHeight) {
        return (int) (getHeightPercent() * imageHeight);
    }

    public static boolean isCropped() {
        // Any nonzero edge counts as cropped, so a rectangle from 0,0 to 1,1 is cropped, while
        // 0,0,0,0 is not.
        return (leftPercent != 0 || rightPercent != 0 || topPercent != 0 || bottomPercent != 0);
    }

    public static void resetCropRectangle() {
        setCropRect(0, 0, 0, 0);
    }

    public static void setCropRect(float leftPercent, float topPercent,
                                   float rightPercent, float bottomPercent) {
        Tool.leftPercent = leftPercent;
        Tool.topPercent = topPercent;
        Tool.rightPercent = rightPercent;
        Tool.bottomPercent = bottomPercent;
    }

    public void setScale() {
        float newScaleX, newScaleY;

        // The ratio comes from this tool's internal name. Names not listed, including Crop and
        // Crop_None, give -1.
        if (TOOL_CROP_CUSTOM.equals(getInternalName())) {
            newScaleX = newScaleY = 0;
        } else if (TOOL_CROP_1x1.equals(getInternalName())) {
            newScaleX = newScaleY = 1;
        } else if (TOOL_CROP_3x2.equals(getInternalName())) {
            newScaleX = 3;
            newScaleY = 2;
        } else if (TOOL_CROP_3x1.equals(getInternalName())) {
            newScaleX = 3;
            newScaleY = 1;
        } else if (TOOL_CROP_4x3.equals(getInternalName())) {
            newScaleX = 4;
            newScaleY = 3;
        } else if (TOOL_CROP_16x9.equals(getInternalName())) {
            newScaleX = 16;
            newScaleY = 9;
        } else if (TOOL_CROP_GOLDEN.equals(getInternalName())) {
            newScaleX = 1.618f;
            newScaleY = 1;
        } else {
            newScaleX = newScaleY = -1;
        }

        // Requesting the ratio already set swaps it. Selecting 4x3 twice gives 4:3 then 3:4, and a
        // third time gives 4:3 again. The swap leaves 1x1 and custom unchanged.
        if (scaleX == newScaleX && scaleY == newScaleY) {
            // when reentering the crop tool, show opposite scale values in crop
            // view finder
            scaleX = newScaleY;
            scaleY = newScaleX;
        } else {
            scaleX = newScaleX;
            scaleY = newScaleY;
        }
    }

    public float getScaleX() {
        return scaleX;
    }

    public float getScaleY() {
        return scaleY;
    }

    @Override
    public boolean isCropVisible() {
        return TOOL_CROP.equals(this.getInternalName());
    }

    @Override
    public boolean isRotateVisible() {
        return TOOL_ROTATION.equals(this.getInternalName());
    }

    /**
     * x and y in the result are the rectangle's centre, not its corner.
     */
    public int[] getInitialCropWidthAndHeight(int imageWidth, int imageHeight) {
        // return x, y, width, height
        int x = 0, y = 0, width = 0, height = 0;
        // A stored crop wins over the ratio. The centre is the mean of the edges, so left 0.25 and
        // right 0.75 on 800 pixels give width 400 and x 400.
        if (isCropped()) {
            width = (int) ((rightPercent - leftPercent) * imageWidth);
            height = (int) ((bottomPercent - topPercent) * imageHeight);
            x = (int) (((rightPercent + leftPercent) * imageWidth) / 2);
            y = (int) (((topPercent + bottomPercent) * imageHeight) / 2);
        } else {
            if (scaleX > 0 && scaleY > 0) {
                // Fits the largest box of the ratio inside the image. For 1600x900 at 4:3 the
                // image is wider (1.78 >= 1.33), so height stays 900, width becomes 1200, and the
                // centre is 800, 450.
                if (1.0f * imageWidth / imageHeight >= 1.0f * scaleX / scaleY) {
                    width = (int) (scaleX * imageHeight / scaleY);
                    // If float rounding pushes the computed side past the image, this falls back
                    // to the whole image.
                    if (width > imageWidth) {
                        width = imageWidth;
                        height = imageHeight;
                    } else {
                        height = imageHeight;
                    }
                } else {
                    height = (int) (scaleY * imageWidth / scaleX);
                    if (height > imageHeight) {
                        width = imageWidth;
                        height = imageHeight;
                    } else {
                        width = imageWidth;
                    }
                }
            } else {
                // With no positive ratio (custom or none), the box starts as the whole image.
                width = imageWidth;
                height = imageHeight;
            }

            // Half the box plus half the margin puts the centre in the middle of the image.
            x = width / 2 + (imageWidth - width) / 2;
            y = height / 2 + (imageHeight - height) / 2;
        }
        return new int[] { x, y, width, height };
    }
}
