/*
 * Checks engine library pieces without a running engine. RowBuffer and RowReader must return a row
 * of mixed values with equal values and classes, both without calendars and with calendars in one
 * zone. ConfigReader must survive save and load, and ConfigStore must write and read a properties
 * file through FileResourceLoader. DateTimeConverter must parse and format date and time text and
 * reject impossible values.
 */
package com.obvivio.sforcecloud.sql.lib;

import static org.junit.Assert.*;

import com.obvivio.sforcecloud.sql.DateTimeConverter;
import com.obvivio.sforcecloud.sql.persist.ConfigReader;
import com.obvivio.sforcecloud.sql.persist.ConfigStore;
import com.obvivio.sforcecloud.sql.rowio.RowBuffer;
import com.obvivio.sforcecloud.sql.rowio.RowReader;
import com.obvivio.sforcecloud.sql.types.BinaryValue;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import org.junit.Test;

public class EngineLibTest {

    /**
     * Starts with a null and then gives one value of each type the row format is expected to
     * carry. The timestamp has nine fraction digits, so nanosecond precision is checked.
     */
    private static Object[] sampleRow() {
        Timestamp ts = Timestamp.valueOf("2021-03-04 05:06:07.123456789");
        return new Object[] { null, "na\u00efve \u20ac", 42, -7L, (short) 3, (byte) -2, 2.5d, 1.25f,
            new BigDecimal("-12345.678"), Boolean.TRUE, Date.valueOf("2020-02-29"), Time.valueOf("23:59:58"),
            ts, new byte[] { 1, 2, 3 }, new BinaryValue(new byte[] { 9, 8 }, false),
            new java.math.BigInteger("123456789012345678901234567890") };
    }

    private static void roundTrip(Calendar writeCal, Calendar readCal) throws Exception {
        Object[] row = sampleRow();
        // The buffer starts at 8 bytes, far smaller than the row, so the round trip only passes if
        // it grows.
        RowBuffer out = new RowBuffer(new byte[8], writeCal);
        out.writeInt(77);
        out.writeValues(row);
        byte[] frame = out.toBytes();
        // The first four bytes are a big-endian length equal to the buffer size, so the length
        // counts itself. The reader therefore starts at offset 4 and reads length - 4 bytes.
        int length = ((frame[0] & 0xFF) << 24) | ((frame[1] & 0xFF) << 16) | ((frame[2] & 0xFF) << 8) | (frame[3] & 0xFF);
        assertEquals(out.size(), length);
        RowReader in = new RowReader(frame, 4, length - 4, readCal);
        assertEquals(77, in.readInt());
        // Asks for one more value than was written, and the extra slot must come back as null
        // rather than raise an error.
        Object[] back = in.readValues(new int[row.length + 1]);
        assertEquals(row.length + 1, back.length);
        assertNull(back[row.length]);
        for (int i = 0; i < row.length; i++) {
            if (row[i] instanceof byte[]) {
                assertArrayEquals((byte[]) row[i], (byte[]) back[i]);
            } else {
                assertEquals("value " + i, row[i], back[i]);
                if (row[i] != null) {
                    // Classes must match as well, so an Integer may not come back as a Long, nor a
                    // Byte as a Short.
                    assertEquals(row[i].getClass(), back[i].getClass());
                }
            }
        }
        assertEquals(123456789, ((Timestamp) back[12]).getNanos());
    }

    @Test
    public void rowValuesRoundTrip() throws Exception {
        // No calendar on either side.
        roundTrip(null, null);
        // calendar form: fields in the zone, so the reader's calendar need only share the zone
        TimeZone zone = TimeZone.getDefault();
        roundTrip(new GregorianCalendar(zone), new GregorianCalendar(zone));
    }

    @Test
    public void configRoundTrip() throws Exception {
        ConfigReader config = new ConfigReader();
        config.setString("clouddb.adapter", "Sforce");
        config.setInt("hsqldb.applog", 2);
        config.setBoolean("shutdown", true);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The comment passed to save must appear as the first line, after #.
        config.save(bytes, "engine 1");
        assertTrue(bytes.toString("ISO-8859-1").startsWith("#engine 1"));
        ConfigReader back = new ConfigReader();
        back.load(new ByteArrayInputStream(bytes.toByteArray()));
        assertEquals("Sforce", back.getProperty("clouddb.adapter"));
        assertEquals("2", back.getProperty("hsqldb.applog"));
        assertEquals("true", back.getProperty("shutdown"));

        File dir = Files.createTempDirectory("elib").toFile();
        FileResourceLoader loader = new FileResourceLoader(dir);
        // load reports false when the file does not exist yet.
        assertFalse(ConfigStore.load(new ConfigReader(), loader, "db/x.properties"));
        ConfigStore.save(config, loader, "db/x.properties", "engine 1");
        assertTrue(loader.exists("db/x.properties"));
        // After save only the target file remains, with no .new file left behind.
        assertFalse(loader.exists("db/x.properties.new"));
        ConfigReader fromFile = new ConfigReader();
        assertTrue(ConfigStore.load(fromFile, loader, "db/x.properties"));
        assertEquals("Sforce", fromFile.getProperty("clouddb.adapter"));
        assertTrue(loader.delete("db/x.properties"));
        assertFalse(loader.exists("db/x.properties"));
    }

    @Test
    public void salesforceDateTimeForms() throws Exception {
        assertEquals(Date.valueOf("2019-12-31"), DateTimeConverter.parseDate("2019-12-31"));
        try {
            // An impossible day of the month must be rejected, not rolled over into the next
            // month.
            DateTimeConverter.parseDate("2019-02-30");
            fail();
        } catch (com.obvivio.sforcecloud.error.AdapterException expected) {
        }
        GregorianCalendar gmt = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
        Time t = DateTimeConverter.parseTime("13:45:10", gmt);
        // In GMT a time of day is its milliseconds from midnight. (13*60+45)*60+10 = 49510
        // seconds, which is 49510000 ms.
        assertEquals(((13 * 60 + 45) * 60 + 10) * 1000L, t.getTime());
        // A trailing Z is accepted, and a fraction of .25 adds 250 ms. formatTime writes that time
        // back with three fraction digits, using the given char buffer.
        assertEquals(t, DateTimeConverter.parseTime("13:45:10Z", gmt));
        assertEquals(t.getTime() + 250, DateTimeConverter.parseTime("13:45:10.25Z", gmt).getTime());
        assertEquals("13:45:10.250", DateTimeConverter.formatTime(t.getTime() + 250, gmt, new char[30]));
        try {
            // Hour 25 is out of range and throws IllegalArgumentException, whereas the bad date
            // above throws AdapterException.
            DateTimeConverter.parseTime("25:00:00", gmt);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }
}
