package app.vault;

public class TaggedValue {

  public int kind;
  public String toastText;

  public int toastLength;

  public TaggedValue(int kind, String toastText, int toastLength) {
    this.kind = kind;
    this.toastText = toastText;
    this.toastLength = toastLength;
  }

  /**
   * This form leaves toastText null and toastLength at zero.
   */
  public TaggedValue(int kind) {
    this.kind = kind;
    this.toastText = null;
  }
}
