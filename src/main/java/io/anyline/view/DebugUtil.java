package io.anyline.view;

import at.bravalia.anyline.AnylineDebugListener;

/**
 * Which of a module's variables go to a debug listener: the engine's own variables (named with a
 * leading "$"), except images, which are too large to report.
 */
public final class DebugUtil {

    private DebugUtil() {
    }

    public static boolean isVariableAllowedForDebugReporting(String name) {
        // Null names are refused; "image" is matched in any case anywhere in the name, so
        // "$ImageSize" is refused too.
        return name != null && name.startsWith("$") && !name.toLowerCase().contains("image");
    }

    public static void reportDebugVariableForListener(String name, Object value, AnylineDebugListener listener) {
        // Does not check the name itself; pair it with isVariableAllowedForDebugReporting.
        listener.onDebug(name, value);
    }
}
