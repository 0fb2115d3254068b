/*
 * Converts a pixel value into another display unit. On API 34 and later,
 * TypedValue.deriveDimension does the work; earlier versions divide by the matching DisplayMetrics
 * field.
 */
package app.units;

import android.os.Build;
import android.util.DisplayMetrics;
import android.util.TypedValue;

public abstract class DimensionUtil {

    /**
     * Keeps the API 34 call in its own class, reached only after the SDK check.
     */
    private static abstract class Api34Compat {
        public static float deriveDimension(int unit, float value, DisplayMetrics metrics) {
            return TypedValue.deriveDimension(unit, value, metrics);
        }
    }

    /**
     * Clears every bit outside TypedValue.COMPLEX_UNIT_MASK.
     */
    public static int maskComplexUnit(int unit) {
        return unit & TypedValue.COMPLEX_UNIT_MASK;
    }

    public static float pxToDp(float px, DisplayMetrics metrics) {
        return convertDimension(TypedValue.COMPLEX_UNIT_DIP, px, metrics);
    }

    public static float convertDimension(int unitToConvertTo, float value, DisplayMetrics metrics) {
        float metric;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            return Api34Compat.deriveDimension(unitToConvertTo, value, metrics);
        }
        switch (unitToConvertTo) {
            case TypedValue.COMPLEX_UNIT_PX:
                return value;
            case TypedValue.COMPLEX_UNIT_DIP:
                // A zero metric yields 0 instead of an infinite or NaN result.
                if (metrics.density == 0.0f) {
                    return 0.0f;
                }
                return value / metrics.density;
            case TypedValue.COMPLEX_UNIT_SP:
                if (metrics.scaledDensity == 0.0f) {
                    return 0.0f;
                }
                return value / metrics.scaledDensity;
            case TypedValue.COMPLEX_UNIT_PT:
                if (metrics.xdpi == 0.0f) {
                    return 0.0f;
                }
                // px / xdpi gives inches, and dividing by 1/72 inch per point gives points: 144 px
                // at 144 dpi is 1 in, so 72 pt.
                metric = value / metrics.xdpi;
                value = 0.013888889f;
                break;
            case TypedValue.COMPLEX_UNIT_IN:
                if (metrics.xdpi == 0.0f) {
                    return 0.0f;
                }
                return value / metrics.xdpi;
            case TypedValue.COMPLEX_UNIT_MM:
                if (metrics.xdpi == 0.0f) {
                    return 0.0f;
                }
                // Same path with 1/25.4 inch per millimetre: 254 px at 254 dpi is 1 in, so 25.4
                // mm.
                metric = value / metrics.xdpi;
                value = 0.03937008f;
                break;
            // Before API 34 only the six units above are handled.
            default:
                throw new IllegalArgumentException("Invalid unitToConvertTo " + unitToConvertTo);
        }
        return metric / value;
    }
}
