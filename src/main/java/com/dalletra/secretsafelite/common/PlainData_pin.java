/*
 * Holds a PIN secret as three strings: pin, puk and info. encodeFields joins them with the
 * separator, and decodeFields splits the text back, filling absent parts with empty strings.
 */
package com.dalletra.secretsafelite.common;

/**
 * This class is containing all informations for the pin type.
 */
public class PlainData_pin extends PlainData {
	
	// ------------ Members ---------------------------------------
	
	private String pin;
	private String puk;
	private String info;

	public PlainData_pin(String pin, String puk, String info) {
		this.pin = pin;
		this.puk = puk;
		this.info = info;
	}
	
	public String getPin() {
		return pin;
	}

	public String getPuk() {
		return puk;
	}
	
	public String getInfo() {
		return info;
	}
	
	// ------------ PlainData implementation ---------------------------------------

	@Override
	public String getType() {
		return "pin";
	}

	@Override
	public String encodeFields() {
		return this.pin + SEPARATOR + this.puk + SEPARATOR + this.info;
	}

	@Override
	public String[] getFields() {
		return new String[] { this.pin, this.puk, this.info };
	}

	// ------------ New stuff ---------------------------------------

	public static PlainData_pin decodeFields(String secret) {
		int i = secret.indexOf(SEPARATOR);
		String pin, puk, info;
		// Only the first two separators split: "1234|5678|a|b" gives pin 1234, puk 5678 and info
		// "a|b".
		if(i != -1) {
			pin = secret.substring(0, i);
			String secondPhase = secret.substring(i + 1);
			i = secondPhase.indexOf(SEPARATOR);
			if(i != -1) {
				puk = secondPhase.substring(0, i);
				info = secondPhase.substring(i + 1);
			} else {
				// One separator only, as in "1234|5678": the rest is the puk and info is empty.
				puk = secondPhase;
				info = "";
			}
		} else {
			// No separator: the whole text is the pin.
			pin = secret;
			puk = "";
			info = "";
		}
		return new PlainData_pin(pin, puk, info);
	}
}
