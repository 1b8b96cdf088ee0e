package com.pelveto.pelveto.tools;

import com.pelveto.pelveto.PelvetoApplication;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Digests of the UTF-8 bytes as lowercase hex; an MD5 result is 32 characters.
 */
public class Hash {

	//Hashes the UTF-8 bytes of theString with the given algorithm and returns them as lowercase hex
	private static String getHashString(String theAlgo, String theString) {

		// Returned on failure: an unknown algorithm or encoding yields the empty string, not an
		// exception.
		String theResult = "";

		try
		{
			MessageDigest theDigest = MessageDigest.getInstance(theAlgo);
			theDigest.update(theString.getBytes("UTF8"));
			return toHexString(theDigest.digest());

		}catch (NoSuchAlgorithmException ex)
		{
			PelvetoApplication.printStackTrace(ex);
			PelvetoApplication.DebugLog("", "Exception while getting digest");
			return theResult;
		}

		catch (UnsupportedEncodingException ex)
		{
			PelvetoApplication.printStackTrace(ex);
			return theResult;
		}
	}

	// The digest as lowercase hex, two digits a byte.
	static String toHexString(byte theHash[]) {
	    StringBuffer theHexString = new StringBuffer();
	    for (int i=0; i<theHash.length; i++) {
	        // Masking keeps negative bytes to two digits: byte -1 gives "ff", not "ffffffff".
	        theHexString.append(String.format("%02x", 0xFF & theHash[i]));
	    }
		return theHexString.toString();
	}

	//This function calls the helper function with MD5 as parameter.
	//Don't forget to add the Salt yourself!
	public static String getMD5String(String theString) {

		return getHashString("MD5", theString);
	}

    public static String getSHA224String(String theString) {

        return getHashString("SHA224", theString);
    }
	public static String getSalt() {

		// generate a salt code

		long theSalt = Double.doubleToLongBits(Math.random());

		// Raw bits of a value in [0, 1) have nearly fixed high bits; the shifts mix low bits into
		// the first 8 hex digits that are kept.
		theSalt ^= (theSalt << 17) ^ (theSalt >> 23);

		return String.format("%1$08x", theSalt & 0xFFFFFFFFFFFFFFFFL).substring(0, 8);

    }
}
