/*
 * Key generator that hands an entry of its strings table and 64 to HmacKeyGeneratorBase, and
 * throws SecurityException from the constructor when IBMJCE.isVerified fails for this class.
 */
package com.ibm.crypto.provider;

public final class HmacSHA256KeyGenerator extends HmacKeyGeneratorBase
{
	public HmacSHA256KeyGenerator()
	{
		super(strings[1], 64);
		if (!IBMJCE.isVerified(getClass()))
		{
			throw new SecurityException(strings[0]);
		}
	}

	private static final String[] strings;

	/**
	 * Completes at class load, so strings[1] and strings[0] are ready before any constructor call.
	 * Each char is XORed by position modulo 5, and the labelled break exits once index 1 is
	 * stored.
	 */
	static
	{
		String [] decoded =
			new String [2];

		int index =
			-1;

		String strings0 =
			"" ;

		decode:
		while (true)
		{

			index ++;

			char [] charArray =
				strings0 .toCharArray ();

			for (int i = 0 ; i < charArray .length ;i ++)
			{
				switch (i % 5)
				{
					case 0 :
					{
						charArray [i] = (char) (charArray [i] ^ 45);
						break;
					}
					case 1 :
					{
						charArray [i] = (char) (charArray [i] ^ 49);
						break;
					}
					case 2 :
					{
						charArray [i] = (char) (charArray [i] ^ 58);
						break;
					}
					case 3 :
					{
						charArray [i] = (char) (charArray [i] ^ 113);
						break;
					}
					default :
					{
						charArray [i] = (char) (charArray [i] ^ 109);
						break;
					}
				}
			}

			decoded [index] = new String (charArray) .intern ();

			switch (index)
			{
				case 0 :
					strings0 =
						"" ;
				break ;
				case 1 :
				break decode ;
			}
		}

		strings = decoded;
	}

}
