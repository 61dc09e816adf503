/*
 * Drives MedicalSensors through a played Bluetooth link for each supported reader model. A test
 * starts a reading for a model and address, plays the incoming or outgoing connection, and
 * exchanges the device's frames through send, expect, receive or serve. It then checks the JSON
 * reading the listener gets, which carries named measurements such as sbp, hr, bg or wt, a battery
 * status and a date to the minute. The remaining tests cover the stream helpers the readers use,
 * duplicate flagging, stopping, unknown models and a failing adapter. MedicalSensors.getStatus is
 * checked moving between reading and idle.
 */
package com.melvinia.android.medicalsensors;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Calendar;

import melvinia.hgc.sensors.internal.InterruptibleInputStream;
import melvinia.hgc.sensors.readers.util.TimedInputHelper;
import melvinia.hgc.sensors.readers.vitaphone.internal.VitaPhoneUtils;
import melvinia.util.concurrency.Timeout;
import melvinia.util.concurrency.TimeoutException;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SensorTestSupport.ListeningAdapter.class)
public class MedicalSensorsTest extends SensorTestSupport {

    /**
     * Builds one little-endian frame: a 60-byte header, then the data as text. The header holds
     * the short 2, the data length, the device type, a zero byte, two 7-byte timestamps, six
     * address bytes, six zeros, a 12-character serial, ten zeros, the battery byte 87, and then 0
     * and 1. That is 2+4+2+1+14+6+6+12+10+3 = 60 bytes.
     */
    private JSONObject readAnd(String model, int deviceType, String data) throws Exception {
        // Cleared so that each call, including the second one in flagsAReadingSeenBefore, starts
        // with no server socket.
        ListeningAdapter.serverSocket = null;
        sensors.startReading(model, ADDRESS, listener);
        playIncomingConnection();
        Calendar now = Calendar.getInstance();
        // Seconds are set to 5, but the reported date keeps only hours and minutes.
        now.set(2026, Calendar.MARCH, 15, 8, 30, 5);
        ByteBuffer frame = ByteBuffer.allocate(60 + data.length()).order(ByteOrder.LITTLE_ENDIAN);
        frame.putShort((short) 2).putInt(data.length()).putShort((short) deviceType).put((byte) 0);
        for (int i = 0; i < 2; i++) {
            // Each timestamp is a short year, then month, day, hour, minute and second. Calendar
            // months start at 0, hence the plus one.
            frame.putShort((short) now.get(Calendar.YEAR)).put((byte) (now.get(Calendar.MONTH) + 1))
                    .put((byte) now.get(Calendar.DAY_OF_MONTH)).put((byte) now.get(Calendar.HOUR_OF_DAY))
                    .put((byte) now.get(Calendar.MINUTE)).put((byte) now.get(Calendar.SECOND));
        }
        // The 87 in this header becomes batteryStatus "87".
        frame.put(bytes(0x55, 0x44, 0x33, 0x22, 0x11, 0x00)).put(new byte[6]).put("SN0000000001".getBytes())
                .put(new byte[10]).put((byte) 87).put((byte) 0).put((byte) 1).put(data.getBytes());
        send(frame.array());
        // the reader hands its set-up to the first connection
        expect("PWA2");
        // The reader answers this request with 90 bytes, which receive takes, before the closing
        // PWC1 is sent.
        send("PWRQCF");
        receive(90);
        send("PWC1");
        return listener.reading();
    }

    @Test
    public void readsAndBloodPressureMonitor() throws Exception {
        // The ten characters of data come back as sbp 120, dbp 80 and hr 72.
        JSONObject reading = readAnd("ADBTBPType", 767, "0028504800");
        assertEquals(ADDRESS, reading.getJSONObject("id").getString("bluetoothAddress"));
        assertEquals("87", reading.getString("batteryStatus"));
        assertEquals("120", value(reading, 0, "sbp"));
        assertEquals("80", value(reading, 0, "dbp"));
        assertEquals("72", value(reading, 0, "hr"));
        assertEquals("2026-03-15T08:30Z", reading.getJSONArray("readings").getJSONObject(0).getString("date"));
    }

