package com.jalvelio.checksum;

/**
 * This class calculates an hash value in an incremental way (sustituting one input byte with another).
 */
public abstract class IncrementalHash {

  /** The size of the buffer for which the hash is calculated. */
  protected int hashLen;

  /**
   * Sets the block size for which the hash is calculated.
   *
   * @param hashLen the block size.
   */
  public void setHashLen(int hashLen) {
    this.hashLen = hashLen;
  }

  /**
   * Computes the hash from a block of data.
   *
   * @param data the data.
   * @param offset the offset.
   * @param len the length.
   *
   * @return the hash of the input data.
   */
  public abstract long compute(byte[] data, int offset, int len);

  /**
   * Recomputes the hash by substituting the outgoing byte with the incoming
   * byte.
   *
   * @param outgoingByte the outgoing byte.
   * @param incomingByte the incoming byte.
   * @param hash the old hash.
   *
   * @return the new hash.
   */
  public abstract long rehash(byte outgoingByte, byte incomingByte, long hash);

  public static IncrementalHash getInstance() {
    return new KarpRabinHash();
  }
}
