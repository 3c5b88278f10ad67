package app.vault;

import java.io.Serializable;

/**
 * Subclasses join their fields with the shared separator. The typeName strings are written into
 * the data format, so renaming one breaks existing data.
 */
public abstract class DataItem implements Serializable {

  static char separator = '|';

  /* =================== Public Methods ===================== */

  /**
   * Abstract method to get a string representation of this data item.
   *
   * @return A string representation that contains all relevant data of the item.
   */
  public abstract String serialize();

  /**
   * Abstract method to get the parts of the data item split into separate
   * strings.
   *
   * @return The decomposed data item.
   */
  public abstract String[] toParts();

  /**
   * Short name for the specific data type, as used
   * in the data format.
   *
   * @return The type name of this data item.
   */
  public abstract String typeName();
}
