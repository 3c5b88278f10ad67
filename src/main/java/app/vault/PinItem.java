package app.vault;

/**
 * Data item representing a PIN entry.
 * <p>
 * A PIN entry consists of a title, a secondary field and a code.
 */
public class PinItem extends DataItem {

  /* ========================= Fields ====================================== */

  private String title;

  private String secondary;

  private String code;

  /* ================= Constructor(s) / Builder(s) ========================= */

  /**
   * Creates a new PIN item with the given data.
   * 
   * @param title     The title of the data item.
   * @param secondary The "secondary" field of the data item.
   * @param code      The code or token.
   */
  public PinItem(String title, String secondary, String code) {
    this.title = title;
    this.secondary = secondary;
    this.code = code;
  }

  /**
   * Builds the pin data item from the string representation.
   * 
   * @param text The string representation to parse.
   *
   * @return The parsed pin item.
   */
  public static PinItem parse(String text) {
    String pin;
    String alias;
    String note;

    // Parse alias
    int pos = text.indexOf(separator);
    // The order is title|secondary|code. Only the first two separators split, so the code may
    // contain more of them. Missing parts become "". Example: "A|B" gives title A, secondary B and
    // an empty code.
    if (pos != -1) {
      // Parse pin
      alias = text.substring(0, pos);
      text = text.substring(pos + 1);
      pos = text.indexOf(separator);
      if (pos != -1) {
        pin = text.substring(0, pos);
        note = text.substring(pos + 1);
      } else {
        pin = text;
        note = "";
      }
    } else {
      alias = text;
      pin = note = "";
    }
    return new PinItem(alias, pin, note);
  }

  /* ================= Public Methods ========================= */

  /* ====== Overrides ===== */

  @Override
  public String serialize() {
    // This must keep the same order that parse reads, or stored items come back with their fields
    // swapped.
    return title + separator + secondary + separator + code;
  }

  @Override
  public String[] toParts() {
    return new String[]{title, secondary, code};
  }

  @Override
  public String typeName() {
    return "pin";
  }

  /* ========= Getter / Setter =========== */

  /**
   * @return The currently set code or token of this pin item.
   */
  public String getCode() {
    return code;
  }

  /**
   * @return The title.
   */
  public String getTitle() {
    return title;
  }

  /**
   * @return The secondary data field, as a general purpose additional field.
   */
  public String getSecondary() {
    return secondary;
  }
}
