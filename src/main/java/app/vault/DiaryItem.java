package app.vault;

import android.annotation.SuppressLint;
import android.util.Log;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Elementary data item representing a diary text.
 * <p>
 * A diary is basically a text associated with a date.
 */
public class DiaryItem extends DataItem {

  /* ========================== Fields ========================== */

  public final static DateFormat displayDateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);

  @SuppressLint("SimpleDateFormat")
  private static SimpleDateFormat storageDateFormat = new SimpleDateFormat("yyyy-MM-dd");

  private Calendar date;

  private String text;

  /* ================= Constructor(s) / Builder(s) ===================== */

  public DiaryItem(Calendar date, String text) {
    this.date = date;
    this.text = text;
  }

  /**
   * Builds the diary data item from the string representation.
   *
   * @param text The string representation to parse.
   *
   * @return The parsed diary item.
   *
   */
  public static DiaryItem parse(String text) {
    // Extract date
    Calendar c = GregorianCalendar.getInstance();
    // Only the first separator splits date from body, so the body may itself contain separators.
    // With no separator the whole text is the body.
    int pos = text.indexOf(separator);
    if (pos != -1) {
      String date = text.substring(0, pos);
      // Parse date
      try {
        // The calendar starts at the current time, so a date that fails to parse leaves the item
        // dated now, after a debug log.
        c.setTime(storageDateFormat.parse(date));
      } catch (Exception e) {
        AppLogger.logDebugWithThrowable("secretsafelite.UI", "Parse date \"" + date + "\" failed!", e);
      }
      text = text.substring(pos + 1);

    }
    return new DiaryItem(c, text);
  }

  /**
   * Creates the diary item for the given date and text.
   *
   * @param date The diary date.
   * @param text The diary text.
   */
  public DiaryItem(String date, String text) {
    this.date = new GregorianCalendar();
    try {
      // An unparseable date falls back to the current time, so construction succeeds.
      this.date.setTime(storageDateFormat.parse(date));
    } catch (ParseException e) {
      Log.e("secretsafelite.UI", "Cannot parse diary date!", e);
      this.date.setTime(new Date());
    }
    this.text = text;
  }

  /* ==================== Public Methods ========================= */

  @Override
  public String serialize() {
    // Only year, month and day are stored. Any time of day in the calendar is lost on the round
    // trip.
    return storageDateFormat.format(date.getTime()) + separator + text;
  }

  @Override
  public String[] toParts() {
    return new String[]{storageDateFormat.format(date.getTime()), text};
  }

  @Override
  public String typeName() {
    return "diary";
  }

  /**
   * @return The date part of the diary.
   */
  public Calendar getDate() {
    return date;
  }

  /**
   * @return The text part of this diary.
   */
  public String getText() {
    return text;
  }

}
