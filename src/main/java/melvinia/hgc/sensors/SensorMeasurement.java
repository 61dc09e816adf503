/*
 * Abstract base for one measured value with a type string, a unit, an ordered list of designation
 * tags and optional JSON extra info. Subclasses supply the value, its display text, its checksum
 * text and a blankness test. checkSumString, equals and hashCode combine type, unit and the
 * designation list's toString form with these subclass hooks, so designations affect equality and
 * checksums while extra info does not.
 */
package melvinia.hgc.sensors;

import java.util.ArrayList;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.json.JSONObject;

public abstract class SensorMeasurement {

    private String type, unit;

    /**
     * Insertion order is kept and duplicates are allowed; getDesignations hands out this live
     * list, so callers can change it directly.
     */
    private ArrayList<String> designations = new ArrayList<String>();

    JSONObject extraInfo;

    public SensorMeasurement() {

    }

    public SensorMeasurement(String type, String unit) {
        this.type = type;
        this.unit = unit;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public JSONObject getExtraInfo() {
        return extraInfo;
    }

    public void setExtraInfo(JSONObject extraInfo) {
        this.extraInfo = extraInfo;
    }

    public ArrayList<String> getDesignations() {
        return designations;
    }

    public void addDesignation(String designation) {
        designations.add(designation);
    }

    /**
     * ArrayList.toString gives text such as "[reading_low, control_reading]", so the same tags in
     * another order make measurements unequal and change their checksums.
     */
    private String getDesignationString() {
        return designations.toString();
    }

    public abstract Object getValue();

    public abstract void setValue(Object value);

    public abstract String stringValue();

    public abstract String checksumValue();

    public abstract boolean isBlank();

    protected abstract String valueToString();

    /**
     * A null type or unit is skipped rather than appended as "null". Example: checksum value
     * "120", type "sbp", unit "mmHg" and no designations give "120sbpmmHg[]".
     */
    public String checkSumString() {
        String ret = checksumValue();
        if (type != null)
            ret += type;
        if (unit != null)
            ret += unit;
        ret += getDesignationString();

        return ret;
    }

    public boolean equals(Object object) {
        if (object == null) {
            return false;
        }

        // An exact class match is required, so a subclass instance never equals an instance of
        // another measurement class, even with the same fields.
        if (object.getClass() != this.getClass()) {
            return false;
        }

        SensorMeasurement that = (SensorMeasurement) object;

        // EqualsBuilder compares array values element by element, so two binary measurements
        // holding the same bytes are equal.
        return new EqualsBuilder()
                .append(this.getType(), that.getType())
                .append(this.getValue(), that.getValue())
                .append(this.getUnit(), that.getUnit())
                .append(this.getDesignationString(), that.getDesignationString()).isEquals();
    }

    /**
     * Uses the same four fields as equals, so equal measurements always share a hash code.
     */
    public int hashCode() {
        // use the two non-zero, odd numbers as initial values
        return new HashCodeBuilder(99, 19).append(this.getType())
                .append(this.getValue()).append(this.getUnit())
                .append(this.getDesignationString()).toHashCode();
    }

    public String toString() {
        // Unlike checkSumString, a null type or unit is printed here as "null".
        return type + " = " + valueToString() + " " + unit;
    }

}
