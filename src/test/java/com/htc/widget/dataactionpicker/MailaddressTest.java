/*
 * Plain JUnit test of Mailaddress.parse on a string that mixes a quoted name containing a comma, a
 * bare address and a word after a semicolon.
 */
package com.htc.widget.dataactionpicker;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import org.junit.Test;

public class MailaddressTest {

    @Test
    public void parseSplitsOnSeparatorsOutsideQuotes() {
        ArrayList<Mailaddress> list = Mailaddress.parse("\"Bob, Jr\" <bob@x.com>, alice@y.org; carol");
        assertEquals(3, list.size());
        assertEquals("Bob, Jr", list.get(0).mDisplayName);
        assertEquals("bob@x.com", list.get(0).mEmail);
        // A bare address gets an empty display name, not null.
        assertEquals("", list.get(1).mDisplayName);
        assertEquals("alice@y.org", list.get(1).mEmail);
        assertEquals("carol", list.get(2).mEmail);
    }
}
