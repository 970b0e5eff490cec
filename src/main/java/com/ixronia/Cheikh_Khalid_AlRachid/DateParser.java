/*
 * Normalises an RSS date string, then tries strict SimpleDateFormat patterns in order and returns
 * the first result that parses. Dropping the day name and mapping UT or Z to GMT leaves the two
 * patterns differing only in whether seconds are present.
 */
package com.ixronia.Cheikh_Khalid_AlRachid;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reads the RFC 822 dates of RSS feeds ("Tue, 05 Mar 2024 09:30:00 +0000"), with or without the
 * day name or seconds, with two- or four-digit years, and zones given as offsets, names
 * ("GMT", "EST") or "Z".
 */
final class DateParser {

    /**
     * The form with seconds is tried first. yy reads a two-digit year into a nearby century but
     * takes four digits as written, so one pattern covers both year forms.
     */
    private static final String[] PATTERNS = {
        "d MMM yy HH:mm:ss z",
        "d MMM yy HH:mm z",
    };

    private DateParser() {
    }

    /** Returns null when the text is null or fits none of the forms. */
    static Date parse(String text) {
        if (text == null) {
            return null;
        }
        String value = text.trim();
        // The day name is optional and adds nothing to the date.
        int comma = value.indexOf(',');
        if (comma >= 0) {
            // For example, "Tue, 05 Mar 2024 09:30 GMT" becomes "05 Mar 2024 09:30 GMT"; the first
            // pattern rejects it for lacking seconds and the second accepts it.
            value = value.substring(comma + 1).trim();
        }
        // RFC 822 allows "UT" and the military "Z" for UTC, which SimpleDateFormat does not read.
        if (value.endsWith(" UT") || value.endsWith(" Z")) {
            value = value.substring(0, value.lastIndexOf(' ')) + " GMT";
        }
        for (String pattern : PATTERNS) {
            // SimpleDateFormat is not thread-safe, so each call makes its own.
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            format.setLenient(false);
            try {
                return format.parse(value);
            } catch (ParseException ex) {
                // try the next form
            }
        }
        return null;
    }
}