    @Test
    public void readsAndBloodPressureMonitorWithUserIds() throws Exception {
        JSONObject reading = readAnd("ADBTBP767CIType", 767, "0032554C00");
        assertEquals("135", value(reading, 0, "sbp"));
        assertEquals("85", value(reading, 0, "dbp"));
        assertEquals("76", value(reading, 0, "hr"));
    }

    @Test
    public void readsAndWeightScale() throws Exception {
        // The weight keeps its leading zeros and loses the sign and the unit.
        JSONObject reading = readAnd("ADBTWSType", 321, "ST,+0075.5kg");
        assertEquals("0075.5", value(reading, 0, "wt"));
    }

    @Test
    public void readsAndWeightScale351() throws Exception {
        JSONObject reading = readAnd("ADBTWS351CIType", 322, "ST,+0081.2kg");
        assertEquals("0081.2", value(reading, 0, "wt"));
    }

    @Test
    public void readsAndWeightScale355() throws Exception {
        // A pound reading keeps lb as its unit.
        JSONObject reading = readAnd("ADBTWS355CIType", 323, "ST,+0180.4lb");
        assertEquals("0180.4", value(reading, 0, "wt"));
        assertEquals("lb", reading.getJSONArray("readings").getJSONObject(0)
                .getJSONArray("measurements").getJSONObject(0).getString("unit"));
    }

    @Test
    public void readsHdpBloodPressureMonitor() throws Exception {
        sensors.startReading("HdpOmronBPBTType", ADDRESS, listener);
        playIncomingConnection();
        // The frames around the measurement body are sent as written. The body is built
        // big-endian, which is ByteBuffer's default, unlike the frame in readAnd.
        send(bytes(0xE2, 0x00, 0x00, 0x02, 0x00, 0x00));
        ByteBuffer body = ByteBuffer.allocate(72);
        body.putShort((short) 0xE700).putShort((short) 68).putShort((short) 0x0044).putShort((short) 7)
                .putShort((short) 0x0101).putShort((short) 0).putShort((short) 0).putInt(0)
                .putShort((short) 0x0D1F).put(new byte[20]).putShort((short) 2).putShort((short) 0)
                .putShort((short) 130).putShort((short) 85).putShort((short) 100)
                .put(bytes(0x20, 0x26, 0x03, 0x15, 0x08, 0x30, 0x00, 0x00)).putShort((short) 0)
                .putShort((short) 0).putShort((short) 66).put(bytes(0x20, 0x26, 0x03, 0x15, 0x08, 0x30, 0, 0));
        send(body.array());
        send(bytes(0xE4, 0x00, 0x00, 0x02, 0x00, 0x00));
        // The values 130, 85 and 100 come back as sbp, dbp and map, and 66 as hr.
        JSONObject reading = listener.reading();
        assertEquals("130", value(reading, 0, "sbp"));
        assertEquals("85", value(reading, 0, "dbp"));
        assertEquals("66", value(reading, 0, "hr"));
        assertEquals("100", value(reading, 0, "map"));
        assertEquals("2026-03-15T08:30Z", reading.getJSONArray("readings").getJSONObject(0).getString("date"));
    }

    /** The meter's reply to a MyGlucoHealth request frame, or null after power-off. */
    private byte[] glucoseMeter(DataInputStream in, int records) throws IOException {
        // Reads the start byte, the length, and then length plus three more bytes. The command is
        // the second of those.
        in.readUnsignedByte();
        int length = in.readUnsignedByte();
        byte[] rest = new byte[length + 3];
        in.readFully(rest);
        int command = rest[1];
        switch (command) {
            case 0x04:
                // Every reply begins with 0x80, a length, and the bitwise complement of that
                // length.
                return bytes(0x80, 7, ~7, 0x04, 0, 0, 0, 0, 0, 0, 0, 0);
            case 0x00:
                return bytes(0x80, 2, ~2, 0x00, records, 0, 0);
            case 0x01:
                int index = rest[2];
                // 100 + index mg/dL on 2026-03-15 08:<index>; the first is above the meter's range
                int result = (100 + index) | (index == 0 ? 0x2000 : 0);
                // The year less 2000 sits from bit 9 up, the month in bits 5 to 8, and the day in
                // bits 0 to 4.
                int date = (26 << 9) | (3 << 5) | 15;
                // The minute equals the index, so record 0 is at minute 0 and record 2 at minute
                // 2.
                return bytes(0x80, 8, ~8, 0x01, index, result >> 8, result, date >> 8, date, 8, index, 0, 0);
            default:
                return bytes(0x80, 1, ~1, command, 0, 0);
        }
    }

