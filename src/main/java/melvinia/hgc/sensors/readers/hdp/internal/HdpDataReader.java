/*
 * Decodes messages from an input stream, each framed as a two-byte choice tag, a two-byte unsigned
 * length and a body of that length, and turns each tag into the next action and state on the
 * shared processor. Data messages are parsed into blood pressure readings that accumulate in a
 * list. Each call to read consumes exactly one framed message, so callers loop on it while the
 * processor's state asks for reading.
 */
package melvinia.hgc.sensors.readers.hdp.internal;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;

import melvinia.hgc.sensors.readers.util.ByteUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HdpDataReader {
    
    private static final Logger log = LoggerFactory.getLogger(HdpDataReader.class);
    
    /**
     * Holds the invoke id of the most recent data message whose header was parsed; it stays null
     * until the first data message arrives and is what read returns after every message.
     */
    private Short invokeId;
    
    private HdpDataProcessor processor;
    private DataInputStream in;
    
    /**
     * Only grows: each accepted reading is appended and nothing in this class removes entries.
     */
    ArrayList<DataBPC> dataArray;

    public HdpDataReader(HdpDataProcessor processor, InputStream input) {
        this.processor = processor;
        this.in = new DataInputStream(input);
        dataArray = new ArrayList<>();
    }
    
    public int getTotalReadings() {
        return dataArray.size();
    }

    /**
     * Hands out the live list itself, so callers see later readings and can modify it.
     */
    public ArrayList<DataBPC> getDataArray() {
        return dataArray;
    }

    public Short read() throws IOException {
        
        short apduChoice = in.readShort();
        
        // The body is read in full even for tags that are ignored, which keeps the stream aligned
        // on the next message header; a stream that ends early makes readFully throw EOFException.
        int choiceLength = in.readUnsignedShort();
        byte[] data = new byte[choiceLength];
        in.readFully(data);
        
        log.debug("<<<------------------");
        log.debug(String.format("apduChoice: 0x%02X", apduChoice));
        log.debug("choiceLength: " + choiceLength);
        log.debug("data: \n" + ByteUtils.byte2hex(data));
        log.debug("------------------");
        
        // The tag is compared as a signed short, so these negative constants match tags whose high
        // bit is set.
        if (apduChoice == -7680) { //association request
            
            associationRequestResponse();
            
        } else if (apduChoice == -7168) { //release request
            
            releaseRequestResponse();
            
        } else if (apduChoice == -6400) { //data message
            
            // When parsing returns false no state is set here, so the processor keeps whatever
            // state it had before this message.
            if (parseData(data)) {
                dataResponse();
            }
            
        } else if (apduChoice == -6656) { //session ends
            done();
        } else {
            keepReading();
        }
        
        // For non-data messages this returns the id left over from an earlier data message, or
        // null.
        return invokeId;
        
    }

    private void associationRequestResponse() {
        processor.setAction(HdpConstants.Action.SEND_AARE);
        processor.setState(HdpConstants.State.WRITE);
    }

    private void releaseRequestResponse() {
        processor.setAction(HdpConstants.Action.SEND_RLRE);
        processor.setState(HdpConstants.State.WRITE);
    }

    private void dataResponse() {
        processor.setAction(HdpConstants.Action.SEND_PRST_RESPONSE);
        processor.setState(HdpConstants.State.WRITE);
    }

    private void keepReading() {
        processor.setState(HdpConstants.State.READ);
    }

    private void done() {
        processor.setState(HdpConstants.State.DONE);
    }

    private boolean parseData(byte[] data) throws IOException {
        // The local stream shadows the field and reads only the body, so a body shorter than the
        // expected layout throws EOFException instead of consuming the next message.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        in.readShort(); //ST-SPECIALIZATION
        
        // Stored before the type is checked, so error and unexpected messages also replace the id
        // that read returns.
        invokeId = in.readShort();
        
        HdpConstants.InvokeIDType invokeType = HdpConstants.InvokeIDType.get(in.readShort());
        // get() may hand back null for unknown codes; the log lines below then print null.
        if (invokeType == HdpConstants.InvokeIDType.ErrorResult) {
            //Error event.
            in.readShort();
            HdpConstants.RoerErrorValue eventType = HdpConstants.RoerErrorValue.get(in.readShort());
            
            log.debug("====================================================");
            log.debug("error      : " + eventType);
            log.debug("====================================================");
        } else if (invokeType == HdpConstants.InvokeIDType.ActionResultSimple) {
            //If it's not error.
            in.readShort();
            in.readUnsignedShort();
            HdpConstants.MDCPartObject eventType = HdpConstants.MDCPartObject.get(in.readShort());
            
            log.debug("====================================================");
            log.debug("Invoke type      : " + invokeType);
            log.debug("eventType        : " + eventType);
            log.debug("====================================================");
        } else if (invokeType == HdpConstants.InvokeIDType.ConfirmedEventReportArgumentSimple) {
            //If the event is MDC_NOTI_SCAN_REPORT_MP_FIXED, we focus on getting blood pressure data
            //Otherwise, we print unexpected event type and return false.
            in.readShort();
            in.readUnsignedShort();
            in.readInt();
            HdpConstants.MDCPartObject eventType = HdpConstants.MDCPartObject.get(in.readShort());
            // Only this branch returns true; every other invoke type or event type falls through
            // to false.
            if (eventType == HdpConstants.MDCPartObject.MDC_NOTI_SCAN_REPORT_MP_FIXED) {
                in.readShort();
                in.readShort();
                in.readShort();
                in.readShort();
                //Time Stamp
                in.readShort();
                in.readShort();
                in.readShort();
                in.readShort();
                in.readShort();
                in.readShort();
                // Decides whether the optional flag block follows the pulse block.
                short matchCount = in.readShort();
                //SUBSET_OBJ_CREATE_EVENT_FIXED
                in.readShort();
                // Read as signed shorts; the log lines print them signed while the stored reading
                // gets them unsigned.
                short systolic = in.readShort();
                short diastolic = in.readShort();
                short map = in.readShort();
                //Human readable date-time format.
                Calendar cal  = this.readAbsoluteTime(in);
                //SUBSET_OBJ_CREATE_EVENT_VAR
                in.readShort();
                in.readShort();
                //Heartbeat value
                short pulse = in.readShort();
                //Heartbeat timestamp
                this.readAbsoluteTime(in);
                
                //Optional flag 
                short flag = 0;
                // With a count of 2 or less, no flag block is read and the flag stays 0.
                if (matchCount > 2) {
                    in.readShort();
                    in.readShort();
                    flag = in.readShort();
                    this.readAbsoluteTime(in);
                }

                
                log.debug("====================================================");
                log.debug("date      : " + cal.getTime());
                log.debug("sys       : " + systolic);
                log.debug("dia       : " + diastolic);
                log.debug("map       : " + map);
                log.debug("pulse     : " + pulse);
                log.debug("flag      : " + flag);
                log.debug("====================================================");

                // Masking turns each signed short into its unsigned value, for example a raw -128
                // becomes 65408.
                DataBPC dataBPC = new DataBPC(cal, systolic & 0xFFFF, diastolic & 0xFFFF, map & 0xFFFF,
                        pulse & 0xFFFF, flag & 0xFFFF);
                dataArray.add(dataBPC);
                return true;
            } else {
                log.debug("====================================================");
                log.debug("Unexpected eventType      : " + eventType);
                log.debug("====================================================");
            }
        } else {
            log.debug("====================================================");
            log.debug("Unexpected Invoke type      : " + invokeType);
            log.debug("====================================================");
        }
        return false;
    }
    
    /**
     * Consumes exactly eight bytes, each a BCD digit pair converted through absTimeByte; the final
     * byte is converted and then dropped.
     */
    private Calendar readAbsoluteTime(DataInputStream in) throws IOException {
        int centiYear = in.readUnsignedByte();
        int year2digit = in.readUnsignedByte();
        int month = in.readUnsignedByte();
        int date = in.readUnsignedByte();
        int hour = in.readUnsignedByte();
        int min = in.readUnsignedByte();
        int sec = in.readUnsignedByte();
        int msec = in.readUnsignedByte(); //dsec
        centiYear = absTimeByte(centiYear);
        year2digit = absTimeByte(year2digit);
        month = absTimeByte(month);
        date = absTimeByte(date);
        hour = absTimeByte(hour);
        min = absTimeByte(min);
        sec = absTimeByte(sec);
        absTimeByte(msec);

        // The test runs on the converted value, so it matches the decimal month number after BCD
        // decoding.
        if (month == 95) { //no usable time, fall back to now
            return Calendar.getInstance();
        }
        Calendar cal = Calendar.getInstance();
        // Calendar months are zero-based, so a month byte 0x12 decodes to 12 and is set as 11;
        // milliseconds keep the value from getInstance because set does not clear them.
        cal.set(centiYear * 100 + year2digit, month - 1, date,
                hour, min, sec);
        return cal;
    }

    /**
     * Prints the byte in hex and parses that text as decimal, so 0x31 gives 31; a byte containing
     * a hex digit above 9 makes valueOf throw NumberFormatException.
     */
    private int absTimeByte(int b) {
        /* BCD byte: its hex digits read as a decimal number */
        return Integer.valueOf(Integer.toString(b, 16));
    }
}
