/*
 * Holds a user-and-password secret with a URL as three strings. encodeFields joins user, password
 * and url with the separator; decodeFields reverses this by splitting at the first two separators
 * and fills any missing part with an empty string.
 */
package com.dalletra.secretsafelite.common;

/**
 * This class is containing all informations for the id+password type.
 */
public class PlainData_up extends PlainData {
	
	// ------------ Members ---------------------------------------
	
	private String user;
	private String password;
	private String url;
	
	public PlainData_up(String user, String password, String url) {
		this.user = user;
		this.password = password;
		this.url = url;
	}
	
	public String getUser() {
		return user;
	}
	
	public String getPassword() {
		return password;
	}
	
	public String getUrl() {
		return url;
	}
	
	// ------------ PlainData implementation ---------------------------------------

	@Override
	public String getType() {
		return "up";
	}
	
	@Override
	public String encodeFields() {
		return this.user + SEPARATOR + this.password + SEPARATOR + this.url;
	}
	
	@Override
	public String[] getFields() {
		return new String[] { this.user, this.password, this.url };
	}

	// ------------ New stuff ---------------------------------------

	public static PlainData_up decodeFields(String secret) {
		int i = secret.indexOf(SEPARATOR);
		String user, password, url;
		if(i != -1) {
			user = secret.substring(0, i);
			String secondPhase = secret.substring(i + 1);
			i = secondPhase.indexOf(SEPARATOR);
			// Everything after the second separator is the url, separators included: "me|pw|a|b"
			// gives url "a|b".
			if(i != -1) {
				password = secondPhase.substring(0, i);
				url = secondPhase.substring(i + 1);
			} else {
				// One separator only, as in "me|pw": the url is empty.
				password = secondPhase;
				url = "";
			}
		} else {
			// No separator: the whole text is the user and both other fields are empty.
			user = secret;
			password = "";
			url = "";
		}
		return new PlainData_up(user, password, url);
	}
}
