/*
 * Maps a command byte to a command; getCommand returns null for every input.
 */
package melvinia.hgc.sensors.readers.viasys;

public class ViaSysAM1BTCommandFactory
{
    public ViaSysAM1BTCommand getCommand(byte command)
    {
        return null;
    }
}
