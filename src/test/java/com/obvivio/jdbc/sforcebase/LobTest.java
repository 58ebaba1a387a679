/*
 * Runs the same Clob and Blob check sequences over an in-memory source used directly, and over a
 * source that only accepts small chunks and so goes through the chunking and caching paths.
 * checkClob and checkBlob change the LOB as they go, so each read, search and length check depends
 * on the writes before it, and their steps cannot be reordered. Two smaller checks cover the
 * one-byte-per-char ASCII stream and a reader that fails after its connection closes.
 */
package com.obvivio.jdbc.sforcebase;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.SQLException;

import org.junit.Before;
import org.junit.Test;

public class LobTest {
    private BaseConnection connection;
    private SqlExceptionGenerator errors;

    @Before
    public void setUp() throws SQLException {
        connection = TestSupport.connection();
        errors = connection.errorFactory();
    }

    private AbstractClob utf16(String text) throws SQLException {
        return new Utf16Clob(errors, new StringReader(text));
    }

    /** A clob that cannot seek and takes at most 3 chars a call, so that ClobWrapper chunks and caches it. */
    private AbstractClob chunkedSource(String text) throws SQLException {
        // The overrides report that the clob cannot seek and has a maximum length of 3, and assert
        // that no call asks for more than 3 chars, so any larger request from the wrapper fails
        // the test with an AssertionError.
        return new DelegatingClob(utf16(text), errors) {
            public boolean isSeekable() {
                return false;
            }

            public long getMaxLength() {
                return 3;
            }

            public int getChars(char[] c, int start, long offset, int length) throws SQLException {
                assertTrue("chunk of " + length, length <= 3);
                return super.getChars(c, start, offset, length);
            }

            public int setChars(long offset, char[] c, int start, int length) throws SQLException {
                assertTrue("chunk of " + length, length <= 3);
                return super.setChars(offset, c, start, length);
            }
        };
    }

