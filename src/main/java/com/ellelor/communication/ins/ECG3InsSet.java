/*
 * Drives an ECG3 device over BLE: each outgoing request is framed with the 0xAB header and sent
 * through a BleCommProtocol, and that protocol delivers parsed replies back to haveNewData because
 * this object is its NewDataCallback. Identification runs first (identify, then the 0xFB feedback
 * and the 0xFD or 0xFE result); measurement, battery and time requests follow. Each request arms a
 * timeout naming the replies it expects, and haveNewData calls stopTimeout with every incoming
 * code before dispatching it. Online samples pass a sequence check and a length check, then go
 * through an ECGOnline filter that shares onlineState with the electrode-status handling.
 */
package com.ellelor.communication.ins;

import android.content.Context;

import com.ellelor.communication.base.comm.BaseComm;
import com.ellelor.communication.base.comm.BaseCommCallback;
import com.ellelor.communication.base.comm.NewDataCallback;
import com.ellelor.communication.base.ecg.ECGOnline;
import com.ellelor.communication.base.protocol.BaseCommProtocol;
import com.ellelor.communication.base.protocol.BleCommProtocol;
import com.ellelor.communication.base.statistical.StatisticalManager;
import com.ellelor.communication.cloud.report.CloudEventReporter;
import com.ellelor.communication.utils.ByteBufferUtil;
import com.ellelor.communication.utils.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Description: device ECG3 instruction set
 */
public class ECG3InsSet extends IdentifyIns implements NewDataCallback {
    private Context context;
    private BaseCommProtocol protocol;
    private String deviceMac = "";
    private String userId = "";
    private String deviceName = "";
    private BaseComm comm;
    private BaseCommCallback connectionCallback;
    private InsCallback callback;
    /**
     * Holds the last electrode status byte; value 0x01 makes processOnlineData reinitialise the
     * filter on the next data packet.
     */
    private int onlineState = 0; // Default state
    ECGOnline onlineEcg;
    /**
     * Index of the last online packet seen, with -1 meaning none yet, so the first packet is
     * always accepted as in sequence.
     */
    private int lastPacketIndex = -1;

    private enum Command {
        Unknown(0x00), Verification_Feedback(0xFB), Verification_Success(0xFD), Verification_Failed(0xFE), SetTime_Success(0xA1), StartMeasure_Success(0xA2), Online_Data(
                0xA3), StopMeasure_Success(0xA4), Electrode_Status(0xA5), GetBattery_Success(0xA6);
        int code;

        private Command(int code) {
            this.code = code;
        }

        /**
         * Linear search over the constants; any unlisted code maps to Unknown, which has no case
         * in haveNewData's switch and so is only logged.
         */
        static Command fromCode(int s) {
            for (Command type : values()) {
                if (type.code == s) {
                    return type;
                }
            }
            return Unknown;
        }

        @Override
        public String toString() {
            return String.format("", name(), code);
        }
    }

    public ECG3InsSet(String deviceName, BaseComm comm, Context context, String deviceMac, String userName, BaseCommCallback connectionCallback,
            InsCallback callback) {
        this.deviceName = deviceName;
        this.comm = comm;
        // The protocol is given the same 0xAB header the request builders use, plus this object as
        // receiver for decoded replies.
        this.protocol = new BleCommProtocol(context, comm, deviceMac, (byte) 0xAB, this);
        this.context = context;
        this.deviceMac = deviceMac;
        this.userId = userName;

        this.callback = callback;
        this.connectionCallback = connectionCallback;

        // Hands the same callback, MAC, user, comm and protocol to the identification base so its
        // request, response and timeouts use this connection.
        initIdentify(callback, deviceMac, userName, comm, protocol, this.context);
    }

    /**
     * After this, protocol and callbacks are null, so identify, the measurement calls and any
     * later incoming reply must not run on this instance.
     */
    public void destroy() {
        connectionCallback = null;
        callback = null;
        context = null;

        if (protocol != null) {
            protocol.destroy();
        }
        protocol = null;
    }

