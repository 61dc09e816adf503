/*
 * Drives a blood-pressure monitor over a BaseComm link. Request methods build short byte payloads,
 * arm a 4000 ms timeout that names the reply commands expected, and pass the payload to the
 * protocol's packageData. haveNewData first stops the timeout for the arriving command, then
 * dispatches on it to handlers that decode the bytes into JSON and report through
 * InsCallback.onNotify. During a measurement, each zeroing, pressure or wave packet re-arms a
 * timeout for the next expected packets until a result, interruption or error sets isStopMeasure.
 * Offline history flows from a count reply (64) into repeated transfer requests (65) until a
 * packet flags the last one.
 */
package com.ellelor.communication.ins;

import android.content.Context;

import com.ellelor.communication.base.comm.BaseComm;
import com.ellelor.communication.base.comm.BaseCommCallback;
import com.ellelor.communication.base.protocol.BaseCommProtocol;
import com.ellelor.communication.base.statistical.StatisticalManager;
import com.ellelor.communication.utils.ByteBufferUtil;
import com.ellelor.communication.utils.Log;
import com.ellelor.communication.utils.Log.Level;
import com.ellelor.communication.utils.MD5;

import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**	
 * 
 * BP5S Command Class
 * */
public class A1InsSet_Bp5s extends A1InsSetCommon implements GetBaseCommProtocolCallback
{
	/**
	 * Set by setOffLineDataOpen and read when replies 34 and 36 arrive; it picks the mode message
	 * and which Bluetooth status to send next. It starts true, so those replies act as "open"
	 * before any call.
	 */
	private boolean offlineDataOpen = true;
	/**
	 * Package index of the last wave packet handled; 0xFF means none yet, so only index 0 counts
	 * as in sequence for the first packet.
	 */
	private int lastWaveIndex = 0xFF;
	

	public A1InsSet_Bp5s(Context context, BaseComm comm,String username, String mac, String type, InsCallback callback, BaseCommCallback commCallback)
	{
		super(context, comm, username, mac, type, callback, commCallback);
		Log.p("", Level.INFO, "", username,mac,type);

		// Passes the protocol held by the superclass, so it runs after super() has set that field
		// up.
		this.initIdentify(callback, mac, type, comm, this.protocol, context);
	}

	private void handlePulseWave(byte[] data,boolean isHeartBeat)
	{
		int pkgIndex = data[0] & 0xFF;
		// The raw 16-bit value is big-endian in bytes 1 and 2 and is scaled by 300/4096, with +150
		// added before the integer division. For example, raw 2048 gives (614400 + 150) / 4096 =
		// 150.
		int pressure = ((256 * (data[1] & 0xFF)) + (data[2] & 0xFF)) * 300 + 150;
		pressure = pressure / 4096;

		// The bytes after the 3-byte header are split into two equal halves, and an odd last byte
		// is dropped; a 13-byte packet gives half = 5.
		int half = (data.length - 3) / 2;
		String wave = "[";
		
		// In-sequence packets emit only the first half of the samples. For a 7-byte packet with
		// samples a, b, c, d, the wave is "[a,b,]", and the trailing comma stays in the string.
		if ((0xFF == this.lastWaveIndex && 0 == pkgIndex) || pkgIndex == this.lastWaveIndex + 1) {
			for (int k = 3; k < (half + 3); k++) {
				wave += String.valueOf(data[k] & 0xFF) + ",";
			}
		} else {
			// out of sequence: emit the second half of the wave samples before the first half
			int[] samples = new int[2 * half];
			for (int m = 3; m < 3 + 2 * half; m++) {
				samples[m - 3] = data[m] & 0xFF;
			}
			for (int k = half ; k < samples.length; k++) {
				wave += String.valueOf(samples[k]) + ",";
			}
			for (int k = 0; k < half; k++) {
				wave += String.valueOf(samples[k]) + ",";
			}
		}
		wave = wave + "]";
		JSONObject json = new JSONObject();
		try {
			json.put("pressure",pressure);
			json.put("wave",wave);
			json.put("heartbeat",isHeartBeat);
			this.callback.onNotify(this.mac, this.type, "online_pulsewave_bp", json.toString());
		} catch (Exception e) {
			Log.p("", Level.WARN, "Exception", e.getMessage());
		}
		// Updated on both paths, so the next packet is compared with this one even if this one was
		// out of sequence.
		this.lastWaveIndex = pkgIndex;
	}

