package app.vault;

/**
 * Holder for a result of a backup step with additional error information and the intro text to
 * show afterwards.
 */
public class BackupResult {

  /**
   * This is a shared instance with code 0, holding no intro text and no message.
   */
  public static final BackupResult success = new BackupResult(0, null, null);

  private String message;

  private String introText;

  private int code;

  public BackupResult(int code, String message, String introText) {
    this.code = code;
    this.message = message;
    this.introText = introText;
  }

  public int getStatus() {
    return code;
  }

  public String getIntroText() {
    return introText;
  }

  @Override
  public String toString() {
    // Code 0 prints the intro text. Any other code prints the code and the message.
    if (code == 0) {
      return "ResultAndInfo(" + introText + ")";
    } else {
      return "ResultAndInfo(" + code + ", " + message + ")";
    }
  }

  public String getMessage() {
    return message;
  }

  /**
   * @return Whether the result code is 0 or -99.
   */
  public boolean isOk() {
    // Both 0 and -99 count as success.
    return code == 0 || code == -99;
  }
}
