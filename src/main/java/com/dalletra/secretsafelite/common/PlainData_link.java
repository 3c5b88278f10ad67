/*
 * Holds a link secret as one URL string; encodeFields and decodeFields pass it through unchanged,
 * so the separator is neither added nor split on.
 */
package com.dalletra.secretsafelite.common;

/**
 * This class is containing all informations for the link type.
 */
public class PlainData_link extends PlainData {
	
	// ------------ Members ---------------------------------------
	
	private String url;

	public PlainData_link(String url) {
		this.url = url;
	}
	
	public String getUrl() {
		return url;
	}

	@Override
	public String getType() {
		return "link";
	}
	
	@Override
	public String encodeFields() {
		return this.url;
	}
	
	@Override
	public String[] getFields() {
		return new String[] { this.url };
	}

	// ------------ New stuff ---------------------------------------

	public static PlainData_link decodeFields(String secret) {
		// The whole stored text becomes the URL, separators included.
		return new PlainData_link(secret);
	}
}
