/*
 * Handles the measurement stream of one blood pressure model on top of the shared command set.
 * haveNewData first stops the timeout keyed by each arriving event. It then turns zeroing,
 * pulse-wave, pressure, result, stop and error events into JSON notifications through the
 * callback, re-arming a 4000 ms timeout while the stream continues. Events it does not match go to
 * the parent for identification and common handling. The isStopMeasure flag inherited from the
 * parent gates the streamed events, and lastPacketIndex carries the pulse-wave sequence from
 * packet to packet.
 */
package com.ellelor.communication.ins;

import android.content.Context;

import com.ellelor.communication.base.comm.BaseComm;
import com.ellelor.communication.base.comm.BaseCommCallback;
import com.ellelor.communication.base.statistical.StatisticalManager;
import com.ellelor.communication.utils.ByteBufferUtil;
import com.ellelor.communication.utils.Log;
import com.ellelor.communication.utils.MD5;

import org.json.JSONException;
import org.json.JSONObject;

public class A1InsSet_Bp3l extends A1InsSetCommon {
    private String logTag ="";
    /**
     * Starts at 0, so a first packet numbered 0 or 1 is treated as in sequence.
     */
    private int lastPacketIndex = 0; // serial number of the previously received pulse wave packet

    public A1InsSet_Bp3l(Context context, BaseComm comm,String username, String mac, String type, InsCallback callback,BaseCommCallback commCallback) {
        super(context, comm, username, mac, type, callback,commCallback);
        Log.p(logTag, Log.Level.INFO, "", username, mac, type);
        // Runs after the parent constructor has created protocol, so the identify helper receives
        // a ready protocol object.
        initIdentify(callback, mac, type, comm, protocol, context);
    }

    /**
     * Analytical pulse wave
     * @param data
     * @param isHeartbeat
     */
    private void parsePulseWave(byte[] data, boolean isHeartbeat) {
        // Bytes 1 and 2 form a big-endian raw value scaled by 300/4096 with integer division: raw
        // 2048 gives (614400+150)/4096 = 150.
        int packetIndex = data[0] & 0xff;
        //pressure
        int  pressure  = (((data[1] & 0xff) * 256 + (data[2] & 0xff)) * 300 + 150) / 4096;

        int[] tempWave;
        String wave;

        /**
         * Case of a package 0 is received, but did not receive a package 255.
         */
        if ((packetIndex == 0 && lastPacketIndex != 255) || (packetIndex == ((lastPacketIndex + 1) & 0xff))) {
            tempWave = new int[5];
            for (int i = 3; i < 8; i ++) {
                tempWave[i - 3] = data[i] & 0xff;
            }

            wave = "[" + String.valueOf(tempWave[0] & 0xff) + ","
                    + String.valueOf(tempWave[1] & 0xff) + ","
                    + String.valueOf(tempWave[2] & 0xff) + ","
                    + String.valueOf(tempWave[3] & 0xff) + ","
                    + String.valueOf(tempWave[4] & 0xff) + "]";
        } else {
            // This path reads up to index 12, so a shorter packet throws here, outside the try
            // below.
            tempWave = new int[10];
            //Five waves before,but five the upper one.
            for (int i = 3; i < 13; i ++) {
                tempWave[i - 3] = data[i] & 0xff;
            }

            wave = "[" + String.valueOf(tempWave[5] & 0xff) + ","
                    + String.valueOf(tempWave[6] & 0xff) + ","
                    + String.valueOf(tempWave[7] & 0xff) + ","
                    + String.valueOf(tempWave[8] & 0xff) + ","
                    + String.valueOf(tempWave[9] & 0xff) + ","
                    + String.valueOf(tempWave[0] & 0xff) + ","
                    + String.valueOf(tempWave[1] & 0xff) + ","
                    + String.valueOf(tempWave[2] & 0xff) + ","
                    + String.valueOf(tempWave[3] & 0xff) + ","
                    + String.valueOf(tempWave[4] & 0xff) + "]";
        }
        JSONObject object = new JSONObject();
        try {
            object.put("pressure", pressure);
            object.put("wave", wave);
            object.put("heartbeat", isHeartbeat);
            callback.onNotify(mac,type,"online_pulsewave_bp",object.toString());
        } catch (Exception e) {
            Log.p(logTag, Log.Level.WARN, "Exception", e.getMessage());
        }

        // Updated after the notification attempt, so the next packet is compared with this one
        // even when the JSON step failed.
        this.lastPacketIndex = packetIndex;
    }

    /**
     * get the battery
     * @param data
     */
    private void handleBattery(byte[] data) {
        int battery = data[0] & 0xff;
        // Readings of 0 or above 100 are reported as 100, so 0 and 150 both become 100.
        if (battery <= 0 || battery > 100) {
            battery = 100;
        }
        JSONObject object = new JSONObject();
        try {
            object.put("battery",battery);
            callback.onNotify(mac,type,"battery_bp",object.toString());
        } catch (JSONException je) {
            Log.p(logTag, Log.Level.WARN, "Exception",je.getMessage());
        }
    }

