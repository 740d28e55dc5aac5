package com.ibm.crypto.provider;

import ibm.security.internal.interfaces.TlsMasterSecret;

final class TlsMasterSecretGenerator$TlsMasterSecretKey  implements TlsMasterSecret
{

	public int getMajorVersion() {
		return majorVersion;
	}

	public int getMinorVersion() {
		return minorVersion;
	}


	TlsMasterSecretGenerator$TlsMasterSecretKey(byte key[],
			int majorVersion, int minorVersion)
	{
		this.key = key;
		this.majorVersion = majorVersion;
		this.minorVersion = minorVersion;
	}

	@Override
	public String getAlgorithm()
	{
		return strings[1];
	}

	@Override
	public String getFormat()
	{
		return strings[0];
	}

	@Override
	public byte[] getEncoded()
	{
		return (byte[])key.clone();
	}

	private byte key[];
	private final int majorVersion;
	private final int minorVersion;
	private static final String strings[];

	// decodes the message table
	static 
	{
		String table[] = new String[2];
		String strArray[] = table;
		int idx = 0;
		int ol = -1;
		String obj = "";
		while (true)
		{
			char charArray[] = obj.toCharArray();
			int cl = charArray.length;
			for (int i = 0; cl > i; i++)
			{
				int mask;
				switch (i % 5)
				{
				case 0:
					mask = 92;
					break;
				case 1:
					mask = 90;
					break;
				case 2:
					mask = 27;
					break;
				case 3:
					mask = 18;
					break;
				default:
					mask = 4;
					break;
				}
				charArray[i] = (char) (charArray[i] ^ mask);
			}

			String decoded = new String(charArray).intern();
			switch (ol)
			{
			case 0:
				strArray[idx] = decoded;
				strings = table;
				break;

			default:
				strArray[idx] = decoded;
				strArray = table;
				idx = 1;
				obj = "";
				ol = 0;
				continue;
			}
			break;
		}
	}

}
