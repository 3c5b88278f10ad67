package app.vault;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * An item holds a flat array of alternating names and values, joined by the separator when stored.
 */
public class ContactItem extends DataItem {

  /* ========================= Fields ========================== */

  public static HashSet<String> knownExtensions;

  static {
    knownExtensions = new HashSet<>();
    knownExtensions.add("epr");
    knownExtensions.add("ewo");
    knownExtensions.add("ppr");
    knownExtensions.add("pwo");
    knownExtensions.add("mpr");
    knownExtensions.add("mwo");
    knownExtensions.add("txt");
  }

  private String[] parts;

  /* =============== Constructor / Builder ==================== */

  public ContactItem(String[] parts) {
    this.parts = parts;
  }

  /**
   * Parses the given string to build {@link ContactItem} object.
   * <p>
   * The input is a string of name/value pairs, all separated by the separator
   * character. An incomplete trailing pair is dropped.
   * 
   * @param text The string representation of the item to parse.
   *
   * @return The newly built data item.
   */
  public static ContactItem parse(String text) {
    ArrayList<String> fields = new ArrayList<>();
    String name = null;
    int sep;
    // Fields alternate between name and value. Example: "a|1|b|2" gives [a, 1, b, 2]. "a|1|b"
    // gives [a, 1] because "b" has no value.
    while (-1 != (sep = text.indexOf(separator))) {
      String field = text.substring(0, sep);
      if (name != null) {
        fields.add(name);
        fields.add(field);
        name = null;
      } else {
        name = field;
      }
      text = text.substring(sep + 1);
    }
    // Reached when the text ends right after a name, so "a|1|b|" keeps b with an empty value.
    if (name != null) {
      fields.add(name);
      fields.add(text);
    }

    String[] arr = new String[fields.size()];
    return new ContactItem(fields.toArray(arr));
  }

  /* ========================= Public Methods ============================ */

  /* ==== Overrides ==== */

  @Override
  public String serialize() {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < parts.length; i++) {
      if (i > 0) {
        sb.append(separator);
      }
      sb.append(parts[i]);
    }
    return sb.toString();
  }

  @Override
  public String[] toParts() {
    // This returns the internal array, so changes to it change the item.
    return parts;
  }

  @Override
  public String typeName() {
    return "contact";
  }
}
