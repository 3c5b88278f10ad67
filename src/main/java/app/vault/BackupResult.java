package app.vault;

/**
 * Holder for a result of a backup step with additional error information; the value is the
 * intro text to show afterwards.
 */
public class BackupResult {

  /**
   * This is a shared instance with code 0, holding no value and no message.
   */
  public static final BackupResult success = new BackupResult(0, null, null);

  private String message;

  private String value;

  private int code;

  public BackupResult(int code, String message, String value) {
    this.code = code;
    this.message = message;
    this.value = value;
  }

  public int getStatus() {
    return code;
  }

  public String getIntroText() {
    return value;
  }

  @Override
  public String toString() {
    // Code 0 prints the value. Any other code prints the code and the message.
    if (code == 0) {
      return "ResultAndInfo(" + value + ")";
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
