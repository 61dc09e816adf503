package melvinia.hgc.sensors.readers.hdp.internal;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Calendar;

import melvinia.hgc.sensors.readers.util.ByteUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds each outgoing message in memory from the processor's current action and sends it to the
 * stream in one write.
 */
public class HdpDataWriter {
    
    /**
     * Logs under the reader's class name, so its output sits in the same logger as the reader's.
     */
    private static final Logger log = LoggerFactory.getLogger(HdpDataReader.class);

    //Invoke id of outgoing requests, incremented before each use.
    private short invokeIdCounter = 0;

    private HdpDataProcessor processor;
    private OutputStream out;

    public HdpDataWriter(HdpDataProcessor processor, OutputStream out) {
        this.processor = processor;
        this.out = out;
    }

    public void write(Short invokeId) throws IOException {
        // The default next state is READ; only the association and release cases change it.
        processor.setState(HdpConstants.State.READ);
        
        ByteArrayOutputStream bs = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bs);
        switch (processor.getAction()) {
            case SEND_AARE:
                writeAssociationResponse(dos);
                
                // Write again
                processor.setAction(HdpConstants.Action.SEND_SET_TIME);
                processor.setState(HdpConstants.State.WRITE);
                break;
            case SEND_PRST_MDS_REQUEST:
                // Pre-increment means the first request uses id 1; the short counter wraps to
                // negative values after 32767.
                writeMdsRequest(dos, ++invokeIdCounter);
                break;
            case SEND_PRST_RESPONSE:
                writePrstResponse(dos, invokeId);
                break;
            case SEND_SET_TIME:
                writeSetTime(dos, ++invokeIdCounter);
                break;
            case SEND_RLRE:
                writeAssociationReleaseResponse(dos);
                processor.setState(HdpConstants.State.DONE);
                break;
            // Any other action writes zero bytes, and the state still moves to READ.
            default:
                break;
        }
        final byte[] buf = bs.toByteArray();

        //Actual writing takes place here!
        out.write(buf);
        
        //Just for logging/printing!
        log.debug(">>>---------------");
        log.debug("data: \n" + ByteUtils.byte2hex(buf));
        log.debug("------------------");
    }

    // Precondition: dos was created from a ByteArrayOutputStream
    // Post-condition: common header and body are written to dos
    void writePrstResponse(DataOutputStream dos, Short invokeId) throws IOException {
        dos.writeShort(-6400);
        // Each length counts only the bytes after it: 18 covers the 20-byte message minus this
        // header, and 16 covers the rest after that.
        dos.writeShort(18);
        dos.writeShort(16);
        dos.writeShort(invokeId);
        dos.writeShort(HdpConstants.InvokeIDType.EventReportResultSimple.value());
        dos.writeShort(10);
        dos.writeShort(0);
        dos.writeInt(0);
        dos.writeShort(HdpConstants.MDCPartObject.MDC_NOTI_SCAN_REPORT_FIXED.value());
        dos.writeShort(0);
    }

    // Precondition: dos was created from a ByteArrayOutputStream
    // Post-condition: common header and body are written to dos
    void writeSetTime(DataOutputStream dos, Short invokeId) throws IOException {
        dos.writeShort(-6400);
        // Lengths run 26, 24 and 18 with the same rule; the 12 counts the 8 time bytes plus the
        // trailing int.
        dos.writeShort(26);
        dos.writeShort(24);
        dos.writeShort(invokeId);
        dos.writeShort(HdpConstants.InvokeIDType.ActionConfirmedArgumentSimple.value());
        dos.writeShort(18);
        dos.writeShort(0);
        dos.writeShort(HdpConstants.MDCPartObject.MDC_ACT_SET_TIME.value());
        dos.writeShort(12);
        writeAbsoluteTime(dos);
        dos.writeInt(0);
    }

    private void writeAbsoluteTime(DataOutputStream dos) throws IOException {
        Calendar cal = Calendar.getInstance();
        int year = cal.get(Calendar.YEAR);
        int year1 = year / 100;
        // Example: 2024 splits into 20 and 24, each written as one BCD byte.
        int year2 = year - year1 * 100;
        int month = cal.get(Calendar.MONTH) + 1;
        int date = cal.get(Calendar.DATE);
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int minute = cal.get(Calendar.MINUTE);
        int second = cal.get(Calendar.SECOND);
        dos.writeByte(absTimeByte(year1));//year
        dos.writeByte(absTimeByte(year2));//year
        dos.writeByte(absTimeByte(month));//month
        dos.writeByte(absTimeByte(date));//date
        dos.writeByte(absTimeByte(hour));//hour
        dos.writeByte(absTimeByte(minute));//min
        dos.writeByte(absTimeByte(second));//sec
        dos.writeByte(0);//msec
    }

    // Encodes a decimal value as a BCD byte
    private int absTimeByte(int b) {
        // Example: 24 becomes "24", which read as hex is 0x24 (36); the input needs to stay in 0
        // to 99 to fit one byte.
        return Integer.valueOf(Integer.toString(b, 10), 16);
    }

    // Precondition: dos was created from a ByteArrayOutputStream
    // Post-condition: common header and body are written to dos
    void writeAssociationResponse(DataOutputStream dos) throws IOException {
        //Write associate header
        dos.writeShort(-7424);
        // 44 counts every byte after this field down to the final ext length.
        dos.writeShort(44);

        //Association Response
        dos.writeShort(HdpConstants.AssociateResult.Accepted.value());

        //Encode the data_proto and data_proto_list
        dos.writeShort(HdpConstants.DataProtoId.ManufacturerSpecific.value());
        dos.writeShort(38);

        dos.writeInt(Integer.MIN_VALUE);
        // Written as a short, 32768 shows up as the bytes 0x80 0x00.
        dos.writeShort(32768);
        dos.writeInt(Integer.MIN_VALUE);
        dos.writeInt(0);
        dos.writeInt(Integer.MIN_VALUE);

        //Length of the following 8-byte id
        dos.writeShort(8);

        dos.writeByte(109); // m
        dos.writeByte(121); // y
        dos.writeByte(109); // m
        dos.writeByte(111); // o
        dos.writeByte(98); // b
        dos.writeByte(105); // i
        dos.writeByte(108); // l
        dos.writeByte(101); // e

        //Config Id 16 bit per the specs
        dos.writeShort(HdpConstants.ConfigId.ManagerConfigResponse.value());
        dos.writeShort(0);

        //simple config struct length
        dos.writeShort(0);
        //count
        dos.writeShort(0);
        //ext length
        dos.writeShort(0);
    }

    void writeAssociationReleaseResponse(DataOutputStream dos) throws IOException {
        //Write release response header
        dos.writeShort(-6912);
        // The body is just the 2-byte zero that follows.
        dos.writeShort(2);
        dos.writeShort(0);
    }

    // Precondition: dos was created from a ByteArrayOutputStream
    // Post-condition: common header and body are written to dos
    void writeMdsRequest(DataOutputStream dos, Short invokeId) throws IOException {
        //Get MDS Attributes for the ST specialization
        dos.writeShort(-6400);
        //Length of the BBB
        dos.writeShort(14);
        //Length of the std specialization
        dos.writeShort(12);
        dos.writeShort(invokeId);
        dos.writeShort(HdpConstants.InvokeIDType.GetArgumentSimple.value());
        dos.writeShort(6);
        dos.writeShort(0);
        dos.writeShort(0);
        dos.writeShort(0);
    }

}
