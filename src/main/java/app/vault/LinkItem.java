package app.vault;

/**
 * Data item representing a link.
 */
public class LinkItem extends DataItem {

  /* ================== Fields ============================ */

  private String link;

  /* =================== Constructor(s) / Builder ========================== */

  /**
   * Builds the link data item with the given text.
   *
   * @param link The link text to set.
   */
  public LinkItem(String link) {
    this.link = link;
  }

  /**
   * Builds the link item from the string representation.
   *
   * @param text The string representation to parse.
   * @return The parsed link item.
   */
  public static LinkItem parse(String text) {
    // The whole text is the link, separators included, so parse and serialize round-trip it
    // unchanged.
    return new LinkItem(text);
  }

  /* ======================== Public Methods ============================== */

  /* ===== Overrides ===== */

  @Override
  public String serialize() {
    return link;
  }

  @Override
  public String[] toParts() {
    return new String[]{link};
  }

  @Override
  public String typeName() {
    return "link";
  }

  /* ===== Getter === */

  /**
   * @return The set link URL.
   */
  public String getLink() {
    return link;
  }
}
