package com.melvenia.feedparser2;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reads the date forms found in feeds. Each parser returns null for text it can't read, so the
 * handler can try the next form.
 */
public class DateUtil {
    // RFC 822 as feeds write it; "z" takes GMT, EST and numeric zones like +0900.
    private static final String[] RFC822_PATTERNS = {
            "EEE, d MMM yyyy HH:mm:ss z", "EEE, d MMM yyyy HH:mm z",
            "d MMM yyyy HH:mm:ss z", "d MMM yyyy HH:mm z" };

    // W3C/ISO 8601 once the zone is written as +hhmm and the fraction of a second is dropped.
    private static final String[] DUBLIN_CORE_PATTERNS = {
            "yyyy-MM-dd'T'HH:mm:ssZ", "yyyy-MM-dd'T'HH:mmZ", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd" };

    // Other forms common in feeds
    private static final String[] ETC_PATTERNS = {
            "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy/MM/dd HH:mm:ss", "yyyy/MM/dd HH:mm",
            "yyyy/MM/dd", "yyyy.MM.dd", "EEE MMM d HH:mm:ss z yyyy" };

    public static Date parseRfc822DateString(String date) {
        return parse(date, RFC822_PATTERNS);
    }

    public static Date parseDoublinCoreDateString(String date) {
        if (date == null)
            return null;
        String w3c = date.trim()
                .replaceFirst("(T\\d\\d:\\d\\d(:\\d\\d)?)\\.\\d+", "$1")
                .replaceFirst("Z$", "+0000")
                .replaceFirst("([+-]\\d\\d):(\\d\\d)$", "$1$2");
        return parse(w3c, DUBLIN_CORE_PATTERNS);
    }

    public static Date parseETCDateString(String date) {
        return parse(date, ETC_PATTERNS);
    }

    /**
     * The whole text must match one pattern, in English whatever the device's locale.
     */
    private static Date parse(String date, String[] patterns) {
        if (date == null)
            return null;
        String text = date.trim();
        for (String pattern : patterns) {
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            format.setLenient(false);
            ParsePosition position = new ParsePosition(0);
            Date parsed = format.parse(text, position);
            if (parsed != null && position.getIndex() == text.length())
                return parsed;
        }
        return null;
    }
}
