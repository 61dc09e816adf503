package at.bravalia.anyline.util;

/** Numbers from the engine's loosely typed values. */
public final class NumUtil {

    private NumUtil() {
    }

    /** A number, or a string holding one, as an int; anything else gives 0. */
    public static int asInteger(Object value) {
        if (value instanceof Number) {
            // Truncates toward zero, so 3.9 gives 3 and -3.9 gives -3.
            return ((Number) value).intValue();
        }
        try {
            // Parsed as a double first, so "3.9" gives 3 and "1e3" gives 1000. NaN gives 0, and
            // out-of-range values clamp to the int limits.
            return value == null ? 0 : (int) Double.parseDouble(value.toString().trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** A number, or a string holding one, as a float; anything else gives 0. */
    public static float asFloat(Object value) {
        if (value instanceof Number) {
            return ((Number) value).floatValue();
        }
        try {
            // Blank or non-numeric text, such as "abc", gives 0.
            return value == null ? 0f : Float.parseFloat(value.toString().trim());
        } catch (NumberFormatException e) {
            return 0f;
        }
    }
}
