package app.units;

import static org.junit.Assert.assertEquals;

import android.util.DisplayMetrics;
import android.util.TypedValue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DimensionUtilTest {

    @Test
    public void convertsPixelsToEachUnit() {
        DisplayMetrics metrics = new DisplayMetrics();
        metrics.density = 2f;
        metrics.scaledDensity = 3f;
        metrics.xdpi = 144f;
        assertEquals(150f, DimensionUtil.pxToDp(300f, metrics), 0.001f);
        assertEquals(100f, DimensionUtil.convertDimension(TypedValue.COMPLEX_UNIT_SP, 300f, metrics), 0.001f);
        assertEquals(72f, DimensionUtil.convertDimension(TypedValue.COMPLEX_UNIT_PT, 144f, metrics), 0.01f);
        assertEquals(25.4f, DimensionUtil.convertDimension(TypedValue.COMPLEX_UNIT_MM, 144f, metrics), 0.01f);
        assertEquals(TypedValue.COMPLEX_UNIT_MM, DimensionUtil.maskComplexUnit(0x7f05));
    }

    @Test(expected = IllegalArgumentException.class)
    public void unknownUnitThrows() {
        DimensionUtil.convertDimension(99, 1f, new DisplayMetrics());
    }
}
