/*
 * Base for plain secret types; each subclass names its type and gives its fields either joined by
 * SEPARATOR or as an array.
 */
package com.dalletra.secretsafelite.common;

import java.io.Serializable;

/**
 * This class identifies a data type.
 */
public abstract class PlainData implements Serializable {
	
	protected static char SEPARATOR = '|';
	
	public abstract String getType();
	public abstract String encodeFields();
	public abstract String[] getFields();
}
