package at.bravalia.anyline.models;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/** The engine's raw output: its result variables by name. */
public class AnylineRawResult {

    private final Map<String, String> values;

    public AnylineRawResult(Map<String, String> values) {
        // Copied, so later changes to the caller's map don't show. Iteration keeps the source
        // map's order, and a null map throws.
        this.values = Collections.unmodifiableMap(new LinkedHashMap<>(values));
    }

    /** The value of the named result variable, or null. */
    public String get(String name) {
        return values.get(name);
    }

    public Map<String, String> getValues() {
        return values;
    }
}