	private void handlePressure(byte[] data) {
		int pressure = 256 * (data[0] & 0xFF) + (data[1] & 0xFF);
		// Same scaling as the wave packets, here from bytes 0 and 1. A raw 4096 gives (1228800 +
		// 150) / 4096 = 300.
		pressure = (pressure * 300 + 150) / 4096 ;
		JSONObject json = new JSONObject();
		try {
			json.put("pressure", pressure);
			this.callback.onNotify(this.mac, this.type, "online_pressure_bp", json.toString());
		} catch (JSONException e) {
			Log.p("", Level.WARN, "Exception", e.getMessage());
		}

	}

	private void handleBattery(byte[] returnData) {
		int battery = 0xFF & returnData[0];
		// Values outside 1..100, including 0, are reported as 100.
		if ((battery <= 0) || (battery > 100)) {
			battery = 100;
		}
		JSONObject json = new JSONObject();
		try {
			json.put("battery", battery);
			json.put("batteryStatus", 0xFF & returnData[1]);
			this.callback.onNotify(this.mac, this.type, "battery_bp", json.toString());

		} catch (JSONException e) {
			Log.p("", Level.WARN, "Exception", e.getMessage());
		}
	}

	/**
	 * Reads bytes 0, 1, 2, 4, 5, 7 and 8, so the reply must be at least 9 bytes long. Bytes 1, 4
	 * and 5 are bit-flag sets, each bit tested with its own mask.
	 */
	private void handleFunctionInfo(byte[] returnData) {
		Log.v("", "returnData:" + ByteBufferUtil.Bytes2HexString(returnData));
		int function_operating_state = returnData[0] & 0xFF;
		boolean function_have_battery_mode = (returnData[1] & 0x01) != 0x00;
		boolean function_have_measure_ab_mode = (returnData[1] & 0x02) != 0x00;
		boolean haveAngleSensor = (returnData[1] & 0x04) != 0x00;
		boolean function_have_power_off = (returnData[1] & 0x08) != 0x00;
		boolean haveOffline = (returnData[1] & 0x10) != 0x00;
		boolean function_user_can_delete_memory = (returnData[1] & 0x20) != 0x00;
		boolean function_have_timestamp = (returnData[1] & 0x40) != 0x00;
		boolean function_have_body_movement = (returnData[1] & 0x80) !=  0x00;
		int function_memory_group = 0xFF & returnData[2];
		boolean function_have_reconnect_setting = (returnData[4] & 0x01) != 0x00;
		boolean function_reconnect_open = (returnData[4] & 0x02) != 0x00;
		boolean function_have_measure_offline = (returnData[4] & 0x04) != 0x00;
		boolean function_measure_offline_open = (returnData[4] & 0x08) != 0x00;
		boolean function_have_show_unit_setting = (returnData[4] & 0x10) != 0x00;
		boolean function_show_unit = (returnData[4] & 0x20) != 0x00;
		boolean function_bluetooth_open_mode = (returnData[4]&0x40) != 0x00;
		boolean function_if_abi_machine = (returnData[5]&0x01) != 0x00;
		boolean function_lower_or_upper_machine = (returnData[5]&0x02) != 0x00;
		boolean function_limbs_Simultaneous_MeasureFlg = (returnData[5]&0x04) != 0x00;
		boolean function_right_or_left_limb_machine = (returnData[5]&0x08) != 0x00;
		// Capacity is big-endian in bytes 7 and 8; only the low byte is masked to 0..255.
		int function_max_memory_capacity = returnData[7]*256 + (returnData[8]&0xFF);
		JSONObject json = new JSONObject();
		try {
			json.put("function_operating_state", function_operating_state);
			json.put("", function_have_battery_mode);
			json.put("", function_have_measure_ab_mode);
			json.put("haveAngleSensor", haveAngleSensor);
			json.put("function_have_power_off", function_have_power_off);
			json.put("haveOffline", haveOffline);
			json.put("function_user_can_delete_memory", function_user_can_delete_memory);
			json.put("", function_have_timestamp);
			json.put("function_have_body_movement", function_have_body_movement);
			json.put("function_memory_group", function_memory_group);
			json.put("function_have_reconnect_setting", function_have_reconnect_setting);
			json.put("function_reconnect_open", function_reconnect_open);
			json.put("function_have_measure_offline", function_have_measure_offline);
			json.put("function_measure_offline_open", function_measure_offline_open);
			json.put("function_have_show_unit_setting", function_have_show_unit_setting);
			json.put("function_show_unit", function_show_unit);
			json.put("function_bluetooth_open_mode", function_bluetooth_open_mode);
			json.put("function_if_abi_machine", function_if_abi_machine);
			json.put("function_lower_or_upper_machine", function_lower_or_upper_machine);
			json.put("function_limbs_Simultaneous_MeasureFlg", function_limbs_Simultaneous_MeasureFlg);
			json.put("function_right_or_left_limb_machine", function_right_or_left_limb_machine);
			json.put("function_max_memory_capacity", function_max_memory_capacity);
			callback.onNotify(mac, type, "function_info_bp", json.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	private void handleOfflineCount(byte[] returnData) {
		// Byte 0 is ignored and the count is read from bytes 1 and 2.
		int offlinenum = returnData[1] * 256 + (returnData[2] & 0xFF);
		JSONObject json = new JSONObject();
		// The inherited getOfflineData flag selects the path. When history is being fetched, a
		// zero count reports an empty object followed by the end marker, and a nonzero count
		// starts the transfer. Otherwise only the count is reported.
		if (offlinenum == 0 && getOfflineData) {
			this.callback.onNotify(this.mac, this.type, "historicaldata_bp", json.toString());
			this.callback.onNotify(this.mac, this.type, "get_historical_over_bp", null);
		} else if (offlinenum != 0 && getOfflineData) {
			this.getOfflineData();
		} 
		else if (!getOfflineData) {
			try {
				json.put("offlinenum", offlinenum);
				this.callback.onNotify(this.mac, this.type, "offlinenum", json.toString());

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	private void handleMemoryTransfer(byte[] returnData) {
		// The records start after the first two bytes. Byte 1 tells whether more packets follow.
		byte[] temp = ByteBufferUtil.bytesCutt(2, returnData.length - 1, returnData);
		int type = returnData[1] & 0xFF;
		handleHistoricalData(temp);
		// A nonzero flag requests the next packet, which returns here through case 65. A zero flag
		// closes the fetch with getOfflineDataOver and then the end marker.
		if (type != 0) {
			requestTransferMemoryData();
		} else {
			getOfflineDataOver();
			this.callback.onNotify(this.mac, this.type, "get_historical_over_bp", null);
		}
	}

	private void handleHistoricalData(byte[] data) {
		JSONArray datas = new JSONArray();
		// Records are 10 bytes each, and a remainder shorter than 10 is ignored. Each record holds
		// a result byte, a memory number, a 4-byte big-endian timestamp, the diastolic value, the
		// systolic-minus-diastolic difference, the heartbeat and a flag byte.
		int count = data.length / 10;
		for (int i = 0; i < count; i++) {
			byte result = data[i * 10];
			byte memoryNum = data[i * 10 + 1];
			long ts_3 = data[i * 10 + 2] & 0xFF;
			long ts_2 = data[i * 10 + 3] & 0xFF;
			long ts_1 = data[i * 10 + 4] & 0xFF;
			long ts_0 = data[i * 10 + 5] & 0xFF;
			if (ts_3 < 0) {
				ts_3 = ~ts_3 | 0xFFFFFFFF80000000L;
				ts_3 += 1;
			}
			if (ts_2 < 0) {
				ts_2 = ~ts_2 | 0xFFFFFFFF80000000L;
				ts_2 += 1;
			}
			if (ts_1 < 0) {
				ts_1 = ~ts_1 | 0xFFFFFFFF80000000L;
				ts_1 += 1;
			}
			if (ts_0 < 0) {
				ts_0 = ~ts_0 | 0xFFFFFFFF80000000L;
				ts_0 += 1;
			}
			// Bytes 00 01 00 00 give 65536.
			long timestamp = ts_3 * 256 * 256 * 256 + ts_2 * 256 * 256 + ts_1 * 256 + ts_0;
			int diastolic = data[i * 10 + 6] & 0xFF;
			int pressure = data[i * 10 + 7] & 0xFF;
			// Systolic is rebuilt from the stored difference: diastolic 80 plus difference 40
			// gives 120.
			int systolic = diastolic + pressure;
			int heartbeat = data[i * 10 + 8] & 0xFF;
			
			boolean flag_have_ihb = (data[i * 10 + 8 + 1] & 0x80) != 0x00;
			// Bits 5 and 6 are kept in place, not shifted, so the status is one of 0, 0x20, 0x40
			// or 0x60.
			int flag_hsd_status = data[i * 10 + 8 + 1] & 0x60;
			boolean flag_body_movement = (data[i * 10 + 8 + 1] & 0x10) != 0x00;

			JSONObject json = new JSONObject();
			try {
				json.put("time",ByteBufferUtil.TS2String(timestamp));
				json.put("",systolic);
				json.put("",pressure);
				json.put("heartbeat",heartbeat);
				json.put("flag_have_ihb",flag_have_ihb);
				json.put("flag_hsd_status",flag_hsd_status);
				json.put("body_movement",flag_body_movement);
				// The ID hashes the MAC, the decimal sum of diastolic, heartbeat and difference
				// (80 + 70 + 40 gives "190") and the record's timestamp, so the same stored record
				// always gives the same ID.
				json.put("dataID",MD5.md5String(ByteBufferUtil.getBPDataID(this.mac, String.valueOf(diastolic + heartbeat + pressure), timestamp)));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			datas.put(json);
		}
		JSONObject json = new JSONObject();
		try {
			json.put("data", datas);
		} catch (JSONException e) {
			e.printStackTrace();
		}
			
		// One notification per packet carries all of that packet's records under "data".
		this.callback.onNotify(this.mac, this.type, "historicaldata_bp", json.toString());
	}

	private void handleError(byte[] returnData) {
		int error = 0xFF & returnData[0];
		JSONObject json = new JSONObject();
		try {
			json.put("error",error);
			json.put("description",getErrorMessage(error));
			callback.onNotify(mac, type, "error_bp", json.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Byte 0 is the systolic-minus-diastolic difference and byte 1 is the diastolic value;
	 * systolic is their sum.
	 */
	private void handleOnlineResult(byte[] returnData) {
		StatisticalManager.getInstance().statisticalPoint(1, null, this.type, this.mac);
		int pressure = 0xFF & returnData[0];
		int diastolic = 0xFF & returnData[1];
		int heartbeat = 0xFF & returnData[2];
		int flag_hsd_status = 0xFF & returnData[3];
		int flag_body_movement =0xFF & returnData[4];
		JSONObject json = new JSONObject();
		try {
			json.put("", pressure + diastolic);
			json.put("", diastolic);
			json.put("heartRate", heartbeat);

			// Any nonzero status byte is reported as true.
			if (flag_hsd_status == 0) {
				json.put("", false);
			} else {
				json.put("", true);
			}
			if (flag_body_movement == 0) {
				json.put("", false);
			} else {
				json.put("", true);
			}

			// Unlike history records, the ID uses the current time from getTs instead of a device
			// timestamp.
			json.put("dataID", MD5.md5String(ByteBufferUtil.getBPDataID(this.mac, String.valueOf(pressure + heartbeat + diastolic),
					ByteBufferUtil.getTs())));
			this.callback.onNotify(this.mac, this.type, "online_result_bp", json.toString());
		} catch (JSONException e) {
			Log.p("", Level.WARN, "Exception", e.getMessage());
		}

	}

	public void deleteMemoryData()
	{
		Log.p("", Level.INFO, "deleteMemoryData");
		byte[] data = {};
		this.protocol.packageData(this.mac, data);
		// The timeout is registered under 67 and lists 69 (delete done) and 56 (error) as the
		// replies it waits for.
		startTimeout(67, 4000L, 69, 56);
	}

	@Override
	public void destroy()
	{
		Log.p("", Level.INFO, "destroy");
		// The context is released before the superclass tears down the rest of the connection.
		releaseContext(this.context);
		super.destroy();
	}

	@Override
	public BaseCommProtocol getBaseCommProtocol()
	{
		return this.protocol;
	}

	@Override
	public void getFunctionInfo()
	{
		Log.p("", Level.INFO, "getFunctionInfo");
		byte bytes[] = new byte[8];
		// The time in seconds since the epoch is split big-endian into 4 bytes by shifts of 24,
		// 16, 8 and 0.
		long timestamp = System.currentTimeMillis() / 1000;
		Log.p("", Level.INFO, "getFunctionInfo",timestamp);
		byte timestampBytes[] = new byte[4];
		for (int i = 0; i < timestampBytes.length; i++) {
			timestampBytes[i] = (byte) ((timestamp >> (32 - 8 * (i + 1)))& 0xFF);
		}
		if (timestampBytes.length < 4)
			return;
		// Payload layout: device type, command 33, four time bytes, then two time-zone bytes.
		bytes[0] = deviceType;
		bytes[1] = (byte) 33;
		bytes[2] = timestampBytes[0];
		bytes[3] = timestampBytes[1];
		bytes[4] = timestampBytes[2];
		bytes[5] = timestampBytes[3];
		
		// getRawOffset leaves out daylight saving, so the zone is the standard offset in minutes.
		int timeZone =(short)(TimeZone.getDefault().getRawOffset() / 1000 / 60);// 分钟
		if(timeZone < 0)
		{
			// For UTC-5 the offset is -300: ~(-300) = 299, OR 0x8000 gives 0x812B, and adding 1
			// gives 0x812C. That is sign bit plus magnitude 300 (0x12C).
			timeZone = ~timeZone | 0x8000;// sign in bit 15 of the 16 bits sent
			timeZone += 1;
		}
		byte timeZoneBytes[] = new byte[2];
		for (int i = 0; i < timeZoneBytes.length; i++) {
			// The high byte is sent first: 0x81, then 0x2C.
			timeZoneBytes[i] = (byte) ((timeZone >> (16 - 8 * (i + 1)))& 0xFF);
		}
		if (timeZoneBytes.length < 2)
			return;
		bytes[6] =timeZoneBytes[0];
		bytes[7] =timeZoneBytes[1];
		startTimeout(33, 4000L, 33, 56);
		this.protocol.packageData(this.mac, bytes);
	}

	@Override
	public void getOfflineData()
	{
		Log.p("", Level.INFO, "getOfflineData");
		byte[] data = {};
		startTimeout(65, 4000L, 65, 56);
		this.protocol.packageData(this.mac, data);
	}

	@Override
	public void haveNewData(int cmd, int length, byte[] returnData)
	{
		Log.p("", Level.DEBUG, "haveNewData",String.format("",cmd),length,ByteBufferUtil.Bytes2HexString(returnData));

		// Runs before the switch, so every arriving command clears its pending timeout, including
		// commands handed to the superclass.
		stopTimeout(cmd);
		switch (cmd) {
		case 55:
			this.callback.onNotify(this.mac, this.type, "interrupted_bp", "Stop Measure");
			break;
		case 32:
			handleBattery(returnData);
			break;
		case 33:
			handleFunctionInfo(returnData);
			break;
		case 48:
			// Once a result, interruption or error has set isStopMeasure, later zeroing, pressure
			// and wave packets are ignored and no new timeout is armed.
			if (!isStopMeasure) {
				startTimeout(48, 4000L, 48, 50, 59, 56, 55);
				this.callback.onNotify(this.mac, this.type, "zoreing_bp", null);
			}
			break;
		case 50:
			if (!isStopMeasure) {
				startTimeout(50, 4000L, 50, 62, 59, 56, 55);
				this.callback.onNotify(this.mac, this.type, "zoreover_bp", "Zero over");
				// The device's packet is acknowledged by echoing its command number.
				sendSimpleCommand((byte)50);
			}
			break;
		case 54:
			// Set before the result is handled, so wave or pressure packets still in flight are
			// dropped.
			isStopMeasure = true;
			handleOnlineResult(returnData);
			sendSimpleCommand((byte)54);
			break;
		case 64:
			handleOfflineCount(returnData);
			break;
		case 65:
			handleMemoryTransfer(returnData);
			break;
		case 68:
			this.callback.onNotify(this.mac, this.type, "action_delete_all_memory_success", "Delete history OK");
			sendSimpleCommand((byte)68);
			break;
		case 62:
			if (!isStopMeasure) {
				startTimeout(62, 4000L, 62, 60, 61, 59, 56, 55, 255);
				handlePressure(returnData);
			}
			break;
		case 60:
			if (!isStopMeasure) {
				startTimeout(60, 4000L, 60, 61, 62, 54, 59, 56, 55, 255);
				handlePulseWave(returnData,false);
			}
			break;
		case 61:
			if (!isStopMeasure) {
				startTimeout(61, 4000L, 61, 60, 62, 54, 59, 56, 55, 255);
				handlePulseWave(returnData,true);
			}
			break;
		case 59:
			isStopMeasure = true;
			sendSimpleCommand((byte)59);
			this.callback.onNotify(this.mac, this.type, "interrupted_bp", "Interrupt Measure");
			break;
		case 56:
			handleError(returnData);
			sendSimpleCommand((byte)56);
			break;
		case 34:
			// The message depends on the value last passed to setOffLineDataOpen.
			if (offlineDataOpen) {
				this.callback.onNotify(this.mac, this.type, "action_set_mode", "set mode to c successful");
			} else {
				this.callback.onNotify(this.mac, this.type, "action_set_mode", "set mode to b successful");
			}
			break;
		case 35:
			this.callback.onNotify(this.mac, this.type, "action_power_off", "Power off");
			break;
		case 36:
			// A reply to setOffLineDataOpen sends setBluetoothStatus, whose 34 reply then lands in
			// the case above. Together they form a two-step exchange.
			if (offlineDataOpen) {
				this.setBluetoothStatus(1);
			} else {
				this.setBluetoothStatus(0);
			}
			break;
		case 69:
			this.callback.onNotify(this.mac, this.type, "action_delete_all_memory_success", "delete ok");
			break;
		default:
			// Any command not listed here is left to the common instruction set.
			super.haveNewData(cmd, length, returnData);
			break;
		}
	}

	@Override
	public void haveNewDataUuid(String UUID, byte[] returnData)
	{
	}

	/**
	 * Sends the same empty payload and timeout as getOfflineData. It is called after each transfer
	 * packet that flags more to come.
	 */
	public void requestTransferMemoryData()
	{
		Log.p("", Level.INFO, "requestTransferData");
		byte[] data = {};
		this.protocol.packageData(this.mac, data);
		startTimeout(65, 4000L, 65, 56);
	}

	public void setBluetoothStatus(int type)
	{
		Log.p("", Level.INFO, "setBluetoothStatus");
		// Payload layout: device type, command 34, status byte, two zero bytes. A type other than
		// 0 or 1 leaves the status byte at 0.
		byte[] data = new byte[5];
		data[0] = deviceType;
		data[1] = (byte) 34;
		if (type == 0) {
			data[2]=(byte) 0x00;
		} else if (type == 1) {
			data[2]=(byte) 0x01;
		}
		data[3]=(byte) 0x00;
		data[4]=(byte) 0x00;
		startTimeout(34, 4000L, 34, 36, 56);
		this.protocol.packageData(this.mac, data);
	}
	public void setOffLineDataOpen(boolean open)
	{
		// The flag is stored before sending because the 36 and 34 replies read it to choose their
		// follow-up.
		this.offlineDataOpen = open;
		Log.p("", Level.INFO, "setOffLineDataOpen");
		byte[] data = new byte[5];
		data[0] = deviceType;
		data[1] = (byte) 36;
		if (open) {
			// 0x55 asks for open and 0x00 for closed.
			data[2]=(byte) 0x55;
		} else {
			data[2]=(byte) 0x00;
		}
		data[3]=(byte) 0x00;
		data[4]=(byte) 0x00;
		// Registered under 36, this timeout waits for 34, 36 or the error reply 56.
		startTimeout(36, 4000L, 34, 36, 56);
		this.protocol.packageData(this.mac, data);
	}
}
