/*
 * Single-method contract for opening a connection to an address with an integer service type.
 */
package melvinia.hgc.sensors.readers.util;

public interface IConnectionService
{
    public void open(String address, int serviceType);
}
