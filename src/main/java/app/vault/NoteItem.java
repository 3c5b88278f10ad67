package app.vault;

/**
 * Data item representing a text note.
 * <p>
 * A note is just a text that does not carry any specific semantics.
 */
public class NoteItem extends DataItem {

  /* ========================= Fields ====================================== */

  private String note;

  /* ================== Constructor(s) / Builder(s) ========================= */

  /**
   * Creates a note data item with the given text.
   *
   * @param text The note text to set.
   */
  public NoteItem(String text) {
    this.note = text;
  }

  /**
   * Builds the note item from the string representation.
   *
   * @param text The string representation to parse.
   *
   * @return The parsed note item.
   */
  public static NoteItem parse(String text) {
    // The whole text is the note, with no splitting on the separator, so parse and serialize
    // round-trip it unchanged.
    return new NoteItem(text);
  }

  /* ====================== Public methods ================================== */

  /* ====== Overrides ===== */

  @Override
  public String serialize() {
    return note;
  }

  @Override
  public String[] toParts() {
    return new String[]{note};
  }

  @Override
  public String typeName() {
    return "note";
  }

  /* ===== Getter === */

  /**
   * @return The text of this note.
   */
  public String getNote() {
    return note;
  }

}
