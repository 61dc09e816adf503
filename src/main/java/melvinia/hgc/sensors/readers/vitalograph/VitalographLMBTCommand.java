package melvinia.hgc.sensors.readers.vitalograph;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class VitalographLMBTCommand {
    
    /** 
     * Destination Device Identification ('F')
     */
    public static final byte DIdst = 0x46;

    /**
     * Source Device Identification ('V')
     */
    public static final byte DIsrc = 0x56;

    /**
     * Start of Transmission
     */
    public static final byte STX = 0x02;

    /**
     * End of Transmission
     */
    public static final byte ETX = 0x03;
    
    /**
     * Automatic single test data
     */
    public static final String AUTOMATIC_SINGLE_TEST_MSGID = "TD";
    
    /**
     * Real Time Clock Data
     */
    public static final String SET_TIME_MSGID = "ST";
    
    /**
     * Device Information 
     */
    public static final String DEVICE_REVISION_MSGID = "DI";
    
    public static final byte DEVICE_REVISION_CMD = 0x02;
    
    /**
     * Device Information 
     */
    public static final String DEVICE_ID_MSGID = "ID";
    
    public static final byte DEVICE_ID_CMD = 0x01;
    
    /**
     * Clear Memory
     */
    public static final String CLEAR_MEMORY_MSGID = "CM";
    
    public static final byte CLEAR_MEMORY_CMD = 0x03;
    
    /**
     * Set Clock
     */
    public static final byte SET_DATE_CMD = 0x04;
    
    /**
     * Acknowledged
     */
    public static final byte ACK = 0x06;
    
    /**
     * Not Acknowledged
     */
    public static final byte NAK = 0x15;
    
    private String messageId;
    
    private byte[] data;
    
    public VitalographLMBTCommand(String messageId, byte[] data) {
        this.messageId = messageId;
        this.data = data;
    }
    
    /**
     * Builds a frame of STX, DIdst, DIsrc, the message ID bytes, any data bytes, ETX, then a
     * checksum byte and a trailing zero. A null or empty data array adds no bytes.
     */
    public byte[] getMessage() throws IOException {
        ByteArrayOutputStream cmd = new ByteArrayOutputStream();
        
        // Start of Transmission
        cmd.write(STX);
        
        // Destination Device Identification
        cmd.write(DIdst);
        
        // Source Device Identification
        cmd.write(DIsrc);
        
        // Message ID
        cmd.write(messageId.getBytes());
        
        // Data bytes
        if (data != null && data.length > 0) cmd.write(data);

        
        // End of Transmission
        cmd.write(ETX);
        
        // The checksum covers every byte from STX through ETX inclusive, so it must be computed
        // after ETX is written and before the checksum itself is appended.
        byte[] cmdBytes = cmd.toByteArray();
        
        int checksum = 0x00;
        for (int i = 0; i < cmdBytes.length; i++)
            checksum = checksum ^ cmdBytes[i];
        
        // Only the low eight bits are written. Example: for bytes 0x02, 0x46, 0x56 the XOR is
        // 0x12.
        cmd.write(checksum);

        // trailing zero byte
        cmd.write(0x00);
        
        return cmd.toByteArray();
    }

    public String getMessageID() {
        return messageId;
    }

}
