/*
 * Formats the time stored by setTime into a TextBuffer, scanning the pattern one run or quoted
 * section at a time.
 */
package EvneRel;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;

/**
 * Formats a time (milliseconds since 1970, UTC) by a pattern: runs of y, M, d, H, m, s give the
 * year, month, day, hour, minute and second, a run of x the milliseconds, each zero-padded to the
 * run's length; text in single quotes and any other character stand as they are.
 */
class DateFormatter {
    private long time;

    void setTime(long time) {
        this.time = time;
    }

    void format(TextBuffer out, String pattern) {
        // The fields are taken in UTC, never in the local zone.
        ZonedDateTime t = Instant.ofEpochMilli(time).atZone(ZoneOffset.UTC);
        for (int i = 0; i < pattern.length();) {
            char c = pattern.charAt(i);
            int end = i;
            if (c == '\'') {
                // Quoted text is copied without its quotes, and scanning resumes after the closing
                // quote.
                end = pattern.indexOf('\'', i + 1);
                if (end < 0) {
                    throw new IllegalArgumentException("Unclosed quote in " + pattern);
                }
                out.append(pattern.substring(i + 1, end));
                i = end + 1;
                continue;
            }
            // end moves past the run of equal characters, so "yyyy" is one field four wide.
            while (end < pattern.length() && pattern.charAt(end) == c) {
                end++;
            }
            int field = "yMdHmsx".indexOf(c);
            if (field < 0) {
                out.append(pattern.substring(i, end));
            } else {
                int[] values = {t.getYear(), t.getMonthValue(), t.getDayOfMonth(), t.getHour(), t.getMinute(),
                        t.getSecond(), t.getNano() / 1_000_000};
                String digits = Integer.toString(values[field]);
                // Pads on the left to the run's width but never truncates: minute 7 under "mm"
                // gives "07", while 123 milliseconds under "x" stays "123".
                out.append("0".repeat(Math.max(0, end - i - digits.length())) + digits);
            }
            i = end;
        }
    }
}
