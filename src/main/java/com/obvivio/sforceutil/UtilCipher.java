/*
 * Declares a symmetric cipher over whole byte arrays, array slices given by offset and length, and
 * streams limited by a byte count. Block methods also take an int array beside the slice, and the
 * key can be replaced on a live instance. Every transform call can throw SforceException.
 */
package com.obvivio.sforceutil;

import java.io.InputStream;
import java.io.OutputStream;

public interface UtilCipher
{
	static String footprint = "$Revision: #1 $";
	byte[] encrypt(byte[] input)
	throws SforceException;
	byte[] encryptBlock(byte[] input, int offset, int length, int[] resultLength)
	throws SforceException;
	byte[] decryptBlock(byte[] input, int offset, int length, int[] resultLength)
	throws SforceException;
	byte[] decrypt(byte[] input)
	throws SforceException;
	byte[] transformBlock(byte[] input, int offset, int length, int[] resultLength)
	throws SforceException;
	byte[] processBlock(byte[] input, int offset, int length, int[] resultLength)
	throws SforceException;
	int encryptStream(InputStream is, int length, OutputStream os)
	throws SforceException;
	int decryptStream(InputStream is, int length, OutputStream os)
	throws SforceException;
	void resetKey(byte[] key);
}
