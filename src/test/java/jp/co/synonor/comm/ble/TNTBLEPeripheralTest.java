/*
 * Exercises each TNTBLEPeripheral request over a connected link: user information read and write,
 * saving the app UUID, measurement count, records and finish, disconnection and RSSI. It also
 * covers write failures, overlapping requests and unsupported tags. Each request is checked byte
 * for byte with expectRequest, then answered with answer(message, result, status, body), and the
 * listener call it produces is read back through next(). Message bytes 0x02 to 0x08 pair with the
 * request methods in the order the tests call them.
 */
package jp.co.synonor.comm.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TNTBLEPeripheralTest extends BleTestSupport {

    /** Records each answer as a list: the callback's name, then its arguments after the peripheral. */
    private final TNTBLEPeripheral.TNTBLEPeripheralListener recorder = new TNTBLEPeripheral.TNTBLEPeripheralListener() {
        public void onDisconnectionRequested(TNTBLEPeripheral p, int result, int status) {
            heard.add(Arrays.asList("disconnectionRequested", result, status));
        }

        public void onUUIDSaved(TNTBLEPeripheral p, int userNumber, int result, int status) {
            heard.add(Arrays.asList("uuidSaved", userNumber, result, status));
        }

        public void onUserInformationRetrieved(TNTBLEPeripheral p, TNTUserInformation info, int result, int status) {
            heard.add(Arrays.asList("userRetrieved", info, result, status));
        }

        public void onUserInformationSaved(TNTBLEPeripheral p, TNTUserInformation info, int result, int status) {
            heard.add(Arrays.asList("userSaved", info, result, status));
        }

        public void onMeasurementFinished(TNTBLEPeripheral p, int result, int status) {
            heard.add(Arrays.asList("finished", result, status));
        }

        public void onMeasurementCountRetrieved(TNTBLEPeripheral p, int count, int result, int status) {
            heard.add(Arrays.asList("count", count, result, status));
        }

        public void onMeasurementInformationRetrieved(TNTBLEPeripheral p, int index, TNTMeasurementInformation info, int result, int status) {
            heard.add(Arrays.asList("measurement", index, info, result, status));
        }

        public void onRssiUpdated(TNTBLEPeripheral p, int rssi) {
            heard.add(Arrays.asList("rssi", rssi));
        }

        public void onRequestFailed(TNTBLEPeripheral p, int errorCode) {
            heard.add(Arrays.asList("failed", errorCode));
        }
    };

    /**
     * Connecting records the manager's own events, so heard is cleared before the recorder is
     * installed, and later next() calls see only peripheral callbacks.
     */
    private TNTBLEPeripheral ready() throws Exception {
        TNTBLEPeripheral peripheral = connectPeripheral();
        heard.clear();
        peripheral.setTNTBLEPeripheralListener(recorder);
        return peripheral;
    }

    @Test
    public void retrievesAndSavesUserInformation() throws Exception {
        TNTBLEPeripheral peripheral = ready();
        peripheral.retrieveUserInformation(1);
        expectRequest((byte) 0x02, (byte) 1);
        // The body is a run of 0x6A-tagged entries: a zero-terminated nickname, gender 1, height
        // 0x06A9 = 1705 read as 170.5, and one more entry this test does not check.
        answer(0x02, 0, 0, 0x6A, 0x3D, 'T', 'a', 'r', 'o', 0, 0x6A, 0x37, 1, 0x6A, 0x3E, 0x06, (byte) 0xA9,
                0x6A, 0x3C, 0x74, 0x4E);
        List<?> retrieved = (List<?>) next();
        assertEquals("userRetrieved", retrieved.get(0));
        TNTUserInformation user = (TNTUserInformation) retrieved.get(1);
        assertEquals("Taro", user.getNickname());
        assertEquals(1, user.getGender());
        assertEquals("170.5", user.getHeight());
        // Result and status, both 0 here, follow the info in the callback.
        assertEquals(Arrays.asList(0, 0), retrieved.subList(2, 4));

        peripheral.saveUserInformation(user);
        // The expected bytes come from TNTUserInformation.encode with message 0x03, so the save
        // must write exactly the encoding encode gives for the retrieved user.
        expectRequest(TNTUserInformation.encode(0x03, user, 0));
        answer(0x03, 0, 0);
        assertEquals(Arrays.asList("userSaved", user, 0, 0), next());
    }

    @Test
    public void savesTheAppsUuidForAUser() throws Exception {
        TNTBLEPeripheral peripheral = ready();
        UUID uuid = manager.createApplicationUUID();
        peripheral.saveUUID(2, uuid);
        // 18 bytes: message 0x04, user number 2, then the UUID's 16 bytes with the high half
        // first, since ByteBuffer is big-endian.
        ByteBuffer request = ByteBuffer.allocate(18).put((byte) 0x04).put((byte) 2)
                .putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits());
        expectRequest(request.array());
        // A status of 1 is passed through unchanged to onUUIDSaved alongside result 0.
        answer(0x04, 0, 1);
        assertEquals(Arrays.asList("uuidSaved", 2, 0, 1), next());
    }

    @Test
    public void retrievesMeasurements() throws Exception {
        TNTBLEPeripheral peripheral = ready();
        peripheral.retrieveMeasurementCount();
        expectRequest((byte) 0x05);
        answer(0x05, 0, 0, 2);
        assertEquals(Arrays.asList("count", 2, 0, 0), next());

        peripheral.retrieveMeasurementInformation(1);
        expectRequest((byte) 0x06, (byte) 1);
        // Weight 0x1A9D = 6813 reads as 68.13 and body fat 0x00E5 = 229 as 22.9.
        answer(0x06, 0, 0, 0x60, 0x21, 0x1A, (byte) 0x9D, 0x60, 0x22, 0x00, (byte) 0xE5);
        List<?> measurement = (List<?>) next();
        assertEquals(Arrays.asList("measurement", 1), measurement.subList(0, 2));
        TNTMeasurementInformation info = (TNTMeasurementInformation) measurement.get(2);
        assertEquals("68.13", info.getWeight());
        assertEquals("kg", info.getWeightUnit());
        assertEquals("22.9", info.getBodyFat());

        peripheral.finishMeasurement();
        expectRequest((byte) 0x07);
        answer(0x07, 0, 0);
        assertEquals(Arrays.asList("finished", 0, 0), next());
    }

    @Test
    public void requestsDisconnectionAndReadsTheRssi() throws Exception {
        TNTBLEPeripheral peripheral = ready();
        peripheral.requestDisconnection();
        expectRequest((byte) 0x08);
        answer(0x08, 0, 0);
        assertEquals(Arrays.asList("disconnectionRequested", 0, 0), next());
        // The value set on the GATT shadow comes back through onRssiUpdated.
        shadowGatt().setRssi(-47);
        peripheral.readRssi();
        assertEquals(Arrays.asList("rssi", -47), next());
    }

    @Test
    public void reportsFailedRequests() throws Exception {
        TNTBLEPeripheral peripheral = ready();
        // A write result of 1 makes the write fail, which is reported as code 5 with no answer
        // awaited.
        shadowGatt().setWriteCharacteristicResult(1);
        peripheral.retrieveMeasurementCount();
        assertEquals(Arrays.asList("failed", 5), next());
        shadowGatt().setWriteCharacteristicResult(0);
        peripheral.retrieveMeasurementCount();
        // While the count request waits for its answer, finishMeasurement is refused with code 6.
        peripheral.finishMeasurement();
        assertEquals(Arrays.asList("failed", 6), next());
        // an answer to another message leaves the request waiting
        answer(0x07, 0, 0);
        answer(0x05, 0, 0, 1);
        assertEquals(Arrays.asList("count", 1, 0, 0), next());
        // Only the refusal and the count were heard, so the mismatched 0x07 answer produced no
        // callback.
        assertNull(heard.poll());
    }

    @Test
    public void anUnsupportedTagSpoilsTheWholeAnswer() throws Exception {
        TNTBLEPeripheral peripheral = ready();
        peripheral.retrieveMeasurementInformation(0);
        expectRequest((byte) 0x06, (byte) 0);
        // 0x1234 is not a tag that measurements accept, so the valid weight entry before it is
        // discarded too, and the callback still arrives with a null info.
        answer(0x06, 0, 0, 0x60, 0x21, 0x1A, (byte) 0x9D, 0x12, 0x34, 0x00);
        List<?> measurement = (List<?>) next();
        assertNull(measurement.get(2));
        peripheral.retrieveUserInformation(1);
        expectRequest((byte) 0x02, (byte) 1);
        // a vendor tag that user information doesn't use is skipped with its wrapped entry
        answer(0x02, 0, 0, 0x6A, 0x50, 0x6A, 0x51, 2, 9, 9, 0x6A, 0x37, 1);
        // After the skip, the gender entry that follows is still read.
        assertEquals(1, ((TNTUserInformation) ((List<?>) next()).get(1)).getGender());
    }
}