    @Test
    public void readsMyGlucoHealthMeter() throws Exception {
        playOutgoingConnection();
        sensors.startReading("MyGlucoHealthBTType", ADDRESS, listener);
        serve(in -> glucoseMeter(in, 3));
        JSONObject reading = listener.reading();
        // Without history only one reading is kept, the one with index 0. Its 100 mg/dL shows as
        // 5.5.
        assertEquals(1, reading.getJSONArray("readings").length());
        assertEquals("5.5", value(reading, 0, "bg"));
        JSONObject measurement = reading.getJSONArray("readings").getJSONObject(0)
                .getJSONArray("measurements").getJSONObject(0);
        assertEquals("reading_high", measurement.getJSONArray("designations").getString(0));
        assertEquals("2026-03-15T08:00Z", reading.getJSONArray("readings").getJSONObject(0).getString("date"));
    }

    @Test
    public void readsStoredHistoryWhenTheCapAllowsIt() throws Exception {
        // A cap of 5 covers all three stored records.
        sensors.setHistory(false, 5);
        playOutgoingConnection();
        sensors.startReading("MyGlucoHealthBTType", ADDRESS, listener);
        serve(in -> glucoseMeter(in, 3));
        JSONObject reading = listener.reading();
        assertEquals(3, reading.getJSONArray("readings").length());
        // The values 101 and 102 both show as 5.6, with one decimal kept.
        assertEquals("5.6", value(reading, 1, "bg"));
        assertEquals("5.6", value(reading, 2, "bg"));
        assertEquals("2026-03-15T08:02Z", reading.getJSONArray("readings").getJSONObject(2).getString("date"));
    }

    @Test
    public void readsNoninOximeter() throws Exception {
        playOutgoingConnection();
        sensors.startReading("NoninOnyx2BTType", ADDRESS, listener);
        // The reader opens with this request, and expect compares it byte for byte.
        expect(bytes(0x02, 0x70, 0x02, 0x02, 0x08, 0x03));
        // 0x48 is 72 for hr and 0x62 is 98 for so2.
        send(bytes(0x06, 0x80, 0x48, 0x62, 0x20));
        JSONObject reading = listener.reading();
        assertEquals("72", value(reading, 0, "hr"));
        assertEquals("98", value(reading, 0, "so2"));
    }

    @Test
    public void readsOmronBloodPressureMonitor() throws Exception {
        sensors.startReading("OmronBPBTType", ADDRESS, listener);
        playIncomingConnection();
        // Of the blocks that follow READY, the fifth carries 140, 130 and 95, which are read as
        // sbp, dbp and hr.
        send("READY");
        send(new byte[15]);
        send(new byte[14]);
        send(bytes(0, 0, 0, 0, 0, 0, 1, 0));
        send(bytes(0, 0, 0, 0, 26, 3, 15, 8, 30, 0, 0, 0, 140, 130, 95, 0, 0, 0));
        send(new byte[2]);
        send(new byte[2]);
        JSONObject reading = listener.reading();
        assertEquals("140", value(reading, 0, "sbp"));
        assertEquals("130", value(reading, 0, "dbp"));
        assertEquals("95", value(reading, 0, "hr"));
    }

