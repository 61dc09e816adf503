/*
 * Drives the shared command set for a blood pressure monitor over a Bluetooth link. The
 * constructor picks a BtCommProtocol or a BleCommProtocol, and each command method arms a timeout
 * and hands a frame to that protocol. Replies come back through haveNewData, which answers the
 * identification handshake, reports certification success or failure, and passes other events to
 * handleCommonData. handleIdpsData parses the device-information block, broadcasts it within the
 * app's own package, and then either hands the connection to a sub-controller or starts
 * identification. destroy nulls the shared protocol and comm fields, so no command that uses them
 * may run after it.
 */
package com.ellelor.communication.ins;

import android.content.Context;
import android.content.Intent;

import com.ellelor.communication.base.comm.BaseComm;
import com.ellelor.communication.base.comm.BaseCommCallback;
import com.ellelor.communication.base.comm.NewDataCallback;
import com.ellelor.communication.base.protocol.BaseCommProtocol;
import com.ellelor.communication.base.protocol.BleCommProtocol;
import com.ellelor.communication.base.protocol.BtCommProtocol;
import com.ellelor.communication.cloud.report.CloudEventReporter;
import com.ellelor.communication.manager.iHealthDevicesManager;
import com.ellelor.communication.privatecontrol.AbiControlSubManager;
import com.ellelor.communication.utils.IDPS;
import com.ellelor.communication.utils.Log;

import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

class A1InsSetCommon extends IdentifyIns implements NewDataCallback{
    private  String logTag = "";
    /**
     * Leads the frames built here: byte 0 of sendSimpleCommand and getFunctionInfo, and the only
     * byte of sendAskCommand. It is also passed to the BLE protocol and to the identify builders.
     */
    public static final byte deviceType = (byte) 0xa1;
    /**
     * Set in the constructor from the cached IDPS record; when true it overrides the other
     * identify-response choices in haveNewData.
     */
    public boolean isSupportDisplayConfig = false;// 是否支持单次转载显示，才字段
    public boolean getOfflineData = false;
    /**
     * Starts true. startMeasure clears it, interruptMeasure sets it again, and the subclass drops
     * streamed measurement events while it is true.
     */
    public boolean isStopMeasure = true; //if stop measure, should not find pulsewave anymore
    int memorySize = 1;
    protected String type;
    String userName;
    protected Context context;
    BaseCommProtocol protocol;
    protected String mac;
    private BaseComm comm;
    protected InsCallback callback;
    private BaseCommCallback commCallback;
    /**
     * Filled by handleIdpsData and read in haveNewData when answering event 251; it stays null
     * until an IDPS block has been parsed that far.
     */
    private String protocolString;

    A1InsSetCommon(Context context, BaseComm comm, String username, String mac, String type, InsCallback callback , BaseCommCallback commCallback) {
        this.context = context;
        this.comm = comm;
        this.mac = mac;
        this.type = type;
        this.callback = callback;
        this.commCallback = commCallback;
        this.userName = username;
        // The type string selects the transport: listed types get BtCommProtocol, and every other
        // type gets BleCommProtocol bound to this mac and device type. Both receive this object as
        // their data callback.
        if (type.equals("") ||type.equals("") ||type.equals("") ||type.equals("")){
            protocol = new BtCommProtocol(comm,this);
        }else {
            protocol = new BleCommProtocol(context, comm, mac, deviceType,this);
        }
        // Without a cached IDPS record for this mac, isSupportDisplayConfig keeps its false
        // default.
        IDPS idps = iHealthDevicesManager.getInstance().getIdps(mac);
        if (idps != null) {
            isSupportDisplayConfig = idps.getProtoclString().equals("");
        }
    }
    /**
     * 获取字符串长度
     * @param data
     * @param offset
     * @return
     */
    private int getStringLength(byte[] data, int offset) {
        // Counts bytes from offset up to the first zero byte, capped at 16. A field with no zero
        // returns 16 once size passes 15, and an offset at or past the array end returns 0. For
        // example, bytes 41 42 00 at the offset give 2.
        int size = 0;
        for (int i = offset; i < data.length; i++) {
            if (data[i] == 0) {
                return size;
            }

            size ++;

            if (size > 15) {
                return size;
            }
        }

        return size;
    }

