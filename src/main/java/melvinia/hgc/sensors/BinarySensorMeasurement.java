/*
 * Holds a measurement whose value is a raw byte array, with a second byte array used only for
 * checksum text; both arrays become text through Base64 encoding.
 */
package melvinia.hgc.sensors;

import org.apache.commons.codec.binary.Base64;

public class BinarySensorMeasurement extends SensorMeasurement {

	byte[] value, data;

	public BinarySensorMeasurement(String type, String unit, byte[] value) {
		super(type, unit);
		this.value = value;
	}

	@Override
	public Object getValue() {
		return value;
	}

	@Override
	public void setValue(Object value) {
		this.value = (byte[]) value;
	}

	public byte[] getData() {
		return data;
	}

	public void setData(byte[] data) {
		this.data = data;
	}

	@Override
	public String stringValue() {
		return new String(Base64.encodeBase64(value));
	}

	@Override
	public String checksumValue() {
		// Checksum text comes from data, not value, so two measurements with equal values can
		// still give different checksum strings.
		return new String(Base64.encodeBase64(data));
	}

	@Override
	public boolean isBlank() {
		// Only the value counts here; the data array does not affect blankness.
		return value == null || value.length == 0;
	}

	/**
	 * toString shows this fixed label and never prints the bytes.
	 */
	protected String valueToString() {
		return "binary data";
	}
}
