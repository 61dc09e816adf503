/*
 * Sends the command for each REQUEST_ action, then hands control back to the reader by setting the
 * matching READ_ action and the READ state. Each command goes out whole in a single out.write
 * call, unlike the reader's byte-at-a-time steps. The set-time command is built from the local
 * clock. HANG_UP makes a last write and sets DONE, which ends the processor loop.
 */
package melvinia.hgc.sensors.readers.omron.internal;

import static melvinia.hgc.sensors.readers.omron.internal.Omron708BTConstants.Action.*;
import static melvinia.hgc.sensors.readers.omron.internal.Omron708BTConstants.State.DONE;
import static melvinia.hgc.sensors.readers.omron.internal.Omron708BTConstants.State.READ;
import static melvinia.hgc.sensors.readers.util.ByteUtils.toByte;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Calendar;

public class Omron708BTDataWriter {
    private Omron708BTDataProcessor processor;
    private OutputStream out;


    public Omron708BTDataWriter(Omron708BTDataProcessor processor, OutputStream out) {
        this.processor = processor;
        this.out = out;
    }

    /**
     * Actions with no case here, such as the READ_ ones, write nothing and leave the state
     * unchanged.
     */
    public void write() throws IOException {
        switch (processor.getAction()) {
            case REQUEST_VERSION:
                writeVersion();
                break;
            case REQUEST_PROFILE_DATA:
                writeProfileData();
                break;
            case REQUEST_NUM_DATA:
                writeNumData();
                break;
            case REQUEST_MEASUREMENT:
                writeGetMeasurement();
                break;
            case REQUEST_SET_TIME:
                setTime();
                break;
            case REQUEST_RESUME_MEM_DATA:
                writerResumeMemoryData();
                break;
            case HANG_UP:
                hangUp();
                break;
        }
    }

    private void writeVersion() throws IOException {
        out.write("".getBytes());
        processor.setAction(READ_VERSION);
        processor.setState(READ);
    }

    private void writeProfileData() throws IOException {
        out.write("".getBytes());
        processor.setAction(READ_PROFILE_DATA);
        processor.setState(READ);
    }

    private void writeNumData() throws IOException {
        out.write("".getBytes());
        processor.setAction(READ_NUM_DATA);
        processor.setState(READ);
    }

    private void writeGetMeasurement() throws IOException {
        out.write(new byte[] {});
        processor.setAction(READ_MEASUREMENT);
        processor.setState(READ);
    }

    private void setTime() throws IOException {
        // Layout: bytes 0 to 3 are a fixed header, bytes 4 to 9 are the date and time, and byte 10
        // is the checksum.
        byte[] data = new byte[11];
        data[0] = 83;
        data[1] = 67;
        data[2] = 76;
        data[3] = 0x0;

        Calendar calendar = Calendar.getInstance();
        // The year is sent as an offset from 2000 and the month as one-based, matching how the
        // reader decodes measurement times; for example, March 2024 is sent as 24 and 3.
        data[4] = toByte(calendar.get(Calendar.YEAR) - 2000);
        data[5] = toByte(calendar.get(Calendar.MONTH) + 1);
        data[6] = toByte(calendar.get(Calendar.DAY_OF_MONTH));
        data[7] = toByte(calendar.get(Calendar.HOUR_OF_DAY));
        data[8] = toByte(calendar.get(Calendar.MINUTE));
        data[9] = toByte(calendar.get(Calendar.SECOND));
        // XOR checksum over the date and time bytes
        data[10] = toByte(data[4] ^ data[5] ^ data[6] ^ data[7] ^ data[8] ^ data[9]);

        // The whole 11-byte command is written before the switch to READ, so readSetTime reads the
        // acknowledgement.
        out.write(data);

        processor.setAction(READ_SET_TIME);
        processor.setState(READ);
    }

    private void writerResumeMemoryData() throws IOException {
        out.write("".getBytes());
        processor.setAction(READ_RESUME_MEM_DATA);
        processor.setState(READ);
    }

    private void hangUp() throws IOException {
        out.write(new byte[] {});
        // This is the only step that ends the exchange after a successful flow; the action stays
        // HANG_UP.
        processor.setState(DONE);
    }
}
