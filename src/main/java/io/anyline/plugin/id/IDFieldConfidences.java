package io.anyline.plugin.id;

import android.content.Context;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * The minimum confidence (0 to 100) of each field, declared as the Integer fields of the
 * subclasses; an unset field (null) keeps the module's own minimum.
 */
public class IDFieldConfidences {

    /**
     * Protected: only subclasses declare the fields to set.
     */
    protected IDFieldConfidences() {
    }

    /** Sets the fields named in the JSON; an unknown field or a value outside 0 to 100 is refused. */
    public static Map<String, Integer> initDictionaryStartVariableFromJsonObject(Context context, JSONObject json,
            IDFieldConfidences confidences) {
        Map<String, Integer> values = new HashMap<>();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String name = keys.next();
            // A missing or non-numeric value falls back to -1 and is refused; 50.7 becomes 50.
            int value = json.optInt(name, -1);
            if (value < 0 || value > 100) {
                throw new RuntimeException("The minimum confidence of " + name + " must be between 0 and 100");
            }
            try {
                // Only the subclass's own declared fields count; inherited fields are not found.
                confidences.getClass().getDeclaredField(name).set(confidences, value);
            } catch (NoSuchFieldException | IllegalAccessException e) {
                // A bad key ends the loop, and the fields named before it stay set.
                throw new RuntimeException("Parameter name " + name + " not found", e);
            }
            // Keyed by the JSON name, not by the start variable name.
            values.put(name, value);
        }
        return values;
    }

    /** The start variables ("$" + field + "MinConfidence") of the fields that are set. */
    protected static Map<String, Integer> setIdMinFieldConfidenceStartVariable(IDFieldConfidences confidences) {
        Map<String, Integer> variables = new HashMap<>();
        // Every declared field must be an Integer, or the cast below fails.
        for (Field field : confidences.getClass().getDeclaredFields()) {
            try {
                Integer value = (Integer) field.get(confidences);
                if (value != null) {
                    // "dateOfBirth" set to 80 gives "$dateOfBirthMinConfidence" = 80.
                    variables.put("$" + field.getName() + "MinConfidence", value);
                }
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }
        return variables;
    }
}
