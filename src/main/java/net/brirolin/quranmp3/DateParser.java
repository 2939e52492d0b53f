/*
 * Tries fixed English-locale patterns in order against a normalized string and returns the first
 * date that parses.
 */
package net.brirolin.quranmp3;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Parses feed dates (RFC 822 and common variants).
 */
final class DateParser {

    private static final String[] PATTERNS = {
            "EEE, dd MMM yyyy HH:mm:ss Z",
            "EEE, dd MMM yyyy HH:mm:ss zzz",
            "EEE, dd MMM yyyy HH:mm Z",
            "dd MMM yyyy HH:mm:ss Z",
            "EEE, dd MMM yyyy",
            "yyyy-MM-dd'T'HH:mm:ssZ",
            "yyyy-MM-dd",
    };

    private DateParser() {
    }

    /**
     * Null when the text matches no known format. A new formatter per call keeps it thread-safe.
     */
    static Date parseDate(String text) {
        if (text == null)
            return null;

        // "Z" and "+01:00" suffixes become "+0000" and "+0100" for the Z pattern letter.
        String value = text.trim().replaceFirst("Z$", "+0000").replaceFirst("([+-]\\d\\d):(\\d\\d)$", "$1$2");
        // Order matters: parse(String) ignores trailing text, so "EEE, dd MMM yyyy" would also
        // match a full timestamp and drop its time; the longer patterns must come first.
        for (String pattern : PATTERNS) {
            try {
                // Locale.US keeps day and month names English. An ISO text ending in +01:00 fails
                // the first five patterns and matches the sixth once it is normalized to +0100.
                return new SimpleDateFormat(pattern, Locale.US).parse(value);
            } catch (ParseException e) {
                // Try the next pattern.
            }
        }
        return null;
    }
}
