/*
 * Contract to start reading a sensor by system id into a given sink, or stop.
 */
package melvinia.hgc.sensors;

import java.util.Map;

public interface SensorService {

    public void startReading(String systemId, SensorReadingSink resultSink, Map<String, String> sensorRequestOptions);

    public void stopReading();
}
