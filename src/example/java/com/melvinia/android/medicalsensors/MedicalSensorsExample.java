package com.melvinia.android.medicalsensors;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;

import java.io.OutputStream;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Does the scripts' part for one sensor: reads a Nonin oximeter through MedicalSensors and prints
 * what the listener hears. The oximeter is played at Robolectric's Bluetooth socket.
 * Run with: mvn -q test -Dtest=MedicalSensorsExample
 */
@RunWith(RobolectricTestRunner.class)
public class MedicalSensorsExample {

    @Test
    public void readOximeter() throws Exception {
        String address = "00:11:22:33:44:55";
        // Either success or error releases the latch; progress never does.
        CountDownLatch done = new CountDownLatch(1);
        ProgressListener listener = new ProgressListener() {
            public void success(JSONObject reading) {
                System.out.println("success: " + reading);
                done.countDown();
            }

            public void error(String message) {
                System.out.println("error: " + message);
                done.countDown();
            }

            public void progress(JSONObject progress) {
                System.out.println("progress: " + progress);
            }
        };

        // the oximeter: every connection to it gets this socket
        BluetoothSocket socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)
                .createRfcommSocketToServiceRecord(UUID.randomUUID());

        // This runs after the socket is created, so the connection that reading opens gets that
        // socket.
        MedicalSensors sensors = new MedicalSensors(RuntimeEnvironment.getApplication());
        sensors.startReading("NoninOnyx2BTType", address, listener);
        // Printed before the device has sent anything.
        System.out.println("status: " + MedicalSensors.getStatus());

        // it waits for the app's request, acknowledges, then sends pulse 72 and SpO2 98
        shadowOf(socket).getOutputStreamSink().read(new byte[6]);
        // By now the app's request has been read, so these bytes cannot arrive before the app
        // asks.
        OutputStream device = shadowOf(socket).getInputStreamFeeder();
        device.write(new byte[] {0x06, (byte) 0x80, 0x48, 0x62, 0x20});
        // Pushes the bytes through to the app's side of the socket.
        device.flush();

        // The await result is ignored, so the final status is printed after at most 30 seconds,
        // whatever happened.
        done.await(30, TimeUnit.SECONDS);
        System.out.println("status: " + MedicalSensors.getStatus());
    }
}
