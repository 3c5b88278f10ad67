package app.vault;

import android.annotation.SuppressLint;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TextUtil {

  /* ====================== Static Fields ========================== */

  private static DateFormat shortDateTimeFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT,
      DateFormat.SHORT);

  private static DateFormat mediumDateTimeFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM,
      DateFormat.MEDIUM);

  @SuppressLint("SimpleDateFormat")
  private static DateFormat fileStampFormat = new SimpleDateFormat("yyyyMMdd-HHmmss");

  /* Charset to initially try for text encoding */

  private static String primaryCharset = "ISO-8859-1";

  /* Fallback charset if primary charset fails */

  private static String fallbackCharset = "UTF-8";

  /**
   * Splits up the given text into CSV elements.
   *
   * @param text The text to split.
   *
   * @return The split content.
   */
  static List<String> splitCsv(String text) {
    // Only quoted fields produce elements. Text outside quotes is dropped, and a field is added
    // only when its closing quote is seen. Example: "a","b\"c" gives [a, b"c], and a comma inside
    // quotes is kept.
    ArrayList<String> v = new ArrayList<>();

    // An empty line holds no elements
    if (text.isEmpty()) {
      // This check is needed because the loop below reads a character before it tests for the end.
      return v;
    }

    int pos = 0;
    boolean quoted = false;
    boolean escaped = false;

    StringBuilder sb = new StringBuilder();

    // Parse input as CSV
    for (; ; ) {
      char c = text.charAt(pos++);

      // Handle cases depending on state
      if (quoted) {
        if (c == '"') {
          // In quoted mode, \" \\ \n \r \t are the escapes that quote() produces.
          if (escaped) {
            // Store as regular character
            sb.append(c);
            escaped = false;
          } else {
            // Append column to list and switch state
            v.add(sb.toString());
            quoted = false;
          }
        } else if (c == '\\') {
          if (escaped) {
            // Store as regular character
            sb.append(c);
            escaped = false;
          } else {
            // Start escape parsing
            escaped = true;
          }
        } else if (c == 'n') {
          if (escaped) {
            // End escape
            escaped = false;
            // Store text line break
            sb.append('\n');
          } else {
            sb.append(c);
          }
        } else if (c == 'r') {
          if (escaped) {
            // End escape
            escaped = false;
            // Store line break
            sb.append('\r');
          } else {
            sb.append(c);
          }
        } else if (c == 't') {
          if (escaped) {
            // End escape
            escaped = false;
            // Store tabulator
            sb.append('\t');
          } else {
            sb.append(c);
          }
        } else {
          // Simply append character
          sb.append(c);
        }
      } else  // !quoted
      {
        if (c == '"') {
          // Start quote mode
          quoted = true;
        } else if (c == ',') {
          // Reset output text (next column)
          sb.delete(0, sb.length());
        }
      }
      // The end test comes after each character, which is why empty input must return earlier.
      if (pos >= text.length()) {
        break;
      }
    }

    return v;
  }

  /**
   * Encodes the given character sequence as byte sequence.
   *
   * @param text The character sequence to encode.
   * @return The encoded byte array if possible, {@code null} otherwise.
   */
  public static byte[] encodeBytes(CharSequence text) {
    Charset charset;
    try {
      // ISO-8859-1 is tried first. A new encoder reports unmappable characters, so any text
      // outside Latin-1 throws here and falls back to UTF-8.
      charset = Charset.forName(primaryCharset);
    } catch (Exception ex) {
      AppLogger.logDebugWithThrowable("secretsafelite.UI",
          "Charset " + primaryCharset + " not found!", ex);
      charset = Charset.defaultCharset();
    }
    CharsetEncoder encoder = charset.newEncoder();

    ByteBuffer bytes;
    try {
      bytes = encoder.encode(CharBuffer.wrap(text));

    } catch (Exception e) {
      AppLogger.logError("secretsafelite.UI",
          "Cannot perform character encoding using ISO-8859-1! Trying UTF-8.");
      try {
        charset = Charset.forName(TextUtil.fallbackCharset);

      } catch (Exception ee) {
        AppLogger.logDebugWithThrowable("secretsafelite.UI",
            "Charset " + TextUtil.fallbackCharset + " not found!", ee);
        // Null is returned only when neither charset can encode the text.
        return null;
      }

      encoder = charset.newEncoder();

      try {
        bytes = encoder.encode(CharBuffer.wrap(text));

      } catch (Exception ee) {
        AppLogger.logErrorWithThrowable("secretsafelite.UI",
            "Cannot perform character encoding using UTF_8!", ee);
        return null;
      }
    }

    byte[] encoded = new byte[bytes.remaining()];
    bytes.get(encoded);
    return encoded;
  }

  /**
   * Escapes the given string to be placed into quotation marks.
   *
   * @param str The string to set within quotes.
   * @return The string within quotes including escaping.
   */
  static String quote(String str) {
    // Null is written as "" and so reads back as an empty string.
    if (str == null) {
      return "\"\"";
    }
    // Backslashes must be doubled first. Otherwise the backslashes added by the later replacements
    // would be doubled again.
    str = str.replace("\\", "\\\\");
    str = str.replace("\"", "\\\"");
    str = str.replace("\t", "\\t");
    str = str.replace("\n", "\\n");
    str = str.replace("\r", "\\r");
    return '"' + str + '"';
  }

  /**
   * Tests whether the given text contains control or non-ASCII characters.
   *
   * @param s The string to test.
   * @return {@code true} if the string contains at least one
   * character below 32 or above 127.
   */
  public static boolean containsNonAscii(CharSequence s) {
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      // Only code points 32 to 127 pass, so DEL (127) counts as plain here.
      if (c < 32 || c > 127) {
        return true;
      }
    }
    return false;
  }

  /**
   * Returns a string representation of the specified byte size rounded to
   * two significant digits.
   *
   * @param bytes The size in bytes to format.
   * @return The string representation of the size.
   */
  public static String formatSize(long bytes) {
    // The bands keep about two significant digits. Example: 1536 gives "1.5 KB", 15360 gives "15.0
    // KB", and 204800 gives "200 KB" by integer division.
    if (bytes < 1024)
      return bytes + " Byte";
    else if (bytes < 10l * 1024)
      return Math.round(100 * bytes / 1024.0f) / 100.0f + " KB";
    else if (bytes < 100l * 1024)
      return Math.round(10 * bytes / 1024.0f) / 10.0f + " KB";
    else if (bytes < 1024l * 1024)
      return bytes / 1024 + " KB";
    else if (bytes < 10l * 1024 * 1024)
      return Math.round(100 * bytes / 1024.0f / 1024) / 100.0f + " MB";
    else if (bytes < 100l * 1024 * 1024)
      return Math.round(10 * bytes / 1024.0f / 1024) / 10.0f + " MB";
    else
      return bytes / 1024 / 1024 + " MB";
  }

  public static String formatDateTime(long millis) {
    // Zero means "no time" and yields an empty string instead of the epoch.
    if (millis == 0)
      return "";

    return shortDateTimeFormat.format(new Date(millis));
  }

  /**
   * The pattern yyyyMMdd-HHmmss makes stamps that sort by time. Zero yields "".
   */
  public static String formatFileStamp(long millis) {
    if (millis == 0)
      return "";

    return fileStampFormat.format(new Date(millis));
  }

  /**
   * Tests whether the given string is neither {@code null} nor empty.
   *
   * @param str The string to test.
   * @return {@code true} if the string contains at least one
   * character.
   */
  public static boolean isNotEmpty(String str) {
    return str != null && str.length() > 0;
  }

  /**
   * Puts the given text into single quotes, doubling any single quote in it.
   *
   * @param text The text to escape.
   * @return The escaped text.
   */
  public static String singleQuote(String text) {
    // Example: it's becomes 'it''s'.
    return '\'' + text.replace("'", "''") + '\'';
  }

  /**
   * Replaces whitespace characters in the given text with simple spaces.
   *
   * @param text The text to convert.
   * @return The converted text.
   */
  public static String flattenWhitespace(String text) {
    // Each character is replaced one-for-one, so "\r\n" becomes two spaces and the length is
    // preserved.
    return text.replace("\n", " ").replace("\r", " ").replace('\t', ' ');
  }

}
