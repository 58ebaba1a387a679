/*
 * Tests PropertyListParser.parse, which turns a semicolon-separated key=value list into Properties
 * with lower-case keys. It also tests format, the inverse of parse, and the AdapterException
 * raised for malformed input.
 */
package com.obvivio.sforcecloud.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.obvivio.sforcecloud.error.AdapterException;

import java.util.Properties;
import java.util.logging.Logger;

import org.junit.Test;

public class PropertyListParserTest
{
    private final ErrorBuilder errors = new ErrorBuilder(Logger.getLogger("test"));

    @Test
    public void parsesQuotesEscapedEqualsAndOuterParentheses() throws AdapterException
    {
        // Outer parentheses and surrounding spaces are dropped. Inside single or double quotes, a
        // semicolon is literal and a doubled quote stands for one quote. Outside quotes, == stands
        // for a single =. An empty value leaves its key out, so five of the six entries remain.
        Properties p = PropertyListParser.parse(
            " ( User=joe ; Password='a;b''c' ;Token=\"x\"\"y\"; Filter=a==b; Empty=;KEY = v ) ", errors);
        assertEquals("joe", p.getProperty("user"));
        assertEquals("a;b'c", p.getProperty("password"));
        assertEquals("x\"y", p.getProperty("token"));
        assertEquals("a=b", p.getProperty("filter"));
        assertEquals("v", p.getProperty("key"));
        assertFalse(p.containsKey("empty"));
        assertEquals(5, p.size());
    }

    @Test
    public void formatQuotesWhatParseReadsBack() throws AdapterException
    {
        Properties p = new Properties();
        p.setProperty("filter", "a=\"b\";c");
        // A value holding =, quotes and ; must come back unchanged through format followed by
        // parse.
        assertEquals(p, PropertyListParser.parse(PropertyListParser.format(p), errors));
    }

    @Test
    public void syntaxErrorsGiveThePositionAsANegativeCode()
    {
        // Each string breaks one rule: a missing key, an unterminated quote, a single = inside a
        // value, text after a closing quote, and a key without =.
        String[] bad = { "=v", "k='open", "k=a=b", "k=\"x\"y", "novalue" };
        for (String s : bad)
        {
            try
            {
                PropertyListParser.parse(s, errors);
                fail(s);
            }
            catch (AdapterException e)
            {
                // Every case gives the negated ERR_INT_VALUE as its code, and a message naming the
                // position of the fault.
                assertEquals(s, -ErrorBuilder.ERR_INT_VALUE, e.getErrorCode());
                assertTrue(e.getMessage(), e.getMessage().contains("position"));
            }
        }
    }
}
