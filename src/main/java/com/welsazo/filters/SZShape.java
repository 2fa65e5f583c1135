/*
 * Describes one collage region as a named shape whose edges are stored as percentage coordinates.
 * The RenderParams overloads turn each edge into pixels through getRelativeCoords, using the
 * render width or height, border and scale. Pixel width, height and the rectangle hit test are
 * built from those converted edges. Center, initial angle and initial scale are simply stored; an
 * unset initial scale reads as DEF_SCALE.
 */
package com.welsazo.filters;

public class SZShape {
	
	public static final float DEF_SCALE = 50.0f;
	
	public static final String SHAPE_CIRCLE = "circle";
	public static final String SHAPE_RECTANGLE = "rectangle";
	public static final String SHAPE_OVAL = "oval";
	
	private String shape;
	private float left;
	private float right;
	private float top;
	private float bottom;
	
	private float centerX = DEF_SCALE;
	private float centerY = DEF_SCALE;
	private float initialAngle = 0.0f;
	/**
	 * -1 marks the scale as unset; the getter then returns DEF_SCALE, so an explicit -1 also reads
	 * as 50.
	 */
	private float initialScale = -1.0f;

	public float getInitialScale() {
		return initialScale == -1.0f ? DEF_SCALE : initialScale;
	}

	public void setInitialScale(float initialScale) {
		this.initialScale = initialScale;
	}

	public String getShape() {
		return shape;
	}
	public void setShape(String shape) {
		this.shape = shape;
	}
	public float getLeft() {
		return left;
	}
	public void setLeft(float left) {
		this.left = left;
	}
	public float getRight() {
		return right;
	}
	public void setRight(float right) {
		this.right = right;
	}
	public float getTop() {
		return top;
	}
	public void setTop(float top) {
		this.top = top;
	}
	public float getBottom() {
		return bottom;
	}
	
	public float getCenterX() {
		return centerX;
	}

	public void setCenterX(float centerX) {
		this.centerX = centerX;
	}

	public float getCenterY() {
		return centerY;
	}

	public void setCenterY(float centerY) {
		this.centerY = centerY;
	}

	public float getInitialAngle() {
		return initialAngle;
	}

	public void setInitialAngle(float initialAngle) {
		this.initialAngle = initialAngle;
	}

	public void setBottom(float bottom) {
		this.bottom = bottom;
	}
	
	public boolean isShapeRectangle() {
		return SHAPE_RECTANGLE.equals(shape);
	}
	
	public boolean isShapeCircle() {
		return SHAPE_CIRCLE.equals(shape);
	}
	
	public boolean isShapeOval() {
		return SHAPE_OVAL.equals(shape);
	}
	
	// Maps a percentage coordinate to pixels inside the bordered area, adjusted by the scale.
	private int getRelativeCoords(float coord, int siz, float margin, float border, float scale, boolean isLeftTop) {
		float half = scale / 2;
		// Left and top edges give shifted == coord; right and bottom edges give shifted == coord -
		// scale.
		float shifted = (isLeftTop ? coord + half : coord - half) - half;
		// With width 1000, border 10 and scale 50, a left of 20 becomes 20 + 10 = 30, then 30 *
		// 9.8 + 10.5 = 304. A right of 80 becomes 30 + 15 + 25 = 70, then 696. The + 0.5 rounds
		// before the int cast truncates.
		return (int)((shifted + (shifted * scale / 100 + (coord - shifted) * scale / 100.0f)) * (siz - 2 * border) / 100.0f + border + 0.5f);
	}
	
	public int getLeft(RenderParams renderParams) {
		return getRelativeCoords(getLeft(), renderParams.getWidth(), renderParams.getMargin(), renderParams.getBorder(), renderParams.getScale(), true);
	}

	public int getRight(RenderParams renderParams) {
		return getRelativeCoords(getRight(), renderParams.getWidth(), renderParams.getMargin(), renderParams.getBorder(), renderParams.getScale(), false);
	}

	public int getTop(RenderParams renderParams) {
		return getRelativeCoords(getTop(), renderParams.getHeight(), renderParams.getMargin(), renderParams.getBorder(), renderParams.getScale(), true);
	}

	public int getBottom(RenderParams renderParams) {
		return getRelativeCoords(getBottom(), renderParams.getHeight(), renderParams.getMargin(), renderParams.getBorder(), renderParams.getScale(), false);
	}
	
	public int getWidth(RenderParams renderParams) {
		// This uses the rounded pixel edges, so it can differ by one from the unrounded span.
		return getRight(renderParams) - getLeft(renderParams);
	}
	
	public int getHeight(RenderParams renderParams) {
		return getBottom(renderParams) - getTop(renderParams);
	}
	
	public boolean isPointInside(RenderParams renderParams, float x, float y) {
		// Only rectangles are hit-tested; circles and ovals always report false.
		if (!isShapeRectangle()) {
			return false;
		}
		
		// The bounds are inclusive, so a point exactly on an edge counts as inside.
		return !(x < getLeft(renderParams)) && !(x > getRight(renderParams)) && !(y < getTop(renderParams)) && !(y > getBottom(renderParams));
	}
	
	/*
	 * returns true if the two shapes share the same dimensions
	 */
	public boolean isEqualDimension(SZShape s) {
		// Throws NullPointerException when this shape's name is null. It compares the percentage
		// extents, not pixels, with exact float equality.
		return 
			getShape().equals(s.getShape()) && isShapeRectangle() &&
			getRight() - getLeft() == s.getRight() - s.getLeft() &&
			getBottom() - getTop() == s.getBottom() - s.getTop();
	}
}
