/*
 * Builds and sends the JSON upload that BtUtil and TNTInsightClient make from an app UUID, device
 * information, user information and a measurement. The build tests parse the JSON text back and
 * read fields from its appInfo, deviceInfo, userInfo and measData sections. The send test points
 * the manager's server config at a local HttpServer and waits for the status the client reports.
 */
package jp.co.synonor.comm.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TNTInsightClientTest extends BleTestSupport {

    private TNTMeasurementInformation measurement() {
        // Besides weight and body fat, the 0x6A32 and 0x6A33 entries carry the measurement's day
        // and time.
        return TNTMeasurementInformationBase.parse(TNTUnit.KILOGRAM,
                new byte[] {0x60, 0x21, 0x1A, (byte) 0x9D, 0x60, 0x22, 0x00, (byte) 0xE5,
                    0x6A, 0x32, 0x00, 0x01, 0x6A, 0x33, 0x00, 0x00, 0x07, 0x08});
    }

    @Test
    public void buildsTheUploadForAScale() throws Exception {
        TNTDeviceInformation device = TNTDeviceInformation.parse(0, deviceInformation());
        TNTUserInformation user = TNTUserInformation.parse(new byte[] {0x6A, 0x3D, 'T', 'a', 'r', 'o', 0,
            0x6A, 0x3E, 0x06, (byte) 0xA9, 0x6A, 0x3C, 0x74, 0x4E});
        UUID uuid = UUID.randomUUID();
        JSONObject upload = new JSONArray(BtUtil.buildUploadJson(context, uuid, device, user, measurement()))
                .getJSONObject(0);
        assertEquals(uuid.toString(), upload.getJSONArray("appInfo").getJSONObject(0).getString("uuid"));
        JSONObject deviceInfo = upload.getJSONArray("deviceInfo").getJSONObject(0);
        // ismn joins the vendor 0001 and model 0099 strings read from the device information.
        assertEquals("00010099", deviceInfo.getString("ismn"));
        assertEquals("00112233AABB", deviceInfo.getString("bdAdr"));
        JSONObject userInfo = upload.getJSONArray("userInfo").getJSONObject(0);
        assertEquals("Taro", userInfo.getString("nickname"));
        assertEquals("19810708", userInfo.getString("dob"));
        assertEquals("170.5", userInfo.getJSONObject("height").getString("v"));
        JSONObject weight = upload.getJSONArray("measData").getJSONObject(0).getJSONArray("data").getJSONObject(0);
        assertEquals("Weight", weight.getString("t"));
        assertEquals("68.13", weight.getString("v"));
        assertEquals("kg", weight.getString("u"));
        // day 1 after 2000-01-01, 1800 two-second units into it
        Calendar measured = Calendar.getInstance();
        measured.clear();
        // 1800 two-second units are 3600 seconds, so the time is 01:00 local on 2000-01-02; the
        // cleared calendar keeps milliseconds at zero for an exact Date match.
        measured.set(2000, Calendar.JANUARY, 2, 1, 0, 0);
        assertEquals(measured.getTime(), measurement().getDate());
    }

    @Test
    public void buildsAnUploadWithoutADeviceOrItsData() throws Exception {
        JSONObject upload = new JSONArray(BtUtil.buildUploadJson(context, UUID.randomUUID(), null, null, measurement()))
                .getJSONObject(0);
        // With no device, ismn is an empty string and measData carries a null data entry.
        assertEquals("", upload.getJSONArray("deviceInfo").getJSONObject(0).getString("ismn"));
        assertTrue(upload.getJSONArray("measData").getJSONObject(0).isNull("data"));
        // a product whose data the upload has no form for
        TNTDeviceInformation other = TNTDeviceInformation.parse(2, deviceInformation());
        upload = new JSONArray(BtUtil.buildUploadJson(context, UUID.randomUUID(), other, null, measurement())).getJSONObject(0);
        assertTrue(upload.getJSONArray("measData").getJSONObject(0).isNull("data"));
    }

    @Test
    public void sendsTheUploadToTheConfiguredServer() throws Exception {
        BlockingQueue<String> received = new ArrayBlockingQueue<>(1);
        // Port 0 lets the system pick a free port; the handler stores the posted body and answers
        // 201 with no response body.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/receive/", exchange -> {
            try (InputStream body = exchange.getRequestBody()) {
                received.add(new String(body.readAllBytes(), StandardCharsets.UTF_8));
            }
            exchange.sendResponseHeaders(201, -1);
            exchange.close();
        });
        server.start();
        try {
            // Pointing txServer at the local server makes the client post there.
            manager.getServerConfig().txServer = "http://127.0.0.1:" + server.getAddress().getPort() + "/receive/";
            BlockingQueue<Integer> codes = new ArrayBlockingQueue<>(1);
            TNTDeviceInformation device = TNTDeviceInformation.parse(0, deviceInformation());
            // The status arrives through the callback, so the test waits up to 20 seconds on a
            // queue for it rather than reading it when send returns.
            new TNTInsightClient(manager).send(UUID.randomUUID(), device, null, measurement(), codes::add, null);
            assertEquals(Integer.valueOf(201), codes.poll(20, TimeUnit.SECONDS));
            // The match includes the space after the colon, so it depends on how the upload text
            // is formatted.
            assertTrue(received.poll(1, TimeUnit.SECONDS).contains("\"bdAdr\": \"00112233AABB\""));
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop(0);
        }
    }
}
