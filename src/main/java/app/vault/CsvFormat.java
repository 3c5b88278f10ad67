package app.vault;

import app.secret.SecretItem;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Supports the CSV file format used for export and import.
 */
public final class CsvFormat {

  /* ======================== Public Methods ========================= */

  /**
   * Parses the given, CSV formatted text into secret items.
   *
   * @param text The text to parse.
   * @return The list of secret items found.
   */
  public static List<SecretItem> parseLines(String text) {
    // Empty text gives an empty list. Lines are split on '\n' only; trim() also removes a trailing
    // '\r'.
    ArrayList<SecretItem> list = new ArrayList<>();

    // Parse line by line
    for (int pos = 0; pos < text.length(); ) {
      String line;
      int nextEnd = text.indexOf('\n', pos);

      if (nextEnd != -1) {
        line = text.substring(pos, nextEnd).trim();
        pos = nextEnd + 1;
      } else {
        line = text.substring(pos).trim();
        pos = text.length();
      }

      // Parse line
      List<String> fields = TextUtil.splitCsv(line);
      // Lines with at most one quoted field, including blank lines, are skipped. Items that
      // SecretItem.parse rejects with null are dropped without notice.
      if (fields.size() > 1) {
        SecretItem item = SecretItem.parse(fields);
        if (item != null) {
          list.add(item);
        }
      }
    }

    return list;
  }

  /**
   * Builds the CSV line representation for the given secret item.
   *
   * @param type       The type of the item to be exported.
   * @param title      The title of the item to be exported.
   * @param categories The categories of the item.
   * @param modified   The update time to be exported together with the item. A zero
   *                   value indicates to use the current time.
   * @param item       The data item to export; if {@code null}, only type and title are written.
   * @return The CSV formatted line of the item.
   */
  public static String buildLine(String type, String title, String categories, long modified, DataItem item) {
    StringBuilder sb = new StringBuilder();
    // Zero means "now", so an item can never be exported with the epoch as its time.
    if (modified == 0) {
      modified = new Date().getTime();
    }

    sb.append(TextUtil.quote(type));
    sb.append(',');
    sb.append(TextUtil.quote(title));
    // Column order is type, title, the item's parts, then the timestamp and the categories.
    // Without an item, only the first two columns are written.
    if (item != null) {
      for (String p : item.toParts()) {
        sb.append(',');
        sb.append(TextUtil.quote(p));
      }
      sb.append(',');
      sb.append(TextUtil.quote(DateParser.isoFormat.format(new Date(modified))));
      sb.append(',');
      sb.append(TextUtil.quote(categories));
    }

    return sb.toString();
  }
}
