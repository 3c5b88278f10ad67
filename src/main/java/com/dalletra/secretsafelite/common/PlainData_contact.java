/*
 * Holds a contact secret as one flat array of alternating field names and values. encodeFields
 * joins every entry with the separator, and decodeFields splits such a string back into name/value
 * pairs, so an even number of entries without separators inside survives the round trip.
 */
package com.dalletra.secretsafelite.common;

import java.util.ArrayList;
import java.util.HashSet;

public class PlainData_contact extends PlainData {

	/**
	 * Filled with seven codes in the static block when the class loads; no method in this class
	 * consults it.
	 */
	public static HashSet<String> ALL_TYPES = new HashSet<String>();
    static {
        ALL_TYPES.add("epr");
        ALL_TYPES.add("ewo");
        ALL_TYPES.add("ppr");
        ALL_TYPES.add("pwo");
        ALL_TYPES.add("mpr");
        ALL_TYPES.add("mwo");
        ALL_TYPES.add("txt");
    }
    
	// ------------ Members ---------------------------------------
	
	// e.g. [ "pwo", "Work", "Address1", "AddrVal", "Info1", "InfoVal", etc]
	private String[] fieldsAndValues;
	
	/**
	 * Keeps the given array itself, not a copy, and getFields hands that same array back.
	 */
	public PlainData_contact(String[] fieldsAndValues) {
		this.fieldsAndValues = fieldsAndValues;
	}
	
	// ------------ PlainData implementation ---------------------------------------

	@Override
	public String getType() {
		return "contact";
	}
	
	@Override
	public String encodeFields() {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < fieldsAndValues.length; ++i) {
			// The separator goes only between entries, so ["a","b"] encodes as "a|b" with none at
			// either end.
			if (i > 0) s = s.append(SEPARATOR);
			s = s.append(fieldsAndValues[i]);
		}
		return s.toString();
	}

	@Override
	public String[] getFields() {
		return this.fieldsAndValues;
	}

	// ------------ New stuff ---------------------------------------

	public static PlainData_contact decodeFields(String secret) {
		String field = null;
		ArrayList<String> data = new ArrayList<String>();
		
		// Each pass cuts off the piece before the next separator: with no pending name it becomes
		// the name, otherwise it is that name's value and the pair is stored. For
		// "pwo|Work|Address1|AddrVal" the loop stores pwo/Work and leaves Address1 pending with
		// "AddrVal" as the rest.
		while(true) {
			int i = secret.indexOf(SEPARATOR);
			if (i == -1) break;
			
			String s = secret.substring(0, i);
			if (field != null) {
				data.add(field);
				data.add(s);
				field = null;
			} else {
				field = s;
			}
			
			secret = secret.substring(i + 1);
		}
		// The text after the last separator is kept only as the value of a pending name, so in
		// "a|b|c" the lone c is dropped and text without any separator yields an empty array.
		if (field != null) {
			data.add(field);
			data.add(secret);
		}
		String[] fieldsAndValues = new String[data.size()];
		return new PlainData_contact(data.toArray(fieldsAndValues ));
	}
}
