/*
 * Static text helpers for SQL quoting, CSV escaping and splitting, charset encoding, and display
 * of byte sizes and dates. encodeForCsv and csvSplit form a pair: the first wraps each value in
 * quotes with backslash escapes, and the second reads such quoted values back out of a
 * comma-separated line. The date formatters are static fields shared by every caller.
 */
package com.dalletra.secretsafelite.common;

import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class TextUtil {
	
	// ---------- Members (static)
	
	public static DateFormat dateFormatterDateTimeMedium = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM);
	public static DateFormat dateFormatterDateTimeShort = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
	/**
	 * Digits apart from the dash between date and time, so timestamps of equal length sort in time
	 * order.
	 */
	public static DateFormat timeStampFormatter = new SimpleDateFormat("yyyyMMdd-HHmmss");

	public static String ISO_8859_1 = "ISO-8859-1";
	public static String UTF_8 = "UTF-8";

	// ---------- Generic utility functions
	
	public static boolean isNotEmpty(String s) {
		return s != null && s.length() > 0;
	}
	
	public static String prepareStringLiteralForSql(String string) {
		// Doubles every single quote and wraps the result in quotes, so it's becomes 'it''s'.
		return "'" + string.replace("'", "''") + "'";
	}
	
	// Replaces line breaks and tabs by blanks
	public static String removeCrLf(String s) {
		return s.replace("\n", " ").replace("\r", " ").replace('\t', ' ');
	}
	
	// For encoding for a CSV value
	public static String encodeForCsv(String in) {
		// A null value becomes an empty quoted value. Backslashes, quotes, tabs and newlines are
		// backslash-escaped so that csvSplit can restore them.
		return (in == null) ? "\"\"" : "\"" + in.replace("\\", "\\\\").replace("\"", "\\\"").replace("\t", "\\t").replace("\n", "\\n") + "\"";
	}

	// For splitting a CSV line read from a file
	public static ArrayList<String> csvSplit(String line) {
		ArrayList<String> v = new ArrayList<String>();
		StringBuilder sb = new StringBuilder();
		boolean insideQuotes = false;
		boolean backslashActive = false;
		int i = 0;
		// Outside quotes only a quote, which opens a value, and a comma matter; other characters
		// are skipped.
		while(true) {
			char c = line.charAt(i ++);
			if(insideQuotes) {
				if(c == '"') {
					// Inside quotes a backslash arms an escape: \" gives a quote, \\ a backslash,
					// \n a newline and \t a tab. An unescaped quote ends the value and adds it, so
					// "a\"b","x" yields a"b then x.
					if(backslashActive) {
						sb.append(c);
						backslashActive = false;
					} else {
						v.add(sb.toString());
						insideQuotes = false;
					}
				} else if(c == '\\') {
					if(backslashActive) {
						sb.append(c);
						backslashActive = false;
					} else {
						backslashActive = true;
					}
				} else if(c == 'n') {
					if(backslashActive) {
						sb.append('\n');
						backslashActive = false;
					} else {
						sb.append(c);
					}
				} else if(c == 't') {
					if(backslashActive) {
						sb.append('\t');
						backslashActive = false;
					} else {
						sb.append(c);
					}
				} else {
					sb.append(c);
				}
			} else {
				if(c == '"') {
					insideQuotes = true;
				} else if(c == ',') {
					// Emptying the buffer here starts the next value.
					sb.delete(0, sb.length());
				}
			}
			if (i >= line.length()) {
				break;
			}
		}
		return v;
	}

	public static byte[] encodeAsBytes(CharSequence in) {
		byte[] buffer=null;
		Charset cs;
		// If ISO-8859-1 is unavailable, the platform default charset is used instead.
		try {
			cs = Charset.forName(ISO_8859_1);
		} catch (Exception e) {
			Log.d("secretsafelite.UI", "Charset " + ISO_8859_1 + " not found!", e);
			cs = Charset.defaultCharset();
		}
		CharsetEncoder encoder = cs.newEncoder();
		ByteBuffer bBuffer;
		try {
			// CharsetEncoder.encode throws on characters it cannot map, so text with a Euro sign
			// falls through to the UTF-8 attempt below; if that also fails, null is returned.
			bBuffer = encoder.encode(CharBuffer.wrap(in));
		} catch (Exception e) {
			Log.e("secretsafelite.UI", "Cannot perform character encoding using ISO-8859-1! Trying UTF-8.");
			try {
				cs = Charset.forName(UTF_8);
			} catch (Exception e1) {
				Log.d("secretsafelite.UI", "Charset " + UTF_8 + " not found!", e1);
				return buffer;
			}
			encoder = cs.newEncoder();
			try {
				bBuffer = encoder.encode(CharBuffer.wrap(in));
			} catch (Exception e2) {
				Log.e("secretsafelite.UI", "Cannot perform character encoding using UTF_8!", e2);
				return buffer;
			}
		}
		buffer = new byte[bBuffer.remaining()];
		bBuffer.get(buffer);
		return buffer;
	}

	public static boolean hasSpecialChar(CharSequence in) {
		char c;
		for(int i = 0; i < in.length(); ++ i) {
			c = in.charAt(i);
			// Flags control characters below 32, such as tab or newline, and anything above 127,
			// such as é; 127 itself does not count.
			if(c > 127 || c < 32) {
				return true;
			}
		}
		return false;
	}

	public static String sizeToString(long size) {
		// Two decimals below 10 KB, one below 100 KB, whole KB up to 1 MB, then the same steps in
		// MB. For example, 1536 gives round(150)/100 = 1.5 KB, and 5000000 gives round(476.8)/100
		// = 4.77 MB.
		return (size < 1024) ? (size + " Byte") :
			(size < 10240) ? (Math.round(size * 100f / 1024f) / 100f + " KB") :
			(size < 102400) ? (Math.round(size * 10f / 1024f) / 10f + " KB") :
			(size < 1048576) ? (size / 1024 + " KB") :
			(size < 10485760) ? (Math.round(size * 100f / 1024f / 1024f) / 100f + " MB") :
			(size < 104857600) ? (Math.round(size * 10f / 1024f / 1024f) / 10f + " MB") :
			(size / 1024 / 1024 + " MB");
	}

	public static String formatDateMedium(long l) {
		// Zero means no date and shows as "-" here, while formatDateShort and formatTimestamp
		// return an empty string for it.
		return (l == 0) ? "-" : dateFormatterDateTimeMedium.format(new Date(l));
	}

	public static String formatDateShort(long l) {
		return (l == 0) ? "" : dateFormatterDateTimeShort.format(new Date(l));
	}

	public static String formatTimestamp(long l) {
		return (l == 0) ? "" : timeStampFormatter.format(new Date(l));
	}
}
