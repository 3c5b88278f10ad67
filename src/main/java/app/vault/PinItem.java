package app.vault;

/**
 * Data item representing a PIN entry.
 * <p>
 * A PIN entry consists of a PIN, a PUK and an info text.
 */
public class PinItem extends DataItem {

  /* ========================= Fields ====================================== */

  private String pin;

  private String puk;

  private String info;

  /* ================= Constructor(s) / Builder(s) ========================= */

  /**
   * Creates a new PIN item with the given data.
   * 
   * @param pin  The PIN.
   * @param puk  The PUK.
   * @param info The info text.
   */
  public PinItem(String pin, String puk, String info) {
    this.pin = pin;
    this.puk = puk;
    this.info = info;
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
    String puk;
    String info;

    // Parse pin
    int pos = text.indexOf(separator);
    // The order is pin|puk|info. Only the first two separators split, so the info may
    // contain more of them. Missing parts become "". Example: "A|B" gives pin A, puk B and
    // an empty info.
    if (pos != -1) {
      // Parse puk
      pin = text.substring(0, pos);
      text = text.substring(pos + 1);
      pos = text.indexOf(separator);
      if (pos != -1) {
        puk = text.substring(0, pos);
        info = text.substring(pos + 1);
      } else {
        puk = text;
        info = "";
      }
    } else {
      pin = text;
      puk = info = "";
    }
    return new PinItem(pin, puk, info);
  }

  /* ================= Public Methods ========================= */

  /* ====== Overrides ===== */

  @Override
  public String serialize() {
    // This must keep the same order that parse reads, or stored items come back with their fields
    // swapped.
    return pin + separator + puk + separator + info;
  }

  @Override
  public String[] toParts() {
    return new String[]{pin, puk, info};
  }

  @Override
  public String typeName() {
    return "pin";
  }

  /* ========= Getter / Setter =========== */

  /**
   * @return The currently set info text of this pin item.
   */
  public String getInfo() {
    return info;
  }

  /**
   * @return The PIN.
   */
  public String getPin() {
    return pin;
  }

  /**
   * @return The PUK.
   */
  public String getPuk() {
    return puk;
  }
}
