package com.dranodex.checklist.framework;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds web addresses and phone numbers in an item's text.
 */
public class LinkExtractor {

    // An http(s) address up to the next space, without trailing punctuation
    private static final Pattern URL = Pattern.compile("https?://\\S*[^\\s.,;:!?)]");
    // At least 7 digits, an optional leading +, spaces or dashes between them
    private static final Pattern PHONE = Pattern.compile("\\+?\\d(?:[ -]*\\d){6,}");

    /** The http and https addresses in the text, in order. */
    public static List<String> findUrls(String text) {
        List<String> urls = new ArrayList<>();
        Matcher matcher = URL.matcher(text);
        while (matcher.find()) {
            urls.add(matcher.group());
        }
        return urls;
    }

    /** The first phone number in the text, or null. */
    public static String findPhoneNumber(String text) {
        Matcher matcher = PHONE.matcher(text);
        return matcher.find() ? matcher.group() : null;
    }
}
