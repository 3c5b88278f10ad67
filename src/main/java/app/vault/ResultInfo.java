package app.vault;

/**
 * Generic holder for a result with additional error information.
 *
 * @param <E> The type of value represented by the result.
 */
public class ResultInfo<E> {

  /**
   * This is a shared instance with code 0, holding no value and no message.
   */
  public static final ResultInfo<String> success = new ResultInfo<>(0);

  private String message;

  private E value;

  private int code;

  private ResultInfo(int code) {
    this.code = code;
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
