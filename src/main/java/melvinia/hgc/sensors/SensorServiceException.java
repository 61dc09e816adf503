/*
 * Unchecked base exception carrying an optional message; InvalidSensorConfigurationException and
 * UnknownSensorModelException extend it.
 */
package melvinia.hgc.sensors;

public class SensorServiceException extends RuntimeException {

    private static final long serialVersionUID = -6916937475441586333L;

    public SensorServiceException() {
        super();
    }

    public SensorServiceException(String message) {
        super(message);
    }

}
