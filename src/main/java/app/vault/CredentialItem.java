package app.vault;

/**
 * Elementary item taking up a user, a password and a URL.
 */
public class CredentialItem extends DataItem {

  private String password;

  private String user;

  private String url;

  /**
   * Creates a UP data item with the given user, password and URL.
   * 
   * @param user     The user name.
   * @param password The password.
   * @param url      The URL to set.
   */
  public CredentialItem(String user, String password, String url) {
    this.user = user;
    this.password = password;
    this.url = url;
  }

  /**
   * Builds the UP data item from the string representation.
   * 
   * @param text The string representation to parse.
   *
   * @return The parsed UP item.
   */
  public static CredentialItem parse(String text) {
    String user;
    String password;
    String url;
    // The stored order is user|password|url, which is not the order the fields are declared
    // in. Only the first two separators split, so the URL may contain the separator. Missing
    // parts become "".
    int pos = text.indexOf(separator);
    if (pos != -1) {
      user = text.substring(0, pos);
      text = text.substring(pos + 1);
      pos = text.indexOf(separator);
      if (pos != -1) {
        password = text.substring(0, pos);
        url = text.substring(pos + 1);
      } else {
        password = text;
        url = "";
      }
    } else {
      user = text;
      password = url = "";
    }
    return new CredentialItem(user, password, url);
  }

  /* ========================= Public Methods ============================= */

  /* ===== Overrides ===== */

  @Override
  public String serialize() {
    // This must match the order in parse; a null field is written as the text "null".
    return user + separator + password + separator + url;
  }

  @Override
  public String[] toParts() {
    return new String[]{user, password, url};
  }

  @Override
  public String typeName() {
    return "up";
  }

  /* ===== Getter ===== */

  /**
   * @return The stored password.
   */
  public String getPassword() {
    return password;
  }

  /**
   * @return The URL.
   */
  public String getUrl() {
    return url;
  }

  /**
   * @return The user name.
   */
  public String getUser() {
    return user;
  }

}
