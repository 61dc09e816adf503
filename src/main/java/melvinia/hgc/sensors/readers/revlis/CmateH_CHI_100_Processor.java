/*
 * Reads one recording from a CmateH CHI-100 device over an adapter and hands it to a
 * SensorReadingSink as a binary measurement. A process call reports the device's battery level to
 * the sink and sets the device clock to the host's current time. It then reads only the newest
 * stored file, names it from the file's timestamp and deletes every file on the device.
 * generateFileName builds that name from single characters that encode the year, month, day and
 * hour, plus two decimal digits each for minutes and seconds.
 */
package melvinia.hgc.sensors.readers.revlis;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import melvinia.hgc.sensors.BinarySensorMeasurement;
import melvinia.hgc.sensors.SensorReadingSink;
import melvinia.util.ValidationUtils;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CmateH_CHI_100_Processor {
	
	private static final Logger log = LoggerFactory.getLogger(CmateH_CHI_100_Processor.class);
	
	/**
	 * Given once to the constructor; every process call writes into the same sink and its main
	 * reading.
	 */
	private SensorReadingSink readingSink;
	
	public CmateH_CHI_100_Processor(SensorReadingSink readingSink) {
		
		ValidationUtils.verifyThatArgumentIsNotNull("reading sink", readingSink);
		this.readingSink = readingSink;
		// process later sets the main reading's measurement time to the file's own date, and this
		// flag is switched on here so that timestamp is used.
		this.readingSink.setUseMeasurementTime(true);
	}

	/**
	 * Talks to the device in a fixed order: battery, clock read, clock write, record count, then
	 * on a non-zero count the file size, date and bytes, and finally the delete. Any IOException
	 * from the adapter stops the sequence at that point, so a failure before clearAllFiles leaves
	 * the device's files in place.
	 */
	public void process(CmateH_CHI_100_DeviceAdapter deviceAdapter) throws IOException {
		
		log.debug("connection opened");

		// The battery value is passed on as its decimal string, so 87 becomes "87".
		this.readingSink.setBatteryStatus(Integer.toString(deviceAdapter.getBattery())) ;

		// The old device time is only logged; it is read before the clock is overwritten below.
		final Date deviceDate = deviceAdapter.getDate();
		final DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z");
		log.debug("Date on device: "+ format.format(deviceDate));
		
		// Set date to current date.
		final Date newDate = new Date();
		log.debug("Setting Date: " + format.format(newDate));
		// Runs on every connection, even when the device holds no records.
		deviceAdapter.setDate(newDate);
		
		final int records = deviceAdapter.getNumRecords();
		log.debug("Number of Records: " + records);

		// With no records nothing is added to the sink and nothing is deleted.
		if (records == 0) {
			
			log.warn("No readings were received from the CmateH CHI-100 device.");
		}
		else {

			// Records are indexed from zero, so a count of 3 makes index 2 the newest file.
			final int lastIdx = records - 1;
	    	
	    	// Only the most recent file is read
	    	final int fileSize = deviceAdapter.getFileSize(lastIdx);
	    	log.debug("Size of file at index "+ lastIdx +": "+ fileSize +" bytes.");
	    	
	    	final Date fileDate = deviceAdapter.getFileDate(lastIdx);
	    	log.debug("Time of file at index "+ lastIdx +": " + format.format(fileDate));
	    	
	    	// The size reported for this index is passed back to the device as the number of bytes
	    	// to fetch.
	    	final byte[] fileData = deviceAdapter.getFile(lastIdx, fileSize);
	    	log.debug("Got File Data: "+ fileData.length + " bytes.");
	    	
	    	// Generate File name.
	    	final String fileName = generateFileName(fileDate);
	    	log.debug("Generated File Name: "+ fileName);
			

			// If adding the name fails, the error is logged and the measurement is still stored,
			// with no fileName entry.
			final JSONObject extraInfo = new JSONObject();
			try {
				extraInfo.put("fileName", fileName);
			}
			catch (final JSONException e) {
				
				log.error("Could not add name to BinarySensorMeasurement.");
				e.printStackTrace();
			}
	    
			log.info("Deleting " + records + " files from device");
			// Every file is removed, including older ones that were never read. This runs only
			// after the newest file's bytes are held in memory.
			deviceAdapter.clearAllFiles();
			final BinarySensorMeasurement measurement = new BinarySensorMeasurement("ecg_data", "", fileData);
			measurement.setData(fileData);
			measurement.setExtraInfo(extraInfo);
			readingSink.mainReading().getMeasurements().add(measurement);
			// The reading is timed by the file's date, not by the host time written to the device
			// above.
			readingSink.mainReading().setMeasurementTime(fileDate);
			
			log.info("Received reading from CmateH CHI-100 device.");
			log.info("  Reading Time: "+ fileDate);
			log.info("  Reading Size: "+ fileSize);		
			log.info("  Filename: "+ fileName);
		}
	}
	
	/**
	 * Builds the name as a 12-character template, "00000000.lp4", filled in place. For 2023-03-15
	 * 14:07:09 the characters are year 23 'N', month 3 '3', day 15 'F', hour 14 'E', then "07" and
	 * "09", giving "N3FE0709.lp4". From the year 2036 on, a ninth character is inserted before
	 * ".lp4". Any value that matches no case in a switch leaves that position at '0'.
	 */
	protected String generateFileName(final Date date) {
		
		final char[] fName = {'0', '0', '0', '0', '0', '0', '0', '0', '.', 'l', 'p', '4'};
		
		// Calendar.getInstance uses the JVM's default time zone, so the same instant can yield
		// different names on hosts set to different zones.
		final Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		
		// Get time from file
		final int s = cal.get(Calendar.SECOND);
		final int m = cal.get(Calendar.MINUTE);
		final int h = cal.get(Calendar.HOUR_OF_DAY);
		final int d = cal.get(Calendar.DATE);
		final int M = cal.get(Calendar.MONTH);
		final int y = cal.get(Calendar.YEAR);
		
		// year counts from 2000 and c counts whole 36-year blocks, so 2040 gives year 40, c 1 and
		// a first character of 40 % 36 = 4.
		final int year = y - 2000;
		final int c = year / 36;
		final boolean longerName = (c > 0); // Use longer FileName

		// Each of the single-character fields maps a value to one base-36 digit, 0 to 9 and then A
		// to Z.
		switch (year % 36) {
		case 0:
			fName[0] = '0';
			break;//'0'
		case 1:
			fName[0] = '1';
			break; //1
		case 2:
			fName[0] = '2';
			break;//2
		case 3:
			fName[0] = '3';
			break; //3
		case 4:
			fName[0] = '4';
			break;//4
		case 5:
			fName[0] = '5';
			break; //5
		case 6:
			fName[0] = '6';
			break;//6
		case 7:
			fName[0] = '7';
			break; //7
		case 8:
			fName[0] = '8';
			break;//8
		case 9:
			fName[0] = '9';
			break; //9
		case 10:
			fName[0] = 'A';
			break;//A
		case 11:
			fName[0] = 'B';
			break;//B
		case 12:
			fName[0] = 'C';
			break;//C
		case 13:
			fName[0] = 'D';
			break;//D
		case 14:
			fName[0] = 'E';
			break;//E
		case 15:
			fName[0] = 'F';
			break;//F
		case 16:
			fName[0] = 'G';
			break;//G
		case 17:
			fName[0] = 'H';
			break;//H
		case 18:
			fName[0] = 'I';
			break;//I
		case 19:
			fName[0] = 'J';
			break;//J
		case 20:
			fName[0] = 'K';
			break;//K
		case 21:
			fName[0] = 'L';
			break;//L
		case 22:
			fName[0] = 'M';
			break;//M
		case 23:
			fName[0] = 'N';
			break;//N
		case 24:
			fName[0] = 'O';
			break;//O
		case 25:
			fName[0] = 'P';
			break;//P
		case 26:
			fName[0] = 'Q';
			break;//Q
		case 27:
			fName[0] = 'R';
			break;//R
		case 28:
			fName[0] = 'S';
			break;//S
		case 29:
			fName[0] = 'T';
			break;//T
		case 30:
			fName[0] = 'U';
			break;//U
		case 31:
			fName[0] = 'V';
			break;//V
		case 32:
			fName[0] = 'W';
			break;//W
		case 33:
			fName[0] = 'X';
			break;//X
		case 34:
			fName[0] = 'Y';
			break;//Y
		case 35:
			fName[0] = 'Z';
			break;//Z
		}

		// Calendar.MONTH is zero-based, so one is added first; October to December become A, B and
		// C.
		switch (M+1) {
		case 0:
			fName[1] = '0';
			break;//0
		case 1:
			fName[1] = '1';
			break;//1
		case 2:
			fName[1] = '2';
			break;//2
		case 3:
			fName[1] = '3';
			break;//3
		case 4:
			fName[1] = '4';
			break;//4
		case 5:
			fName[1] = '5';
			break;//5
		case 6:
			fName[1] = '6';
			break;//6
		case 7:
			fName[1] = '7';
			break;//7
		case 8:
			fName[1] = '8';
			break;//8
		case 9:
			fName[1] = '9';
			break;//9
		case 10:
			fName[1] = 'A';
			break;//A
		case 11:
			fName[1] = 'B';
			break;//B
		case 12:
			fName[1] = 'C';
			break;//C
		}

		// The day of the month, from 1 to 31, becomes 1 to 9 and then A to V.
		switch (d) {
		case 0:
			fName[2] = '0';
			break;//0
		case 1:
			fName[2] = '1';
			break;//1
		case 2:
			fName[2] = '2';
			break;//2
		case 3:
			fName[2] = '3';
			break;//3
		case 4:
			fName[2] = '4';
			break;//4
		case 5:
			fName[2] = '5';
			break;//5
		case 6:
			fName[2] = '6';
			break;//6
		case 7:
			fName[2] = '7';
			break;//7
		case 8:
			fName[2] = '8';
			break;//8
		case 9:
			fName[2] = '9';
			break;//9
		case 10:
			fName[2] = 'A';
			break;//A
		case 11:
			fName[2] = 'B';
			break;//B
		case 12:
			fName[2] = 'C';
			break;//C
		case 13:
			fName[2] = 'D';
			break;//D
		case 14:
			fName[2] = 'E';
			break;//E
		case 15:
			fName[2] = 'F';
			break;//F
		case 16:
			fName[2] = 'G';
			break;//G
		case 17:
			fName[2] = 'H';
			break;//H
		case 18:
			fName[2] = 'I';
			break;//I
		case 19:
			fName[2] = 'J';
			break;//J
		case 20:
			fName[2] = 'K';
			break;//K
		case 21:
			fName[2] = 'L';
			break;//L
		case 22:
			fName[2] = 'M';
			break;//M
		case 23:
			fName[2] = 'N';
			break;//N
		case 24:
			fName[2] = 'O';
			break;//O
		case 25:
			fName[2] = 'P';
			break;//P
		case 26:
			fName[2] = 'Q';
			break;//Q
		case 27:
			fName[2] = 'R';
			break;//R
		case 28:
			fName[2] = 'S';
			break;//S
		case 29:
			fName[2] = 'T';
			break;//T
		case 30:
			fName[2] = 'U';
			break;//U
		case 31:
			fName[2] = 'V';
			break;//V
		}

		// The 24-hour value, from 0 to 23, becomes 0 to 9 and then A to N.
		switch (h) {
		case 0:
			fName[3] = '0';
			break;//0
		case 1:
			fName[3] = '1';
			break;//1
		case 2:
			fName[3] = '2';
			break;//2
		case 3:
			fName[3] = '3';
			break;//3
		case 4:
			fName[3] = '4';
			break;//4
		case 5:
			fName[3] = '5';
			break;//5
		case 6:
			fName[3] = '6';
			break;//6
		case 7:
			fName[3] = '7';
			break;//7
		case 8:
			fName[3] = '8';
			break;//8
		case 9:
			fName[3] = '9';
			break;//9
		case 10:
			fName[3] = 'A';
			break;//A
		case 11:
			fName[3] = 'B';
			break;//B
		case 12:
			fName[3] = 'C';
			break;//C
		case 13:
			fName[3] = 'D';
			break;//D
		case 14:
			fName[3] = 'E';
			break;//E
		case 15:
			fName[3] = 'F';
			break;//F
		case 16:
			fName[3] = 'G';
			break;//G
		case 17:
			fName[3] = 'H';
			break;//H
		case 18:
			fName[3] = 'I';
			break;//I
		case 19:
			fName[3] = 'J';
			break;//J
		case 20:
			fName[3] = 'K';
			break;//K
		case 21:
			fName[3] = 'L';
			break;//L
		case 22:
			fName[3] = 'M';
			break;//M
		case 23:
			fName[3] = 'N';
			break;//N
		}

		// Unlike the fields above, minutes are written as two decimal digits, so 7 becomes "07".
		final int m1 = m / 10;
		final int m2 = m % 10;

		switch (m1) {
		case 0:
			fName[4] = '0';
			break;//0
		case 1:
			fName[4] = '1';
			break;//1
		case 2:
			fName[4] = '2';
			break;//2
		case 3:
			fName[4] = '3';
			break;//3
		case 4:
			fName[4] = '4';
			break;//4
		case 5:
			fName[4] = '5';
			break;//5
		case 6:
			fName[4] = '6';
			break;//6
		case 7:
			fName[4] = '7';
			break;//7
		case 8:
			fName[4] = '8';
			break;//8
		case 9:
			fName[4] = '9';
			break;//9
		}

		switch (m2) {
		case 0:
			fName[5] = '0';
			break;//0
		case 1:
			fName[5] = '1';
			break;//1
		case 2:
			fName[5] = '2';
			break;//2
		case 3:
			fName[5] = '3';
			break;//3
		case 4:
			fName[5] = '4';
			break;//4
		case 5:
			fName[5] = '5';
			break;//5
		case 6:
			fName[5] = '6';
			break;//6
		case 7:
			fName[5] = '7';
			break;//7
		case 8:
			fName[5] = '8';
			break;//8
		case 9:
			fName[5] = '9';
			break;//9
		}


		// Seconds are also written as two decimal digits, so 9 becomes "09".
		final int s1 = s / 10;
		final int s2 = s % 10;

		switch (s1) {
		case 0:
			fName[6] = '0';
			break;//0
		case 1:
			fName[6] = '1';
			break;//1
		case 2:
			fName[6] = '2';
			break;//2
		case 3:
			fName[6] = '3';
			break;//3
		case 4:
			fName[6] = '4';
			break;//4
		case 5:
			fName[6] = '5';
			break;//5
		case 6:
			fName[6] = '6';
			break;//6
		case 7:
			fName[6] = '7';
			break;//7
		case 8:
			fName[6] = '8';
			break;//8
		case 9:
			fName[6] = '9';
			break;//9
		}

		switch (s2) {
		case 0:
			fName[7] = '0';
			break;//0
		case 1:
			fName[7] = '1';
			break;//1
		case 2:
			fName[7] = '2';
			break;//2
		case 3:
			fName[7] = '3';
			break;//3
		case 4:
			fName[7] = '4';
			break;//4
		case 5:
			fName[7] = '5';
			break;//5
		case 6:
			fName[7] = '6';
			break;//6
		case 7:
			fName[7] = '7';
			break;//7
		case 8:
			fName[7] = '8';
			break;//8
		case 9:
			fName[7] = '9';
			break;//9
		}

		final String outputName;

		if(longerName) {  // Longer name: a ninth character encodes the 36-year block
			// The longer name has 13 characters: the first eight are copied unchanged and the
			// block digit goes at index 8, just before ".lp4".
			char jchar[] = {'0', '0', '0', '0', '0', '0', '0', '0', '0', '.', 'l', 'p', '4'};
			for(int i =0;i<8;i++) {
				jchar[i]=fName[i];
			}

			// The block count is also reduced modulo 36. For 2040-01-01 00:00:00, c is 1 and the
			// name is "411000001.lp4".
			int cf=c % 36;
			switch (cf) {
			case 0:
				jchar[8] = '0';
				break;//'0'
			case 1:
				jchar[8] = '1';
				break; //1
			case 2:
				jchar[8] = '2';
				break;//2
			case 3:
				jchar[8] = '3';
				break; //3
			case 4:
				jchar[8] = '4';
				break;//4
			case 5:
				jchar[8] = '5';
				break; //5
			case 6:
				jchar[8] = '6';
				break;//6
			case 7:
				jchar[8] = '7';
				break; //7
			case 8:
				jchar[8] = '8';
				break;//8
			case 9:
				jchar[8] = '9';
				break; //9
			case 10:
				jchar[8] = 'A';
				break;//A
			case 11:
				jchar[8] = 'B';
				break;//B
			case 12:
				jchar[8] = 'C';
				break;//C
			case 13:
				jchar[8] = 'D';
				break;//D
			case 14:
				jchar[8] = 'E';
				break;//E
			case 15:
				jchar[8] = 'F';
				break;//F
			case 16:
				jchar[8] = 'G';
				break;//G
			case 17:
				jchar[8] = 'H';
				break;//H
			case 18:
				jchar[8] = 'I';
				break;//I
			case 19:
				jchar[8] = 'J';
				break;//J
			case 20:
				jchar[8] = 'K';
				break;//K
			case 21:
				jchar[8] = 'L';
				break;//L
			case 22:
				jchar[8] = 'M';
				break;//M
			case 23:
				jchar[8] = 'N';
				break;//N
			case 24:
				jchar[8] = 'O';
				break;//O
			case 25:
				jchar[8] = 'P';
				break;//P
			case 26:
				jchar[8] = 'Q';
				break;//Q
			case 27:
				jchar[8] = 'R';
				break;//R
			case 28:
				jchar[8] = 'S';
				break;//S
			case 29:
				jchar[8] = 'T';
				break;//T
			case 30:
				jchar[8] = 'U';
				break;//U
			case 31:
				jchar[8] = 'V';
				break;//V
			case 32:
				jchar[8] = 'W';
				break;//W
			case 33:
				jchar[8] = 'X';
				break;//X
			case 34:
				jchar[8] = 'Y';
				break;//Y
			case 35:
				jchar[8] = 'Z';
				break;//Z
			}

			outputName = new String(jchar);
		}
		else {
			// Years 2000 to 2035 keep the 12-character form.
			outputName = new String(fName);
		}
		return outputName;
	}
}
