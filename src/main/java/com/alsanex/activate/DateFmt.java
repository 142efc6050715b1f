/*
 * Recognises date text in several layouts, works out a SimpleDateFormat pattern for it, parses it,
 * and writes a shifted date back in the same layout. findDateToken extracts a token and patternFor
 * chooses its pattern. parse turns token plus pattern into a Date. addDays chains parse with a
 * calendar shift and reformats, so callers pass the pattern that patternFor gave for the token.
 */
package com.alsanex.activate;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Finds, parses and extends date tokens (ISO, d/m/y, m/d/y, with or without time, epoch)
 *  and formats the result back in the token's own format. */
public class DateFmt {
    public static final Pattern P_ISO   = Pattern.compile("\\d{4}-\\d{2}-\\d{2}");
    /**
     * The time part needs a T or space separator plus hours and minutes; seconds are optional, and
     * patternFor detects them by counting colons.
     */
    public static final Pattern P_ISO_T = Pattern.compile("\\d{4}-\\d{2}-\\d{2}[T ]\\d{2}:\\d{2}(:\\d{2})?");
    public static final Pattern P_SLASH = Pattern.compile("\\d{1,2}/\\d{1,2}/\\d{4}");
    public static final Pattern P_DASH  = Pattern.compile("\\d{1,2}-\\d{1,2}-\\d{4}");
    /**
     * Exactly 10 digits count as epoch seconds and exactly 13 as epoch milliseconds; any other
     * length is not epoch.
     */
    public static final Pattern P_EPOCH = Pattern.compile("\\d{10}|\\d{13}");

    /** Pull a date-looking token out of any string. */
    public static String findDateToken(String s) {
        if (s == null) return null;
        Matcher m;
        // Order matters: ISO with time is tried before plain ISO, otherwise "2024-01-05 10:30"
        // would yield only its date part.
        if ((m = P_ISO_T.matcher(s)).find()) return m.group();
        if ((m = P_ISO.matcher(s)).find())   return m.group();
        if ((m = P_SLASH.matcher(s)).find()) return m.group();
        if ((m = P_DASH.matcher(s)).find())  return m.group();
        return null; // bare epoch digits are not matched here
    }

    /** Deduce the format pattern from a token, disambiguating dd vs mm. */
    public static String patternFor(String tok) {
        if (tok == null) return null;
        // Two colons mean seconds are present, so "2024-01-05 10:30:15" gives "yyyy-MM-dd
        // HH:mm:ss" and "2024-01-05T10:30" gives "yyyy-MM-dd'T'HH:mm", keeping the separator.
        if (P_ISO_T.matcher(tok).matches()) return (tok.charAt(10) == 'T' ? "yyyy-MM-dd'T'HH:mm" : "yyyy-MM-dd HH:mm") + (tok.indexOf(':') != tok.lastIndexOf(':') ? ":ss" : "");
        if (P_ISO.matcher(tok).matches())   return "yyyy-MM-dd";
        if (P_SLASH.matcher(tok).matches()) { // d/m/Y vs m/d/Y
            // Example: "25/03/2024" has a=25 > 12 and is day first, "03/25/2024" has b=25 and is
            // month first, and "03/04/2024" is ambiguous and read day first.
            String[] p = tok.split("/"); int a = Integer.parseInt(p[0]), b = Integer.parseInt(p[1]);
            if (a > 12) return "dd/MM/yyyy";
            if (b > 12) return "MM/dd/yyyy";
            return "dd/MM/yyyy"; // ambiguous -> day first
        }
        if (P_DASH.matcher(tok).matches()) { // d-m-Y vs m-d-Y
            String[] p = tok.split("-"); int a = Integer.parseInt(p[0]), b = Integer.parseInt(p[1]);
            if (a > 12) return "dd-MM-yyyy";
            if (b > 12) return "MM-dd-yyyy";
            return "dd-MM-yyyy";
        }
        return null;
    }

    public static boolean isEpoch(String tok) { return tok != null && P_EPOCH.matcher(tok).matches(); }

    /**
     * Returns null for a null or unreadable token, or for a non-epoch token without a pattern;
     * epoch tokens ignore the pattern.
     */
    public static Date parse(String tok, String pattern) {
        if (tok == null) return null;
        try {
            if (isEpoch(tok)) {
                long v = Long.parseLong(tok);
                // 13 digits are already milliseconds, while 10 digits are seconds, so 1700000000
                // becomes 1700000000000 ms.
                return new Date(tok.length() == 13 ? v : v * 1000L);
            }
            if (pattern == null) return null;
            SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
            // Strict parsing rejects out-of-range fields such as month 13 instead of rolling them
            // into the next year.
            f.setLenient(false);
            return f.parse(tok);
        } catch (Exception e) { return null; }
    }

    /** startToken parsed in pattern (now if unreadable), extended by `days`, formatted like
     *  sampleToken: epoch seconds/millis if it is epoch, otherwise in pattern. */
    public static String addDays(String sampleToken, String pattern, int days, String startToken) {
        // The start is the current time unless startToken parses with the given pattern.
        Calendar cal = Calendar.getInstance();
        Date start = parse(startToken, pattern);
        if (start != null) cal.setTime(start);
        // Adding to DAY_OF_MONTH carries across month and year ends, e.g. 2024-01-30 plus 5 gives
        // 2024-02-04; negative days move backwards.
        cal.add(Calendar.DAY_OF_MONTH, days);
        // Output width follows the sample token, not the start token: a 10-digit sample yields
        // seconds, a 13-digit one milliseconds.
        if (isEpoch(sampleToken)) { long ms = cal.getTimeInMillis(); return String.valueOf(sampleToken.length() == 13 ? ms : ms / 1000L); }
        SimpleDateFormat f = new SimpleDateFormat(pattern == null ? "yyyy-MM-dd" : pattern, Locale.US);
        return f.format(cal.getTime());
    }

    public static String human(Date d) {
        if (d == null) return "";
        // Day number, full month name and year in the Arabic locale; null gives an empty string.
        return new SimpleDateFormat("d MMMM yyyy", new Locale("ar")).format(d);
    }
}
