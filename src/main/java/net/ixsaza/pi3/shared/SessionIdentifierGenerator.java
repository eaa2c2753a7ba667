package net.ixsaza.pi3.shared;

import java.math.BigInteger;
import java.security.SecureRandom;

/**
 * Random, unguessable identifiers, e.g. the "state" value of an OAuth request that the answer must
 * carry back.
 */
public final class SessionIdentifierGenerator
{
	private static final SecureRandom sRandom = new SecureRandom();

	private SessionIdentifierGenerator()
	{
	}

	/**
	 * 130 random bits written in base 32 (up to 26 characters of 0-9 and a-v).
	 */
	public static String nextSessionId()
	{
		return new BigInteger(130, sRandom).toString(32);
	}
}
