/*
 * Common view of an image operation: display and internal names, normal and active icon files, and
 * an optional integer slider.
 */
package com.welsazo.filters;

public interface Converter {

    public String getName();

    public String getInternalName();

    public String getIconImageFile();

    public String getActiveIconImageFile();

    public boolean isSliderVisible();

    public int getDefaultSliderValue();

    public int getSliderValue();

    public int getSliderMaxValue();

    public void setSliderValue(int value);

}
