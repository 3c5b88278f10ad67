/*
 * Carries a return code plus an optional toast text and length; the one-argument constructor
 * leaves the text null and the length zero.
 */
package com.dalletra.secretsafelite.common;

public class CheckResult {
	public int retCode;
	public String toastText;
	public int toastLength;
	
	public CheckResult(int retCode) {
		this.retCode = retCode;
		this.toastText = null;
	}
	
	public CheckResult(int retCode, String toastText, int toastLength) {
		this.retCode = retCode;
		this.toastText = toastText;
		this.toastLength = toastLength;
	}
}
