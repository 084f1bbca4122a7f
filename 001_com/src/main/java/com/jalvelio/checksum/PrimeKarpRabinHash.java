package com.jalvelio.checksum;

/**
 * This class calculates an incremental checksum, using the Karp/Rabin
 * algorithm with a prime number base.
 */
public class PrimeKarpRabinHash extends IncrementalHash {

  /** Use prime number base, as specified in class comment. */
  static final long PRIME = 101;

  /** The multipliers. */
  private long[] multipliers;

  /**
   * Sets the hash length and calculates the multipliers.
   *
   * @param hashLen the block size for which the hash is calculated.
   */
  @Override
  public void setHashLen(final int hashLen) {
    super.setHashLen(hashLen);
    // Calculate powers
    multipliers = new long[hashLen];
    multipliers[0] = 1;

    for (int i = 1; i < hashLen; i++) {
      multipliers[i] = PRIME * multipliers[i - 1];
    }
  }

  /**
   * Recalculates the hash to reflect a byte substitution.
   *
   * @param outgoingByte the outgoing byte.
   * @param incomingByte the incoming byte.
   * @param hash the old hash.
   *
   * @return the new hash.
   */
  @Override
  public final long rehash(final byte outgoingByte, final byte incomingByte,
                           final long hash) {
    return ((hash - (outgoingByte * multipliers[hashLen - 1])) * PRIME) +
        incomingByte;
  }

  /**
   * Computes the hash for a specified block of data.
   *
   * @param data the data.
   * @param offset the offset.
   * @param len the length.
   *
   * @return long
   */
  @Override
  public final long compute(final byte[] data, final int offset, final int len) {
    long sum = 0;

    for (int i = offset, j = 1; i < offset + len; i++, j++) {
      sum += data[i] * multipliers[hashLen - j];
    }

    return sum;
  }
}
