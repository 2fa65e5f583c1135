/*
 * Holds the focus-region settings for a tilt-shift effect: a shape code, an inset percentage, and
 * the region's centre, extents and rotation. The shape kind is read from the internal name through
 * the isTiltShiftShape... checks. The two-argument setTiltShiftShapeParams derives the region from
 * the image size and the inset, then stores it through the five-argument overload, and the getters
 * expose the stored values.
 */
package com.welsazo.filters;

public class TiltShift extends ConverterImpl {
	public static final String TILTSHIFT_ELLIPSE = "Ellipse";
	public static final String TILTSHIFT_RECTANGLE = "Rectangle";
	public static final String TILTSHIFT_PARALLEL = "Parallel";
	public static final String TILTSHIFT_CIRCLE = "Circle";

	/**
	 * reset runs after the field initialisers, so it sets shape to 1 and zeroes the region.
	 * insetPercent is left untouched by reset.
	 */
	public TiltShift() {
		reset();
	}
	
	public void reset() {
		shape = 1;
		tiltShiftShapeOriginX = 0;
		tiltShiftShapeOriginY = 0;
		tiltShiftShapeWidthX = 0;
		tiltShiftShapeWidthY = 0;
		tileShiftShapeRotation = 0;
	}

	private int shape;
	private int insetPercent;
	

	private int tiltShiftShapeOriginX = 0;
	private int tiltShiftShapeOriginY = 0;
	private int tiltShiftShapeWidthX = 0;
	private int tiltShiftShapeWidthY = 0;
	private int tileShiftShapeRotation = 0;
	

	public int getShape() {
		return shape;
	}
	public void setShape(int shape) {
		this.shape = shape;
	}
	public int getInsetPercent() {
		return insetPercent;
	}
	public void setInsetPercent(int inset) {
		this.insetPercent = inset;
	}
	
	public void setTiltShiftShapeParams(int originX, int originY, int widthX, int widthY, int rot) {
		this.tiltShiftShapeOriginX = originX;
		this.tiltShiftShapeOriginY = originY;
		tiltShiftShapeWidthX = widthX;
		tiltShiftShapeWidthY = widthY;
		this.tileShiftShapeRotation = rot;
	}

	/**
	 * Each extent is half the inset percent of that side: inset 40 on 800 by 600 gives w =
	 * round(0.2 * 800) = 160 and h = 120. Circle uses the smaller value, 120, for both. Parallel
	 * keeps w at 160 but forces h to 2000 and rotation to 90. The origin is the image centre, here
	 * (400, 300), and odd sizes round half up, so width 1001 gives 501.
	 */
	public void setTiltShiftShapeParams(int width, int height) {
		
		int inset = getInsetPercent();
		int w = Math.round((inset/200f)*width);
		int h = Math.round((inset/200f)*height);
		
		if (isTiltShiftShapeCircle()) {
			int minLen = Math.min(w, h);
			w = minLen;
			h = minLen;
		}

		int rot = 0;
		
		if (isTiltShiftShapeParallel()) {
			rot = 90;
			h = 2000;
		}
		
		int originX = Math.round(width*0.5f);
		int originY = Math.round(height*0.5f);
		
		setTiltShiftShapeParams(originX, originY, w, h, rot);
	}
	
	public boolean isTiltShiftShapeRectangle() {
		return TILTSHIFT_RECTANGLE.equals(getInternalName());
	}
	public boolean isTiltShiftShapeParallel() {
		return TILTSHIFT_PARALLEL.equals(getInternalName());
	}
	public boolean isTiltShiftShapeCircle() {
		return TILTSHIFT_CIRCLE.equals(getInternalName());
	}
	public boolean isTiltShiftShapeEllipse() {
		return TILTSHIFT_ELLIPSE.equals(getInternalName());
	}

	public int getTiltShiftShapeOriginX() {
		return tiltShiftShapeOriginX;
	}
	public void setTiltShiftShapeOriginX(int tiltShiftShapeOriginX) {
		this.tiltShiftShapeOriginX = tiltShiftShapeOriginX;
	}
	public int getTiltShiftShapeOriginY() {
		return tiltShiftShapeOriginY;
	}
	public void setTiltShiftShapeOriginY(int tiltShiftShapeOriginY) {
		this.tiltShiftShapeOriginY = tiltShiftShapeOriginY;
	}
	public int getTiltShiftShapeWidthX() {
		return tiltShiftShapeWidthX;
	}
	public void setTiltShiftShapeWidthX(int tiltShiftShapeWidthX) {
		this.tiltShiftShapeWidthX = tiltShiftShapeWidthX;
	}
	public int getTiltShiftShapeWidthY() {
		return tiltShiftShapeWidthY;
	}
	public void setTiltShiftShapeWidthY(int tiltShiftShapeWidthY) {
		this.tiltShiftShapeWidthY = tiltShiftShapeWidthY;
	}
	public int getTiltShiftShapeRotation() {
		return tileShiftShapeRotation;
	}
	public void setTiltShiftShapeRotation(int rot) {
		tileShiftShapeRotation = rot;
	}

}
