/*
 * Stores a border tile's image file and internal name as two plain string properties with getters
 * and setters.
 */
package com.welsazo.filters;

public class BorderTile {
	
	private String imageFile;
	private String internalName;
	
	public String getImageFile() {
		return imageFile;
	}
	
	public void setImageFile(String imageFile) {
		this.imageFile = imageFile;
	}
	
	public String getInternalName() {
		return internalName;
	}
	
	public void setInternalName(String internalName) {
		this.internalName = internalName;
	}
}
