package com.ellelor.communication.ins;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.ellelor.communication.model.OfflineFileEntry;
import com.ellelor.communication.base.comm.BaseComm;
import com.ellelor.communication.base.comm.BaseCommCallback;
import com.ellelor.communication.base.comm.NewDataCallback;
import com.ellelor.communication.base.ecg.ECGOffline;
import com.ellelor.communication.base.protocol.ECGUSBCommProtocol;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.ellelor.communication.cloud.report.CloudEventReporter;
import com.ellelor.communication.utils.AppUtils;
import com.ellelor.communication.utils.ByteBufferUtil;
import com.ellelor.communication.utils.DateUtils;
import com.ellelor.communication.utils.FileUtils;
import com.ellelor.communication.utils.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

/**
 * Implements NewDataCallback so the protocol object built in the constructor passes every decoded
 * reply to haveNewData; most other methods either send a command through commProtocol or act on
 * such a reply.
 */
public class ECG3USBInsSet extends IdentifyIns implements NewDataCallback {

    /**
     * Worker that runs filterCachedData; startSync and getCacheData create a new one only when
     * none is alive, so a request made during filtering just adds names to the queues the running
     * thread drains.
     */
    private Thread syncThread;
    /**
     * Per-device store named ECG_Cache_ plus the serial number, opened in the GetIDPS reply; until
     * then it is null and the cache name list is neither saved nor read.
     */
    SharedPreferences sharedPreferences;
    SharedPreferences.Editor sharedPreferencesEditor;
    private Context context = null;

    /**
     * Directory for downloaded and generated files; ecgFilePath names the same directory as a
     * string with a trailing separator, for code that builds paths by concatenation.
     */
    private File ecgDir = null;
    private String macAddress = "";
    private String deviceModel = "";
    private String sessionId = "";
    private BaseComm comm = null;
    private ECGUSBCommProtocol commProtocol;
    private InsCallback insCallback = null;
    private BaseCommCallback commCallback = null;

    /**
     * Set from byte 0 of the 0xB2 reply; when true, startSync(false) issues another file-info
     * request instead of checking the lengths.
     */
    private boolean syncFlag = false;
    private long totalMem = 0;
    private long leftMem = 0;
    private int fileCount = 0;
    /**
     * Byte lengths of the device's data file (A, type 0x0a) and mark file (B, type 0x0b),
     * accumulated from the 0xB2 reply.
     */
    private long fileALength = 0;
    private long fileBLength = 0;

    /**
     * True from requestFileInfo until the 0xB7 status or resetState; syncData ignores calls while
     * it is set.
     */
    private boolean busy = false;
    /**
     * Timestamp name taken from the first packet of file B; buildFileName, both queues,
     * fileWeights and the saved cache list all key on it.
     */
    private String currentFileName = "";
    /**
     * First packet index of the batch being requested; it advances by 100 when the batch's last
     * packet arrives.
     */
    private long dataOffset = 0;
    private long totalPackets = 0;
    /**
     * Used device space in bytes, set only while it is zero, so within one sync it keeps the value
     * from the first 0xB2 reply until resetState.
     */
    private long totalSpace = 0;
    /**
     * Records added by addOfflineRecord and sent by finishSync or getFilterDataByFileName; null
     * means no record yet.
     */
    private JSONArray offlineDataArray = null;

    /**
     * Set by startSync(false) when the device reported data; filterCachedData then calls
     * finishSync on an empty queue instead of returning false.
     */
    private boolean hasCachedData = false;

    /**
     * Type byte of the file being received, 0x0b for B and 0x0a for A; it also selects the name in
     * buildFileName.
     */
    private byte fileType = 0x0b;
    private float syncProgress = 0.0F;
    /**
     * Staging area for packet payloads before they are appended to disk; its size is the
     * 4,096,000-byte flush threshold used by appendData plus room for one 2048-byte packet.
     */
    private byte[] dataBuffer = new byte[4098048];
    private int bufferIndex = 0;
    /**
     * Number of packets accepted for the current file, which is also the index the next packet
     * must carry.
     */
    private long lastPacketIndex = 0;
    /**
     * Timer for the local startTimeout(long) overload; each call replaces it and stopTimeout()
     * cancels it.
     */
    private Timer timeoutTimer = null;
    private TimerTask timeoutTask = null;

    /**
     * Progress share of each file name. It is put while packets arrive and added once more when
     * parseCachedFiles finishes that file; filterCachedData(false) skips names not present here.
     */
    private LinkedHashMap<String, Float> fileWeights = new LinkedHashMap<>();
    /**
     * Names waiting for parseCachedFiles; pendingSyncQueue holds the same names and is used to
     * reject a name queued twice.
     */
    private LinkedBlockingQueue<String> pendingFilterQueue = new LinkedBlockingQueue<>();
    private LinkedBlockingQueue<String> pendingSyncQueue = new LinkedBlockingQueue<>();
    private ECGOffline offlineProcessor = null;
    private String ecgFilePath = "";
    /**
     * Every name queued so far, saved as JSON under ECG_Cache_Name_List so getCacheData can filter
     * those files again later; resetState does not clear it.
     */
    private List<String> cacheFileNames = new ArrayList<>();
    private String serialNumber = "";
    /**
     * Progress added for each received packet, set from the 0xB2 reply; the worked example is at
     * that computation.
     */
    private float progressRatio = 0.0F;
    /**
     * Packet counts from the 0xB2 reply: blockCountA is computed from fileBLength and blockCountB
     * from fileALength, and only their sum is used.
     */
    long blockCountA = 0;
    long blockCountB = 0;
    Gson gson;
    /**
     * Last whole percent sent; it starts at -1 so that 0 can be sent first.
     */
    private int lastProgress = -1;

    /**
     * Registers this instance with the protocol object as its data callback, hands the same
     * objects to initIdentify, and makes sure the ECGUSB directory under the app's files directory
     * exists. ecgDir and ecgFilePath are still null or empty at this point, so both are always
     * set.
     */
    public ECG3USBInsSet(String sessionId, BaseComm comm, Context context, String mac, String model, BaseCommCallback commCallback, InsCallback insCallback) {
        this.sessionId = sessionId;
        this.comm = comm;
        this.commProtocol = new ECGUSBCommProtocol(comm, this);
        this.context = context;
        this.macAddress = mac;
        this.deviceModel = model;
        this.insCallback = insCallback;
        this.commCallback = commCallback;
        this.offlineProcessor = new ECGOffline();

        initIdentify(insCallback, macAddress, deviceModel, comm, commProtocol, this.context);

        StringBuilder builder = new StringBuilder();
        builder.append(this.context.getFilesDir().getAbsolutePath()).append(File.separator).append("ECGUSB");

        // The path is checked with FileUtils first; the directory itself is created below when it
        // is missing.
        FileUtils.isFileExist(builder.toString());
        if (ecgDir == null) {
            ecgDir = new File(context.getFilesDir().getAbsolutePath() + File.separator + "ECGUSB");
        }

        if (!ecgDir.exists()) {
            ecgDir.mkdir();
        }

        if (ecgFilePath == null || ecgFilePath.isEmpty()) {
            ecgFilePath = this.context.getFilesDir().getAbsolutePath() + File.separator + "ECGUSB" + File.separator;
        }

        gson = new Gson();
    }

    /**
     * Unboxes the stored Float. It is reached only with flag false, after filterCachedData has
     * checked that the key exists; unboxing the null returned for a missing key would throw.
     */
    private float getFileWeight(String fileKey) {
        return fileWeights.get(fileKey);
    }

    /**
     * Starts a sync round. fileALength and fileBLength are summed with += in the 0xB2 handler, so
     * they and the memory fields must be zeroed first. It marks busy, sends 0xAB 0xB1 and arms the
     * protocol timeout for the 0xB2 reply.
     */
    private void requestFileInfo() {
        busy = true;
        fileALength = 0;
        fileBLength = 0;
        syncFlag = false;
        totalMem = 0;
        leftMem = 0;
        fileCount = 0;
        Log.p("ECG3USBInsSet", Log.Level.INFO, "askFileInfo");
        byte[] buffer = new byte[]{
                (byte) 0xAB,
                (byte) 0xB1};


        commProtocol.packageData(macAddress, buffer);

        int[] expected = new int[]{0xB2};
        startTimeout(0xB1, 4 * 1000, expected);


    }

    /**
     * Resets the per-file receive state and counts the 2048-byte packets of the chosen file.
     * Example: fileBLength 5000 gives 5000/2048 = 2 with 904 left over, so totalPackets is 3. Any
     * other type returns after the reset and leaves totalPackets unchanged.
     */
    private void prepareTransfer(byte type) {
        fileType = type;
        dataOffset = 0;
        bufferIndex = 0;
        lastPacketIndex = 0;
        // packets of 2048 bytes, rounded up
        if (type == 0x0b) {
            long extra = fileBLength % 2048;
            totalPackets = fileBLength / 2048;
            if (extra != 0) {
                totalPackets++;
            }
        } else if (type == 0x0a) {
            long extra = fileALength % 2048;
            totalPackets = fileALength / 2048;
            if (extra != 0) {
                totalPackets++;
            }
        } else {
            return;
        }
    }

