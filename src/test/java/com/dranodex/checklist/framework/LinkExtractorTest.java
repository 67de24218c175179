/*
 * Checks that LinkExtractor returns http and https URLs without trailing punctuation and skips
 * other schemes and bare www hosts. It also checks that a phone number is returned with its spaces
 * and dashes, and that "555-123" gives none.
 */
package com.dranodex.checklist.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import org.junit.Test;

public class LinkExtractorTest {
    @Test
    public void findsUrlsAndPhoneNumbers() {
        assertEquals(Arrays.asList("https://a.com/x?q=1", "http://b.org"),
                LinkExtractor.findUrls("see https://a.com/x?q=1, then (http://b.org). ftp://c.net"));
        assertEquals(0, LinkExtractor.findUrls("www.a.com").size());
        assertEquals("+7 999 123-45-67", LinkExtractor.findPhoneNumber("Call +7 999 123-45-67 today"));
        assertEquals("5551234", LinkExtractor.findPhoneNumber("room 12, tel 5551234"));
        assertNull(LinkExtractor.findPhoneNumber("buy 3 apples, 555-123"));
    }
}
