/*
 * Decodes 8-byte frames that arrive one byte at a time. processByte appends each byte to a sliding
 * ByteArray and clears it whenever the first byte is not 0x51. Once all eight bytes are held,
 * parseData uses the second byte to choose which fields to fill, and callers read those fields
 * through the getters. A full buffer is not cleared after parsing, so the next byte shifts the
 * window along by one.
 */
package melvinia.hgc.sensors.readers.taidoc.internal;

import java.util.Calendar;

import melvinia.hgc.sensors.readers.util.ByteArray;
import melvinia.hgc.sensors.readers.util.ByteUtils;

public class TaiDocDataDecoder
{

    protected ByteArray data = new ByteArray(8);
    private Calendar deviceDate;
    private Calendar readingDate;
    private double patientTemp;
    private double ambientTemp;

    public void processByte(byte input)
    {
        data.append(input);
        // Index 0 is read after the append, so on an empty buffer it tests the byte just added; a
        // byte other than 0x51 at the front discards everything and lets a later 0x51 start a
        // fresh frame.
        if (data.bytes()[0] == (byte) 0x51)
        {
            if (hasData())
            {
                parseData();
            }
        }
        else
        {
            data.reset();
        }
    }

    public boolean hasData()
    {
        return capturedData();
    }

    public void reset()
    {
        data.reset();
    }

    public double getAmbientTemp()
    {
        return ambientTemp;
    }

    public double getPatientTemp()
    {
        return patientTemp;
    }

    public Calendar getReadingDate()
    {
        return readingDate;
    }

    public Calendar getDeviceDate()
    {
        return deviceDate;
    }

    private boolean capturedData()
    {
        return data.size() == data.capacity();
    }

    private void parseData()
    {
        // Frame type is byte 1: 0x26 fills both temperatures, 0x25 the reading date and 0x33 the
        // device date; any other ID leaves every field at its previous value.
        byte dataID = data.bytes()[1];
        switch (dataID)
        {
        case (byte) 0x26:
            parseReading();
            break;
        case (byte) 0x25:
            readingDate = parseDate();
            break;
        case (byte) 0x33:
            deviceDate = parseDate();
            break;
        default:
            break;
        }
    }

    protected Calendar parseDate()
    {
        byte[] date = data.bytes();

        // Bytes 2 and 3 form a little-endian word packing year offset (top 7 bits), month (4 bits)
        // and day (low 5 bits); e.g. 0x6F, 0x2A gives 0x2A6F, so year 21, month 3, day 15, i.e.
        // 2021-03-15.
        int dataInt = (ByteUtils.unsigned(date[3]) << 8) + ByteUtils.unsigned(date[2]);

        short yearNo = (short) ((dataInt & 0xfe00) >> 9);
        short monthNo = (short) ((dataInt & 0x01e0) >> 5);

        short dayNo = (short) ((dataInt & 0x001f));
        // Hour is the low 5 bits of byte 5 and minute the low 6 bits of byte 4.
        short hourNo = (short) (date[5] & 0x1f);
        short minNo = (short) (date[4] & 0x3f);

        // Cleared first, so seconds and milliseconds are zero.
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        // Month is reduced by one because Calendar months start at zero.
        calendar.set(2000 + yearNo, monthNo - 1, dayNo, hourNo, minNo);

        return calendar;
    }

    private void parseReading()
    {
        byte[] tempPatientData = data.bytes();
        // Low byte is taken unsigned and high byte signed, in tenths; e.g. bytes 0x6F, 0x01 give
        // 0x016F = 367, so 36.7, while a high byte above 0x7F gives a negative value.
        patientTemp = ((tempPatientData[3] << 8) + ByteUtils.unsigned(tempPatientData[2])) / 10.0;
        ambientTemp = ((tempPatientData[5] << 8) + ByteUtils.unsigned(tempPatientData[4])) / 10.0;
    }

}
