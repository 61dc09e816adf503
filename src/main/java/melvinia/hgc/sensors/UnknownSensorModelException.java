/*
 * An unchecked SensorServiceException subtype; SensorRegistry.getReader throws it when no reader
 * is registered for the requested id.
 */
package melvinia.hgc.sensors;

public class UnknownSensorModelException extends SensorServiceException {

    private static final long serialVersionUID = 461159436105110278L;

    public UnknownSensorModelException() {
        super();

    }

    public UnknownSensorModelException(String message) {
        super(message);
    }

}
