/*
 * Holds the settings of one border overlay: an image file, colours, an inset, alpha, width and
 * corner-radius percentages, and a blend-mode name. Colours and the inset are kept as
 * comma-separated strings. The get...Values methods turn them into four-int arrays on demand. The
 * blend-mode checks compare the stored name with fixed strings, so at most one of them is true for
 * any value.
 */
package com.welsazo.filters;

public class Border extends ConverterImpl {
	private String imageFile;
	private String transparencyColor;
	/**
	 * Defaults to 25 until setTransparencyTolerance changes it.
	 */
	private int transparencyTolerance = 25;
	private String borderColor;
	/**
	 * Starts true, while the other fields start null or zero.
	 */
	private Boolean rotate = true;
	private float alpha;
	private String inset;
	private float borderWidthPercent;
	private float cornerRadiusPercent;
	private String blendMode;
	
	public String getBorderColor() {
		return borderColor;
	}
	public void setBorderColor(String borderColor) {
		this.borderColor = borderColor;
	}
	public float getBorderWidthPercent() {
		return borderWidthPercent;
	}
	public void setBorderWidthPercent(float borderWidth) {
		this.borderWidthPercent = borderWidth;
	}
	public float getCornerRadiusPercent() {
		return cornerRadiusPercent;
	}
	public void setCornerRadiusPercent(float cornerRadius) {
		this.cornerRadiusPercent = cornerRadius;
	}
	public Boolean getRotate() {
		return rotate;
	}
	public void setRotate(Boolean rotate) {
		this.rotate = rotate;
	}

	public String getTransparencyColor() {
		return transparencyColor;
	}
	public int getTransparencyTolerance() {
		return transparencyTolerance;
	}
	public void setTransparencyTolerance(int t) {
		transparencyTolerance = t;
	}
	public void setTransparencyColor(String transparencyColor) {
		this.transparencyColor = transparencyColor;
	}
	/**
	 * Parses a four-part string such as "255,255,255,0" into [255, 255, 255, 0]. Any other part
	 * count returns null, including "1,2,3,", because split drops the trailing empty piece. An
	 * empty middle piece such as "1,,3,4" leaves 0 in that slot. A piece with spaces or non-digits
	 * makes new Integer throw NumberFormatException to the caller.
	 */
	public int[] getTransparencyColorValues() {
		if (getTransparencyColor() == null) {
			return null;
		}
		
		String[] tmp = getTransparencyColor().split(",");
		
		if (tmp.length != 4) {
			return null;
		}
		
		int ret[] = new int[tmp.length];
		for (int i = 0; i < tmp.length; i++) {
			String s = tmp[i];
			if (s != null && s.length() > 0)
				ret[i] = new Integer(s);
		}
		
		return ret;
	}

	/**
	 * Same parsing rules as getTransparencyColorValues, applied to borderColor.
	 */
	public int[] getBorderColorValues() {
		if (getBorderColor() == null) {
			return null;
		}
		
		String[] tmp = getBorderColor().split(",");
		
		if (tmp.length != 4) {
			return null;
		}
		
		int ret[] = new int[tmp.length];
		for (int i = 0; i < tmp.length; i++) {
			String s = tmp[i];
			if (s != null && s.length() > 0)
				ret[i] = new Integer(s);
		} 
		
		return ret;
	}

	public String getImageFile() {
		return imageFile;
	}

	public void setImageFile(String imageFile) {
		this.imageFile = imageFile;
	}

	public float getAlpha() {
		return alpha;
	}

	public void setAlpha(float alpha) {
		this.alpha = alpha;
	}
	
	/**
	 * Same four-part parsing, applied to inset; a null inset or a wrong part count gives null.
	 */
	public int[] getInsetValues() {
		if (getInset() == null) {
			return null;
		}
		
		String[] tmp = getInset().split(",");
		
		if (tmp.length != 4) {
			return null;
		}
		
		int ret[] = new int[tmp.length];
		for (int i = 0; i < tmp.length; i++) {
			String s = tmp[i];
			if (s != null && s.length() > 0)
				ret[i] = new Integer(s);
		}
		
		return ret;
	}
	
	public String getInset() {
		return inset;
	}

	public void setInset(String inset) {
		this.inset = inset;
	}

	public String getBlendMode() {
		return blendMode;
	}

	public void setBlendMode(String blendMode) {
		this.blendMode = blendMode;
	}
	
	/**
	 * Matches are exact and case-sensitive, and a null blend mode makes every check false.
	 * "hardlight" is matched in lower case while the other names are capitalised.
	 */
	public boolean isBlendModeDstOver() {
		return "Dst_Over".equals(getBlendMode());
	}
	
	public boolean isBlendModeSrcOver() {
		return "Over".equals(getBlendMode());
	}
	
	public boolean isBlendModeMultiply() {
		return "Multiply".equals(getBlendMode());
	}

	public boolean isBlendModeOverlay() {
		return "Overlay".equals(getBlendMode());
	}

	public boolean isBlendModeHardlight() {
		return "hardlight".equals(getBlendMode());
	}

}
