/*
 * Checks the toolkit's date parsing, formatting and five-second rounding, its IPv4 conversion from
 * a DhcpInfo int, and its HMAC-MD5 helper against a known test vector.
 */
package com.brirolin.base.toolkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ToolkitTest {

    @Test
    public void dateParsingAndFiveSecondRounding() {
        long millis = DateUtil.string2Millis("2026-03-04 05:06:07", "yyyy-MM-dd HH:mm:ss");
        assertEquals("2026-03-04 05:06:07", DateUtil.getStrToTime(millis));
        // An unparseable date gives zero or a negative value rather than throwing.
        assertTrue(DateUtil.string2Millis("not a date", "yyyyMMdd") <= 0);
        assertEquals(4, DateUtil.getCalendarDayOfMonth("2026-03-04"));

        // 05:06:07.000 plus 2.999 s is 05:06:09.999. That rounds down to the five-second mark
        // 05:06:05, so the result is a multiple of 5000 ms.
        long rounded = DateUtil.getTimestampFiveSec(millis + 2_999);
        assertEquals("2026-03-04 05:06:05", DateUtil.getStrToTime(rounded));
        assertEquals(0, rounded % 5000);
    }

    @Test
    public void dhcpAddressReadsLowByteFirst() {
        // 192.168.4.1 as DhcpInfo holds it: 0x0104A8C0
        assertEquals("192.168.4.1", StringUtils.intToIp(0x0104A8C0));
        // From 0xFF00000A, the low byte 0x0A gives 10, the next two bytes give 0, and the high
        // byte 0xFF gives 255.
        assertEquals("10.0.0.255", StringUtils.intToIp(0xFF00000A));
    }

    @Test
    public void hmacMd5MatchesRfc2104Vector() throws Exception {
        assertEquals("750c783e6ab0b503eaa86e310a5db738",
                MACCrypto.encodeMD5("what do ya want for nothing?", "Jefe"));
    }
}
