package app.vault;

import app.password.CryptoUtil;

/**
 * Wrapper around byte data with the possibility to derive data of a
 * variable size from it.
 */
public class ByteData {

  /* ============================= Fields ============================= */

  private byte[] data;

  /* ================= Constructor(s) / Builder(s) ===================== */

  /**
   * Wraps the given byte data in a new object.
   *
   * @param seed The seed to wrap.
   */
  public ByteData(byte[] seed) {
    this.data = seed;
  }

  /**
   * Creates the seed data from the given text.
   *
   * @param text The text to use.
   */
  public ByteData(CharSequence text) {
    // The text is hashed, so the wrapped bytes have the hash's length rather than the text's
    // length.
    this.data = CryptoUtil.hashText(text);
  }

  /* ===================== Public Methods ========================= */

  /**
   * @return The currently set data.
   */
  public byte[] getBytes() {
    // This returns the internal array, not a copy.
    return data;
  }

  /**
   * Derives data of the specified size from the wrapped bytes.
   *
   * @param size The size of the slice.
   *
   * @return The derived data of the specified length.
   */
  public byte[] getSlice(long size) {
    // The size is cast to int, so it must fit in an int.
    return CryptoUtil.deriveKey(data, (int) size);
  }

}