    /**
     * Requests a batch of packets of one file with command 0xB3. Byte 2 is the file type, followed
     * by offset, packet count and a reserved value, each sent as two big-endian bytes of its low
     * 16 bits. Example: offset 300 goes out as 0x01 0x2C. The protocol timeout is armed for the
     * 0xB3 data reply.
     */
    private void requestData(byte code, long offset, long packets, long reserved) {
        Log.p("ECG3USBInsSet", Log.Level.INFO, "askData", code, offset, packets, reserved);
        byte[] buffer = new byte[]{
                (byte) 0xAB,
                (byte) 0xB3,
                (byte) code,

                (byte) ((offset >> 8) & 0xFF),
                (byte) ((offset >> 0) & 0xFF),
                (byte) ((packets >> 8) & 0xFF),
                (byte) ((packets >> 0) & 0xFF),
                (byte) ((reserved >> 8) & 0xFF),
                (byte) ((reserved >> 0) & 0xFF)};
        commProtocol.packageData(macAddress, buffer);

        int[] expected = new int[]{0xB3};
        startTimeout(0xB3, 4 * 1000, expected);
    }

    /**
     * Sends progress as whole percent only when it rises and never above 100, so each value is
     * reported at most once per sync. Example: 25.04 sends 25; a later 25.9 also truncates to 25
     * and is dropped; 101 updates lastProgress but sends nothing.
     */
    private void updateSyncProgress(float value) {
        int current = (int) value;
        if (current <= lastProgress) {
            return;
        } else {
            lastProgress = current;
        }

        if (lastProgress > 100) {
            return;
        }

        JSONObject info = new JSONObject();
        try {
            info.put("offline_data_sync_progress", lastProgress);
            info.put("offline_data_sync_finish", false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        insCallback.onNotify(macAddress, deviceModel, "action_sync_offline_data", info.toString());
    }

    /**
     * Sends 0xAB 0xB6 followed by the low byte of value; unlike the other requests it arms no
     * timeout.
     */
    private void sendControl(int value) {
        Log.p("ECG3USBInsSet", Log.Level.INFO, "transmitControl");
        byte[] buffer = new byte[]{
                (byte) 0xAB,
                (byte) 0xB6,
                0};
        buffer[2] = (byte) ((value >> 0) & 0xFF);

        commProtocol.packageData(macAddress, buffer);
    }

    /**
     * Reports an event to the cloud reporter with the level as a decimal string; any exception is
     * printed and swallowed, so a reporting problem never stops the device flow.
     */
    private void uploadEvent(int level, String message, String tag) {
        try {
            CloudEventReporter.getInstance().report(this.macAddress, this.deviceModel, "" + level, message, tag);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Local fallback timer, separate from the three-argument startTimeout used with each request.
     * Only two durations do anything when they fire: 10 s, armed by deleteDeviceFile, goes on to
     * startSync(false) as if the delete status had arrived; 120 s, armed by formatSDCard, reports
     * connection state 2. Any other value schedules a task that does nothing.
     */
    private void startTimeout(final long timeout) {
        // Cancels any earlier timer first, so at most one local timeout is pending.
        stopTimeout();
        timeoutTimer = new Timer();
        timeoutTask = new TimerTask() {

            @Override
            public void run() {
                // Dispatch is on the duration itself, so these values must match those passed by
                // deleteDeviceFile and formatSDCard.
                switch ((int) timeout) {


                    case 10 * 1000:
                        startSync(false);
                        uploadEvent(2001, "delete", "timeout");


                        break;
                    case 120 * 1000:
                        commCallback.onConnectionStateChange(macAddress, deviceModel, 2, 0, null);
                        uploadEvent(2001, "format", "timeout");


                        break;

                }
            }
        };
        try {
            this.timeoutTimer.schedule(this.timeoutTask, timeout);
        } catch (Exception e) {
        }
    }

    /**
     * Appends one record for a filtered file: its ECGSDK_ name, sampling rate, start and end
     * stamps, the bit mask of files written and the directory path. The array is created on first
     * use.
     */
    private void addOfflineRecord(String fileName, float rate, String start, String end, int statue) {
        try {
            if (offlineDataArray == null) {
                offlineDataArray = new JSONArray();
            }

            JSONObject jobj = new JSONObject();
            jobj.put("FileName", fileName);
            jobj.put("SampleRate", Float.valueOf(rate));
            jobj.put("StartTime", start);
            jobj.put("EndTime", end);
            jobj.put("offline_data_flag", statue);
            jobj.put("FilePath", this.ecgFilePath);
            offlineDataArray.put(jobj);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies a packet's payload into dataBuffer, skipping the 3-byte header of type and 16-bit
     * index. It flushes first when the buffer has reached 4,096,000 bytes or the payload would not
     * fit. Example: after 2000 full packets bufferIndex is 2000*2048 = 4,096,000, so the next
     * packet flushes before it is copied. If that flush fails, bufferIndex is not reset and the
     * packet is dropped with a warning. Packets of three bytes or fewer carry no payload and are
     * ignored.
     */
    private void appendData(byte[] data) {
        if (data == null || data.length <= 3) {
            return;
        }
        int length = data.length - 3;
        if (bufferIndex >= 4096000 || length > dataBuffer.length - bufferIndex) {
            flushBuffer();
        }
        if (length > dataBuffer.length - bufferIndex) {
            Log.w("ECG3USBInsSet", "packet length error: " + length);
            return;
        }
        System.arraycopy(data, 3, dataBuffer, bufferIndex, length);
        bufferIndex += length;
    }

    @SuppressWarnings("resource")
    private boolean parseCachedFiles(String AFileName, String BFileName, String filterFileStartTime, boolean flag) {
        File Afile = new File(this.ecgDir, AFileName);
        File Bfile = new File(this.ecgDir, BFileName);
        if (Afile.exists() && Bfile.exists() && !filterFileStartTime.isEmpty()) {
            try {
                InputStream fis = new FileInputStream(Bfile);
                // Reads the whole file with one read call into an array sized from the file
                // length.
                byte[] bytesB = new byte[(int) Bfile.length()];
                fis.read(bytesB);
                fis.close();
                String ecgStartTimeB = String.format("%s%s%s%s%s%s", String.valueOf(((bytesB[bytesB.length - 7] & 0xFF) * 256) + ((bytesB[bytesB.length - 6] & 0xFF))),
                        ByteBufferUtil.int2String(bytesB[bytesB.length - 5] & 0xFF)
                        , ByteBufferUtil.int2String(bytesB[bytesB.length - 4] & 0xFF)
                        , ByteBufferUtil.int2String(bytesB[bytesB.length - 3] & 0xFF)
                        , ByteBufferUtil.int2String(bytesB[bytesB.length - 2] & 0xFF)
                        , ByteBufferUtil.int2String(bytesB[bytesB.length - 1] & 0xFF));
                // bit flags of the files written: 0x01 analyse result, 0x02 heart rate, 0x04 feature, 0x08 lead off, 0x10 marks
                int filterCondition = 0;
                // Marks lie between the 7-byte start stamp and the 7-byte end stamp, so a B file
                // of 14 bytes or less gets no OBData file.
                if (bytesB.length > 7 * 2) {
                    int index = 0;
                    File fileXmlFileXml = new File(this.ecgDir, "OBData_ECGSDK_" + filterFileStartTime + ".xml");
                    FileOutputStream outXMl = new FileOutputStream(fileXmlFileXml);
                    try {
                        XmlSerializer serializerXML = XmlPullParserFactory.newInstance().newSerializer();
                        serializerXML.setOutput(outXMl, "utf-8");
                        serializerXML.startDocument("utf-8", true);
                        serializerXML.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
                        serializerXML.startTag(null, "plist");
                        serializerXML.startTag(null, "array");
                        // 7 * 2 / 2 evaluates to 7, so the loop stops before the trailing end
                        // stamp; each mark is a 4-byte big-endian integer. Example: a 22-byte file
                        // has marks at indexes 7 and 11, and the loop ends at 15 = 22 - 7.
                        for (index = 7; index < bytesB.length - 7 * 2 / 2; ) {
                            int valueR = 0;
                            valueR = ((bytesB[index] & 0xff) << 24) + ((bytesB[index + 1] & 0xff) << 16)
                                    + ((bytesB[index + 2] & 0xff) << 8)
                                    + ((bytesB[index + 3] & 0xff) << 0);
                            serializerXML.startTag(null, "integer");
                            serializerXML.text(valueR + "");
                            serializerXML.endTag(null, "integer");
                            index = index + 4;
                        }

                        serializerXML.endTag(null, "array");
                        serializerXML.endTag(null, "plist");
                        serializerXML.endDocument();
                        serializerXML.flush();
                        outXMl.close();
                    } catch (XmlPullParserException e1) {
                        e1.printStackTrace();
                    }
                    filterCondition = filterCondition | 0x10;

                }
                fis = new FileInputStream(Afile);
                byte[] bytesA = new byte[(int) Afile.length()];
                fis.read(bytesA);
                fis.close();
                // File A holds two bytes per sample, so its length halved is the sample count
                // passed to ByteBufferUtil with the start and end stamps.
                final float simplingRate = ByteBufferUtil.getSimplingRate(filterFileStartTime, bytesA.length / 2, ecgStartTimeB);
                // The filter takes the raw A bytes and a sample count derived from the stamp and
                // 250.0F. Its results are read back from offlineProcessor by the getters below, so
                // this call must come before them.
                int condition = offlineProcessor.offlineDataFiltering(bytesA, ByteBufferUtil.getSimpleNumber(filterFileStartTime, 250.0F));
                // A non-positive mask means nothing to write. The OBData file from above may
                // already exist, but no record is added.
                if (condition <= 0) {
                    Log.e("ECG3USBInsSet", "filter result nothing " + condition);
                    return false;
                }
                if ((condition & 0x00000001) != 0) {

                    File fileECGAnalyseResult = new File(this.ecgDir, "ECGAnalyseResult_ECGSDK_" + filterFileStartTime + ".dat");
                    FileOutputStream out = new FileOutputStream(fileECGAnalyseResult);
                    out.write(offlineProcessor.getOfflineData());
                    out.close();
                    filterCondition = filterCondition | 0x01;
                }
                if ((condition & 0x00000002) != 0) {

                    int[] dataHR = offlineProcessor.getOfflineHR();
                    // More than four values are needed to hold at least one hourly group plus the
                    // final group; exactly 4 values are rejected with a warning. Example: 12
                    // values give hourly groups at 0 and 4 and the final group at 8.
                    if (dataHR.length > 4) {
                        File fileHR = new File(this.ecgDir, "ECGHREveryHour_ECGSDK_" + filterFileStartTime + ".xml");
                        FileOutputStream outHR = new FileOutputStream(fileHR);
                        try {
                            XmlSerializer serializerHRXML = XmlPullParserFactory.newInstance().newSerializer();
                            serializerHRXML.setOutput(outHR, "utf-8");
                            serializerHRXML.startDocument("utf-8", true);
                            serializerHRXML.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
                            serializerHRXML.startTag(null, "plist");
                            serializerHRXML.startTag(null, "array");
                            // every group of 4 values except the last one is an hourly record
                            for (int i = 0; i < dataHR.length - 1 * 4; i = i + 4) {

                                serializerHRXML.startTag(null, "dict");
                                serializerHRXML.startTag(null, "key");
                                serializerHRXML.text("averageHeartRate");
                                serializerHRXML.endTag(null, "key");
                                serializerHRXML.startTag(null, "integer");
                                serializerHRXML.text(dataHR[i] + "");
                                serializerHRXML.endTag(null, "integer");

                                serializerHRXML.startTag(null, "key");
                                serializerHRXML.text("maxHeartRate");
                                serializerHRXML.endTag(null, "key");
                                serializerHRXML.startTag(null, "integer");
                                serializerHRXML.text(dataHR[i + 1] + "");
                                serializerHRXML.endTag(null, "integer");
                                serializerHRXML.startTag(null, "key");
                                serializerHRXML.text("minHeartRate");
                                serializerHRXML.endTag(null, "key");
                                serializerHRXML.startTag(null, "integer");
                                serializerHRXML.text(dataHR[i + 2] + "");
                                serializerHRXML.endTag(null, "integer");
                                serializerHRXML.startTag(null, "key");
                                serializerHRXML.text("totalPulseNum");
                                serializerHRXML.endTag(null, "key");
                                serializerHRXML.startTag(null, "integer");
                                serializerHRXML.text(dataHR[i + 3] + "");
                                serializerHRXML.endTag(null, "integer");
                                serializerHRXML.endTag(null, "dict");
                            }

                            serializerHRXML.endTag(null, "array");
                            serializerHRXML.endTag(null, "plist");
                            serializerHRXML.endDocument();
                            serializerHRXML.flush();
                            outHR.close();
                        } catch (XmlPullParserException e1) {
                            e1.printStackTrace();
                        }

                        File fileDetail = new File(this.ecgDir, "ECGDetail_ECGSDK_" + filterFileStartTime + ".xml");
                        FileOutputStream outDetailHR = new FileOutputStream(fileDetail);

                        try {
                            XmlSerializer serializerDetailHR = XmlPullParserFactory.newInstance().newSerializer();
                            serializerDetailHR.setOutput(outDetailHR, "utf-8");
                            serializerDetailHR.startDocument("utf-8", true);
                            serializerDetailHR.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
                            serializerDetailHR.startTag(null, "plist");
                            serializerDetailHR.startTag(null, "array");
                            // Starts at the last group of four, so this loop writes exactly one
                            // dict, holding the final group.
                            for (int i = dataHR.length - 4; i < dataHR.length; i = i + 4) {

                                serializerDetailHR.startTag(null, "dict");
                                serializerDetailHR.startTag(null, "key");
                                serializerDetailHR.text("averageHR");
                                serializerDetailHR.endTag(null, "key");
                                serializerDetailHR.startTag(null, "integer");
                                serializerDetailHR.text(dataHR[i] + "");
                                serializerDetailHR.endTag(null, "integer");

                                serializerDetailHR.startTag(null, "key");
                                serializerDetailHR.text("maxHR");
                                serializerDetailHR.endTag(null, "key");
                                serializerDetailHR.startTag(null, "integer");
                                serializerDetailHR.text(dataHR[i + 1] + "");
                                serializerDetailHR.endTag(null, "integer");
                                serializerDetailHR.startTag(null, "key");
                                serializerDetailHR.text("minHR");
                                serializerDetailHR.endTag(null, "key");
                                serializerDetailHR.startTag(null, "integer");
                                serializerDetailHR.text(dataHR[i + 2] + "");
                                serializerDetailHR.endTag(null, "integer");
                                serializerDetailHR.startTag(null, "key");
                                serializerDetailHR.text("totalHRNum");
                                serializerDetailHR.endTag(null, "key");
                                serializerDetailHR.startTag(null, "integer");
                                serializerDetailHR.text(dataHR[i + 3] + "");
                                serializerDetailHR.endTag(null, "integer");
                                serializerDetailHR.endTag(null, "dict");
                            }
                            serializerDetailHR.endTag(null, "array");
                            serializerDetailHR.endTag(null, "plist");
                            serializerDetailHR.endDocument();
                            serializerDetailHR.flush();
                            outDetailHR.close();
                        } catch (XmlPullParserException e1) {
                            e1.printStackTrace();
                        }
                        filterCondition = filterCondition | 0x02;
                    } else {
                        Log.w("ECG3USBInsSet", "HR length error, less than 4");
                    }
                }
                if ((condition & 0x00000004) != 0) {
                    File fileFeatureFilter = new File(this.ecgDir, "ECGOBbyFilter_ECGSDK_" + filterFileStartTime + ".xml");
                    FileOutputStream outputFeatureFilter = new FileOutputStream(fileFeatureFilter);
                    int[] dataFeatureFilter = offlineProcessor.getOfflineFeature();
                    try {
                        XmlSerializer serializerFeatureFilter = XmlPullParserFactory.newInstance().newSerializer();
                        serializerFeatureFilter.setOutput(outputFeatureFilter, "utf-8");
                        serializerFeatureFilter.startDocument("utf-8", true);
                        serializerFeatureFilter.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
                        serializerFeatureFilter.startTag(null, "plist");
                        serializerFeatureFilter.startTag(null, "array");
                        for (int i = 0; i < dataFeatureFilter.length; i++) {

                            serializerFeatureFilter.startTag(null, "integer");
                            serializerFeatureFilter.text(dataFeatureFilter[i] + "");
                            serializerFeatureFilter.endTag(null, "integer");
                        }

                        serializerFeatureFilter.endTag(null, "array");
                        serializerFeatureFilter.endTag(null, "plist");
                        serializerFeatureFilter.endDocument();
                        serializerFeatureFilter.flush();
                        outputFeatureFilter.close();
                    } catch (XmlPullParserException e1) {
                        e1.printStackTrace();
                    }
                    filterCondition = filterCondition | 0x04;
                }

                if ((condition & 0x00000008) != 0) {
                    // lead off data holds begin/end pairs
                    int[] dataLeadOff = offlineProcessor.getOfflineLeadoff();
                    File fileXmlBegin = new File(this.ecgDir, "ECGLeadOffBegin_ECGSDK_" + filterFileStartTime + ".xml");
                    FileOutputStream outXMlBegin = new FileOutputStream(fileXmlBegin);
                    try {
                        XmlSerializer serializerXMLBegin = XmlPullParserFactory.newInstance().newSerializer();
                        serializerXMLBegin.setOutput(outXMlBegin, "utf-8");
                        serializerXMLBegin.startDocument("utf-8", true);
                        serializerXMLBegin.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
                        serializerXMLBegin.startTag(null, "plist");
                        serializerXMLBegin.startTag(null, "array");

                        // Even indexes go to the Begin file and odd indexes, below, to the End
                        // file. Example: with 6 values, Begin gets indexes 0, 2 and 4 and End gets
                        // 1, 3 and 5.
                        for (int i = 0; i < dataLeadOff.length; i = i + 2) {

                            serializerXMLBegin.startTag(null, "integer");
                            serializerXMLBegin.text(dataLeadOff[i] + "");
                            serializerXMLBegin.endTag(null, "integer");
                        }

                        serializerXMLBegin.endTag(null, "array");
                        serializerXMLBegin.endTag(null, "plist");
                        serializerXMLBegin.endDocument();
                        serializerXMLBegin.flush();
                        outXMlBegin.close();
                    } catch (XmlPullParserException e1) {
                        e1.printStackTrace();
                    }

                    File fileXmlEnd = new File(this.ecgDir, "ECGLeadOffEnd_ECGSDK_" + filterFileStartTime + ".xml");
                    FileOutputStream outXMlEnd = new FileOutputStream(fileXmlEnd);
                    try {
                        XmlSerializer serializerXMLEnd = XmlPullParserFactory.newInstance().newSerializer();
                        serializerXMLEnd.setOutput(outXMlEnd, "utf-8");
                        serializerXMLEnd.startDocument("utf-8", true);
                        serializerXMLEnd.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
                        serializerXMLEnd.startTag(null, "plist");
                        serializerXMLEnd.startTag(null, "array");
                        for (int i = 1; i < dataLeadOff.length; i = i + 2) {

                            serializerXMLEnd.startTag(null, "integer");
                            serializerXMLEnd.text(dataLeadOff[i] + "");
                            serializerXMLEnd.endTag(null, "integer");
                        }

                        serializerXMLEnd.endTag(null, "array");
                        serializerXMLEnd.endTag(null, "plist");
                        serializerXMLEnd.endDocument();
                        serializerXMLEnd.flush();
                        outXMlEnd.close();
                    } catch (XmlPullParserException e1) {
                        e1.printStackTrace();
                    }
                    filterCondition = filterCondition | 0x08;

                }
                // Uses the same monitor as haveNewData and finishSync, so progress updates from
                // this worker thread and from packet handling never interleave. With flag false
                // the file's weight is added here a second time; filtering therefore carries the
                // second half of the progress.
                synchronized (this) {
                    if (!flag) {
                        syncProgress += getFileWeight(filterFileStartTime);
                        updateSyncProgress(syncProgress);
                    }
                    // The record name is ECGSDK_ plus the stamp, the form spliceWithFileNames
                    // accepts; filterCondition tells the receiver which output files exist.
                    addOfflineRecord("ECGSDK_" + filterFileStartTime, simplingRate, filterFileStartTime, ecgStartTimeB, filterCondition);
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return false;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }

        } else {
            Log.e("ECG3USBInsSet", "Afile or Bfile or filterFileStartTime is null");
            return false;
        }

        return true;
    }

    /**
     * Drains pendingFilterQueue one name at a time, recursing after each success. isCache false is
     * the live-sync path: a name must be non-empty and present in fileWeights, and finishSync is
     * reached only when hasCachedData is set. isCache true is the getCacheData path, which skips
     * those checks and reports failures as filter errors instead of sync errors. A failed name
     * stops the loop and returns false, and later names stay queued until resetState.
     */
    private boolean filterCachedData(boolean isCache) {
        Log.p("ECG3USBInsSet", Log.Level.INFO, "filterData", pendingFilterQueue.size(), hasCachedData);
        // An empty queue on entry finishes at once with whatever records exist, unless this is a
        // live sync that found no device data.
        if (pendingFilterQueue.size() == 0) {
            if (!hasCachedData && !isCache) {
                return false;
            } else {
                finishSync(isCache);
                return true;
            }
        }
        String filterFileStartTime = pendingFilterQueue.poll();
        if (!isCache) {
            if (TextUtils.isEmpty(filterFileStartTime)) {
                return false;
            } else {
                if (!this.fileWeights.containsKey(filterFileStartTime)) {
                    return false;
                }
            }
        }
        String AFileName = "ECG_Data_" + filterFileStartTime + ".dat";
        String BFileName = "ECG_Mark_" + filterFileStartTime + ".txt";
        if (!parseCachedFiles(AFileName, BFileName, filterFileStartTime, isCache)) {
            if (isCache) {
                reportFilterError("get ECG filter data from cache error，");
            } else {
                reportSyncError("get ECG filter data error");
            }

            return false;
        }
        if (pendingFilterQueue.size() == 0) {
            if (!hasCachedData && !isCache) {
                // Reached only in a live sync without hasCachedData. syncThread is the worker
                // running this method, so the interrupt targets the current thread.
                this.syncThread.interrupt();
                return false;
            } else {
                finishSync(isCache);
                return true;
            }
        }
        // The recursion handles the next name, so each queued file adds one stack frame.
        return filterCachedData(isCache);
    }

    /**
     * Decodes a NUL-terminated UTF-8 field: the bytes up to the first zero, or the whole array
     * when it has none. Example: a 16-byte field 'A','B','C',0,... gives "ABC".
     */
    private String readCString(byte[] bytes) throws UnsupportedEncodingException {
        int len = 0;
        for (byte b : bytes) {
            if (b == 0) {
                break;
            }
            ++len;
        }
        return new String(ByteBufferUtil.bufferCut(bytes, 0, len), "UTF-8");
    }

    /**
     * Asks the device to delete its current file pair with 0xAB 0xB5. Besides the protocol timeout
     * it arms the local 10-second timer, whose expiry goes on to startSync(false). A 0xB7 status
     * of 1 or 2 does the same sooner and cancels that timer.
     */
    private void deleteDeviceFile() {
        Log.p("ECG3USBInsSet", Log.Level.INFO, "deleteFile");
        byte[] buffer = new byte[]{
                (byte) 0xAB,
                (byte) 0xB5};

        commProtocol.packageData(macAddress, buffer);
        int[] expected = new int[]{0xB5};
        startTimeout(0xB5, 10 * 1000, expected);
        this.startTimeout(10 * 1000);
    }

    /**
     * Error 10, used by spliceWithFileNames for bad names, missing files or malformed B files.
     */
    private void reportDeviceError(String value) {
        JSONObject info = new JSONObject();
        try {
            info.put("error_number", 10);
            info.put("description", value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        insCallback.onNotify(macAddress, deviceModel, "action_error", info.toString());
    }

    /**
     * Runs after each device file pair has been downloaded and deleted, to queue that pair for
     * filtering. In a live sync (isCached false) with syncFlag clear, it finishes early when both
     * lengths are zero or no file weight was recorded, and otherwise sets hasCachedData. With
     * syncFlag set, it starts the next file-info round through syncData and still queues the
     * current file. The name is queued once and appended to cacheFileNames, and the list is saved
     * when preferences exist. A worker thread starts only if none is running; a running one picks
     * up the new name from the queue.
     */
    private void startSync(boolean isCached) {
        if (!isCached) {
            if (!syncFlag) {
                if (fileALength != 0 || fileBLength != 0) {
                    hasCachedData = true;
                } else {
                    Log.e("ECG3USBInsSet", "no data");
                    finishSync(isCached);
                    return;
                }
                if (fileWeights.size() == 0) {
                    Log.e("ECG3USBInsSet", "no valid data");
                    finishSync(isCached);
                    return;
                }
            } else {
                syncData();
            }
        }

        // An empty name, or one already in pendingSyncQueue, is only logged. Both the 0xB7 status
        // and the 10-second timer lead here, so a second call for the same file is possible.
        if (!TextUtils.isEmpty(currentFileName) && !this.pendingSyncQueue.contains(currentFileName)) {
            pendingSyncQueue.offer(currentFileName);
            pendingFilterQueue.offer(currentFileName);
            cacheFileNames.add(currentFileName);
            String jsonStr = gson.toJson(cacheFileNames);
            // Saves the whole list as JSON so getCacheData can filter these files again in a later
            // session.
            if (sharedPreferences != null || sharedPreferencesEditor != null) {
                sharedPreferencesEditor.putString("ECG_Cache_Name_List", jsonStr);
                sharedPreferencesEditor.apply();
            }
        } else {
            Log.w("ECG3USBInsSet", "sync the same file double time " + currentFileName);
        }

        if (syncThread == null || !syncThread.isAlive()) {
            syncThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        filterCachedData(false);
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }
            });
            syncThread.start();
        }
    }

    /**
     * Maps the current stamp to the local file being written: type 0x0a gives ECG_Data_<stamp>.dat
     * and 0x0b gives ECG_Mark_<stamp>.txt. These are the names filterCachedData, getCacheData and
     * spliceWithFileNames look for.
     */
    private String buildFileName() {
        if (fileType == 0x0a) {
            return "ECG_Data_" + currentFileName + ".dat";
        }
        if (fileType == 0x0b) {
            return "ECG_Mark_" + currentFileName + ".txt";
        }
        return currentFileName;
    }

    /**
     * Acknowledges a device-initiated command by sending 0xAB and its code through packageDataAsk;
     * used for the 0xB7 status.
     */
    private void sendAck(byte cmd) {
        Log.p("ECG3USBInsSet", Log.Level.INFO, "ack", cmd);
        byte[] buffer = new byte[]{
                (byte) 0xAB,
                cmd};

        commProtocol.packageDataAsk(buffer);
    }

    /**
     * Sends action_error with a numbered code and its text from errorDescription. Codes 1 to 9
     * come both from this class and directly from the device's 0xB4 byte.
     */
    private void reportErrorCode(int code) {
        JSONObject info = new JSONObject();
        try {
            info.put("error_number", code);
            info.put("description", errorDescription(code));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        insCallback.onNotify(macAddress, deviceModel, "action_error", info.toString());
    }

    /**
     * Error 12, for failures on the live sync path and in getFilterDataByFileName.
     */
    private void reportSyncError(String error) {
        JSONObject info = new JSONObject();
        try {
            info.put("error_number", 12);
            info.put("description", error);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        insCallback.onNotify(macAddress, deviceModel, "action_error", info.toString());
    }

    /**
     * Sends the final 100 percent notice with all records, then clears all per-sync state. The
     * cache path uses the key get_cache_data and action_get_cache_data; otherwise the key is
     * offline_datas and the action action_sync_offline_data. An empty array is sent when no file
     * was filtered.
     */
    private synchronized void finishSync(boolean isCached) {
        JSONObject info = new JSONObject();
        try {
            info.put("offline_data_sync_progress", 100);
            info.put("offline_data_sync_finish", true);
            if (offlineDataArray == null) {
                offlineDataArray = new JSONArray();
            }
            if (isCached) {
                info.put("get_cache_data", offlineDataArray);
            } else {
                info.put("offline_datas", offlineDataArray);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (isCached) {
            insCallback.onNotify(macAddress, deviceModel, "action_get_cache_data", info.toString());
        } else {
            insCallback.onNotify(macAddress, deviceModel, "action_sync_offline_data", info.toString());
        }
        resetState();
    }

    /**
     * Any code outside 1 to 9 gives Unknown.
     */
    private String errorDescription(int code) {
        String description = "Unknown";
        switch (code) {
            case 1:
                description = "Query sdcard info timeout";
                break;
            case 2:
                description = "Received SD card info is wrong";
                break;
            case 3:
                description = "Receive device's error log: SD card error";
                break;
            case 4:
                description = "There is not enough space for ECG's offline data.";
                break;
            case 5:
                description = "Receive wrong data of file A";
                break;
            case 6:
                description = "Receive wrong data of file B";
                break;
            case 7:
                description = "Receive data timeout";
                break;
            case 8:
                description = "Save file error";
                break;
            case 9:
                description = "Format fail.";
                break;
        }
        return description;
    }

    /**
     * Appends the staged bytes to the file for the current type and stamp, so one file arrives
     * over several flushes. The index resets only on success; a failure reports error 8 and leaves
     * the bytes staged.
     */
    private void flushBuffer() {
        Log.e("ECG3USBInsSet", "currentDataBufferIndex = " + bufferIndex);
        FileOutputStream fileOutputStream;
        try {
            File file = new File(ecgDir, buildFileName());
            fileOutputStream = new FileOutputStream(file, true);
            fileOutputStream.write(dataBuffer, 0, bufferIndex);
            fileOutputStream.close();
            bufferIndex = 0;
        } catch (Exception e) {
            reportErrorCode(8);
            e.printStackTrace();
        }
    }

    /**
     * Error 11, for failures on the cache path.
     */
    private void reportFilterError(String errorDescription) {
        JSONObject info = new JSONObject();
        try {
            info.put("error_number", 11);
            info.put("description", errorDescription);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        insCallback.onNotify(macAddress, deviceModel, "action_error", info.toString());
    }

    /**
     * Text for the status byte of the 0xB7 reply: 1 and 2 answer a delete, 3 and 4 a format.
     */
    private String deleteResultText(int result) {
        switch (result) {
            case 1:
                return "delete file success";
            case 2:
                return "delete file failed";
            case 3:
                return "format data success";
            case 4:
                return "format data failed";
        }
        return "Unknown";
    }

    /**
     * Cancels the local timer set by startTimeout(long) and clears both references so the next
     * call creates a fresh one.
     */
    private void stopTimeout() {
        if (this.timeoutTask != null) {
            this.timeoutTask.cancel();
            this.timeoutTask = null;
        }
        if (this.timeoutTimer != null) {
            this.timeoutTimer.cancel();
            this.timeoutTimer.purge();
            this.timeoutTimer = null;
        }
    }

    /**
     * Returns every per-sync field to its starting value, including the queues, weights, records
     * and progress, so the next syncData starts from zero. cacheFileNames, the preferences,
     * serialNumber, progressRatio and syncThread are kept.
     */
    private void resetState() {
        syncFlag = false;
        totalMem = 0;
        leftMem = 0;
        fileCount = 0;
        fileALength = 0;
        fileBLength = 0;
        busy = false;
        currentFileName = "";
        dataOffset = 0;
        totalPackets = 0;
        fileType = 0x0b;
        syncProgress = 0.0F;
        bufferIndex = 0;
        lastPacketIndex = 0;
        totalSpace = 0;

        hasCachedData = false;
        fileWeights.clear();
        pendingFilterQueue.clear();
        pendingSyncQueue.clear();
        offlineDataArray = null;
        lastProgress = -1;
        blockCountA = 0;
        blockCountB = 0;
    }

    /**
     * On a new thread, applies FileUtils.deleteDirWihtFile to the whole ECGUSB directory and
     * reports its result as delete_result; the saved cache name list is not changed here.
     */
    public void deleteAll() {
        Log.p("ECG3USBInsSet", Log.Level.INFO, "deleteAll");
        (new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject info = new JSONObject();
                try {
                    info.put("delete_result", FileUtils.deleteDirWihtFile(ecgDir));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                insCallback.onNotify(macAddress, deviceModel, "action_delete_data", info.toString());
            }
        })).start();
    }

    /**
     * Clears the saved cache list and the in-memory list; the saved value becomes an empty string,
     * which getCacheData treats as no cache. Files on disk are left. Requires the preferences
     * opened by the GetIDPS reply.
     */
    public void deleteCacheData() {
        if (sharedPreferences == null || sharedPreferencesEditor == null) {
            reportFilterError("no mac to create sharedPreferences,delete cache data error");
        } else {
            sharedPreferencesEditor.putString("ECG_Cache_Name_List", "");
            sharedPreferencesEditor.apply();
            cacheFileNames.clear();

            JSONObject info = new JSONObject();
            try {
                info.put("delete_result", true);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            insCallback.onNotify(macAddress, deviceModel, "action_delete_cache_data", info.toString());
        }

    }

    public void destroy() {
        if (comm != null) {
            comm.disconnect(macAddress);
        }
    }

    /**
     * Sends 0xAB 0xB8; the result arrives later as a 0xB7 status of 3 or 4. The local 120-second
     * timer reports connection state 2 if no status cancels it first.
     */
    public void formatSDCard() {
        Log.p("ECG3USBInsSet", Log.Level.INFO, "formatSDCard");

        byte[] buffer = new byte[]{
                (byte) 0xAB,
                (byte) 0xB8};


        commProtocol.packageData(macAddress, buffer);

        int[] expected = new int[]{0xB7};
        startTimeout(0xB8, 120 * 1000, expected);
        this.startTimeout(120 * 1000);
    }

    /**
     * Filters files from earlier syncs again. It reads the saved name list, queues each name whose
     * data file and mark file both still exist, and starts a worker running
     * filterCachedData(true), which ends with action_get_cache_data. An empty saved list finishes
     * at once with no records. Unparsable JSON reports an error but processing continues with the
     * list already in memory. Without preferences it only reports error 11.
     */
    public void getCacheData() {
        offlineDataArray = new JSONArray();
        boolean reportError = false;
        if (sharedPreferences == null || sharedPreferencesEditor == null) {
            reportError = true;
        } else {
            String cacheListJson = sharedPreferences.getString("ECG_Cache_Name_List", "");
            if (cacheListJson.isEmpty()) {
                finishSync(true);
                return;
            }
            try {
                cacheFileNames = gson.fromJson(cacheListJson, new TypeToken<List<String>>() {
                }.getType());
            } catch (JsonSyntaxException e) {
                reportFilterError("cache data to json is wrong");
                e.printStackTrace();
            }
            for (int i = 0; i < cacheFileNames.size(); i++) {
                File filterFileA = new File(ecgFilePath + "ECG_Data_" + cacheFileNames.get(i) + ".dat");
                File filterFileB = new File(ecgFilePath + "ECG_Mark_" + cacheFileNames.get(i) + ".txt");
                if (filterFileA.exists() && filterFileB.exists()) {
                    pendingFilterQueue.add(cacheFileNames.get(i));
                    pendingSyncQueue.add(cacheFileNames.get(i));
                }
            }
            if (syncThread == null || !syncThread.isAlive()) {
                syncThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            filterCachedData(true);
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                    }
                });
                syncThread.start();
            }
        }
        if (reportError) {
            reportFilterError("no mac to create sharedPreferences,get cache data error");
        }
    }

    // 按照文件名来查询记录
    public boolean getFilterDataByFileName(String AFileName, String BFileName) {
        // Filters one named pair on demand. Each name loses its extension, and the last
        // '_'-separated part that begins with a digit becomes its stamp; the two stamps must
        // match. Example: ECG_Data_123.dat and ECG_Mark_123.txt both give 123, and the files
        // parsed are ECG_Data_123.dat and ECG_Mark_123.txt. On success the single record is sent
        // under get_filter_files_result; a failed parse falls through to the generic error at the
        // end.
        offlineDataArray = new JSONArray();
        if (AFileName != null && !AFileName.isEmpty() && BFileName != null && !BFileName.isEmpty()) {
            if (AFileName.contains("_") && BFileName.contains("_")) {
                if (AFileName.contains(".")) {
                    AFileName = AFileName.substring(0, AFileName.lastIndexOf("."));
                }
                if (BFileName.contains(".")) {
                    BFileName = BFileName.substring(0, BFileName.lastIndexOf("."));
                }
                // The pattern matches any part that starts with a digit, so a later numeric part
                // replaces an earlier one.
                Pattern pattern = Pattern.compile("^(\\d+)(.*)");
                String[] splitsA = AFileName.split("_");
                String AFileStartTime = "";
                for (int i = 0; i < splitsA.length; i++) {
                    if (pattern.matcher(splitsA[i]).matches()) {
                        AFileStartTime = splitsA[i];
                    }
                }
                String[] splitsB = BFileName.split("_");
                String BFileStartTime = "";
                for (int i = 0; i < splitsB.length; i++) {
                    if (pattern.matcher(splitsB[i]).matches()) {
                        BFileStartTime = splitsB[i];
                    }
                }
                if (!AFileStartTime.isEmpty() && !BFileStartTime.isEmpty() && AFileStartTime.equals(BFileStartTime)) {
                    // Passes flag true so this request does not touch sync progress.
                    if (parseCachedFiles(AFileName + ".dat", BFileName + ".txt", AFileStartTime, true)) {
                        JSONObject info = null;
                        try {
                            info = new JSONObject();
                            info.put("get_filter_files_result", offlineDataArray);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        insCallback.onNotify(macAddress, deviceModel, "action_get_filter_files", info.toString());
                        return true;
                    }
                } else {
                    reportSyncError("selected file error");
                    return false;
                }
            } else {
                reportSyncError("Incorrect file format");
                return false;
            }
        } else {
            reportSyncError("filenames is null");
            return false;
        }
        reportSyncError("get filter files error");
        return false;
    }

    /**
     * Requests device information with 0xAB 0xB0. The reply, handled as GetIDPS_Success, also
     * opens the per-serial preferences the cache methods need.
     */
    public void getIdps() {
        Log.p("ECG3USBInsSet", Log.Level.INFO, "getIdps");
        byte[] buffer = new byte[]{
                (byte) 0xAB,
                (byte) 0xB0};

        commProtocol.packageData(macAddress, buffer);

        int[] expected = new int[]{0xB0};

        startTimeout(0xB0, 4 * 1000, expected);

    }

    /**
     * Handles every decoded reply. It is synchronized, so it never overlaps finishSync or the
     * progress update in parseCachedFiles. The reply's protocol timeout is stopped first, then the
     * command decides the next step. Codes without a case here, including 0xB1 and unknown codes,
     * go to handleCommonData.
     */
    @Override
    public synchronized void haveNewData(int cmd, int status, byte[] message) {
        Command command = Command.fromCode(cmd);
        stopTimeout(cmd);
        JSONObject info;
        switch (command) {
            case Verification_Feedback:
                // Answers the device's challenge and waits for 0xFD (success) or 0xFE (failure).
                byte[] buffer = buildIdentifyResponse(message, "ECG3", (byte) 0xAB);
                int[] expected = new int[]{0xFD, 0xFE};

                startTimeout(0xFC, 4 * 1000, expected);

                commProtocol.packageData(macAddress, buffer);
                break;
            case Verification_Success:
                // Once identified, the state goes to 1 and device info is requested at once.
                commCallback.onConnectionStateChange(macAddress, deviceModel, 1, 0, null);
                commProtocol.setIdentified(true);
                getIdps();
                break;
            case Verification_Failed:
                comm.disconnect(macAddress);
                uploadEvent(1011, "certification", "FE");
                break;
            case GetIDPS_Success:
                // Reply layout: five 16-byte NUL-padded strings at offsets 0, 16, 32, 48 and 64,
                // then three firmware bytes at 80 and three hardware bytes at 83, so at least 86
                // bytes.
                byte[] protocolstring = new byte[16];
                byte[] accessoryname = new byte[16];
                byte[] manufacture = new byte[16];
                byte[] modenumber = new byte[16];
                byte[] serialnumber = new byte[16];
                byte[] firmwareversion = new byte[3];
                byte[] hardwareversion = new byte[3];
                System.arraycopy(message, 0, protocolstring, 0, protocolstring.length);
                System.arraycopy(message, 16, accessoryname, 0, accessoryname.length);
                System.arraycopy(message, 32, manufacture, 0, manufacture.length);
                System.arraycopy(message, 48, modenumber, 0, modenumber.length);
                System.arraycopy(message, 64, serialnumber, 0, serialnumber.length);
                System.arraycopy(message, 80, firmwareversion, 0, firmwareversion.length);
                System.arraycopy(message, 83, hardwareversion, 0, hardwareversion.length);
                info = new JSONObject();
                try {
                    info.put("protocolstring", readCString(protocolstring));
                    info.put("accessoryname", readCString(accessoryname));
                    info.put("manufacture", readCString(manufacture));
                    info.put("modenumber", readCString(modenumber));
                    info.put("serialnumber", readCString(serialnumber));
                    // %c prints each byte as a character, so the bytes '1', '0', '2' give "1.0.2".
                    info.put("firmwareversion", String.format("%c.%c.%c", firmwareversion[0], firmwareversion[1], firmwareversion[2]));
                    info.put("hardwareversion", String.format("%c.%c.%c", hardwareversion[0], hardwareversion[1], hardwareversion[2]));
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                insCallback.onNotify(macAddress, deviceModel, "action_get_idps", info.toString());
                try {
                    // The serial number names the preference file, so each device keeps its own
                    // cache list.
                    serialNumber = readCString(serialnumber);
                    sharedPreferences = context.getSharedPreferences("ECG_Cache_" + serialNumber, Context.MODE_PRIVATE);
                    sharedPreferencesEditor = sharedPreferences.edit();
                } catch (UnsupportedEncodingException e1) {
                    e1.printStackTrace();
                }
                break;
            case ReceiveFileInfo_Success:
                // Layout: byte 0 is the flag, bytes 1 to 4 the total space and 5 to 8 the free
                // space (both big-endian), byte 9 fixed at 0x02, byte 10 the width in bytes of
                // each file length, then A's length and B's length.
                if (message.length < 11 || (message[9] & 0xFF) != 0x02) {
                    Log.w("ECG3USBInsSet", "command length error!");
                    uploadEvent(2001, "B2 full data length error", "B2");
                    return;
                }
                syncFlag = (message[0] & 0xFF) != 0;
                totalMem = ((message[1] & 0xFF) << 24)
                        + ((message[2] & 0xFF) << 16)
                        + ((message[3] & 0xFF) << 8)
                        + ((message[4] & 0xFF) << 0);
                leftMem = ((message[5] & 0xFF) << 24)
                        + ((message[6] & 0xFF) << 16)
                        + ((message[7] & 0xFF) << 8)
                        + ((message[8] & 0xFF) << 0);
                if (totalMem < leftMem) {
                    reportErrorCode(2);
                    uploadEvent(2001, "SDCard mem error, totalMem less than " + "leftMem", "B2");
                    return;
                }
                // Memory values are multiplied by 1024 to give bytes before being compared with
                // the phone's free memory. Example: total 16 and left 4 need 12 * 1024 = 12288
                // bytes.
                if ((totalMem - leftMem) * 1024 > AppUtils.availMem()) {
                    reportErrorCode(4);
                    uploadEvent(2001, "phone storage space not enough to sync offline data", "B2");
                    return;
                }
                fileCount = message[10] & 0xFF;
                // fileCount is the width of each length here, so the reply needs 11 + 2 * width
                // bytes.
                if (message.length < 11 + fileCount * 2) {
                    Log.w("ECG3USBInsSet", "command length error!");
                    uploadEvent(2001, "B2 full data length error", "B2");
                    return;
                }
                // file lengths are big-endian, fileCount bytes each
                for (int i = 0; i < fileCount; i++) {
                    // Example: width 2 with A bytes 0x12 0x34 gives 0x1234 = 4660.
                    fileALength += (message[11 + i] & 0xFF) << ((fileCount - 1 - i) * 8);
                    fileBLength += (message[11 + fileCount + i] & 0xFF) << ((fileCount - 1 - i) * 8);
                }
                long bExtraBytes = fileBLength % 2048;
                // blockCountA counts packets of file B and blockCountB packets of file A, rounded
                // up as in prepareTransfer; only the sum is used.
                blockCountA = fileBLength / 2048;
                if (bExtraBytes != 0) {
                    blockCountA++;
                }
                long aExtraBytes = fileALength % 2048;
                blockCountB = fileALength / 2048;
                if (aExtraBytes != 0) {
                    blockCountB++;
                }
                if (totalSpace == 0) {
                    totalSpace = (totalMem - leftMem) * 1024;
                }
                // Each packet adds progressRatio, so all packets of both files add (A+B)*100 /
                // (2*totalSpace), and filtering later adds the same amount again. Example: A is
                // 6144 bytes (3 packets), B is 2062 bytes (2 packets) and totalSpace is 16384.
                // Then ratio = 8206*100 / (5*2*16384) ≈ 5.01, the download reaches about 25.0 and
                // filtering about 50.1. Progress therefore reaches 100 when the pairs together are
                // as large as totalSpace.
                progressRatio = (float) (fileALength + fileBLength) * 100 / ((blockCountA + blockCountB) * 2 * totalSpace);
                // An empty file on either side is not fetched; the pair is deleted on the device
                // and the delete status continues the flow.
                if (fileBLength == 0 || fileALength == 0) {
                    uploadEvent(2001, "BLength = " + fileBLength + " ALength = " + fileALength, "B2");
                    deleteDeviceFile();
                    break;
                } else if ((fileBLength - 14) % 4 != 0) {
                    //整个数据不完整
                    Log.w("ECG3USBInsSet", "File B length error, not full!");
                    // B must consist of the two 7-byte stamps plus whole 4-byte marks. Example: 22
                    // bytes passes, 20 does not.
                    uploadEvent(2001, "File B length error", "B2");
                    deleteDeviceFile();
                } else {
                    // B is fetched first because its first packet carries the stamp that names
                    // both files; each batch asks for at most 100 packets.
                    prepareTransfer((byte) 0x0b);
                    if (totalPackets < 100) {
                        requestData(fileType, dataOffset, totalPackets, 0);
                    } else {
                        requestData(fileType, dataOffset, 100, 0);
                    }
                }
                break;

            case ReceiveData:

                // Packet layout: byte 0 is the file type, bytes 1 and 2 the big-endian packet
                // index, then the payload.
                if (message == null || message.length < 3) {
                    Log.w("ECG3USBInsSet", "command length error!");
                    uploadEvent(2001, "B3 data length error", "B3");
                    return;
                }
                // Packets must arrive in order. A gap or repeat reports error 5 for file A or 6
                // for file B and returns without requesting more.
                if (lastPacketIndex != ((message[1] & 0xFF) << 8) + ((message[2] & 0xFF) << 0)) {
                    Log.e("ECG3USBInsSet", "Package Index error!  lastIndex = " + lastPacketIndex
                            + " currentPacketIndex = " + (((message[1] & 0xFF) << 8) + ((message[2] & 0xFF) << 0)));
                    uploadEvent(2001, "Package Index error!  lastIndex = " + lastPacketIndex
                            + " currentPacketIndex = " + (((message[1] & 0xFF) << 8) + ((message[2] & 0xFF) << 0)), "B3");
                    switch (message[0]) {
                        case 0x0a:
                            reportErrorCode(5);
                            break;
                        case 0x0b:
                            reportErrorCode(6);
                            break;
                    }
                    return;
                }

                // The first packet of B begins with the file's own 7-byte start stamp, which
                // becomes currentFileName for the whole pair.
                if (lastPacketIndex == 0 && message[0] == (byte) 0x0b) {
                    if (message.length < 10) {
                        Log.w("ECG3USBInsSet", "command length error!");
                        uploadEvent(2001, "B3 data length error", "B3");
                        return;
                    }
                    currentFileName = String.format("%s%s%s%s%s%s", String.valueOf(((message[3] & 0xFF) * 256) + ((message[4] & 0xFF))),
                            ByteBufferUtil.int2String(message[5] & 0xFF)
                            , ByteBufferUtil.int2String(message[6] & 0xFF)
                            , ByteBufferUtil.int2String(message[7] & 0xFF)
                            , ByteBufferUtil.int2String(message[8] & 0xFF)
                            , ByteBufferUtil.int2String(message[9] & 0xFF));
                    Log.v("ECG3USBInsSet", "fileName = " + currentFileName);
                }
                // The weight equals progressRatio times the pair's packet count, the same total
                // the packets add; it is rewritten with that value on every packet.
                fileWeights.put(currentFileName, progressRatio * (blockCountA + blockCountB));
                lastPacketIndex++;
                syncProgress += progressRatio;
                updateSyncProgress(syncProgress);
                appendData(message);
                // Completion is checked before the batch test below, so a final batch of exactly
                // 100 packets does not trigger another request. Example: 250 packets are requested
                // as 0/100, 100/100 and 200/50, and index 249 completes the file.
                if (totalPackets == lastPacketIndex) {
                    Log.v("ECG3USBInsSet", "transmit finish " + totalPackets);
                    // Flushes before prepareTransfer, which changes fileType and resets
                    // bufferIndex; otherwise the tail of B would be lost or written under A's
                    // name.
                    flushBuffer();
                    if (message[0] == (byte) 0x0b) {
                        File file = new File(ecgDir, buildFileName());
                        String fileEndTime = "";
                        try {
                            InputStream fis = new FileInputStream(file);
                            byte[] bytes = new byte[(int) file.length()];
                            fis.read(bytes);
                            fis.close();

                            // Reads the end stamp from B's last 7 bytes in the same form as
                            // currentFileName; a read error leaves it empty.
                            fileEndTime = String.format("%s%s%s%s%s%s",
                                    String.valueOf(((bytes[bytes.length - 7] & 0xFF) * 256) + ((bytes[bytes.length - 6] & 0xFF))),
                                    ByteBufferUtil.int2String(bytes[bytes.length - 5] & 0xFF),
                                    ByteBufferUtil.int2String(bytes[bytes.length - 4] & 0xFF),
                                    ByteBufferUtil.int2String(bytes[bytes.length - 3] & 0xFF),
                                    ByteBufferUtil.int2String(bytes[bytes.length - 2] & 0xFF),
                                    ByteBufferUtil.int2String(bytes[bytes.length - 1] & 0xFF));
                        } catch (Exception e) {

                        }
                        // Equal start and end stamps mean the recording spans no time, so A is not
                        // fetched and the device pair is deleted.
                        if (currentFileName.equals(fileEndTime)) {
                            uploadEvent(2001, "file start eq end", "B3");
                            deleteDeviceFile();
                            return;
                        }
                        prepareTransfer((byte) 0x0a);
                        if (totalPackets < 100) {
                            requestData(fileType, dataOffset, totalPackets, 0);
                        } else {
                            requestData(fileType, dataOffset, 100, 0);
                        }
                    } else if (message[0] == (byte) 0x0a) {
                        // With both files stored, the device copy is deleted, and the delete
                        // status then calls startSync.
                        deleteDeviceFile();
                    }
                } else {
                    // The last packet of a full batch (index dataOffset + 99) triggers the request
                    // for the next batch of up to 100 packets; other packets only wait.
                    if (dataOffset + 100 - 1 == ((message[1] & 0xFF) << 8) + ((message[2] & 0xFF) << 0)) {
                        dataOffset += 100;
                        if (totalPackets - dataOffset < 100) {
                            requestData(fileType, dataOffset, totalPackets - dataOffset, 0);
                        } else {
                            requestData(fileType, dataOffset, 100, 0);
                        }
                    }
                }
                break;
            case ReceiveError:
                // The device's error byte becomes the error code, so values 1 to 9 get the texts
                // from errorDescription.
                reportErrorCode(message[0] & 0xFF);
                sendControl(0x01);

                uploadEvent(2001, "num" + (message[0] & 0xFF), "B4");

                break;
            case DeleteFile_ACK:
                Log.v("ECG3USBInsSet", "deleting file ...");
                break;
            case Format_ACK:
                Log.v("ECG3USBInsSet", "formatting sdcard ...");
                break;
            case Device_status:
                // Cancels the local delete or format timer, because the status it was waiting for
                // has arrived, and then acknowledges the status.
                stopTimeout();
                sendAck((byte) (cmd & 0xFF));
                Log.v("ECG3USBInsSet", "Device_status " + (message[0] & 0xFF) + " "
                        + deleteResultText(message[0] & 0xFF));
                busy = false;
                if (sharedPreferences != null) {
                    // Reloads the saved name list before startSync appends to it, so earlier names
                    // survive when the list is saved again.
                    String cacheListJson = sharedPreferences.getString("ECG_Cache_Name_List", "");
                    Log.i("ECG3USBInsSet", "-0xB7-get last History cache data---" + cacheListJson);
                    if (!cacheListJson.isEmpty()) {
                        try {
                            cacheFileNames = gson.fromJson(cacheListJson, new TypeToken<List<String>>() {
                            }.getType());
                        } catch (JsonSyntaxException e) {
                            e.printStackTrace();
                        }
                    }
                }
                switch (message[0] & 0xFF) {
                    case 1:
                    case 2:
                        // A failed delete is reported, but the sync continues as it would after a
                        // success.
                        if ((message[0] & 0xFF) == 2) {
                            uploadEvent(2001, "delete file failed", "B7");
                        }
                        startSync(false);
                        break;
                    case 3:
                        info = new JSONObject();
                        try {
                            info.put("format_result", true);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        insCallback.onNotify(macAddress, deviceModel, "action_format_sdcard", info.toString());
                        break;
                    case 4:
                        info = new JSONObject();
                        try {
                            info.put("format_result", false);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        insCallback.onNotify(macAddress, deviceModel, "action_format_sdcard", info.toString());
                        uploadEvent(2001, "format sdcard failed", "B7");

                        reportErrorCode(9);
                        break;
                }
                break;
            case CRC_ERROR:
                // A checksum failure is reported as connection state 2.
                commCallback.onConnectionStateChange(macAddress, deviceModel, 2, 0, null);
                break;
            default:
                handleCommonData(cmd, status, message);
                break;
        }
    }

    /**
     * Left empty, so data keyed by UUID is ignored.
     */
    @Override
    public void haveNewDataUuid(String uuid, byte[] data) {
    }

    /**
     * Starts the handshake: sends the request built by buildIdentifyRequest and waits up to 4 s
     * for 0xFB, 0xFD or 0xFE, each handled in haveNewData.
     */
    public void identify() {
        int[] expected = new int[]{0xFB, 0xFD, 0xFE};

        startTimeout(0xFA, 4 * 1000, expected);

        byte[] buffer = buildIdentifyRequest((byte) 0xAB);
        commProtocol.packageData(macAddress, buffer);
    }

    /**
     * Joins stored recordings, named ECGSDK_<stamp> as in the sync records, into an
     * ECG_Total_Data_ file and an ECG_Total_Mark_ file named after the earliest start. Each name
     * must have both files and a well-formed B file; otherwise error 10 is reported and nothing is
     * written. Several files are ordered in time, must pass the span check on DateUtils' result,
     * and are laid end to end with 0xFF filling the gaps. Their marks are shifted by the samples
     * written before them. A single file is copied without padding.
     */
    public void spliceWithFileNames(String[] filenames) {
        if (filenames == null || filenames.length == 0) {
            reportDeviceError("filenames is null");
            return;
        }
        boolean isSelect = false;
        List<OfflineFileEntry> files = new ArrayList<>();
        if (filenames.length == 1) {
            isSelect = true;
        }

        for (String fileName : filenames) {
            if (fileName.startsWith("ECGSDK_")) {
                String flagString = fileName.substring("ECGSDK_".length(), fileName.length());
                String fileDataName = "ECG_Data_" + flagString + ".dat";
                String fileMarkName = "ECG_Mark_" + flagString + ".txt";
                File fileData = new File(ecgFilePath + fileDataName);
                File fileMark = new File(ecgFilePath + fileMarkName);
                if (!fileData.exists() || !fileMark.exists()) {
                    reportDeviceError("File " + fileDataName + " or File " + fileMarkName + " is not exists");
                    return;
                } else {
                    byte[] datas = FileUtils.getByteArrayFromFile(fileMark);
                    int lens = datas.length;
                    if ((lens - 14) % 4 != 0) {
                        //整个数据不完整
                        reportDeviceError("The data of file B is wrong");
                        return;
                    } else {
                        //获取文件B中的StartTime和EndTime
                        int bYear = ((datas[0] & 0xff) << 8) + (datas[1] & 0xff);
                        int bMonth = (datas[2] & 0xff);
                        int bDate = (datas[3] & 0xff);
                        int bHour = (datas[4] & 0xff);
                        int bMinute = (datas[5] & 0xff);
                        int bSecond = (datas[6] & 0xff);
                        // Rebuilds the stamp with zero padding for the yyyyMMddHHmmss format. The
                        // raw bytes are also kept on the entry so the combined B file can reuse
                        // them as stamps.
                        String bStartTime = String.format("%04d", bYear) + String.format("%02d", bMonth) + String.format("%02d", bDate) + String.format("%02d", bHour)
                                + String.format("%02d", bMinute) + String.format("%02d", bSecond);

                        int bEndYear = ((datas[lens - 7] & 0xff) << 8) + (datas[lens - 6] & 0xff);
                        int bEndMonth = (datas[lens - 5] & 0xff);
                        int bEndDate = (datas[lens - 4] & 0xff);
                        int bEndHour = (datas[lens - 3] & 0xff);
                        int bEndMinute = (datas[lens - 2] & 0xff);
                        int bEndSecond = (datas[lens - 1] & 0xff);

                        String bEndTime = String.format("%04d", bEndYear) + String.format("%02d", bEndMonth) + String.format("%02d", bEndDate) + String.format("%02d", bEndHour)
                                + String.format("%02d", bEndMinute) + String.format("%02d", bEndSecond);

                        OfflineFileEntry entry = new OfflineFileEntry();
                        entry.setDataFile(fileData);
                        entry.setMarkFile(fileMark);
                        entry.setStartTime(bStartTime);
                        entry.setEndTime(bEndTime);
                        entry.setStartYearHigh(datas[0]);
                        entry.setStartYearLow(datas[1]);
                        entry.setStartMonth(datas[2]);
                        entry.setStartDay(datas[3]);
                        entry.setStartHour(datas[4]);
                        entry.setStartMinute(datas[5]);
                        entry.setStartSecond(datas[6]);
                        entry.setEndYearHigh(datas[lens - 7]);
                        entry.setEndYearLow(datas[lens - 6]);
                        entry.setEndMonth(datas[lens - 5]);
                        entry.setEndDay(datas[lens - 4]);
                        entry.setEndHour(datas[lens - 3]);
                        entry.setEndMinute(datas[lens - 2]);
                        entry.setEndSecond(datas[lens - 1]);
                        files.add(entry);
                    }
                }
            } else {
                reportDeviceError("The fileName must be start whit 'ECGSDK_' ");
                return;
            }
        }
        if (!isSelect) {
            try {
                final SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
                // Orders files by comparing one file's end with the other's start. It never
                // returns 0, and a parse failure leaves both dates at the current time.
                Collections.sort(files, new Comparator<OfflineFileEntry>() {
                    @Override
                    public int compare(OfflineFileEntry o1, OfflineFileEntry o2) {
                        Date d1 = new Date();
                        Date d2 = new Date();
                        try {
                            d1 = format.parse(o1.getEndTime());
                            d2 = format.parse(o2.getStartTime());
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        if (d1.getTime() < d2.getTime()) {
                            return -1;
                        }
                        return 1;
                    }
                });//文件名的第一个为最小的
            } catch (Exception e) {
                e.printStackTrace();
                reportDeviceError("The fileName must be start whit 'ECGSDK_' ");
            }
        }

        String minfile = files.get(0).getStartTime();
        String maxfile = files.get(files.size() - 1).getEndTime();
        long[] times = DateUtils.getDistanceTimes(minfile, maxfile, "yyyyMMddHHmmss");
        if (times == null) {
            reportDeviceError("getDistanceTimes() is wrong");
            return;
        }
        // The span is rejected when the first element of times is greater than 1.
        if (times[0] > 1) {
            reportDeviceError("Time range is out of 48 hours.");
            return;
        }
        // One block of 500 bytes of 0xFF is written for each second of gap between consecutive
        // files.
        byte[] bytes500 = new byte[500];
        for (int i = 0; i < bytes500.length; i++) {
            bytes500[i] = (byte) 0xff;
        }
        String fileDataNamePC = "ECG_Total_Data_" + files.get(0).getStartTime() + ".dat";
        String fileMarkNamePC = "ECG_Total_Mark_" + files.get(0).getStartTime() + ".txt";
        FileOutputStream fosPCData;
        try {
            fosPCData = new FileOutputStream(ecgFilePath + fileDataNamePC);
            FileOutputStream fosPCMark = new FileOutputStream(ecgFilePath + fileMarkNamePC);
            List<Long> timePoints = new ArrayList<Long>();
            long speed = 0;
            long intervals = 0;
            for (int i = 0; i < files.size(); i++) {
                byte[] dataOfFileA;
                File fileA = files.get(i).getDataFile();
                File fileB = files.get(i).getMarkFile();
                try {
                    int paddingLength = 0;

                    dataOfFileA = FileUtils.getByteArrayFromFile(fileA);
                    fosPCData.write(dataOfFileA);

                    if (!isSelect) {
                        // pad each data file to a multiple of 500 bytes and fill the gap to the next file
                        paddingLength = 500 - dataOfFileA.length % 500;
                        // Example: 1200 bytes gives 1200 % 500 = 200, so 300 padding bytes bring
                        // the file to 1500. A length that is already a multiple of 500 still gets
                        // a full 500 bytes.
                        byte[] padding = new byte[paddingLength];
                        for (int j = 0; j < paddingLength; j++) {
                            padding[j] = (byte) 0xFF;
                        }
                        fosPCData.write(padding);
                        if (i != files.size() - 1) {
                            // Seconds from this file's end to the next file's start, minus one.
                            // Example: stamps 3 seconds apart give 2 blocks of 500 bytes.
                            intervals = DateUtils.getSecondsOfDistanceTimes(files.get(i).getEndTime(), files.get(i + 1).getStartTime(), "yyyyMMddHHmmss") - 1;
                            for (int j = 0; j < intervals; j++) {
                                fosPCData.write(bytes500);
                            }
                        }
                    }

                    byte[] dataB = FileUtils.getByteArrayFromFile(fileB);
                    int offset = 7;
                    // Marks lie between the two 7-byte stamps. Each 4-byte big-endian value is
                    // shifted by speed, the number of two-byte samples written before this file.
                    while (offset < dataB.length - 7) {
                        long point = ((dataB[offset] & 0xFF) << 24) + speed
                                + ((dataB[offset + 1] & 0xFF) << 16)
                                + ((dataB[offset + 2] & 0xFF) << 8)
                                + (dataB[offset + 3] & 0xFF);
                        offset = offset + 4;
                        timePoints.add(point);
                    }
                    // Example: 1200 data bytes, 300 padding bytes and 2 gap blocks add (1200 + 300
                    // + 1000) / 2 = 1250 samples, so the next file's marks gain 1250.
                    speed = speed + (dataOfFileA.length + paddingLength + 500L * intervals) / 2;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // The combined B file keeps the B layout: the first file's start stamp, all shifted
            // marks, then the last file's end stamp.
            byte[] b = new byte[7 + timePoints.size() * 4 + 7];
            b[0] = files.get(0).getStartYearHigh();
            b[1] = files.get(0).getStartYearLow();
            b[2] = files.get(0).getStartMonth();
            b[3] = files.get(0).getStartDay();
            b[4] = files.get(0).getStartHour();
            b[5] = files.get(0).getStartMinute();
            b[6] = files.get(0).getStartSecond();

            for (int i = 0; i < timePoints.size(); i++) {
                byte[] temp = ByteBufferUtil.intTo4Byte(timePoints.get(i));
                b[7 + 4 * i] = temp[0];
                b[7 + 4 * i + 1] = temp[1];
                b[7 + 4 * i + 2] = temp[2];
                b[7 + 4 * i + 3] = temp[3];
            }
            b[b.length - 7] = files.get(files.size() - 1).getEndYearHigh();
            b[b.length - 6] = files.get(files.size() - 1).getEndYearLow();
            b[b.length - 5] = files.get(files.size() - 1).getEndMonth();
            b[b.length - 4] = files.get(files.size() - 1).getEndDay();
            b[b.length - 3] = files.get(files.size() - 1).getEndHour();
            b[b.length - 2] = files.get(files.size() - 1).getEndMinute();
            b[b.length - 1] = files.get(files.size() - 1).getEndSecond();


            fosPCMark.write(b);


            fosPCData.close();
            fosPCMark.close();
            JSONObject info = new JSONObject();
            try {
                JSONObject temp = new JSONObject();
                temp.put("DataFileName", fileDataNamePC);
                temp.put("MarkFileName", fileMarkNamePC);
                temp.put("StartTime", files.get(0).getStartTime());
                temp.put("EndTime", files.get(files.size() - 1).getEndTime());
                temp.put("FilePath", ecgFilePath);
                info.put("get_splicing_data", temp);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            insCallback.onNotify(macAddress, deviceModel, "action_splicing_data", info.toString());
            Log.i("ECG3USBInsSet", "--ECG Splicing---successful---");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Public entry for a device sync; a call made while a round is running is only logged.
     */
    public void syncData() {
        if (!busy) {
            requestFileInfo();
        } else {
            Log.w("ECG3USBInsSet", "busy");
        }
    }

    /**
     * Reply codes handled by haveNewData; CRC_ERROR uses -1, a value outside the byte range of the
     * others.
     */
    private enum Command {
        Unknown(0x00),
        Verification_Feedback(0xFB),
        Verification_Success(0xFD),
        Verification_Failed(0xFE),

        GetIDPS_Success(0xB0),
        AskFileInfo_Success(0xB1),
        ReceiveFileInfo_Success(0xB2),
        ReceiveData(0xB3),
        ReceiveError(0xB4),
        DeleteFile_ACK(0xB5),
        Device_status(0xB7),
        Format_ACK(0xB8),

        CRC_ERROR(-1),;

        int code;

        private Command(int code) {
            this.code = code;
        }

        /**
         * Linear lookup; a code with no constant maps to Unknown, which haveNewData passes to
         * handleCommonData.
         */
        static Command fromCode(int code) {
            for (Command c : Command.values()) {
                if (c.code == code) {
                    return c;
                }
            }
            return Unknown;
        }

        /**
         * Example: ReceiveData prints as ReceiveData(0xB3).
         */
        @Override
        public String toString() {
            return String.format("%s(0x%02X)", name(), code);
        }
    }
}
