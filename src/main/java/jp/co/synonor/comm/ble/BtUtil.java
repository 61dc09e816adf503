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

/**
 * Holds static helpers for big-endian encoding, dates, strings and upload JSON, and also acts as
 * the peripheral callback that forwards events to the manager.
 */
class BtUtil
  implements TNTBLEPeripheral.Callback
{
  final TNTBLEManager manager;
  
  BtUtil(TNTBLEManager paramTNTBLEManager)
  {
    this.manager = paramTNTBLEManager;
  }
  
  private static int writeBigEndian(int data, int length, OutputStream os)
    throws IOException
  {
    int i = 0;
    byte[] arrayOfByte = new byte[length];
    for (int j = 0; j < length; j++)
    {
      // The lowest byte goes to the end of the array, so the output is big-endian; writing 0x1234
      // with length 2 gives 0x12 followed by 0x34.
      arrayOfByte[(-1 + (length - j))] = ((byte)(data >> j * 8));
      // The return value adds up the signed bytes, so bytes of 0x80 and above count as negative.
      // Bits above length*8 are dropped.
      i += arrayOfByte[(-1 + (length - j))];
    }
    os.write(arrayOfByte, 0, length);
    return i;
  }
  
  public static int writeUInt16(int paramInt, OutputStream paramOutputStream)
    throws IOException
  {
    return writeBigEndian(paramInt, 2, paramOutputStream);
  }
  
  public static int daysSince2000(Date paramDate)
  {
    Calendar localCalendar = Calendar.getInstance();
    // Uses the default time zone. Dates before the epoch are clamped to 0.
    localCalendar.clear();
    localCalendar.set(2000, 0, 1, 0, 0, 0);
    return Math.max(0, daysBetween(paramDate, localCalendar));
  }
  
  private static int daysBetween(Date paramDate, Calendar paramCalendar)
  {
    if (paramDate == null) {
      throw new IllegalArgumentException("date is null.");
    }
    long l = paramCalendar.getTimeInMillis();
    // Integer division by a whole day in milliseconds rounds toward zero, so any partial day is
    // dropped.
    return (int)((paramDate.getTime() - l) / 86400000L);
  }
  
  public static String getDeviceAlias(BluetoothDevice paramBluetoothDevice)
  {
    String str = null;
    if (paramBluetoothDevice != null)
    {
      // getAlias is found through reflection among the declared methods. If it throws or returns
      // null, the device name is used instead.
      Method[] arrayOfMethod = paramBluetoothDevice.getClass().getDeclaredMethods();
      int i = arrayOfMethod.length;
      for (int j = 0; j < i; j++)
      {
        Method localMethod = arrayOfMethod[j];
        if (!"getAlias".equals(localMethod.getName())) {
          continue;
        }
        try
        {
          str = (String)localMethod.invoke(paramBluetoothDevice, new Object[0]);
        }
        catch (Exception localException)
        {
          // fall back to the device name below
        }
        break;
      }
      if (str == null) {
        str = paramBluetoothDevice.getName();
      }
    }
    return str;
  }
  
  static String buildUploadJson(Context context, UUID uuid, TNTDeviceInformation deviceInformation, TNTUserInformation userInformation, TNTMeasurementInformation measurementInformation)
  {
    boolean result = false;
    StringWriter localStringWriter = new StringWriter();
    JsonWriter localJsonWriter1 = new JsonWriter(localStringWriter);
    localJsonWriter1.setIndent("    ");
    try
    {
      JsonWriter localJsonWriter2 = localJsonWriter1.beginArray();
      JsonWriter localJsonWriter3 = localJsonWriter2.beginObject();
      localJsonWriter3.name("appInfo");
      JsonWriter localJsonWriter4 = localJsonWriter3.beginArray();
      JsonWriter localJsonWriter5 = localJsonWriter4.beginObject();
      localJsonWriter5.name("appid").value(context.getPackageName());
      localJsonWriter5.name("uuid").value(String.valueOf(uuid));
      localJsonWriter5.name("accessDate").value(formatDateTime(new Date()));
      localJsonWriter5.name("jsonRev").value("1.2.0");
      localJsonWriter5.name("libRev").value("2.2.0");
      localJsonWriter5.name("osRev").value(Build.VERSION.RELEASE);
      localJsonWriter5.name("device").value(Build.MODEL);
      TimeZone localTimeZone = TimeZone.getDefault();
      localJsonWriter5.name("timezone").value(localTimeZone.getID());
      String timeResult = String.valueOf(localTimeZone.getOffset(System.currentTimeMillis()) / 1000);
      localJsonWriter5.name("timeDiff").value(timeResult);
      localJsonWriter5.name("osCategory").value("1");
      localJsonWriter5.endObject();
      localJsonWriter4.endArray();
      localJsonWriter3.name("deviceInfo");
      // The nested arrays are opened from the earlier writer variables, but JsonWriter returns the
      // same instance each time, so the structure stays properly nested.
      localJsonWriter4 = localJsonWriter1.beginArray();
      localJsonWriter5 = localJsonWriter4.beginObject();
      if (deviceInformation != null)
      {
        localJsonWriter5.name("ismn").value(String.valueOf(deviceInformation.getISMNVendor()) + deviceInformation.getISMNModel());
        localJsonWriter5.name("myhNo").value(deviceInformation.getMYHSerialNumber());
        localJsonWriter5.name("bdAdr").value(deviceInformation.getBluetoothAddress());
        localJsonWriter5.name("softRev").value(deviceInformation.getSoftwareVersion());
        localJsonWriter5.name("firmRev").value(deviceInformation.getFirmwareVersion());
        localJsonWriter5.name("country").value("" + deviceInformation.getCountry());
      }
      else
      {
        localJsonWriter5.name("ismn").value("");
        localJsonWriter5.name("myhNo").value("");
        localJsonWriter5.name("bdAdr").value("");
        localJsonWriter5.name("softRev").value("");
        localJsonWriter5.name("firmRev").value("");
        localJsonWriter5.name("country").value("");
      }
      localJsonWriter5.endObject();
      localJsonWriter4.endArray();
      localJsonWriter3.name("userInfo");
      localJsonWriter4 = localJsonWriter2.beginArray();
      localJsonWriter5 = localJsonWriter4.beginObject();
      if (userInformation != null)
      {
        localJsonWriter5.name("nickname").value(userInformation.getNickname());
        Calendar birth = Calendar.getInstance();
        birth.setTime(userInformation.getDateOfBirth());
        // Month is zero-based in Calendar, hence the +1; 5 March 1980 becomes "19800305".
        // getDateOfBirth must not be null.
        localJsonWriter5.name("dob").value(String.format("%d%02d%02d", new Object[] { Integer.valueOf(birth.get(1)), Integer.valueOf(birth.get(2) + 1), Integer.valueOf(birth.get(5)) }));
        localJsonWriter5.name("gender").value("" + userInformation.getGender());
        localJsonWriter5.name("figure").value("" + userInformation.getFigure());
        localJsonWriter5.name("height");
        writeTaggedValue(null, userInformation.getHeightUnit(), userInformation.getHeight(), localJsonWriter5);
        localJsonWriter5.name("tare");
        writeTaggedValue(null, userInformation.getTareUnit(), userInformation.getTare(), localJsonWriter5);
        localJsonWriter5.name("stepsLevel").value("" + userInformation.getStepsDistinctionLevel());
        localJsonWriter5.name("area").value("" + userInformation.getArea());
      }
      else
      {
        localJsonWriter5.name("nickname").value("");
        localJsonWriter5.name("dob").value("");
        localJsonWriter5.name("gender").value("");
        localJsonWriter5.name("figure").value("");
        localJsonWriter5.name("height");
        writeTaggedValue(null, "", "", localJsonWriter5);
        localJsonWriter5.name("tare");
        writeTaggedValue(null, "", "", localJsonWriter5);
        localJsonWriter5.name("stepsLevel").value("");
        localJsonWriter5.name("area").value("");
      }
      localJsonWriter5.endObject();
      localJsonWriter4.endArray();
      localJsonWriter3.name("measData");
      // Without device information there is no product code, and "data" is null.
      int productCode = deviceInformation != null ? deviceInformation.getProductCode() : -1;
      localJsonWriter4 = localJsonWriter2.beginArray();
      localJsonWriter5 = localJsonWriter4.beginObject();
      if (measurementInformation != null)
      {
        localJsonWriter5.name("date").value(formatDateTime(measurementInformation.getDate()));
        localJsonWriter5.name("data");
        // Product code 0 writes the primary data and 1 writes the secondary data. Any other code
        // writes null.
        if (productCode == 0) {
          measurementInformation.writePrimaryData(localJsonWriter5);
        } else if (productCode == 1) {
          measurementInformation.writeSecondaryData(localJsonWriter5);
        } else {
          localJsonWriter5.nullValue();
        }
      }
      else
      {
        localJsonWriter5.name("date").value("");
      }
      localJsonWriter5.endObject();
      localJsonWriter4.endArray();
      localJsonWriter3.endObject();
      localJsonWriter2.endArray();
      result = true;
    }
    catch (IOException localIOException)
    {
      // result stays false, so null is returned
    }
    finally
    {
      try
      {
        localJsonWriter1.close();
      }
      catch (IOException ignored) {}
    }
    
    String s = null;
    if (result) {
      // An IOException anywhere above makes the method return null instead of partial JSON.
      s = localStringWriter.toString();
    }
    return s;
  }
  
  public static String readVersion(InputStream paramInputStream)
    throws IOException
  {
    String str = null;
    int i = readUnsigned(paramInputStream, 2);
    // 0xFFFF is the error marker. Otherwise the value is in tenths, so 123 becomes "12.3".
    if (i == 65535) {
      str = "Error";
    } else {
      str = String.format("%d.%d", new Object[] { Integer.valueOf(i / 10), Integer.valueOf(i % 10) });
    }
    return str;
  }
  
  public static String readString(InputStream paramInputStream, int paramInt)
    throws IOException
  {
    int i = 0;
    String str = null;
    byte[] arrayOfByte = new byte[paramInt];
    for (int j = 0; j < paramInt; j++)
    {
      int k = paramInputStream.read();
      // Zero bytes are skipped but still read, so the non-zero bytes are packed together; a read
      // of -1 at end of stream is also stored, as byte 0xFF.
      if (k != 0)
      {
        arrayOfByte[i] = ((byte)k);
        i++;
      }
    }
    if (i > 0) {
      str = new String(arrayOfByte, 0, i);
    }
    return str;
  }
  
  public static String readCString(byte[] paramArrayOfByte)
  {
    String str = null;
    if ((paramArrayOfByte != null) && (paramArrayOfByte.length > 0))
    {
      int i = 0;
      // Stops at the first zero byte. An empty result or a leading zero gives null.
      for (int j = 0; (j < paramArrayOfByte.length) && (paramArrayOfByte[j] != 0); j++) {
        i++;
      }
      if (i > 0) {
        str = new String(paramArrayOfByte, 0, i);
      }
    }
    return str;
  }
  
  static void writeTaggedValue(String tag, String unit, String value, JsonWriter writer)
    throws IOException
  {
    JsonWriter localJsonWriter = writer.beginObject();
    if (tag != null) {
      localJsonWriter.name("t").value(tag);
    }
    localJsonWriter.name("u").value(unit);
    localJsonWriter.name("v").value(value);
    localJsonWriter.endObject();
  }
  
  static void writeTaggedValues(String tag, String unit, List values, JsonWriter writer)
    throws IOException
  {
    JsonWriter localJsonWriter1 = writer.beginObject();
    localJsonWriter1.name("t").value(tag);
    localJsonWriter1.name("u").value(unit);
    localJsonWriter1.name("v");
    JsonWriter localJsonWriter2 = localJsonWriter1.beginArray();
    Iterator localIterator = values.iterator();
    while (localIterator.hasNext()) {
      localJsonWriter2.value((String)localIterator.next());
    }
    localJsonWriter2.endArray();
    localJsonWriter1.endObject();
  }
  
  public static boolean setDeviceAlias(BluetoothDevice paramBluetoothDevice, String paramString)
  {
    boolean bool = true;
    // Does nothing and returns false when the alias is empty or equal to the current name, or when
    // no setAlias method exists or it throws.
    if ((paramBluetoothDevice != null) && (paramString != null) && (paramString.length() > 0) && (!paramString.equals(paramBluetoothDevice.getName())))
    {
      Method[] arrayOfMethod = paramBluetoothDevice.getClass().getDeclaredMethods();
      int i = arrayOfMethod.length;
      for (int j = 0; j < i; j++)
      {
        Method localMethod = arrayOfMethod[j];
        if (!"setAlias".equals(localMethod.getName())) {
          continue;
        }
        try
        {
          localMethod.invoke(paramBluetoothDevice, new Object[] { paramString });
          return bool;
        }
        catch (Exception localException)
        {
          break;
        }
      }
    }
    return false;
  }
  
  public static int writeUInt32(int paramInt, OutputStream paramOutputStream)
    throws IOException
  {
    return writeBigEndian(paramInt, 4, paramOutputStream);
  }
  
  private static int readUnsigned(InputStream inputStream, int length)
    throws IOException
  {
    // available() has to report the whole length before anything is read; otherwise nothing is
    // consumed and an IOException is thrown.
    if (inputStream.available() < length) {
      throw new IOException("not enough data in stream");
    }
    int result = 0;
    for (int i = 0; i < length; i++)
    {
      if (i > 0) {
        // Bytes are read most significant first. Four bytes of 0xFF overflow to -1.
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
    // Calendar field codes 11, 12 and 13 are hour of day, minute and second; 01:00:30 gives 3630
    // seconds, which doubles to 7260 half-seconds.
    int i = 3600 * calendar.get('\013') + 60 * calendar.get('\f') + 
          calendar.get('\r');
    return (int)(i << 1);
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

  public static String readDecimalVersion(InputStream paramInputStream)
    throws IOException
  {
    String str = null;
    int i = readUnsigned(paramInputStream, 2);
    if (i == 65535) {
      str = "Error";
    } else {
      // Same error marker as readVersion, but in hundredths: 123 becomes "1.23".
      str = String.format("%d.%02d", new Object[] { Integer.valueOf(i / 100), Integer.valueOf(i % 100) });
    }
    return str;
  }
  
  public static int writeUInt24(int paramInt, OutputStream paramOutputStream)
    throws IOException
  {
    return writeBigEndian(paramInt, 3, paramOutputStream);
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
    // Adds 1 so that 1 January 1900 counts as day 1.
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
    // Gives yyyyMMddHHmmss in the default time zone.
    return 
    
      String.format("%d%02d%02d%02d%02d%02d", new Object[] { Integer.valueOf(calendar.get(1)), Integer.valueOf(calendar.get(2) + 1), Integer.valueOf(calendar.get(5)), Integer.valueOf(calendar.get(11)), Integer.valueOf(calendar.get('\f')), Integer.valueOf(calendar.get('\r')) });
  }
  
  public static int readUInt24(InputStream inputStream)
    throws IOException
  {
    return readUnsigned(inputStream, 3);
  }
  
  @Override
  public void onConnectionFailed(int paramInt)
  {
    manager.releasePeripheral(false);
    manager.notifyConnectionFailed(paramInt);
  }
  
  @Override
  public void onPeripheralDisconnected(TNTBLEPeripheral peripheral, int reason)
  {
    manager.releasePeripheral(false);
    if (manager.listener != null)
    {
      if (manager.listenerHandler != null)
      {
        // When a handler is set, the listener is called on the handler's thread; otherwise it runs
        // on the calling thread.
        manager.listenerHandler.post(new PeripheralDisconnectedRunnable(this, peripheral, reason));
        return;
      }
      manager.listener.onTNTBLEPeripheralDisconnected(manager, peripheral, reason);
    }
  }
  
  @Override
  public void onPeripheralConnected(TNTBLEPeripheral peripheral, TNTDeviceInformation deviceInfo)
  {
    manager.setState(1);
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
  
  public static class AdvertiseData
  {
    public final String name;
    
    private AdvertiseData(int paramInt, String paramString)
    {
      this.name = paramString;
    }
    
    public static AdvertiseData parse(byte[] paramArrayOfByte)
    {
      String str1 = null;
      String str2 = null;
      int i = 0;
      if (paramArrayOfByte != null)
      {
        ByteArrayInputStream localByteArrayInputStream = new ByteArrayInputStream(paramArrayOfByte);
        while (localByteArrayInputStream.available() > 0)
        {
          int j = localByteArrayInputStream.read();
          // Every AD structure is a length byte followed by a type and length-1 data bytes. A
          // length of 0 is skipped.
          if (j > 0)
          {
            int k = localByteArrayInputStream.read();
            if (j > 1)
            {
              byte[] arrayOfByte = new byte[j - 1];
              localByteArrayInputStream.read(arrayOfByte, 0, arrayOfByte.length);
              switch (k)
              {
              default: 
                break;
              case 1: 
                // Type 1 holds the flags byte; it is parsed but only passed to the constructor,
                // which does not store it.
                i = 0xFF & arrayOfByte[0];
                break;
              case 8: 
                str2 = new String(arrayOfByte);
                break;
              case 9: 
                str1 = new String(arrayOfByte);
              }
            }
          }
        }
      }
      // The complete name (type 9) takes priority over the shortened name (type 8); name may be
      // null when neither is present.
      return !TextUtils.isEmpty(str1) ? new AdvertiseData(i, str1) : new AdvertiseData(i, str2);
    }
  }
}
