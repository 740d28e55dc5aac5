/*
 * Generates pseudorandom bytes by repeatedly hashing an 85-byte state with SHA-1 and periodically
 * mixing timing-derived jitter bytes into it. The state also holds the bookkeeping. Byte 0 is the
 * read index into the current 20-byte output block at offsets 5..24, and offsets 25..44 form the
 * seed pool. Offsets 45..64 hold a block counter, the reseed interval, a delay in seconds and the
 * next reseed time. Seeds enter through mixSeed and output leaves through generateBytes, which
 * calls mixEntropy before the first block and nextRandomByte during periodic reseeds.
 */
package com.ibm.crypto.provider;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandomSpi;
import java.util.Random;

public final class SHA1PRNG extends SecureRandomSpi
  implements Serializable
{
  static final long serialVersionUID = -3888978670357092251L;
  private transient MessageDigest sha1;
  private java.security.SecureRandom seedGenerator;
  /**
   * Modulus 2^64 + 13; squares of sbuf are reduced by it to produce 64-bit chunks.
   */
  private BigInteger P64;
  /**
   * Weighted histogram of the 16 nibble values seen in the current sampling round, used for the
   * entropy estimate.
   */
  private int[] syms = new int[16];
  /**
   * Sample buffer; each byte receives two 4-bit samples before the write index moves down.
   */
  private byte[] sbuf = new byte[256];
  private byte[] rngTestBuf = null;
  private long accu = 0L;
  /**
   * Marks the first sampling round, whose 64 bits are thrown away.
   */
  private boolean firstTrng = true;
  private long rngTest = 0L;
  private int bits = 0;
  /**
   * Sample count at which the next entropy check happens; it is adapted after each check.
   */
  private int nsam = 64;
  private static final short[] logtab;
  byte[] state;
  boolean resetState;
  private static transient Random random;
  private static final String[] strings;

  public SHA1PRNG()
  {
    // Byte 0 stays 0 unless a seed is mixed in, so the first output call gathers entropy first.
    this.state = new byte[85];
    this.resetState = false; initialize(null); } 
  public SHA1PRNG(byte[] seed) { this.state = new byte[85];
    this.resetState = false;
    initialize(seed); } 
  private void initialize(byte[] seed) {
    // random is static, so each construction replaces the source that all instances share.
    random = new java.security.SecureRandom();

    byte[] modulusBytes = new byte[9];
    try
    {
      this.sha1 = MessageDigest.getInstance(strings[0], strings[3]);
    } catch (NoSuchAlgorithmException e) {
      throw new InternalError(strings[2]);
    } catch (NoSuchProviderException e) {
      throw new InternalError(strings[1]);
    }
    // Byte 01 followed by seven zeros and 0D gives 2^64 + 13.
    modulusBytes[0] = 1;
    modulusBytes[8] = 13;
    this.P64 = new BigInteger(1, modulusBytes);

    // Reseed interval 128 at offset 49 and a 30-second delay at offset 53, both read by
    // generateBytes.
    writeInt(128, this.state, 49);
    writeInt(30, this.state, 53);

    if (seed != null)
      engineSetSeed(seed);
  }

  public boolean isFipsApproved() {
    return true;
  }

  public synchronized void engineSetSeed(byte[] seed)
  {
    mixSeed(seed);
  }

  protected synchronized void mixSeed(byte[] seed)
  {
    if (seed != null) {
      int j = 0;
      int i = seed.length;
      byte[] digestBuffer = null;
      // long seeds are first compressed to a 20-byte digest kept at offset 65 of the state
      if (i > 40)
      {
        MessageDigest seedDigest;
        try
        {
          seedDigest = MessageDigest.getInstance(strings[0], strings[3]);
        } catch (NoSuchAlgorithmException e) {
          throw new InternalError(strings[2]);
        } catch (NoSuchProviderException e) {
          throw new InternalError(strings[1]);
        }
        digestBuffer = new byte[20];
        seedDigest.update(seed);
        byte[] seedHash = seedDigest.digest();

        System.arraycopy(seedHash, 0, this.state, 65, 20); i = 20; seed = this.state; j = 65;
      }

      // Example: a 30-byte seed XORs bytes 29..20 into pool offsets 34..25, then bytes 19..0 into
      // 44..25, so pool byte 25 + n absorbs seed bytes n and n + 20.
      for (i--; i >= 0; i--) {
        this.state[25 + i % 20] = ((byte)(this.state[25 + i % 20] ^ seed[(j + i)]));
      }
      // Index 25 lies past the output area, so the next read hashes a fresh block.
      if (this.state[0] == 0) {
        this.state[0] = 25;
      }
  } }

  public synchronized void engineNextBytes(byte[] bytes)
  {
    fillBytes(bytes);
  }

  protected synchronized void fillBytes(byte[] bytes)
  {
    generateBytes(bytes, 0, bytes.length);
  }

  public byte[] engineGenerateSeed(int numBytes)
  {
    return generateSeed(numBytes);
  }

  protected byte[] generateSeed(int numBytes)
  {
    byte[] seed = new byte[numBytes];
    generateBytes(seed, 0, seed.length);
    return seed;
  }

  // Collects 64 bits into accu from sampled values and hands them out one byte at a time.
  private int nextRandomByte() {
    int j = 0;

    // A round runs only after all buffered bits are spent; each round clears the histogram and
    // refills sbuf from its last byte.
    while (this.bits == 0) {
      long l = 0L; int i = 0; int k = 0;
      this.accu = 0L;
      do {
        this.syms[i] = 0;
      }while (++i < 16);
      i = this.sbuf.length - 1;
      int step = 0;
      int weight = 0;
      int samples = 0;

      while (true) {
        do {
          l = System.currentTimeMillis();
          // Zero draws are skipped; step alternates so the sbuf index drops every second sample.
          j = random.nextInt(Integer.MAX_VALUE);
        }while (j == 0);

        this.sbuf[i] = ((byte)(this.sbuf[i] << 4 | j % 16));
        i -= step;
        step ^= 1;
        // A draw that differs by exactly 1 from the tracked value leaves k unchanged; the first
        // sample after a reset carries weight 0.
        if ((k - j) * (k - j) != 1) {
          k = j;
        }
        this.syms[(k % 16)] += weight;
        weight |= 1;

        // After a full pass, sbuf read as a 256-byte unsigned integer is squared modulo P64 and
        // the remainder is XORed into accu.
        if (i < 0) {
          BigInteger square = new BigInteger(1, this.sbuf);
          this.accu ^= square.multiply(square).remainder(this.P64).longValue();
          i += this.sbuf.length; weight = 0;
        }

        if (++samples >= this.nsam) {
          // logScale returns 1000 * log2, so entropy is the histogram's Shannon entropy times the
          // sample count in thousandths of a bit. Example: counts of 4 for each of 16 symbols give
          // 16 * 4 * (6000 - 2000) = 256000.
          int sym = 0; int entropy = 0; int logSamples = logScale(samples);
          do {
            int count = this.syms[sym];
            entropy += count * (logSamples - logScale(count));
          }while (++sym < 16);

          // 96000 is 96 bits in those units. nsam becomes the sample count needed for 96 bits at
          // the observed rate, and the round ends once that is no more than the samples taken.
          // Example: 96000 * 64 / 256000 = 24, which is at most 64.
          if ((this.nsam = (96000 * samples / entropy)) <= samples) {
            BigInteger square = new BigInteger(1, this.sbuf);
            this.accu ^= square.multiply(square).remainder(this.P64).longValue() ^ l;
            this.bits = 64;
            if (this.firstTrng) {
              this.accu = 0L; this.bits = 0; this.firstTrng = false;
            }

            break;
          }
          // Otherwise the threshold grows: to 3 past the estimate when entropy exceeds samples,
          // else to 32 more than the samples taken.
          this.nsam = entropy > samples ? 
            this.nsam + 3 : 
            samples + 32;
          weight = 0;
        }
      }

    }

    // Bytes leave accu from the low end, eight per round.
    j = (int)(this.accu & 255L);
    this.accu >>>= 8;
    this.bits -= 8;
    return j;
  }

  /**
   * Called by generateBytes while byte 0 is 0. It XORs length jitter bytes into the 20-byte pool,
   * wrapping around, then schedules the next time-based reseed at now plus the delay held at
   * offset 53.
   */
  private void mixEntropy(byte[] bytes, int offset, int length)
  {
    byte[] localState = this.state;

    for (int i = length - 1; i >= 0; i--) {
      localState[(25 + i % 20)] = ((byte)(localState[(25 + i % 20)] ^ nextRandomByte()));
    }

    long l = readInt(localState, 53) * 1000L + System.currentTimeMillis();
    writeInt((int)(l >>> 32), localState, 57);
    writeInt((int)l, localState, 61);
    if (localState[0] == 0) {
      localState[0] = 25;
    }
    this.state = localState;
  }

  /**
   * Output resumes at the index saved in byte 0, so consecutive calls continue through the same
   * block.
   */
  private synchronized void generateBytes(byte[] bytes, int offset, int length)
  {
    byte[] localState = this.state;
    byte[] block = new byte[45];

    byte[] spare = null;
    if (this.resetState) {
      this.state = new byte[] {
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 30, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0 };

      this.resetState = false;

    }

    int i = localState[0];

    // An unseeded state first receives 20 jitter bytes; mixEntropy then sets byte 0 to 25.
    while (i == 0) {
      mixEntropy(null, 0, 20);
      localState = this.state;
      i = localState[0];
    }

    while (--length >= 0) {
      // Index 25 means the block is used up; on the first pass the block is hashed twice because
      // the first one is discarded when rngTestBuf is allocated.
      while ((i == 25) || (this.rngTestBuf == null)) {
        int j;
        // offset 49 holds the reseed interval, 45 a running counter, 57/61 the next reseed time
        if ((j = readInt(localState, 49)) > 0) {
          long l = ((long) readInt(localState, 57) << 32) + (readInt(localState, 61) & 0xFFFFFFFFL);
          // The counter at 45 grows by 20 per block; on int overflow the window restarts at 0..20.
          int start = readInt(localState, 45); int end = start + 20;
          if (end < start) {
            start = 0; end = 0 + 20;
          }
          writeInt(end, localState, 45);

          // k is the first multiple of j above start, so about one reseed point falls per j
          // counter units. Example: with j = 128 and start = 120, k = 128 < 140 gives one check;
          // with start 0, k = 128 gives none.
          int k = start + (j - start % j);

          while (k < end) {
            if ((k > 1503238548) || (k < -1503238548)) {
              this.resetState = true;
            }
            synchronized (this.sbuf) {
              // A jitter byte is mixed into pool byte 25 + (k / j) % 20 only if bits remain
              // buffered or the scheduled time has passed.
              if ((this.bits > 0) || (System.currentTimeMillis() >= l)) {
                localState[(25 + k / j % 20)] = ((byte)(localState[(25 + k / j % 20)] ^ nextRandomByte()));
                l = readInt(localState, 53) * 1000L + System.currentTimeMillis();
                writeInt((int)(l >>> 32), localState, 57);
                writeInt((int)l, localState, 61);
              }
              k += j;
            }
          }
        }
  
        // The hashed block covers the previous output, the pool and the counter; its digest
        // replaces the output at 5..24.
        System.arraycopy(localState, 5, block, 0, 45);

        this.sha1.update(block, 0, block.length);
        System.arraycopy(this.sha1.digest(), 0, localState, 5, 20);

        if (this.rngTestBuf != null) {
          i = 5;
        } else {
          this.rngTestBuf = new byte[20];
          i = 25;
        }
      }

      bytes[offset++] = localState[i++];
    }

    // The saved index lets the next call continue within this block.
    localState[0] = ((byte)i);
  }

  /**
   * sha1 is transient and rebuilt here, and the shared random source is replaced.
   */
  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
  {
    in.defaultReadObject();
    random = new java.security.SecureRandom();
    try
    {
      this.sha1 = MessageDigest.getInstance(strings[0], strings[3]);
    } catch (NoSuchAlgorithmException e) {
      throw new InternalError(strings[2]);
    } catch (NoSuchProviderException e) {
      throw new InternalError(strings[1]);
    }
  }

  /**
   * Fixed-point 1000 * log2(value). It shifts value into 64..127 while adjusting the exponent,
   * then adds the table entry for the six bits below the top bit. Example: 100 keeps exponent 6,
   * 100 & 63 = 36, and logtab[36] = 644 gives 6644. Both 0 and 1 return 0.
   */
  private static final int logScale(int value)
  {
    if (value == 0) {
      return 0;
    }
    int i = 6;
    while (value < 64) {
      value <<= 1; i--;
    }
    while (value >= 128) {
      value >>= 1; i++;
    }
    return i * 1000 + logtab[(value & 0x3F)];
  }

  /**
   * Big-endian int from four bytes; writeInt is its inverse.
   */
  static final int readInt(byte[] bytes, int offset)
  {
    return bytes[offset] << 24 | (bytes[(offset + 1)] & 0xFF) << 16 | (bytes[(offset + 2)] & 0xFF) << 8 | bytes[(offset + 3)] & 0xFF;
  }

  static final void writeInt(int value, byte[] bytes, int offset)
  {
    bytes[offset] = ((byte)(value >>> 24));
    bytes[(offset + 1)] = ((byte)(value >>> 16));
    bytes[(offset + 2)] = ((byte)(value >>> 8));
    bytes[(offset + 3)] = ((byte)value);
  }

  /**
   * Fills strings by XORing each literal with a key that cycles over five positions, then fills
   * logtab. strings[0] and strings[3] are passed to getInstance as algorithm and provider, and
   * strings[1] and strings[2] are error texts.
   */
  static
  {
    String[] data = new String[4];
    String[] target = data;
    int index = 0;
    String encoded = "";

    int step = -1;
    while (true)
    {
      char[] chars = encoded.toCharArray();
      int length = chars.length;
      char[] decoded = chars;
      for (int pos = 0; length > pos; pos++) {
        int ch = decoded[pos];
        switch (pos % 5) {
        case 0:
          ch ^= 118;
          break;
        case 1:
          ch ^= 53;
          break;
        case 2:
          ch ^= 9;
          break;
        case 3:
          ch ^= 67;
          break;
        default:
          ch ^= 8;
        }

        decoded[pos] = ((char)ch);
      }

      switch (step)
      {
      case 0:
        target[index] = new String(decoded).intern();
        target = data;
        index = 2;
        encoded = "";
        step = 1;

        continue;
      case 1:
        target[index] = new String(decoded).intern();
        target = data;
        index = 3;
        encoded = "";
        step = 2;

        continue;
      case 2:
        target[index] = new String(decoded).intern();
        strings = data;
        // logtab[k] is 1000 * log2((64 + k) / 64), rounded: logScale's fraction part
        logtab = new short[] {
          0, 22, 44, 66, 87, 109, 129, 150, 170, 190, 209, 229, 248, 267, 285, 304,
          322, 340, 358, 375, 392, 409, 426, 443, 459, 476, 492, 508, 524, 539, 555, 570,
          585, 600, 615, 629, 644, 658, 672, 687, 700, 714, 728, 741, 755, 768, 781, 794,
          807, 820, 833, 845, 858, 870, 883, 895, 907, 919, 931, 943, 954, 966, 977, 989 };

        break;
      default:
        target[index] = new String(decoded).intern();
        target = data;
        index = 1;
        encoded = "";
        step = 0;

        continue;
      }
      break;
    }
  }
}
