package melvinia.hgc.sensors;

/**
 * A sensor that is supported by this service.
 */
public interface ISensor {

    /**
     * The system id identifying the sensor.
     *
     */
    String getSystemId();

}
