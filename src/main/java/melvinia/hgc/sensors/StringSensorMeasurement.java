/*
 * Holds a measurement whose string value is used unchanged as its display text, its string value
 * and its checksum text.
 */
package melvinia.hgc.sensors;

public class StringSensorMeasurement extends SensorMeasurement {

	private String value;

	public StringSensorMeasurement() {
		super();
	}

	public StringSensorMeasurement(String type, String unit, String value) {
		super(type, unit);
		this.value = value;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		// Stores the argument's toString form, so any object is accepted; a null argument throws
		// NullPointerException.
		this.value = value.toString();
	}

	protected String valueToString() {
		return value;
	}

	public String stringValue() {
		return value;
	}

	public String checksumValue() {
		return stringValue();
	}

	@Override
	public boolean isBlank() {
		// Only null or "" count as blank; a value of spaces is not blank.
		return value == null || value.isEmpty();
	}
}
