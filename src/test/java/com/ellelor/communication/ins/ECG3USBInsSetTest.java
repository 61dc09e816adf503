/*
 * Exercises a USB ECG recorder's instruction set from end to end. It covers identification and the
 * IDPS block, then a sync in which the set asks for a mark file and a data file, stores them under
 * the app's ECGUSB folder, analyses them on a background thread and reports progress until done.
 * Later tests read, filter, splice and delete those stored files and the cache list kept in shared
 * preferences. Tests that use the stored files first wait on the analysis thread through
 * reflection.
 */
package com.ellelor.communication.ins;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.ellelor.communication.base.comm.PlayedDeviceComm;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ECG3USBInsSetTest extends InsTestSupport {

    /**
     * The start time encoded in the marks array, written as year, month, day, hour, minute and
     * second digits. The stored file names are built from it.
     */
    private static final String START = "20260315083000";

    private final ECG3USBInsSet usb = new ECG3USBInsSet("session", device, context, MAC, "ECG3USB", commCallback, callback);
    /** File A: 500 samples at 250 Hz, a beat every 50 samples. */
    private final byte[] recording = new byte[1000];
    /** File B: start time, two marks, end time (two seconds later). */
    private final int[] marks = {0x07, 0xEA, 3, 15, 8, 30, 0, 0, 0, 0, 10, 0, 0, 1, 0, 0x07, 0xEA, 3, 15, 8, 30, 2};

    private static int[] withHeader(int type, int[] content) {
        // Three slots come ahead of the content: the file type, then two zeros. With the 22 marks
        // this gives 25 entries.
        int[] message = new int[content.length + 3];
        message[0] = type;
        System.arraycopy(content, 0, message, 3, content.length);
        return message;
    }

    private void identifyWithIdps() throws Exception {
        usb.identify();
        // Identification uses the key ECG3. After it, the set asks for the IDPS block with command
        // 0xB0 without any further call.
        playIdentification(0xAB, "ECG3");
        expectSent(0xAB, 0xB0);
        // Five text fields sit in 16-byte slots at offsets 0, 16, 32, 48 and 64, and six ASCII
        // digits fill offsets 80 to 85.
        int[] idps = new int[86];
        String[] texts = {"com.ecg.usb", "ECG3", "Maker", "ECG3 11070", "SN123"};
        for (int t = 0; t < texts.length; t++) {
            for (int i = 0; i < texts[t].length(); i++) {
                idps[16 * t + i] = texts[t].charAt(i);
            }
        }
        // Of these digits, the first three come back dotted as the firmware version 1.0.2.
        idps[80] = '1';
        idps[81] = '0';
        idps[82] = '2';
        idps[83] = '1';
        idps[84] = '0';
        idps[85] = '0';
        reply(0xAB, 0xB0, idps);
    }

    /** Identifies, then plays the recorder handing over one recording. */
    private JSONObject syncOneRecording() throws Exception {
        identifyWithIdps();
        expectAction("action_get_idps");
        // Every sample is 100 except those where i % 50 is 25 (samples 25, 75, up to 475), which
        // are 1200. That gives ten beats in two seconds at 250 Hz.
        for (int i = 0; i < 500; i++) {
            recording[2 * i + 1] = (byte) 100;
            if (i % 50 == 25) {
                recording[2 * i] = (byte) (1200 >> 8);
                recording[2 * i + 1] = (byte) 1200;
            }
        }
        usb.syncData();
        expectSent(0xAB, 0xB1);
        // After this reply the set asks for the mark file, type 0x0B, before the data file, type
        // 0x0A.
        reply(0xAB, 0xB2, 0, 0, 0, 0, 100, 0, 0, 0, 50, 0x02, 2, 0x03, 0xE8, 0x00, 22);
        expectSent(0xAB, 0xB3, 0x0B, 0, 0, 0, 1, 0, 0);
        reply(0xAB, 0xB3, withHeader(0x0B, marks));
        expectSent(0xAB, 0xB3, 0x0A, 0, 0, 0, 1, 0, 0);
        int[] data = new int[recording.length];
        for (int i = 0; i < data.length; i++) {
            // Widening a byte to int keeps its sign, and reply casts each value back to a byte, so
            // the bytes arrive unchanged.
            data[i] = recording[i];
        }
        reply(0xAB, 0xB3, withHeader(0x0A, data));
        // Once both files are in, the set sends 0xB5. The device answers it and then sends 0xB7
        // with 1, which the set echoes.
        expectSent(0xAB, 0xB5);
        reply(0xAB, 0xB5);
        reply(0xAB, 0xB7, 1);
        expectSent(0xAB, 0xB7);
        JSONObject progress;
        // Progress notifications come in no fixed number, so they are read until one reports the
        // sync as finished.
        do {
            progress = new JSONObject(expectAction("action_sync_offline_data"));
        } while (!progress.getBoolean("offline_data_sync_finish"));
        // Waits so that the analysis output is written before the caller looks at the files.
        awaitAnalysis(usb);
        return progress;
    }

    /** The set starts another analysis only once this one's thread has ended. */
    private static void awaitAnalysis(ECG3USBInsSet set) throws Exception {
        // The field is private, so it is opened by reflection. The join waits at most five seconds
        // and then lets the test go on.
        java.lang.reflect.Field thread = ECG3USBInsSet.class.getDeclaredField("syncThread");
        thread.setAccessible(true);
        ((Thread) thread.get(set)).join(5000);
    }

    private File ecgDir() {
        // The directory where the set stores synced files.
        return new File(context.getFilesDir(), "ECGUSB");
    }

    @Test
    public void identifiesThenReadsTheIdps() throws Exception {
        identifyWithIdps();
        JSONObject idps = new JSONObject(expectAction("action_get_idps"));
        assertEquals("com.ecg.usb", idps.getString("protocolstring"));
        assertEquals("ECG3 11070", idps.getString("modenumber"));
        assertEquals("SN123", idps.getString("serialnumber"));
        // Built from the digits 102100.
        assertEquals("1.0.2", idps.getString("firmwareversion"));
    }

    @Test
    public void syncsTheRecordersFiles() throws Exception {
        JSONObject result = syncOneRecording();
        assertEquals(100, result.getInt("offline_data_sync_progress"));
        JSONObject record = result.getJSONArray("offline_datas").getJSONObject(0);
        assertEquals("ECGSDK_" + START, record.getString("FileName"));
        assertEquals(START, record.getString("StartTime"));
        // Two seconds after the start, as the marks array ends.
        assertEquals("20260315083002", record.getString("EndTime"));
        assertEquals(250.0, record.getDouble("SampleRate"), 0.01);
        // analysed data, heart rate, beats and marks; no lead-off
        assertEquals(0x17, record.getInt("offline_data_flag"));
        assertEquals(ecgDir().getAbsolutePath() + File.separator, record.getString("FilePath"));
        // The stored data file holds the recording byte for byte.
        assertArrayEquals(recording, Files.readAllBytes(new File(ecgDir(), "ECG_Data_" + START + ".dat").toPath()));
        assertTrue(new File(ecgDir(), "ECGHREveryHour_ECGSDK_" + START + ".xml").exists());
    }

    @Test
    public void readsTheCachedData() throws Exception {
        syncOneRecording();
        usb.getCacheData();
        JSONArray cached = new JSONObject(expectAction("action_get_cache_data")).getJSONArray("get_cache_data");
        assertEquals("ECGSDK_" + START, cached.getJSONObject(0).getString("FileName"));
        // Waits for any analysis that getCacheData started before the mark file is replaced.
        awaitAnalysis(usb);
        // A three-byte mark file replaces the real one, and reading the cache then fails with
        // error 11.
        Files.write(new File(ecgDir(), "ECG_Mark_" + START + ".txt").toPath(), new byte[3]);
        usb.getCacheData();
        assertEquals(11, new JSONObject(expectAction("action_error")).getInt("error_number"));
    }

    @Test
    public void twoRecordersReadTheirCachesAtOnce() throws Exception {
        // The first set's callback blocks until release, so its report is held while the second
        // set is asked.
        CountDownLatch release = new CountDownLatch(1);
        ECG3USBInsSet first = new ECG3USBInsSet("other", new PlayedDeviceComm(), context, "A4D578000002", "ECG3USB", commCallback,
                (mac, type, action, message) -> {
                    try {
                        release.await();
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                });
        // Both sets are pointed at this one store, which lists a single start time. No files were
        // synced in this test.
        SharedPreferences cache = context.getSharedPreferences("ECG_Cache_SN1", Context.MODE_PRIVATE);
        cache.edit().putString("ECG_Cache_Name_List", "[\"" + START + "\"]").commit();
        try {
            for (ECG3USBInsSet set : new ECG3USBInsSet[] {first, usb}) {
                set.sharedPreferences = cache;
                set.sharedPreferencesEditor = cache.edit();
                set.getCacheData();
            }
            // The second set answers with an empty list while the first is still held in its
            // callback.
            assertEquals(0, new JSONObject(expectAction("action_get_cache_data")).getJSONArray("get_cache_data").length());
        } finally {
            // Released in finally, so the held callback returns even if the assertion fails.
            release.countDown();
        }
    }

    @Test
    public void filtersFilesByName() throws Exception {
        syncOneRecording();
        assertTrue(usb.getFilterDataByFileName("ECG_Data_" + START + ".dat", "ECG_Mark_" + START + ".txt"));
        JSONArray filtered = new JSONObject(expectAction("action_get_filter_files")).getJSONArray("get_filter_files_result");
        assertEquals(START, filtered.getJSONObject(0).getString("StartTime"));
        // A data file and a mark file with different start times are refused.
        assertFalse(usb.getFilterDataByFileName("ECG_Data_" + START + ".dat", "ECG_Mark_20260316083000.txt"));
        assertEquals("selected file error", new JSONObject(expectAction("action_error")).getString("description"));
    }

    @Test
    public void splicesFiles() throws Exception {
        syncOneRecording();
        // Only names that start with ECGSDK_ are accepted, as the second call shows.
        usb.spliceWithFileNames(new String[] {"ECGSDK_" + START});
        JSONObject spliced = new JSONObject(expectAction("action_splicing_data")).getJSONObject("get_splicing_data");
        assertEquals("ECG_Total_Data_" + START + ".dat", spliced.getString("DataFileName"));
        assertEquals("20260315083002", spliced.getString("EndTime"));
        // With a single file, the spliced data equals the recording.
        assertArrayEquals(recording, Files.readAllBytes(new File(ecgDir(), "ECG_Total_Data_" + START + ".dat").toPath()));
        usb.spliceWithFileNames(new String[] {"OTHER_" + START});
        assertEquals("The fileName must be start whit 'ECGSDK_' ",
                new JSONObject(expectAction("action_error")).getString("description"));
    }

    @Test
    public void deletesTheCacheAndAllFiles() throws Exception {
        syncOneRecording();
        // After the cache list is cleared, getCacheData finds nothing, while a new sync lists one
        // record again.
        usb.deleteCacheData();
        assertEquals("{\"delete_result\":true}", expectAction("action_delete_cache_data"));
        usb.getCacheData();
        assertEquals(0, new JSONObject(expectAction("action_get_cache_data")).getJSONArray("get_cache_data").length());
        syncOneRecording();
        usb.getCacheData();
        assertEquals(1, new JSONObject(expectAction("action_get_cache_data")).getJSONArray("get_cache_data").length());
        awaitAnalysis(usb);
        // deleteAll removes every file in the directory.
        usb.deleteAll();
        assertEquals("{\"delete_result\":true}", expectAction("action_delete_data"));
        assertEquals(0, ecgDir().listFiles().length);
    }

    @Test
    public void formatsTheCard() throws Exception {
        usb.formatSDCard();
        expectSent(0xAB, 0xB8);
        // Status 3 on command 0xB7 means the format succeeded. Status 4 means it failed, and an
        // error 9 follows.
        reply(0xAB, 0xB7, 3);
        assertEquals("{\"format_result\":true}", expectAction("action_format_sdcard"));
        usb.formatSDCard();
        reply(0xAB, 0xB7, 4);
        assertEquals("{\"format_result\":false}", expectAction("action_format_sdcard"));
        assertEquals(9, new JSONObject(expectAction("action_error")).getInt("error_number"));
    }

    @Test
    public void reportsDeviceErrorsAndBadFrames() throws Exception {
        reply(0xAB, 0xB4, 3);
        JSONObject error = new JSONObject(expectAction("action_error"));
        assertEquals("Receive device's error log: SD card error", error.getString("description"));
        // The raw frame's payload starts at index 4, so index 5 is the command and index 6 its
        // first argument.
        byte[] control = device.nextSent(1000);
        assertEquals((byte) 0xB6, control[5]);
        assertEquals(1, control[6]);
        // A hand-built frame that bypasses reply's framing. The set answers it with connection
        // status 2 instead of a notification.
        device.receive(new byte[] {(byte) 0xB0, 0, 4, 0, (byte) 0xAB, (byte) 0xB4, 3, 0});
        List<Object> state = next();
        assertEquals("state", state.get(0));
        assertEquals(2, state.get(1));
    }
}