    @Test
    public void readsRevlisEcgAndReportsUploadProgress() throws Exception {
        byte[] file = new byte[700];
        for (int i = 0; i < file.length; i++) {
            file[i] = (byte) i;
        }
        int[] files = {1};
        playOutgoingConnection();
        sensors.startReading("RevlisCmateHECGType", ADDRESS, listener);
        serve(in -> {
            // Each request is seven bytes: the command at index 1 and a little-endian offset at
            // indexes 2 to 5.
            byte[] request = new byte[7];
            in.readFully(request);
            int at = ByteBuffer.wrap(request, 2, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
            // Data replies hold two header bytes and up to 512 file bytes, so 515 in all. Every
            // other reply is 7 bytes.
            ByteBuffer reply = ByteBuffer.allocate(request[1] == 0x25 ? 515 : 7).order(ByteOrder.LITTLE_ENDIAN);
            reply.put((byte) 0xAA).put(request[1]);
            switch (request[1]) {
                case 0x03: reply.putShort((short) 75); break;
                case 0x02: case 0x22: reply.putInt(1773563400); break;
                case 0x20: reply.put((byte) files[0]); break;
                case 0x21: reply.putInt(file.length); break;
                // The 700-byte file goes over in two reads: 512 bytes at offset 0, then 188 at
                // offset 512, with the rest of the reply left as zeros.
                case 0x25: reply.put(file, at, Math.min(512, file.length - at)); break;
                // Clearing the count makes any later file-count request answer 0.
                case 0x26: files[0] = 0; break;
                default: break;
            }
            return reply.array();
        });
        JSONObject reading = listener.reading();
        assertEquals("75", reading.getString("batteryStatus"));
        JSONObject ecg = reading.getJSONArray("readings").getJSONObject(0).getJSONArray("measurements").getJSONObject(0);
        assertEquals("ecg_data", ecg.getString("name"));
        assertEquals("2026-03-15T08:30Z", reading.getJSONArray("readings").getJSONObject(0).getString("date"));
        // Progress is reported at 0, 74 and 100 percent over the transfer.
        assertEquals(0, listener.progress.take().getInt("percentDone"));
        assertEquals(74, listener.progress.take().getInt("percentDone"));
        assertEquals(100, listener.progress.take().getInt("percentDone"));
    }

    @Test
    public void readsTaiDocThermometer() throws Exception {
        playOutgoingConnection();
        sensors.startReading("TaiDocBTType", ADDRESS, listener);
        // The thermometer's four eight-byte frames are played without any request, and 36.7 C is
        // read from them.
        send(bytes(0x51, 0x25, 0x6F, 0x30, 0x1E, 0x0A, 0x00, 0x00));
        send(bytes(0x51, 0x26, 0x6F, 0x01, 0xDC, 0x00, 0x00, 0x00));
        send(bytes(0x51, 0x52, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00));
        send(bytes(0x51, 0x33, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00));
        JSONObject reading = listener.reading();
        assertEquals("36.7", value(reading, 0, "temp"));
        assertEquals("C", reading.getJSONArray("readings").getJSONObject(0)
                .getJSONArray("measurements").getJSONObject(0).getString("unit"));
    }

    @Test
    public void readsViaSysPeakFlowMeter() throws Exception {
        playOutgoingConnection();
        sensors.startReading("ViasysAM1BTType", ADDRESS, listener);
        serve(in -> {
            // Collects one request up to CR or 0x05, then answers by its first character. Any
            // other request gets a single 0x06.
            StringBuilder request = new StringBuilder();
            int b;
            do {
                b = in.read();
                request.append((char) b);
            } while (b != '\r' && b != 0x05);
            switch (request.charAt(0)) {
                case 'v': return "v50:B123\r\n".getBytes();
                case 'S': return "S0000\r\n".getBytes();
                case 'C': return "B0001:0000\r\n".getBytes();
                case 'B': return ("0017900:450\r\n0017901:380\r\n0017902:320\r\n0017903:300\r\n"
                        + "0017904:250\r\n0017905:120\r\n0017906:220\r\n0017908:15.03.26\r\n"
                        + "0017909:08.30\r\n0017911:0\r\n0098540\r\n").getBytes();
                default: return bytes(0x06);
            }
        });
        JSONObject reading = listener.reading();
        // From the lines of the B reply, the reading reports pef as 380.
        assertEquals("380", value(reading, 0, "pef"));
        assertEquals("2026-03-15T08:30Z", reading.getJSONArray("readings").getJSONObject(0).getString("date"));
    }

    /** Plays one VitaPhone transfer of this file under a header that gives its CRC; returns the device's answer. */
    private int playVitaPhone(byte[] file, int fileCrc, ByteArrayOutputStream recording) throws Exception {
        // Byte 0 is 0x32, and two timestamps sit at 10 and 14, written big-endian. The file length
        // is at 24 and 25 and the file CRC at 26 and 27, low byte first. A CRC over the first 236
        // bytes, seeded 0xCAFE, fills the last two.
        ByteBuffer header = ByteBuffer.allocate(238);
        header.put(0, (byte) 0x32).putInt(10, 1773563400).putInt(14, 1773563400);
        header.put(24, (byte) file.length).put(25, (byte) 0);
        header.put(26, (byte) fileCrc).put(27, (byte) (fileCrc >> 8));
        int headerCrc = VitaPhoneUtils.calcCRC(0xCAFE, header.array(), 236);
        header.put(236, (byte) headerCrc).put(237, (byte) (headerCrc >> 8));
        sensors.startReading("VPBTECGType", ADDRESS, listener);
        playIncomingConnection();
        // Modem dialogue: each command line must get its expected answer before the next line is
        // sent.
        send("ATZ\r\n");
        expect("K");
        send("ATE0\r\n");
        expect("K");
        send("ATV0X0\r\n");
        expect("0");
        send("ATDT\r\n");
        expect("1");
        send("Hello 0815\r\n");
        expect("#");
        // For the 100-byte file this is 238 + 100 + 4 = 342, sent low byte first.
        int length = 238 + file.length + 4;
        send(bytes(length, length >> 8));
        send("tms ");
        send(header.array());
        send(file);
        send(bytes(0, 0));
        // The header plus the file is what the reading's ecg_data should carry.
        recording.write(header.array());
        recording.write(file);
        // The device's one-byte answer to the transfer.
        return receive(1)[0] & 0xff;
    }

    @Test
    public void readsVitaPhoneEcgAndDropsAFileThatFailsItsCrc() throws Exception {
        byte[] file = new byte[100];
        for (int i = 0; i < file.length; i++) {
            file[i] = (byte) (i * 3);
        }
        int fileCrc = VitaPhoneUtils.calcCRC(0xD00F, file, file.length);
        ByteArrayOutputStream recording = new ByteArrayOutputStream();
        // A matching CRC is answered with 0x81, and the transfer becomes ecg_data.
        assertEquals(0x81, playVitaPhone(file, fileCrc, recording));
        send("+++\r\n");
        expect("0");
        send("ATH\r\n");
        expect("0");
        JSONObject reading = listener.reading();
        // ecg_data is the Base64 of the header plus the file.
        assertEquals(java.util.Base64.getEncoder().encodeToString(recording.toByteArray()),
                value(reading, 0, "ecg_data"));

        ListeningAdapter.serverSocket = null;
        // Flipping the CRC's lowest bit makes the answer 0x83, and the reading then carries no
        // ecg_data.
        assertEquals(0x83, playVitaPhone(file, fileCrc ^ 1, new ByteArrayOutputStream()));
        assertFalse(listener.reading().toString().contains("ecg_data"));

        // a device that hangs up before the exchange is over ends the reading
        ListeningAdapter.serverSocket = null;
        sensors.startReading("VPBTECGType", ADDRESS, listener);
        playIncomingConnection();
        send("ATZ\r\n");
        expect("K");
        toApp.close();
        // Any event will do here: the reading only has to end rather than hang.
        listener.next();
    }

    @Test
    public void streamsReportTheirEndAndWhatTheyReallyRead() throws Exception {
        InterruptibleInputStream ending = InterruptibleInputStream.create().wrappingStream(new ByteArrayInputStream(bytes(7))).build();
        // The single wrapped byte is read first.
        assertEquals(7, ending.read());
        long end = System.currentTimeMillis() + 5000;
        try {
            while (true) {
                try {
                    // Each 50 ms wait may time out; only EOFException ends the loop, and it must
                    // come within five seconds. fail throws an AssertionError, which the
                    // TimeoutException catch does not take.
                    ending.read(Timeout.millisFromNow(50));
                    fail("read past the end");
                } catch (TimeoutException stillWaiting) {
                    assertTrue("the end is reported", System.currentTimeMillis() < end);
                }
            }
        } catch (EOFException expected) {
            // the end of the wrapped stream
        }

        InputStream trickle = new ByteArrayInputStream(bytes(1, 2, 3)) {
            @Override
            public synchronized int read(byte[] b, int off, int len) {
                // Hands back at most one byte per call.
                return super.read(b, off, Math.min(len, 1));
            }
        };
        byte[] out = new byte[3];
        // TimedInputHelper.read keeps reading until all three bytes are in, rather than returning
        // after the first.
        assertEquals(3, TimedInputHelper.read(trickle, out, 0, 3, Timeout.millisFromNow(1000)));
        assertArrayEquals(bytes(1, 2, 3), out);
    }

    @Test
    public void readsVitalographLungMonitor() throws Exception {
        playOutgoingConnection();
        sensors.startReading("VTGraphBTType", ADDRESS, listener);
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        // The frame starts with 0x02 0x00 and ends with 0x03 0x00 around the text.
        frame.write(bytes(0x02, 0x00));
        // serial, nine 3-digit fields from FEV1 and FEV6 on, date and time, good test, version
        frame.write(("TD" + "0123456789" + "345410084070400100050030020" + "260315083000" + "0" + "103").getBytes());
        frame.write(bytes(0x03, 0x00));
        send(frame.toByteArray());
        JSONObject reading = listener.reading();
        // The 3-digit fields 345 and 410 come back with two decimals, as 3.45 and 4.10.
        assertEquals("3.45", value(reading, 0, "fev1"));
        assertEquals("4.10", value(reading, 0, "fev6"));
    }

    @Test
    public void flagsAReadingSeenBefore() throws Exception {
        JSONObject first = readAnd("ADBTBPType", 767, "0028504800");
        // The first reading of this data is not flagged; the identical second one is.
        assertFalse(first.getJSONArray("readings").getJSONObject(0).getBoolean("duplicate"));
        // Clears the events left from the first reading and from stopReading before the second
        // reading.
        listener.events.clear();
        sensors.stopReading();
        listener.events.clear();
        JSONObject again = readAnd("ADBTBPType", 767, "0028504800");
        assertTrue(again.getJSONArray("readings").getJSONObject(0).getBoolean("duplicate"));
    }

    @Test
    public void stopsAReading() throws Exception {
        sensors.startReading("OmronBPBTType", ADDRESS, listener);
        playIncomingConnection();
        // The status is reading once the connection is up, and idle after the stop, with stopped
        // sent to the listener.
        assertEquals("reading", MedicalSensors.getStatus());
        sensors.stopReading();
        assertEquals("stopped", listener.next());
        assertEquals("idle", MedicalSensors.getStatus());
    }

    @Test
    public void refusesAnUnknownModel() throws Exception {
        sensors.startReading("NoSuchModel", ADDRESS, listener);
        // The error names the unknown model, and no reading starts.
        assertTrue(((String) listener.next()).contains("NoSuchModel"));
        assertEquals("idle", MedicalSensors.getStatus());
    }

    @Test
    public void reportsAFailingDevice() throws Exception {
        // Makes the shadowed adapter fail with this exception, whose message reaches the listener.
        ListeningAdapter.refusal = new IOException("Bluetooth is off");
        sensors.startReading("HdpOmronBPBTType", ADDRESS, listener);
        assertTrue(((String) listener.next()).contains("Bluetooth is off"));
        assertEquals("idle", MedicalSensors.getStatus());
    }
}
