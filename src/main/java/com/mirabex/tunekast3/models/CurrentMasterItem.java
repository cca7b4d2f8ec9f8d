package com.mirabex.tunekast3.models;

import java.io.Serializable;

/**
 * One slide: image, two text lines, the action ("atm") type and address, and whether it is
 * breaking news.
 */
public class CurrentMasterItem implements Serializable {

	/**
	 * There are no setters or constructor, so these fields are set only by reflection or
	 * deserialization, and each is null or false when not supplied.
	 */
	private boolean breakingNews;
	private String cellImageUrl;
	private String cellImageMd5;
	private String cellAtmType;
	private String cellAtmUrl;
	private String line1;
	private String line2;

	public boolean isBreakingNews() {
		return breakingNews;
	}

	public String getCellImageUrl() {
		return cellImageUrl;
	}

	public String getCellImageMd5() {
		return cellImageMd5;
	}

	public String getCellAtmType() {
		return cellAtmType;
	}

	public String getCellAtmUrl() {
		return cellAtmUrl;
	}

	public String getLine1() {
		return line1;
	}

	public String getLine2() {
		return line2;
	}
}
