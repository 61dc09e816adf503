/*
 * Callback contract for reading progress, for a sink of finished readings, and for failures passed
 * as exceptions.
 */
package melvinia.hgc.sensors;

public interface SensorListener {
	public void progress (SensorReadingProgress progress);
	public void acceptSensorReadings(SensorReadingSink sink);
	public void error (Exception e);
}
