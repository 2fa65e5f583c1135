/*
 * Stores a converter's display name, internal name and icon file paths. It answers the control
 * queries with fixed defaults: slider hidden, range -100 to 100, slider value 0, rotate and crop
 * hidden, and rotation calls doing nothing. Effect and TiltShift build on these, with Effect
 * overriding the slider and rotation queries based on its internal name.
 */
package com.welsazo.filters;

public class ConverterImpl implements Converter {
	private String name;
	private String internalName;
	private String iconImageFile;
	private String activeIconImageFile;
	private int sliderValue;

	@Override
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public String getInternalName() {
		return internalName;
	}

	public void setInternalName(String internalName) {
		this.internalName = internalName;
	}

	@Override
	public String getIconImageFile() {
		return iconImageFile;
	}

	public void setIconImageFile(String iconImageFile) {
		this.iconImageFile = iconImageFile;
	}

	@Override
	public String getActiveIconImageFile() {
		return activeIconImageFile;
	}

	public void setActiveIconImageFile(String activeIconImageFile) {
		this.activeIconImageFile = activeIconImageFile;
	}

	@Override
	public boolean isSliderVisible() {
		return false;
	}

	@Override
	public int getSliderMaxValue() {
		return 100;
	}

	public int getSliderMinValue() {
		return -100;
	}

	@Override
	public int getSliderValue() {
		return 0;
	}
	
	@Override
	public int getDefaultSliderValue() {
		return 0;
	}
	
	@Override
	public void setSliderValue(int value) {
		this.sliderValue = value;
	}

	public boolean isRotateVisible() {
		return false;
	}

	public boolean isCropVisible() {
		return false;
	}
	
	/**
	 * No-op here; Effect overrides both rotation methods to step a shared angle.
	 */
	public void rotateCW() {
	}

	public void rotateCCW() {
	}

}
