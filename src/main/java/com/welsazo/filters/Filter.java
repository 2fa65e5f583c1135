/*
 * Describes one named photo filter preset, with an optional texture overlay, its blend mode and
 * opacity, and the border paired with it by default. The FILTER_ constants are the preset internal
 * names. Each isFilter... check compares the stored internal name with one of them through
 * isFilterGiven. The texture blend-mode checks recognise only Multiply and Overlay.
 */
package com.welsazo.filters;

public class Filter extends ConverterImpl {

	public static final String FILTER_BLACKANDWHITE = "BlackAndWhite";
	public static final String FILTER_C41 = "C41";
	public static final String FILTER_CLASSICAL = "Classical";
	public static final String FILTER_GOLDEN = "Golden";
	public static final String FILTER_INDUSTRIAL = "Industrial";
	public static final String FILTER_LOFI = "Lofi";
	public static final String FILTER_LOMO = "Lomo";
	public static final String FILTER_MASTERPIECE = "Masterpiece";
	public static final String FILTER_OLDSCHOOL = "OldSchool";
	public static final String FILTER_SEPIA = "Sepia";
	public static final String FILTER_SUNSHINE = "Sunshine";
	public static final String FILTER_TOYHIPSTER = "ToyHipster";
	public static final String FILTER_VIBRANCE = "Vibrance";
	public static final String FILTER_VIENNA = "Vienna";
	public static final String FILTER_XPROCESS = "Xprocess";

	/**
	 * Defaults to "None" until a preset supplies a border name.
	 */
	private String defaultBorderName = "None";
	private String textureFile;
	private String textureBlendMode;
	/**
	 * Defaults to full opacity, 1, when a preset gives none.
	 */
	private float textureOpacity = 1f;

	public String getTextureBlendMode() {
		return textureBlendMode;
	}

	public void setTextureBlendMode(String textureBlendMode) {
		this.textureBlendMode = textureBlendMode;
	}

	/**
	 * Exact, case-sensitive match; a null texture blend mode makes both texture checks false.
	 */
	public boolean isTextureBlendModeMultiply() {
		return "Multiply".equals(getTextureBlendMode());
	}

	public boolean isTextureBlendModeOverlay() {
		return "Overlay".equals(getTextureBlendMode());
	}

	public float getTextureOpacity() {
		return textureOpacity;
	}

	public void setTextureOpacity(float textureOpacity) {
		this.textureOpacity = textureOpacity;
	}

	public String getTextureFile() {
		return textureFile;
	}

	public void setTextureFile(String textureFile) {
		this.textureFile = textureFile;
	}

	public String getDefaultBorderName() {
		return defaultBorderName;
	}

	public void setDefaultBorderName(String defaultBorderName) {
		this.defaultBorderName = defaultBorderName;
	}

	/**
	 * Calls equals on the stored internal name, so setInternalName must have been called first or
	 * this throws NullPointerException. A null filterName just gives false. The match is
	 * case-sensitive, so "sepia" does not match FILTER_SEPIA.
	 */
	public boolean isFilterGiven(String filterName) {
		return this.getInternalName().equals(filterName);
	}

	public boolean isFilterLomo() {
		return isFilterGiven(FILTER_LOMO);
	}

	public boolean isFilterSepia() {
		return isFilterGiven(FILTER_SEPIA);
	}

	public boolean isFilterBW() {
		return isFilterGiven(FILTER_BLACKANDWHITE);
	}

	public boolean isFilterOldschool() {
		return isFilterGiven(FILTER_OLDSCHOOL);
	}

	public boolean isFilterVibrance() {
		return isFilterGiven(FILTER_VIBRANCE);
	}

	public boolean isFilterMasterpiece() {
		return isFilterGiven(FILTER_MASTERPIECE);
	}

	public boolean isFilterClasscial() {
		return isFilterGiven(FILTER_CLASSICAL);
	}

	public boolean isFilterIndustrial() {
		return isFilterGiven(FILTER_INDUSTRIAL);
	}

	public boolean isFilterSunshine() {
		return isFilterGiven(FILTER_SUNSHINE);
	}

	public boolean isFilterVienna() {
		return isFilterGiven(FILTER_VIENNA);
	}

	public boolean isFilterToyHipster() {
		return isFilterGiven(FILTER_TOYHIPSTER);
	}

	public boolean isFilterC41() {
		return isFilterGiven(FILTER_C41);
	}

	public boolean isFilterGolden() {
		return isFilterGiven(FILTER_GOLDEN);
	}

	public boolean isFilterXProcess() {
		return isFilterGiven(FILTER_XPROCESS);
	}

	public boolean isFilterLofi() {
		return isFilterGiven(FILTER_LOFI);
	}


}