    private static String read(Reader r) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (int c; (c = r.read()) != -1;)
            sb.append((char) c);
        return sb.toString();
    }

    private void checkClob(Clob clob) throws Exception {
        // Positions are 1-based: "Hello world" has 11 chars and "world" starts at 7.
        assertEquals(11, clob.length());
        assertEquals("world", clob.getSubString(7, 5));
        // Asking for 50 chars from position 7 is cut to the 5 that remain.
        assertEquals("world", clob.getSubString(7, 50));
        assertEquals(5, clob.position("o", 1));
        // Starting at 6 skips the 'o' at 5 and finds the one in "world" at 8.
        assertEquals(8, clob.position("o", 6));
        assertEquals(7, clob.position("wor", 1));
        assertEquals(-1, clob.position("xyz", 1));

        // setString overwrites in place and returns the 5 chars written, so the length stays 11.
        assertEquals(5, clob.setString(7, "there"));
        assertEquals("Hello there", clob.getSubString(1, 11));
        assertEquals(7, clob.position("there", 2));
        // Writing at 12, one past the end, appends: 11 + 2 = 13.
        clob.setString(12, "!!");
        assertEquals(13, clob.length());
        assertEquals("Hello there!!", read(clob.getCharacterStream()));

        // A writer at position 1 overwrites only the chars it writes, so "Hello" becomes "Jello"
        // and the rest is kept.
        Writer w = clob.setCharacterStream(1);
        w.write("J");
        w.close();
        assertEquals("Jello there!!", clob.getSubString(1, 13));
        assertEquals(1, clob.position("Jel", 1));

        // Truncating to 5 leaves "Jello", and the stream from position 2 with length 3 yields
        // "ell".
        clob.truncate(5);
        assertEquals(5, clob.length());
        assertEquals("Jello", clob.getSubString(1, 5));
        assertEquals("ell", read(clob.getCharacterStream(2, 3)));
        try {
            // Position 0 is out of range, and the exception message names the method that was
            // called.
            clob.getSubString(0, 1);
            fail();
        } catch (SQLException e) {
            assertTrue(e.getMessage().contains("Clob.getSubString"));
        }
    }

    @Test
    public void clobOverBufferBackedClob() throws Exception {
        checkClob(new ClobWrapper(utf16("Hello world"), connection, errors));
    }

    @Test
    public void clobThroughChunkedAndCachingClobs() throws Exception {
        ClobWrapper clob = new ClobWrapper(chunkedSource("Hello world"), connection, false, errors);
        // unwrap() is expected to return the Utf16Clob underneath the anonymous delegating layer.
        assertTrue(clob.unwrap() instanceof Utf16Clob);
        checkClob(clob);
    }

    @Test
    public void clobStreamsDeliverTheDeclaredLength() throws Exception {
        Clob clob = new ClobWrapper(utf16("abc\u00e9"), connection, errors);
        // U+00E9 comes out as the single byte 0xE9, so the ASCII stream gives one byte per char
        // and its length equals the clob length.
        byte[] ascii = clob.getAsciiStream().readAllBytes();
        assertArrayEquals(new byte[] { 'a', 'b', 'c', (byte) 0xe9 }, ascii);
        Reader r = clob.getCharacterStream();
        // The reader is taken before the connection closes, but read() fails afterwards with an
        // IOException that mentions "closed".
        connection.close();
        try {
            r.read();
            fail();
        } catch (java.io.IOException e) {
            assertTrue(e.getMessage().contains("closed"));
        }
    }

    private static byte[] bytes(String s) {
        // ISO-8859-1 maps each of these chars to one byte, so byte counts equal string lengths.
        return s.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
    }

    private void checkBlob(Blob blob) throws Exception {
        assertEquals(10, blob.length());
        assertArrayEquals(bytes("cde"), blob.getBytes(3, 3));
        // From position 9 only "ij" remains, so the request for 5 bytes returns 2.
        assertArrayEquals(bytes("ij"), blob.getBytes(9, 5));
        assertEquals(4, blob.position(bytes("def"), 1));
        assertEquals(5, blob.position(bytes("e"), 2));
        assertEquals(-1, blob.position(bytes("xy"), 1));

        // setBytes at 2 overwrites "bc" in place and leaves the length at 10.
        assertEquals(2, blob.setBytes(2, bytes("XY")));
        assertArrayEquals(bytes("aXYdefghij"), blob.getBytes(1, 10));
        assertEquals(2, blob.position(bytes("XYd"), 1));
        // Writing "JKL" at 10 replaces the last byte 'j' and appends two more: 9 + 3 = 12.
        OutputStream out = blob.setBinaryStream(10);
        out.write(bytes("JKL"));
        out.close();
        assertEquals(12, blob.length());
        assertArrayEquals(bytes("aXYdefghiJKL"), blob.getBinaryStream().readAllBytes());
        assertEquals(11, blob.position(bytes("KL"), 3));

        // Truncating to 4 leaves "aXYd", so 3 bytes from position 2 are "XYd".
        blob.truncate(4);
        assertEquals(4, blob.length());
        assertArrayEquals(bytes("XYd"), blob.getBinaryStream(2, 3).readAllBytes());
    }

    @Test
    public void blobOverBufferBackedStream() throws Exception {
        checkBlob(new LobStore(new StreamBackedBlob(errors, new java.io.ByteArrayInputStream(bytes("abcdefghij"))), 0,
            connection, errors));
    }

    @Test
    public void blobThroughChunkedAndCachingBlobs() throws Exception {
        BinaryStream source = new DelegatingBlob(new StreamBackedBlob(errors, new java.io.ByteArrayInputStream(bytes("abcdefghij"))),
                errors) {
            // The source reports its length as unknown, and its read and write overrides assert
            // that no single call moves more than 4 bytes.
            public boolean isLengthKnown() {
                return false;
            }

            public int write(byte[] b, int start, long offset, int length) throws SQLException {
                assertTrue("chunk of " + length, length <= 4);
                return super.write(b, start, offset, length);
            }

            public int read(long offset, byte[] b, int start, int length) throws SQLException {
                assertTrue("chunk of " + length, length <= 4);
                return super.read(offset, b, start, length);
            }
        };
        checkBlob(new LobStore(source, 4, connection, errors));
    }
}
