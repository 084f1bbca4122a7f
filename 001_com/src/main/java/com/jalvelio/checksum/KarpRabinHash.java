package com.jalvelio.checksum;

/**
 * <p>
 * A Karp/Rabin style implementation of the rehash and the compute methods,
 * using a polynomial base of 2.
 * </p> <p> This class does no checking whether the input values are within
 * range. </p>
 */
public class KarpRabinHash extends IncrementalHash {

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
    return (((hash - ((long) outgoingByte << (hashLen - 1))) << 1)
            + incomingByte);
  }

  /**
   * Computes the hash from a block of data.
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

    for (int i = offset; i < offset + len; i++) {
      sum = (sum << 1) + data[i];
    }

    return sum;
  }
}
