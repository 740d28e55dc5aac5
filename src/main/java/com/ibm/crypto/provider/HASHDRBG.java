/*
 * Implements a hash-based deterministic random bit generator behind the SecureRandomSpi interface.
 * init checks the digest and strength and stores the entropy buffer. instantiate derives the
 * working value V and constant C from entropy, nonce and personalization input, and sets
 * reseed_counter to 1. Each generate call hashes successive copies of V for output, then updates V
 * and increments the counter. reseed mixes fresh entropy into V and rebuilds C. The SPI methods
 * start this chain lazily: a first engineNextBytes or engineSetSeed triggers init and instantiate,
 * and later seeds go through reseed.
 */
package com.ibm.crypto.provider;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.SecureRandomSpi;

/**
 * Hash_DRBG random bit generator in the style of NIST SP 800-90A, usable as a
 * SecureRandom implementation.
 */
public class HASHDRBG extends SecureRandomSpi
                      implements IHashDrbg {

    private static final long serialVersionUID = 2596920209735836086L;

    public final static int MIN_STRENGTH = 112;
    public final static int MAX_STRENGTH = 256;

    public final static int  SHA1_MAX_STRENGTH = 128;
    public final static int  SHA224_MAX_STRENGTH = 192;
    public final static int  MIN_SEED_LENGTH = 440;
    public final static int  MAX_SEED_LENGTH = 888;
    public final static String  DEFAULT_DIGEST_ALG;
    public final static int 	DEFAULT_STRENGTH = MAX_STRENGTH;

    private final static int  MIN_SEED_BYTES = MIN_SEED_LENGTH/8;
    private final static int  MAX_SEED_BYTES = MAX_SEED_LENGTH/8;
    /**
     * Reseed threshold for generate: once reseed_counter reaches 2^48, the next call reseeds
     * before producing output.
     */
    private final static long MAX_UNTIL_RESEED = 1L << 48;

    /**
     * Working state built by deriveFunction, each seedlen bits rounded up to bytes (55 or 111). V
     * changes on every generate; C changes only on instantiate and reseed.
     */
    protected byte[]          V;
    protected byte[]          C;

    // backing source for seeds when none are supplied
    protected java.security.SecureRandom sr;

    protected int security_strength = 0;
    /**
     * Bytes of entropy taken per instantiate or reseed, equal to the requested strength divided by
     * 8; it stays 0 until init runs.
     */
    protected int ss_bytes = 0;
    /**
     * Width given to every ByteAdder.add call on V, kept equal to seedlen/8.
     */
    protected int seed_byte_count;
    protected ByteBuffer entropy;
    protected boolean resistant;
    protected boolean initDone;

    protected MessageDigest hash;
    protected String hashAlgName;
    private int seedlen; // in bits
    private int outlenbits;

    /**
     * Zero means not yet instantiated, which engineSetSeed uses to pick instantiate over reseed.
     */
    protected long reseed_counter = 0L;

    public HASHDRBG(){}

    /**
     * Fails fast on strengths outside 112..256 and on a digest that cannot be created; init later
     * re-checks these against the digest length.
     */
    protected HASHDRBG(String hashAlgorithmName, int security_strength) {
		this.security_strength = security_strength;
		if (security_strength<MIN_STRENGTH) {
		    throw new IllegalArgumentException(strings[1]); 
		} else if (security_strength>MAX_STRENGTH) {
		    throw new IllegalArgumentException(strings[3]); 
		}

		this.hashAlgName=hashAlgorithmName;

		try {
		    hash = MessageDigest.getInstance(hashAlgorithmName, strings[2]);
		} 
		catch (Exception e) {
		    throw new IllegalArgumentException(e);
		}

    }

	@Override
    protected byte[] engineGenerateSeed(int numBytes) {
    	// Seeds are drawn from the generator's own output, so requesting one also advances V and
    	// the counter.
    	byte[] seed = new byte[numBytes];
    	engineNextBytes(seed);
    	return seed;
    }

	@Override
    protected void engineNextBytes(byte[] buffer) {
    	// Before the first init, missing settings are filled with defaults so the engineSetSeed
    	// call below can run init and instantiate with a fresh seed.
    	boolean lazyInit = ! initDone;
    	if(lazyInit) {
    		if (hashAlgName==null)
    			hashAlgName=DEFAULT_DIGEST_ALG;
    		if (security_strength <= 0)
    			security_strength = DEFAULT_STRENGTH;    		
    		engineSetSeed(null);
    	}

    	byte[] bytes = generate(buffer.length, false, null);
    	// generate truncates to the exact request, so a size mismatch here signals an internal
    	// error and is reported instead of returning a partly filled buffer.
    	if (bytes.length==buffer.length)
    		System.arraycopy(bytes,0,buffer,0,bytes.length);
    	else
    		throw new IllegalStateException(strings[14]);
    }

	@Override
    protected void engineSetSeed(byte[] seed) {

    	// If we have no seed, make one.
    	if (seed==null) {
    		// Before init, ss_bytes is still 0, so newSeed falls back to MAX_STRENGTH (256) bytes.
    		seed = newSeed(ss_bytes);
    	}

    	if(!initDone) {
	    	if (hashAlgName==null) {
	        	init(DEFAULT_DIGEST_ALG, DEFAULT_STRENGTH,
	    				ByteBuffer.wrap(seed), false);
	    	} else {
	        	init(hashAlgName,security_strength, 
	    				ByteBuffer.wrap(seed), false);
	    	}

            // Checked after init because ss_bytes is only known once init has derived it from the
            // strength.
            if (seed.length < ss_bytes)
                throw new IllegalArgumentException(strings[6] + ss_bytes + strings[5]);

    	} else {
    		// After init only the first ss_bytes of the seed become entropy for the reseed below,
    		// and a shorter seed fails here.
    		entropy = ByteBuffer.wrap(seed,0,ss_bytes);
    	}
        // if we're not instantiated yet, instantiate

        if(reseed_counter<1) {
        	byte[] nonce = new byte[0];
        	// seed bytes beyond the entropy part serve as the nonce
        	if(seed.length>ss_bytes) {
        		nonce = new byte[seed.length-ss_bytes];
        		System.arraycopy(seed, ss_bytes, nonce, 0, seed.length-ss_bytes);
        	}
        	instantiate(nonce, null);
        } else {
        	reseed(null);
        }
    }

  /**
   * init sets up everything but V and C; instantiate then builds the
   * internal state.
   */
  @Override
  public int init(String hashAlgName, int requested_security_strength,
                      ByteBuffer entropy, boolean resistant) throws IllegalArgumentException {

	  // The name must start with a fixed prefix, and once a name is set a different one (ignoring
	  // case) is refused.
	  if (hashAlgName==null || ! hashAlgName.startsWith(strings[10]))
		  throw new IllegalArgumentException(strings[7]);

	  if (this.hashAlgName!=null && ! this.hashAlgName.equalsIgnoreCase(hashAlgName))
		  throw new IllegalStateException(strings[11]);

	  try {
		  hash=MessageDigest.getInstance(hashAlgName, strings[2]);
	  	} 
		catch (Exception e) {
			throw new IllegalArgumentException(e);
		}

	  // A digest of empty input is taken only to learn the output length; digests under 20 bytes
	  // are rejected.
	  byte[] probe = hash.digest();
	  seed_byte_count = MIN_SEED_BYTES;  seedlen = MIN_SEED_LENGTH; // 55 bytes, 440 bits
	  if (probe==null || probe.length< 20)
		  throw new IllegalArgumentException(strings[8]);

	  outlenbits = probe.length << 3;	// output length in bits
	  ss_bytes = requested_security_strength >> 3; // bytes of entropy per seeding

	  // Strengths must be whole bytes: 130 gives ss_bytes 16, 16*8 = 128, not 130, so it is
	  // refused.
	  if(ss_bytes << 3 != requested_security_strength)  // has to be a byte boundary
		  throw new IllegalArgumentException(strings[9]);

	  // Requests of 112 or less become 112. Otherwise the strength is rounded up to 128, 192 or
	  // 256, capped by digest length: a 20-byte digest allows only 128, a 28-byte one up to 192.
	  // Example: 28-byte digest with 160 requested gives 192; with 200 requested it throws.
	  if(requested_security_strength <= MIN_STRENGTH) {
		  security_strength = MIN_STRENGTH;
	  } else if (probe.length==20) {
		  if (requested_security_strength>SHA1_MAX_STRENGTH)
			  throw new IllegalArgumentException(strings[8]);
		  security_strength=SHA1_MAX_STRENGTH;
	  } else if (probe.length==28) {
		  if (requested_security_strength>SHA224_MAX_STRENGTH)
			  throw new IllegalArgumentException(strings[8]);
		  if (requested_security_strength>MIN_STRENGTH && requested_security_strength<=SHA1_MAX_STRENGTH)
			  security_strength=SHA1_MAX_STRENGTH;
		  else if (requested_security_strength>SHA1_MAX_STRENGTH && requested_security_strength<=SHA224_MAX_STRENGTH)
			  security_strength=SHA224_MAX_STRENGTH;
	  } else {
          // Digests over 32 bytes switch V and C to 888 bits (111 bytes); shorter ones keep 440
          // bits (55 bytes).
          if (probe.length > 32){ // longer than a SHA-256 digest
        	seed_byte_count = MAX_SEED_BYTES; seedlen = MAX_SEED_LENGTH; // 111 bytes, 888 bits
		  }
		  if (requested_security_strength>MAX_STRENGTH)
			  throw new IllegalArgumentException(strings[8]);
		  if (requested_security_strength>MIN_STRENGTH && requested_security_strength<=SHA1_MAX_STRENGTH)
			  security_strength=SHA1_MAX_STRENGTH;
		  else if (requested_security_strength>SHA1_MAX_STRENGTH && requested_security_strength<=SHA224_MAX_STRENGTH)
			  security_strength=SHA224_MAX_STRENGTH;
		  else if (requested_security_strength>SHA224_MAX_STRENGTH && requested_security_strength<=MAX_STRENGTH)
			  security_strength=MAX_STRENGTH;
	  }

	  this.entropy=entropy;
	  this.resistant=resistant;

	  // Marks that hash, lengths and entropy are set; V and C still need instantiate.
	  initDone = true;
	  return security_strength;
  } 

  /**
   * Instantiation: seed material is entropy || nonce || personalization string.
   */
  @Override
  public void instantiate( byte[] nonce, byte[] personalizationString){
	final int pslen = personalizationString==null?0:personalizationString.length;
	final int nlen = nonce==null?0:nonce.length;
	byte[] entropyTexts=null;
	// With no stored entropy a fresh 256-byte seed is fetched. Otherwise exactly ss_bytes are
	// read, advancing the buffer so a later reseed reads the following bytes.
	if(entropy==null || entropy.remaining()==0)
        entropyTexts = newSeed(0);
	else {
		entropyTexts = new byte[ss_bytes];
        try {
			entropy.get(entropyTexts);
		} catch (Exception e) {
			throw new IllegalStateException(strings[0], e);
		}
	}

	byte[] seed_material=new byte[entropyTexts.length+nlen+pslen];
	System.arraycopy(entropyTexts, 0, seed_material, 0, entropyTexts.length);
	if(nlen>0)
		System.arraycopy(nonce, 0, seed_material, entropyTexts.length, nonce.length);
	if(pslen!=0)
		System.arraycopy(personalizationString, 0, seed_material, entropyTexts.length+nlen, pslen);
	  V=deriveFunction(hash, outlenbits, seed_material, seedlen);

	  // C is derived from 0x00 || V, so it depends on the freshly derived V.
	  byte[] seed_material_C =new byte[V.length+1];
	  seed_material_C[0] = 0;
	  System.arraycopy(V, 0, seed_material_C, 1, V.length);
	  C = deriveFunction(hash, outlenbits, seed_material_C, seedlen);
	  reseed_counter = 1L;
	}

  /**
   * Generate: returns the requested number of bytes and updates the state.
   */
	@Override
	public byte[] generate(int requestedNumberOfBytes,
      boolean predictionResistanceFlag,
      byte[] additionalInput) {

		int requestedBits = requestedNumberOfBytes<<3;

	  // Prediction resistance can only be requested when init enabled it.
	  if(predictionResistanceFlag && ! resistant)
		  throw new IllegalArgumentException(strings[13]);

	  if( reseed_counter >= MAX_UNTIL_RESEED || predictionResistanceFlag ) {
		  reseed( additionalInput );
		  // Additional input already went into the reseed, so clearing it keeps it from being
		  // mixed in again.
		  additionalInput = null;
	  }

	  byte[] additional_input_digest=null;

	  // Mixes additional input into V as Hash(0x02 || V || input), combined through ByteAdder.add
	  // at seed_byte_count width.
	  if ( additionalInput != null ) {
		  hash.update((byte) 0x02);
		  hash.update(V);
		  additional_input_digest = hash.digest(additionalInput);
		  V=ByteAdder.add(seed_byte_count,V,additional_input_digest);
	  }

	  // Example: 100 bytes with a 32-byte digest is 800 bits; 800/256 = 3 with a remainder, so 4
	  // blocks (128 bytes) are hashed and cut to 100.
	  int m = blockCount( requestedBits, outlenbits );

	  // Output hashes a copy stepped by one per block, so V itself is only changed by the state
	  // update after the loop.
	  byte[] tempV=V.clone();
	  ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

	  // returned_bits = Hash(W) || Hash(W+1) || ...
	  for(int i=1; i<=m; i++) {
		  try {
			outputStream.write(hash.digest(tempV));
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	    tempV=ByteAdder.add(seed_byte_count, tempV, intToBytes(1));
	  }

	  byte[] returned_bytes = outputStream.toByteArray();


	    if (returned_bytes.length > requestedNumberOfBytes) {
		    byte[] tempRBB=returned_bytes;
	    	returned_bytes=new byte[requestedNumberOfBytes];
	    	System.arraycopy( tempRBB,0,returned_bytes,0,requestedNumberOfBytes);
	    }

	  additional_input_digest = null;

      // State update combines V, Hash(0x03 || V), C and the pre-increment counter through
      // ByteAdder.add, so consecutive calls start from different V.
      hash.update((byte)0x3);
      byte[] H_digest=hash.digest(V);
      V=ByteAdder.add(seed_byte_count, V, H_digest, C, intToBytes((int)reseed_counter));
      reseed_counter++;
      return returned_bytes;
  }


  // NIST SP 800-90A Reseed
  @Override
  public void reseed(byte[] additionalInput) {

	  int algLen=0;
	  if (additionalInput!=null)
	  	  algLen=additionalInput.length;

	  // Reads the next ss_bytes from the entropy buffer; if it is missing or has fewer left,
	  // IllegalStateException is thrown.
	  byte[] entropyTexts=new byte[ss_bytes];
	  try {
		  entropy.get(entropyTexts);
	  } catch (Exception e) {
		  throw new IllegalStateException(strings[0], e);
	  }

	  int pos=0;
	  // Seed material is 0x01 || V || entropy || additional input, so the new V depends on the old
	  // one.
	  final byte[] seed_material=new byte[1+V.length+entropyTexts.length+algLen];
	  seed_material[pos++]=0x01;
	  System.arraycopy(V, 0, seed_material, pos, V.length);
	  pos += V.length;
	  System.arraycopy(entropyTexts, 0, seed_material, pos, entropyTexts.length);
	  pos += entropyTexts.length;
	  if(algLen!=0){
		  System.arraycopy(additionalInput, 0, seed_material, pos, algLen);
	  }
	  V=deriveFunction(hash, outlenbits, seed_material, seedlen);

	  byte[] seed_material_C =new byte[V.length+1];
	  seed_material_C[0] = 0;
	  System.arraycopy(V, 0, seed_material_C, 1, V.length);
	  C = deriveFunction(hash, outlenbits, seed_material_C, seedlen);
	  reseed_counter = 1L;  
  }

  /*
   * Hash derivation function: concatenates
   * Hash(counter || seed_len || seed_material) for counter = 1..m
   * and truncates the result to seed_len bits (rounded up to bytes).
   */
  private byte[] deriveFunction (MessageDigest digest, int outlen, 
		                       byte[] seed_material, int seed_len) {

	  // Example: seed_len 440 with a 256-bit digest needs 2 hashes (64 bytes), trimmed to 55.
	  int m = blockCount(seed_len, outlen);

	  // Since + binds tighter than >>, seed_len+7>>3 is (seed_len+7)>>3, the bit length rounded up
	  // to bytes.
	  ByteArrayOutputStream returned_bits=new ByteArrayOutputStream(seed_len+7>>3);
	  byte[] block = null;

	  for(int i = 1; i <= m; i++) {
		  // The counter is cast to one byte, followed by the 4-byte big-endian seed_len, before
		  // the material is hashed.
		  digest.update( (byte)i );
		  digest.update( intToBytes(seed_len) );
		  try {
			returned_bits.write(digest.digest(seed_material));
		} catch (IOException e) {
			e.printStackTrace();
		}
	  }

      block = returned_bits.toByteArray();
	  if(block.length>seed_len+7>>3) {
	      byte[] tempRB=block;
	      block=new byte[seed_len+7>>3];
	      System.arraycopy(tempRB, 0, block, 0, block.length);
	  }
      return block;
  }  

  // writes value big-endian into array at offset
  private static final void putInt(int value, byte[] array, int offset) {
	array[offset  ]=(byte)(value>>>24);
	array[offset+1]=(byte)(value>>>16);
	array[offset+2]=(byte)(value>>>8);
	array[offset+3]=(byte)value;
  }

  private static final byte[] intToBytes (int i){
	 byte[] t = new byte [4];	 
	 putInt(i, t, 0);
	 return t;
  }

  // number of lastBits-sized blocks needed to cover bitValueReq bits
  private int blockCount ( int bitValueReq, int lastBits ) {
	  // Result is the ceiling of bitValueReq/lastBits; a negative request counts by its magnitude,
	  // and a zero or negative block size is refused.
	  if (lastBits <= 0)
		  throw new IllegalArgumentException(strings[12]);
	  if (bitValueReq < 0)
		  bitValueReq = 0-bitValueReq;
	  int m=bitValueReq/lastBits;
	  if (m*lastBits != bitValueReq) m++;
	  return m;
  }

  /**
   * Create and return a seed of the requested length as a byte array.
   * length specifies the number of <b>bytes</b> to be contained
   * in the seed.
   */
  private byte[] newSeed(int numBytes) {
	// Zero or negative lengths fall back to MAX_STRENGTH, i.e. 256 bytes.
	if (numBytes <= 0)
		numBytes = MAX_STRENGTH;
      try {
    	  // The backing SecureRandom is created once on first use and reused for later seeds.
    	  if (sr==null)
    		  sr=java.security.SecureRandom.getInstance(strings[4], strings[2]);
      } catch (Exception e){
    	  throw new IllegalStateException(e);
      }
      return sr.generateSeed(numBytes);
  }

  private static final String[] strings;

  /**
   * XORs each char with one of five keys cycling by position (i % 5); applying it twice returns
   * the input.
   */
  private static String decode(String encoded) {
	  char[] chars = encoded.toCharArray();
	  for (int i = 0; i < chars.length; i++) {
		  int key;
		  switch (i % 5) {
			  case 0:
				  key = 113;
				  break;
			  case 1:
				  key = 98;
				  break;
			  case 2:
				  key = 43;
				  break;
			  case 3:
				  key = 123;
				  break;
			  default:
				  key = 72;
				  break;
		  }
		  chars[i] = (char) (chars[i] ^ key);
	  }
	  return new String(chars).intern();
  }

	static{
		DEFAULT_DIGEST_ALG = decode("");
		// Fills the table of message texts and algorithm and provider names used above, indexed by
		// position.
		String[] e = new String[15];
		e[0] = decode("");
		e[1] = decode("");
		e[2] = decode("");
		e[3] = decode("");
		e[4] = decode("");
		e[5] = decode("");
		e[6] = decode("");
		e[7] = decode("");
		e[8] = decode("");
		e[9] = decode("");
		e[10] = decode("");
		e[11] = decode("");
		e[12] = decode("");
		e[13] = decode("");
		e[14] = decode("");
		strings = e;
	}
}
