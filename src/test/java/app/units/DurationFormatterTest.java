package app.units;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DurationFormatterTest {

    private static String format(long ms) {
        StringBuilder sb = new StringBuilder();
        DurationFormatter.appendDuration(ms, sb);
        return sb.toString();
    }

    @Test
    public void writesEachUnitOnceALargerOneIsWritten() {
        assertEquals("+1h2m3s4ms", format(3723004));
        assertEquals("+1h0m5s0ms", format(3605000));
        assertEquals("+1d0h0m1s0ms", format(86401000));
    }

    @Test
    public void roundUnitsCarryIntoTheNextUnit() {
        assertEquals("+1m0s0ms", format(60000));
        assertEquals("+1h0m0s0ms", format(3600000));
    }

    @Test
    public void signAndZero() {
        assertEquals("-1s500ms", format(-1500));
        assertEquals("+7ms", format(7));
        assertEquals("0", format(0));
    }
}
