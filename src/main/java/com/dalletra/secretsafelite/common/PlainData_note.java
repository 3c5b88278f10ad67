package com.dalletra.secretsafelite.common;

/**
 * This class is containing all informations for the note type.
 */
public class PlainData_note extends PlainData {
	
	// ------------ Members ---------------------------------------
	
	private String note;

	public PlainData_note(String note) {
		this.note = note;
	}
	
	public String getNote() {
		return note;
	}
	
	// ------------ PlainData implementation ---------------------------------------

	@Override
	public String getType() {
		return "note";
	}
	
	@Override
	public String encodeFields() {
		// The note is the whole encoded form. Nothing is split on decoding, so a note may contain
		// the separator and still come back intact.
		return this.note;
	}
	
	@Override
	public String[] getFields() {
		return new String[] { this.note };
	}

	// ------------ New stuff ---------------------------------------

	public static PlainData_note decodeFields(String secret) {
		return new PlainData_note(secret);
	}
}
