package app.vault;

import android.annotation.SuppressLint;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Helper class for dealing with date encoding.
 * <p>
 * The format used is <code>yyyy-MM-dd'T'HH:mm:ss</code>.
 */
public final class DateParser {

  /* ========================= Fields ========================== */

  @SuppressLint("SimpleDateFormat")
  static DateFormat isoFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

  /* ===================== Public Methods =========================== */

  /**
   * Parses the given timestamp in ISO format.
   *
   * @param timeStamp The time string representation to parse.
   * @return The parsed time value, or the current time if it cannot be parsed.
   */
  public static long parseTimeMillis(String timeStamp) {
    // Null, blank and unparseable input all fall back to the current time rather than failing.
    if (timeStamp == null || timeStamp.trim().length() == 0) {
      return new Date().getTime();
    } else {
      try {
        // The pattern carries no zone, so the text is read in the device's default time zone. The
        // same holds when buildLine formats it.
        return isoFormat.parse(timeStamp).getTime();

      } catch (Exception e) {
        return new Date().getTime();
      }
    }
  }
}
