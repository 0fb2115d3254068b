/*
 * Formats a millisecond count as compact text such as "+1d2h3m4s5ms" in a static char buffer, then
 * copies it into the caller's StringBuilder. The buffer is shared, so appendDuration holds the
 * lock from formatting through the copy; it passes 0 as the minimum width, which skips the space
 * padding.
 */
package app.units;

public abstract class DurationFormatter {
    private static final Object lock = new Object();
    /**
     * formatDuration replaces it only when a larger minimum width is asked for.
     */
    private static char[] buffer = new char[24];

    public static void appendDuration(long ms, StringBuilder builder) {
        synchronized (lock) {
            int length = formatDuration(ms, 0);
            builder.append(buffer, 0, length);
        }
    }

    // Writes the duration as e.g. "+1d2h3m4s5ms" into the buffer and returns its length.
    private static int formatDuration(long ms, int minDigits) {
        int secInt;
        int millis;
        int days;
        int hours;
        int minutes;
        int pos;
        char sign;
        if (buffer.length < minDigits) {
            buffer = new char[minDigits];
        }
        char[] tmp = buffer;
        // Zero prints as a lone "0" with no sign or unit.
        if (ms == 0) {
            int len = minDigits - 1;
            while (len > 0) {
                tmp[0] = ' ';
                len--;
            }
            tmp[0] = '0';
            return 1;
        }
        if (ms > 0) {
            sign = '+';
        } else {
            ms = -ms;
            sign = '-';
        }
        // For 90061005 ms, millis is 5 and 90061 s splits into 1 day, 1 hour, 1 minute and 1
        // second: "+1d1h1m1s5ms".
        millis = (int) (ms % 1000);
        secInt = (int) Math.floor(ms / 1000);
        if (secInt >= 86400) {
            days = secInt / 86400;
            secInt -= days * 86400;
        } else {
            days = 0;
        }
        if (secInt >= 3600) {
            hours = secInt / 3600;
            secInt -= hours * 3600;
        } else {
            hours = 0;
        }
        if (secInt >= 60) {
            minutes = secInt / 60;
            secInt -= minutes * 60;
        } else {
            minutes = 0;
        }
        if (minDigits != 0) {
            // Predicts the output width, plus one for the sign, so leading spaces can right-align
            // the text to minDigits.
            int widthToDays = digitWidth(days, 1, false, 0);
            int widthToHours = digitWidth(hours, 1, widthToDays > 0, 2) + widthToDays;
            int widthToMinutes = digitWidth(minutes, 1, widthToHours > 0, 2) + widthToHours;
            int widthToSeconds = digitWidth(secInt, 1, widthToMinutes > 0, 2) + widthToMinutes;
            int width = digitWidth(millis, 2, true, widthToSeconds > 0 ? 3 : 0) + widthToSeconds + 1;
            pos = 0;
            while (width < minDigits) {
                tmp[pos] = ' ';
                pos++;
                width++;
            }
        } else {
            pos = 0;
        }
        tmp[pos] = sign;
        int unitsStart = pos + 1;
        boolean padded = minDigits != 0;
        // A zero unit is skipped until a larger unit has been written, and milliseconds always
        // appear, so 61005 ms prints "+1m1s5ms" and 1000 ms prints "+1s0ms".
        int afterDays = writeTimeUnit(tmp, days, 'd', unitsStart, false, 0);
        int afterHours = writeTimeUnit(tmp, hours, 'h', afterDays, afterDays != unitsStart, padded ? 2 : 0);
        int afterMinutes = writeTimeUnit(tmp, minutes, 'm', afterHours, afterHours != unitsStart, padded ? 2 : 0);
        int afterSeconds = writeTimeUnit(tmp, secInt, 's', afterMinutes, afterMinutes != unitsStart, padded ? 2 : 0);
        // The unit letter here is 'm'; the 's' written next completes "ms".
        int afterMillis = writeTimeUnit(tmp, millis, 'm', afterSeconds, true, padded && afterSeconds != unitsStart ? 3 : 0);
        tmp[afterMillis] = 's';
        return afterMillis + 1;
    }

    /**
     * Writes up to three digits and the unit letter, returning the next free index; once a leading
     * digit is out, lower digits follow, so 105 gives "105", not "15".
     */
    private static int writeTimeUnit(char[] tmp, int amount, char unit, int pos, boolean force, int minNumDigits) {
        int start = pos;
        if (!force) {
            if (!(amount > 0)) {
                return pos;
            }
        }
        if ((force && minNumDigits >= 3) || amount > 99) {
            int hundreds = amount / 100;
            tmp[pos] = (char) (hundreds + 48);
            pos++;
            amount -= hundreds * 100;
        }
        if ((force && minNumDigits >= 2) || amount > 9 || start != pos) {
            int tens = amount / 10;
            tmp[pos] = (char) (tens + 48);
            pos++;
            amount -= tens * 10;
        }
        tmp[pos] = (char) (amount + 48);
        tmp[pos + 1] = unit;
        return (pos + 1) + 1;
    }

    /**
     * Counts the characters writeTimeUnit would produce, with min standing for the unit letters; 0
     * means the unit is omitted.
     */
    private static int digitWidth(int v, int min, boolean outputIfZero, int numZeros) {
        if (v > 99 || (outputIfZero && numZeros >= 3)) {
            return min + 3;
        } else if (v > 9 || (outputIfZero && numZeros >= 2)) {
            return min + 2;
        } else if (outputIfZero || v > 0) {
            return min + 1;
        } else {
            return 0;
        }
    }
}
