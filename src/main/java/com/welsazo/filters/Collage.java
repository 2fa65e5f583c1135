/*
 * Holds collage settings on top of ConverterImpl: a list of SZShape regions and two freeform
 * flags, from which it answers the FilterOptions queries.
 */
package com.welsazo.filters;

import java.util.List;

public class Collage extends ConverterImpl implements
		FilterOptions {
	
	public static int MIN_COLLAGE_IMAGES = 1;
	public static int MAX_COLLAGE_IMAGES = 9;
	
	List<SZShape> shapes;
	
	private boolean isFreeForm = false;
	private boolean isRandFreeFormInitAngle = false;
	
	public boolean isFreeForm() {
		return isFreeForm;
	}

	public void setFreeForm(boolean isFreeForm) {
		this.isFreeForm = isFreeForm;
	}

	public List<SZShape> getShapes() {
		return shapes;
	}

	public void setShapes(List<SZShape> shapes) {
		this.shapes = shapes;
	}
	
	/**
	 * A list that was never set counts as zero shapes rather than failing.
	 */
	public int getNumShapes() {
		return shapes != null ? shapes.size() : 0;
	}
	
	/**
	 * Scale and rotate follow freeform mode directly, so setFreeForm(true) also turns this on.
	 */
	@Override
	public boolean isScaleRotate() {
		return isFreeForm;
	}

    @Override
    public boolean isRandFreeFormInitAngle() {
        return isRandFreeFormInitAngle;
    }

    public void setRandFreeFormInitAngle(boolean randFreeFormInitAngle) {
        isRandFreeFormInitAngle = randFreeFormInitAngle;
    }
}
