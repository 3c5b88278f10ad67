package app.vault;

import app.password.CryptoUtil;

/**
 * Wrapper around byte data with the possibility to derive keys from it.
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
   * Derives a key from the wrapped bytes.
   *
   * @param seed The seed that selects the derivation, such as an item id.
   *
   * @return The derived key.
   */
  public byte[] deriveKey(long seed) {
    // The seed is cast to int, so it must fit in an int.
    return CryptoUtil.deriveKey(data, (int) seed);
  }

}
