/*
 * Keeps the state of one device session and turns its text replies into values. The decoder calls
 * the parse methods and the block counters as each reply completes. The version reply sets the
 * device code, serial number and CRC flag. The count reply sets how many measurement and key
 * blocks to fetch. Each measurement block fills parallel arrays, one per tag, and appends one
 * measurement per index to a list. That list grows across blocks and is sorted by date at the end.
 */
package melvinia.hgc.sensors.readers.viasys.internal;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ViaSysAM1BTDeviceInfo {
   private static final String AM1_SERIAL_NUMBER_UNKNOWN    = "UNKNOWN";
   private static final String AM1_DEVICE_CODE_NATIONAL     = "A";
   private static final String AM1_DEVICE_CODE_INTERNATIONAL = "B";
   private static final String AM1_DEVICE_CODE_UNKNOWN      = "U";
   private static final int    AM1_VERSION_UNKNOWN           = -1;
   private static final Logger log                           = LoggerFactory.getLogger(ViaSysAM1BTDeviceInfo.class);

   /**
    * Each array comes from one tagged block line and is replaced by the next line with that tag.
    * Index i across all of them describes the same measurement.
    */
   private String              times[], dates[];
   private int                 fef75s[], fef50s[], fef25s[], fef7525s[];
   private int                 modes[], fev1s[], fvcs[], pefs[];

   /**
    * These defaults stay in place until parseVersionInfo accepts a reply; a rejected reply leaves
    * them unchanged.
    */
   private int                 version                       = AM1_VERSION_UNKNOWN;
   private String              deviceCode                    = AM1_DEVICE_CODE_UNKNOWN;
   private String              serialNumber                  = AM1_SERIAL_NUMBER_UNKNOWN;
   private int                 numMeasurements, numMeasurementBlocks;
   private int                 numKeys, numKeyBlocks;
   private boolean             crcSupport                    = false;

   /**
    * Both cursors start at 1 and are compared with the block counts below. Only the decoder's
    * next-action logic advances them, and nothing here resets them.
    */
   private int                 currentMeasurementBlock       = 1;
   private int                 currentKeyBlock               = 1;

   /**
    * Measurements from every accepted block are appended here and never cleared, so a later block
    * adds to earlier ones.
    */
   private List<ViaSysAM1BTMeasurement> measurements             = new ArrayList<ViaSysAM1BTMeasurement>();

   /**
    * Taken from the line tagged 3600 and reused for every measurement built afterwards, including
    * those of later blocks that lack that tag.
    */
   private String              patientId;

   private String              settings;

   public String getDeviceCode() {
      return deviceCode;
   }

   public String getSerialNumber() {
      return serialNumber;
   }

   public int getVersion() {
      return version;
   }

   public boolean isCrcSupport() {
      return crcSupport;
   }

   public String getSettings() {
      return settings;
   }

   public int getNumMeasurements() {
      return numMeasurements;
   }

   public int getNumKeys() {
      return numKeys;
   }

   public int getNumMeasurementBlocks() {
      return numMeasurementBlocks;
   }

   public int getNumKeyBlocks() {
      return numKeyBlocks;
   }

   public int getCurrentKeyBlock() {
      return currentKeyBlock;
   }

   public void incCurrentKeyBlock() {
      currentKeyBlock++;
   }

   public int getCurrentMeasurementBlock() {
      return currentMeasurementBlock;
   }

   public void incCurrentMeasurementBlock() {
      currentMeasurementBlock++;
   }

   public List<ViaSysAM1BTMeasurement> getMeasurements() {
      return measurements;
   }

   public void sortMeasurementsByDate() {
      // Sorts the shared list in place in ascending date order, so the earliest measurement ends
      // up at index 0.
      Collections.sort(measurements, new Comparator<ViaSysAM1BTMeasurement>() {

         @Override
         public int compare(ViaSysAM1BTMeasurement o1, ViaSysAM1BTMeasurement o2) {
            return o1.getDate()
                     .compareTo(o2.getDate());
         }
      });
   }

   /**
    * For example, "v61:B123" gives version 61, device code "B" and serial "123", and sets CRC
    * support because 61 is at least 60. Input that doesn't match returns false and changes
    * nothing.
    */
   public boolean parseVersionInfo(String deviceInfo) {
      boolean ok = false;
      deviceInfo = deviceInfo.trim();
      if (deviceInfo.matches("v[0-9]*?:[A|B][0-9]*?")) {
         String sub[] = deviceInfo.split(":");
         version = Integer.parseInt(sub[0].substring(1));
         deviceCode = sub[1].substring(0, 1);
         serialNumber = sub[1].substring(1);

         if (version >= 60) {
            crcSupport = true;
         }
         ok = true;
      }

      return ok;
   }

   public boolean parseNumMeasurements(String numData) {
      boolean ok = false;
      numData = numData.trim();
      // For example, "B0250:0030" gives 250 measurements in ceil(2.5) = 3 blocks and 30 keys in 1
      // block. A count of zero gives zero blocks.
      if (numData.matches("B[0-9]{4}:[0-9]{4}")) {
         String sub[] = numData.split(":");
         numMeasurements = Integer.parseInt(sub[0].substring(1));
         numMeasurementBlocks = (int) Math.ceil(numMeasurements / 100.0);
         numKeys = Integer.parseInt(sub[1]);
         numKeyBlocks = (int) Math.ceil(numKeys / 100.0);
         ok = true;

      }
      return ok;
   }

   public void parseSettings(String settings) {
      this.settings = settings;
   }

   /**
    * I define a measurement block to be the result coming back from the
    * ViaSys from a request of all the measurements starting from an index.
    *
    * The expected result is a block of about 100 measurements. 
    * 
    * @param blockData the raw text of the block.
    * @return true if all value lines of the block have the same length.
    */
   public boolean parseMeasurementBlock(String blockData) {

      // Lines are split on CRLF, and each line updates at most one array, chosen by its tag. Lines
      // with no known tag are skipped.
      String split[] = blockData.split("\r\n");
      for (int i = 0; i < split.length; i++) {
         parseMeasurementBlockLine(split[i]);
      }
      // Make sure the total number of lines is correct.
      int expectedSize = fvcs.length;
      // Every array must have as many values as the fvcs line. On a mismatch the method returns
      // false before adding anything to the list.
      if ((pefs.length != expectedSize) || (fev1s.length != expectedSize) || (pefs.length != expectedSize)
            || (fef75s.length != expectedSize) || (fef50s.length != expectedSize) || (fef25s.length != expectedSize)
            || (fef7525s.length != expectedSize) || (dates.length != expectedSize)
            || (times.length != expectedSize) || (modes.length != expectedSize)) {
         return false;
      }
      // Create ViaSysAM1BTMeasurements.
      String strDate;
      // Each date value and time value are joined with a dot, so they must follow dd.MM.yy and
      // HH.mm to match this pattern.
      SimpleDateFormat df = new SimpleDateFormat("dd.MM.yy.HH.mm");
      Date d;
      for (int i = 0; i < expectedSize; i++) {
         strDate = dates[i] + "." + times[i];
         // A date that can't be parsed drops only that index. The method still returns true for
         // the block.
         try {
            d = df.parse(strDate);
            measurements.add(new ViaSysAM1BTMeasurement(patientId, fvcs[i], pefs[i], fev1s[i], fef75s[i], fef50s[i],
                                                     fef25s[i], fef7525s[i], d, modes[i]));
         }
         catch (ParseException e) {
            log.error("Cannot parse measurement date, " + strDate + ", discarding measurement.", e);
            continue;
         }

      }
      return true;
   }

   private void parseMeasurementBlockLine(String line) {
      String[] s = line.split(":");
      // The tag is the four characters at positions 3 to 6 of the first colon-separated field. For
      // the 3600 tag, the rest of that field is the patient id.
      String tag = s[0].substring(3, 7);
      if (tag.equals("3600")) {
         patientId = s[0].substring(7);
      }
      else if (tag.equals("7900")) {
         fvcs = blockPartsToInts(s);
      }
      else if (tag.equals("7901")) {
         pefs = blockPartsToInts(s);
      }
      else if (tag.equals("7902")) {
         fev1s = blockPartsToInts(s);
      }
      else if (tag.equals("7903")) {
         fef75s = blockPartsToInts(s);
      }
      else if (tag.equals("7904")) {
         fef50s = blockPartsToInts(s);
      }
      else if (tag.equals("7905")) {
         fef25s = blockPartsToInts(s);
      }
      else if (tag.equals("7906")) {
         fef7525s = blockPartsToInts(s);
      }
      else if (tag.equals("7908")) {
         dates = blockPartsToStrings(s);
      }
      else if (tag.equals("7909")) {
         times = blockPartsToStrings(s);
      }
      else if (tag.equals("7911")) {
         modes = blockPartsToInts(s);

      }
   }

   /**
    * Element 0 is the tag field, so the result holds one value for each field after it. Any value
    * that isn't an integer throws NumberFormatException.
    */
   private int[] blockPartsToInts(String[] s) {
      // The first part is the tag; the remaining parts are the values.
      int[] measurements = new int[s.length - 1];
      for (int i = 1; i < s.length; i++) {
         measurements[i - 1] = Integer.parseInt(s[i]);
      }
      return measurements;
   }

   private String[] blockPartsToStrings(String[] s) {
      String[] measurements = new String[s.length - 1];
      for (int i = 1; i < s.length; i++) {
         measurements[i - 1] = s[i];
      }
      return measurements;
   }

   /**
    * Accepts any key block without reading it, so key data never reaches the measurements.
    */
   public boolean parseKeyBlock(String keyData) {
      // At the moment, this is not implemented!
      return true;
   }

}
