/*
 * Helpers for a Bluetooth LE peripheral link. They cover big-endian readers and writers for
 * unsigned fields, day and half-second counters, byte-to-string decoding, alias access through
 * reflection, and a JSON upload document built with JsonWriter. An instance holds the
 * TNTBLEManager and, as the peripheral callback, updates the manager before handing each
 * connection event to its listener, either directly or posted through listenerHandler.
 * AdvertiseData pulls the device name out of raw advertising bytes.
 */
package jp.co.synonor.comm.ble;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.JsonWriter;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

class BtUtil
  implements TNTBLEPeripheral.Callback
{
  final TNTBLEManager manager;
  
  BtUtil(TNTBLEManager manager)
  {
    this.manager = manager;
  }
  
  /**
   * Writes the lowest length bytes of data most significant first and returns the sum of those
   * bytes as signed values. For example, 0x0102 with length 2 writes 01 02 and returns 3, while a
   * byte of 0xFF adds -1. Bits above length bytes are dropped.
   */
  private static int writeBigEndian(int data, int length, OutputStream os)
    throws IOException
  {
    int sum = 0;
    byte[] bytes = new byte[length];
    for (int j = 0; j < length; j++)
    {
      bytes[length - 1 - j] = (byte)(data >> j * 8);
      sum += bytes[length - 1 - j];
    }
    os.write(bytes, 0, length);
    return sum;
  }
  
  public static int writeUInt16(int value, OutputStream os)
    throws IOException
  {
    return writeBigEndian(value, 2, os);
  }
  
  public static int daysSince2000(Date date)
  {
    Calendar calendar = Calendar.getInstance();
    // Uses the default time zone. Dates before the epoch are clamped to 0.
    calendar.clear();
    // clear() above zeroes every field, including milliseconds, so the reference moment is exactly
    // midnight of that day.
    calendar.set(2000, 0, 1, 0, 0, 0);
    return Math.max(0, daysBetween(date, calendar));
  }
  
  private static int daysBetween(Date date, Calendar start)
  {
    if (date == null) {
      throw new IllegalArgumentException("date is null.");
    }
    long startMillis = start.getTimeInMillis();
    // The millisecond difference is divided by one day and truncated toward zero, so 36 hours
    // after the reference gives 1, and 12 hours before it gives 0.
    return (int)((date.getTime() - startMillis) / 86400000L);
  }
  
  public static String getDeviceAlias(BluetoothDevice device)
  {
    String alias = null;
    if (device != null)
    {
      // Scans the device object's declared methods for one named getAlias and calls only the first
      // match. If there is no match, the call throws, or it returns null, the device name is used.
      // A null device gives null.
      for (Method method : device.getClass().getDeclaredMethods())
      {
        if (!"getAlias".equals(method.getName())) {
          continue;
        }
        try
        {
          alias = (String)method.invoke(device);
        }
        catch (Exception e)
        {
          // fall back to the device name below
        }
        break;
      }
      if (alias == null) {
        alias = device.getName();
      }
    }
    return alias;
  }
  
  static String buildUploadJson(Context context, UUID uuid, TNTDeviceInformation deviceInformation, TNTUserInformation userInformation, TNTMeasurementInformation measurementInformation)
  {
    boolean result = false;
    // The JSON is written into an in-memory StringWriter and returned as text only if every write
    // completed.
    StringWriter stringWriter = new StringWriter();
    JsonWriter writer = new JsonWriter(stringWriter);
    writer.setIndent("    ");
    try
    {
      // The output is an array holding one object; its appInfo, deviceInfo, userInfo and measData
      // members are each a one-element array of an object.
      writer.beginArray();
      writer.beginObject();
      writer.name("appInfo");
      writer.beginArray();
      writer.beginObject();
      writer.name("appid").value(context.getPackageName());
      writer.name("uuid").value(String.valueOf(uuid));
      writer.name("accessDate").value(formatDateTime(new Date()));
      writer.name("jsonRev").value("1.2.0");
      writer.name("libRev").value("2.2.0");
      writer.name("osRev").value(Build.VERSION.RELEASE);
      writer.name("device").value(Build.MODEL);
      TimeZone timeZone = TimeZone.getDefault();
      writer.name("timezone").value(timeZone.getID());
      // The zone's offset at the current moment, including daylight saving, in seconds as a
      // string. For example, a zone nine hours ahead gives "32400".
      writer.name("timeDiff").value(String.valueOf(timeZone.getOffset(System.currentTimeMillis()) / 1000));
      writer.name("osCategory").value("1");
      writer.endObject();
      writer.endArray();
      writer.name("deviceInfo");
      writer.beginArray();
      writer.beginObject();
      if (deviceInformation != null)
      {
        // Concatenates the vendor and model text with no separator.
        writer.name("ismn").value(String.valueOf(deviceInformation.getISMNVendor()) + deviceInformation.getISMNModel());
        writer.name("myhNo").value(deviceInformation.getMYHSerialNumber());
        writer.name("bdAdr").value(deviceInformation.getBluetoothAddress());
        writer.name("softRev").value(deviceInformation.getSoftwareVersion());
        writer.name("firmRev").value(deviceInformation.getFirmwareVersion());
        writer.name("country").value("" + deviceInformation.getCountry());
      }
      else
      {
        // Without device information every key is still written with an empty string, so the
        // document keeps the same shape.
        writer.name("ismn").value("");
        writer.name("myhNo").value("");
        writer.name("bdAdr").value("");
        writer.name("softRev").value("");
        writer.name("firmRev").value("");
        writer.name("country").value("");
      }
      writer.endObject();
      writer.endArray();
      writer.name("userInfo");
      writer.beginArray();
      writer.beginObject();
      if (userInformation != null)
      {
        writer.name("nickname").value(userInformation.getNickname());
        Calendar birth = Calendar.getInstance();
        birth.setTime(userInformation.getDateOfBirth());
        // Written as the year followed by the month and day, each padded to two digits; the month
        // gets +1 because Calendar counts months from 0.
        writer.name("dob").value(String.format("%d%02d%02d", birth.get(Calendar.YEAR), birth.get(Calendar.MONTH) + 1, birth.get(Calendar.DAY_OF_MONTH)));
        writer.name("gender").value("" + userInformation.getGender());
        writer.name("figure").value("" + userInformation.getFigure());
        writer.name("height");
        // Height and tare become objects with u and v members and no t, since the tag argument is
        // null.
        writeTaggedValue(null, userInformation.getHeightUnit(), userInformation.getHeight(), writer);
        writer.name("tare");
        writeTaggedValue(null, userInformation.getTareUnit(), userInformation.getTare(), writer);
        writer.name("stepsLevel").value("" + userInformation.getStepsDistinctionLevel());
        writer.name("area").value("" + userInformation.getArea());
      }
      else
      {
        writer.name("nickname").value("");
        writer.name("dob").value("");
        writer.name("gender").value("");
        writer.name("figure").value("");
        writer.name("height");
        // Without user information, height and tare still appear as objects, with empty unit and
        // value.
        writeTaggedValue(null, "", "", writer);
        writer.name("tare");
        writeTaggedValue(null, "", "", writer);
        writer.name("stepsLevel").value("");
        writer.name("area").value("");
      }
      writer.endObject();
      writer.endArray();
      writer.name("measData");
      // Without device information there is no product code, and "data" is null.
      int productCode = deviceInformation != null ? deviceInformation.getProductCode() : -1;
      writer.beginArray();
      writer.beginObject();
      if (measurementInformation != null)
      {
        writer.name("date").value(formatDateTime(measurementInformation.getDate()));
        writer.name("data");
        // Product code 0 writes the primary data and 1 writes the secondary data. Any other code
        // writes null.
        if (productCode == 0) {
          measurementInformation.writePrimaryData(writer);
        } else if (productCode == 1) {
          measurementInformation.writeSecondaryData(writer);
        } else {
          writer.nullValue();
        }
      }
      else
      {
        // Without measurement information only an empty date is written, and the data key is left
        // out.
        writer.name("date").value("");
      }
      writer.endObject();
      writer.endArray();
      writer.endObject();
      writer.endArray();
      result = true;
    }
    catch (IOException e)
    {
      // result stays false, so null is returned
    }
    finally
    {
      try
      {
        // Closing in finally runs on both success and failure; the StringWriter's content can
        // still be read afterwards.
        writer.close();
      }
      catch (IOException ignored) {}
    }
    
    return result ? stringWriter.toString() : null;
  }
  
  public static String readVersion(InputStream in)
    throws IOException
  {
    String text = null;
    // Reads two bytes big-endian and shows them in tenths: 123 gives "12.3" and 5 gives "0.5". The
    // all-ones value 65535 gives "Error".
    int value = readUnsigned(in, 2);
    if (value == 65535) {
      text = "Error";
    } else {
      text = String.format("%d.%d", value / 10, value % 10);
    }
    return text;
  }
  
  public static String readString(InputStream in, int length)
    throws IOException
  {
    int count = 0;
    String text = null;
    byte[] bytes = new byte[length];
    // Reads exactly length bytes and keeps every non-zero one, so zero bytes anywhere are skipped
    // rather than ending the text. The kept bytes are decoded with the platform default charset,
    // and all-zero input gives null.
    for (int j = 0; j < length; j++)
    {
      int b = in.read();
      if (b != 0)
      {
        bytes[count] = (byte)b;
        count++;
      }
    }
    if (count > 0) {
      text = new String(bytes, 0, count);
    }
    return text;
  }
  
  public static String readCString(byte[] bytes)
  {
    String text = null;
    if ((bytes != null) && (bytes.length > 0))
    {
      int length = 0;
      // Stops at the first zero byte, so only the bytes before it form the text. Null or empty
      // input, or a leading zero, gives null.
      for (int j = 0; (j < bytes.length) && (bytes[j] != 0); j++) {
        length++;
      }
      if (length > 0) {
        text = new String(bytes, 0, length);
      }
    }
    return text;
  }
  
  static void writeTaggedValue(String tag, String unit, String value, JsonWriter writer)
    throws IOException
  {
    // Produces an object with t, u and v members, leaving out t when tag is null.
    writer.beginObject();
    if (tag != null) {
      writer.name("t").value(tag);
    }
    writer.name("u").value(unit);
    writer.name("v").value(value);
    writer.endObject();
  }
  
  static void writeTaggedValues(String tag, String unit, List values, JsonWriter writer)
    throws IOException
  {
    // Same shape as writeTaggedValue, but v is an array and t is written even when tag is null.
    // Each element must be a String, or the cast throws ClassCastException.
    writer.beginObject();
    writer.name("t").value(tag);
    writer.name("u").value(unit);
    writer.name("v");
    writer.beginArray();
    Iterator iterator = values.iterator();
    while (iterator.hasNext()) {
      writer.value((String)iterator.next());
    }
    writer.endArray();
    writer.endObject();
  }
  
  public static boolean setDeviceAlias(BluetoothDevice device, String alias)
  {
    // The change is only attempted when alias is non-empty and differs from the current name. True
    // is returned only when a declared setAlias method was found and its call returned without
    // throwing.
    if ((device != null) && (alias != null) && (alias.length() > 0) && (!alias.equals(device.getName())))
    {
      for (Method method : device.getClass().getDeclaredMethods())
      {
        if (!"setAlias".equals(method.getName())) {
          continue;
        }
        try
        {
          method.invoke(device, alias);
          return true;
        }
        catch (Exception e)
        {
          break;
        }
      }
    }
    return false;
  }
  
  public static int writeUInt32(int value, OutputStream os)
    throws IOException
  {
    return writeBigEndian(value, 4, os);
  }
  
  private static int readUnsigned(InputStream inputStream, int length)
    throws IOException
  {
    // Checks up front that all length bytes are available; for a ByteArrayInputStream that is the
    // exact remaining count.
    if (inputStream.available() < length) {
      throw new IOException("not enough data in stream");
    }
    int result = 0;
    // Combines bytes most significant first, so 01 02 reads as 258 and 01 02 03 as 66051.
    for (int i = 0; i < length; i++)
    {
      if (i > 0) {
        result <<= 8;
      }
      result += (0xFF & inputStream.read());
    }
    return result;
  }
  
  public static int timeOfDayHalfSeconds(Date date)
  {
    Calendar calendar = Calendar.getInstance();
    calendar.setTime(date);
    // 01:00:30 gives 3630 seconds, which doubles to 7260 half-seconds.
    int seconds = 3600 * calendar.get(Calendar.HOUR_OF_DAY) + 60 * calendar.get(Calendar.MINUTE) +
          calendar.get(Calendar.SECOND);
    // The shift by one doubles the seconds, so results range from 0 to 172798.
    return seconds << 1;
  }
  
  /** A measurement value in tenths, read as {@link #readVersion}. */
  public static String readScaledValue(InputStream in)
    throws IOException
  {
    return readVersion(in);
  }

  /** A weight in hundredths, read as {@link #readDecimalVersion}. */
  public static String readWeightValue(InputStream in)
    throws IOException
  {
    return readDecimalVersion(in);
  }

  public static String readDecimalVersion(InputStream in)
    throws IOException
  {
    String text = null;
    int value = readUnsigned(in, 2);
    if (value == 65535) {
      text = "Error";
    } else {
      // Same as readVersion but in hundredths: 1234 gives "12.34" and 7 gives "0.07".
      text = String.format("%d.%02d", value / 100, value % 100);
    }
    return text;
  }
  
  public static int writeUInt24(int value, OutputStream os)
    throws IOException
  {
    return writeBigEndian(value, 3, os);
  }
  
  public static int readUInt16(InputStream inputStream)
    throws IOException
  {
    return readUnsigned(inputStream, 2);
  }
  
  public static int daysSince1900(Date date)
  {
    Calendar calendar = Calendar.getInstance();
    calendar.clear();
    calendar.set(1900, 0, 1, 0, 0, 0);
    // The +1 counts the reference day itself as day 1, so any time on that day gives 1. Dates a
    // full day or more before it give 0.
    return Math.max(0, daysBetween(date, calendar) + 1);
  }
  
  public static int readUInt32(InputStream inputStream)
    throws IOException
  {
    return readUnsigned(inputStream, 4);
  }
  
  private static String formatDateTime(Date date)
  {
    Calendar calendar = Calendar.getInstance();
    calendar.setTime(date);
    // Year, then month, day, hour, minute and second, each padded to two digits, in the default
    // time zone; the month is shifted by one because Calendar counts from 0.
    return String.format("%d%02d%02d%02d%02d%02d", calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND));
  }
  
  public static int readUInt24(InputStream inputStream)
    throws IOException
  {
    return readUnsigned(inputStream, 3);
  }
  
  @Override
  public void onConnectionFailed(int reason)
  {
    // The peripheral is released first, then the manager reports the failure reason.
    manager.releasePeripheral(false);
    manager.notifyConnectionFailed(reason);
  }
  
  @Override
  public void onPeripheralDisconnected(TNTBLEPeripheral peripheral, int reason)
  {
    manager.releasePeripheral(false);
    if (manager.listener != null)
    {
      if (manager.listenerHandler != null)
      {
        // With a handler set, the listener runs later on that handler's thread through a posted
        // runnable and this method returns at once. Otherwise the listener is called directly on
        // the callback's thread.
        manager.listenerHandler.post(new PeripheralDisconnectedRunnable(this, peripheral, reason));
        return;
      }
      manager.listener.onTNTBLEPeripheralDisconnected(manager, peripheral, reason);
    }
  }
  
  @Override
  public void onPeripheralConnected(TNTBLEPeripheral peripheral, TNTDeviceInformation deviceInfo)
  {
    // The state is set before the listener is notified, whether directly or through the handler.
    manager.setState(TNTBLEManager.TNTBLEManagerState.READY);
    if (manager.listener != null)
    {
      if (manager.listenerHandler != null)
      {
        manager.listenerHandler.post(new PeripheralConnectedRunnable(this, peripheral, deviceInfo));
        return;
      }
      manager.listener.onTNTBLEPeripheralConnected(manager, peripheral, deviceInfo);
    }
  }
  
  /**
   * Holds the device name found in raw advertising bytes.
   */
  public static class AdvertiseData
  {
    public final String name;
    
    private AdvertiseData(int flags, String name)
    {
      this.name = name;
    }
    
    public static AdvertiseData parse(byte[] data)
    {
      String completeName = null;
      String shortName = null;
      int flags = 0;
      if (data != null)
      {
        ByteArrayInputStream in = new ByteArrayInputStream(data);
        // Walks length-type-value records. The length byte counts the type byte plus the payload,
        // so a record with length 3 has a type and two payload bytes. A zero length byte is
        // consumed on its own, and a length of 1 carries a type with no payload.
        while (in.available() > 0)
        {
          int length = in.read();
          if (length > 0)
          {
            int type = in.read();
            if (length > 1)
            {
              byte[] bytes = new byte[length - 1];
              in.read(bytes, 0, bytes.length);
              // Type 1 is the flags byte, 8 a shortened local name and 9 a complete local name; a
              // later record of the same type overwrites an earlier one.
              switch (type)
              {
              default: 
                break;
              case 1: 
                flags = 0xFF & bytes[0];
                break;
              case 8: 
                shortName = new String(bytes);
                break;
              case 9: 
                completeName = new String(bytes);
              }
            }
          }
        }
      }
      // A non-empty complete name is preferred; otherwise the short name is used, which may itself
      // be null.
      return !TextUtils.isEmpty(completeName) ? new AdvertiseData(flags, completeName) : new AdvertiseData(flags, shortName);
    }
  }
}
