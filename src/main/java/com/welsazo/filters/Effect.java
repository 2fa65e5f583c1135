/*
 * Holds the hue, saturation, brightness, contrast and rotation adjustments in static fields, so
 * every Effect instance reads and writes one shared set of values. An instance's internal name
 * picks which value its slider edits. The slider methods translate between a non-negative slider
 * position and a signed adjustment centred on zero. reset clears all values, isEmpty reports
 * whether any are set, and getUploadString packs the four colour values into text.
 */
package com.welsazo.filters;

public class Effect extends ConverterImpl {
	public static final String EFFECT_NONE = "None";
	public static final String EFFECT_HUE = "Hue";
	public static final String EFFECT_SATURATION = "Saturation";
	public static final String EFFECT_BRIGHTNESS = "Brightness";
	public static final String EFFECT_CONTRAST = "Contrast";
	public static final String EFFECT_ROTATION = "Rotation";

	/**
	 * Static, so setting hue through one instance changes it for all of them.
	 */
	private static int hue;
	private static int saturation;
	private static int brightness;
	private static int contrast;
	private static int rotation;
	private static Effect currentEffect;

	/**
	 * Also clears currentEffect, so getCurrentEffect returns null until setCurrentEffect is called
	 * again.
	 */
	public static void reset() {
		hue = 0;
		saturation = 0;
		brightness = 0;
		contrast = 0;
		rotation = 0;
		currentEffect = null;
	}

	public static Effect getCurrentEffect() {
		return currentEffect;
	}

	public static void setCurrentEffect(Effect currentEffect) {
		Effect.currentEffect = currentEffect;
	}

	public int getHue() {
		return Effect.hue;
	}

	public void setHue(int hue) {
		Effect.hue = hue;
	}

	public int getSaturation() {
		return Effect.saturation;
	}

	public void setSaturation(int saturation) {
		Effect.saturation = saturation;
	}

	public int getBrightness() {
		return Effect.brightness;
	}

	public void setBrightness(int brightness) {
		Effect.brightness = brightness;
	}

	public int getContrast() {
		return Effect.contrast;
	}

	public void setContrast(int contrast) {
		Effect.contrast = contrast;
	}

	public int getRotation() {
		return Effect.rotation;
	}

	public void setRotation(int rotation) {
		Effect.rotation = rotation;
	}

	@Override
	public void rotateCW() {
		// Steps by 90 and wraps only on exactly 360 or -360: 270 goes to 360 and then to 0. A
		// value set through setRotation, such as 45, never lands on ±360 by these steps, so it is
		// not wrapped.
		rotation += 90;
		if (rotation == 360 || rotation == -360) {
			rotation = 0;
		}
	}

	@Override
	public void rotateCCW() {
		// Mirrors rotateCW: -270 steps to -360 and wraps to 0, and from 0 it goes to -90, so the
		// angle stays negative rather than becoming 270.
		rotation -= 90;
		if (rotation == 360 || rotation == -360) {
			rotation = 0;
		}
	}

	@Override
	public boolean isRotateVisible() {
		return EFFECT_ROTATION.equals(getInternalName());
	}

	@Override
	public boolean isSliderVisible() {
		return EFFECT_BRIGHTNESS.equals(getInternalName())
				|| EFFECT_CONTRAST.equals(getInternalName())
				|| EFFECT_HUE.equals(getInternalName())
				|| EFFECT_SATURATION.equals(getInternalName());
	}

	/**
	 * The fallback of 200 applies to names with no slider, such as Rotation or None.
	 */
	@Override
	public int getSliderMaxValue() {
		if (EFFECT_BRIGHTNESS.equals(getInternalName())) {
			return 100;
		} else if (EFFECT_CONTRAST.equals(getInternalName())) {
			return 100;
		} else if (EFFECT_HUE.equals(getInternalName())) {
			return 360;
		} else if (EFFECT_SATURATION.equals(getInternalName())) {
			return 100;
		}
		return 200;
	}

	@Override
	public int getSliderMinValue() {
		if (EFFECT_BRIGHTNESS.equals(getInternalName())) {
			return 0;
		} else if (EFFECT_CONTRAST.equals(getInternalName())) {
			return 0;
		} else if (EFFECT_HUE.equals(getInternalName())) {
			return 0;
		} else if (EFFECT_SATURATION.equals(getInternalName())) {
			return 0;
		}
		return 0;
	}

	@Override
	public int getDefaultSliderValue() {
		if (EFFECT_BRIGHTNESS.equals(getInternalName())) {
			return 50;
		} else if (EFFECT_CONTRAST.equals(getInternalName())) {
			return 50;
		} else if (EFFECT_HUE.equals(getInternalName())) {
			return 180;
		} else if (EFFECT_SATURATION.equals(getInternalName())) {
			return 50;
		}
		return 0;
	}

	/**
	 * Adds the centre offset back: brightness 25 shows as slider 75, and hue -30 shows as 150.
	 * Names with no slider read 0.
	 */
	@Override
	public int getSliderValue() {
		if (EFFECT_BRIGHTNESS.equals(getInternalName())) {
			return 50 + brightness;
		} else if (EFFECT_CONTRAST.equals(getInternalName())) {
			return 50 + contrast;
		} else if (EFFECT_HUE.equals(getInternalName())) {
			return 180 + hue;
		} else if (EFFECT_SATURATION.equals(getInternalName())) {
			return 50 + saturation;
		}
		return 0;
	}

	/**
	 * Subtracts the centre so the default slider position maps to 0. Slider 75 gives brightness 25
	 * and slider 0 gives -50, and on the hue slider 0 to 360 becomes -180 to 180. Other names
	 * change nothing.
	 */
	@Override
	public void setSliderValue(int sliderValue) {
		if (EFFECT_BRIGHTNESS.equals(getInternalName())) {
			brightness = sliderValue - 50;
		} else if (EFFECT_CONTRAST.equals(getInternalName())) {
			contrast = sliderValue - 50;
		} else if (EFFECT_HUE.equals(getInternalName())) {
			hue = sliderValue - 180;
		} else if (EFFECT_SATURATION.equals(getInternalName())) {
			saturation = sliderValue - 50;
		}
	}
	
	public boolean isEmpty() {
		return rotation == 0 && 
			   hue == 0  &&
			   saturation == 0 &&
			   brightness == 0 &&
			   contrast == 0;
	}
	
	/**
	 * Leaves rotation out, so an effect that is only rotated returns null here even though isEmpty
	 * is false. Otherwise the order is hue, saturation, brightness, contrast, for example
	 * "10,0,-5,0".
	 */
	public String getUploadString() {
		return hue == 0 && saturation == 0 && brightness == 0 && contrast == 0 ? null : 
			hue+","+saturation+","+brightness+","+contrast;
	}
}