    /**
     * Send command
     * 
     * @param cmd Command
     */
    private void sendCommand(byte cmd) {
        try {
            // Frame is the header plus the single command byte, with no payload.
            byte[] by = new byte[] { (byte) 0xAB, cmd };
            this.protocol.packageData(this.deviceMac, by);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Report error
     */
    private void reportError(int errorNumber, String err, String description) {
        try {
            // The numeric error code is sent as a string; any failure in reporting is swallowed so
            // it never interrupts reply handling.
            CloudEventReporter.getInstance().report(this.deviceMac, this.userId, errorNumber + "", err, description);
        } catch (Exception e) {
        }
    }

    /**
     * Online data analysis
     */
    private void processOnlineData(byte[] data) {
        // First of all, create the online analysis object
        if (null == onlineEcg) {
            // Created lazily on the first data packet and then kept, so filter state carries
            // across packets until an electrode loss resets it.
            onlineEcg = new ECGOnline();
            onlineEcg.onlineInit();
        }
        int type = 0;

        // Status 0x01 (electrode loss) stored by haveNewData restarts the filter here once, then
        // the flag is cleared so later packets keep filtering.
        if (this.onlineState == 0x01) {
            onlineEcg.onlineInit();

            this.onlineState = 0x00;
        }

        // The returned bit mask says what is ready: bit 0x02 means a heart rate, bit 0x01 means a
        // block of filtered samples.
        type = onlineEcg.onlineDataFiltering(data);
        int hr = 0;

        if ((type & 0x02) != 0) {
            // When bit 0x02 is clear the heart rate stays 0 in the result below.
            hr = onlineEcg.getOnlineHR();
        }
        // algorithm data
        if ((type & 0x01) != 0) {
            // Algorithm data, callback to the APP
            float[] value = onlineEcg.getOnlineData();

            JSONArray results = new JSONArray();
            for (float val : value) {
                results.put(Float.valueOf(val));
            }
            JSONObject result = new JSONObject();
            try {
                result.put("", hr);
                result.put("data", results);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Samples are reported only when bit 0x01 is set; a packet that yields just a heart
            // rate produces no callback.
            callback.onNotify(this.deviceMac, this.userId, "action_sync_online_data", result.toString());
        }
    }

    /**
     * Judge position index data package order
     * 
     * @param index Position index
     */
    private boolean isSequentialPacket(int index) {
        // Packet indices advance by 2 and wrap at 256: after 100 the next must be 102, and after
        // 254 it must be 0 (256 - 256), after 255 it must be 1.
        return (index == (lastPacketIndex + 2)) || (index == ((lastPacketIndex + 2) - 256)) || (lastPacketIndex == -1);
    }

    /**
     * Get error description
     */
    private String getElectrodeDescription(int status) {
        // Codes 1 to 3 are electrode events and 4 to 7 device errors; haveNewData uses the value 4
        // to pick between the two notifications.
        String result;
        switch (status) {
            case 0x01:
                result = "Electrode Loss.";
                break;
            case 0x02:
                result = "Electrode Loss Recovery.";
                break;
            case 0x03:
                result = "Electrode Loss Timeout.";
                break;
            case 0x04:
                result = "SDCard Communication Error.";
                break;
            case 0x05:
                result = "Collection Module Error.";
                break;
            case 0x06:
                result = "Low Power.";
                break;
            case 0x07:
                result = "Device Memory Full.";
                break;
            default :
                result = "Unknown";
                break;
        }
        return result;
    }

    @Override
    public void haveNewData(int ins, int index, byte[] data) {
        Command cmd = Command.fromCode(ins);
        if (cmd == Command.Unknown) {
            Log.p("", Log.Level.DEBUG, "haveNewData", String.format("Command(0x%02X)", ins), index, ByteBufferUtil.Bytes2HexString(data));
        } else {
            Log.p("", Log.Level.DEBUG, "haveNewData", cmd, index, ByteBufferUtil.Bytes2HexString(data));
        }
        // Cancels the timeout waiting for this code before handling it, so a late or unexpected
        // reply still stops its timer.
        stopTimeout(ins);
        JSONObject result = new JSONObject();
        switch (cmd) {
            case Verification_Feedback:
                // Answers the device's challenge and waits 4000 ms for 0xFD or 0xFE; this packet
                // is sent with a null MAC, unlike the other requests.
                byte[] returnData = buildIdentifyResponse(data, userId, (byte) 0xAB);
                startTimeout(0xFC, 4000, 0xFD, 0xFE);
                this.protocol.packageData(null, returnData);
                break;
            case Verification_Success:
                // State 1 is reported to the connection callback only after the device accepts
                // identification.
                connectionCallback.onConnectionStateChange(deviceMac, userId, 1, 0, null);
                break;
            case Verification_Failed:
                // Failed identification drops the link and reports error 1011.
                comm.disconnect(this.deviceMac);

                reportError(1011, "", "certification");
                break;
            case SetTime_Success :
                callback.onNotify(deviceMac, userId, "action_set_time", result.toString());
                break;
            case GetBattery_Success :
                try {
                    // Masking with 0xFF reads the byte as 0 to 255, so a raw 0xC8 gives 200 rather
                    // than -56.
                    result.put("battery", (int) data[0] & 0xFF);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                callback.onNotify(deviceMac, userId, "action_get_battery", result.toString());
                break;
            case StartMeasure_Success :
                callback.onNotify(deviceMac, userId, "action_start_online_measurement", result.toString());
                StatisticalManager.getInstance().statisticalPoint(
                        1, null, this.userId, this.deviceMac);
                break;
            case StopMeasure_Success :
                callback.onNotify(deviceMac, userId, "action_stop_online_measurement", result.toString());
                break;
            case Electrode_Status :
                // Status Flags
                onlineState = data[0] & 0xFF;
                final int status = data[0] & 0xFF;

                // Every status other than 0x01 is echoed back with its command code through
                // sendCommand.
                if (status != 0x01) {
                    sendCommand((byte) ins);

                }

                // 1 to 3 go out as action_electrode_status; 4 and above, including unknown codes,
                // go out as action_error with the code as error_number.
                if (status < 4) {
                    try {
                        result.put("status", status);
                        result.put("description", getElectrodeDescription(status));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    callback.onNotify(deviceMac, userId, "action_electrode_status", result.toString());
                } else {
                    try {
                        result.put("error_number", status);
                        result.put("description", getElectrodeDescription(status));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    callback.onNotify(deviceMac, userId, "action_error", result.toString());
                }
                break;
            case Online_Data :
                // A gap is only reported; the packet is still processed and the index taken as the
                // new reference.
                if (!isSequentialPacket(index)) {
                    reportError(2001, "lose online  packet " + lastPacketIndex + " " + index, "");
                }
                lastPacketIndex = index;
                // Each packet must carry exactly 12 bytes; any other length is reported and
                // dropped without touching the filter.
                if (data.length != 12) {
                    Log.w("", "data Length less than 12");
                    try {
                        result.put("description", "data length error");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    callback.onNotify(deviceMac, userId, "action_error", result.toString());
                    reportError(2001, "data length error < 12", "");
                    return;
                }
                processOnlineData(data);
                break;
        }
    }

    public void identify() {
        // Expects 0xFB feedback, or directly 0xFD or 0xFE, within 4000 ms of the request.
        startTimeout(0xFA, 4000, 0xFB, 0xFD, 0xFE);
        this.protocol.packageData(this.deviceMac, buildIdentifyRequest((byte) 0xAB));
    }


    public void startMeasure() {
        Log.p("", Log.Level.INFO, "startMeasure");
        this.protocol.packageData(this.deviceMac, new byte[] {});
        // Either the 0xA2 acknowledgement or the first 0xA3 data packet ends this wait.
        startTimeout(0xA2, 4000, 0xA2, 0xA3);

    }

    public void stopMeasure() {
        Log.p("", Log.Level.INFO, "stopMeasure");
        this.protocol.packageData(this.deviceMac, new byte[] {});
        // Waits 4000 ms for the 0xA4 acknowledgement.
        startTimeout(0xA4, 4000, 0xA4);
    }

    public void getBattery() {
        Log.p("", Log.Level.INFO, "getBattery");
        this.protocol.packageData(this.deviceMac, new byte[] {});
        // The 0xA6 reply carries the battery byte read in haveNewData.
        startTimeout(0xA6, 4000, 0xA6);
    }

    public void setTime() {
        Log.p("", Log.Level.INFO, "setTime");

        byte[] timeByte = new byte[8];

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        sdf.setTimeZone(TimeZone.getDefault());
        // Local time is formatted and split back into fields; for 13:05:09 the hour, minute and
        // second bytes become 13, 5 and 9.
        String strTime = sdf.format(new Date(System.currentTimeMillis()));
        // Year is sent as an offset from 2000 in one byte.
        Integer year = Integer.parseInt(strTime.split(" ")[0].split("-")[0]) - 2000;
        Integer month = Integer.parseInt(strTime.split(" ")[0].split("-")[1]);
        Integer day = Integer.parseInt(strTime.split(" ")[0].split("-")[2]);
        Integer hour = Integer.parseInt(strTime.split(" ")[1].split(":")[0]);
        Integer minute = Integer.parseInt(strTime.split(" ")[1].split(":")[1]);
        Integer second = Integer.parseInt(strTime.split(" ")[1].split(":")[2]);

        // Frame layout: header, 0xA1 command, then year, month, day, hour, minute, second, eight
        // bytes in all.
        timeByte[0] = (byte) 0xAB;
        timeByte[1] = (byte) 0xA1;
        timeByte[2] = year.byteValue();
        timeByte[3] = month.byteValue();
        timeByte[4] = day.byteValue();
        timeByte[5] = hour.byteValue();
        timeByte[6] = minute.byteValue();
        timeByte[7] = second.byteValue();

        this.protocol.packageData(this.deviceMac, timeByte);
        // Expects the 0xA1 acknowledgement, which haveNewData reports as action_set_time.
        startTimeout(0xA1, 4000, 0xA1);
    }

    /**
     * UUID-keyed data is ignored; all device replies arrive through haveNewData.
     */
    @Override
    public void haveNewDataUuid(String uuid, byte[] value) {
    }
}
