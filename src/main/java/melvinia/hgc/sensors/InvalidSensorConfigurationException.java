/*
 * An unchecked SensorServiceException subtype carrying only an optional message, so handlers of
 * the base type also catch it.
 */
package melvinia.hgc.sensors;

public class InvalidSensorConfigurationException extends SensorServiceException {
    private static final long serialVersionUID = -6560027019758032219L;

    public InvalidSensorConfigurationException() {
        super();
    }

    public InvalidSensorConfigurationException(String message) {
        super(message);
    }

}