    /**
     * handle packet pressure
     * @param data
     */
    private void handlePressure(byte[] data) {
        // transform to valid value pressure
        int  pressure  = (((data[0] & 0xff) * 256 + (data[1] & 0xff)) * 300 + 150) / 4096;
        // The pressure above uses the pulse-wave scaling: raw 4096 gives (1228800+150)/4096 = 300.
        JSONObject object = new JSONObject();
        try {
            object.put("pressure",pressure);
            callback.onNotify(mac,type,"online_pressure_bp",object.toString());
        } catch (JSONException e) {
            Log.p(logTag, Log.Level.WARN, "Exception",e.getMessage());
        }
    }

    /**
     * process  result
     * @param data
     */
    private void handleResult(byte[] data) {
        // Each result first records a statistics point, then reads five bytes: sys, dia, heart
        // rate, and the irregular-pulse and movement flags. Any nonzero flag byte counts as true.
        StatisticalManager.getInstance().statisticalPoint(1,null,type, mac);
        int  sys = data[0] & 0xff;
        int  dia = data[1] & 0xff;
        int  hr = data[2] & 0xff;
        int  irregularPulse = data[3] & 0xff;
        int movement = data[4] & 0xff;
        try {
            JSONObject object = new JSONObject();
            object.put("", sys + dia);
            object.put("", dia);
            object.put("heartRate", hr);
            if (irregularPulse == 0) {
                object.put("", false);
            } else {
                object.put("", true);
            }
            if (movement == 0) {
                object.put("", false);
            } else {
                object.put("", true);
            }

            //生成 dataid
            object.put("dataID", MD5.md5String(ByteBufferUtil.getBPDataID(mac,sys + hr + dia +"",
                    ByteBufferUtil.getTs())));
            // The dataID above hashes the mac, the sum of sys, hr and dia as text, and the current
            // timestamp. Readings of 120, 70 and 80 add up before the string join and contribute
            // the text 270.
            callback.onNotify(mac,type,"online_result_bp",object.toString());
        } catch (JSONException e) {
            Log.p(logTag, Log.Level.WARN, "Exception", e.getMessage());
        }
    }

    /**
     * handle Error
     * @param data
     */
    private void handleError(byte[] data) {
        // An unmapped code such as 15 still produces a notification, with UNKNOWN ERROR as its
        // description.
        int error = data[0] & 0xff;
        JSONObject object = new JSONObject();
        try {
            object.put("type",type);
            object.put("error",error);
            object.put("description",getErrorMessage(error));
            callback.onNotify(mac,type,"error_bp",object.toString());
        } catch (JSONException e) {
            Log.p(logTag, Log.Level.WARN, "Exception", e.getMessage());
        }
    }

    @Override
    public void destroy() {
        Log.p(logTag, Log.Level.INFO, "destroy");
        super.destroy();
    }

    /**
     *  Receive parsed data
     * @param eventType eventType
     * @param errorID
     * @param cmd
     */
    @Override
    public void haveNewData(int eventType, int errorID, byte[] cmd){
        Log.p(logTag, Log.Level.DEBUG, "haveNewData", String.format("", eventType), errorID, ByteBufferUtil.Bytes2HexString(cmd));
        // The timeout keyed by the arriving event type is stopped before any branch, including
        // branches that then return early.
        stopTimeout(eventType);
        switch (eventType){
            case 32:
                handleBattery(cmd);
                break;
            case 48:
                // Streamed events arriving while isStopMeasure is true return without re-arming a
                // timeout or notifying.
                if (isStopMeasure) {
                    return;
                }
                startTimeout(48, 4000, 48, 50, 59, 56, 55);
                callback.onNotify(mac,type,"zoreing_bp",new JSONObject().toString());
                break;
            case 50:
                if (isStopMeasure) {
                    return;
                }
                startTimeout(50, 4000, 50, 62, 59, 56, 55);
                // Zero-over is acknowledged by echoing 50 to the device before the app is
                // notified.
                sendSimpleCommand((byte) eventType);
                callback.onNotify(mac,type,"zoreover_bp",new JSONObject().toString());
                break;
            case 60:
                if (isStopMeasure) {
                    return;
                }
                // Each pulse-wave or pressure packet re-arms a 4000 ms window that lists the next
                // possible stream events and 255.
                startTimeout(60, 4000, 60, 61, 62, 54, 59, 56, 55, 255);
                parsePulseWave(cmd, false); // 脉搏波
                break;
            case 61:
                if (isStopMeasure) {
                    return;
                }
                startTimeout(61, 4000, 60, 61, 62, 54, 59, 56, 55, 255);
                parsePulseWave(cmd, true); // pulse wave with heartbeat
                break;
            case 62:
                if (isStopMeasure) {
                    return;
                }
                startTimeout(62, 4000, 62, 60, 61, 59, 56, 55, 255);
                handlePressure(cmd);
                break;
            case 54:
                // Result, stop and error each set isStopMeasure, so later stream packets are
                // dropped.
                isStopMeasure = true;
                handleResult(cmd);
                break;
            case 55:
                // Unlike 54, 59 and 56, this branch leaves isStopMeasure unchanged.
                callback.onNotify(mac,type,"interrupted_bp",null);
                break;
            case 59:
                isStopMeasure = true;
                callback.onNotify(mac,type,"stop",null);
                break;
            case 56:
                isStopMeasure = true;
                handleError(cmd);
                // The error is acknowledged by echoing 56 to the device after the app has been
                // notified.
                sendSimpleCommand((byte) eventType);
                break;
            default:
                // Everything else, including the identify handshake events, goes to the parent
                // handler.
                super.haveNewData(eventType, errorID, cmd);
                break;
        }
    }
}
