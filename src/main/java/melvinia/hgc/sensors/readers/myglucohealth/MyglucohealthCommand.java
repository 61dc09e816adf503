package melvinia.hgc.sensors.readers.myglucohealth;

/**
 * 
 * <p>
 * Represents command thats is send to myglucohealth glucometer
 * over serial port.
 * 
 */
public class MyglucohealthCommand {

    /**
     * Command id
     */
    private int command;

    public MyglucohealthCommand(int command) {
        super();
        // The id is stored but never read by this class.
        this.command = command;
    }

    /**
     * Raw command bytes; none at this level.
     */
    public byte[] getCommandData() {
        // Callers must handle null, since no bytes are built here.
        return null;
    }
}
