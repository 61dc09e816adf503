package melvinia.hgc.sensors.readers.viasys;

public class ViaSysAM1BTConstants
{ 
    public enum States
    {
        SYNC, READVERSION, ENABLECRC, READSETTINGS, SETPATIENTID, SETDATE, SETTIME, SETDISPLAYPAR, 
        SETALARM, SETYELLOW, SETGREEN, SETVAR, SETDAYLIGHT, SETBESTVALUE, GETNUMMEASUREMENTS, 
        GETMEASUREMENTS, GETKEYS, DELETEDATA, DISCONNECT, NONE
    }
    //#region Parameters
    /** Forced Vital Capacity */
    public static final String PARAM_FVC = "7900";
    /** Peak Expiratory flow */
    public static final String PARAM_PEF = "7901";
    /** Forced Expiratory Volume for 1 sec */
    public static final String PARAM_FEV1 = "7902";
    /** Forced Expiratory flow at 75% of the vital capacity */
    public static final String PARAM_FEF75 = "7903";
    /** Forced Expiratory flow at 50% of the vital capacity */
    public static final String PARAM_FEF50 = "7904";
    /** Forced Expiratory flow at 25% of the vital capacity */
    public static final String PARAM_FEF25 = "7905";
    /** Forced Expiratory flow at 75-25% of the vital capacity */
    public static final String PARAM_FEF7525 = "7906";
    /** Patient ID number */
    public static final String PARAM_PATIENTID = "3600";
    /** Measured Data: Date */
    public static final String PARAM_DATE = "7908";
    /** Measured Data: Time */
    public static final String PARAM_TIME = "7909";
    /** Measured Data: Mode symbol */
    public static final String PARAM_MODE = "7911";
    /** End of data in reply marker */
    public static final String PARAM_END = "8540";
    
    /**
     * Matches the length of ENDOFBLOCK: seven characters plus CR and LF.
     */
    public static final int ENDOFBLOCKLEN = 9;
    
    public static final String ENDOFBLOCK = "0098540\r\n";
    
    //#endregion
    
    public static final byte SYNC_CHAR =  (byte) 0x05;
    public static final byte ACK_CHAR = (byte) 0x06;
    public static final byte  NAK_CHAR = (byte) 0x15;
    
    /**
     * Values a decoder returns from processByte to tell the link layer whether to read on.
     */
    public static final int KEEP_READING = 1;
    public static final int DONE_READING = 0;
}