    private void uploadLog(int errorCode,String action,String actionDetail){
        try {
            // Any exception from the reporter is printed and swallowed, so a failed upload does
            // not reach the caller; the error code is sent as its decimal string.
            CloudEventReporter.getInstance().report(mac,type,errorCode+"",action,actionDetail);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取错误描述
     * @param error
     * @return
     */
    String getErrorMessage(int error){
        String description;
        // Codes with no case, such as 15 or 18 through 31, fall to UNKNOWN ERROR.
        switch (error) {
            case 0:
                description = "Not find a suitable zero in 20s.";
                break;

            case 1:
                description = "Not find high pressure.";
                break;

            case 2:
                description = "Not find low pressure or the high pressure value is lower than the low pressure value.";
                break;

            case 3:
                description = "Pressurization fast.";
                break;

            case 4:
                description = "Pressurization slow.";
                break;

            case 5:
                description = "Pressure exceeds 300mmHg.";
                break;

            case 6:
                description = "Time of pressure greater than 15 mmHg exceeds 160s.";
                break;

            case 7:
                description = "EE read and write error.";
                break;

            case 8:
                description = "EE three backup data error.";
                break;

            case 9:
                description = "Retention";
                break;

            case 10:
                description = "SPAN value error.";
                break;

            case 11:
                description = "CRC errors.";
                break;

            case 12:
                description = "Connect error.";
                break;

            case 13:
                description = "Low power tips.";
                break;

            case 14:
                description = "High or low pressure value of measurement exceeds the set upper limit.";
                break;

            case 16:
                description = "High or low pressure value of measurement exceeds the set lower limit.";
                break;

            case 17:
                description = "Arm movement during the measurement over the machine set point.";
                break;

            case 32:
                description = "device is measuring, can't respond directive";
                break;

            case 400:
                description = "the argument of method is illegal.";
                break;

            case 401:
                description = "the operation is illegal.";
                break;

            default:
                description = "UNKNOWN ERROR";
                break;
        }

        return description;
    }

    /**
     * Tells the device that reading the offline data is finished
     */
    void getOfflineDataOver(){
        Log.p(logTag, Log.Level.INFO, "getOfflineDataOver");
        // The timeout keyed by 71, answered by 71 or the error event 56, is armed before the frame
        // goes out, so a reply arriving at once finds it already running.
        startTimeout(71, 4000, 71, 56);
        protocol.packageData(mac, new byte[0]);
    }

    void sendSimpleCommand(byte cmd){
        // Builds a two-byte frame of the device type followed by the command; the subclass uses it
        // to answer events 50 and 56 by echoing their number.
        byte[] data = new byte[2];
        data[0] = deviceType;
        data[1] = cmd;
        protocol.packageData(mac,data);
    }

    /**
     * Parses the IDPS data
     * @param data
     */
    void handleIdpsData(byte[] data) {
        String protocolstring, accessoryname, firmwareversion, hardwareversion, manufacture, modenumber;
        String serialnumber;

        // Fields sit at fixed offsets: protocol string at 0, accessory name at 16, firmware digits
        // at 32 to 34, hardware digits at 35 to 37, manufacturer at 38 and model number at 54.
        // Each text field is up to 16 bytes and ends at its first zero.
        byte[] protocolStringByte = new byte[getStringLength(data, 0)];
        byte[] accessorynameByte = new byte[getStringLength(data, 16)];
        byte[] firmwareversionByte = new byte[3];
        byte[] hardwareversionByte = new byte[3];
        byte[] manufactureByte = new byte[getStringLength(data, 38)];
        byte[] modenumberByte;

        // An empty model field is read as a full 16 bytes, so modenumberByte has at least one
        // element for the check at its first byte. A block shorter than 70 bytes makes the copy
        // below throw, which the generic catch logs.
        int modelNumberLength = getStringLength(data, 54);
        if (modelNumberLength == 0) {
            modelNumberLength = 16;
        }

        modenumberByte = new byte[modelNumberLength];

        try {
            System.arraycopy(data, 0, protocolStringByte, 0, protocolStringByte.length); // Protocol string.
            System.arraycopy(data, 16, accessorynameByte, 0, accessorynameByte.length); // Accessory name.
            for (int i = 0; i < firmwareversionByte.length; i ++) {
                // Version bytes below 0x30 get 0x30 added to become ASCII digits, so a byte 2
                // becomes 0x32; bytes at or above 0x30 are kept as they are.
                firmwareversionByte[i] = (byte) (data[32 + i] < 0x30 ? data[32 + i] + 0x30 : data[32 + i]);
            }

            for (int i = 0; i < hardwareversionByte.length; i ++) {
                hardwareversionByte[i] = (byte) (data[35 + i] < 0x30 ? data[35 + i] + 0x30 : data[35 + i]);
            }

            System.arraycopy(data, 38, manufactureByte, 0, manufactureByte.length); // Manufacture Name.
            System.arraycopy(data, 54, modenumberByte, 0, modenumberByte.length); // Model number.

            protocolstring = new String(protocolStringByte, "UTF-8");
            accessoryname = new String(accessorynameByte, "UTF-8");
            firmwareversion = String.format("", firmwareversionByte[0],
                    firmwareversionByte[1], firmwareversionByte[2]);
            hardwareversion = String.format("", hardwareversionByte[0],
                    hardwareversionByte[1], hardwareversionByte[2]);

            // Workground Bcz the the 0.0.0 resolution.
            if (hardwareversion.equals("0.0.0")) {
                hardwareversion = "1.0.0";
            }

            // Only when the first model byte is 0x42 is the device's own model string used.
            // Otherwise the model number, and for some firmware the hardware version, is chosen
            // from the connection type.
            if (modenumberByte[0] == 0x42) {
                modenumber = new String(modenumberByte, "UTF-8");
            } else {
                if (type.equals("")) {
                    modenumber = "";
                    if (protocolstring.contains("")) {
                        modenumber = "";
                    }

                    if (firmwareversion.equals("2.1.1")) {
                        hardwareversion = "1.0.0";
                    }
                } else if (type.equals("")) {
                    modenumber = "";
                    if (firmwareversion.equals("2.2.1")) {
                        hardwareversion = "1.0.0";
                    }
                } else if (type.equals("")) {
                    modenumber = "";
                } else {
                    modenumber = "BPx 11070";
                }
            }

            manufacture = new String(manufactureByte, "UTF-8"); // Manufacture Name.
            // Kept for haveNewData, which checks it when building the identify response; the mac
            // is reported as the serial number.
            this.protocolString = protocolstring;
            serialnumber = this.mac;

            Intent intent = new Intent("msg.idps.");
            intent.putExtra("protocolstring", protocolstring);
            intent.putExtra("accessoryname", accessoryname);
            intent.putExtra("firmwareversion", firmwareversion);
            intent.putExtra("hardwareversion", hardwareversion);
            intent.putExtra("modenumber", modenumber);
            intent.putExtra("manufacture", manufacture);
            intent.putExtra("serialnumber", serialnumber);
            intent.putExtra("type", type);
            // Setting the package limits the broadcast to receivers in this app.
            intent.setPackage(context.getPackageName());

            context.sendBroadcast(intent);
            Log.i(logTag, " -----modeNumber----- " + modenumber +" -----mac----- " + mac
                    + " -----mType----- " + type + " -----mUserName----- " + userName);
            // The model number decides what happens next: three model groups hand the same comm,
            // protocol and callbacks to a sub-controller from AbiControlSubManager, and any other
            // model starts identification here.
            if (modenumber.contains("") || modenumber.contains("")){
                AbiControlSubManager.getInstance().createControlUp(context, comm, protocol, userName, mac, type, "", callback, commCallback);
            } else if (modenumber.contains("") || modenumber.contains("")) {
                AbiControlSubManager.getInstance().createControlDown(context, comm, protocol, userName, mac, type,"", callback, commCallback);
            } else if (modenumber.contains("")) {
                AbiControlSubManager.getInstance().createControlUnkonwn(context, comm, protocol, userName, mac, type, "abi_unknown", callback, commCallback);
            } else {
                identify();
            }
        } catch (UnsupportedEncodingException uee) {
            Log.p(logTag, Log.Level.WARN, "Exception", uee.getMessage());
        } catch (Exception e) {
            Log.p(logTag, Log.Level.WARN, "Exception", e.getMessage());
        }
    }

    /**
     * send ask command
     */
    void sendAskCommand() {
        Log.e(logTag, "");
        // The ask frame carries only the device type byte and goes through packageDataAsk instead
        // of packageData.
        byte[] data = new byte[]{deviceType};
        protocol.packageDataAsk(data);
    }

    @Override
    public void haveNewDataUuid(String characteristicUuidString, byte[] cmd) {

    }

    /**
     * Receive parsed data
     * @param eventType eventType
     * @param errorID
     * @param cmd
     */
    @Override
    public void haveNewData(final int eventType, final int errorID, final byte[] cmd) {
        switch (eventType) {
            case 251: // device info received, answer the certification
                // The response defaults to this connection's type. A matching protocol string
                // replaces it with BPweixin, and isSupportDisplayConfig, checked last, overrides
                // both.
                byte[] deviceInfo = buildIdentifyResponse(cmd, this.type,deviceType);
                if(protocolString!=null &&protocolString.contains("")) {
                    deviceInfo = buildIdentifyResponse(cmd,"BPweixin",deviceType);
                }
                if(isSupportDisplayConfig){
                    deviceInfo = buildIdentifyResponse(cmd,"",deviceType);
                }
                // Waits up to 4000 ms for 253 or 254, which arrive back in this method as success
                // or failure.
                startTimeout(252, 4000, 253, 254);
                protocol.packageData(mac, deviceInfo);
                break;
            case 254: // certification failed
                uploadLog(1011, "","certification");
                // A failed certification is reported to the cloud with code 1011 before the link
                // is dropped.
                comm.disconnect(mac);
                break;
            case 253: // certification succeeded
                // Only a passed certification tells the connection callback that the device is
                // connected, with state 1.
                commCallback.onConnectionStateChange(mac,type,1,0,null);
                break;
            case 255:
                identify();
                break;
            default:
                // Event types not matched here go to the inherited handleCommonData.
                handleCommonData(eventType, errorID, cmd);
                break;
        }
    }


    /**
     * Recognition device
     */
    public void identify(){
        Log.p(logTag, Log.Level.INFO, "identify");
        // The request is answered first by 251 with device info, then by 253 or 254; all three are
        // listed for the 4000 ms timeout keyed by 250.
        startTimeout(250, 4000, 251, 253, 254);
        protocol.packageData(mac, buildIdentifyRequest(deviceType));// Send command identification.
    }

    /**
     * get device functioninfo
     */
    public void getFunctionInfo(){
        Log.p(logTag, Log.Level.INFO, "getFunctionInfo");
        byte[] functionInfo = new byte[8];

        Calendar now = Calendar.getInstance();
        now.setTimeZone(TimeZone.getDefault());
        // The clock is sent as single bytes after the device type and 0x21: year minus 2000, a
        // one-based month (Calendar.MONTH is zero-based, so January's 0 becomes 1), then day,
        // 24-hour hour, minute and second.
        int year = now.get(Calendar.YEAR) - 2000;
        int month = now.get(Calendar.MONTH) + 1;
        int day = now.get(Calendar.DATE);
        int hour = now.get(Calendar.HOUR_OF_DAY);
        int minute = now.get(Calendar.MINUTE);
        int second = now.get(Calendar.SECOND);

        functionInfo[0] = deviceType;
        functionInfo[1] = 0x21;
        functionInfo[2] = (byte) year;
        functionInfo[3] = (byte) month;
        functionInfo[4] = (byte) day;
        functionInfo[5] = (byte) hour;
        functionInfo[6] = (byte) minute;
        functionInfo[7] = (byte) second;

        // Reply 33 or error 56 answers the 4000 ms timeout keyed by 33.
        startTimeout(33, 4000, 33, 56);
        protocol.packageData(mac, functionInfo);
    }

    /**
     * Destroy instructions
     */
    public void destroy() {
        Log.p(logTag, Log.Level.INFO, "destroy");
        // The protocol is released before both references are dropped. Afterwards, command methods
        // would dereference a null protocol, so destroy must be the last call.
        if(protocol!=null) {
            protocol.destroy();
        }
        protocol = null;
        comm = null;
    }

    /**
     * Get the device battery
     */
    public void getBattery() {
        Log.p(logTag, Log.Level.INFO, "getBattery");
        // The battery reply arrives as event 32 and is handled by the subclass.
        startTimeout(32, 4000, 32);
        protocol.packageData(mac, new byte[0]);
        // For one connection type, a battery notification with no data is also raised right after
        // sending, without waiting for the reply.
        if (type.equals("")) {
            callback.onNotify(mac, type, "battery_bp", null);
        }
    }

    /**
     * get idps
     */
    public void getIdps() {
        Log.p(logTag, Log.Level.INFO, "getIdps");
        // Keyed by 241, the request is answered by 0xf0 or 0xff.
        startTimeout(241, 4000, 0xf0, 0xff);
        protocol.packageData(mac, new byte[0]);
    }


    /**
     * Cancel the results, cancel measurement
     */
    public void interruptMeasure() {
        Log.p(logTag, Log.Level.INFO, "interruptMeasure");
        protocol.packageData(mac, new byte[0]);
        // Once this is set, streamed measurement events that still arrive are dropped by the
        // subclass.
        isStopMeasure = true;
        // For listed types, the interrupted notification is raised locally 500 ms later, stopping
        // the timeout keyed by 55. The one-shot Timer cancels itself inside run, so its thread
        // ends.
        if (type.equals("") ||type.equals("")||type.equals("")) {
            Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    timer.cancel();
                    stopTimeout(55);
                    callback.onNotify(mac,type,"interrupted_bp",null);
                }
            },500);
        }
    }

    /**
     * start measure, get the order of continuous pulse wave, result, battery, error
     */
    public void startMeasure() {
        Log.p(logTag, Log.Level.INFO, "startMeasure");
        // The flag is cleared before sending, so the first streamed events are not dropped.
        isStopMeasure = false;
        byte[] controlCommand = new byte[0];
        // Lists the events a measurement can produce as replies, from zeroing 48 and 50 through
        // pulse waves, pressure, result 54, interrupt 55 and error 56.
        startTimeout(49, 4000, 48, 50, 58, 59, 60, 61, 62, 54, 55, 56);
        protocol.packageData(mac, controlCommand);
    }


    /**
     * get the order of offline data quantity
     */
    public void getOfflineDataNum() {
        Log.p(logTag, Log.Level.INFO, "getOfflineDataNum");
        byte[] controlCommand = new byte[0];
        // Keyed by 64, answered by 64 or error 56; getOfflineData below follows the same pattern
        // with 70.
        startTimeout(64, 4000, 64, 56);
        protocol.packageData(mac, controlCommand);
    }


    /**
     * get the offline data order
     */
    public void getOfflineData() {
        Log.p(logTag, Log.Level.INFO, "getOfflineData");
        byte[] controlCommand = new byte[0];
        startTimeout(70, 4000, 70, 56);
        protocol.packageData(mac, controlCommand);
    }


    /**
     * @param memorySize the memory size
     */
    public void setMemory_Size(int memorySize) {
        Log.p(logTag, Log.Level.INFO, "setMemory_Size", memorySize);
        this.memorySize = memorySize;
    }


    /**
     * Get instructions description
     * @param cmd
     * @return
     */
    @Override
    public String getCommandDescription(int cmd) {
        String description;
        // Maps the keys used with startTimeout back to method names, with 70 and 74 both reported
        // as getOfflineData; other keys go to the parent.
        switch (cmd) {
            case 250:
                description = "identify()";
                break;
            case 241:
                description = "getIDPS()";
                break;
            case 49:
                description = "startMeasure()";
                break;
            case 55:
                description = "interruptMeasure()";
                break;
            case 64:
                description = "getOfflineNum()";
                break;
            case 70:
            case 74:
                description = "getOfflineData()";
                break;
            case 71:
                description = "getOfflineDataOver()";
                break;
            case 32:
                description = "getBattery()";
                break;
            case 33:
                description = "getFunctionInfo()";
                break;
            default:
                description = super.getCommandDescription(cmd);
                break;
        }

        return description;
    }
}
