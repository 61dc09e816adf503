/*
 * Collects bytes from a Vitalograph serial exchange into a frame buffer and decodes finished
 * frames into a device id, a revision number or a VitalographReading. Callers pass each byte to
 * processByte, together with flags saying whether an acknowledgement byte is expected and whether
 * the handshake flag is set. A frame is parsed only once hasData sees its end, and parseData
 * chooses the frame type from text at fixed offsets. Results are read through the getters, and
 * reset must be called between exchanges, because the buffer and the ack/nak flags otherwise keep
 * their contents.
 */
package melvinia.hgc.sensors.readers.vitalograph.internal;

import java.io.ByteArrayOutputStream;
import java.util.Calendar;

import melvinia.hgc.sensors.readers.vitalograph.VitalographReading;

public class VitalographDataDecoder {

    private ByteArrayOutputStream buffer;
    /**
     * Latched: once set by the single byte examined while waiting, these stay set until reset, so
     * later bytes cannot overwrite them.
     */
    private boolean ackReceived = false;
    private boolean nakReceived = false;
    /**
     * Copied from isHandshaken on every byte; while it is set, hasData reports data as soon as an
     * ack or nak has arrived.
     */
    private boolean onlyACK;
    private String deviceId;
    private int revision;
    private VitalographReading reading;

    public VitalographDataDecoder() {
        this.buffer = new ByteArrayOutputStream();
    }

    /**
     * While an acknowledgement is expected, only one byte is examined: 0x06 sets ackReceived and
     * 0x15 sets nakReceived. Any other byte leaves both false, so the next byte is examined in the
     * same way. Bytes are buffered only when isHandshaken is false.
     */
    public void processByte(byte b, boolean waitingForACKay, boolean isHandshaken) {
        this.onlyACK = isHandshaken;

        if (waitingForACKay && !this.ackReceived && !this.nakReceived) {
            this.ackReceived = b == 0x06;
            this.nakReceived = b == 0x15;
        } else if (!isHandshaken) {
            this.buffer.write(b);

            // A frame must start with 0x02; any other first byte empties the buffer, so stray
            // bytes ahead of a frame are dropped one at a time.
            if (this.buffer.toByteArray()[0] == 0x02) {
                if (hasData()) {
                    parseData();
                }
            } else {
                this.buffer.reset();
            }
        }
    }

    public void parseData() {
        // A "TD" at offsets 2-3 marks a test-data frame; the other frames carry a two-letter type
        // at offsets 3-4.
        if (new String(buffer.toByteArray(), 2, 2).equals("TD")) {
            parseReadings();
        } else {
            String sType = new String(buffer.toByteArray(), 3, 2);
            if (sType.equals("ID")) {
                deviceId = new String(buffer.toByteArray(), 5, 10);
            } else if (sType.equals("DI")) {
                byte[] data = buffer.toByteArray();
                // Subtracting 48, the code of '0', gives each ASCII digit's value, so bytes
                // "1","2","3" at offsets 7-9 give 1*100 + 2*10 + 3 = 123.
                revision = (data[7] -48)*100 + (data[8]-48)*10 + (data[9]-48);
            }
        }
    }

    public boolean hasData()
    {
        byte[] data = buffer.toByteArray();

        // With onlyACK set, a received ack or nak counts as data even when the buffer is empty.
        if (this.onlyACK && (this.ackReceived || this.nakReceived)) {
            return true;
        }

        // Otherwise a frame is complete when it holds at least six bytes and its second-to-last
        // byte is 0x03, with one more byte after it.
        return data.length >= 6 && data[data.length - 2] == 0x03;
    }

    /**
     * deviceId, revision and reading are kept, so the values decoded earlier stay readable after a
     * reset.
     */
    public void reset()
    {
        this.buffer.reset();
        this.ackReceived = false;
        this.nakReceived = false;
        this.onlyACK = false;
    }

    public boolean isNegativeAcknowledgement() {
        return this.nakReceived;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public VitalographReading getReading()
    {
        return reading;
    }

    private void parseReadings() {
        // Only a frame of exactly 59 bytes is decoded; any other length leaves the previous
        // reading in place.
        if (buffer.size() != 59) {
            return;
        }

        byte[] data = buffer.toByteArray();

        reading = new VitalographReading();

        reading.setSerialNumber(new String(data, 4, 10));
        // Each value is three ASCII digits, for example "0","4","5" giving 0*100 + 4*10 + 5 = 45.
        reading.setFev1( (data[14]-48)*100 + (data[15]-48)*10 + (data[16]-48) );
        reading.setFev6( (data[17]-48)*100 + (data[18]-48)*10 + (data[19]-48) );
        reading.setFev1_fev6( (data[20]-48)*100 + (data[21]-48)*10 + (data[22]-48) );
        reading.setFef2575( (data[23]-48)*100 + (data[24]-48)*10 + (data[25]-48) );
        reading.setFev1PersonalBest( (data[26]-48)*100 + (data[27]-48)*10 + (data[28]-48) );
        reading.setFev1Percent( (data[29]-48)*100 + (data[30]-48)*10 + (data[31]-48) );
        reading.setGreenZone( (data[32]-48)*100 + (data[33]-48)*10 + (data[34]-48) );
        reading.setYellowZone( (data[35]-48)*100 + (data[36]-48)*10 + (data[37]-48) );
        reading.setOrangeZone( (data[38]-48)*100 + (data[39]-48)*10 + (data[40]-48) );
        // The year is two digits added to 2000, so "23" becomes 2023.
        int year = 2000 + ((data[41]-48)*10 + (data[42]-48));
        int month = (data[43]-48)*10 + (data[44]-48);
        int dayOfMonth = (data[45]-48)*10 + (data[46]-48);
        int hourOfDay = (data[47]-48)*10 + (data[48]-48);
        int minute = (data[49]-48)*10 + (data[50]-48);
        int second = (data[51]-48)*10 + (data[52]-48);
        // Calendar.getInstance uses the default time zone, so the digits are read as local time.
        Calendar testDate = Calendar.getInstance();
        // Calendar months are zero-based, so one is taken off the month digits.
        testDate.set(year, month - 1, dayOfMonth, hourOfDay, minute, second);
        reading.setDate(testDate.getTime());
        // The good-test flag is true only for the digit 0.
        reading.setGoodTest((data[53]-48)==0);
        reading.setSwVersion( (data[54]-48)*100 + (data[55]-48)*10 + (data[56]-48) );
    }
}
