package app.vault;

/**
 * Elementary item taking up a username/password pair.
 */
public class CredentialItem extends DataItem {

  private String username;

  private String label;

  private String password;

  /**
   * Creates a UP data item with the given username and password.
   * 
   * @param label    The item label.
   * @param username The username.
   * @param password The password to set.
   */
  public CredentialItem(String label, String username, String password) {
    this.label = label;
    this.username = username;
    this.password = password;
  }

  /**
   * Builds the UP data item from the string representation.
   * 
   * @param text The string representation to parse.
   *
   * @return The parsed UP item.
   */
  public static CredentialItem parse(String text) {
    String lab;
    String un;
    String pw;
    // The stored order is label|username|password, which is not the order the fields are declared
    // in. Only the first two separators split, so the password may contain the separator. Missing
    // parts become "".
    int pos = text.indexOf(separator);
    if (pos != -1) {
      lab = text.substring(0, pos);
      text = text.substring(pos + 1);
      pos = text.indexOf(separator);
      if (pos != -1) {
        un = text.substring(0, pos);
        pw = text.substring(pos + 1);
      } else {
        un = text;
        pw = "";
      }
    } else {
      lab = text;
      un = pw = "";
    }
    return new CredentialItem(lab, un, pw);
  }

  /* ========================= Public Methods ============================= */

  /* ===== Overrides ===== */

  @Override
  public String serialize() {
    // This must match the order in parse; a null field is written as the text "null".
    return label + separator + username + separator + password;
  }

  @Override
  public String[] toParts() {
    return new String[]{label, username, password};
  }

  @Override
  public String typeName() {
    return "up";
  }

  /* ===== Getter ===== */

  /**
   * @return The stored username.
   */
  public String getUsername() {
    return username;
  }

  /**
   * @return The password.
   */
  public String getPassword() {
    return password;
  }

  /**
   * @return The label.
   */
  public String getLabel() {
    return label;
  }

}
