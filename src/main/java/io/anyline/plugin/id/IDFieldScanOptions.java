/*
 * Converts per-field scan options between JSON input, the fields of an options object and the
 * integer start variables passed to the scanning engine. initDictionaryStartVariableFromJsonObject
 * reads a JSON object of field name to option text, writes the matching FieldScanOption onto the
 * same-named declared field of an MrzFieldScanOptions, DrivingLicenseFieldScanOptions or
 * GermanIdFrontFieldScanOptions object by reflection, and returns field name to integer code.
 * setIdFieldScanOptionsStartVariable reads the declared fields of an options object's runtime
 * class back and builds "$<field>ScanOption" entries for every value that is set and not DEFAULT.
 * Both directions use the same codes, which the FieldScanOption enum holds as 0 to 3.
 */
package io.anyline.plugin.id;

import android.content.Context;

import io.anyline.util.JSONUtil;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handle the optional scanOptions of every field, declared in ScanOptions of children classes.
 */
public class IDFieldScanOptions {
    /**
     * Protected, so instances come only from subclasses or code in this package.
     */
    protected IDFieldScanOptions() {

    }

    /**
     * Reads the scan option of each field from the given JSON object, sets it on the matching field of the
     * given FieldScanOptions object and returns the options as a map of field name to option value.
     *
     * The fields that may be set are the ones declared in the Mrz, DrivingLicense or GermanIdFront
     * FieldScanOptions classes and are looked up via Java reflection.
     */
    public static Map<String, Integer> initDictionaryStartVariableFromJsonObject(Context context,
                                                                                 JSONObject json,
                                                                                 Object fieldScanOptions) {

        // Stays empty when the options object or the JSON is null, or when the options object is
        // none of the three handled classes.
        Map<String, Integer> fieldScanOptionsParameters = new HashMap<>();

        // Remains null for any other options class, and the key loop below is then skipped.
        Field[] fields = null;
        if (fieldScanOptions != null) {
            if (fieldScanOptions instanceof MrzFieldScanOptions)
                fields = MrzFieldScanOptions.class.getDeclaredFields();
            else if (fieldScanOptions instanceof DrivingLicenseFieldScanOptions)
                fields = DrivingLicenseFieldScanOptions.class.getDeclaredFields();
            else if (fieldScanOptions instanceof GermanIdFrontFieldScanOptions)
                fields = GermanIdFrontFieldScanOptions.class.getDeclaredFields();

            if (json != null) {
                // A JSONException raised while converting the JSON is rethrown as an unchecked
                // RuntimeException.
                try {
                    Map<String, Object> map = JSONUtil.toMap(json);
                    // Names of every field declared by the chosen class, used to reject unknown
                    // keys before any reflective lookup.
                    List<String> predefinedFields = new ArrayList<>();

                    if (fields != null) {
                        for (Field f: fields) {
                            predefinedFields.add(f.getName());
                        }
                    }

                    if (map != null && fields != null) {
                        for (Map.Entry<String, Object> field : map.entrySet()) {
                            String fieldName = field.getKey();
                            Object fieldScanOption = field.getValue();

                            // Any key that is not a declared field aborts the whole call with a
                            // RuntimeException, and entries already written to the object stay
                            // set.
                            if (predefinedFields.contains(fieldName)) {
                                try {
                                    // Matching is case-insensitive on the value's toString text,
                                    // so "Optional" and "OPTIONAL" both give OPTIONAL; text other
                                    // than the four names leaves fso null.
                                    FieldScanOption fso = null;
                                    // convert loaded String scanOptions ("mandatory", "optional", "disabled", "default") to FieldScanOption enums
                                    if ("mandatory".equals(fieldScanOption.toString().toLowerCase())) {
                                        fso = FieldScanOption.MANDATORY;
                                    }
                                    else if ("optional".equals(fieldScanOption.toString().toLowerCase())) {
                                        fso = FieldScanOption.OPTIONAL;
                                    }
                                    else if ("disabled".equals(fieldScanOption.toString().toLowerCase())) {
                                        fso = FieldScanOption.DISABLED;
                                    }
                                    else if ("default".equals(fieldScanOption.toString().toLowerCase())) {
                                        fso = FieldScanOption.DEFAULT;
                                    }


                                    // A null fso means unrecognised text, which throws instead of
                                    // setting the field.
                                    if (fso != null) {
                                        // dynamically select which field is set depending on which FieldScanOption object is used
                                        if (fieldScanOptions instanceof MrzFieldScanOptions) {
                                            Field targetField = MrzFieldScanOptions.class.getDeclaredField(fieldName);
                                            // The nested ternary repeats the same text mapping, so
                                            // the field receives the same constant as fso; the
                                            // field is looked up by the JSON key, and a field that
                                            // cannot be set from here raises
                                            // IllegalAccessException, wrapped below.
                                            targetField.set(fieldScanOptions, "mandatory".equals(fieldScanOption.toString().toLowerCase()) ?
                                                    FieldScanOption.MANDATORY : "optional".equals(fieldScanOption.toString().toLowerCase()) ?
                                                    FieldScanOption.OPTIONAL : "disabled".equals(fieldScanOption.toString().toLowerCase()) ?
                                                    FieldScanOption.DISABLED : "default".equals(fieldScanOption.toString().toLowerCase()) ?
                                                    FieldScanOption.DEFAULT : null);
                                        }
                                        else if (fieldScanOptions instanceof DrivingLicenseFieldScanOptions) {
                                            Field targetField = DrivingLicenseFieldScanOptions.class.getDeclaredField(fieldName);
                                            targetField.set(fieldScanOptions, "mandatory".equals(fieldScanOption.toString().toLowerCase()) ?
                                                    FieldScanOption.MANDATORY : "optional".equals(fieldScanOption.toString().toLowerCase()) ?
                                                    FieldScanOption.OPTIONAL : "disabled".equals(fieldScanOption.toString().toLowerCase()) ?
                                                    FieldScanOption.DISABLED : "default".equals(fieldScanOption.toString().toLowerCase()) ?
                                                    FieldScanOption.DEFAULT : null);
                                        } else if (fieldScanOptions instanceof GermanIdFrontFieldScanOptions) {
                                            Field targetField = GermanIdFrontFieldScanOptions.class.getDeclaredField(fieldName);
                                            targetField.set(fieldScanOptions, "mandatory".equals(fieldScanOption.toString().toLowerCase()) ?
                                                    FieldScanOption.MANDATORY : "optional".equals(fieldScanOption.toString().toLowerCase()) ?
                                                    FieldScanOption.OPTIONAL : "disabled".equals(fieldScanOption.toString().toLowerCase()) ?
                                                    FieldScanOption.DISABLED : "default".equals(fieldScanOption.toString().toLowerCase()) ?
                                                    FieldScanOption.DEFAULT : null);
                                        }
                                        // Codes follow the enum: MANDATORY 0, OPTIONAL 1, DISABLED
                                        // 2, anything else (only DEFAULT can reach here) 3; for
                                        // example {"k": "disabled"} sets field k to DISABLED and
                                        // returns {k=2}.
                                        fieldScanOptionsParameters.put(fieldName, fso == FieldScanOption.MANDATORY ? 0 : fso == FieldScanOption.OPTIONAL ? 1 : fso == FieldScanOption.DISABLED ? 2 : 3);
                                    } else {
                                        throw new RuntimeException("The fieldScanOption "+fieldScanOption+"should be one of: mandatory, optional or disabled");
                                    }

                                } catch (IllegalAccessException e) {
                                    // Checked reflection exceptions are wrapped unchecked, so
                                    // callers need no throws clause.
                                    throw new RuntimeException(e);
                                } catch (NoSuchFieldException e) {
                                    throw new RuntimeException(e);
                                }
                            } else {
                                throw new RuntimeException("Parameter name"+fieldName+"not found");
                            }
                        }
                    }
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
            }
        }
        return fieldScanOptionsParameters;
    }

    /**
     * Method that translates the list of java fields (specific for each module) into a Map used to pass the parameters to the module.
     */
    protected static Map<String, Integer> setIdFieldScanOptionsStartVariable(IDFieldScanOptions fieldScanOption) {
        // Only fields declared directly on the runtime class are read, not inherited ones; each
        // must hold a FieldScanOption, otherwise the cast below throws ClassCastException.
        Field[] fields = fieldScanOption.getClass().getDeclaredFields();
        Map<String, Integer> fieldScanOptionsParameters = new HashMap<>();
        if (fields.length > 0 ) {
            for (Field f: fields) { // if java field has a set value other than DEFAULT, add it to the map of start variables
                try {
                    String fieldScanOptionKeyName = "$".concat(f.getName()).concat("ScanOption"); // generate start variable name
                    // Reads the field from the given object, which works for fields this class may
                    // access; otherwise IllegalAccessException is wrapped and rethrown.
                    FieldScanOption fieldScanOptionValue = (FieldScanOption) f.get(fieldScanOption);
                    // Null and DEFAULT fields produce no start variable at all.
                    if (fieldScanOptionValue != null && fieldScanOptionValue != FieldScanOption.DEFAULT) {
                        // The value is the enum's integer code, so a field x holding OPTIONAL
                        // gives the entry "$xScanOption" = 1.
                        fieldScanOptionsParameters.put(fieldScanOptionKeyName, fieldScanOptionValue.getFieldScanOption());
                    }
                } catch (IllegalAccessException e) {
                    throw new RuntimeException(e);
                }
            }

        }
        return fieldScanOptionsParameters;
    }

    /**
     * FieldScanOption enum which defines a fields fieldScanOption.
     */
    public enum FieldScanOption {
        /**
         * These codes are the same numbers initDictionaryStartVariableFromJsonObject returns and
         * fromInt maps back.
         */
        MANDATORY(0),
        OPTIONAL(1),
        DISABLED(2),
        /**
         * Fields with this value are not passed on as start variables.
         */
        DEFAULT(3);

        /**
         * Integer code sent as the start variable value.
         */
        private final int value;

        FieldScanOption(int newValue) {
            value = newValue;
        }

        public final int getFieldScanOption() {
            return value;
        }

        /**
         * Inverse of getFieldScanOption for 0, 1 and 2; every other input, for example -1 or 7,
         * maps to DEFAULT rather than failing.
         */
        public static FieldScanOption fromInt(int value) {
            switch (value) {
                case 0:
                    return MANDATORY;
                case 1:
                    return OPTIONAL;
                case 2:
                    return DISABLED;
                default:
                    return DEFAULT;
            }
        }
    }

}
