/*
 * Named US zones with their standard hour offset from UTC, and a reverse lookup by offset.
 */
package dataTypes;

public enum TimeZone {
    Atlantic(-4), Eastern(-5), Central(-6), Mountain(-7), Pacific(-8), Alaska(-9), Hawaii(-10);

    private int offset;

    private TimeZone(int offset) {
        this.offset = offset;
    }

    public static TimeZone getByOffset(int offset, boolean isDST) {
        if (isDST) {
            // In daylight time the offset is lowered by one before matching, so (-4, true)
            // searches -5 and returns Eastern. No match, as for +1, returns Atlantic.
            offset--;
        }
        for (TimeZone tz : TimeZone.values()) {
            if (tz.offset == offset) {
                return tz;
            }
        }
        return TimeZone.Atlantic;
    }
}
