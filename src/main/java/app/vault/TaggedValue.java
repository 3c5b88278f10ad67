package app.vault;

public class TaggedValue {

  public int kind;
  public String label;

  public int order;

  public TaggedValue(int kind, String label, int order) {
    this.kind = kind;
    this.label = label;
    this.order = order;
  }

  /**
   * This form leaves label null and order at zero.
   */
  public TaggedValue(int kind) {
    this.kind = kind;
    this.label = null;
  }
}
