/*
 * Tests ByteStore against a fixed byte pattern: reads and writes at offsets, range reads clipped
 * to the length, truncation with zero-filled gaps, stream views and read-only mode.
 */
package com.obvivio.sforceutil;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.InputStream;
import java.io.OutputStream;

import org.junit.Test;

public class ByteStoreTest
{
	/**
	 * Byte q is q*7+3 cut to a byte, so values repeat every 256 positions and some are negative:
	 * q=18 gives 129, stored as -127.
	 */
	private static byte[] pattern(int n)
	{
		byte[] b = new byte[n];
		for (int q=0; q<n; q++)
			b[q] = (byte)(q * 7 + 3);
		return(b);
	}

	@Test
	public void writeAndReadAcrossPages() throws Exception
	{
		ByteStore store = new ByteStore(256);
		byte[] data = pattern(1000);
		store.append(data, 0, 100);
		store.write(100, data, 100, 900);
		assertEquals(1000, store.size());

		byte[] back = new byte[600];
		assertEquals(600, store.read(200, back, 0, 600));
		for (int q=0; q<600; q++)
			assertEquals(data[200+q], back[q]);
		assertArrayEquals(data, store.toByteArray());
		// Range reads stop at the length: nothing comes back at 1000, and from 960 only 1000 - 960
		// = 40 of the 100 bytes asked for.
		assertEquals(0, store.readRange(1000, back, 0, 10));
		assertEquals(40, store.readRange(960, back, 0, 100));
	}

	@Test
	public void readLongIsBigEndian() throws Exception
	{
		ByteStore store = new ByteStore(16);
		store.append(new byte[250], 0, 250);
		store.append(new byte[] { 1, 2, 3, 4, 5, 6, 7, 8 }, 0, 8);
		// Bytes 1 to 8 read as 0x0102030405060708, so the first byte is the most significant.
		assertEquals(0x0102030405060708L, store.readLong(250));
	}

	@Test
	public void pagesSpillToTempFile() throws Exception
	{
		ByteStore store = new ByteStore(2, 8);
		byte[] data = pattern(5000);
		assertEquals(5000, store.writeRange(0, data, 0, 5000));
		assertArrayEquals(data, store.toByteArray());
		store.setMaxPages(1);
		assertEquals(data[4321], store.readByte(4321));

		// After cutting to 1000 and writing 10 bytes at 1500, the gap from 1000 reads as zeros
		// (back[10..19]) and the length becomes 1510.
		store.truncate(1000);
		store.writeRange(1500, data, 0, 10);
		byte[] back = store.readBytes(990, 20);
		for (int q=10; q<20; q++)
			assertEquals(0, back[q]);
		assertEquals(1510, store.getLength());
		store.release(true);
		assertEquals(0, store.getLength());
	}

	@Test
	public void streams() throws Exception
	{
		ByteStore store = new ByteStore(256);
		byte[] data = pattern(3000);
		OutputStream out = store.getOutputStream();
		out.write(data, 0, 1000);
		out.write(data[1000]);
		out.write(data, 1001, 1999);
		out.close();
		assertEquals(3000, store.getLength());

		InputStream in = store.getInputStream();
		byte[] back = new byte[3000];
		assertEquals(data[0] & 0xFF, in.read());
		// The mark sits at offset 1, and reset still returns there after 2999 more bytes, despite
		// the readlimit of 0.
		in.mark(0);
		int n = 1;
		while (n < 3000)
			n += in.read(back, n, Math.min(700, 3000 - n));
		back[0] = data[0];
		assertArrayEquals(data, back);
		assertEquals(-1, in.read());
		in.reset();
		assertEquals(data[1] & 0xFF, in.read());
		// Reading offset 1 leaves the position at 2, so skipping 500 reaches offset 502.
		assertEquals(500, in.skip(500));
		assertEquals(data[502] & 0xFF, in.read());
		in.close();
	}

	@Test(expected = SforceException.class)
	public void readOnlyRejectsWrites() throws Exception
	{
		ByteStore store = new ByteStore();
		store.setReadOnly(true);
		store.writeByte(0, (byte)1);
	}
}
